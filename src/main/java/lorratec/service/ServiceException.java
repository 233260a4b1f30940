package lorratec.service;

/**
 * Failure of a server-side service (momo, upgrade, profiler), reported to the remote caller as a
 * declared exception of the service method.
 */
public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException() {
		super();
	}

	public ServiceException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so the caller sees where it came from.
	 */
	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
