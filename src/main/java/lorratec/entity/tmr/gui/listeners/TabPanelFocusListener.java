/*
 * When the tab panel gains focus, focus is passed on to the table of the selected tab, unless the
 * GUI is in slave mode.
 */
package lorratec.entity.tmr.gui.listeners;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.gui.enums.BrowserTab;

public class TabPanelFocusListener implements FocusListener {

  private final BorneGUI borneGUI;

  public TabPanelFocusListener(final BorneGUI borneGUI) {
    this.borneGUI = borneGUI;
  }

  /*
   * (non-Javadoc)
   * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
   */
  @Override
  public void focusGained(final FocusEvent e) {
    if (!borneGUI.isSlaveMode()) {
      // The selected tab index is turned into a tab constant. The patients, exams and series
      // tables each ask for focus only within their own window, so focus never moves to another
      // window.
      switch (BrowserTab.getTab(borneGUI.getTabbedPane().getSelectedIndex())) {
        case PATIENTS:
          borneGUI.getPatientsTable().requestFocusInWindow();
          break;
        case EXAMS:
          borneGUI.getExamsTable().requestFocusInWindow();
          break;
        case SERIES:
          borneGUI.getSeriesTable().requestFocusInWindow();
          break;
      }
    }
  }

  /*
   * (non-Javadoc)
   * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
   */
  @Override
  public void focusLost(final FocusEvent e) {}
}
