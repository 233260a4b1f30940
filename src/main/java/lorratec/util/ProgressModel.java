package lorratec.util;

import javax.swing.BoundedRangeModel;

/**
 * The progress of a task: a bounded range (value between minimum and maximum), a message, the
 * cancel request of the user and the end of the task.
 */
public interface ProgressModel extends BoundedRangeModel, ICancelMonitor {

	/**
	 * @return the message describing the current step of the task
	 */
	String getMessage();

	/**
	 * @param message the message describing the current step of the task
	 */
	void setMessage(String message);

	/**
	 * Asks the task to cancel.
	 */
	void setCanceled(boolean canceled);

	/**
	 * @return true once the task has ended (see {@link #stop()})
	 */
	boolean isStopped();

	/**
	 * Called by the task when it ends, canceled or not.
	 */
	void stop();

	/**
	 * Asks the task to cancel and waits until it has stopped.
	 */
	void cancelAndWait();
}
