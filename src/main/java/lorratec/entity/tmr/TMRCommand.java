package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.util.ArrayUtilities;
import lorratec.util.DebugTools;
import lorratec.util.PassDialog;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.VectorUtilities;

/**
 * Code analysis and parsing of the command line. 
 */
public class TMRCommand {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private int command;
	private String forcedAlwaysShowForThisCall;
	private String[] args;
	private DisplayLayoutManager specifiedDisplayLayouts = null;
	private String specifiedLogin = null, specifiedPassword = null;
	// Static counter of the TMRCommand instances created:
	private static int uniqueIDCounter = 0;
	// Identifier of this command: its sequence number, time-stamped when TRACE level is enabled.
	private String uniqueID = null;
	
	/**
	 * @param argu Array of parameters given on the command line.
	 */
	public TMRCommand(String[] argu) {
	
		String epr;
		int i;
		// The counter is post-incremented, so the first command is "#0". A timestamp is added only
		// when TRACE logging is on.
		uniqueID = "#" + (uniqueIDCounter++) + (LOGGER.isTraceEnabled() ? "@" + (DebugTools.getTimeStamp(System.currentTimeMillis())) : "");
		// For null or empty input, args keep the given value (possibly null), forcedAlwaysShow is
		// "" rather than null, and login handling is skipped.
		if(argu == null || argu.length == 0) {
			args = argu;
			forcedAlwaysShowForThisCall = "";
			command = 0;
			return;
		}

		Vector<String> argumentsVector = new Vector<String>();
		// Options are matched by case-insensitive prefix, so "-loginX=..." is also taken as
		// -login. Anything else keeps its original order for the command search.
		for(i=0; i<argu.length; i++) {
		
			if(argu[i].toLowerCase().startsWith("-login")) { // Startup parameter - specify login name
				specifiedLogin = extractArgument(argu[i], "login");
				
			} else if(argu[i].toLowerCase().startsWith("-password")) { // Startup parameter - specify password
				specifiedPassword = extractArgument(argu[i], "password");
				
			} else if(argu[i].toLowerCase().startsWith("-presetpath")) { // Startup parameter - specify path for display layout presets File
				String layout = extractArgument(argu[i], "presetpath");
				specifiedDisplayLayouts = new DisplayLayoutManager(new File(layout));
				
			} else if(argu[i].toLowerCase().startsWith("-setproperty")) { // Startup parameter - the next argument is a "name=value" property set through thisLorratecApplication.setProperty(...)
				// -setproperty uses the next argument and i is advanced past it. As the last
				// argument it is ignored.
				if (i + 1 < argu.length)
					setSystemProperty(argu[i++ + 1]);
				
			} else if(argu[i].toLowerCase().startsWith("-alwaysshow")) { // Startup parameter - specify how to present datasets upon opening
				String alwaysShow = extractArgument(argu[i], "alwaysshow");
				// A missing "=value" gives null. The value is lower-cased, so "hangingProtocol"
				// has to be restored to its camel case before the check.
				forcedAlwaysShowForThisCall = alwaysShow != null ? alwaysShow.toLowerCase() : null;
				if("hangingprotocol".equals(forcedAlwaysShowForThisCall))
					forcedAlwaysShowForThisCall = "hangingProtocol";
				String[] acceptableValues = new String[] {"list", "first", "all", "hangingProtocol"};
				if(forcedAlwaysShowForThisCall != null && !ArrayUtilities.contains(acceptableValues, forcedAlwaysShowForThisCall)) {
					System_Out_Display.addSaveError("TMRCommander.setArguments: Value for -alwaysShow option is not correct [" + forcedAlwaysShowForThisCall + "]");
					forcedAlwaysShowForThisCall = null;
				}
				
			} else { // Parameter assumed to be a command or opening document name, that will be sorted later
				argumentsVector.addElement(argu[i]);
			}
			
		}
		
		// Handling of auto-login needs
		if(specifiedLogin != null) {
			epr = thisLorratecApplication.getProperties("EPRLogin");
			// With no password given, useEPRLogin on by default, and EPRLogin empty or equal to
			// the login, the fixed EPR password is used.
			if(specifiedPassword == null && thisLorratecApplication.getBooleanProperty("useEPRLogin",true) && (epr.isEmpty() || specifiedLogin.equals(epr)))
				specifiedPassword = "LorratecEprLogin";
			// Auto-login properties are set only when a password is known. The last typed user
			// name is set in every case.
			if(specifiedPassword != null) {
				thisLorratecApplication.setProperty("_dev.autologin.username", specifiedLogin);
				thisLorratecApplication.setProperty("_dev.autologin.password", specifiedPassword);
			}
			PassDialog.setLastTypedUserName(specifiedLogin);
		}

		// Sort out the command and arguments
		command = 0;
		// A command found alone is padded with a null so that args[1] can be read, e.g. ["OPEN"]
		// becomes ["OPEN", null]. When no command is found, args is empty.
		args = purgeArguments(VectorUtilities.toStringArray(argumentsVector));
		if(args.length == 1)
			args = new String[] {args[0], null};
	}

	/**
	 * @return <pre>argument.substring(length + 2)</pre> if argument is "-property=value"; 
	 *         <pre>argument.substring(length + 3)</pre> with the last char removed if argument is "-property="value""; 
	 *         Otherwise <tt>null</tt>
	 */
	private String extractArgument(String argument, String optionName) {
		// The quoted form is tested first because it also starts with "-name=". For example,
		// -login="bob" gives substring(5+3, len-1) = "bob", and -login=bob gives substring(7) =
		// "bob". The prefix ignores case but the value keeps its case, and "-name=" alone gives
		// "".
		String arg = argument.trim();
		if (arg.toLowerCase().startsWith("-" + optionName + "=\"") && arg.endsWith("\""))
			return arg.substring(optionName.length() + 3, arg.length() - 1);
		if(arg.toLowerCase().startsWith("-" + optionName + "="))
			return arg.substring(optionName.length() + 2);
		return null;
	}
	
	private void setSystemProperty(String param) {
		if (param == null)
			return;
		// The split is at the first "=", so "a=b=c" sets a to "b=c". Without "=", nothing is set.
		int positionOfEqual = param.indexOf("=");
		if (positionOfEqual != -1 && positionOfEqual < param.length()) {
			String property = param.substring(0, positionOfEqual);
			String value = param.substring(positionOfEqual + 1);
			thisLorratecApplication.setProperty(property, value);
		}
	}
	
	/**
	 * Searches the command among the arguments. Leading arguments that are no command are removed;
	 * once found, the command (without "lorratec:" prefix, upper-cased) stays as first element.
	 * @return Array of purged arguments.
	 */
	private String[] purgeArguments(String[] arguments) {
		// Relies on command being 0 on entry. Leading non-command arguments are dropped, and each
		// one logs an unknown-command error. For example, ["x.dcm", "lorratec:open", "y"] gives
		// ["OPEN", "y"].
		String comm;
		while(command == 0 && arguments.length > 0) {
			comm = arguments[0];
			
			// "lorratec:" is 9 characters and is matched without regard to case.
			if(comm != null && comm.toLowerCase().startsWith("lorratec:"))
				comm = comm.substring(9);
			command = convertStringToIntCommand(comm);
			if(command == 0) { // First argument isn't a command -> remove it
				String[] args2 = new String[arguments.length - 1];
				for(int i=0; i<args2.length; i++)
					args2[i] = arguments[i+1];
				arguments = args2;
			} else { // Command found -> normalise it and return array
				arguments[0] = comm.trim().toUpperCase();
				return arguments;
			}
		}
		return arguments;
	}
	
	/**
	 * Analysis of the different possible commands.
	 * @param comm The string expression for a command.
	 * @return The integer expression of the identified command.
	 */
	private int convertStringToIntCommand(String comm) {
		int thisCommand = 0;
		// Matching ignores case and surrounding spaces. An empty string returns 0 without logging.
		// DOCUMENTCANCEL is matched by prefix, so a suffix is allowed.
		comm = comm.trim().toUpperCase();
		if("".equals(comm))
			return thisCommand;
		if("FILE".equals(comm))
			{thisCommand = 1;
		} else if("DESCRIPTOR".equals(comm))
			thisCommand = 3;
		else if("OPEN".equals(comm))
			thisCommand = 2;
		else if("CLOSE".equals(comm))
			thisCommand = 4;
		else if("SEARCH".equals(comm))
			thisCommand = 5;
		else if("EXAM".equals(comm))
			thisCommand = 12;
		else if("PATIENT".equals(comm))
			thisCommand = 13;
		else if("MINIMIZE".equals(comm))
			thisCommand = 7;
		else if("CLOSE_ALLDOCS".equals(comm))
			thisCommand = 6;
		else if("EXTENSION".equals(comm))
			thisCommand = 8;
		else if("DOCUMENTSTARTED".equals(comm))
			thisCommand = 9;
		else if("DOCUMENTFINISHED".equals(comm))
			thisCommand = 10;
		else if(comm.startsWith("DOCUMENTCANCEL"))
			thisCommand = 11;
		else if("OPENDICOMFOLDER".equals(comm))
			thisCommand = 14;
		else if("THISCOMMANDFILE".equals(comm))
			thisCommand = 15;
		else if("IMPORT_ROUGH".equals(comm))
			thisCommand = 16;
		else if(("SCAN").equals(comm))
			thisCommand = 23;
		else if(("LOAD_TDF").equals(comm))
			thisCommand = 24;
		else if(("CONNECT").equals(comm))
			thisCommand = 17;
		else if(("FINGERPRINT").equals(comm))
			thisCommand = 18;
		else if("READ_DICOM_CD".equals(comm))
			thisCommand = 19;
		else if("IMPORT_IMAGES".equals(comm))
			thisCommand = 20;
		else if("ADVANCED_SEARCH".equals(comm))
			thisCommand = 21;
		else if("QUERY_RETRIEVE".equals(comm))
			thisCommand = 22;
		else if(("FUSION").equals(comm))
			thisCommand = 25;
		else if(("LOCAL_COMPARE").equals(comm))
			thisCommand = 26;
		else if(("OPEN_EXTERNAL_VIDEO").equals(comm))
			thisCommand = 27;
		else if("SLEEP".equals(comm))
			thisCommand = 28;
		else if("DICOMSEND".equals(comm))
			thisCommand = 29;
		else
			System_Out_Display.addSaveError("TMRCommander.convertStringToIntthisCommand: unknown thisCommand [" + StringUtilities.maskPasswordForLogging(comm) + "]");
		return thisCommand;
	}
	
	/**
	 * @return The integer corresponding to the command statement. <br><br>
	 * <b>Possible values:</b>
	 * <li><code>no command = 0</code></li>
	 * <li><code>FILE = 1</code></li>
	 * <li><code>OPEN = 2</code></li>
	 * <li><code>DESCRIPTOR = 3</code></li>
	 * <li><code>CLOSE = 4</code></li>
	 * <li><code>SEARCH = 5</code></li>
	 * <li><code>CLOSE_ALLDOCS = 6</code></li>
	 * <li><code>MINIMIZE = 7</code></li>
	 * <li><code>EXTENSION = 8</code></li>
	 * <li><code>DOCUMENTSTARTED = 9</code></li>
	 * <li><code>DOCUMENTFINISHED = 10</code></li>
	 * <li><code>DOCUMENTCANCEL... = 11</code></li>
	 * <li><code>EXAM = 12</code></li>
	 * <li><code>PATIENT = 13</code></li>
	 * <li><code>OPENDICOMFOLDER = 14</code></li>
	 * <li><code>THISCOMMANDFILE = 15</code></li>
	 * <li><code>IMPORT_ROUGH = 16</code></li>
	 * <li><code>CONNECT = 17</code></li>
	 * <li><code>FINGERPRINT = 18</code></li>
	 * <li><code>READ_DICOM_CD = 19</code></li>
	 * <li><code>IMPORT_IMAGES = 20</code></li>
	 * <li><code>ADVANCED_SEARCH = 21</code></li>
	 * <li><code>QUERY_RETRIEVE = 22</code></li>
	 * <li><code>SCAN = 23</code></li>
	 * <li><code>LOAD_TDF = 24</code></li>
	 * <li><code>FUSION = 25</code></li>
	 * <li><code>LOCAL_COMPARE = 26</code></li>
	 * <li><code>OPEN_EXTERNAL_VIDEO = 27</code></li>
	 * <li><code>SLEEP = 28</code></li>
	 * <li><code>DICOMSEND = 29</code></li>
	 */
	public int getCommand() {
		return this.command;
	}

	public String getForcedAlwaysShowForThisCall() {
		return forcedAlwaysShowForThisCall;
	}

	public String[] getArgs() {
		return this.args;
	}

	/**
	 * @return User-forced presets for display layout, or <code>null</code> if was not forced by startup parameter.
	 */
	public DisplayLayoutManager getSpecifiedDisplayLayouts() {
		return specifiedDisplayLayouts;
	}

	/**
	 * @return User-forced login name, or <code>null</code> if was not forced by startup parameter.
	 */
	public String getSpecifiedLogin() {
		return specifiedLogin;
	}

	/**
	 * @return User-forced password, or <code>null</code> if was not forced by startup parameter.
	 */
	public String getSpecifiedPassword() {
		return specifiedPassword;
	}
	
	/**
	 * True when a command was recognised on the command line or when EPROnly is set.
	 */
	boolean isSlaveMode() { // Slave mode when a command was passed on the command line or in EPR-only mode
		return this.getCommand() != 0 || thisLorratecApplication.getBooleanProperty("EPROnly", false);
	}
	
	/**
	 * For debug purpose.
	 */
	@Override
	public String toString() {
		// Shows the hash code, the command number and the comma-joined args.
		String result = "#<TMRCommand " + hashCode() + " - ";
		result += getCommand() + " - ";
		if(getArgs() != null) {
			result += StringUtilities.concatenateStrings(getArgs(), ",");
		}
		return result + ">";
	}

	/**
	 * This returns the class-wide counter, which is the number of commands created so far and not
	 * this command's own number.
	 */
	public int getUniqueID() {
		return uniqueIDCounter;
	}
	
	/**
	 * Holds this command's sequence number, with the timestamp only if TRACE was on when it was
	 * created.
	 */
	public String getUniqueIDTimeStamped() {
		return uniqueID;
	}
	
}
