/*
 * Wraps MprOffsetPropagationStrategy for MPR windows, so offset changes spread only to other
 * slices that share the source slice's default orientation.
 */
package telvetro.om.image.mpr.propagationStrategy;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.propagation.DisplayedImageParamPropagationEvent;

import telvetro.om.image.mpr.MprImageWindowSlice;

public class MprOffsetMednucPropagationStrategy
        extends BasicMprMednucPropagationStrategy
{
    public MprOffsetMednucPropagationStrategy()
    {
        super(new MprOffsetPropagationStrategy());
    }
    
    /**
     * Both slices must be found and distinct; their default orientations are compared with ==.
     */
    protected boolean isSliceConcernedByPropagation(DisplayedImageParamPropagationEvent event,
        ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image,
        MprImageWindowSlice sliceOrigin, MprImageWindowSlice sliceDestination)
    {
        // Propagation du déplacement aux images de même orientation
        return sliceOrigin!=null && sliceDestination!=null &&
            sliceOrigin!=sliceDestination &&
            sliceOrigin.getDefaultOrientation()==sliceDestination.getDefaultOrientation();
    }
}
