/*
 * Draws a dose legend with evenly spaced graduations for a dose plane whose colour table is not in
 * percent mode. paint first lets the parent draw the column line and summation label, then puts
 * eleven labels on the bar, from zero dose at the bottom to the maximum pixel value at the top.
 * isVisible gates all of this.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Graphics;

import lorratec.om.image.Clut;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.StudyLayerDosePlane;
import lorratec.om.image.layer.StudyLayerList;
import lorratec.om.image.layer.StudyLayerPlane;
import lorratec.om.label.DisplayedTextImagePainter;

public class DisplayedTextRTDoseColorWash extends DisplayedTextRTDose {

    
    public DisplayedTextRTDoseColorWash (ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority)
    {
        super(imageSlice, corner, priority);
		setPainter(new DisplayedTextImagePainter(this, this));
    }

    @Override
    public void paint(Graphics g) {
        
        if(!isVisible())
            return;
        
        super.paint(g);
                     
        // The parent sets this flag only once it gets past its early returns (no dose plane, no
        // bounds, no displayed image), so false means there is no frame to label yet.
        if(!isClutInitialized) {
            return;
        }
        
        
        // Ten intervals, so the loop below draws eleven labels, j = 0 to 10.
        final int numIndiceGraduation = 10;       
                
        StudyLayerDosePlane doseLayer = (StudyLayerDosePlane) imageSlice.getImageSliceViewer().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
             
        //draw the value
        for(int j = 0; j <= numIndiceGraduation; j++)
        {   
            // The fraction reduces to j/10. With a maximum pixel of 2000 the labels read 0, 200,
            // ... 2000, drawn at offsets HEIGHT, 0.9·HEIGHT ... 0 from the top of the bar.
            float pixelValue = doseLayer.getMaxPixel() * (((float)HEIGHT - ((float)HEIGHT-j*((float)HEIGHT/10f))) / (float)HEIGHT);
            drawElement(g, pixelValue, doseLayer, Math.round(HEIGHT-j*((float)HEIGHT/10.0f)));
        } 
    }

    
    @Override
    public boolean isVisible() {

        StudyLayerPlane d = (StudyLayerPlane)imageSlice.getImageSliceViewer().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
        Clut clut = getClut();

        // Shown only with a plane layer and an RT dose colour table that is not in percent mode;
        // the percent legend covers the opposite case.
        return super.isVisible() && d != null && clut != null && !clut.isPercent();
    }

    
}
