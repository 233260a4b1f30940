/*
 * Listens to one displayed image and forwards its parameter changes to the propagation hub along
 * with the image's list, study, study list and viewer. Events are dropped when a propagation from
 * this image, or an image replacement, appears anywhere in their causes, or when their direct
 * cause is any propagation event. This keeps propagated changes from echoing back or cascading
 * further. All context is held through weak references, so the listener keeps none of it alive.
 */
package lorratec.om.image.propagation;

import java.lang.ref.WeakReference;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DicomImageAndParamList;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.events.DisplayedImageParamEvent;
import lorratec.om.image.events.ReplaceDicomImageEvent;
import lorratec.util.Condition;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class DisplayedParamPropagationListener implements IEventListener {
    /**
     * The hub is held strongly, unlike the displayed objects below.
     */
    private final DisplayedParamApplicationPropagationHub propagationHub;
    /**
     * Weak references let the viewer, studies and images be garbage collected while this listener
     * is still registered; after that, events are dropped.
     */
    private final WeakReference<ImageSliceViewer> imageSliceViewer;
    private final WeakReference<DisplayedStudyList> displayedStudyList;
    private WeakReference<DisplayedStudy> displayedStudy;
    private WeakReference<DicomImageAndParamList> displayedImageList;
    private WeakReference<DicomImageAndParam> displayedImage;

    /**
     * Only references are stored; the hub is given explicitly, not looked up through its static
     * instance.
     */
    public DisplayedParamPropagationListener(final DicomImageAndParam initialImage,
            final DicomImageAndParamList displayedImages,
            final DisplayedStudy study,
            final DisplayedStudyList studyList,
            final ImageSliceViewer viewer,
            DisplayedParamApplicationPropagationHub propagationHub) {
        this.propagationHub = propagationHub;
        imageSliceViewer = new WeakReference<ImageSliceViewer>(viewer);
        displayedStudyList = new WeakReference<DisplayedStudyList>(studyList);
        displayedStudy = new WeakReference<DisplayedStudy>(study);
        displayedImageList = new WeakReference<DicomImageAndParamList>(displayedImages);
        displayedImage = new WeakReference<DicomImageAndParam>(initialImage);
    }

    @Override
    public void eventReceived(Event event) {
        // Events of any other type are ignored.
        if (event instanceof DisplayedImageParamEvent) {
            final DicomImageAndParam image = displayedImage.get();

           // Searches the whole cause chain for a propagation event whose source image is this
           // same image, compared by identity. Without this check, a change sent out from this
           // image would come back and be propagated again.
           boolean filterEvent = VectorUtilities.atLeastOne(event.getAllCauses(),
            		new Condition<Event>() {
                @Override
                public boolean test(Event e) {
                	return (e instanceof DisplayedImageParamPropagationEvent)
                			&& ((DisplayedImageParamPropagationEvent) e).
                                getDisplayedImage() == image;
                }
            });

            if (filterEvent) {
            	// the event results from a propagation originating from this image -> ignore it
                return;
            }

            // Changes caused by swapping the DICOM image are not user edits, so they are never
            // propagated.
            filterEvent = VectorUtilities.atLeastOne(event.getAllCauses(),
            		new Condition<Event>() {
                @Override
                public boolean test(Event e) {
                	return (e instanceof ReplaceDicomImageEvent);
                }
            });
            if (filterEvent) {
            	// the event is caused by a dicom image replacement -> ignore it
                return;
            }

            // Also drops events whose direct cause is a propagation from any image, so a received
            // propagation does not start a new one.
            if (event.getCause() == null || !(event.getCause() instanceof DisplayedImageParamPropagationEvent)) {
            	// Each reference is read once into a local, so an object cannot be collected
            	// between the null check and its use.
            	final DicomImageAndParamList imageList = displayedImageList.get();
            	final DisplayedStudy study = displayedStudy.get();
            	final DisplayedStudyList studyList = displayedStudyList.get();
                final ImageSliceViewer viewer = imageSliceViewer.get();

				// If any referent has been collected, the change is silently dropped instead of
				// being forwarded with partial context.
				if (	image != null
						&& imageList != null
						&& study != null
						&& studyList != null
						&& viewer != null)
				{
					// The hub still checks the per-thread switch before firing, so this call can
					// be a no-op.
					propagationHub.onDisplayedParamChanged(
							event, image,
							imageList, study, studyList,
							viewer);
				}
            }
        }
    }
}
