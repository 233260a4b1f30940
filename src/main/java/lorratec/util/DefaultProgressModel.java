package lorratec.util;

import javax.swing.DefaultBoundedRangeModel;

import org.slf4j.Logger;
import com.lorratec.log.factory.LoggerFactory;

/**
 * A progress model holding its own values; every change is told to the change listeners.
 */
public class DefaultProgressModel extends DefaultBoundedRangeModel implements ProgressModel {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private String message = null;

	private boolean cancelable = false;

	/**
	 * Volatile because the canceling thread sets it while the task's thread reads it.
	 */
	protected volatile boolean isCanceled = false;

	protected volatile boolean isStopped = false;

	/** Set once a value was given to the model */
	protected volatile boolean isStarted = false;

	/**
	 * Guards the waiting on isStopped; cancelAndWait() waits on it and stop() notifies it.
	 */
	private final Object stopLock = new Object();

	/**
	 * A model with value 0 in the range 0..100.
	 */
	public DefaultProgressModel() {
		super();
	}

	/**
	 * A model with the given value, extent and range.
	 */
	public DefaultProgressModel(int value, int extent, int min, int max) {
		super(value, extent, min, max);
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
		fireStateChanged();
	}

	@Override
	public boolean isCancelable() {
		return cancelable;
	}

	@Override
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		fireStateChanged();
	}

	@Override
	public boolean isCanceled() {
		return isCanceled;
	}

	@Override
	public void setCanceled(boolean canceled) {
		this.isCanceled = canceled;
		fireStateChanged();
	}

	@Override
	public void setValue(int n) {
		// Set before super.setValue, so listeners told of the change already see the model
		// started.
		isStarted = true;
		super.setValue(n);
	}

	@Override
	public void setRangeProperties(int newValue, int newExtent, int newMin, int newMax, boolean adjusting) {
		isStarted = true;
		super.setRangeProperties(newValue, newExtent, newMin, newMax, adjusting);
	}

	@Override
	public boolean isStopped() {
		return isStopped;
	}

	@Override
	public void stop() {
		// The flag is set and notified under the lock, so a waiter cannot miss the notification
		// between its check and its wait.
		synchronized (stopLock) {
			isStopped = true;
			stopLock.notifyAll();
		}
		// The listeners are told outside the lock.
		fireStateChanged();
	}

	/**
	 * Sets the canceled flag and, when the task is cancelable, waits until it calls stop().
	 */
	@Override
	public void cancelAndWait() {
		setCanceled(true);
		// Only a cancelable task is waited for; otherwise the call returns at once with the
		// canceled flag set.
		if (!isCancelable()) {
			return;
		}
		synchronized (stopLock) {
			// The loop covers spurious wakeups, and it returns at once when stop() already ran.
			while (!isStopped) {
				try {
					stopLock.wait();
				} catch (InterruptedException e) {
					LOGGER.warn("DefaultProgressModel.cancelAndWait: interrupted while waiting for the task to stop");
					// Restores the interrupt status for the caller; the task may still be running.
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	@Override
	public String toString() {
		return super.toString() + ", message=" + message + ", canceled=" + isCanceled + ", stopped=" + isStopped;
	}
}
