/*
 * Publishes a session's generated files to a web server in place of burning a disc. The
 * publication strategy (local copy or FTP) is chosen lazily from whether webFtpDestination is
 * empty. prepareDevice clears the session's generation directory and recreates the strategy's
 * generation directory. burn runs the inherited burn and then asks the strategy to publish under a
 * subdirectory derived from the session key. finish lets the strategy finish, and an availability
 * flag overrides the reported status.
 */
package telvetro.entity.tmpTool.webtool;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.DicomUtilities;
import lorratec.util.ExecuteCommand;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.StringPropertiesAdapter;

import telvetro.entity.tmpTool.cdcopydevice.CdCopyDevice;
import telvetro.entity.tmpTool.cdtool.BurnException;
import telvetro.entity.tmpTool.cdtool.CdSession;

/**
 * 
 * Web Copy device process.
 */
public class WebCopyDevice extends CdCopyDevice {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/*
	 * Whether the device is available; it starts as available
	 */
	private boolean isDeviceAvailable = true;
	

	/**
	 * Publication strategy (Ftp or copy)
	 */
	private IWebPublicationStrategy			publicationStrategy;

	/**
	 * Get destination dir (specific WEB tool)
	 */
	@Override
	public File getDestinationDirectory(CdSession session) throws BurnException {
		try {
			// The strategy decides where files are generated; the copy strategy ignores the
			// subdirectory argument, so its generation path depends only on the session.
			File tempFile = getPublicationStrategy().getDirectoryWhereFilesMustBeGenerated(session, getDestinationSubdirectory(session));
			try {
				// A missing directory is created, otherwise it is cleared with deleteDir; failures
				// are only logged, so the same File is returned even if this step failed.
				if (!tempFile.exists()) {
					tempFile.mkdirs();
				} else {
					FileUtilities.deleteDir(tempFile.getAbsolutePath(), true, true);
				}
			} catch (Exception e) {
				LOGGER.error("Problem while deleting or creating a directory", e);
			}

			return tempFile;
		} catch (LorratecProperties.NoSuchPropertyException e) {
			LOGGER.error("No such property", e);
			throw new BurnException(e.toString());
		} catch (FileTemplateException e) {
			LOGGER.error("In webPublishFile property", e);
			throw new BurnException("In webPublishFile property," + e.getMessage());
		}
	}
	
	/**
	 * Get the subDirectory
	 */
	private String getDestinationSubdirectory(CdSession session) throws LorratecProperties.NoSuchPropertyException, FileTemplateException {
		String key = session.getSessionKey();
		// The session key is turned into a file name, which is the leaf of the returned path.
		String destinationFile = FileUtilities.convertStringToFileName(key);
		String destinationSubDirSpec = session.getProperties().getProperty("webPublishSubDirLimits");
		// An empty webPublishSubDirLimits keeps the flat file name with no parent folder.
		if (!destinationSubDirSpec.isEmpty()) {
			String[] limits = StringUtilities.getTokensHE(destinationSubDirSpec, ",");
			// More than two tokens raise IllegalArgumentException, which getDestinationDirectory
			// and burn do not catch, while prepareDevice only logs it through its general catch.
			if (limits.length > 2) {
				throw new IllegalArgumentException("webPublishSubDirLimits property should be a number or a list of two numbers separated by a comma (e.g. '3' or '2,4')");
			}
			// The substring chosen by the limits becomes a parent folder; for example, if the file
			// name is "ABC123" and the substring is "C1", the result is "C1/ABC123" with the
			// platform separator.
			String subDir = new StringPropertiesAdapter(destinationFile).getSubString(limits);
			if (!subDir.isEmpty()) {
				destinationFile = new File(subDir, destinationFile).getPath();
			}
		}
		return destinationFile;
	}

	/**
	 * Prepare the media
	 */
	@Override
	public void prepareDevice(CdSession session) throws BurnException {
		// The old generation directory is removed first; a failure is logged and preparation
		// continues.
		File dest = session.getGenerationDirectory();

		boolean result = true;
		try {
			if (dest.exists()) {
				FileUtilities.deleteDir(dest.getAbsolutePath());
			}
		} catch (Exception e) {
			result = false;
		}

		if (!result) {
			LOGGER.error("Could not delete directory " + dest.getAbsolutePath());
		}
		
		try {
			// The generation directory is cleared only when its parent exists, and then it is
			// created in every case that reaches mkdirs; errors, including a bad limits property,
			// are logged and not thrown.
			File tempFile = getPublicationStrategy().getDirectoryWhereFilesMustBeGenerated(session, getDestinationSubdirectory(session));
			if (tempFile.getParentFile().exists()) {
				FileUtilities.deleteDir(tempFile.getPath(), true, true);
			}
			tempFile.mkdirs();
		} catch (Exception e) {
			LOGGER.error("Problem while deleting a directory", e);
		}

		// Defaults logFtpTransfer to "no" application-wide when it is not defined, so later reads
		// find a value.
		if (!thisLorratecApplication.getProperties().isPropertyDefined("logFtpTransfer")) {
			thisLorratecApplication.setProperty("logFtpTransfer", "no");
		}
	}

	/**
	 * Burn the media
	 */
	@Override
	public void burn(CdSession session) throws BurnException {
		// The inherited burn runs first, so publishing starts only after it returns without
		// throwing.
		super.burn(session);

		try {
			// The subdirectory is recomputed here and matches the one used in prepareDevice only
			// while the session key and limits property stay the same.
			String destinationSubdirectory = getDestinationSubdirectory(session);
			getPublicationStrategy().publish(session, destinationSubdirectory);
		} catch (LorratecProperties.NoSuchPropertyException | FileTemplateException e) {
			throw new BurnException(e.getMessage());
		}
	}

	/**
	 * DICOM send files on the given directory
	 * 
	 * @param sourceDirectory Directory to send
	 * @throws IOException
	 */
	public void dicomSend(File sourceDirectory) throws IOException {
		// Collects the parent directory of each DICOM-compliant file found recursively; the set
		// means a directory holding many such files is sent once.
		Set<File> dicomToSendDirectories = FileUtils.listFiles(sourceDirectory, null, true).stream()
				.filter(e -> DicomUtilities.isDicomCompliant(e))
				.map(File::getParentFile)
				.collect(Collectors.toSet());
		String sourceAet = thisLorratecApplication.getProperties("dicom.send.source.aet");
		String destinationAet = thisLorratecApplication.getProperties("dicom.send.destination.aet");
		String destinationIp = thisLorratecApplication.getProperties("dicom.send.destination.host");
		String destinationPort = thisLorratecApplication.getProperties("dicom.send.destination.port");

		// The command prefix is built once, and each directory path is appended to it below,
		// giving one execution per directory.
		String command = thisLorratecApplication.getProperties("dicomStoreCommandLine") + " -aet " + sourceAet + " -aec " + destinationAet + " " + destinationIp
				+ " " + destinationPort + " +sd ";
		for (File dicomToSendDirectory : dicomToSendDirectories) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("DICOM send via the following command : " + command + dicomToSendDirectory.getAbsolutePath());
			}
			ExecuteCommand execution = new ExecuteCommand(new File(thisLorratecApplication.getProperties("localToolPath")),
					command + dicomToSendDirectory.getAbsolutePath());
			execution.run();
		}
	}

	/**
	 * Redefining getCopyMaxProgress (divide by two if send through FTP)
	 */
	@Override
	protected int getCopyMaxProgress() {
		// With FTP configured, the copy part gets half the progress range, using integer division:
		// 100 gives 50 and 101 gives 50.
		if (!thisLorratecApplication.getProperties("webFtpDestination").isEmpty()) {
			return super.getCopyMaxProgress() / 2;
		} else {
			return super.getCopyMaxProgress();
		}
	}

	public boolean isDeviceAvailable() {
		return this.isDeviceAvailable;
	}

	public void setDeviceAvailable(boolean isDeviceAvailable) {
		this.isDeviceAvailable = isDeviceAvailable;

		// The owning tool, when there is one, recomputes its status, because getStatus depends on
		// this flag.
		if (getTool() != null) {
			getTool().recomputeStatus();
		}
	}

	@Override
	public int getStatus() {
		if (!isDeviceAvailable()) {
			// status reported while the device is unavailable
			return 3;
		} else
			return super.getStatus();
	}

	@Override
	public boolean finish() {
		// The parent finishes before the strategy's finish runs, and this method returns true.
		super.finish();

		getPublicationStrategy().finish();
		return true;
	}

	/**
	 * Lazy-loading of the publication strategy according to webFtpDestination property
	 * 
	 * @return the publication strategy: copy or FTP
	 */
	public synchronized IWebPublicationStrategy getPublicationStrategy() {
		// Synchronized, so concurrent first calls create a single strategy; the choice then stays
		// fixed for this device even if webFtpDestination changes.
		if (publicationStrategy == null) {
			if (thisLorratecApplication.getProperties("webFtpDestination").isEmpty()) {
				LOGGER.info("webFtpDestination is empty: files will be copied to web server");
				publicationStrategy = new WebCopyPublicationStrategy(this);
			} else {
				LOGGER.info("webFtpDestination is not empty: files will be transfered with FTP to the web server");
				publicationStrategy = new WebFtpPublicationStrategy(this);
			}
		}
		return publicationStrategy;
	}

}
