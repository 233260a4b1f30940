/*
 * Publishes by local move. Files are generated in a temp folder under webPublishDir, whose name is
 * specific to the application instance. publish with a subdirectory moves that session folder to
 * webPublishDir/subdirectory, while publish with a list moves each given file or directory
 * straight into webPublishDir. Errors are reported through System_Out_Display and rethrown as
 * BurnException, and finish does nothing.
 */
package telvetro.entity.tmpTool.webtool;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.profile.entityProfile;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;

import telvetro.entity.tmpTool.cdtool.BurnException;

/**
 * Implementation of class IWebPublicationStrategy to copy files locally to web server
 */
public class WebCopyPublicationStrategy implements IWebPublicationStrategy {

	private static final Logger		LOGGER		= LoggerFactory.getInstance().getDefaultLogger();
	private final WebCopyDevice		webCopyDevice;

	/**
	 * Constructor
	 */
	public WebCopyPublicationStrategy(WebCopyDevice webCopyDevice) {
		this.webCopyDevice = webCopyDevice;
	}

	/**
	 * @see IWebPublicationStrategy#getDirectoryWhereFilesMustBeGenerated(IWebPublicationData, String)
	 */
	@Override
	public File getDirectoryWhereFilesMustBeGenerated(IWebPublicationData session, String destinationSubdirectory) throws LorratecProperties.NoSuchPropertyException {
		File parentDirectory = this.getTempBaseDir(session);
		// For example, media id "M1" and id 7 give "M1_7" after file-name conversion, under
		// webPublishDir/temp-ip-port, so each session gets its own folder.
		String subDir = FileUtilities.convertStringToFileName(session.getMediaId() + "_" + session.getId());
		return new File(parentDirectory, subDir);
	}

	/**
	 * @see IWebPublicationStrategy#publish(IWebPublicationData, String)
	 */
	@Override
	public void publish(IWebPublicationData session, String destinationSubdirectory) throws BurnException {
		try {
			// We move tmp directory to destination directory
			File destinationParent = new File(thisLorratecApplication.getProperties().getMandatoryProperty("webPublishDir"));
			File destination = new File(destinationParent, destinationSubdirectory);

			// Move the generated temp directory to the destination
			File tempFile = getDirectoryWhereFilesMustBeGenerated(session, destinationSubdirectory);
			if (LOGGER.isDebugEnabled()) {
				System_Out_Display.addSaveMsg("Moving folder from " + tempFile + " to " + destination);
			}
			// A false return from moveFile is turned into a BurnException naming both paths.
			if (!FileUtilities.moveFile(tempFile, destination, true)) {
				throw new BurnException("Failed to move directory from'" + tempFile + "' to '" + destination + "'");
			}

			System_Out_Display.addSaveMsg("Folder moved from " + tempFile + " to " + destination);
		} catch (LorratecProperties.NoSuchPropertyException e) {
			System_Out_Display.addSaveError(e);
			throw new BurnException(e.toString());
		} catch (BurnException e) {
			throw e;
		} catch (Exception e) {
			System_Out_Display.addSaveError(e);
			throw new BurnException(e.toString());
		}
	}
	
	/**
	 * @see IWebPublicationStrategy#publish(IWebPublicationData, List)
	 */
	@Override
	public void publish(IWebPublicationData session, List<File> files) throws BurnException {
		try {
			// Destination directory extracted from LORRATEC properties file
			File destinationParent = new File(thisLorratecApplication.getProperties().getMandatoryProperty("webPublishDir"));
			File destination = destinationParent;
			
			for (File file : files) {
				if (LOGGER.isDebugEnabled()) {
					System_Out_Display.addSaveMsg("Moving file from " + file.getAbsolutePath() +  " to " + destination);
				}
				// If a directory is given, we move the content of this directory to destination
				if (file.isDirectory() ) {
					// The directory itself is the move source and webPublishDir is the target.
					if (!FileUtilities.moveFile(file, destination, true)) {
						throw new BurnException("Failed to move file from'" + file.getAbsolutePath()+ "' to '" + destination + "'");
					}
				} else {
					// Else, a file should be move to destination
					if (!FileUtilities.moveFile(file, new File(destination, file.getName()), true)) {
						throw new BurnException("Failed to move file from'" + file.getAbsolutePath()+ "' to '" + destination + "'");
					}
				}
				System_Out_Display.addSaveMsg("File moved from " + file.getAbsolutePath() +  " to " + destination);
			}
		} catch (LorratecProperties.NoSuchPropertyException e) {
			System_Out_Display.addSaveError(e);
			throw new BurnException(e.toString());
		} catch (BurnException e) {
			throw e;
		} catch (Exception e) {
			System_Out_Display.addSaveError(e);
			throw new BurnException(e.toString());
		}
	}

	/**
	 * @see IWebPublicationStrategy#finish()
	 */
	@Override
	public void finish() {
		// N/A for this strategy
	}

	/**
	 * @return base temp directory
	 * @throws LorratecProperties.NoSuchPropertyException if webPublishDir not defined
	 */
	private File getTempBaseDir(IWebPublicationData session) throws LorratecProperties.NoSuchPropertyException {
		String tempDirName = "temp";
		entityProfile applicationProfile = thisLorratecApplication.getApplicationProfile();
		if (applicationProfile != null) {
			tempDirName = tempDirName + "-" + applicationProfile.getIp() + "-" + applicationProfile.getPort();
		}
		return new File(getDestinationParentDirectory(session), tempDirName);
	}

	private File getDestinationParentDirectory(IWebPublicationData session) throws LorratecProperties.NoSuchPropertyException {
		// The session is not used; the base comes only from the mandatory webPublishDir property.
		return new File(thisLorratecApplication.getMandatoryProperty("webPublishDir"));
	}
}
