/*
 * Keeps a per-study image listener on each study in a viewer's DisplayedStudyList, so parameter
 * propagation follows studies as they are added and removed. A NewDisplayedStudyEvent, or a direct
 * call to onNewDisplayedStudy for a study already present, creates a
 * DisplayedStudyNewImageListener. That listener is registered on the study's image list, taken
 * from the viewer's strategy, and the images already in the list are replayed through it. A
 * RemovedDisplayedStudyEvent strips those listeners off again. The viewer's propagation strategy
 * must be an ImageSliceViewerPropagationStrategy, or the casts fail.
 */
package lorratec.om.image.propagation;

import java.lang.ref.WeakReference;

import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DicomImageAndParamList;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * This listener look for new studies registered into a DisplayedStudyList.
 */
public class DisplayedStudyListNewStudyListener implements IEventListener {

  private final DisplayedParamApplicationPropagationHub propagationHub;

  /**
   * Weak, so registering this listener on the study list does not keep the viewer alive; both
   * handlers do nothing once the viewer has been collected.
   */
  private final WeakReference<ImageSliceViewer> imageSliceViewer;

  public DisplayedStudyListNewStudyListener(DisplayedParamApplicationPropagationHub propagationHub, ImageSliceViewer imageSliceViewer) {
    this.propagationHub = propagationHub;
    this.imageSliceViewer = new WeakReference<ImageSliceViewer>(imageSliceViewer);
  }

  @Override public void eventReceived(Event event) {
    // Only study additions and removals are handled; any other event is ignored.
    if (event instanceof DisplayedStudyList.NewDisplayedStudyEvent) {
      DisplayedStudyList.NewDisplayedStudyEvent evt = (DisplayedStudyList.NewDisplayedStudyEvent) event;
      DisplayedStudy displayedStudy = evt.getDisplayedStudy();
      DisplayedStudyList displayedStudyList = evt.getSource();

      onNewDisplayedStudy(displayedStudy, displayedStudyList);
    } else if (event instanceof DisplayedStudyList.RemovedDisplayedStudyEvent) {
      DisplayedStudyList.RemovedDisplayedStudyEvent evt = (DisplayedStudyList.RemovedDisplayedStudyEvent) event;
      DisplayedStudy displayedStudy = ((DisplayedStudyList.RemovedDisplayedStudyEvent) event).getDisplayedStudy();
      // As in onNewDisplayedStudy, a cleared reference means there is nothing to unregister from.
      ImageSliceViewer imageSliceViewer1 = imageSliceViewer.get();
      if (imageSliceViewer1 == null) {
        return;
      }
      DicomImageAndParamList displayedImagesForPropagation =
              ((ImageSliceViewerPropagationStrategy) imageSliceViewer1.getPropagationStrategy())
                      .getDisplayedImagesForPropagation(displayedStudy);
      // Removes every DisplayedStudyNewImageListener on that image list, whichever viewer created
      // it, not only the one added in onNewDisplayedStudy.
      for (IEventListener listener : displayedImagesForPropagation.getEventProducer().getEventListeners()) {
        if (listener instanceof DisplayedStudyNewImageListener) {
          displayedImagesForPropagation.getEventProducer().removeEventListener(listener);
        }
      }
    }
  }

  /**
   * Called from eventReceived and also directly by ImageSliceViewerPropagationStrategy when a hub
   * is attached; each call adds one more listener, so two calls for the same study leave two
   * listeners, and each new image then gets two propagation listeners.
   */
  public void onNewDisplayedStudy(DisplayedStudy displayedStudy, DisplayedStudyList displayedStudyList) {
    ImageSliceViewer imageSliceViewer1 = imageSliceViewer.get();
    if (imageSliceViewer1 == null) {
      return;
    }

    DisplayedStudyNewImageListener listener =
            new DisplayedStudyNewImageListener(propagationHub, imageSliceViewer1, displayedStudyList, displayedStudy);

    DicomImageAndParamList diapl =
            ((ImageSliceViewerPropagationStrategy) imageSliceViewer1.getPropagationStrategy())
                    .getDisplayedImagesForPropagation(displayedStudy);

    // Registered before the replay below, so later images arrive as events while images already
    // present are handled by the loop.
    diapl.getEventProducer().addEventListener(listener);

    // In case of this is the first visualization, there is new displayed images at this moment,
    // but the listener isn't aware of it.

    for (DicomImageAndParam imageAndParams : diapl) {
      listener.onNewImage(displayedStudy.getDicomImageAndParams(), imageAndParams);
    }

  }

}
