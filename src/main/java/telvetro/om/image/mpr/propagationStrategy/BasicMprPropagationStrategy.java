/*
 * Base for MPR propagation strategies that decide image relevance slice by slice. The image check
 * finds the source slice that shows the event's displayed image and the destination slice that
 * shows the target image. It then passes both slices to the abstract
 * isSliceConcernedByPropagation. Both viewers are cast to MprImageWindow, so callers must pass MPR
 * windows.
 */
package telvetro.om.image.mpr.propagationStrategy;

import java.util.List;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.propagation.DisplayedImageParamPropagationEvent;
import lorratec.om.image.propagation.IPropagationStrategyForEvent;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;

public abstract class BasicMprPropagationStrategy implements IPropagationStrategyForEvent
{ 
    @Override
    public boolean isImageConcernedByPropagation(
        DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer,
        DisplayedStudy study, DicomImageAndParam image)
    {
        // Source slice comes from the window that raised the event; destination slice comes from
        // the viewer being tested.
        MprImageWindowSlice sliceOrigin = findMprImageSlice((MprImageWindow)event.getImageSliceViewer(),event.getDisplayedImage());
        MprImageWindowSlice sliceDestination=findMprImageSlice((MprImageWindow)viewer, image);
        
        return isSliceConcernedByPropagation(event, viewer, study, image, sliceOrigin, sliceDestination);
    }

    protected abstract boolean isSliceConcernedByPropagation(DisplayedImageParamPropagationEvent event,
        ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image,
        MprImageWindowSlice sliceOrigin, MprImageWindowSlice sliceDestination);

    /**
     * Finds the slice of an MPR window that shows the given image; subclasses and the Mednuc base
     * reuse it to locate source and destination slices.
     */
    protected static MprImageWindowSlice findMprImageSlice(MprImageWindow viewer, DicomImageAndParam displayedImage)
    {
         List<? extends ImageSlice> imageSlices=viewer.getImageSlices();
         // A window with a null slice list yields null.
         if (imageSlices!=null)
            for (ImageSlice imageSlice:imageSlices)
            {
                // Images are matched by reference identity rather than equals, and the first
                // matching slice in list order is returned, cast to MprImageWindowSlice.
                for (DisplayedImage sliceDisplayedImage: imageSlice.getDisplayedImages())
                    if (displayedImage==sliceDisplayedImage.getDicomImageAndParam())
                        return (MprImageWindowSlice)imageSlice;
            }
        // Reached when no slice displays the image.
        return null;
    }
}
