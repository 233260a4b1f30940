package lorratec.om.image.toolbar.events;

import lorratec.util.event.Event;

/**
 * A special event raised when a viewer is closed.
 */
public class SingleToolbarViewerCloseEvent extends Event {

  /**
   * Carries no payload; listeners react to its type alone.
   */
  public SingleToolbarViewerCloseEvent(Object source) {
    super(source);
  }
}
