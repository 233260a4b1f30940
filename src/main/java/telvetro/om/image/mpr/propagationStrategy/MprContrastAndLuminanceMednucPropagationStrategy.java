/*
 * Wraps MprContrastAndLuminancePropagationStrategy for MPR windows. An application boolean
 * property, true by default, limits contrast and luminance propagation to slices that share a
 * fusion voxel data source. The slice test and the image test both read the property on every
 * call, so a change to it takes effect without rebuilding the strategy.
 */
package telvetro.om.image.mpr.propagationStrategy;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.propagation.DisplayedImageParamPropagationEvent;

import telvetro.om.image.mpr.MprImageWindowSlice;

public class MprContrastAndLuminanceMednucPropagationStrategy
        extends BasicMprMednucPropagationStrategy
{
    // Propagation du contraste et de la luminosité uniquement d'une vue à l'autre de la même source de donnée
    private static final String PROPERTY_NAME_SAME_VIEW_DATA_SOURCE_ONLY =
        "viewer.mpr.mednuc.cb.propagation.sameViewDataSourceOnly";

    /**
     * Used when the property is not set, so the restriction is active unless it is turned off
     * explicitly.
     */
    private static final boolean PROPERTY_DEFAULT_SAME_VIEW_DATA_SOURCE_ONLY = true;

    
    public MprContrastAndLuminanceMednucPropagationStrategy()
    {
        super(new MprContrastAndLuminancePropagationStrategy());
    }

    @Override
    protected boolean isSliceConcernedByPropagation(DisplayedImageParamPropagationEvent event,
        ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image,
        MprImageWindowSlice sliceOrigin, MprImageWindowSlice sliceDestination)
    {
        boolean sameSliceDataSourceOnly = thisLorratecApplication.getBooleanProperty(PROPERTY_NAME_SAME_VIEW_DATA_SOURCE_ONLY,
            PROPERTY_DEFAULT_SAME_VIEW_DATA_SOURCE_ONLY);

        // Only true when both slices were found and use the same data source object.
        boolean sameSliceDataSource = sliceOrigin!=null && sliceDestination!=null &&
        (sliceOrigin.getFusionVoxelDataSourceToUse()==sliceDestination.getFusionVoxelDataSourceToUse());
       
        // The source slice itself never qualifies. With the property off, any other slice does,
        // even when one slice lookup returned null.
        return sliceOrigin!=sliceDestination && (!sameSliceDataSourceOnly || sameSliceDataSource);
    }
    

    @Override
    public boolean isImageConcernedByPropagation(
        DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer,
        DisplayedStudy study, DicomImageAndParam image)
    {
        boolean sameSliceDataSourceOnly = thisLorratecApplication.getBooleanProperty(PROPERTY_NAME_SAME_VIEW_DATA_SOURCE_ONLY,
            PROPERTY_DEFAULT_SAME_VIEW_DATA_SOURCE_ONLY);
        
        // Evaluates as !property || (inherited check && wrapped check). With the property off,
        // every image qualifies and the whole-body MIP and slice checks are skipped. With it on,
        // both the inherited MIP-plus-slice check and the wrapped strategy's own check must pass.
        return !sameSliceDataSourceOnly || super.isImageConcernedByPropagation(event, viewer, study, image) &&
            getBasicStrategy().isImageConcernedByPropagation(event, viewer, study, image);
    }
}
