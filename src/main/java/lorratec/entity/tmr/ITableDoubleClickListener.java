package lorratec.entity.tmr;

import java.awt.event.MouseEvent;

import javax.swing.JFrame;

/**
 * DoubleClick event on the browser Table.
 *
 */
public interface ITableDoubleClickListener {

    /**
     * Receives the mouse event, the hosting frame, the table, the clicked object, and row and
     * column indices.
     */
    void onDoubleClick(MouseEvent e, JFrame tmrGui, BrowserTable table, BrowserTableObject object, int row, int selectedColumn);

}
