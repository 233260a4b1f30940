package lorratec.om.image.layer;

import lorratec.om.image.DisplayedImage;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.DicomUtilities;
import lorratec.util.MathTools;

/**
 * Actor for a dose pointer basic object.
 */
public class BasicObjectDosePointerActor extends BasicObjectPointerValueActor
{

    public BasicObjectDosePointerActor(BasicObjectDosePointer relatedHoundsfield, ImageSlice imageSlice)
    {
        super(relatedHoundsfield, imageSlice);
    }
    
    /**
     * Computes the dose at the given position from the first RT dose image of the slice,
     * and shows the pixel value, the dose and its percentage on the info line.
     * Returns an empty string when there is no dose plane or no RT dose image.
     * {@inheritDoc}
     */
    @Override
    public String computeValue(float xa, float ya)
    {
        // Null when the current planes layer is absent; the cast fails if that layer is not a dose
        // plane.
        StudyLayerDosePlane studyLayerDosePlane = (StudyLayerDosePlane) getImageSlice().getImageSliceViewer().getStudyLayers().getCurrentLayer(StudyLayerList.LayerCategory.PLANES);
        
        for (DisplayedImage displayedImage : getImageSlice().getDisplayedImages())
        {
            // Only the first RT dose image found is used; other displayed images are skipped.
            boolean isDose = ((studyLayerDosePlane != null) && (DicomUtilities.isRTDose(displayedImage.getDicomImage().getDicomHeader())));
         
            if (isDose)
            {
                dicomImage doseImage = displayedImage.getDicomImage();
                // Coordinates are truncated toward zero, so 12.9 reads pixel 12.
                int x = (Float.valueOf(xa)).intValue();
                int y = (Float.valueOf(ya)).intValue();
                int pixel = doseImage.getPixelRaster().getPixel(x, y);
                float doseValue = studyLayerDosePlane.getUnitFromPixel(pixel);
                getImageSlice().getImageSliceViewer().setInfoLine("Pixel value("+x+","+y+")="+pixel+" Dose :"+doseValue
                                                                  +" ("+MathTools.limitDecimalAsDouble(studyLayerDosePlane.getPercentageFromPixelValue(pixel),2)+"%)");
                // The dose is rounded to two decimals, as in the info line percentage.
                return (MathTools.limitDecimals(doseValue, 2));
            }
        }
        
        return ("");
    }
}
