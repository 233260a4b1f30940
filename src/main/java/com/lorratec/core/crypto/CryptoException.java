package com.lorratec.core.crypto;

/**
 * Thrown when data cannot be encrypted or decrypted.
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the security failure as cause so callers can log it.
	 */
	public CryptoException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
