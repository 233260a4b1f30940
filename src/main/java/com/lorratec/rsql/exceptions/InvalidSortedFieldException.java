package com.lorratec.rsql.exceptions;

/**
 * A query is sorted on a field it may not name.
 */
public class InvalidSortedFieldException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message names the refused field, as JpaSorter gives it.
	 */
	public InvalidSortedFieldException(String message) {
		super(message);
	}
}
