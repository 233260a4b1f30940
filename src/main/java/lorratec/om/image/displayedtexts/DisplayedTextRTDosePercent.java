/*
 * Draws the dose legend for a percent-mode colour table, with one graduation at each point where
 * the table changes colour. paint lets the parent draw the column line and summation label, then
 * labels zero at the bottom of the bar. Next it labels each colour-change index below the
 * displayed maximum percent, at a height proportional to its pixel value. Last, it labels the
 * maximum pixel value at the top. isVisible is the complement of the colour-wash legend: it
 * requires a percent-mode table.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.Clut;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.RTPlan;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.StudyLayerPlane;
import lorratec.om.label.DisplayedTextImagePainter;

public class DisplayedTextRTDosePercent extends DisplayedTextRTDose {
    
    public DisplayedTextRTDosePercent (ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority)
    {
        super(imageSlice, corner, priority);
		setPainter(new DisplayedTextImagePainter(this, this));
    }

    @Override
    public void paint(Graphics g) {
        
        if(!isVisible())
            return;
        
        super.paint(g);
                     
        // False means the parent stopped before initialising the colour table range, so there is
        // no frame to draw on.
        if(!isClutInitialized) {
            return;
        }
        
        StudyLayerDosePlane doseLayer = (StudyLayerDosePlane) imageSlice.getImageSliceViewer().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
        
        //draw zero
        drawElement(g, 0f, doseLayer, HEIGHT);
               
        //draw the middle percent
        for(Integer percent : getPercents())
        {
            // Percents at or above the cap are skipped because the final label at the top already
            // stands for the maximum dose.
            if(percent >= maxPercentToDisplay())
                continue;
            
            Integer doseValue = doseLayer.getPixelValueFromPercentage(percent);
            // Pixel value scaled to bar pixels. With HEIGHT 400, a maximum pixel of 2000 and a
            // dose value of 500, height is 100, so the label is drawn at offset 300 from the top.
            int height = (int)((double)HEIGHT / (double)doseLayer.getMaxPixel() * doseValue);

            drawElement(g, doseValue, doseLayer, HEIGHT-height);
        } 
        
        //draw the last percent corresponding to the max dose
        drawElement(g, doseLayer.getMaxPixel(), doseLayer, 0);

    }
    
    /**
     * Without a current plan layer in the text category the cap is 100 percent. Otherwise it is
     * the rounded percentage that the maximum pixel value maps to.
     */
    private Integer maxPercentToDisplay()
    {
        StudyLayerDosePlane doseLayer = (StudyLayerDosePlane) imageSlice.getImageSliceViewer().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
        RTPlan planLayer = (RTPlan) imageSlice.getImageSliceViewer().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.TEXTS);
        
        Integer maxPercent;
        
        if(planLayer == null)
            maxPercent = 100;
        else
            maxPercent = (int)Math.round(doseLayer.getPercentageFromPixelValue(doseLayer.getMaxPixel()));
        
        return maxPercent;
    }

    @Override
    public boolean isVisible() {

        StudyLayerPlane d = (StudyLayerPlane)imageSlice.getImageSliceViewer().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
        Clut clut = getClut();
        
        return super.isVisible() && d != null && clut != null && clut.isPercent(); 
    }
    
    /**
     * This method find the number of percent configured .
     * It will check in the used Clut how many color are used (make a check color by color)
     * 
     * @return return a list of all percent that have to be displayed in percent.
     */
    private List<Integer> getPercents()
    {
        List<Integer> percents = new ArrayList<Integer>();
        
        // paint reaches this only after isVisible has found a non-null RT dose colour table, so
        // clut is not null here.
        Clut clut = getClut();
        
        // Each index whose colour differs from the previous one is recorded, and index 0 never is.
        // For colours red, red, blue, blue, green the result is [2, 4]. paint then treats these
        // indices directly as percentages.
        Color currentColor = clut.getColor(0);
        for  (int i = 0; i < clut.getNumberOfColor(); i++)
        {
            if(!currentColor.equals(clut.getColor(i))) {
                percents.add(i);
                currentColor = clut.getColor(i);
            }
        }
        return percents;
    }

}
