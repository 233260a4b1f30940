package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CountingInputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;

public class FtpClientLibraryJakartaAdapter implements FtpClientLibraryFactory.IFtpClientLibrary {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	private FTPClient ftp;

	private static final int FTP_PORT = 21;
	private static final int FTPS_PORT = 990;
	
	/** Connects to the ftp server, plain or secured depending on the "ftpSecured" property */
	public FtpClientLibraryJakartaAdapter(String hostname) throws SocketException, IOException {
		// Plain FTP or implicit FTPS is chosen by "ftpSecured"; "ftpPort" overrides the default
		// port of either mode.
		final int port;
		if (!thisLorratecApplication.getBooleanProperty("ftpSecured", false)) {
			this.ftp = new FTPClient();
			port = thisLorratecApplication.getIntProperty("ftpPort", FTP_PORT);
			if (LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("FTP - Connection to "+hostname+":"+port);
		} else {
			// Implicit mode: TLS starts as soon as the socket connects, which is why the default
			// port is 990 and not 21.
			this.ftp = new FTPSClient(true);
			port = thisLorratecApplication.getIntProperty("ftpPort", FTPS_PORT);
			if (LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("FTP - Secure connection to "+hostname+":"+port);

		}

		this.ftp.connect(hostname, port);

		// PBSZ 0 then PROT P must follow connect so that data channels are encrypted too; with
		// "ftpsClearTx" set, only the control channel is encrypted.
		if (this.ftp instanceof FTPSClient 
				&& !thisLorratecApplication.getBooleanProperty("ftpsClearTx", false)) {
			// normal tx data in cypher, else in clear
			((FTPSClient)this.ftp).execPBSZ(0);
			((FTPSClient)this.ftp).execPROT("P");
		}

		// The greeting reply is checked last, so a failure here also covers the PBSZ/PROT replies
		// when they were sent.
		int reply = this.ftp.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			// Disconnect before throwing so a rejected connection does not leave its socket open.
			this.ftp.disconnect();
			throw new IOException(getClass().getName() + " : Connection returned invalid reply code");
		}

	}

	/** To put the ftp transfert in binary mode */
	@Override
	public void binary() throws IOException {
		if (LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("FTP - binary");
		this.ftp.setFileType(FTP.BINARY_FILE_TYPE);
		int reply = this.ftp.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			throw new IOException(getClass().getName() + " :Impossible to set binary");
		}
	}

	/** To close ftp connection */
	@Override
	public void closeServer() throws IOException {
		// Logout runs before disconnect; if logout throws, disconnect is skipped.
		this.ftp.logout();
		this.ftp.disconnect();
	}

	/** To change the remote directory */
	@Override
	public void cwd(String remoteDirectory) throws IOException {
		if (LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("FTP - Cwd: " + remoteDirectory);
		this.ftp.cwd(remoteDirectory);
		int reply = this.ftp.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			throw new IOException(getClass().getName() + " :Impossible to CWD to " + remoteDirectory);
		}
	}

	/** FTP connection */
	@Override
	public void login(String userName, String pass) throws IOException {
		if (LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("FTP - login " + userName);
		this.ftp.login(userName, pass);
		int reply = this.ftp.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			throw new IOException(getClass().getName() + " :Impossible to login " + userName );
		}
	}

	/** To create a distant directory */
	@Override
	public void mkdir(String directory) throws IOException {
		if (LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("FTP - mkdir: " + directory);
		// The path is created one level at a time; empty segments from leading, doubled or
		// trailing slashes are skipped.
		String[] dirs = directory.split("/");
		String current = "";
		for (String dir : dirs) {
			if (!dir.isEmpty()) {
				// Builds a cumulative path; for "a/b" this creates "a" then "a/b". A leading slash
				// makes it "/a" then "/a/b".
				current = current + dir;
				this.ftp.makeDirectory(current);
				int reply = this.ftp.getReplyCode();
				if (!FTPReply.isPositiveCompletion(reply)) {
					// A failed create is accepted when the directory already exists, which is
					// tested by changing into it; on success the previous working directory is restored.
					String pwd = this.ftp.printWorkingDirectory();
					reply = this.ftp.cwd(current);
					if (!FTPReply.isPositiveCompletion(reply)) {
						throw new IOException(getClass().getName() + " :Impossible to mkdir " + directory +
								"("+current+")");
					}
					this.ftp.changeWorkingDirectory(pwd);
				}
			}
			// Appended for empty segments too, so "a//b" gives "a//b" as the second path.
			current += "/";
		}
	}

	/**
	 * Send File to be ftp, does not send if an error exist
	 * 
	 * @paran destinationFileName if null, same name for servf
	 * @return if Emission host : true if ok, Recept : if error file => false
	 * @throws IOException
	 */
	@Override
	public boolean sendBinaryFile(String pathName, String filename, String destinationFileName) throws IOException {
		return sendBinaryFile(pathName, filename, destinationFileName, null);
	}



	/** To Set the FTP passive mode */
	@Override
	public void setPassive(boolean passiveMode) throws IOException {
		if (LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("FTP - Passive");
		if  (passiveMode) {
			this.ftp.enterLocalPassiveMode();
		} else {
			this.ftp.enterLocalActiveMode();
		}
		// Entering local passive or active mode sends no command, so this checks the reply left by
		// the previous command.
		int reply = this.ftp.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			throw new IOException(getClass().getName() + " :Impossible to set passive " + passiveMode);
		}
	}

	/** To rename a remote file */
	@Override
	public void rename(String from, String to) throws IOException {
		if (LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("FTP - rename " + from + " => " + to);
		this.ftp.rename(from, to);
		int reply = this.ftp.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			throw new IOException(getClass().getName() + " :Impossible to rename " + from + " to " + to);	
		}
	}

	/** To delete a remote file */

	@Override
	public void delete(String filename) throws IOException {
		if (LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("FTP - delete " + filename);
		this.ftp.deleteFile(filename);
		int reply = this.ftp.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			throw new IOException(getClass().getName() + " :Impossible to delete " + filename);	
		}
	}

	/**
	 * Send File to be ftp, does not send if an error exist
	 * 
	 * @paran destinationFileName if null, same name for servf
	 * @return if Emission host : true if ok, Recept : if error file => false
	 */
	@Override
	public boolean sendBinaryFile(String pathName, String filename,
			String destinationFileName, final FtpClientLibraryFactory.IFtpClientLibrary.FtpProgressListener progressListener) throws IOException {
		if (LOGGER.isDebugEnabled()) System_Out_Display.addSaveMsg("FTP - SendBinary: " + new File(pathName, filename).getPath() + " to " + destinationFileName);
		FileInputStream fileInputStream = null;

		try {
			// An unreadable local file throws here, before anything is sent to the server.
			fileInputStream = new SentinelFileInputStream(new File(pathName, filename));

			// Reports each read chunk to the listener as the library pulls data for the upload.
			CountingInputStream cis = new CountingInputStream(fileInputStream) {
				@Override
				protected synchronized void afterRead(int n) {
					if (progressListener != null) {
						progressListener.processedBytes(n);
					}
				}
			};
			// With no destination name, the file keeps its local name in the current remote
			// directory.
			this.ftp.storeFile(destinationFileName != null ? destinationFileName : filename, cis);

			int reply = this.ftp.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				throw new IOException(getClass().getName() + " :Impossible to send file "
						+ new File(pathName, filename).getPath());
			}
			// Always true on return; every failure is thrown as an IOException instead.
			return true;

		} finally {
			try {
				// Only RuntimeException is swallowed; an IOException from close still propagates
				// and can replace the method's result.
				if (fileInputStream != null) fileInputStream.close();
			} catch (RuntimeException e) {
			}

		}
	}

	/** retrieve remote files */
	@Override
	public Map<String, InputStream> retrieveFiles() throws IOException {
		// Lists the current remote directory; directories and links are skipped below.
		FTPFile[] list = this.ftp.listFiles();
		Map<String, InputStream> files = new HashMap<String, InputStream>();
		try {
			for (FTPFile file : list) {
				if (file.getType() == FTPFile.FILE_TYPE) {
					// The data is read fully into memory before completePendingCommand, so the
					// returned stream stays readable after later files are fetched.
					InputStream in = ftp.retrieveFileStream(file.getName());
					try {
						files.put(file.getName(), new ByteArrayInputStream(IOUtils.toByteArray(in)));
					} finally {
						in.close();
					}
					// must not forget to do that after each transfered file !!!
					ftp.completePendingCommand();
				}
			}
		} catch(Exception e) {
			// on any failure while retrieving, return no file at all
			return new HashMap<>();
		}
		// Files with the same name cannot collide here, since a listing holds unique names;
		// callers must close every returned stream.
		return files;
	}



}
