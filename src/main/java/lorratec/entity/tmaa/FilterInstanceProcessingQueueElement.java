package lorratec.entity.tmaa;

/**
 * The task that processes one filter instance in the FilterInstanceThreadPoolExecutor. The tasks waiting in the
 * pool are ordered by the priority of their filter instances, the highest first. While the worklist is not green,
 * the processing holds the synchronization object of the traffic light.
 */
public class FilterInstanceProcessingQueueElement implements Runnable, Comparable<FilterInstanceProcessingQueueElement> {

	private final FilterInstance filterInstance;
	private final tmaa.TrafficLight trafficLight;
	private final FilterInstanceThreadPoolExecutor executor;

	public FilterInstanceProcessingQueueElement(FilterInstance filterInstance, tmaa.TrafficLight trafficLight, FilterInstanceThreadPoolExecutor executor) {
		this.filterInstance = filterInstance;
		this.trafficLight = trafficLight;
		this.executor = executor;
	}

	@Override
	public void run() {
		// Starts true, so if processing throws, the finally reports a retry and the instance goes
		// back to the queue.
		boolean retryNeeded = true;
		executor.onTaskBegin(filterInstance);
		try {
			// A null light means no worklist and no lock. The light is read once, and a change
			// during processing does not alter the choice.
			if (trafficLight != null && !trafficLight.isGreen()) {
				synchronized (trafficLight.getSynchronizationObject()) {
					retryNeeded = filterInstance.getManager().processFilterInstance();
				}
			} else {
				retryNeeded = filterInstance.getManager().processFilterInstance();
			}
		} finally {
			// Called in finally, so the executor always learns of the end, even after an
			// exception.
			executor.onTaskFinish(filterInstance, new FilterInstanceProcessingResult(retryNeeded));
		}
	}

	@Override
	public int compareTo(FilterInstanceProcessingQueueElement other) {
		// Other comes first, which reverses the order: ordinal 3 sorts before ordinal 1.
		return Integer.compare(other.filterInstance.getPriority().getOrdinal(), filterInstance.getPriority().getOrdinal());
	}
}
