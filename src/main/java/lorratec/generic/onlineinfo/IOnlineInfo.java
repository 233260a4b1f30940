package lorratec.generic.onlineinfo;

import java.util.Vector;

import javax.swing.table.TableModel;

/**
 * Online information shown as a table under a path, with its display name.
 */
public interface IOnlineInfo {
    /**
     * Returns the path, where the information are available.
     */
    public Vector<String> getPath();

    /**
     * Returns the name, how the information are displayed.
     */
    public String getName();

    /**
     * Returns the model of the table to display.
     */
    public TableModel getTableModel();

    /**
     * Return the column sizes inside an array.
     */
    public int[] getColumnWidth();
}
