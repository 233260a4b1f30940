/*
 * Keeps its own copy of a list of worklists and shows it to a Swing table as eight read-only text
 * columns, one row per worklist. setWorklists replaces the whole copy and fires a data-changed
 * event so attached tables rebuild. getValueAt reads cell text from that list, and getValueAtRow
 * hands back the row's worklist object itself, for callers such as popup menus.
 */
package lorratec.entity.tmwkl;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import lorratec.db.util_2;
import lorratec.util.Language;
import lorratec.worklist.WkObject;

/**
 * TableModel that displays the contents of a Worklist object.
 * 
 */
public class WorklistInfoTableModel extends AbstractTableModel
{
	private WkObject wko = null;
	/**
	 * Owned by the model: setWorklists copies the caller's elements in, so later changes to the
	 * caller's list don't reach the rows.
	 */
	List<WkObject> worklists = new ArrayList<WkObject>();
	
	
	/** 
	 *	Changes the worklists displayed by this model.
	 */	
	public void setWorklists(List<WkObject> theList)
	{
		// Cleared first, so a null argument empties the table rather than keeping the old rows.
		worklists.clear();
		if (theList != null)
		{
			for (WkObject wko : theList)
			{
				worklists.add(wko);
			}
		}
		// Fired only after the copy is complete, so listeners see the new row count.
		fireTableDataChanged();
	}

/**
 * Returns the worklist shown in the given row, or null if the row is out of range.
 */ 
public Object getValueAtRow(int rowIndex)
{
    return (rowIndex>=0 && rowIndex<worklists.size()) ? worklists.get(rowIndex) : null;
}

public Class<?> getColumnClass(int columnIndex)
{
    return String.class;
}

public int getColumnCount()
{
    // Indices 0 to 6 each have their own case in getColumnName and getValueAt, and index 7 falls
    // to the default branch as the file date.
    return 8;
}

public String getColumnName(int columnIndex)
{
    switch(columnIndex)
    {
    case 0:
        return Language.translate("Patient name") + (wko != null ? " (" + wko.getPatientName() + ")" : "");
        
    case 1:
        return Language.translate("Exam date") + (wko != null ? " (" + util_2.getStringFromDateCalendar(wko.getStudyDateAndTime(), 0) + ")" : "");

    case 2:
        return Language.translate("Study ID") + (wko != null ? " (" + wko.getAccessionNumber()+ ")" : "");
        
    case 3:
        return Language.translate("Modality") + (wko != null ? " (" + wko.getModality()+ ")" : "");
        
    case 4:
        return Language.translate("Patient ID") + (wko != null ? " (" + wko.getPatientId()+ ")" : "");
                
    case 5:
        return Language.translate("Room") + (wko != null ? " (" + wko.getExamStationAET()+ ")" : "");
        
    case 6:
        return Language.translate("Status") + (wko != null ? " (" + wko.getStatus()+ ")" : "");
                        
    // Reached for index 7 and for any index not matched above.
    default:
        return Language.translate("File date") ;
        
    }
}

public int getRowCount()
{
    return worklists == null ? 0 : worklists.size();
}


public Object getValueAt(int rowIndex,
                         int columnIndex)
{
	// Unlike getValueAtRow, the row is not range-checked here, so an out-of-range index makes the
	// list throw IndexOutOfBoundsException.
	WkObject wko = worklists.get(rowIndex);
    switch(columnIndex)
    {
    case 0:
        return wko.getPatientName();
        
    case 1:
        return wko.getStandardDateAndTime();
        
    case 2:
        // Accession number with the description in brackets; for example, A123 and Chest give
        // "A123 (Chest)".
        return wko.getAccessionNumber() + " (" + wko.getDescription()+ ")";
    
    case 3:
        return wko.getModality();
    
    case 4:
        return wko.getPatientId();
                
    case 5:
        return wko.getExamStationAET();
                
    case 6:
        return wko.getStatus();
                        
    default:
        return wko.getFileDate();
        
    }
}

/**
 * Override the default implementation so the table cells can't be edited.
 *
 * @param rowIndex ignored
 * @param columnIndex ignored
 * @return false
 * @see #getValueAt
 */
public boolean isCellEditable(int rowIndex,
                              int columnIndex)
{
    return false;
}

}
