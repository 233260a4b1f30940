/*
 * Base table model for the four dose tables; it stores the column names each subclass hands in and
 * derives emptiness and column count from them.
 */
package lorratec.entity.tmr.dose.model.table;

import java.util.Vector;

import lorratec.awt.DefaultReadOnlyTableModel;

public class DoseInformationTableModel extends DefaultReadOnlyTableModel
{
    private String[] columnNames;

    protected DoseInformationTableModel(String[] columnNames)
    {
        // Passes null as the initial data, so isEmpty also treats a null data vector as empty.
        super(null, columnNames);

        setColumnNames(columnNames);
    }

    private void setColumnNames(String[] columnNames)
    {
        this.columnNames = columnNames;
    }

    public String[] getColumnNames()
    {
        return this.columnNames;
    }

    public boolean isEmpty()
    {
        Vector data = getDataVector();
        return data == null || data.isEmpty();
    }

    /**
     * The column count follows the stored names, so the exported header and the table agree on
     * width.
     */
    @Override
    public int getColumnCount()
    {
        return getColumnNames().length;
    }
}
