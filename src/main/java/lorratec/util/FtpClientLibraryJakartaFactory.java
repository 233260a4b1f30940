/*
 * Supplies Jakarta-adapter FTP connections as an extension-style IFtpClientLibraryFactory
 * implementation.
 */
package lorratec.util;

import java.io.IOException;

import lorratec.extention.BasicExtension;

public class FtpClientLibraryJakartaFactory extends BasicExtension implements FtpClientLibraryFactory.IFtpClientLibraryFactory {

	@Override
	public FtpClientLibraryFactory.IFtpClientLibrary getInstance(String hostname) throws IOException {
		// Connects at once, throwing IOException when the server's reply is not a positive
		// completion.
		return new FtpClientLibraryJakartaAdapter(hostname);
	}


}
