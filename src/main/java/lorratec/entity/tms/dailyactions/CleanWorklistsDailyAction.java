/*
 * Daily action that deletes worklists older than a number of days through the WorklistDbServer
 * singleton, from files, the database or both. The constructor requires the attributes
 * delete_older_than_days, delete_from_files and delete_from_db on the action node, and throws
 * IllegalArgumentException when any is missing or empty or the day count is not an integer. XML
 * parsing errors are converted to the same unchecked exception. perform returns false when no
 * worklist server instance exists.
 */
package lorratec.entity.tms.dailyactions;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import lorratec.net.WorklistDbServer;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

public class CleanWorklistsDailyAction extends DailyAction 
{
	private int		 numberOfDays;
	private boolean	 deleteFromDB,
					 deleteFiles;
	
	public CleanWorklistsDailyAction(XmlUtilities pXML) 
	{
		super(pXML);
		
		try {
			Node nAction = findActionNode(pXML);
		
			// DOM returns an empty string for a missing attribute, so the isEmpty test is what
			// detects absence.
			String sValue = ((Element) nAction).getAttribute("delete_older_than_days");
			
			if (sValue == null || sValue.isEmpty())
				throw new IllegalArgumentException("clean worklists action must have a 'delete_older_than_days' variable defined");
			
			try
			{
				this.numberOfDays = Integer.valueOf(sValue);
			} 
			catch (NumberFormatException e)
			{
				throw new IllegalArgumentException("clean worklists action must have a valid 'delete_older_than_days' variable");
			}
			
			sValue = ((Element) nAction).getAttribute("delete_from_files");
			
			if (sValue == null || sValue.isEmpty())
				throw new IllegalArgumentException("clean worklists action must have a 'delete_from_files' variable defined");
			
			// Boolean.valueOf yields true only for "true" in any case; values such as "yes" or "1"
			// silently become false.
			this.deleteFiles = Boolean.valueOf(sValue);
			
			sValue = ((Element) nAction).getAttribute("delete_from_db");
			
			if (sValue == null || sValue.isEmpty())
				throw new IllegalArgumentException("clean worklists action must have a 'delete_from_db' variable defined");
			
			this.deleteFromDB = Boolean.valueOf(sValue);		
			
		} catch (IllegalArgumentException iae)
		{
			throw iae;
		} catch (XmlUtilities.XMLParsingException e)
		{
			// convert to unchecked exception
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	public TableModel getTableModel()
	{
		// Relies on the base model being a DefaultTableModel; any other type makes this cast throw
		// ClassCastException.
		DefaultTableModel model = (DefaultTableModel) super.getTableModel();
		
		model.addRow(new String[] { "delete worklists older than days", ""+this.numberOfDays });
		model.addRow(new String[] { "delete from files", ""+this.deleteFiles });
		model.addRow(new String[] { "delete from DB", ""+this.deleteFromDB });
		
		return model;
	}
	
	@Override
	protected boolean perform() throws Exception 
	{
		// A null instance means this process is not a worklist server; otherwise the server's
		// result becomes the action's result.
		if (WorklistDbServer.getInstance() != null)
			return WorklistDbServer.getInstance().deleteWorklistsOlderThan(numberOfDays, deleteFromDB, deleteFiles);
		else
			System_Out_Display.addSaveMsg("CleanWorklistsDailyAction.perform: this is not a worklist server");
		
		return false;
	}
}
