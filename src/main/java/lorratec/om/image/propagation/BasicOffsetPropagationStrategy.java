/*
 * Spreads a pan offset change to images in viewers of the same viewer type, once adjusting is
 * over. Every study and image of such a viewer is accepted. For real DICOM images, zoom and offset
 * are adapted through the offsets between the two studies; for others the raw offset is copied.
 */
package lorratec.om.image.propagation;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageParamOffsets;
import lorratec.om.image.ImageParamOffsetsBetweenStudies;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomStudy;

public class BasicOffsetPropagationStrategy implements
		IPropagationStrategyForEvent {
	@Override
	public boolean isViewerConcernedByPropagation(
			DisplayedImageParamPropagationEvent event, ImageSliceViewer viewer) {
		// Only the viewer type is compared, so viewers that do not share contrast still take part,
		// the source viewer included.
		if (event.getImageSliceViewer().getTypeOfViewer() != viewer.getTypeOfViewer()) {
			return false;
		}
		// Events still adjusting are held back; only a settled offset is spread.
		return ! event.getSource().isAdjusting();
	}

	@Override
	public boolean isStudyConcernedByPropagation(
			DisplayedImageParamPropagationEvent event,
			ImageSliceViewer viewer,
			DisplayedStudy study) {
		// No study-level filter: studies of other modalities or ids are accepted too.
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
	public void applyPropagation(final DisplayedImageParamPropagationEvent event,
			ImageSliceViewer viewer, DisplayedStudy study, DicomImageAndParam image) {
		dicomStudy originatingStudy = event.getDisplayedStudy().getDicomStudy();
		dicomStudy destinationStudy = study.getDicomStudy();
		// The offsets are read before the image checks, so they are fetched even when the copy
		// branch ends up ignoring them.
		ImageParamOffsetsBetweenStudies offsetsBetweenStudies = originatingStudy.getImageParamNorms().getStudyOffsets(destinationStudy);
		// Pseudo images or a missing DICOM image have no geometry to adapt, so the raw offset is
		// copied instead. A null image has no parameters to take it.
		if (image != null && image.getDicomImage() != null && !image.getDicomImage().isPseudo()) {
			ImageParamOffsets.adaptZoomAndOffsets(event.getDisplayedImage(), 
					image, offsetsBetweenStudies, event.getSource().isAdjusting());
		} else if (image != null) {
			// no real DICOM image => just copy the offset
			image.getParameters().setOffset(event.getDisplayedImage().getParameters().getOffset());
		}
	}

}
