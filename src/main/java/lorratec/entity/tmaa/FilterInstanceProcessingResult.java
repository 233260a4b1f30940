package lorratec.entity.tmaa;

/**
 * What came of the processing of a filter instance: whether it must be processed again later (transient error).
 */
public class FilterInstanceProcessingResult {

	/**
	 * Set once per processed task and carried by its finish event.
	 */
	private final boolean retryNeeded;

	public FilterInstanceProcessingResult(boolean retryNeeded) {
		this.retryNeeded = retryNeeded;
	}

	public boolean isRetryNeeded() {
		return retryNeeded;
	}
}
