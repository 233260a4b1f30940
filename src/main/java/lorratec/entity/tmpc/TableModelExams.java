/*
 * Shows exam headers as table rows, one per header whose id is a key of the filter, with columns
 * taken from configuration. init stores the header list and loads the column properties and
 * widths, and fillTable relies on the columnList that this sets. Each filter change rebuilds all
 * rows. Column titles, widths and header tooltips are set up only on the first fill that finds
 * columnNames empty. Each row carries the header id in one extra slot past the configured columns,
 * which getElementIdAt reads back.
 */
package lorratec.entity.tmpc;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import lorratec.awt.ViewerManager;
import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.LorratecBrowserAbstractTableModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.ArrayUtilities;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.properties.PropertiesObjects;

public class TableModelExams extends LorratecTMPCAbstractTableModel
{	
	/**
	 * Parsed from the columnListExams property: one int[] property path per visible column, in
	 * display order.
	 */
	private Vector columnList = null;
	/**
	 * Read from columnWidthExams; it needs as many entries as columnList, or a configuration error
	 * is reported.
	 */
	private int[] columnWidth = null;
	private Vector headers 	  = new Vector();
	/**
	 * Only its keys are read: the ids of the headers to show. An empty filter yields an empty
	 * table.
	 */
	private Hashtable filter  = new Hashtable();
	
    public void init(Vector elements)
    {
    	headers = elements;
    	initFromConfigFile();
    }	
    
	/**
	 * Each failed check overwrites errorString, so when several checks fail only the last message
	 * is logged and shown. Loading goes on either way, and a property that could not be parsed
	 * leaves its field null.
	 */
	public void initFromConfigFile()
	{
		String errorString = null;
		columnList = PropertiesObjects.getPropertiesFromList(thisLorratecApplication.getProperties("columnListExams"),1);
		if (columnList == null)
		{
			errorString = "The columns list of the exams contains incorrect values";
		}
		columnWidth = LorratecBrowserAbstractTableModel.getIntArrayFromList(thisLorratecApplication.getProperties("columnWidthExams"),",");
		if (columnWidth == null)
		{
			errorString = Language.translate("The columns width of the exams contains incorrect values");
		}
		if ((columnList != null) && (columnWidth != null))
		{
			if (columnWidth.length != columnList.size())
			{
				errorString = Language.translate("Column list and width must have the same number of elements");
			}
		}
		
		if (errorString != null)
		{
			System_Out_Display.addSaveError("TableModelExams.initFromConfigFile: "+errorString);
			LorratecDialog.dialog(Language.translate("Configuration error"),
					Language.translate("There is an error in your configuration.")+":\n"+errorString+"\n"+Language.translate("Your application could become unstable if you don't correct this."),
					Language.translate("OK"),
					null,
					(JFrame)ViewerManager.getReferenceBrowser(), 
					LorratecDialog.ICON_ERROR);
		}
		// data has to exist before fillTable adds rows to it.
		if (data == null)
		{
			data = new Vector();
		}
	}

	/**
	 * Keeps the caller's Hashtable itself, not a copy, so a later clearFilter empties the caller's
	 * table too.
	 */
	public void setFilter(Hashtable theFilter)
	{
		filter = theFilter;
		fillTable();
	}
	
	public void clearFilter()
	{
		filter.clear();
		fillTable();
	}


	public void fillTable()
	{
		clear();
		for (int e = 0;e < headers.size();e++)
		{
			// Rows keep the order of headers, skipping any header whose id is not a filter key.
			if (filter.containsKey(((basicElHeader)headers.elementAt(e)).getId()))
			{
				addRowToTable((basicElHeader)headers.elementAt(e));
			}
		}
		if (columnNames == null)
		{
			columnNames = new Vector();
		}
		// Titles are built only once, on the first fill; later fills keep the titles, widths and
		// tooltips as they are.
		if (columnNames.isEmpty())
		{
			try
			{
				for(int i=0;i<columnList.size();i++)
					columnNames.addElement(Correspondancies.getTitleFromProperty((int[])(columnList.elementAt(i))));
				// The structure event comes before sizing, so the column model matches the new
				// titles before columns are sized and reached by index.
				fireTableStructureChanged();
				theTable.sizeColumnsToFit(-1);
				resetColumnSizes(columnWidth,columnList);
				for(int i=0;i<columnList.size();i++) 
				{
				    TableColumn tcol = theTable.getColumnModel().getColumn(i);
				    TableCellRenderer headerRenderer = tcol.getHeaderRenderer();
				    if (headerRenderer instanceof DefaultTableCellRenderer) 
				    {
				      ((DefaultTableCellRenderer)headerRenderer).setToolTipText(Language.translate("(Shift) Click on the header to sort the column (reverse) alphabetically"));
				    }
				}
			}
			catch(Exception ee)
			{
				System_Out_Display.addSaveError("TableModelExams.fillTable: "+ee.toString());
			}		
		}
		reallocateIndexes(); 
		fireTableDataChanged();		
	}
 
	private void addRowToTable(basicElHeader bel)
	{
		Vector row = new Vector();
		// There is one slot more than the configured columns, and index columnList.size() holds
		// the header id. A property that throws leaves its cell null and is only logged, so one
		// bad column does not drop the row.
		row.setSize(columnList.size()+1);
		int i = 0;
		for(i=0;i<columnList.size();i++)
		{
			try
			{
				row.setElementAt(bel.getPropertyValue((int[])columnList.elementAt(i),0),i);
			}
			catch (Exception ee)
			{
				System_Out_Display.addSaveError("TableModelExams.addRowsToTable: column("+i+"), property = ["+ArrayUtilities.intArrayToString((int[])columnList.elementAt(i))+": "+ee.toString());
			}
		}
		row.setElementAt(bel.getId(),columnList.size()); 	// the Id of the element is put in the last column
		data.add(row);
	}

	/**
	 * Returns the id slot beyond the configured columns for the given row.
	 */
	public String getElementIdAt(int row)
	{		
//  An additional column with the elements Id is hidden
		return (String)getValueAt(row,columnList.size());
	}
	/**
	 * Saves under the same key that initFromConfigFile reads, so the stored widths come back on
	 * the next load.
	 */
	public void setColumnWidthsIntoProperties()
	{
		super.setColumnWidthsIntoProperties("columnWidthExams");
	}


	/**
	 * Documents are never added or removed through this model; both overrides just return false.
	 */
	@Override
	public boolean addDocMM(DocMM doc, boolean forceMultiPatient, boolean fireEvent) {
		return false;
	}


	@Override
	public boolean removeDocMM(DocMM doc) {
		return false;
	}

}
