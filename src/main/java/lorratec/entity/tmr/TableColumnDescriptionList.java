package lorratec.entity.tmr;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

import lorratec.db.Correspondancies;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

public class TableColumnDescriptionList
{
	/**
	 * TableColumnDescription contains all information needed for one column. Each column
	 * can for instance be switched on/off via the ToggleButtonModel of the column description.
	 */
	public static class TableColumnDescription
	{
		/**
		 * The name of the column (in english)
		 */
		private String name;
		/**
		 * The translated name of the column. This field is usually used in menus,
		 * tables... to give a human readable name of the column.
		 */
		private String description;
		/**
		 * The value's tag, resolved into ids through the Correspondancies table.
		 */
		private String valueTag;
		/**
		 * The graphical width of the column.
		 */
		private int width;
		/**
		 * The ids in the database Correspondency table.
		 */
		private int[] ids;
		
		/**
		 * Basic constructor for TableColumnDescription
		 * 
		 * @param name the column name
		 * @param description the string to use to give a human readable name of the column.
		 * @param valueTag the value's id, i.e. the name from which the table value can be retrieve
		 * 		  in the database Correspondancy table.
		 * @param width the width of the graphical cell in the table.
		 */
		public TableColumnDescription(String name, String description, String valueTag, int width)
		{
			this.name = name;
			this.valueTag = valueTag;
			this.description = description;
			this.width = width;
			// The ids are resolved once, here, so a later change to the Correspondancies table is
			// not seen by this column; the -1 goes to that lookup unchanged.
			this.ids = Correspondancies.getCompleteIDFromProperty(valueTag,-1);
		}
		
		public Object computeValue(IProperties object)
		{
			try {
				// Reads the value at the resolved id path, starting at index 0 of the ids array.
				return object.getPropertyValue(this.ids, 0);
			} catch (PropertiesException e) {
				// A failed lookup shows the literal text "Error" in the cell instead of throwing,
				// so one bad row does not break the table.
				return "Error";
			}
		}
		
		/**
		 * 
		 * @return the column name in english
		 */
		public String getName()
		{
			return this.name;
		}
		
		public String getValueTag()
		{
			return this.valueTag;
		}
		
		public String getDescription()
		{
			return this.description;
		}
		
		public int getWidth()
		{
			return this.width;
		}
		
		/**
		 * The ButtonModel for a TableColumnDescription. Basically, it is a ToggleButtonModel. 
		 * By selecting the button, the status of the button change, and the standard column display
		 * property is updated (by setting this column in column display property).
		 */
		public class TableColumnDescriptionButtonModel extends JToggleButton.ToggleButtonModel
		{
			/**
			 * Returns true if the column displayed in this button is the same as one of the column
			 * in the columnDisplay property.
			 * 
			 * @return true if the column displayed in this button is the same as one of the column
			 * in the columnDisplay property. False otherwize
			 */
			@Override
			public boolean isSelected()
			{
				// Selection state is never stored in the model: it is read from the columnDisplay
				// property on every call, so a change made elsewhere shows up here at once.
				List<String> columns = thisLorratecApplication.getListProperty("columnDisplay", ",");
				if (columns.contains(valueTag))
				{
					return true;
				}
				return false;
			}
			
			/**
			 * Adds this column to, or removes it from, the columnDisplay property.
			 */
			@Override
			public void setSelected(boolean b)
			{
				// The superclass still fires its change events; the stored state that counts is
				// the property written below.
				super.setSelected(b);
				String columns = thisLorratecApplication.getProperties("columnDisplay");
				if (b)
				{
					// This is a test on whole entries, so a tag that is part of a longer tag
					// already listed is still added.
					if (containsColumn(columns))
					{
						return;
					}
					// An empty property gets the bare tag, so the list never starts with a
					// separator.
					if ("".equals(columns))
					{
						columns = valueTag;
					}
					else
					{
						// Entries are joined with ", "; the trim when reading lets the removal
						// branch cope with both ", " and ",".
						columns += ", " + valueTag;
					}
					thisLorratecApplication.setProperty("columnDisplay", columns);
				}
				else
				{
					// A substring test; when it finds nothing, the property is left as
					// is.
					if (!columns.contains(valueTag))
					{
						return;
					}
					String res = "";
					// Rebuilds the list without every entry equal to valueTag. For example "a, b,
					// a" with tag "a" becomes "b".
					String[] strs = columns.split(",");
					for (String str : strs)
					{
						String column = str.trim();
						if (!column.equals(valueTag))
						{
							if ("".equals(res))
							{
								res = column;
							}
							else
							{
								res += ", " + column;
							}
						}
					}
					thisLorratecApplication.setProperty("columnDisplay", res);
				}
			}
			
			private boolean containsColumn(String columns)
			{
				for (String str : columns.split(","))
				{
					if (str.trim().equals(valueTag))
					{
						return true;
					}
				}
				return false;
			}
		}
		
		public ButtonModel getButtonModel()
		{
			// Each call returns a new model, but all of them share state through the property, so
			// any number of buttons stay in sync.
			return new TableColumnDescriptionButtonModel();
		}
	}
	
	private List<TableColumnDescription> columnDescriptions;
	
	public TableColumnDescriptionList()
	{
		this.columnDescriptions = new ArrayList<TableColumnDescription>();
	}
	
	/**
	 * Add a column to the list of selectable columns for the table view.
	 * 
	 * @param description the column description
	 */
	public void addColumnDescription(TableColumnDescription description)
	{
		this.columnDescriptions.add(description);
	}
	
	public List<TableColumnDescription> getColumnDescriptions()
	{
		return this.columnDescriptions;
	}
}
