/*
 * Mirrors the inherited progress model onto a Swing ProgressMonitor. Each change event from the
 * model copies its message, bounds and value to the monitor and closes the monitor once the model
 * reports stopped. Cancellation is read from both sides.
 */
package lorratec.util;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ProgressMonitorProgressModelAdaptor extends DefaultProgressModel
		implements ProgressModel {
	private ProgressMonitor monitor;

	public ProgressMonitorProgressModelAdaptor(ProgressMonitor monitor) {
		this(monitor, null);
	}

	public ProgressMonitorProgressModelAdaptor(ProgressMonitor monitor,
			String note) {
		this.monitor = monitor;
		setMessage(note);
		// A listener is registered once here and stays for the adaptor's lifetime, so each later
		// setter call on the model updates the dialog.
		addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// the monitor is a Swing dialog: it is driven on the event thread, whatever thread changes the model
				SwingUtilities.invokeLater(() -> {
					monitor.setNote(getMessage());
					monitor.setMinimum(getMinimum());
					monitor.setMaximum(getMaximum());
					monitor.setProgress(getValue());
					if (isStopped()) {
						monitor.close();
					}
				});
			}

		});
		setCancelable(true);
	}

	@Override
	public boolean isCanceled() {
		// Cancel pressed in the monitor's dialog counts as canceled even if the model itself was
		// never canceled.
		return super.isCanceled() || monitor.isCanceled();
	}

}
