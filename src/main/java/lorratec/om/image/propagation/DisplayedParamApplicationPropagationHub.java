/*
 * Central relay for propagation events: a listener reports a parameter change, and the hub fires a
 * propagation event on its own producer if propagation is active on the current thread. It listens
 * to the ViewerManager producer so that each image slice viewer's propagation strategy is linked
 * to this hub when the viewer appears or its layout changes, and unlinked when the viewer is
 * removed. At most one instance can be constructed.
 */
package lorratec.om.image.propagation;

import lorratec.awt.ViewerManager;
import lorratec.om.Viewer;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DicomImageAndParamList;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.events.DisplayedImageParamEvent;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class DisplayedParamApplicationPropagationHub implements
		IEventListener {
	/**
	 * Holds the first constructed hub; it is set only by the constructor.
	 */
	private static DisplayedParamApplicationPropagationHub instance = null;

	/**
	 * Propagation events are fired on this producer, and whoever should react must register on it.
	 */
	private final DefaultEventProducer eventProducer = new DefaultEventProducer();

	/**
	 * A second construction throws IllegalStateException before any listener is added. The first
	 * one registers itself with the ViewerManager producer, so it should not be created before
	 * that producer is ready.
	 */
	public DisplayedParamApplicationPropagationHub() {
		if (instance != null) {
			throw new IllegalStateException("Only one instance of " +
					getClass().getName() + "can be created");
		}
		instance = this;
		ViewerManager.getEventProducer().addEventListener(instance);
	}

	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

    /**
     * Returns silently when propagation is off on the calling thread. The event is cast to
     * DisplayedImageParamEvent, so callers must pass that type or get a ClassCastException.
     */
    protected void onDisplayedParamChanged(final Event event,
            final DicomImageAndParam image,
            final DicomImageAndParamList imageList,
            final DisplayedStudy study,
            final DisplayedStudyList studyList,
            final ImageSliceViewer viewer) {
        if (!isPropagationActive()) {
            return;
        }
        getEventProducer().fireEvent(
                new DisplayedImageParamPropagationEvent((DisplayedImageParamEvent) event, image, imageList, study, studyList,
                        viewer));
    }

    /**
     * Per-thread switch that starts true on every thread; turning it off on one thread leaves
     * other threads propagating.
     */
    private static ThreadLocal<Boolean> propagationActive = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return true;
        }
    };

    public static boolean isPropagationActive() {
        return propagationActive.get();
    }

    /**
     * Code that turns propagation off should turn it back on, since the value persists on the
     * thread.
     */
    public static void setPropagationActive(boolean propagationActive) {
        DisplayedParamApplicationPropagationHub.propagationActive.set(propagationActive);
    }

	@Override
	public void eventReceived(Event<?> event) {
		// Both new viewers and layout changes relink the strategy, so a strategy replaced during a
		// layout change is linked to this hub again.
		if (event instanceof ViewerManager.NewViewerEvent
				|| event instanceof ViewerManager.ImageSliceViewerLayoutChangeEvent
				) {
        	Viewer v = (Viewer) event.getSource();
        	if (v instanceof ImageSliceViewer) {
        		ImageSliceViewer imageSliceViewer = (ImageSliceViewer) v;
            	imageSliceViewer.getPropagationStrategy().
            		setPropagationHub(this);
        	}
		} else if (event instanceof  ViewerManager.RemoveViewerEvent) {
        	Viewer v = ((ViewerManager . RemoveViewerEvent) event).getSource();
        	if (v instanceof ImageSliceViewer) {
        		ImageSliceViewer imageSliceViewer = (ImageSliceViewer) v;
            	imageSliceViewer.getPropagationStrategy().
            		setPropagationHub(null);
        	}
		}
	}


}
