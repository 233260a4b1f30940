package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.nio.file.Files;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ClientSessionManager;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * Keeps the HTML conversion file (htmlConversion.txt) of a client the same as the server's: each
 * time a connection to the server opens, the file is asked to the server, written in the folder
 * localCfgPath when it differs, and HtmlUtilities reads it again.
 */
public final class HtmlUtilitiesConfigFileManager {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static HtmlUtilitiesConfigFileManager instance = null;

	/**
	 * @return the manager, created (and listening to the connections) on first call
	 */
	public static synchronized HtmlUtilitiesConfigFileManager getInstance() {
		if (instance == null) {
			instance = new HtmlUtilitiesConfigFileManager();
		}
		return instance;
	}

	private HtmlUtilitiesConfigFileManager() {
		// Registered once, since the constructor runs only through getInstance; every connection
		// that opens fetches the file again.
		ClientSessionManager.getEventProducer().addEventListener(new IEventListener() {
			@Override
			public void eventReceived(Event event) {
				if (event instanceof momo.MomoOpenEvent) {
					retrieveConfigurationFromServer(((momo.MomoOpenEvent) event).getMomo());
				}
			}
		});
	}

	/**
	 * Asks the server for its HTML conversion file and writes it when it differs from the local one.
	 */
	void retrieveConfigurationFromServer(momo momoInstance) {
		try {
			// The answer is expected to hold the file name at index 0 and the content at index 1.
			Message answer = momoInstance.sendMessage(new GetHtmlUtilitiesConfigurationMessage());
			if (answer == null || answer.isEmpty() || answer.first() instanceof ErrorMessage) {
				LOGGER.warn("The server did not give its HTML conversion file");
				return;
			}
			String fileName = (String) answer.get(0);
			String content = (String) answer.get(1);
			// Only the last part of the name given by the server is kept, so the file is always
			// written directly in localCfgPath.
			File file = new File(thisLorratecApplication.getProperties("localCfgPath"), new File(fileName).getName());
			// CRLF line ends of the local file are turned into "\n" before comparing, so a file
			// that differs only in line ends is not rewritten.
			if (file.isFile() && content.equals(new String(Files.readAllBytes(file.toPath())).replace("\r\n", "\n"))) {
				return;
			}
			if (thisLorratecApplication.isReadOnlyFileSystem()) {
				LOGGER.warn("The HTML conversion file of the server cannot be written on a read only file system");
				return;
			}
			FileUtilities.createParentDirectories(file);
			Files.write(file.toPath(), content.getBytes());
			// Reset only after the write, so HtmlUtilities reads the new content.
			HtmlUtilities.reset();
			System_Out_Display.addSaveMsg("HTML conversion file updated from the server: " + file.getAbsolutePath());
		} catch (Exception e) {
			System_Out_Display.addSaveError(e, "Impossible to retrieve the HTML conversion file from the server");
		}
	}
}
