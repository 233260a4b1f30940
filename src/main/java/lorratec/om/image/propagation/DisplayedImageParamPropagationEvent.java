/*
 * Wraps a displayed image parameter event with the viewer, study and image where the change
 * happened. The wrapped event becomes the source, so strategies read the new parameters and
 * adjusting flag through getSource, and the origin through the three getters.
 */
package lorratec.om.image.propagation;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DicomImageAndParamList;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.events.DisplayedImageParamEvent;
import lorratec.util.event.Event;

/**
 * The origin fields are final and set once at construction.
 */
public class DisplayedImageParamPropagationEvent extends Event {

	private final ImageSliceViewer imageSliceViewer;
	private final DisplayedStudy displayedStudy;
	private final DicomImageAndParam displayedImage;

	public DisplayedImageParamPropagationEvent(final DisplayedImageParamEvent event,
			final DicomImageAndParam image,
			final DicomImageAndParamList imageList,
			final DisplayedStudy study,
			final DisplayedStudyList studyList,
			final ImageSliceViewer viewer) {
		// The original parameter event is passed on as this event's source; listeners use it to
		// detect propagations in a cause chain.
		super(event);
		imageSliceViewer = viewer;
		displayedStudy = study;
		displayedImage = image;
	}

	@Override
	public DisplayedImageParamEvent getSource() {
		// The cast holds because this class's only constructor takes a DisplayedImageParamEvent as
		// the source.
		return (DisplayedImageParamEvent) super.getSource();
	}

	public ImageSliceViewer getImageSliceViewer() {
		return imageSliceViewer;
	}

	public DisplayedStudy getDisplayedStudy() {
		return displayedStudy;
	}

	public DicomImageAndParam getDisplayedImage() {
		return displayedImage;

	}
}
