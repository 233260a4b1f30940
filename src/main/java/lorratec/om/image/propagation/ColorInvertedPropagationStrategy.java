/*
 * Spreads a colour inversion change to the source viewer and to viewers that share contrast with
 * it. Target studies need the source's modality, and target images need the source's study id. The
 * inversion flag is copied as is, and events still adjusting are not held back.
 */
package lorratec.om.image.propagation;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSliceViewer;

public class ColorInvertedPropagationStrategy implements IPropagationStrategyForEvent {
	@Override
	public boolean isViewerConcernedByPropagation(
			final DisplayedImageParamPropagationEvent event, final ImageSliceViewer viewer) {
		// As in the contrast strategy, identity with the source viewer skips the shared contrast
		// test; two different viewers must both share contrast.
		if (event.getImageSliceViewer() != viewer) {
			// different viewers
			if (!viewer.isSharedContrast() || !event.getImageSliceViewer().isSharedContrast()) {
				// at least one of the two viewers is not with shared contrast
				// -> no propagation
				return false;
			}
		}
		// No adjusting test here, so the flag also spreads while the source is still adjusting.
		return true;
	}

	@Override
	public boolean isStudyConcernedByPropagation(
			final DisplayedImageParamPropagationEvent event,
			final ImageSliceViewer viewer,
			final DisplayedStudy study) {
		// Do not propagate between different modalities studies
		String sourceModality = event.getDisplayedStudy().getDicomStudy().getModality();
		// A null source modality admits every study; otherwise only an exact modality match
		// passes.
		return sourceModality == null || sourceModality.equals(study.getDicomStudy().getModality());
	}

	@Override
	public boolean isImageConcernedByPropagation(
			final DisplayedImageParamPropagationEvent event,
			final ImageSliceViewer viewer,
			final DisplayedStudy study,
			final DicomImageAndParam image) {
		// Do not propagate between studies
		String sourceId = event.getDisplayedStudy().getDicomStudy().getId();
		// The study id test applies whatever the viewer, unlike the contrast strategy, which
		// applies it only inside the same viewer; a null source id admits every image.
		return sourceId == null || sourceId.equals(study.getDicomStudy().getId());
	}

	@Override
	public void applyPropagation(
			final DisplayedImageParamPropagationEvent event,
			final ImageSliceViewer viewer,
			final DisplayedStudy study,
			final DicomImageAndParam image) {
		image.getParameters().setColorInverted(event.getSource().getParamsAfter().isColorInverted());
	}
}
