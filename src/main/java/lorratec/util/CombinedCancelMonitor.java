/*
 * Presents two optional cancel monitors as one. It is cancelable if either monitor is cancelable.
 * It is canceled only when a monitor that is itself cancelable reports a cancel. setCancelable
 * goes to both monitors, and a null monitor is skipped in every method.
 */
package lorratec.util;

public class CombinedCancelMonitor implements ICancelMonitor {

	private final ICancelMonitor cancelMonitor1;
	private final ICancelMonitor cancelMonitor2;

	public CombinedCancelMonitor(ICancelMonitor cancelMonitor1, ICancelMonitor cancelMonitor2) {
		this.cancelMonitor1 = cancelMonitor1;
		this.cancelMonitor2 = cancelMonitor2;
	}

	@Override
	public boolean isCancelable() {
		return (cancelMonitor1 != null && cancelMonitor1.isCancelable()) || (cancelMonitor2 != null && cancelMonitor2.isCancelable());
	}

	@Override
	public boolean isCanceled() {
		// A monitor's canceled flag counts only while that same monitor is cancelable, so a stale
		// cancel on a non-cancelable monitor is ignored.
		return (cancelMonitor1 != null && cancelMonitor1.isCancelable() && cancelMonitor1.isCanceled())
				|| (cancelMonitor2 != null && cancelMonitor2.isCancelable() && cancelMonitor2.isCanceled());
	}

	@Override
	public void setCancelable(boolean cancelable) {
		if (cancelMonitor1 != null) {
			cancelMonitor1.setCancelable(cancelable);
		}
		if (cancelMonitor2 != null) {
			cancelMonitor2.setCancelable(cancelable);
		}
	}

}
