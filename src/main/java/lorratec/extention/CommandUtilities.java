package lorratec.extention;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.ExecuteCommand;
import lorratec.util.FileTemplate;
import lorratec.util.FileUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.PropertiesObjects;

/**
 * This class is used to launch processing using third party applications. The parameters in which the application is launched
 * are configured in the property file of the viewer or the browser (see constants bellow).
 *
 */
public final class CommandUtilities {
	// Persistent instance of logger from the current package
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * The name of the flag set in pobjs when the command is an http or https URL.
	 */
	public static final String URL = "url";

	/**
	 * The name of property in pobjs USED to get the password to ACTUAL session user.
	 */
	public static final String SESSION_USER_PASSWORD = "session.userPassword";

	/**
	 * The name of property in pobjs USED to get the password to CLIENT session user.
	 */
	public static final String CLIENT_SESSION_USER_PASSWORD = "clientSession.userPassword";

	/**
	 * The boolean property in pobjs to know if password property is for log with SESSION_USER_PASSWORD or CLIENT_SESSION_USER_PASSWORD
	 */
	public static final String PASSWORD_PROPERTY = "passwordProperty";

	/**
	 * Launches the application and waits for the process to end.
	 *
	 * @param pobjs
	 *            the objects used to fill in the command template
	 * @param props
	 * @param softwareProp
	 *            name of the property holding the software command line
	 * @param urlProp
	 *            name of the property holding the URL
	 * @param saveToProp
	 * @param exitCodeProp
	 * @throws IOException
	 */

	public static boolean launchApplication(final PropertiesObjects pobjs, final LorratecProperties props, final String softwareProp,
			final String urlProp, final String saveToProp, final String exitCodeProp) throws IOException {
		// Defaults to waiting for the process to end, so a non-zero exit code can turn the result
		// into false.
		return launchApplication(pobjs, props, softwareProp, urlProp, saveToProp, exitCodeProp, true);
	}

	
	public static boolean launchApplication(final PropertiesObjects pobjs, final LorratecProperties props, final String softwareProp, final String thirdpartyCommandUrl,
			final String urlProp, final String saveToProp, final String exitCodeProp, boolean waitForProcessToEnd) throws IOException {
		// The embedded flag is always read from the fixed property "thirdPartyUrlEmbedded",
		// whatever names are passed. A missing exit code property means 0 is the expected success
		// code.
		return launchApplication(pobjs, props.getProperty(softwareProp), props.getProperty(thirdpartyCommandUrl), props.getProperty(urlProp), Boolean.valueOf(props.getProperty("thirdPartyUrlEmbedded")).booleanValue(),
				props.getProperty(saveToProp), props.getIntProperty(exitCodeProp, 0), waitForProcessToEnd);
	}
	
	
	public static boolean launchApplication(final PropertiesObjects pobjs, final LorratecProperties props, final String softwareProp,
			final String urlProp, final String saveToProp, final String exitCodeProp, boolean waitForProcessToEnd) throws IOException {
		// Same as the overload above, but without a third-party URL, so a GET request is never
		// sent from here.
		return launchApplication(pobjs, props.getProperty(softwareProp), null, props.getProperty(urlProp), Boolean.valueOf(props.getProperty("thirdPartyUrlEmbedded")).booleanValue(),
				props.getProperty(saveToProp), props.getIntProperty(exitCodeProp, 0), waitForProcessToEnd);
	}
	
	/**
	 *
	 * @param pobjs
	 *            the objects used to fill in the command template
	 * @param launchSoftware
	 *            short alias or full command line
	 * @param thirdpartyCommandUrl
	 *            URL called with a GET request when set
	 * @param launchUrl
	 *            used as command when launchSoftware is empty
	 * @param launchUrlEmbedded
	 * @param saveTo
	 *            when set, the command is written to a file in this folder instead of being executed
	 * @param okExitCode
	 *            the exit code expected on success
	 * @param waitForProcessToEnd
	 *            true to wait for the process to end before return from function.
	 * @throws IOException
	 */
	public static boolean launchApplication(final PropertiesObjects pobjs, final String launchSoftware, final String thirdpartyCommandUrl, final String launchUrl, boolean launchUrlEmbedded, final String saveTo, final int okExitCode,
			final boolean waitForProcessToEnd) throws IOException {
		// The command is the first non-empty value of launchSoftware, then launchUrl, then
		// thirdpartyCommandUrl.
		String command = launchSoftware;
		boolean url = false;
		if (command == null || command.isEmpty()) {
			command = launchUrl;
			if (command == null || command.isEmpty()) {
				command = thirdpartyCommandUrl;
				if (command == null || command.isEmpty()) {
					// With nothing to run, this is an error only if the caller waits for a result.
					// A fire-and-forget call just reports success.
					if(waitForProcessToEnd){
						LOGGER.error("no command");
						return false;
					}else{
						return true;
					}
				}
			}
			// Reached for both launchUrl and thirdpartyCommandUrl. Either one makes executeCommand
			// prefix the platform shell-execute command.
			url = true;
		}

		// Sets the URL flag before the template is expanded so the template can see it. An alias
		// that only expands into a URL does not set it.
		if (command.contains("http://") || command.contains("https://")) {
			pobjs.put(CommandUtilities.URL, true);
		}
		// The flag is false for the first expansion, which gives the command that is actually run
		// or saved. It is set to true later only for the copy that is logged.
		pobjs.put(PASSWORD_PROPERTY, false);
		command = makeCommand(pobjs, command);
		// Whenever a third-party URL is configured, it wins over saveTo and local execution.
		// Spaces are sent as %20, the response is ignored, failures are only logged, and the
		// result is always true.
		if (thirdpartyCommandUrl != null && !thirdpartyCommandUrl.isEmpty()) {	
			// in this case the third party URL is called using a GET request.
			try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
				HttpGet getRequest = new HttpGet(makeCommand(pobjs, thirdpartyCommandUrl).replace(" ","%20"));
				httpClient.execute(getRequest);
			} catch (Exception e) {
				LOGGER.error(e.getMessage());
			}
			return true;
		}
		String maskedCommand = null;
		// Only a launchSoftware template that names a password property is expanded a second time.
		// A launchUrl or third-party URL never is.
		if (launchSoftware != null && (launchSoftware.contains(SESSION_USER_PASSWORD) || launchSoftware.contains(CLIENT_SESSION_USER_PASSWORD))) {
			pobjs.put(PASSWORD_PROPERTY, true);
			maskedCommand = makeCommand(pobjs, launchSoftware);
		}
		// A non-empty saveTo writes the expanded command to a file and never runs it.
		if (saveTo != null && !saveTo.isEmpty()) {
			return writeCommand(command, saveTo);
		} else {
			return executeCommand(command, maskedCommand, url, okExitCode, waitForProcessToEnd);
		}

	}

	/**
	 * Expands the ${...}-style template against pobjs. Any failure is logged and gives null
	 * instead of throwing.
	 */
	private static String makeCommand(final PropertiesObjects pobjs, final String command) {
		FileTemplate ft = new FileTemplate(pobjs);
		String result = null;
		try {
			result = ft.generateFromString(command);
		} catch (Throwable t) {
			LOGGER.error("for command " + command, t);
		}
		return result;
	}

	private static boolean executeCommand(String command, String maskedCommand, final boolean url, final int okExitCode, final boolean waitForProcessToEnd)
			throws IOException {
		if (url) {
			command = thisLorratecApplication.getShellExecuteCommand() + " " + command;
		}
		// The logged text always goes through password masking, and the second expansion is
		// preferred when it exists. The real command is never logged as is.
		String loggedCommand = (maskedCommand == null) ? StringUtilities.maskPasswordForLogging(command) : StringUtilities.maskPasswordForLogging(maskedCommand);
		LOGGER.info("start command" + loggedCommand);
		ExecuteCommand exec = new ExecuteCommand(command, loggedCommand, -1);
		exec.setMustWaitUntilEndOfProcess(waitForProcessToEnd);
		exec.run();
		// The exit code is only checked when waiting. A process that is not awaited always counts
		// as a success here.
		if (waitForProcessToEnd && exec.getExitCode() != okExitCode) {
			LOGGER.error("problem during command: exit code: " + exec.getExitCode() + " " + exec.getErrorOutput());
			return false;
		}
		LOGGER.info("Done command " + loggedCommand);
		return true;
	}

	private static boolean writeCommand(final String command, final String saveTo) throws IOException {
		// Each call writes a new uniquely named file with base name "command" inside saveTo, so
		// earlier files are never overwritten.
		File f = FileUtilities.getUniqueFileName(new File(saveTo), "command", "");
		FileUtilities.createParentDirectories(f);
		LOGGER.info("write command " + StringUtilities.maskPasswordForLogging(command) + " to " + f.getAbsolutePath());
		BufferedWriter br = new BufferedWriter(new FileWriter(f));
		br.write(command);
		br.newLine();
		br.close();
		LOGGER.info("Done write");
		return true;
	}
}
