/*
 * Second level of the listener chain: it watches one study's image list and gives every image in
 * it a DisplayedParamPropagationListener. New images arrive either as a NewDicomImageAndParamEvent
 * or through a direct onNewImage call from DisplayedStudyListNewStudyListener. The viewer, the
 * study list and the study are captured at creation and passed on to each propagation listener. A
 * removal event strips propagation listeners from the list's producer.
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
 * This listener look for new images registered into a DicomImageAndParamList.
 */
public class DisplayedStudyNewImageListener implements IEventListener {

  private final DisplayedParamApplicationPropagationHub propagationHub;

  private final WeakReference<ImageSliceViewer> imageSliceViewer;
  private final WeakReference<DisplayedStudyList> displayedStudyList;
  /**
   * All three references are weak, so this listener does not keep the viewer or its studies alive.
   */
  private final WeakReference<DisplayedStudy> displayedStudy;

  public DisplayedStudyNewImageListener(DisplayedParamApplicationPropagationHub propagationHub, ImageSliceViewer imageSliceViewer, DisplayedStudyList displayedStudyList, DisplayedStudy displayedStudy) {
    this.propagationHub = propagationHub;
    this.imageSliceViewer = new WeakReference<ImageSliceViewer>(imageSliceViewer);
    this.displayedStudyList = new WeakReference<DisplayedStudyList>(displayedStudyList);
    this.displayedStudy = new WeakReference<DisplayedStudy>(displayedStudy);
  }

  @Override public void eventReceived(Event event) {
    if (event instanceof DicomImageAndParamList.NewDicomImageAndParamEvent) {
      DicomImageAndParamList.NewDicomImageAndParamEvent evt = (DicomImageAndParamList.NewDicomImageAndParamEvent) event;
      DicomImageAndParamList dicomImageAndParamList = evt.getSource();
      DicomImageAndParam dicomImageAndParam = evt.getDicomImageAndParam();

      onNewImage(dicomImageAndParamList, dicomImageAndParam);
    } else if (event instanceof DicomImageAndParamList.RemovedDicomImageAndParamEvent) {
      DicomImageAndParamList.RemovedDicomImageAndParamEvent evt = (DicomImageAndParamList.RemovedDicomImageAndParamEvent) event;
      DicomImageAndParamList dicomImageAndParamList = evt.getSource();
      // Removes every DisplayedParamPropagationListener found on this list's producer, regardless
      // of which image the removal event concerns.
      for (IEventListener listener : dicomImageAndParamList.getEventProducer().getEventListeners()) {
        if (listener instanceof DisplayedParamPropagationListener) {
          dicomImageAndParamList.getEventProducer().removeEventListener(listener);
        }
      }

    }
  }

  /**
   * Each call attaches a new listener to the image, so calling it twice for the same image makes
   * that image notify twice.
   */
  void onNewImage(DicomImageAndParamList dicomImageAndParamList, DicomImageAndParam dicomImageAndParam) {
    ImageSliceViewer imageSliceViewer1 = imageSliceViewer.get();
    DisplayedStudyList displayedStudyList1 = displayedStudyList.get();
    DisplayedStudy displayedStudy1 = displayedStudy.get();

    // All three are needed to build the propagation listener; if any has been collected, the image
    // is left without one.
    if (imageSliceViewer1 == null || displayedStudyList1 == null || displayedStudy1 == null) {
      return;
    }

    dicomImageAndParam.getEventProducer().addEventListener(
            new DisplayedParamPropagationListener(dicomImageAndParam, dicomImageAndParamList, displayedStudy1, displayedStudyList1, imageSliceViewer1, propagationHub));
  }

}
