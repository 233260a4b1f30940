package lorratec.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import lorratec.extention.ExtensionManager;

public class FtpClientLibraryFactory {
	private static FtpClientLibraryFactory factory;
	
	/**
	 * Lazy singleton; the extension lookup runs once, on the first call.
	 */
	public static FtpClientLibraryFactory getInstance() {
		// The lock ensures two threads racing on the first call create only one factory.
		synchronized (FtpClientLibraryFactory.class) {
			if (factory == null) {
				factory = new FtpClientLibraryFactory();
			}
		}
		return factory;
	}

	private IFtpClientLibraryFactory extension;

	private FtpClientLibraryFactory() {
		try {
			// A lookup failure is logged and not rethrown, so the built-in client below is used
			// instead.
			this.extension = (IFtpClientLibraryFactory)ExtensionManager.getUniqueExtension("lorratec.util.FtpClientLibraryFactory", IFtpClientLibraryFactory.class);
		} catch (ExtensionManager.ExtentionManagerException e) {
			System_Out_Display.addSaveError(e);
		}
		// default implementation if no specific module installed
		if (this.extension == null) {
			// Used when no extension is registered or the lookup failed; every connection then
			// comes from Cftp.
			this.extension = new IFtpClientLibraryFactory() {
				@Override
				public IFtpClientLibrary getInstance(String hostname)
						throws IOException {
					return new Cftp(hostname);
				}};
		}
	}

	
	
	/**
	 * Each call opens a new connection to the host; the caller owns it and must close it.
	 */
	public IFtpClientLibrary getConnection(String hostname) throws IOException {
		return this.extension.getInstance(hostname);
	}

	
	interface IFtpClientLibrary {

		/** To Set the FTP passive mode */
		public abstract void setPassive(boolean passiveMode) throws IOException;

		/** FTP connection */
		public abstract void login(String userName, String pass)
				throws IOException;

		/**
		 * Send File to be ftp, does not send if an error exist
		 * 
		 * @paran destinationFileName if null, same name for servf
		 * @return if Emission host : true if ok, Recept : if error file => false
		 */
		public abstract boolean sendBinaryFile(String pathName, String filename,
				String destinationFileName) throws IOException;

		/**
		 * Send File to be ftp, does not send if an error exist
		 * 
		 * @paran destinationFileName if null, same name for servf
		 * @return if Emission host : true if ok, Recept : if error file => false
		 */
		public abstract boolean sendBinaryFile(String pathName, String filename,
				String destinationFileName, FtpProgressListener progress)
				throws IOException;



		/** To change the remote directory */
		public abstract void cwd(String remoteDirectory) throws IOException;

		/** To put the ftp transfert in binary mode */
		public abstract void binary() throws IOException;

		/** To create a directory on the remote host */
		public abstract void mkdir(String directory) throws IOException;

		/** To close the ftp connection */
		public abstract void closeServer() throws IOException;

		/** To rename a remote file */
		public abstract void rename(String from, String to) throws IOException;

		/** To delete a remote file */
		public abstract void delete(String filename) throws IOException;

		/** retrieve remote files */
		public abstract Map<String, InputStream> retrieveFiles() throws IOException;


		/**
		 * Receives the byte count of each read, not a running total, so the listener must add them
		 * up itself.
		 */
		interface FtpProgressListener {
			/** to translate the number of bytes processed to percentage */
			void processedBytes(int bytes);
		}
	}



	/**
	 * Plug-in point looked up by the extension manager to supply the client implementation.
	 */
	interface IFtpClientLibraryFactory {
		IFtpClientLibrary getInstance(String hostname) throws IOException;
	}



}
