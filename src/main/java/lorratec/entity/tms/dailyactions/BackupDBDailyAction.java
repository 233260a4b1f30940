/*
 * Backs up three stores in a fixed order: the server database, then the worklist database if a
 * worklist server exists, then the triplestore database. A failing step is recorded and the next
 * step still runs. The method returns false if any step failed, and returns true only when every
 * attempted step succeeded. The watchdog gets a failure notice only when the worklist backup path
 * is rejected. It gets a completion notice whenever it is enabled and no exception escaped.
 */
package lorratec.entity.tms.dailyactions;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import org.slf4j.Logger;

import lorratec.db.DBmaintenance;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.WorklistDbServer;
import lorratec.util.System_Out_Display;
import lorratec.util.XmlUtilities;

public class BackupDBDailyAction extends DailyAction
{
	private static final Logger		LOGGER	= LoggerFactory.getInstance().getLogger(	LoggerCategory.TM_DAILY_ACTIONS	);
	
	public BackupDBDailyAction(int inputDay, int inputHour, int inputMinutes, int inputRepetition)
	{
		super("BackupDB", "Backs-up the DB tables", "backup_db", inputDay, inputHour, inputMinutes, inputRepetition);
	}

	public BackupDBDailyAction(String description, int inputDay, int inputHour, int inputMinutes, int inputRepetition)
	{
		super("Backup DB", description, "backup_db", inputDay, inputHour, inputMinutes, inputRepetition);
	}
	public BackupDBDailyAction(XmlUtilities xml) throws XmlUtilities.XMLParsingException
	{
		super(xml);
	}

	protected boolean perform() throws Exception
	{
		try
		{
			String result;
			boolean OK = true;
			result = DBmaintenance.getInstance().backupDB(thisLorratecApplication.getProperties("localHeaderPath"), thisLorratecApplication.isCurrentInstanceTMPublisher());
			// A backup call signals success with a null or empty string. Any other string is taken
			// as the error text and added to the saved error.
			if (result != null && !result.isEmpty())
			{
				OK = false;
				System_Out_Display.addSaveError("Impossible to backup server database : " + result);
			}
			if(WorklistDbServer.getInstance() != null)
			{
				String worklistBackupPath = WorklistDbServer.getInstance().getBackupPath();
				// The worklist backup runs only when it has its own path. A null path, or one
				// equal to the server DB backup path, skips the backup and marks the run as
				// failed.
				if(worklistBackupPath != null && !worklistBackupPath.equals(DBmaintenance.getInstance().getBackupPath()))
				{
					result = WorklistDbServer.getInstance().backupDB();
					if (result != null && !result.isEmpty())
					{
						OK = false;
						System_Out_Display.addSaveError("Impossible to backup worklist database : " + result);
					}
				}
				else
				{
					String error = "WorklistDB backup path badly configured: null or equal to the server's DB backup path. Impossible to backup the worklists";
					// With the watchdog enabled, the problem goes to the log and to a watchdog
					// failure notice. Otherwise it goes to the emergency display.
					if(WatchdogManager.getInstance().isEnabled())
					{
						LOGGER.error(error);
						WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "daily_action", "da-" + getName(), error);
					}
					else
					{
						System_Out_Display.addEmergency(error);
					}
					OK = false;
				}
				
			}
			result = DBmaintenance.getInstance().backupTDB();
			if (result != null && !result.isEmpty())
			{
				OK = false;
				System_Out_Display.addSaveError("Impossible to backup server triplestore database : " + result);
			}
			// This notice is sent even when OK is false, because the result of the individual
			// steps is carried only by the return value.
			if (WatchdogManager.getInstance().isEnabled())
				WatchdogManagerHelper.notifyTaskCompleted(WatchdogManager.getInstance(), "daily_action", "da-" + getName(), "DA done");
			return OK;
		}
		catch (Exception e)
		{
			// An exception from any step stops the remaining steps and skips the completion
			// notice. The action then reports false.
			System_Out_Display.addSaveError(e, "Impossible to backup the DB tables");
			return false;
		}
	}
}
