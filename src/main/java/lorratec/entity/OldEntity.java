/*
 * Runs an entity's work on its own thread and turns the outcome into a process exit code. start
 * resets the stop flag, lets the subclass instantiate, runs run() on mainThread and blocks until
 * it ends; stop sets the flag and interrupts that thread.
 */
package lorratec.entity;

import lorratec.runtime.ExitCode;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public abstract class OldEntity extends BasicEntity implements Runnable {

	protected Thread mainThread = null;

	public OldEntity(String id) {
		super(id);
	}

	public OldEntity() {
		this("");
	}

	/**
	 * If instantiate already requested a stop, no thread starts. User action with restart gives
	 * ENTITY_EXIT_RESTARTED_BY_USER, without restart ENTITY_EXIT_STOPPED_BY_USER; otherwise
	 * ENTITY_EXIT_RESTART or ENTITY_EXIT_STOP.
	 */
	public int start(String[] argv) {
		setStopRequested(false);
		instantiate(argv);
		if (!isStopRequested()) {
			mainThread = new Thread(this);
			mainThread.start();
			try {
				mainThread.join();
			} catch (InterruptedException e) {
				LorratecDialog.dialog(Language.translate("Error during exit"),
						Language.translate("A problem occured while closing the software.") + "\n"
								+ Language.translate("Please exit the application manually.") + "\n"
								+ Language.translate(
										"If this problem occurs again, please contact your local IT manager"),
						Language.translate("OK"), null, null, LorratecDialog.ICON_ERROR);
			}
		}
		if (isActionMadeByUser())
			return isRestartAfterStop() ? ExitCode.ENTITY_EXIT_RESTARTED_BY_USER.getExitCode()
					: ExitCode.ENTITY_EXIT_STOPPED_BY_USER.getExitCode();
		else
			return isRestartAfterStop() ? ExitCode.ENTITY_EXIT_RESTART.getExitCode()
					: ExitCode.ENTITY_EXIT_STOP.getExitCode();
	}

	/**
	 * The flag is set before the thread is interrupted, so start() sees the stop request when it
	 * resumes.
	 */
	public void stop() {
		setStopRequested(true);
		if (mainThread != null)
			mainThread.interrupt();
	}

	public String getName() {
		return getApplicationName();
	}

	public abstract void instantiate(String[] argv);

	public abstract String getApplicationName();

	/**
	 * Default hooks: initialize reports false and cleanup does nothing.
	 */
	protected boolean initialize(String[] argv) {
		return false;
	}

	protected void cleanup() {
	}

}
