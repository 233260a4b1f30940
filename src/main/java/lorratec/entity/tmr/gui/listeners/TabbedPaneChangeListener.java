/*
 * On every tab change the browser table is refreshed, and a garbage collection is requested at
 * most once per 30-second window.
 */
package lorratec.entity.tmr.gui.listeners;

import java.util.Calendar;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorratec.entity.tmr.BorneGUI;

public class TabbedPaneChangeListener implements ChangeListener {

  private final BorneGUI borneGUI;

  public TabbedPaneChangeListener(final BorneGUI borneGUI) {
    this.borneGUI = borneGUI;
  }

  /*
   * (non-Javadoc)
   * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
   */
  @Override
  public void stateChanged(final ChangeEvent e) {

    borneGUI.refreshBrowserTable();

    // A null deadline means no collection has been requested yet. After one runs, the deadline
    // becomes the current time plus 30 seconds.
    if (borneGUI.getNextGcTime() == null || borneGUI.getNextGcTime().before(Calendar.getInstance())) {
      System.gc();

      borneGUI.setNextGcTime(Calendar.getInstance());
      borneGUI.getNextGcTime().add(Calendar.SECOND, 30);
    }
  }

}
