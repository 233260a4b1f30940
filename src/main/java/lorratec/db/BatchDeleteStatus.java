package lorratec.db;

/* Status of the job
 * 
 * - RETRY: the job is waiting and should be retried
 * - NEVER_RETRY: some error is blocking the job to be terminated
 * - RETRYING: the job is currently under processing
 */
public enum BatchDeleteStatus {
	/**
	 * Waiting, to be retried.
	 */
	RETRY,
	/**
	 * Blocked by an error; not retried.
	 */
	NEVER_RETRY,
	/**
	 * Being processed now.
	 */
	RETRYING
}
