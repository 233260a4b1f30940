/*
 * Offset propagation for MPR windows that hands most decisions to a private
 * BasicOffsetPropagationStrategy. Across viewers, it first requires the source to be an MPR window
 * and both windows to have shared zoom enabled. For a pair of slices, it requires one MPR id to
 * contain the other, ignoring case. Applying the change copies the after-event offset onto the
 * target image parameters.
 */
package telvetro.om.image.mpr.propagationStrategy;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.propagation.BasicOffsetPropagationStrategy;
import lorratec.om.image.propagation.DisplayedImageParamPropagationEvent;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;

public class MprOffsetPropagationStrategy extends BasicMprPropagationStrategy
{
    /**
     * Delegate that makes the final viewer, study and image decisions after the MPR-specific
     * filters.
     */
    private BasicOffsetPropagationStrategy propagationStrategy = new BasicOffsetPropagationStrategy();
    
    public MprOffsetPropagationStrategy()
    {
    }
    
    public boolean isViewerConcernedByPropagation(
        DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer)
    {
        // Events inside the same viewer skip the shared-zoom checks and go straight to the
        // delegate.
        if (event.getImageSliceViewer()!=viewer)
        {
            if (!(event.getImageSliceViewer() instanceof MprImageWindow))
                return false;
            // The target viewer is cast to MprImageWindow, so it must be one; shared zoom must be
            // on for the target.
            if (!((MprImageWindow)viewer).isSharedZoom())
                return false;
            if (event.getImageSliceViewer() instanceof MprImageWindow)
            {
                MprImageWindow v=(MprImageWindow)event.getImageSliceViewer();
                // Shared zoom must also be on for the source window.
                if (!v.isSharedZoom())
                    return false;
            }
        }
        

        return propagationStrategy.isViewerConcernedByPropagation(event, viewer);
    }
    protected boolean isSliceConcernedByPropagation(DisplayedImageParamPropagationEvent event,
        ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image,
        MprImageWindowSlice sliceOrigin, MprImageWindowSlice sliceDestination)
    {
        // If either slice was not found, the id check is skipped and only the delegate decides.
        if (sliceOrigin!=null && sliceDestination!=null)
        {
            String orientationSourceSlide = sliceOrigin.getMprId();
            String orientationDestinationSlide = sliceDestination.getMprId();
            // Example: ids "Sag" and "sag2" pass because "sag2" contains "sag" once lowercased;
            // "sag" and "cor" fail. Null ids would throw here.
            if (!orientationSourceSlide.toLowerCase().contains(orientationDestinationSlide.toLowerCase()) &&
                !orientationDestinationSlide.toLowerCase().contains(orientationSourceSlide.toLowerCase()))
                return false;
        }
       
        // Slices that pass the id test still need the delegate's image check.
        return propagationStrategy.isImageConcernedByPropagation(event, viewer, study, image);
    }
    @Override
    public boolean isStudyConcernedByPropagation(
        DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer,
        DisplayedStudy study)
    {
        // Study relevance is decided entirely by the delegate.
        return propagationStrategy.isStudyConcernedByPropagation(event, viewer, study);
    }
    @Override
    public void applyPropagation(DisplayedImageParamPropagationEvent event,
        ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image)
    {
        // Copies the offset from the event's after-state and does not check the viewer or slice,
        // so the concerned tests above must already have filtered the target.
        image.getParameters().setOffset(event.getSource().getParamsAfter().getOffset());
    }
}
