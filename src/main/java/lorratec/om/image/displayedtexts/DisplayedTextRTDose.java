package lorratec.om.image.displayedtexts;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import lorratec.om.image.Clut;
import lorratec.om.image.ClutManager;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.StudyLayerPlane;
import lorratec.om.label.DisplayedTextImagePainter;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.MathTools;

/**
 * Abstract parent class of all RTDose dose and colorwash displayed texts
 *
 */
public abstract class DisplayedTextRTDose extends DisplayedTextActor implements DisplayedTextImagePainter.ImageProvider {

	
	/**
	 * Shared by every instance and rewritten by each paint() before the bar image is built, so the
	 * last painted slice decides the bar height for all of them.
	 */
	protected static Integer HEIGHT = 0;
        protected static final int WIDTH = 40;
		

    protected boolean isClutInitialized;
    protected int cornerLeftX;
    protected int cornerLeftY;


    public DisplayedTextRTDose (ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority)
    {
        super(imageSlice, corner, priority);
		setPainter(new DisplayedTextImagePainter(this, this));
    }

    @Override
    public Object getText() {
       
      return "";

    }

    
     public Image getImage()
        {
            // The bar only exists for a dose plane; any other current plane layer yields no image.
            StudyLayer d = imageSlice.getImageSliceViewer().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
            if (!(d instanceof StudyLayerDosePlane)) {
                return null;
            }
                       

            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS)); 
                        
            return clutImageFactory();

        }
     
        
     
        private Image clutImageFactory()
        {
            Component generator = new JPanel();
            
            // Find the darkcolors color_model
            StudyLayerDosePlane doseLayer = (StudyLayerDosePlane) imageSlice.getImageSliceViewer().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
            DisplayedImage darkColorsImage = imageSlice.getDisplayedImage(doseLayer);
            
            //In some case, the dose layer is not visible (the layer is not in current mode, or the selected slice is too low compare to the dose layer, anyway, should be cleaned by the layer structure)
            //It could be nice to give the priority to the dose selected, if not the case, switch to the other dose
            if(darkColorsImage == null && imageSlice.getDisplayedImages().size() == 2) {
                darkColorsImage = imageSlice.getDisplayedImages().get(1);                
            }
            
            if(darkColorsImage != null)
            {
                // Builds a 16-bit index colour model from the displayed dose image's RGB maps, so
                // the bar uses the same colours as the colour wash on the slice.
                IndexColorModel clut = new IndexColorModel(16, 
                                darkColorsImage.getColors().getRedMap().length, 
                                darkColorsImage.getColors().getRedMap(), 
                                darkColorsImage.getColors().getGreenMap(), 
                                darkColorsImage.getColors().getBlueMap()
                );

                // HEIGHT is set only in paint(); if getImage() runs before any paint, HEIGHT is 0
                // and this is an empty 40x0 image.
                int[] pix = new int[WIDTH*HEIGHT];
                
                // Dose step per bar row, e.g. max pixel 1000 over a 200-row bar gives 5 per row.
                float d = ((float)doseLayer.getMaxPixel() / (float)HEIGHT);
                
                for(int j = 0; j < HEIGHT; j++ )
                {                  
                    // Row 0 is the top, so it maps to the highest dose: with d = 5 and HEIGHT =
                    // 200, row 0 reads index 1000 and row 199 reads index 5.
                    int index = Math.round( d * (HEIGHT - j));
                    for(int i = 0; i < WIDTH; i++){
                         pix[j*WIDTH + i] = doseLayer.getPixelValue(index);
                    }
                }
                
                MemoryImageSource src = new MemoryImageSource(WIDTH, HEIGHT, clut, pix, 0, WIDTH);

                return generator.createImage(src);
            }

            return null;
        }
    
    protected void drawElement(Graphics g, float doseValue, StudyLayerDosePlane doseLayer, Integer height)
    {
        String text;
        
        // Label shows the percentage rounded to an integer and the dose in Gy limited to 2
        // decimals.
        text = Math.round(doseLayer.getPercentageFromPixelValue(doseValue)) + "% / "
                    +  MathTools.limitDecimals(doseLayer.getUnitFromPixel(doseValue), 2) + " Gy";
        
        //draw the graduation line
        g.drawLine(cornerLeftX+ getBounds().width+1,height+cornerLeftY, cornerLeftX+ getBounds().width+3,height+cornerLeftY);

        //draw the value
        g.drawString(text, cornerLeftX + getBounds().width+7, height+cornerLeftY+3);      
    }

    @Override
    public void paint (Graphics g) {     
        
                            
        //defined the global heigth
        DisplayedTextBasicPainter painter = new DisplayedTextBasicPainter(this);
        // Height is computed before the dose-layer check, so HEIGHT changes even when nothing is
        // drawn.
        int fontSize = painter.getFontSize();        
                    
        // Bar height: slice height minus the room taken by 13 lines of text
        HEIGHT =(int) (Math.round(imageSlice.getHeight() - 13*(fontSize*1.2d+4)));
        StudyLayerPlane d = (StudyLayerPlane)imageSlice.getImageSliceViewer().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
        if (!(d instanceof StudyLayerDosePlane)) {
            return;
        }
        
        StudyLayerDosePlane doseLayer = (StudyLayerDosePlane) d;
        
        DisplayedImage darkColorsImage = imageSlice.getDisplayedImage(d);
        //In some case, the dose layer is not visible (the layer is not in current mode, or the selected slice is too low compare to the dose layer, anyway, should be cleaned by the layer structure)
        //It could be nice to give the priority to the dose selected, if not the case, switch to the other dose
        if(darkColorsImage == null && imageSlice.getDisplayedImages().size() == 2) {
            darkColorsImage = imageSlice.getDisplayedImages().get(1);                
        }
        
        if (getBounds() == null || darkColorsImage == null)
            return;
        
        /* initialize the minMax of the clut used for the first time (will allow to have minMax value depend to the stationnary
        displayed slice and not with the current slice displayed while navigated) */
        if(!isClutInitialized)
        {
            if (d instanceof StudyLayerDosePlane) {
                doseLayer.modifyMinMaxDoseValue(doseLayer.getCurrentMinDoseInPercentDisplayed(), doseLayer.getCurrentMaxDoseInPercentDisplayed(), imageSlice.getImageSliceViewer());
            }      
            isClutInitialized = true;
        }
        
        g.setColor(Color.WHITE);

        int mySize = 9;
        // Graduation labels use a fixed 9-point font, independent of the painter's font size.
        Font f = new Font("Verdana", Font.PLAIN, mySize);

        g.setFont(f);
        
        this.cornerLeftX = getBounds().x;
        this.cornerLeftY = getBounds().y;
        
        //draw the colomn line
        g.drawLine(cornerLeftX+ getBounds().width+1,cornerLeftY, 
                cornerLeftX+ getBounds().width+1,cornerLeftY+getBounds().height);

        //Draw the specific elements
        g.drawString(getDoseSummationType(),cornerLeftX + 4,cornerLeftY);
        
    }

    @Override
	public boolean isVisible() {

        if (getText() == null ) {
            return false;
        }
        if (!isSliceLargeEnoughToDisplayText()) {
            return false;
        }

        ImageSliceViewer isv = getImageSlice().getImageSliceViewer();
        if (isv == null) {
            return false;
        }

        if (getImageSlice().isNavigating()) {
            return false;
        }

        return true;
    }
    
    /**
     * Uses the clut preset of the first displayed RT dose image; null when none is shown.
     */
    public Clut getClut() {
        List<DisplayedImage> dis = getImageSlice().getDisplayedImages();
        for(DisplayedImage d : dis)
        {
            if (DicomUtilities.isRTDose(d.getDicomImage().getDicomHeader())){
                return (Clut) ClutManager.getInstance().getPreset(d.getParameters().getClutName());
            }
        }
        return null;
    }
    
    /**
     * Get the type of prescribed dose that the user has selected,
     * truncated to 5 characters.
     *
     * @return the prescribed dose type, MAX if none is set, or NONE if there is no dose layer
     */
    protected String getDoseSummationType()
    {
        String summationType = Language.translate("NONE");  
        
        
        StudyLayerDosePlane doseLayer = (StudyLayerDosePlane) imageSlice.getImageSliceViewer().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
		if (doseLayer != null){
		   summationType = (doseLayer.getPrescribedDoseType() == null ) ? Language.translate("MAX") : doseLayer.getPrescribedDoseType().toString();                                      		                
		}
                
        // Keeps at most 5 characters so the title fits the narrow column; shorter strings are left
        // as they are.
        summationType = summationType.substring(0, Math.min(5, summationType.length()));
        return summationType;
    }
    
}
