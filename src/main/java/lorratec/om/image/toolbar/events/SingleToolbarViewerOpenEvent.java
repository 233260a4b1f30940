package lorratec.om.image.toolbar.events;

import lorratec.util.event.Event;

/**
 * A special event raised when a viewer is opened.
 */
public class SingleToolbarViewerOpenEvent extends Event {

  /**
   * Carries no payload; SingleToolbar rebuilds its actions when it receives this type.
   */
  public SingleToolbarViewerOpenEvent(Object source) {
    super(source);
  }
}
