package lorratec.util;

/**
 * Thrown when reading or writing the Lorratec database (or its local correspondence files) fails.
 */
public class LorratecDBException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Message and cause stay null here, so the log shows only the class name.
	 */
	public LorratecDBException() {
		super();
	}

	public LorratecDBException(String message) {
		super(message);
	}

	/**
	 * As with Exception, the message becomes the cause's toString, or null when the cause is null.
	 */
	public LorratecDBException(Throwable cause) {
		super(cause);
	}

	public LorratecDBException(String message, Throwable cause) {
		super(message, cause);
	}
}
