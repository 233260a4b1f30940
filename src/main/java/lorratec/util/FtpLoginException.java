/*
 * Login failure reported as an FTP protocol exception carrying only a message.
 */
package lorratec.util;

class FtpLoginException extends FtpProtocolException {

	FtpLoginException(String message) {
		super(message);
	}

}
