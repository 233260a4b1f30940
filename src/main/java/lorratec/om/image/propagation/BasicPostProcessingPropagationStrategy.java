/*
 * Copies the manual post-processing list of a changed image onto images of 2D viewers whose study
 * has the source's modality. Every image of an accepted study is updated, and events still
 * adjusting are not held back.
 */
package lorratec.om.image.propagation;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.viewer.ViewerType;

public class BasicPostProcessingPropagationStrategy implements
		IPropagationStrategyForEvent {
	/**
	 * Only the viewer type counts: the source viewer, other 2D viewers, and viewers with or
	 * without shared contrast are all accepted.
	 */
	@Override
	public boolean isViewerConcernedByPropagation(
			DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer) {
		// only 2D viewers are concerned by this propagation
		return (viewer.getTypeOfViewer() == ViewerType.VIEWER_2D);
	}

	@Override
	public boolean isStudyConcernedByPropagation(
			DisplayedImageParamPropagationEvent event,
			ImageSliceViewer viewer,
			DisplayedStudy study) {
		// Do not propagate between studies of different modalities
		String sourceModality = event.getDisplayedStudy().getDicomStudy().getModality();
		// A null source modality admits every study; otherwise only an exact modality match
		// passes.
		return (sourceModality == null || sourceModality.equals(study.getDicomStudy().getModality()));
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
	public void applyPropagation(final DisplayedImageParamPropagationEvent event,
			ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image) {
		// The post-change value from the source event is passed straight to the target's setter.
		image.getParameters().setManualPostProcessings(
				event.getSource().getParamsAfter().getManualPostProcessings());
	}

}
