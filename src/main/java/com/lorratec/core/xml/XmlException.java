package com.lorratec.core.xml;

/**
 * Thrown when an XML document cannot be read or written.
 */
public class XmlException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause is kept so the underlying read or write error stays in the stack trace.
	 */
	public XmlException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
