/*
 * Propagates reslice axes from an axes event to MPR slices. A viewer qualifies when its viewer
 * type equals the source viewer's type, and every study qualifies. The per-slice test always
 * answers false, so the inherited image check rejects every image. Applying the change reads the
 * axes from the AxesParamEvent carried as the event source and sets them on the slice that shows
 * the target image.
 */
package telvetro.om.image.mpr.propagationStrategy;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.events.AxesParamEvent;
import lorratec.om.image.propagation.DisplayedImageParamPropagationEvent;
import lorratec.util.geometry.VoxelResliceAxes;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;
import telvetro.om.image.mpr.MprImageWindowSliceParam;

public class MprAxesPropagationStrategy extends BasicMprPropagationStrategy
{

    @Override
    public boolean isViewerConcernedByPropagation(DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer)
    {
        // Viewer types are compared with !=; matching types let the axes reach every viewer of the
        // same type.
        if (event.getImageSliceViewer().getTypeOfViewer()!=viewer.getTypeOfViewer())
            return false;
        else
            return true;
    }

    @Override
    public boolean isStudyConcernedByPropagation(
        DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer,
        DisplayedStudy study)
    {
        // Studies are never filtered here.
        return true;
    }

    @Override
    protected boolean isSliceConcernedByPropagation(
        DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer,
        DisplayedStudy study, DicomImageAndParam image,
        MprImageWindowSlice sliceOrigin, MprImageWindowSlice sliceDestination)
    {
        // Because this returns false, the inherited isImageConcernedByPropagation is false for
        // every image.
        return false;
    }

    @Override
    public void applyPropagation(DisplayedImageParamPropagationEvent event,
        ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image)
    {
        // Returns without change unless the target holds MPR slice parameters and the event's
        // source is an AxesParamEvent.
        if (image.getParameters()==null || !(image.getParameters() instanceof MprImageWindowSliceParam) ||
            event==null || !(event.getSource() instanceof AxesParamEvent))
            return;

        MprImageWindowSliceParam params=(MprImageWindowSliceParam)image.getParameters();
        VoxelResliceAxes axes = ((AxesParamEvent)event.getSource()).getAxes();
        // Null axes leave the slice untouched.
        if (axes!=null)
        {
            // The viewer is cast to MprImageWindow to find the slice that shows this image; the
            // two false flags are passed through to setVoxelResliceAxes.
            MprImageWindowSlice slice=findMprImageSlice((MprImageWindow)viewer, image);
            slice.setVoxelResliceAxes(axes,false, false);
        }
    }
}
