/*
 * Event that carries the viewer which has become current for the single toolbar, fixed at
 * construction and read back through getCurrentViewer.
 */
package lorratec.om.image.toolbar.events;

import lorratec.om.image.toolbar.SingleToolbarAble;
import lorratec.util.event.Event;

public class SingleToolbarCurrentViewerChangeEvent extends Event {
  private SingleToolbarAble viewer;

  public SingleToolbarCurrentViewerChangeEvent(Object source, SingleToolbarAble viewer) {
    super(source);
    this.viewer = viewer;
  }

  public SingleToolbarAble getCurrentViewer() {
    return viewer;
  }

}
