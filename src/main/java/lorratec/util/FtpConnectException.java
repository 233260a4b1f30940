/*
 * Package-private FtpProtocolException subtype whose constructor only forwards a message.
 */
package lorratec.util;

class FtpConnectException extends FtpProtocolException {

	FtpConnectException(String message) {
		super(message);
	}
	
}
