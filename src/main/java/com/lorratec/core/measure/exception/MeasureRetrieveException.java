/*
 * Measure failure raised while retrieving; each constructor passes its arguments unchanged to
 * MeasureException.
 */
package com.lorratec.core.measure.exception;

/**
 * A failure while retrieving measures.
 */
public class MeasureRetrieveException extends MeasureException {
	private static final long serialVersionUID = 1L;

	public MeasureRetrieveException(String message) {
		super(message);
	}

	/**
	 * The kind follows the cause chain: a wrapped SocketException gives CON_LOST, another
	 * IOException gives FILE_IO.
	 */
	public MeasureRetrieveException(String message, Throwable cause) {
		super(message, cause);
	}

	public MeasureRetrieveException(String message, Throwable cause, Type type) {
		super(message, cause, type);
	}
}
