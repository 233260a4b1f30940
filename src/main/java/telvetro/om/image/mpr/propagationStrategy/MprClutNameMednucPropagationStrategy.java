/*
 * Wraps ClutNamePropagationStrategy for MPR windows, so a Clut name change only spreads to other
 * slices that use the same fusion voxel data source as the source slice.
 */
package telvetro.om.image.mpr.propagationStrategy;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.propagation.ClutNamePropagationStrategy;
import lorratec.om.image.propagation.DisplayedImageParamPropagationEvent;

import telvetro.om.image.mpr.MprImageWindowSlice;

public class MprClutNameMednucPropagationStrategy
        extends BasicMprMednucPropagationStrategy
{
    public MprClutNameMednucPropagationStrategy()
    {
        super(new ClutNamePropagationStrategy());
    }
    
    protected boolean isSliceConcernedByPropagation(DisplayedImageParamPropagationEvent event,
        ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image,
        MprImageWindowSlice sliceOrigin, MprImageWindowSlice sliceDestination)
    {
        // Example: two different, non-null slices that return the same data source object give
        // true; the same slice, a null slice, or different sources give false. Data sources are
        // compared by reference.
        return sliceOrigin!=sliceDestination && sliceOrigin!=null && sliceDestination!=null &&
            sliceOrigin.getFusionVoxelDataSourceToUse()==sliceDestination.getFusionVoxelDataSourceToUse();
    }
}
