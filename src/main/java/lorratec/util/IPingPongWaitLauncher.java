package lorratec.util;

/**
 * An object that shows a "please wait" dialog while a request to another party is pending.
 */
public interface IPingPongWaitLauncher {

	/**
	 * Called when a request starts; closePingPongWaitDialog ends the wait.
	 */
	void openPingPongWaitDialog();

	void closePingPongWaitDialog();
}
