/*
 * Advances a bounded range model by elapsed time toward a deadline of maxSeconds, using a Swing
 * timer that ticks every 500 ms from construction. Each tick flags a timeout once the deadline
 * passes and stops the timer when stopped, timed out or canceled. It then posts the new value to
 * the event thread, and getCancelMonitor exposes the same combined cancel state.
 */
package lorratec.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.BoundedRangeModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class BoundedRangeModelUpdater {

	private boolean isStopped;
	private BoundedRangeModel model;
	private ICancelMonitor cancelMonitor;
	private long maxSeconds;
	private Timer timer = null;
	private Calendar end;
	private Calendar start;
	private boolean isTimeout = false;

	public BoundedRangeModelUpdater(BoundedRangeModel model,
			ICancelMonitor cancelMonitor, int maxSeconds) {
		if (model == null)
			throw new IllegalArgumentException("model is null");

		this.model = model;
		this.cancelMonitor = cancelMonitor;
		this.maxSeconds = maxSeconds;
		this.end = Calendar.getInstance();
		this.end.add(Calendar.SECOND, maxSeconds);

		start = Calendar.getInstance();
		timer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onTimer();
			}
		});
		timer.setRepeats(true);
		timer.start();
	}

	private synchronized void onTimer() {
		if (Calendar.getInstance().after(end))
			isTimeout = true;
		if (isUpdaterCanceled())
			stop();
		// Posted even on the tick that stops the timer, so the final position is still written.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// For example, a range of 0..100, maxSeconds 20 and 5000 ms elapsed give
				// 100*5000/1000/20 = 25. The result can exceed the maximum once the deadline has
				// passed.
				int value = (int) ((model.getMaximum() - model.getMinimum()) * (Calendar.getInstance().getTime().getTime() - start.getTime().getTime())
						/ 1000 / maxSeconds + model.getMinimum());
				model.setValue(value);
			}
		});

	}

	public synchronized void stop() {
		isStopped = true;
		if (timer != null)
			timer.stop();
	}

	public boolean isTimeout() {
		return isTimeout;
	}

	private boolean isUpdaterCanceled() {
		return isStopped
				|| isTimeout
				|| (cancelMonitor != null && cancelMonitor.isCanceled());
	}

	public ICancelMonitor getCancelMonitor() {
		// Reports canceled after stop() or a timeout as well, while cancelability is delegated and
		// defaults to false without a monitor.
		return new ICancelMonitor() {
			public boolean isCancelable() {
				if (cancelMonitor != null)
					return cancelMonitor.isCancelable();
				return false;
			}

			public boolean isCanceled() {
				return isUpdaterCanceled();
			}

			public void setCancelable(boolean cancelable) {
				if (cancelMonitor != null)
					cancelMonitor.setCancelable(cancelable);
			}

		};

	}

}
