/*
 * Links one ImageSliceViewer to a propagation hub. Setting a hub builds a listener chain over the
 * viewer's studies and images and subscribes this object to the hub's events. When the hub
 * forwards a DisplayedImageParamPropagationEvent, the strategy registered for the runtime class of
 * the event's source is looked up. The viewer, then each study, then each image is filtered
 * through that strategy's checks, and surviving images receive applyPropagation. Replacing the hub
 * first detaches everything tied to the old one. Subclasses change behaviour by re-registering
 * strategies or overriding the protected check methods.
 */
package lorratec.om.image.propagation;

import java.util.HashMap;
import java.util.Map;

import lorratec.generic.Capabilities;
import lorratec.om.image.DicomImageAndParam;
import lorratec.om.image.DicomImageAndParamList;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.DisplayedStudyList;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.events.ClutNameParamEvent;
import lorratec.om.image.events.ColorInvertedParamEvent;
import lorratec.om.image.events.ContrasteAndLuminanceParamEvent;
import lorratec.om.image.events.FilteringParamEvent;
import lorratec.om.image.events.OffsetParamEvent;
import lorratec.om.image.events.PostProcessingsParamEvent;
import lorratec.om.image.events.RecomputeForGlobalZoomParamEvent;
import lorratec.om.image.events.ZoomParamEvent;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class ImageSliceViewerPropagationStrategy implements IDisplayedParamViewerPropagationStrategy, IEventListener {

  private final ImageSliceViewer imageSliceViewer;
  private DisplayedParamApplicationPropagationHub propagationHub;

  /**
   * Holds one strategy per event class, looked up by exact class, so a subclass of a registered
   * event class finds no strategy.
   */
  private Map<Class, IPropagationStrategyForEvent> eventPropagationStrategies = new HashMap<Class, IPropagationStrategyForEvent>();

  public ImageSliceViewerPropagationStrategy(ImageSliceViewer imageSliceViewer) {
    this.imageSliceViewer = imageSliceViewer;

    // register default propagators

    registerEventPropagationStrategy(ContrasteAndLuminanceParamEvent.class, new KeyboardProxyPropagationStrategy(new BasicContrasteAndLuminancePropagationStrategy()));
    // KeyboardProxyPropagationStrategy wraps the basic strategy for contrast, offset, zoom and
    // global-zoom events only; the last four types are registered unwrapped.
    registerEventPropagationStrategy(OffsetParamEvent.class, new KeyboardProxyPropagationStrategy(new BasicOffsetPropagationStrategy()));
    registerEventPropagationStrategy(ZoomParamEvent.class, new KeyboardProxyPropagationStrategy(new BasicZoomPropagationStrategy()));
    // Capabilities.isMammo() is read once here, so a later change in capability does not alter
    // this viewer's strategy.
    registerEventPropagationStrategy(RecomputeForGlobalZoomParamEvent.class,
                                     new KeyboardProxyPropagationStrategy(Capabilities.isMammo() ? new MammoRecomputeForGlobalZoomPropagationStrategy()
                                                                                                 : new BasicRecomputeForGlobalZoomPropagationStrategy()));
    registerEventPropagationStrategy(ColorInvertedParamEvent.class, new ColorInvertedPropagationStrategy());
    registerEventPropagationStrategy(ClutNameParamEvent.class, new ClutNamePropagationStrategy());
    registerEventPropagationStrategy(PostProcessingsParamEvent.class, new BasicPostProcessingPropagationStrategy());
    registerEventPropagationStrategy(FilteringParamEvent.class, new FilteringPropagationStrategy());
  }

  /**
   * Map put: registering a class again replaces the earlier strategy, which is how
   * ImageWindowPropagationStrategy swaps the zoom and offset entries. Final, so the constructor's
   * calls cannot reach a subclass override.
   */
  public final void registerEventPropagationStrategy(Class clazz, IPropagationStrategyForEvent propagationStrategyForEvent) {
    eventPropagationStrategies.put(clazz, propagationStrategyForEvent);
  }

  public DisplayedStudyList getDisplayedStudiesForPropagation() {
    return imageSliceViewer.getDisplayedStudies();
  }

  /**
   * DisplayedStudyListNewStudyListener calls this through a cast to decide which image list to
   * watch, so an override changes both listening and propagation.
   */
  public DicomImageAndParamList getDisplayedImagesForPropagation(DisplayedStudy displayedStudy) {
    return displayedStudy.getDicomImageAndParams();
  }

  /**
   * The old hub is detached before the field changes, because stopUsingPropagationHub reads
   * this.propagationHub at its end. Passing null only detaches; passing the same hub again
   * detaches and reattaches it.
   */
  @Override public void setPropagationHub(DisplayedParamApplicationPropagationHub propagationHub) {
    if(this.propagationHub!=null) {
      stopUsingPropagationHub();
    }

    this.propagationHub = propagationHub;

    if(propagationHub!=null) {
      startUsingPropagationHub();
    }
  }

  /**
   * The listener is added before existing studies are replayed, so studies added later arrive as
   * events. The hub subscription comes last, once the chain is in place.
   */
  private void startUsingPropagationHub() {
    DisplayedStudyList displayedStudiesForPropagation = getDisplayedStudiesForPropagation();
    if (displayedStudiesForPropagation != null) {
      DisplayedStudyListNewStudyListener listener = new DisplayedStudyListNewStudyListener(propagationHub, imageSliceViewer);
      displayedStudiesForPropagation.getEventProducer().addEventListener(listener);

      for (DisplayedStudy displayedStudy : displayedStudiesForPropagation) {
        listener.onNewDisplayedStudy(displayedStudy, displayedStudiesForPropagation);
      }
    }

    propagationHub.getEventProducer().addEventListener(this);
  }

  /**
   * Walks the same three levels as the listener chain, studies, then images, removing listeners by
   * class.
   */
  private void stopUsingPropagationHub() {
    DisplayedStudyList displayedStudiesForPropagation = getDisplayedStudiesForPropagation();
    if(displayedStudiesForPropagation!=null) {
      removeListeners(displayedStudiesForPropagation.getEventProducer(), DisplayedStudyListNewStudyListener.class);

      for (DisplayedStudy displayedStudy : displayedStudiesForPropagation) {
        removeListeners(displayedStudy.getEventProducer(), DisplayedStudyNewImageListener.class);

        DicomImageAndParamList displayedImages = getDisplayedImagesForPropagation(displayedStudy);
        if(displayedImages!=null) {
          for (DicomImageAndParam displayedImage: displayedImages) {
            removeListeners(displayedImage.getEventProducer(), DisplayedParamPropagationListener.class);
          }
        }

      }
    }

    // Still refers to the old hub, since setPropagationHub reassigns the field only after this
    // returns.
    propagationHub.getEventProducer().removeEventListener(this);
  }

  /**
   * Matches subclasses too, through isAssignableFrom, and removes matching listeners whichever
   * owner registered them.
   */
  static void removeListeners(DefaultEventProducer producer, Class clazz) {
    IEventListener[] eventListeners = producer.getEventListeners();
    for (IEventListener listener: eventListeners) {
      if(clazz.isAssignableFrom(listener.getClass())) {
        producer.removeEventListener(listener);
      }
    }
  }

  @Override public void eventReceived(Event event) {
    if (event instanceof DisplayedImageParamPropagationEvent) {
      DisplayedImageParamPropagationEvent evt = (DisplayedImageParamPropagationEvent) event;
      onPropagationEvent(evt);
    }
  }

  /**
   * Stops at the first level that declines: no strategy means the event is ignored, and a declined
   * viewer skips all studies.
   */
  protected void onPropagationEvent(DisplayedImageParamPropagationEvent evt) {
    IPropagationStrategyForEvent eventPropagationStrategyFactory = getEventPropagationStrategyFactory(evt);

    if(eventPropagationStrategyFactory==null) {
      return ;
    }

    if(!isViewerConcernedByPropagation(evt, eventPropagationStrategyFactory)) {
      return;
    }

    // Unlike the start and stop methods, this assumes the viewer has a study list.
    DisplayedStudyList displayedStudiesForPropagation = getDisplayedStudiesForPropagation();

    for (DisplayedStudy displayedStudy : displayedStudiesForPropagation) {
      if (!isStudyConcernedByPropagation(displayedStudy, evt, eventPropagationStrategyFactory)) {
        // we do not propagate the change to that study
        continue;
      }

      DicomImageAndParamList displayedImagesForPropagation = getDisplayedImagesForPropagation(displayedStudy);
      for (DicomImageAndParam displayedImage : displayedImagesForPropagation) {
        if (!isImageConcernedByPropagation(displayedStudy, displayedImage, evt, eventPropagationStrategyFactory)) {
          continue;
        }

        applyPropagation(displayedStudy, displayedImage, evt, eventPropagationStrategyFactory);
      }
    }
  }

  final protected IPropagationStrategyForEvent getEventPropagationStrategyFactory(DisplayedImageParamPropagationEvent evt) {
    // Keyed by the class of the event's source object, not the class of the propagation event
    // itself.
    return eventPropagationStrategies.get(evt.getSource().getClass());
  }

  /**
   * Returns true if the current image slice viewer should be impacted by the propagated event.
   *
   * @param evt                             The propagation event coming from another component.
   * @param eventPropagationStrategyFactory The strategy registered for the event type.
   *
   * @return boolean The strategy's answer for the current image slice viewer.
   */
  protected boolean isViewerConcernedByPropagation(DisplayedImageParamPropagationEvent evt, IPropagationStrategyForEvent eventPropagationStrategyFactory) {
    return eventPropagationStrategyFactory.isViewerConcernedByPropagation(evt, imageSliceViewer);
  }

  /**
   * Returns true if the provided displayedStudy is concerned by the <code>event</code> coming from the <code>source image slice viewer</code>.
   *
   * @param displayedStudy displayedStudy to test for applicability of event.
   * @param event          event holding transmitted param.
   *
   * @return true if the provided displayedStudy is concerned by the <code>event</code> coming from the <code>source image slice viewer</code>.
   */
  protected boolean isStudyConcernedByPropagation(DisplayedStudy displayedStudy, DisplayedImageParamPropagationEvent event, IPropagationStrategyForEvent eventPropagationStrategyFactory) {
    // Checked here so that strategies can dereference both studies; FilteringPropagationStrategy,
    // for example, reads the modality of each.
    if (event.getDisplayedStudy().getDicomStudy() == null || displayedStudy.getDicomStudy() == null) {
      return false; // both studies are needed to compare
    }

    return eventPropagationStrategyFactory.isStudyConcernedByPropagation(event, imageSliceViewer, displayedStudy);
  }

  /**
   * Hook overridden by ImageWindowPropagationStrategy to add its own image-level check before the
   * strategy's.
   */
  protected boolean isImageConcernedByPropagation(DisplayedStudy displayedStudy, DicomImageAndParam displayedImage, DisplayedImageParamPropagationEvent evt, IPropagationStrategyForEvent eventPropagationStrategyFactory) {
    return eventPropagationStrategyFactory.isImageConcernedByPropagation(evt, imageSliceViewer, displayedStudy, displayedImage);
  }

  protected void applyPropagation(DisplayedStudy displayedStudy, DicomImageAndParam displayedImage, DisplayedImageParamPropagationEvent evt, IPropagationStrategyForEvent eventPropagationStrategyFactory) {
    eventPropagationStrategyFactory.applyPropagation(evt, imageSliceViewer, displayedStudy, displayedImage);
  }

  /**
   * ImageWindowPropagationStrategy overrides this with a narrower return type.
   */
  protected ImageSliceViewer getImageSliceViewer() {
    return imageSliceViewer;
  }

}
