/*
 * Event subclass carrying only its source object, with no extra data.
 */
package lorratec.winscribe.event;

import lorratec.util.event.Event;

public class CancelReportEvent extends Event {

  public CancelReportEvent(Object source) {
    super(source);
  }
}
