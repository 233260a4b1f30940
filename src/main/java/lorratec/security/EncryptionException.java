package lorratec.security;

/**
 * Failure while encrypting or decrypting data (bad key, buffer too small, cipher error).
 */
public class EncryptionException extends Exception {
	private static final long serialVersionUID = 1L;

	public EncryptionException(String message) {
		super(message);
	}

	/**
	 * The cause keeps the underlying cipher error and its stack trace in the logs.
	 */
	public EncryptionException(String message, Throwable cause) {
		super(message, cause);
	}
}
