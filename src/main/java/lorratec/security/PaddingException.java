/*
 * Checked exception for padding that cannot be removed, with an optional message.
 */
package lorratec.security;

public class PaddingException extends Exception {

	public PaddingException() {}

	public PaddingException(final String msg) {
		super(msg);
	}
}
