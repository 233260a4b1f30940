package com.lorratec.audit;

/**
 * Thrown when an audit message cannot be built, written or sent, or when the audit configuration
 * cannot be read.
 */
public class AuditException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AuditException(final String message) {
		super(message);
	}

	/**
	 * The cause is kept so that the I/O or parsing failure reaches the log.
	 */
	public AuditException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
