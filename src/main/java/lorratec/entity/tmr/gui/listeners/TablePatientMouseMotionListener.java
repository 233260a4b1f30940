/*
 * Previews series-table rows while Control is held. Moving the mouse with Control down loads the
 * row under the pointer into the series details model and the preview, and records that a Control
 * move happened. The key listener from getKeyAdapter checks that flag when Control is released and
 * restores the details and preview to the table's actual selection. The flag isAfterCtrlMove is
 * shared between the two listeners, so the key adapter has to be attached alongside this motion
 * listener for the preview to return to the selection.
 */
package lorratec.entity.tmr.gui.listeners;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ListSelectionModel;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;

/**
 * Permet d'écouter l'appuie CTRL pour lancer la preview d'une séries d'images
 *
 */
public class TablePatientMouseMotionListener extends MouseMotionAdapter {

  private boolean isAfterCtrlMove = false;

  private final BorneGUI borneGUI;

  public TablePatientMouseMotionListener(final BorneGUI borneGUI) {
    this.borneGUI = borneGUI;
  }

  @Override
  public void mouseMoved(final MouseEvent event) {
    final int row = borneGUI.getSeriesTable().rowAtPoint(event.getPoint());

    if ((event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0) {
      isAfterCtrlMove = true;

      final BrowserElement element = borneGUI.getSeriesTableModel().getBrowserObjectAt(row);
      borneGUI.getSeriesDetailsTableModel().fillData(borneGUI.getSeriesTableModel().getSubListForElementAt(element));
      borneGUI.showPreview(element);
    }
  }

  private class TablePatientKeyboardListener extends KeyAdapter {

    @Override
    public void keyReleased(final KeyEvent event) {
      if (isAfterCtrlMove && event.getKeyCode() == KeyEvent.VK_CONTROL) {
        isAfterCtrlMove = false;

        // Observe selections of the table
        final ListSelectionModel lsm = borneGUI.getSeriesTable().getSelectionModel();
        if (!lsm.isSelectionEmpty()) {
          final int selectedRow = lsm.getLeadSelectionIndex();
          // The lead index can point at an unselected row, for example after Control-clicking it
          // off. In that case the first selected row is previewed instead, and the details model
          // keeps its current content.
          if (selectedRow >= 0 && lsm.isSelectedIndex(selectedRow)) {
            final BrowserElement element = borneGUI.getSeriesTableModel().getBrowserObjectAt(selectedRow);
            borneGUI.getSeriesDetailsTableModel().fillData(
                borneGUI.getSeriesTableModel().getSubListForElementAt(element));
            borneGUI.showPreview(element);
          } else {
            final int[] selectedRows = borneGUI.getSeriesTable().getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0) {
              final BrowserElement element = borneGUI.getSeriesTableModel().getBrowserObjectAt(selectedRows[0]);
              borneGUI.showPreview(element);
            }
          }
        }
      }
    }
  }

  /**
   * Each call builds a new adapter, but all adapters from one instance share the same flag.
   */
  public KeyAdapter getKeyAdapter() {
    return new TablePatientKeyboardListener();
  }
}
