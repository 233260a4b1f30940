package com.lorratec.model.core.resources;

/**
 * The content type of a resource entity is not one the resource can be read from.
 */
public class InvalidContentTypeException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers that read a resource must handle an unsupported type.
	 */
	public InvalidContentTypeException(String message) {
		super(message);
	}
}
