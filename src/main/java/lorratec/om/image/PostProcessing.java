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
	 * Stops the thread.
	 */
	protected void cancel() {
		// Thread.stop ends the thread at once, wherever it happens to be running.
		stop();
	}

	public void onWindowFinish(Viewer win) {
		// Closing the viewer window stops the task.
		cancel();
	}
}
