/*
 * Reacts to a settled selection change in the series table. When something is selected, the lead
 * row's element fills the series details model and is shown as a preview, and the bottom info line
 * is set for the series tab. Actions are re-evaluated and the search panel is told the current
 * selection on every settled event, even when the selection has become empty.
 */
package lorratec.entity.tmr.gui.listeners;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.gui.enums.BrowserTab;

public class SeriesTableSelectionListener implements ListSelectionListener {

  private final BorneGUI borneGUI;

  public SeriesTableSelectionListener(final BorneGUI borneGUI) {
    this.borneGUI = borneGUI;
  }

  /*
   * (non-Javadoc)
   * @see
   * javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
   */
  @Override
  public void valueChanged(final ListSelectionEvent e) {
    // Intermediate events fired while the user drags are skipped, so the details and preview are
    // rebuilt once per gesture.
    if (e.getValueIsAdjusting()) {
      return;
    }

    final ListSelectionModel lsm = (ListSelectionModel) e.getSource();
    if (!lsm.isSelectionEmpty()) {
      // Find out which ligne is selected.
      final int selectedRow = lsm.getLeadSelectionIndex();
      final BrowserElement selected = borneGUI.getSeriesTableModel().getBrowserObjectAt(selectedRow);
      borneGUI.getSeriesDetailsTableModel().fillData(borneGUI.getSeriesTableModel().getSubListForElementAt(selected));
      borneGUI.showPreview(selected);

      // Update la barre d'informations en bas
      borneGUI.updateInfoLineAccordingToPanel(BrowserTab.SERIES.getValue());

    }
    // Mise a jour des actions
    borneGUI.getActions().reevaluateEnabledActions();

    borneGUI.getSearchGui().onDocumentSelectionChanged(borneGUI.getSelectedBrowserElements());
  }
}
