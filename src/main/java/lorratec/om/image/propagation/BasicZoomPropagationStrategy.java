/*
 * Spreads a zoom change to every image of every viewer and study once the source stops adjusting.
 * The target zoom and offsets are adapted through the offsets between the originating and
 * destination studies, so studies of different geometry stay aligned.
 */
package lorratec.om.image.propagation;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageParamOffsets;
import lorratec.om.image.ImageParamOffsetsBetweenStudies;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomStudy;

public class BasicZoomPropagationStrategy implements
		IPropagationStrategyForEvent {
	@Override
	public boolean isViewerConcernedByPropagation(
			DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer) {
		// Any viewer type passes, unlike the offset strategy, which needs the source's viewer
		// type.
		return ! event.getSource().isAdjusting();
	}

	@Override
	public boolean isStudyConcernedByPropagation(
			DisplayedImageParamPropagationEvent event,
			ImageSliceViewer viewer,
			DisplayedStudy study) {
		// No study or image filter: every displayed study and image is updated.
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
		dicomStudy originatingStudy = event.getDisplayedStudy().getDicomStudy();
		dicomStudy destinationStudy = study.getDicomStudy();
		// The offsets are looked up on the originating study's norms, keyed by the destination
		// study.
		ImageParamOffsetsBetweenStudies offsetsBetweenStudies = originatingStudy.getImageParamNorms().getStudyOffsets(destinationStudy);

		// Every target goes through adaptZoomAndOffsets, pseudo images included, unlike the offset
		// strategy, which copies the raw offset for them.
		ImageParamOffsets.adaptZoomAndOffsets(event.getDisplayedImage(), 
				image, offsetsBetweenStudies, event.getSource().isAdjusting());
	}
}
