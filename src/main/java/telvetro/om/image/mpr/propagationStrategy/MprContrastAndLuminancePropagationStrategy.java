/*
 * Contrast and luminance propagation for MPR slices, built on
 * BasicContrasteAndLuminancePropagationStrategy. Images are first filtered by whether their
 * whole-body MIP setting is compatible with the source image, and only then does the base check
 * run. Inside the viewer that raised the event, the new values are copied straight onto the target
 * parameters. Other viewers go through the base propagation.
 */
package telvetro.om.image.mpr.propagationStrategy;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.propagation.BasicContrasteAndLuminancePropagationStrategy;
import lorratec.om.image.propagation.DisplayedImageParamPropagationEvent;

import telvetro.om.image.mpr.MprImageWindowSliceParam;

public class MprContrastAndLuminancePropagationStrategy extends BasicContrasteAndLuminancePropagationStrategy
{

    /**
     * Package-level helper that BasicMprMednucPropagationStrategy also calls; it returns false
     * whenever the target parameters are not MPR slice parameters.
     */
    static boolean isFullMipConcernedByPropagation(
        DisplayedImageParamPropagationEvent event,
        DicomImageAndParam image)
    {
        boolean concerned=false;
        DisplayedImageParam targetParams = image.getParameters();
        if (targetParams instanceof MprImageWindowSliceParam)
        {
            MprImageWindowSliceParam targetMprParam = (MprImageWindowSliceParam)targetParams;
            DisplayedImageParam sourceParams = event.getDisplayedImage().getParameters();
            // The source image's parameters decide which of the two comparisons applies.
            if (sourceParams instanceof MprImageWindowSliceParam)
            {
                MprImageWindowSliceParam sourceMprParam = (MprImageWindowSliceParam)sourceParams;
                // Both are MPR parameters: the image counts only when both are whole-body or
                // neither is.
                concerned = (targetMprParam.getFilterParam().getMipParams().isWholeBody() == sourceMprParam.getFilterParam().getMipParams().isWholeBody());
            }
            else
            {
                // The source is not an MPR slice, so only targets that are not whole-body take the
                // change.
                concerned = !targetMprParam.getFilterParam().getMipParams().isWholeBody();
            }
        }
        return concerned;
    }

    public boolean isImageConcernedByPropagation(
        DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer,
        DisplayedStudy study, DicomImageAndParam image)
    {
        // Si la vue source ou la vue destination correspond au MIP full
        // filtrage des images pour C&L
        // Sinon on ne se préoccupe pas du MIP full
        boolean concerned = isFullMipConcernedByPropagation(event, image);
        // The base check runs even when the MIP filter already failed; both must be true.
        concerned &= super.isImageConcernedByPropagation(event, viewer, study, image);
        
        return concerned;
    }

    public void applyPropagation(DisplayedImageParamPropagationEvent event,
        ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image)
    {
        // Within the originating viewer, the base propagation is bypassed and the after-event
        // contrast and luminance, with its adjusting flag, are written directly onto the target
        // parameters.
        if (viewer==event.getImageSliceViewer())
        {
            DisplayedImageParam paramsAfter = event.getSource().getParamsAfter();
            image.getParameters().setContrasteAndLuminance(paramsAfter.getContrasteAndLuminance(),
                paramsAfter.isContrasteAndLumincanceAdjusting());
        }
        else
            super.applyPropagation(event, viewer, study, image);
    }
}
