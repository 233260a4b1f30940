package lorratec.generic;

import com.lorratec.log.factory.LoggerFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lorratec.entity.BasicEntity;
import lorratec.net.ClientSessionManager;
import lorratec.net.SessionStarter;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * RebootThread is used to reboot or shutdown the application
 */
public class RebootThread extends Thread {

	/** indicate whether the application should restart after being stopped. */
	private final boolean restartNeeded;

	/**
	 * Indicates that this action was made by the user (manually)
	 */
	private final boolean actionMadeByUser;

	/**
	 * Constructor. Restart needed set to true.
	 */
	public RebootThread() {
		// Only this path and the two-argument one mark the thread as a daemon; the one-argument
		// constructor leaves it non-daemon.
		this(true, false);
	}

	/**
	 * Constructor
	 * @param restartNeeded restart the application after the message is sent
	 */
	public RebootThread(boolean restartNeeded) {
		this.restartNeeded = restartNeeded;
		actionMadeByUser = false;
	}

	/**
	 * Constructor
	 * @param restartNeeded restart the application after the message is sent
	 * @param actionMadeByUser indicate that it was the user that asked to stop the application
	 */
	public RebootThread(boolean restartNeeded, boolean actionMadeByUser) {
		setDaemon(true);
		this.restartNeeded = restartNeeded;
		this.actionMadeByUser = actionMadeByUser;
	}

	@Override
	public void run() {

		// The task runs on its own thread so this one can give up on it after the timeout.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Boolean> future = executor.submit(new RebootTask(restartNeeded, actionMadeByUser));

		LoggerFactory.getInstance().getDefaultLogger().info("Reboot Thread stopping the application(restart needed = {}, by the user = {}", restartNeeded, actionMadeByUser);

		// exit code passed to ExitDoor.exit
		ExitCode exitCode = ExitCode.UNDEFINED;

		// The exit code depends on both flags: user or automatic, restart or stop.
		if(actionMadeByUser) {
			exitCode = restartNeeded ? ExitCode.ENTITY_EXIT_RESTARTED_BY_USER : ExitCode.ENTITY_EXIT_STOPPED_BY_USER;
		} else {
			exitCode = restartNeeded ? ExitCode.ENTITY_EXIT_RESTART : ExitCode.ENTITY_EXIT_STOP;
		}
		
		try {
			// Waits at most 30 seconds; a timeout, an interrupt or a failure inside the task all
			// lead to the forced exit below.
			future.get(30, TimeUnit.SECONDS);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			// if the task is not completed after a given time (set to 30 seconds), we cancel the task and perform an exit.
			future.cancel(true);
			LoggerFactory.getInstance().getDefaultLogger().error("Impossible to run correctly the RebootThread in less than 30 seconds. Forcing a application exit", e);
			LoggerFactory.getInstance().getDefaultLogger().error("RebootTask cancellation has "+  (future.isCancelled() ? "" : "not") + " succeeded");

			
			try {
				// Short pause, presumably so the cancellation and the log lines can take effect
				// before exiting.
				Thread.sleep(1000);
			} catch (InterruptedException err) {
				//we don't really care.
			}
			
			/**
			 * if the RebootThread is still running after 30 seconds then 
			 * the whole application probably crashed
			 */
			ExitDoor.exit(exitCode.getExitCode(), getClass().getName(), e, "Impossible to run correctly the RebootThread in less than 30 seconds");
		}
		
		// the application is still running
		// let the user read the error message but after 30 seconds kill the application
		try {
			// Reached when the task finished but the application is still alive; it is forced to
			// exit 30 seconds later.
			Thread.sleep(30000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Uses the same exit code as the timeout path.
		ExitDoor.exit(exitCode.getExitCode(), getClass().getName(), null, "Entity still running 30 after the end of the RebootTask");


	}

	/**
	 * Class holding the reboot task :
	 * <ul>
	 *   <li>suspending and stopping the session serving</li>
	 *   <li>restarting or stopping the application</li>
	 * </ul>
	 *
	 */
	static class RebootTask implements Callable<Boolean> {
		private final boolean restartNeeded;
		private final boolean actionMadeByUser;

		public RebootTask(boolean restartNeeded, boolean actionMadeByUser) {
			this.restartNeeded = restartNeeded;
			this.actionMadeByUser = actionMadeByUser;
		}

		@Override
		public Boolean call() throws Exception {

			LoggerFactory.getInstance().getDefaultLogger().info("RebootTask starting");

			SessionStarter sess = ClientSessionManager.getSessionStarter();

			if (sess != null) {
				// Suspended before stopping, and both are skipped when no session starter exists.
				sess.suspendServing();
			}

			/**
			 * being the starter, sending the restart message will wait until all the pending actions of the starter are done so we have to do it asynchronously
			 */
			if (sess != null) {
				try {
					// A failure here is shown to the user but does not stop the restart or stop
					// below.
					sess.stopServing();
				} catch (Exception e) {
					// for this one we display error to user but continue stopping anyway
					// maybe he can do something manually
					LorratecDialog td = new LorratecDialog(Language.translate("Application restart"), e.toString() + "\n" + Language.translate("If the application doesn't automatically restart, contact your local IT manager"), null, false);
					td.setIcon(LorratecDialog.ICON_WARNING);
					td.setButton(Language.translate("OK"));
					td.setVisible(true);
				}
			}


			BasicEntity basicEntity = BasicEntity.getInstance();

			// Set before restart or stop so the entity knows who asked for it.
			basicEntity.setActionMadeByUser(actionMadeByUser);

			//We then restart or stop the entity
			if (restartNeeded) {
				basicEntity.restart();
			} else {
				basicEntity.stop();
			}
			
			LoggerFactory.getInstance().getDefaultLogger().info("RebootTask finished");
			return true;
		}
	}
}
