package lorratec.awt;

import javax.swing.table.TableModel;

/**
 * Interface to add a method to a {@code TableModel}
 */
public interface TableModelWithValue<T> extends TableModel {

    /**
     * Return the obtect at row
     * 
     * @param rowIndex
     *            :The row whose value is to be queried
     * @return the value at the specified row.
     */
    public T getValueAtRow(int rowIndex);

}
