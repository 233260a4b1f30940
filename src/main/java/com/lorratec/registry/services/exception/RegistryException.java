package com.lorratec.registry.services.exception;

/**
 * Thrown when the annotation registry cannot be read or updated.
 */
public class RegistryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so registry methods can throw it without declaring it.
	 */
	public RegistryException(final String message) {
		super(message);
	}

	public RegistryException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
