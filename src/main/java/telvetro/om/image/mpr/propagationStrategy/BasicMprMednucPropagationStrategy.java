/*
 * Base for MPR propagation strategies that wrap another IPropagationStrategyForEvent and narrow it
 * to MPR windows. The viewer and study checks first apply local filters, then defer to the wrapped
 * strategy, and return false when no wrapped strategy was given. The image check combines a
 * whole-body MIP comparison with the subclass's slice test. Applying a change is delegated
 * entirely to the wrapped strategy. Subclasses pass the wrapped strategy to the constructor and
 * implement isSliceConcernedByPropagation.
 */
package telvetro.om.image.mpr.propagationStrategy;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.propagation.DisplayedImageParamPropagationEvent;
import lorratec.om.image.propagation.IPropagationStrategyForEvent;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.om.image.mpr.MprImageWindowSlice;

public abstract class BasicMprMednucPropagationStrategy extends BasicMprPropagationStrategy
{
    /**
     * Strategy that makes the final viewer and study decisions and performs the change; a null
     * value turns every viewer and study check into false and makes applyPropagation do nothing.
     */
    protected IPropagationStrategyForEvent basicStrategy ;
    
    public BasicMprMednucPropagationStrategy(IPropagationStrategyForEvent basicStrategy)
    {
        this.basicStrategy=basicStrategy;
    }
    @Override
    public boolean isViewerConcernedByPropagation(
        DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer)
    {
        // Only events raised by an MPR window can propagate through this strategy; this check also
        // makes the later cast of the event viewer valid.
        if (!(event.getImageSliceViewer() instanceof MprImageWindow))
            return false;
        
        // Viewers whose decompression has not finished are skipped.
        if (viewer.isDecompressionFinished()==false)
            return false;

        if (basicStrategy!=null)
            return basicStrategy.isViewerConcernedByPropagation(event,viewer);
        else
            return false;
    }

    @Override
    public boolean isStudyConcernedByPropagation(
        DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer,
        DisplayedStudy study)
    {
        if (basicStrategy!=null)
            return basicStrategy.isStudyConcernedByPropagation(event,viewer,study);
        else
            return false;
    }

    @Override
    public boolean isImageConcernedByPropagation(
        DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer,
        DisplayedStudy study, DicomImageAndParam image)
    {
        // Starts from whether source and target agree on their whole-body MIP setting; this is
        // false whenever the target parameters are not MPR slice parameters.
        boolean concerned=MprContrastAndLuminancePropagationStrategy.isFullMipConcernedByPropagation(event, image);
        
        // Either lookup returns null when the image is not shown in any slice of that window, so
        // subclass slice tests receive null in that case.
        MprImageWindowSlice sliceOrigin = BasicMprPropagationStrategy.findMprImageSlice
                    ( (MprImageWindow)event.getImageSliceViewer(),event.getDisplayedImage() );
        MprImageWindowSlice sliceDestination=BasicMprPropagationStrategy.findMprImageSlice((MprImageWindow)viewer, image);
        
        // The compound assignment evaluates the slice test even when the MIP check already failed;
        // the image counts only if both are true.
        concerned &= isSliceConcernedByPropagation(event, viewer, study, image, sliceOrigin, sliceDestination);
        return concerned;
    }

    @Override
    public void applyPropagation(DisplayedImageParamPropagationEvent event,
        ImageSliceViewer viewer, DisplayedStudy study, 
        DicomImageAndParam image)
    {
        // The whole change is left to the wrapped strategy; with none set, nothing is applied.
        if (basicStrategy!=null)
            basicStrategy.applyPropagation(event,viewer,study,image);
    }
    /**
     * @return the basicStrategy
     */
    public IPropagationStrategyForEvent getBasicStrategy()
    {
        return basicStrategy;
    }
}
