/*
 * Spreads a colour lookup table name change only inside the originating viewer and only to images
 * of the source study. The same study id test appears at both study and image level. Events still
 * adjusting are not filtered out.
 */
package lorratec.om.image.propagation;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;

public class ClutNamePropagationStrategy implements IPropagationStrategyForEvent {
	@Override
	public boolean isViewerConcernedByPropagation(
			final DisplayedImageParamPropagationEvent event, final ImageSliceViewer viewer) {
		// Only the originating viewer passes, compared with equals; a null source viewer gives
		// false for every viewer.
		return (event.getImageSliceViewer() != null) && event.getImageSliceViewer().equals(viewer);
	}

	@Override
	public boolean isStudyConcernedByPropagation(
			final DisplayedImageParamPropagationEvent event,
			final ImageSliceViewer viewer,
			final DisplayedStudy study) {
		// Do not propagate between studies
		String sourceId = event.getDisplayedStudy().getDicomStudy().getId();
		// A null source id admits every study; otherwise, for example, a source id of "S1" admits
		// only studies whose id is "S1".
		return sourceId == null || sourceId.equals(study.getDicomStudy().getId());
	}

	@Override
	public boolean isImageConcernedByPropagation(
			final DisplayedImageParamPropagationEvent event,
			final ImageSliceViewer viewer,
			final DisplayedStudy study,
			final DicomImageAndParam image) {
		// Do not propagate between studies
		String sourceId = event.getDisplayedStudy().getDicomStudy().getId();
		// This repeats the study-level test, so within an accepted study every image passes.
		return sourceId == null || sourceId.equals(study.getDicomStudy().getId());
	}

	@Override
	public void applyPropagation(
			final DisplayedImageParamPropagationEvent event,
			final ImageSliceViewer viewer,
			final DisplayedStudy study,
			final DicomImageAndParam image) {
		// Only the name is copied; what the name maps to is resolved elsewhere.
		image.getParameters().setClutName(event.getSource().getParamsAfter().getClutName());
	}

}
