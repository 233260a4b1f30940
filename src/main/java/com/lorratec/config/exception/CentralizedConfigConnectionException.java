package com.lorratec.config.exception;

/**
 * Thrown when the central configuration service cannot be reached or answers with an error.
 */
public class CentralizedConfigConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must handle an unreachable service, unlike a missing property, which is
	 * null.
	 */
	public CentralizedConfigConnectionException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
