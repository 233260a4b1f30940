/*
 * Table over the browser model that installs a mouse listener for multiple-action cells and shows
 * feedback while files are dragged over it. The row under the cursor is selected temporarily; the
 * user's earlier selection is saved on the first row change and restored when the drag ends.
 */
package lorratec.entity.tmr;

import java.awt.Point;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.MouseAdapter;

import lorratec.awt.JTableWithMultiLineTooltip;
import lorratec.awt.filedrop.FileDrop;

public class BrowserTable extends JTableWithMultiLineTooltip implements FileDrop.DropTargetComponent {

    /**
     * Row currently shown as the drop target, or -1 when the cursor is over no row or no drag is
     * active.
     */
    private int dropRow = -1;
    /**
     * Selection saved before drag feedback replaced it; null when none was saved or once it has
     * been restored.
     */
    private int[] initialSelectionRows;

    public BrowserTable(BrowserTableModelHash dm) {
        super(dm);

        MouseAdapter ma = new MultipleActionsCellMouseListener(this);
        this.addMouseListener(ma);
    }

    public BrowserTableModelHash getBrowserTableModel() {
        return (BrowserTableModelHash) super.getModel();
    }

    @Override
    public void showDropFeedback(DropTargetDragEvent evt) {
        Point location = evt.getLocation();
        int row = this.rowAtPoint(location);

        // Only a change of row triggers reselection and repaint, so repeated drag events over the
        // same row cost nothing.
        if (row != dropRow) {
            if ((initialSelectionRows == null) && (this.getSelectedRowCount() > 0)) {
                initialSelectionRows = this.getSelectedRows();
            }
            dropRow = row;
            if (dropRow >= 0) {
                this.setRowSelectionInterval(dropRow, dropRow);
            }
            this.repaint();
        }
    }

    @Override
    public void stopDropFeedback(DropTargetEvent evt) {
        if ((-1 != dropRow) || (initialSelectionRows != null)) {
            dropRow = -1;

            if (initialSelectionRows != null) {
                this.clearSelection();
                for (int row : initialSelectionRows) {
                    this.addRowSelectionInterval(row, row);
                }
                initialSelectionRows = null;
            }
            this.repaint();
        }
    }

    public int getDropRow() {
        return dropRow;
    }

    public void setFileDropListener(FileDrop.Listener listener) {
        new FileDrop(this, listener);
    }
}
