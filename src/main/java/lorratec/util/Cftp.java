package lorratec.util;

import java.io.IOException;

/**
 * The FTP client used when no FTP client library extension is installed: the Apache Commons Net
 * client of {@link FtpClientLibraryJakartaAdapter}, connected to the host on creation.
 */
public class Cftp extends FtpClientLibraryJakartaAdapter {

	public Cftp(String hostname) throws IOException {
		// A failed superclass constructor leaves no client; its IOException goes straight to the
		// caller.
		super(hostname);
	}
}
