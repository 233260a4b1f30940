package lorratec.awt;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * To decide when to call a listener on keyboard navigation, prevents
 * calculations from being too long and useless.
 */
public class DelayedListSelectionListener implements ListSelectionListener {

	private final Timer timer;
	private final ListSelectionListener listenerToCall;
	private ListSelectionEvent lastListSelectionEvent;
	private boolean isDelayed;

	/**
	 * Decorates another {@link ListSelectionListener}, calls it only the
	 * specified milliseconds after the last unread event
	 * 
	 * @param listenerToCall
	 * @param delay
	 *            The delay, in milliseconds
	 */
	public DelayedListSelectionListener(ListSelectionListener listenerToCall, int delay) {
		this.listenerToCall = listenerToCall;
		this.timer = new Timer(delay, new DelayedActionListener());
		timer.setRepeats(false);
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Only the latest event is kept; earlier events in a burst are dropped and never reach the
		// wrapped listener.
		this.lastListSelectionEvent = e;
		if (timer.isRunning()) {
			timer.restart();
		} else {
			timer.start();
		}
	}

	private class DelayedActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// The call is deferred to the event queue. Clearing the stored event before calling
			// the listener means that a second queued run finds null and does nothing.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Several instances of the AL are started, but only the last one (where event is not null) is
					// run (see invokeLater)
					ListSelectionEvent lastEvent = lastListSelectionEvent;
					// Make sure the event gets transmitted only once
					if (lastEvent != null) {
						lastListSelectionEvent = null;
						listenerToCall.valueChanged(lastEvent);
					}
				}
			});
		}
	}

	public boolean isDelayed() {
		return isDelayed;
	}

	public void setDelayed(boolean isDelayed) {
		// When delaying is switched off, a pending event is pushed through the timer again. It
		// still waits for one more delay and is not delivered immediately.
		if (this.isDelayed != isDelayed) {
			this.isDelayed = isDelayed;
			if (!isDelayed() && lastListSelectionEvent != null) {
				valueChanged(lastListSelectionEvent);
			}
		}
	}
}
