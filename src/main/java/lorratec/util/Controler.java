package lorratec.util;

/**
 * Something that shows the progress of a long task and can stop it (a viewer, a window...). The
 * task (a {@link Controlable}) sends it messages, progress and state; it reads back the state
 * to know whether it must abort.
 */
public interface Controler {

	/** State of a controler busy with the task. */
	int THINKING = 1;
	/** State of a controler ready, nothing asked. */
	int AVAILABLE = 2;

	/**
	 * @param number the state number (keyword of the controler)
	 * @return the current state: 0 to ask the task to stop, THINKING or AVAILABLE
	 */
	int getState(int number);

	/**
	 * @param state the state to reach
	 * @param number the state number
	 * @return true if the controler took the state, false if it refused it
	 */
	boolean setState(int state, int number);

	/**
	 * @param line the message to show
	 * @param number the message number
	 * @return true if the controler took the message
	 */
	boolean setInfoLine(String line, int number);

	/**
	 * @param state the progress value
	 * @param number the progress number
	 * @return true if the controler took the progress
	 */
	boolean setProgressState(int state, int number);

	/**
	 * @param cursor the cursor type (java.awt.Cursor constants)
	 */
	void setCursor(int cursor);
}
