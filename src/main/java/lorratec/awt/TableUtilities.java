package lorratec.awt;

import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Utilities class containing static method used to retrieve good
 * information when working with tables.
 * 
 */
public final class TableUtilities 
{
    /**
     * Returns selected rows on the table, taking into
     * account possible model of table which decorate table model (using {@link IDecoratingTableModel}).
     * 
     * @param table assumed non-null
     * @return indexes of selected rows;
     */
    public static int[] getSelectedRows(final JTable table)
    {
    	final TableModel model = table.getModel();
    	
    	int[] selectedRows = table.getSelectedRows();
    	
    	if(model instanceof IDecoratingTableModel)
    	{
    		// Rows are first taken in view order, then each index is translated through the
    		// decorating model. The result has the same length and order.
    		final int[] newSelectedRows = new int[selectedRows.length];
    		
    		for(int i = 0 ; i < selectedRows.length ; i++)
    		{
    			newSelectedRows[i] = ((IDecoratingTableModel)model).getDecoratedTableModelIndex(selectedRows[i]); 
    		}
    		
    		selectedRows = newSelectedRows;
    	}
    	
    	return selectedRows;
    }
    
    /**
     * Returns original table model of passed table, that is, table model
     * when suppressing all intermediate models used to decorated original one.
     * 
     * @param table assumed non-null
     * @return original table model
     */
    public static TableModel getOriginalTableModel(final JTable table)
    {
    	TableModel model = table.getModel();
    	
    	if(model instanceof IDecoratingTableModel)
    	{
    		// Only one decorating layer is removed; a decorator around another decorator returns
    		// the inner decorator.
    		model = ((IDecoratingTableModel)model).getDecoratedTableModel();
    	}
    	
    	return model;
    }
    
    /**
     * Get objects associated to selected rows in table. those objects are put into
     * passed list.
     * 
     * @param <T> Type of object stored in each row
     * 
     * @param result must not be null; list in which objects will be put; must be non-null
     * @param table table of which selected objects are looked for
     * 
     * @see TableModelWithValue#getValueAtRow(int)
     * @throws IllegalArgumentException if table model doesn't extend {@link TableModelWithValue}
     */
    public static<T> void getSelectedObjects(final List<T> result, final JTable table)
    {
		TableModel model = getOriginalTableModel(table);
		
		// This check runs before any element is added, so an unsupported model leaves the list
		// untouched.
		if(!(model instanceof TableModelWithValue<?>)) {
			throw new IllegalArgumentException("model must implement TableModelWithValue interface");
		}
		
		final int[] selectedRows = getSelectedRows(table);
		
		for(final int selectedRow : selectedRows)
		{
			// The cast to T is unchecked: a wrong T fails only when the caller reads the element.
			result.add((T)((TableModelWithValue<?>)model).getValueAtRow(selectedRow));
		}
    }
}
