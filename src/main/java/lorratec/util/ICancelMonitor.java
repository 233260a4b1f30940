package lorratec.util;

/**
 * Lets a long task know whether the user asked to cancel it.
 */
public interface ICancelMonitor {

	/**
	 * @return true when the task may be canceled
	 */
	boolean isCancelable();

	/**
	 * @param cancelable true when the task may be canceled
	 */
	void setCancelable(boolean cancelable);

	/**
	 * @return true when the task was asked to cancel
	 */
	boolean isCanceled();
}
