package lorratec.entity.tmaa;

/**
 * What a filter instance waits for before it may be processed (see FilterInstance.getWaitingStatus):
 * when several synchronization extensions answer, the status with the highest priority wins.
 */
public enum FilterInstanceSynchronizationStatus {
	/** Nothing to wait for: the instance goes on when its examinations are complete or its timeout is reached */
	NO_SYNCHRONIZATION(0),
	/** What the instance waited for has happened: it may be processed now */
	READY(1),
	/** The instance must wait */
	WAIT(2);

	/**
	 * Several answers are compared on this value: WAIT (2) beats READY (1), which beats
	 * NO_SYNCHRONIZATION (0).
	 */
	private final int priority;

	private FilterInstanceSynchronizationStatus(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}
}
