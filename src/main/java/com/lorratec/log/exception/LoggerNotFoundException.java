package com.lorratec.log.exception;

/**
 * Thrown when no logger of the given name exists in the logging context.
 */
public class LoggerNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; there is no underlying exception to chain.
	 */
	public LoggerNotFoundException(final String message) {
		super(message);
	}
}
