/*
 * Spreads the recompute-for-global-zoom setting to every image of every viewer and study, once the
 * source event is no longer adjusting. Its only filter is that adjusting flag.
 */
package lorratec.om.image.propagation;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;

public class BasicRecomputeForGlobalZoomPropagationStrategy implements IPropagationStrategyForEvent {
	@Override
	public boolean isViewerConcernedByPropagation(
			DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer) {
		// Viewer type, identity and shared contrast are ignored here, unlike in the offset and
		// contrast strategies.
		return ! event.getSource().isAdjusting();
	}

	@Override
	public boolean isStudyConcernedByPropagation(
			DisplayedImageParamPropagationEvent event,
			ImageSliceViewer viewer,
			DisplayedStudy study) {
		return true;
	}

	@Override
	public boolean isImageConcernedByPropagation(
			DisplayedImageParamPropagationEvent event,
			ImageSliceViewer viewer,
			DisplayedStudy study,
			DicomImageAndParam image) {
		return true;
	}

	@Override
	public void applyPropagation(
			final DisplayedImageParamPropagationEvent event,
			final ImageSliceViewer viewer,
			final DisplayedStudy study,
			final DicomImageAndParam image) {
		// The target takes the source's post-change value as is; nothing about the two images is
		// compared.
		image.getParameters().setRecomputeForGlobalZoom(event.getSource().getParamsAfter().getRecomputeForGlobalZoom());
	}
}
