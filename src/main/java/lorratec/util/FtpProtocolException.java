/*
 * FTP protocol failure as an IOException, so callers catching IOException also receive it.
 */
package lorratec.util;

import java.io.IOException;

class FtpProtocolException extends IOException{

	FtpProtocolException(String message) {
		super(message);
	}

}
