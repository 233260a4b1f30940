/*
 * Shows a list of IProperties objects as a table, with one row per object and one column per
 * description in the list. Each cell is computed by its column's description from the row's
 * object, and columns are identified by their value tag. Lookups by tag or by name scan the
 * descriptions in order, return the first match, and return null when nothing matches.
 */
package lorratec.net;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import lorratec.entity.tmr.TableColumnDescriptionList;
import lorratec.entity.tmr.TableColumnDescriptionList.TableColumnDescription;
import lorratec.util.properties.IProperties;

public class PropertiesTableModel extends AbstractTableModel implements ITableModelWithColumnId
{	 
	private TableColumnDescriptionList descriptionList = new TableColumnDescriptionList();
	private final List<? extends IProperties> objects;
	
	public PropertiesTableModel(List<? extends IProperties> objects, final TableColumnDescriptionList descriptionList)
	{
		this.objects = objects;
		this.descriptionList=descriptionList;
	}
	
	public int getColumnCount()
	{
		return descriptionList.getColumnDescriptions().size();
	}
	
	public int getRowCount()
	{
		return objects.size();
	}
		
	/**
	 * Returns the whole row object rather than a single cell value.
	 */
	public Object getValueAt(int row)
	{
		return objects.get(row);
	}
		
	public Object getValueAt(int row, int col)
	{
		IProperties object = objects.get(row);
		// The row is fetched first, then the column's description derives the shown value from it,
		// so cells reflect the object's current state each time they are read.
		return descriptionList.getColumnDescriptions().get(col).computeValue(object);
	}
	
	public String getColumnName(int column)
	{
		return descriptionList.getColumnDescriptions().get(column).getName();
	}

	public TableColumnDescription getTableColumnDescription(String valueTag)
	{
		for(TableColumnDescription tableColumnDescription : descriptionList.getColumnDescriptions())
			if(tableColumnDescription.getValueTag().equals(valueTag))
				return tableColumnDescription;
		return null;
	}
	
	public TableColumnDescription getTableColumnDescriptionFromName(String name)
	{
		for(TableColumnDescription tableColumnDescription : descriptionList.getColumnDescriptions())
			if(tableColumnDescription.getName().equals(name))
				return tableColumnDescription;
		return null;
	}

	public TableColumnDescriptionList getDescriptionList()
	{
		return descriptionList;
	}

	public String getColumnId(int column)
	{
		return descriptionList.getColumnDescriptions().get(column).getValueTag();
	}		
}
