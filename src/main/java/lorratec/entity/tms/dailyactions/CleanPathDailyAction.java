/*
 * Daily action that deletes the entries of one directory for which a Condition<File> holds.
 * createCleanupAction builds that condition from a maximum age and an optional FileFilter, then
 * registers the action with the reference entity's DailyActionsManager, but only when that entity
 * is a DailyActionContainer. On each run perform lists the directory once and deletes each entry
 * that passes the condition. getTableModel appends the details, the condition and the path to the
 * base rows for display.
 */
package lorratec.entity.tms.dailyactions;

import java.io.File;
import java.util.Date;

import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Condition;
import lorratec.util.DateUtilities;
import lorratec.util.System_Out_Display;

public class CleanPathDailyAction extends DailyAction 
{
	private File			path			= null;																
	private Condition<File>	deleteCondition	= null;
	private String details;
	
	public CleanPathDailyAction(File path, int nbHour, int nbMinutes, Condition<File> deleteIf, String details) 
	{
		// Every instance gets the same name, tag and a repetition of 5; only the description
		// carries the path.
		super("cleanServiceClassMessages",
				"Clean path "+path+" (automatically created)",
				"clean_service_class_messages",
				-1, nbHour, nbMinutes, 5);
		this.path = path;
		this.deleteCondition = deleteIf;
		this.details = details;
	}
	@Override
	protected boolean perform() throws Exception 
	{
	  	if (! this.path.exists())
	  	{
	    	System_Out_Display.addSaveError("CleanPathDailyAction.perform: path "+this.path+" does not exist");
	    	return false;
	   	}
	  	// list files
	  	File[] files = this.path.listFiles();
	  	
	  	// Subdirectories are tested like files; File.delete fails on a non-empty directory, which
	  	// is only logged. The exists check skips entries removed since listing.
	  	for (File file : files)
	  	{
	  		if (this.deleteCondition.test(file) && file.exists())
			{
				if (! file.delete())
					System_Out_Display.addSaveError("CleanPathDailyAction: impossible to delete ["+file+"]");
			}
	  	}
	  	// A failed deletion does not change the result; only a missing directory reports false.
	  	return true;
	}
	@Override
	public TableModel getTableModel() {
		TableModel tableModel = super.getTableModel();
		// Rows are added only when the base model is a DefaultTableModel; any other model is
		// returned unchanged.
		if(tableModel instanceof DefaultTableModel){
			DefaultTableModel model = (DefaultTableModel)tableModel;
			model.addRow(new String[] { "details",details });
			model.addRow(new String[] { "delete condition",deleteCondition==null?"Every file":deleteCondition.toString()  });
			model.addRow(new String[] { "path",path.getPath()  });
			
		}
		return tableModel; 
	}
	
	/**
	 * Create a Daily action that cleans obsolete files in the specified path. If they are older than the specified duration
	 * they will be deleted. filter can be used to not clean every file. If the filter is null, every file is tested. 
	 */
	public static void createCleanupAction(final File dir, final long deleteFilesAfterMillis, final FileFilter filter)
	{
		// Without a container there is nowhere to register the action, so the call silently does
		// nothing.
		if(!(thisLorratecApplication.getReferenceEntity() instanceof DailyActionContainer))
			return;
		Condition<File> cond = new Condition<File>() {
			@Override
			public boolean test(File file){
				if(filter != null && !filter.accept(file))
					return false;
				if(!file.exists())
					return false;
				// With deleteFilesAfterMillis = 86,400,000 (one day), a file modified 2 hours ago
				// has lastModified >= now - 1 day and is kept, while one modified 30 hours ago is
				// deleted; a file exactly at the limit is kept.
				if(file.lastModified() >= new Date().getTime() - deleteFilesAfterMillis)
					return false;
				return true;
			}
			@Override
			public String toString(){
				// Integer division truncates, so 1500 ms shows as 1 sec.
				return "Condition: not modified for > "+ deleteFilesAfterMillis/1000 +" sec && " + filter; 
			}
		};
		// The action is scheduled with hour 0 and minutes 15.
		CleanPathDailyAction action = new CleanPathDailyAction(dir, 0, 15, cond, "delete after "+DateUtilities.durationToString(deleteFilesAfterMillis));	
		((DailyActionContainer)thisLorratecApplication.getReferenceEntity()).getDailyActionsManager().addDailyAction(action);
	}
}
