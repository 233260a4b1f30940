package com.lorratec.model.core.resources;

/**
 * The content of a resource entity cannot be read as the resource, or the resource cannot be
 * written as content.
 */
public class InvalidContentException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidContentException(String message) {
		super(message);
	}

	/**
	 * The resources pass the Jackson IOException as the cause when JSON cannot be written or read.
	 */
	public InvalidContentException(String message, Throwable cause) {
		super(message, cause);
	}
}
