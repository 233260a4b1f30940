package lorratec.om.image;

import java.awt.Frame;

import lorratec.om.Viewer;

/**
 * Post-processing task running in its own thread.
 */
public abstract class PostProcessing extends Thread {

	/**
	 * Constructs a new instance with the given name.
	 * 
	 * @param name
	 *            the name of the new instance.
	 */
	public PostProcessing(String name) {
		super( name);
	}

	protected abstract Frame getImageWindow();

	/**
	 * Asks the thread to stop.
	 */
	protected void cancel() {
		// Interrupts the thread; its run loop ends at its own cancel check.
		interrupt();
	}

	public void onWindowFinish(Viewer win) {
		// Closing the viewer window stops the task.
		cancel();
	}
}
