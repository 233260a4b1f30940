package lorratec.entity.tmaa;

/**
 * Thrown when a filter definition file cannot be loaded.
 */
public class FilterException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause is kept, so the error that stopped the loading shows in the stack trace.
	 */
	public FilterException(String message, Throwable cause) {
		super(message, cause);
	}
}
