package lorratec.util.scanner.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.Timer;

/**
 * A countdown shown on a button ("Wait (5)", "Wait (4)"...): when it reaches zero, its listeners
 * are told (on the event thread).
 */
public class TimerBean implements ActionListener {

	private final JButton button;

	/** Text of the button without the countdown */
	private final String buttonText;

	private final int seconds;

	private int remaining;

	/**
	 * The Swing timer fires on the event thread every 1000 ms. The first tick comes one second
	 * after start.
	 */
	private final Timer timer = new Timer(1000, this);

	/**
	 * A copy-on-write list lets listeners be added while the listeners are being told.
	 */
	private final List<TimerListener> listeners = new CopyOnWriteArrayList<TimerListener>();

	/**
	 * @param button the button showing the countdown
	 * @param seconds the length of the countdown
	 */
	public TimerBean(JButton button, int seconds) {
		this.button = button;
		// The text is taken once, here. A text set on the button later is replaced when the
		// countdown shows or stops.
		this.buttonText = button.getText();
		this.seconds = seconds;
		this.remaining = seconds;
	}

	public void addTimerListener(TimerListener listener) {
		listeners.add(listener);
	}

	/**
	 * Starts the countdown from its full length, or stops it (the button then shows its text
	 * alone).
	 */
	public void setRunning(boolean running) {
		if (running) {
			// Starting again always restarts from the full length.
			remaining = seconds;
			showRemaining();
			timer.start();
		} else {
			timer.stop();
			button.setText(buttonText);
		}
	}

	public boolean isRunning() {
		return timer.isRunning();
	}

	/**
	 * One second has passed.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// With 5 seconds the button shows (5), then (4) to (1) on the first four ticks. The fifth
		// tick stops the countdown and tells the listeners. With 1 or less, the first tick ends
		// it.
		remaining--;
		if (remaining > 0) {
			showRemaining();
			return;
		}
		// Stopped before the listeners are told, so a listener can start it again.
		setRunning(false);
		TimerEvent event = new TimerEvent(this);
		for (TimerListener listener : listeners) {
			listener.timeElapsed(event);
		}
	}

	private void showRemaining() {
		button.setText(buttonText + " (" + remaining + ")");
	}
}
