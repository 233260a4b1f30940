package com.lorratec.rsql.exceptions;

/**
 * The limit of the results of a query is not "max" or "offset,max" with whole numbers.
 */
public class InvalidLimitResultsException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidLimitResultsException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, such as the NumberFormatException of a part that is not a whole number.
	 */
	public InvalidLimitResultsException(String message, Throwable cause) {
		super(message, cause);
	}
}
