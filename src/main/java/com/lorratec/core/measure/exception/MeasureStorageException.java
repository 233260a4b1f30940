/*
 * Measure failure raised while storing; each constructor passes its arguments unchanged to
 * MeasureException.
 */
package com.lorratec.core.measure.exception;

/**
 * A failure while storing measures.
 */
public class MeasureStorageException extends MeasureException {
	private static final long serialVersionUID = 1L;

	/**
	 * With no cause given, the kind is always GENERIC.
	 */
	public MeasureStorageException(String message) {
		super(message);
	}

	public MeasureStorageException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * An explicit kind skips the search of the cause chain.
	 */
	public MeasureStorageException(String message, Throwable cause, Type type) {
		super(message, cause, type);
	}
}
