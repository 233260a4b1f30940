package lorratec.om.image.toolbar.events;

import lorratec.util.event.Event;

/**
 * A special event raised when configured actions are re-used to update the
 * toolbar GUI.
 */
public class SingleToolbarConfiguredActionsEvent extends Event {

  /**
   * Carries no payload; listeners only test its type to decide to rebuild the toolbar from the
   * configured actions.
   */
  public SingleToolbarConfiguredActionsEvent(Object source) {
    super(source);
  }
}
