/*
 * Runs a note or message operation on the server through a subclass hook and retries it once over
 * a restarted connection. performCommand takes the open connection from the DMManager, checks that
 * a user is logged in, and hands both to performNoteOrMessageCommand, whose boolean result is
 * stored in succeeded. A RemoteException on the first attempt triggers dm.restartMomo() and a
 * second pass, while a second failure goes to the outer handler. Each failure ends in a log entry
 * and a modal error dialog instead of reaching the caller.
 */
package lorratec.notes.command;

import com.lorratec.log.factory.LoggerFactory;

import java.rmi.RemoteException;

import org.slf4j.Logger;

import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.momo.momo;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public abstract class AbstractNoteAndMessageCommand extends DMManagerCommand {

	private static final Logger LOGGER = 
		LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Holds the subclass result of the last run; it keeps its previous value when an exception
	 * ends the command.
	 */
	private boolean succeeded = false;
	public AbstractNoteAndMessageCommand() {
	}
	
	/**
	 * Final, so every subclass gets the same retry and error-reporting wrapper and only supplies
	 * the hook below.
	 */
	@Override
	public final void performCommand(DMManager dm) {
		// Declared outside the loop so the second failure is recognised and rethrown instead of
		// restarting again.
		boolean retried = false;
		try {
			boolean retry = true;
			// On a remote failure, restart the connection and try once more
			while (retry) {
				// Fetched inside the loop so the second pass uses the connection set up by
				// restartMomo().
				momo momo = dm.getOpenMomo();
				try {
					UserInstance user = thisLorratecApplication.getCurrentUserInstance();
					if (user != null) {
						succeeded = performNoteOrMessageCommand(dm, momo);
					}
					else {
						LOGGER.error("NoteOrMessageCommand: Permission denied: no user login");
						// A missing login is raised as a RemoteException, so it also causes one
						// restart and, if there is still no user, ends in the connection-failed
						// dialog.
						throw new RemoteException();
					}
					retry = false;
				} catch (RemoteException re) {
					if (retried) {
						throw re;
					}
					retried = true;
					retry = true;
					dm.restartMomo();
				}
			}
		} catch (momo.momoInternalErrorException ee) {
			LorratecDialog.dialog(Language.translate("Internal error"), 
					Language.translate("An internal error occurred. Contact your system administrator."), 
					Language.translate("OK"), null, 
					thisLorratecApplication.getReferenceFrame(), 
					LorratecDialog.ICON_ERROR);	
		} catch (RemoteException re) {
			LOGGER.error(
					"Connection failed: " + re.getMessage(), re);
			LorratecDialog.dialog(Language.translate("Connection failed"), 
					Language.translate("Impossible to connect the TM-Server.")+
					"\n"+re.getMessage(), 
					Language.translate("OK"), null, 
					thisLorratecApplication.getReferenceFrame(), 
					LorratecDialog.ICON_ERROR);
		} catch (Throwable e) {
			LOGGER.error(
					"Unexpexted exception: " + e.getMessage(), e);
			LorratecDialog.dialog(Language.translate("Unexpected error"), 
					Language.translate("Unexpected error during connection with the server.")+
					"\n"+Language.translate("Please retry later"), 
					Language.translate("OK"), null, 
					thisLorratecApplication.getReferenceFrame(), 
					LorratecDialog.ICON_ERROR);
		}
	}
	protected abstract boolean performNoteOrMessageCommand(DMManager dm, momo momo) 
		throws RemoteException, momo.momoInternalErrorException, Exception;

}
