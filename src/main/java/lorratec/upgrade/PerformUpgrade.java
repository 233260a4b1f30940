/*
 * Upgrades a local installation in place by following text instruction files (.tmu) from the
 * upgrade "lists" folder. checkLocalIfToUpgrade must run first: it picks the instruction files
 * from the current version property and concatenates them. That sets the shared fields
 * instructions, instructionFileName, targetVersion and entity. doUpgrade then cleans old version
 * folders, optionally rewrites paths for Mac OS X, backs up every file and directory the
 * instructions touch, and executes the instructions one by one. It then deletes the instruction
 * file and reports through the progress dialog and message boxes. The static flags externalCall
 * and consoleLog route every log call either to the category logger or to the terminal and the
 * upgrade log buffer. The tempCfgFile vector is the single in-memory buffer that all
 * configuration-file edits read into and write from.
 */
package lorratec.upgrade;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.awt.SplashScreen;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import javax.swing.JFileChooser;
import org.slf4j.Logger;
import lorratec.runtime.ExitCode;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.Controlable;
import lorratec.util.FileUtilitiesCommon;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.thisLorratecApplicationCommon;
import java.awt.Frame;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import lorratec.util.LanguageCommon;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display_Upgrade;
import lorratec.util.LorratecDialogCommon;
import java.util.Hashtable;
import java.io.FilenameFilter;
import java.util.StringTokenizer;
import java.io.FileNotFoundException;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Enumeration;
import lorratec.util.ConfigurationFileCommon.IConfigurationFileListener;
import lorratec.util.ConfigurationFileCommon.IConfigurationFileListener.Property;
import lorratec.util.ConfigurationFileCommon.INonPropertyLineListener;
import lorratec.util.ConfigurationFileCommon.ParsingException;
import java.io.BufferedReader;
import java.io.FileReader;
import lorratec.util.ArrayUtilities;
import lorratec.util.ExtOnlyFilter;
import lorratec.util.Unzip;
import java.io.FileInputStream;
import java.util.zip.CRC32;

public class PerformUpgrade {

	/**
	 * Used only while externalCall is false; once main or an external caller sets externalCall,
	 * the log helpers bypass this logger.
	 */
	private static final Logger UPGRADE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_UPGRADE);
	
	/**
	 * Captured when the class loads, before redirectConsolesOutput swaps System.out and System.err
	 * for files, so "console terminal" messages still reach the original terminal while everything
	 * else printed to System.out lands in the log files.
	 */
	private static final PrintStream stdout = System.out;
	private static final PrintStream stderr = System.err;
	// upgrade console logs
	private static String LOG_OUT_CONSOLE = "PU-logs_console_out";
	private static String LOG_ERR_CONSOLE = "PU-logs_console_err";
	/**
	 * Relative to the working directory; on Mac OS X the second folder, under the user's home, is
	 * used instead when user.home is set.
	 */
	private static String DIR_LOGS_CONSOLE = "logs";
	private static String DIR_LOGS_CONSOLE_OSX = "lorratec/tmrhe/logs";
	// logs design
	private static String LOG_DESIGN_L1 = new String(new char[160]).replace("\0", "-");

    private static String LOG_DESIGN_L2 = new String(new char[80]).replace("\0", "-");

    private static String LOG_DESIGN_L3 = new String(new char[40]).replace("\0", "-");

	/**
	 * Name of the last instruction file that was concatenated, taken from element 0 of
	 * concatenate's result; doUpgrade reads the client version out of it and deleteInstructionFile
	 * removes that file at the end.
	 */
	private String instructionFileName = null;
	/**
	 * Prefix of the version property before its first dot (or globalName when an explicit .tmu
	 * file is given); it forms the upgrade/files/<entity>/<version> paths used for origin files
	 * and cleaning.
	 */
	private String entity = null;
	/**
	 * Version the installation will have after the upgrade, parsed from instructionFileName;
	 * prepareInstructions writes it back as the new "version" property.
	 */
	private String targetVersion = null;
	/**
	 * Lines of the concatenated instruction files, without the file-name element;
	 * migrateInstructionsToOSX and prepareInstructions change this vector in place before it is
	 * executed.
	 */
	private Vector<String> instructions = null;
    /**
     * this is used to display some messages on the dedicated progress bars
     *
     * the update of the files starts at PROGRESS_MAIN_INDEX (60%) of the total progress
     */

    private Controlable control = null;
    /**
     * true when running from main or when checkLocalIfToUpgrade is called with callFromExternalJar
     * set; it is static, so it switches logging for every instance.
     */
    private static boolean externalCall = false;
	/**
	 * main clears it for batch runs without a .tmu argument; when false, cleanUpgradeDir and
	 * deleteInstructionFile return without touching anything.
	 */
	private boolean doCleanUpgradeDir = true;
	private static boolean doTraceUpgrade = true;
    /*
     * we use this boolean for writing log messages either on System.out, or on the progress and
     * information fields of the dialog box
     */
    private static boolean consoleLog = false;
	/**
	 * Created in doUpgrade and closed on both the failure and the success path.
	 */
	private UpgradeProgressDialog progressDialog;
    /*
     * this is the model of the upgrade dialog progress field, may be null
     */
    private UpgradeProgressDialog.SimpleProgressModel progressModel;
	/**
	 * Shared buffer that readConfigFile clears and refills and then returns as is; a vector
	 * obtained from an earlier read therefore shows the newest file, and insertCfgLine edits this
	 * buffer and writes the vector it was handed, which is this same object.
	 */
	private final Vector<ConfigurationFileCommon.IConfigurationFileListener.Property> tempCfgFile = new Vector<ConfigurationFileCommon.IConfigurationFileListener.Property>();

	/**
	 * A null argument leaves the shared application properties and loggers untouched, which main
	 * relies on after setting the properties itself.
	 */
	public PerformUpgrade(final LorratecProperties properties) {
		if (properties != null) {
			thisLorratecApplicationCommon.setProperties(properties);
			thisLorratecApplicationCommon.createLoggers();
		}
	}

	/**
	 * Orders configuration properties with "prgPath" always first and all others by lower-cased
	 * name, so "Alpha" sorts before "beta"; readConfigFile uses it to keep tempCfgFile sorted as
	 * properties are read.
	 */
	private class ConfigLineComparison implements VectorUtilities.Comparison {

		@Override
		public int compare(final Object object1, final Object object2) {
			if (((ConfigurationFileCommon.IConfigurationFileListener.Property) object1).getName().equals("prgPath")) {
				return -1;
			} else if (((ConfigurationFileCommon.IConfigurationFileListener.Property) object2).getName().equals("prgPath")) {
				return 1;
			} else {
				return ((ConfigurationFileCommon.IConfigurationFileListener.Property) object1).getName().toLowerCase().compareTo(
						((ConfigurationFileCommon.IConfigurationFileListener.Property) object2).getName().toLowerCase());
			}
		}
	}

	/**
	 * Shared by every readConfigFile call on this instance.
	 */
	private ConfigLineComparison configLineComparison = new ConfigLineComparison();
	/**
	 * Stays -1 until executeUpgradeInstructions counts the FILE_ADD lines of the current
	 * instruction list.
	 */
	private int numberOfFileAddInstructions = -1;
	// plain case-sensitive string comparison
	private static VectorUtilities.Comparison comparator = new VectorUtilities.Comparison() {

		@Override
		public int compare(final Object object1, final Object object2) {
			return ((String) object1).compareTo((String) object2);
		}
	};

	/**
	 * redirect the out (System.out) and error (System.err) consoles
	 * 'PU-logs_console_out'/'PU-logs_console_err'
	 */
	private static String redirectConsolesOutput() throws IOException {
		File targetFolder = new File("." + File.separator + DIR_LOGS_CONSOLE);
		if (thisLorratecApplicationCommon.isMacOsX()) {
			final String userHome = System.getProperty("user.home");
			if (userHome != null) {
				targetFolder = new File(userHome + File.separator + DIR_LOGS_CONSOLE_OSX);
			}
		}
		if (!targetFolder.exists()) {
			targetFolder = new File(".");
		}
		final String stdRedirectFolder = targetFolder.getCanonicalPath();
		String redirectLogFile = getRedirectLogWithTimestamp(stdRedirectFolder + File.separator + LOG_OUT_CONSOLE);
		System.setOut(new PrintStream(new FileOutputStream(redirectLogFile)));
		redirectLogFile = getRedirectLogWithTimestamp(stdRedirectFolder + File.separator + LOG_ERR_CONSOLE);
		System.setErr(new PrintStream(new FileOutputStream(redirectLogFile)));
		return stdRedirectFolder;
	}

	/**
	 * Builds base + "_" + today as yyyy_MM_dd + "." + counter + ".log" and returns the first such
	 * name whose file does not exist yet, counting from 0. If the .0 and .1 files for today exist,
	 * the .2 name is returned, so a rerun on the same day never overwrites an earlier log.
	 */
	private static String getRedirectLogWithTimestamp(final String redirectLog) {
		int counter = 0;
		String redirectLogTmp;
		final SimpleDateFormat dateOnly = new SimpleDateFormat("yyyy_MM_dd");
		while (true) {
			redirectLogTmp = redirectLog + "_" + dateOnly.format(Calendar.getInstance().getTime()) + "." + counter + ".log";
			final File f = new File(redirectLogTmp);
			if (!f.exists()) {
				break;
			}
			counter++;
		}
		return redirectLogTmp;
	}

	/**
	 * Standalone entry point: arguments are <upgradeDir> <entityDir> [tmuFile], or two directory
	 * choosers when no argument is given. It validates both folders, seeds the application
	 * properties and runs checkLocalIfToUpgrade then doUpgrade. Every outcome ends through exit
	 * with an ExitCode value.
	 */
	public static void main(final String[] args) throws Exception {
		try {
			final SplashScreen splash = SplashScreen.getSplashScreen();
			if (splash != null) {
				splash.close();
			}
			// Both flags are set before the first log call, so the banner lines already go to the
			// terminal and the upgrade log buffer instead of the category logger.
			externalCall = true;
			consoleLog = true;
			final String redirectFolder = redirectConsolesOutput();
			logUpgrade("PU.main: " + LOG_DESIGN_L1, true, true);
			logUpgrade("PU.main: logging consoles (out/err) verbose output in Folder '" + redirectFolder
					+ (externalCall ? "' and in console terminal for immediate visual supervision" : "'"), true, false);
			logUpgrade("PU.main: " + LOG_DESIGN_L2 + " starting upgrade", true, true);
			File upgradeDir = null;
			File entityDir = null;
			String tmuFile = null;
			// Interactive mode: cancelling either chooser exits with the default code.
			if (args.length == 0) {
				final JFileChooser fc = new JFileChooser();
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.setDialogTitle("Upgrade directory");
				final int returnVal = fc.showOpenDialog(null);
				if (returnVal != JFileChooser.APPROVE_OPTION) {
					exit(ExitCode.DEFAULT.getExitCode());
				}
				upgradeDir = fc.getSelectedFile();
				final JFileChooser fc1 = new JFileChooser();
				fc1.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc1.setDialogTitle("Entity directory");
				final int returnVal1 = fc1.showOpenDialog(null);
				if (returnVal1 != JFileChooser.APPROVE_OPTION) {
					exit(ExitCode.DEFAULT.getExitCode());
				}
				entityDir = fc1.getSelectedFile();
			} else if (args.length < 2) {
				logUpgradeError("PU.main: Usage <upgradeDir> <entityDir>", true, true);
				exit(ExitCode.DEFAULT.getExitCode());
			} else {
				upgradeDir = new File(args[0]);
				entityDir = new File(args[1]);
				logUpgradeDebug("PU.main: upgradeDir = [" + upgradeDir + "], entityDir = [" + entityDir + "]", true, true);
				// A third argument names one instruction file to run directly, bypassing the
				// version-based search.
				if (args.length > 2) {
					tmuFile = args[2];
				}
			}
			// Relative paths resolve from user.dir, and touchAppBundle and chmod search upwards
			// from it for the ".app" folder, so it must point at the entity directory before any
			// upgrade step.
			System.getProperties().put("user.dir", entityDir.getAbsolutePath());
			if (!upgradeDir.exists()) {
				logUpgradeError("PU.main: upgrade directory does not exist :" + upgradeDir.getAbsolutePath(), true, true);
				exit(ExitCode.DEFAULT.getExitCode());
			}
			if (!upgradeDir.isDirectory()) {
				logUpgradeError("PU.main: upgrade directory is not a directory" + upgradeDir.getAbsolutePath(), true, true);
				exit(ExitCode.DEFAULT.getExitCode());
			}
			if (!entityDir.exists()) {
				logUpgradeError("PU.main: entity directory does not exist :" + entityDir.getAbsolutePath(), true, true);
				exit(ExitCode.DEFAULT.getExitCode());
			}
			if (!entityDir.isDirectory()) {
				logUpgradeError("PU.main: entity directory is not a directory" + entityDir.getAbsolutePath(), true, true);
				exit(ExitCode.DEFAULT.getExitCode());
			}

			new thisLorratecApplicationCommon();
			// localUpgradePath drives getUpgradeFilePath, getOriginDirectory, the backup folder
			// and cleanUpgradeDir, so it must be the folder chosen above.
			thisLorratecApplicationCommon.setProperty("localUpgradePath", upgradeDir.getAbsolutePath());
			// PU is always in dev
			thisLorratecApplicationCommon.setDevModeEnabled(true);
			thisLorratecApplicationCommon.setProperty("os.name", System.getProperty("os.name"));
			// Passing null keeps the properties just set rather than replacing them.
			final PerformUpgrade upgrade = new PerformUpgrade(null);
			consoleLog = true;
			externalCall = true;
			// Batch run without an explicit .tmu file: no user interaction, and the upgrade folder
			// and instruction file are left in place afterwards.
			if (tmuFile == null) {
				thisLorratecApplicationCommon.setUserInteractive(false);
				upgrade.doCleanUpgradeDir = false;
			}
			// On success doUpgrade ends the process itself through exit, so control only comes
			// back here when it returns false.
			final boolean doUpgrade = upgrade.checkLocalIfToUpgrade(tmuFile, true);
			if (doUpgrade) {
				if (!upgrade.doUpgrade()) {
					logUpgradeError("PU.main: Upgrade (batch error) failed", true, true);
					exit(ExitCode.UPGRADE_BATCH_ERROR.getExitCode());
				}
			} else {
				logUpgrade("PU.main: no upgrade needed: version=" + thisLorratecApplicationCommon.getVersionNumber(), true, true);
				exit(ExitCode.UPGRADE_BATCH_NO_UPGRADE_NEEDED.getExitCode());
			}
		} catch (final Exception e) {
			logUpgradeError("PU.main: exception", e, true, true);
			exit(ExitCode.UPGRADE_BATCH_ERROR.getExitCode());
		}
		exit(ExitCode.DEFAULT.getExitCode());
	}

	/**
	 * Logs the closing banner and terminates the JVM; it never returns, so code after a call to it
	 * does not run.
	 */
	private static void exit(final int exitCode) {
		logUpgrade("PU.main: " + LOG_DESIGN_L2 + " ending upgrade", true, true);
		logUpgrade("PU.main: -------------------------------------------------------------------------------------------------------", true, true);
		System.exit(exitCode);
	}

	/**
	 * These package-level accessors let other code in the package supply or read the instruction
	 * list and target version without going through checkLocalIfToUpgrade.
	 */
	void setInstructions(final Vector<String> newInstructions) {
		instructions = newInstructions;
	}

	void setTargetVersion(final String target) {
		targetVersion = target;
	}

	Vector<String> getInstructions() {
		return instructions;
	}

	/**
	 * check if the client needs to upgrade from a 'good' version another one, and set that version details
	 * @param tmuFile
	 * @param callFromExternalJar
	 * @return true if the client needs to upgrade from a 'good' version to another one
	 * @throws Exception
	 */
	public boolean checkLocalIfToUpgrade(final String tmuFile, final boolean callFromExternalJar) throws Exception {
		logUpgrade("PU.checkLocalIfToUpgrade: checking in local if an upgrade is needed ... (dev mode = " + thisLorratecApplicationCommon.isDevModeEnabled() + ")",
				true, true);
		Vector<String> availableFiles = null;
		String filepath = null;
		// Overwritten on every call, so the log routing follows whichever caller ran last.
		externalCall = callFromExternalJar;
		// filepath stays null on this path, so concatenate opens tmuFile exactly as given instead
		// of under the lists folder.
		if (tmuFile != null && new File(tmuFile).exists()) {
			availableFiles = new Vector<String>();
			availableFiles.addElement(tmuFile);
			entity = thisLorratecApplicationCommon.getRoughProperties("globalName");
		} else {
			String version = thisLorratecApplicationCommon.getRoughProperties("version"); // version of the current client
			logUpgrade("PU.checkLocalIfToUpgrade: current version = [" + version + "]", true, true);
			int i = 0;
			int j = 0;
			// The version must contain at least two dots: "ENT.8" or "ENT8" throws before any
			// parsing.
			i = version.indexOf(".");
			if (i == -1) {
				throw new Exception("PU.checkLocalIfToUpgrade: error in client version format [" + version + "]");
			}
			j = version.indexOf(".", i + 1);
			if (j == -1) {
				throw new Exception("PU.checkLocalIfToUpgrade: error in client version format [" + version + "]");
			}
			entity = version.substring(0, i);
			version = version.substring(i + 1);
			final int client_release = getRelease(version);
			final int client_version = getVersion(version);
			final int client_sub_version = getSubversion(version);
			// getRelease yields 0 for an empty or dot-leading string and getVersion yields -1 when
			// unparsable; either rejects the version as malformed.
			if (client_release == 0 || client_version == -1) {
				throw new Exception("PU.checkLocalIfToUpgrade: error in client version format [" + entity + "." + version + "]");
			}
			filepath = getUpgradeFilePath();
			logUpgradeDebug("PU.checkLocalIfToUpgrade: looking for upgradeInstructionFiles in [" + filepath + "]", true, true);
			availableFiles = getAvailableUpgradeInstructionFiles(filepath, entity, client_release, client_version, client_sub_version);
			// Retried only when localBasePath does not already end with "\"+entity; for "dir\ENT2"
			// the second search uses "ENT2" as the entity prefix.
			if ((availableFiles == null) && (!thisLorratecApplicationCommon.getProperties("localBasePath").endsWith("\\" + entity))) {
				// retry with the entity taken from the last segment of localBasePath
				final String localBasePath = thisLorratecApplicationCommon.getProperties("localBasePath");
				final int pos = thisLorratecApplicationCommon.getProperties("localBasePath").lastIndexOf("\\");
				if (pos >= 0 && pos < localBasePath.length()) {
					final String entityBis = localBasePath.substring(pos + 1);
					availableFiles = getAvailableUpgradeInstructionFiles(filepath, entityBis, client_release, client_version, client_sub_version);
				}
			}
		}
		logUpgradeDebug("PU.checkLocalIfToUpgrade: available files = [" + availableFiles + "]", false, true);
		// No matching file means no upgrade; main then exits with the no-upgrade-needed code.
		if (availableFiles == null) {
			logUpgradeError("PU.checkLocalIfToUpgrade: no good upgrade file found", true, true);
			return false;
		}
		// concatenate puts the last file's name at index 0 ahead of all instruction lines, which
		// is why the size is logged minus one and element 0 is removed below.
		instructions = concatenate(filepath, availableFiles);
		logUpgradeDebug("PU.checkLocalIfToUpgrade: instructions contain " + (instructions != null ? instructions.size() - 1 + "" : " NULL") + " lines", false, true);
		// the first element is the instruction file name
		instructionFileName = instructions.elementAt(0);
		instructions.removeElementAt(0);
		// Each concatenated file repeats its own VERSION line, but the overall target is the one
		// in the last file name.
		targetVersion = getTargetVersionFromInstructionFileName(instructionFileName);
		logUpgrade("PU.checkLocalIfToUpgrade: target version = [" + targetVersion + "]", true, true);
		return true;
	}

	/**
	 * Uses localUpgradePath, or prgPath/upgrade when that property is empty, and appends "lists";
	 * with prgPath "/opt/app" and no localUpgradePath the result is "/opt/app/upgrade/lists".
	 */
	private String getUpgradeFilePath() {
		String filepath = thisLorratecApplicationCommon.getProperties("localUpgradePath");
		if (filepath.compareTo("") == 0) {
			filepath = thisLorratecApplicationCommon.getProperties("prgPath") + File.separator + "upgrade";
		}
		filepath += File.separator + "lists";
		return filepath;
	}

	/**
	 * Expects names like <entity>_upgrade_<from>_<to>.tmu. For "ent_upgrade_8.12_8.12.7.tmu",
	 * "_upgrade_" is at 3, the next "_" searched from 3+9=12 is at 16, and the text from 17 up to
	 * ".tmu" gives "8.12.7".
	 */
	public static String getTargetVersionFromInstructionFileName(final String filename) {
		// client needs to know target version, from the instructions file name
		int i;
		int j;
		i = filename.indexOf("_upgrade_");
		i = filename.indexOf("_", i + 9);
		j = filename.indexOf(".tmu", i);
		return filename.substring(i + 1, j);
	}

	/**
	 * Migrate the client source code directory for MacOsX
	 * @throws Exception
	 */
	private void migrateInstructionsToOSX() throws Exception {
		logUpgradeDebug("PU.migrateInstructionsToOSX: " + LOG_DESIGN_L2 + " OSX migration start", true, true);
		logUpgradeDebug("PU.migrateInstructionsToOSX: migration of the instructions", true, true);
		String instruction;
		String instructionNew;
		String currentTargetVersion = targetVersion;
		String fileSeparatorInInstruction;
		for (int instr = 0; instr < instructions.size(); instr++) {
			instruction = instructions.elementAt(instr).trim();
			// take track of the current source code version
			if (instruction.startsWith("VERSION ")) {
				currentTargetVersion = extractFilePath(instruction, null);
			} else if (instruction.startsWith("FILE_ADD ") || instruction.startsWith("FILE_DEL ") || instruction.startsWith("FILE_REN ")
					|| instruction.startsWith("FILE_CPY ") || instruction.startsWith("FILES_CPY ") || instruction.startsWith("DIR_ADD ")
					|| instruction.startsWith("DIR_DEL ") || instruction.startsWith("DIR_MOV ")) {
				// migrate instructions to rename files and directory and change file separator
				if (instruction.contains("\"classes/") || instruction.contains("\"classes\\")) {
					if (instruction.contains("\"classes/")) {
						fileSeparatorInInstruction = "/";
					} else {
						fileSeparatorInInstruction = "\\";
					}
					instructionNew = instruction.replace("\"classes" + fileSeparatorInInstruction, "\"Java" + File.separator);
					instructions.set(instr, instructionNew);
					logUpgrade("PU.migrateInstructionsToOSX: '" + instruction + "' ==> '" + instructionNew + "'", false, true);
					// Called for every rewritten instruction, each time with the version currently
					// in force.
					migrateUpgradeClassesFolderToOsx(currentTargetVersion);
				}
			}
		}
		logUpgradeDebug("PU.migrateInstructionsToOSX: " + LOG_DESIGN_L2 + " OSX migration done (see logfile for full details)", true, true);
	}

	/**
	 * Migrate the client source code 'classes' folder to 'Java' folder
	 * @param version
	 * @throws Exception
	 */
	private void migrateUpgradeClassesFolderToOsx(final String version) throws Exception {
		logUpgradeDebug("PU.migrateInstructionsToOSX: migration of the 'classes' folder of "
				+ (targetVersion.equals(version) ? "" : "intermediate") + " target version " + version + " to 'Java' folder", true, true);
		final String dir = thisLorratecApplicationCommon.getProperties("localUpgradePath") + File.separator + "files" + File.separator + entity + File.separator
				+ version + File.separator + "classes";
		final String dir2 = thisLorratecApplicationCommon.getProperties("localUpgradePath") + File.separator + "files" + File.separator + entity + File.separator
				+ version + File.separator + "Java";
		try { // [1st] copy the directory
			logUpgrade("PU.migrateInstructionsToOSX: moving (1st copy)  directory [" + dir + "] to [" + dir2 + "]", false, true);
			FileUtilitiesCommon.copyDir(dir, dir2, true);
		} catch (final Exception e) {
			throw new Exception("PU.migrateInstructionsToOSX : impossible to move (1st copy) directory [" + dir + "] to [" + dir2 + "] : " + e.toString());
		}
		// Only a SecurityException from the delete is wrapped; other runtime errors from deleteDir
		// propagate unchanged.
		try { // [2nd] delete the directory
			logUpgrade("PU.migrateInstructionsToOSX: moving (2nd delete) directory [" + dir + "]", false, true);
			FileUtilitiesCommon.deleteDir(dir, true, false);
		} catch (final SecurityException se) {
			throw new Exception("PU.migrateInstructionsToOSX : impossible to move (2nd delete) directory [" + dir + "]" + se.toString());
		}
	}

    /**
     * Runs the whole upgrade in order: dialog setup, cleanUpgradeDir, Mac path migration, backup,
     * executeUpgradeInstructions and deleteInstructionFile. Any Throwable in that block is logged
     * and shown to the user, the dialog is closed, leftovers are cleaned and false is returned. On
     * success a final dialog is shown and the process ends through exit, so a successful call does
     * not return to the caller.
     */
    public boolean doUpgrade() throws RemoteException, Exception {
    	String clientVersion = null;
    	String upgradeTitle = null;
    	String globalName = null;
    	try {
    		logUpgrade("PU.doUpgrade: "+LOG_DESIGN_L2+" performing upgrade "+(externalCall? "(ExternalCall)" : "(InternalCall)")
    				+", instructionFileName = ["+instructionFileName+"]", true, true);
    		// Null when no well-formed UPGRADE_TITLE line ends the list; the title and dialogs
    		// then simply omit it.
    		upgradeTitle = extractUpgradeTitleFromInstructions(instructions, true);
    		// Dialogs need an owner frame, so an empty one is created when the application has no
    		// reference frame.
    		Frame refFrame = thisLorratecApplicationCommon.getReferenceFrame();
    		if (refFrame == null) {
    			refFrame = new Frame();
    		}
    		refFrame.toFront();
    		globalName	 = thisLorratecApplicationCommon.getProperties("globalName");
    		String titleDialog = "Lorratec - Upgrade";
    		String titleTask = LanguageCommon.translate("Upgrade")
    				+ (globalName != null && !globalName.isEmpty() ? " ("+globalName+") " : "")
    				+ (upgradeTitle != null ? " ["+upgradeTitle+"]" : "")
    				+ "                                                          ";
    		// Progress runs from 0 to 100; the stages jump it to 20 (cleaning), 40 (backup) and
    		// 60-100 (instructions).
    		progressModel = new UpgradeProgressDialog.SimpleProgressModel(0, 0, 100);
    		progressDialog = new UpgradeProgressDialog(refFrame, progressModel, titleDialog, titleTask);
    		progressModel.setMessage(StringUtilities.formatMessage(
    				LanguageCommon.translate("Performing the upgrade from version  {0}   to version   {1}")+"       ",
    				new Object[]{thisLorratecApplicationCommon.getProperties("version"), targetVersion}));

    		// Uses the same parsing as getTargetVersionFromInstructionFileName but keeps the first
    		// version: "ent_upgrade_8.12_8.12.7.tmu" gives "8.12".
    		int i = instructionFileName.indexOf("_upgrade_");
    		int j = instructionFileName.indexOf("_", i+9);
    		clientVersion = instructionFileName.substring(i+9, j);
    		String msgProgress = StringUtilities.formatMessage(LanguageCommon.translate("Upgrading from version {0} to {1}."),
    				new String[]{clientVersion, targetVersion});
    		
    		if (!consoleLog) {
    			thisLorratecApplicationCommon.setInfo(msgProgress);
    		}
    		logUpgrade("PU.doUpgrade: "+LOG_DESIGN_L2+" "+msgProgress, true, true);

    		// The order matters: old version folders are removed first, Mac paths are rewritten
    		// before the backup plans its files, originals are saved before any instruction
    		// changes them, and the instruction file is deleted only after every instruction
    		// succeeded.
    		cleanUpgradeDir();
			if (thisLorratecApplicationCommon.isMacOsX()) {
				logUpgradeDebug("PU.backup: adapting the instructions to suit OSX installation", true, true);
				migrateInstructionsToOSX();
			}
    		backup();
    		executeUpgradeInstructions();
    		
    		logUpgrade("PU.doUpgrade: "+LOG_DESIGN_L3+" deleting upgrade instructions file", true, false);
    		deleteInstructionFile();

    		// Both progress lines are forced to 100 and cleared once everything has run.
    		if (control != null) {
    			control.setControlerProgress(100, 1);
    			control.setControlerInfoLine("", 1);
    			control.setControlerInfoLine("", 2);
    			control.setControlerProgress(100, 2);
    		}
    		if (!consoleLog) {
    			thisLorratecApplicationCommon.setInfo(StringUtilities.formatMessage(LanguageCommon.translate("Upgrade to {0} correctly done."),
    					new String[]{targetVersion}));
    		}
    		logUpgrade("PU.doUpgrade: upgrade to "+targetVersion+" correctly done.",true, true);
    		
    	} catch(Throwable t) {
    		
			// Only an IllegalArgumentException, thrown for a malformed instruction, renames the
			// instruction file to "<name>.bad" in the lists folder; other failures leave it as it
			// is.
			if (t instanceof IllegalArgumentException) {
				// illegal instruction in the instruction file ==> set it aside as ".bad"
				try {
					logUpgradeError("PU.doUpgrade: illegal instruction in upgradeInstructionFile ==> deleting it ["+instructionFileName+"]", false, true);
					String upgradeFilePath = getUpgradeFilePath();
					FileUtilitiesCommon.moveFile(new File(upgradeFilePath, instructionFileName), new File(upgradeFilePath, instructionFileName+".bad"));
				} catch(Exception e) {
					logUpgradeError("PU.doUpgrade: impossible to delete the instruction file ["+instructionFileName+"],", e, false, true);
				}
			}

    		logUpgradeError("PU.doUpgrade: during local upgrade",t, false, true);

            // Whether the installation is read-only is guessed from the error text: "Access is
            // denied", "unable to mkdir", or the "Impossible to unzip" message thrown by
            // InstructionUnzip.perform.
            boolean isProbablyReadOnly = false;
            if (t.toString().contains("Access is denied") || 
				t.toString().contains("unable to mkdir")  ||
				t.toString().contains("Impossible to unzip"))
            	isProbablyReadOnly = true;
			logUpgradeError("PU.doUpgrade: probably read only = "+isProbablyReadOnly+", because t.toString=["
					+ t.toString()+"]", false, true);
    		logUpgradeError("PU.doUpgrade: during local upgrade (see logfile for full details)",t, true, false);
            // The dialog shows the raw exception message unless the read-only guess matched, in
            // which case a write-access hint replaces it.
            lorratec.util.LorratecDialogCommon.dialog(LanguageCommon.translate("Automatic upgrade"), 
            		LanguageCommon.translate("There is a problem in the Automatic Upgrade System.")+
            				 (isProbablyReadOnly ? 
            				 "\nYou have probably no write access on some of your Lorratec directories.\n" :
            				 "\n    ["+ t.getMessage()+"]\n")+
            				 LanguageCommon.translate("Try to connect and upgrade again."), LanguageCommon.translate("OK"), null, null, lorratec.util.LorratecDialogCommon.ICON_ERROR);
            if (progressDialog != null) {
            	progressDialog.close();
            }
            // The upgrade folder is cleaned and the instruction list deleted even after a failure,
            // subject to doCleanUpgradeDir.
            cleanUpgradeDir();
            deleteInstructionFile(); // delete the instruction list;
            return false;
    	}
    	try {
    		String restartCommandLine = null;

    		String msgProgress = LanguageCommon.translate("The upgrade is correctly finished.");
			// progressModel is always set by this point, since it is created early in the first
			// try block.
			progressModel.setMessage(msgProgress);
			logUpgrade("PU.main: "+LOG_DESIGN_L2+" "+msgProgress, true, true);
			progressModel.setValue(progressModel.getMaximum());
    		
    		LorratecDialogCommon.dialog(globalName+" : "+LanguageCommon.translate("Upgrade finished"),
    				LanguageCommon.translate("The upgrade is correctly finished.")+"\n"+
    				LanguageCommon.translate("Old version")+" = "+globalName+" - "+clientVersion+", "+
    				LanguageCommon.translate("New version")+" = "+globalName+" - "+targetVersion+"\n"+
    				(upgradeTitle != null ? "["+upgradeTitle+"]\n" : "")+
    				(restartCommandLine == null ? LanguageCommon.translate("You must now restart the application") : LanguageCommon.translate("The application will restart automatically.")),
    				LanguageCommon.translate("Exit"), null, thisLorratecApplicationCommon.getReferenceFrame(), LorratecDialogCommon.ICON_INFORMATION);
    		if (progressDialog != null) {
    			progressDialog.close();
    		}

    		if (restartCommandLine != null) {
    			String[] shellExecuteFinal = prepareShellExecute(restartCommandLine, null);
    			if (shellExecuteFinal != null) {
    				logUpgradeDebug(detailShellExecuteFinal(shellExecuteFinal), false, true);
    				try {
    					Process p = Runtime.getRuntime().exec(shellExecuteFinal);
    					p.waitFor();
    					logUpgrade("PU.doUpgrade: restart command [" + restartCommandLine + "] performed", false, true);
    				} catch (InterruptedException | IOException e) {
    					logUpgradeError("PU.doUpgrade: restart command [" + restartCommandLine + "] failed" + e, true, true);
    				}
    			} else {
    				logUpgradeError("PU.doUpgrade: preparing shell cmd [" + restartCommandLine + "] failed", false, true);
    			}
    		}
    		exit(ExitCode.DEFAULT.getExitCode());
    	} catch(Exception | Error e) {
    		logUpgradeError("PU.doUpgrade: error in stopping entity ==> suicide ",e, true, true);
    		Thread.sleep(3000);
    		exit(ExitCode.PERFORMUPGRADE_ERROR_IN_STOPPING_ENTITY
					.getExitCode());

    	}    	
		return true;
    	
    }
    // #############################################################################################################

    private void deleteInstructionFile() throws Exception {
        if (!doCleanUpgradeDir)
            return;
        String upgradeDir = thisLorratecApplicationCommon.getProperties("localUpgradePath");
        if (upgradeDir.compareTo("") == 0) {
            upgradeDir = thisLorratecApplicationCommon.getProperties("prgPath") + File.separator + "upgrade";
        }
        
        File f = new File(instructionFileName);
        logUpgrade("PU.deleteInstructionFile: cleaning ["+f+"]", true, true);
        if (!f.isFile())
            f = new File(upgradeDir + File.separator + "lists" + File.separator + instructionFileName);
        if (!f.delete()) {
            throw new Exception("PU.deleteInstructionFile : can't delete [" + instructionFileName + "]");
        }
    }

    // #############################################################################################################

    private static void logUpgrade(String msg, boolean toConsoleTerminal, boolean toConsoleLogfile) {
    	if (!externalCall) {
    		UPGRADE_LOGGER.info(msg);
    		return;
    	}
    	if (doTraceUpgrade) {
    		if (toConsoleTerminal & consoleLog) {
    			stdout.println("INFO: "+msg);
    		}
    		if (toConsoleLogfile) {
    			System_Out_Display_Upgrade.addSaveMsg(msg);
    		}
    	}
    }

    /**
     * For internal calls the logger is used only when its error level is enabled; otherwise the
     * message falls through to the terminal and buffer path below.
     */
    private static void logUpgradeError(String msg, boolean toConsoleTerminal, boolean toConsoleLogfile) {
    	if (!externalCall && UPGRADE_LOGGER.isErrorEnabled()) {
    		UPGRADE_LOGGER.error(msg);
    		return;
    	}
    	if (doTraceUpgrade) {
    		if (toConsoleTerminal & consoleLog) {
    			stdout.println("INFO: "+msg);
    		}
    		if (toConsoleLogfile) {
    			System_Out_Display_Upgrade.addSaveError(msg);
    		}
    	}
    }

    /**
     * The terminal path prints the message and full stack trace to the saved error stream, and the
     * buffered copy keeps the throwable alongside the message.
     */
    private static void logUpgradeError(String msg, Throwable t, boolean toConsoleTerminal, boolean toConsoleLogfile) {
    	if (!externalCall && UPGRADE_LOGGER.isErrorEnabled()) {
    		UPGRADE_LOGGER.error(msg, t);
    		return;
    	}
    	if (doTraceUpgrade) {
    		if (toConsoleTerminal & consoleLog) {
    			stderr.println("ERROR: "+msg);
        		t.printStackTrace(stderr);
    		}
       		if (toConsoleLogfile) {
       			System_Out_Display_Upgrade.addSaveError(t, msg);
       		}
    	}
    }

    /**
     * The same routing as logUpgrade, with a "DEBUG: " prefix on both the terminal and the
     * buffered copy.
     */
    private static void logUpgradeDebug(String msg, boolean toConsoleTerminal, boolean toConsoleLogfile) {
    	if (!externalCall && UPGRADE_LOGGER.isDebugEnabled()) {
    		UPGRADE_LOGGER.debug(msg);
    		return;
    	}
    	if (doTraceUpgrade) {
    		if (toConsoleTerminal & consoleLog) {
    			stdout.println("DEBUG: "+msg);
    		}
    		if (toConsoleLogfile) {
    			System_Out_Display_Upgrade.addSaveMsg("DEBUG: "+msg);
    		}
    	}
    }

    /**
     * The throwable is printed in full to the terminal but only its toString() goes into the
     * buffered message.
     */
    private static void logUpgradeDebug(String msg, Throwable t, boolean toConsoleTerminal, boolean toConsoleLogfile) {
    	if (!externalCall && UPGRADE_LOGGER.isDebugEnabled()) {
    		UPGRADE_LOGGER.debug(msg, t);
    		return;
    	}
    	if (toConsoleTerminal & consoleLog) {
    		stdout.println("DEBUG: "+msg);
    		t.printStackTrace(stdout);
    	}
    	if (toConsoleLogfile) {
    		System_Out_Display_Upgrade.addSaveMsg("DEBUG: "+msg+", [" +t+"]");
    	}
    }

	/**
	 * Returns the quoted text of the last UPGRADE_TITLE line, or null. Each title line is a
	 * numbered step, and a line without a complete pair of quotes is recorded as an error. If the
	 * last step is malformed the result is null even when an earlier title parsed. Titles "A" then
	 * "B" give "B", but "A" followed by an unterminated "B give null.
	 */
	public static String extractUpgradeTitleFromInstructions(Vector<String> instructions, boolean toConsoleLogfile) {
		String latestTitle = null;
		int upgradeStep = 0;
		List<Integer> foundErrorInSteps = new ArrayList<>();
		if (instructions != null && !instructions.isEmpty()) {
			for (String instr : instructions) {
				if (instr.startsWith("UPGRADE_TITLE ")) {
					upgradeStep++;
					int i,j = 0;
					boolean foundConfigError = false;
					i = instr.indexOf("\"");
					// A quote in the last position leaves no room for a closing quote and is
					// treated as malformed.
					if (i != -1 && i != instr.length()-1) {
						j = instr.indexOf("\"", i+1);
						if (j == -1) {
							foundConfigError = true;
						}
					} else {
						foundConfigError = true;
					}
					if (!foundConfigError) {
						latestTitle = instr.substring(i+1, j);
					} else {
						foundErrorInSteps.add(upgradeStep);
					}
				}
			}
		}

		// The lambda below needs an effectively final copy of the step count.
		final int lastStep = upgradeStep;

		if (!foundErrorInSteps.isEmpty()) {
			foundErrorInSteps.forEach(step -> {
				boolean isLastStep = step == lastStep;
				logUpgradeError("PU.main: extracting the upgrade title found an error in upgrade instruction step #"+ step
						+(isLastStep ? " which is the last" : ""), true, toConsoleLogfile);
			});
		}

		if (foundErrorInSteps.contains(lastStep) && latestTitle != null) {
			logUpgradeError("PU.main: extracted  upgrade title '"+latestTitle+"' is not associated with the latest (#"+lastStep+") step", true, toConsoleLogfile);
			latestTitle = null;
		}

		return latestTitle;
	}
	// backup the current files and directories touched by the upgrade instructions
	private void backup() throws Exception {
		// Backup occupies the 40% mark of the overall progress, between cleaning (20) and
		// execution (60).
		final int PROGRESS_MAIN_INDEX = 40;
		int i=0;
		String      instruction = null;
		Vector      positionInString = null;
		String      filePathName = null, parameter;
		Vector<File>       files = new Vector<File>();
		boolean     conditionalSectionAppliesToMe;
		File        f            = null;
		boolean     found;
		String      destination;

		// Fetched only when not set yet, so a control supplied earlier is kept.
		if (control == null) control = thisLorratecApplicationCommon.getReferenceControlable();
		if (control != null) {
			control.setControlerProgress(PROGRESS_MAIN_INDEX, 1);
			control.setControlerInfoLine(LanguageCommon.translate("Automatic upgrading")+" ...", 1);
			control.setControlerInfoLine(LanguageCommon.translate("Backuping current files")+" ... ", 2);
		}
		if (! consoleLog){
			thisLorratecApplicationCommon.setInfo(LanguageCommon.translate("Automatic upgrading")+" ... "+LanguageCommon.translate("Backuping current files")+" ... 0 %");
		}
		if(progressModel != null){
			progressModel.setMessage(LanguageCommon.translate("Automatic upgrading")+" ... "+LanguageCommon.translate("Backuping current files"));
			progressModel.setValue(PROGRESS_MAIN_INDEX);
		}

		logUpgrade("PU.backup: "+LOG_DESIGN_L2+" backuping",true,true);
		String macOSX_BackupFolder = ""; 
		if(thisLorratecApplicationCommon.isMacOsX()){
			macOSX_BackupFolder = File.separator + "Contents" + File.separator + "Resources";
			logUpgradeDebug("PU.backup: backuping an OSX installation", true, true);
		}
		
		// FIRST READ THE INSTRUCTION AND BUILD THE LIST UP
		logUpgrade("PU.backup: "+LOG_DESIGN_L3+" planning files",true,true);
		for (int instr=0; instr < instructions.size(); instr++) {
			instruction = instructions.elementAt(instr).trim();
			conditionalSectionAppliesToMe = true;
			// instr is set to the index of the matching END_OF_CONDITIONAL_SECTION and the loop
			// increment then steps past it, skipping the whole section.
			if (instruction.startsWith("CONDITIONAL_SECTION ")) {
				conditionalSectionAppliesToMe = checkUpgradeCondition(instruction);
				if (!conditionalSectionAppliesToMe) {
					int endOfCondition = findPositionOfEndOfCondition(this.instructions, instr);
					instr = endOfCondition;
					continue;
				}
			}
			// File additions, deletions and every CFG_ command back up their target file(s), since
			// each of them rewrites or removes that file.
			if ( instruction.startsWith("FILE_ADD ") ||
					instruction.startsWith("FILE_DEL ") ||
					instruction.startsWith("CFG_")
			) {
				positionInString = new Vector<Integer>();
				filePathName = extractFilePath( instruction, positionInString );
				if (filePathName == null) throw new IllegalArgumentException("PU.backup : instruction ["+instruction+"] is not valid");
				// Wildcards in the path are resolved here against prgPath, so one instruction can
				// plan several files.
				List<File> matchingDestinationFiles = getMatchingDestinationFiles(thisLorratecApplicationCommon.getProperties("prgPath")+File.separator+expandPath(filePathName));
				// Any name ending in "zip" is skipped, as zip files are temporary.
				if (filePathName.endsWith("zip")) {
					logUpgrade("PU.backup: skipping backup of file ["+filePathName+"], ZIP files are only temporary files",true,true);
					continue;
				}
				parameter = null;
				// An optional second quoted argument follows the path: the closing quote of the
				// path is at positionInString[1], +2 skips it and one space. With FILE_DEL
				// "a/b.txt" "no_backup", the path's closing quote is at 17 and the parameter
				// starts at 19. The length test requires at least two characters after the closing
				// quote.
				if (instruction.length() > ((Integer)positionInString.elementAt(1)).intValue()+3) {
					try {
						parameter = extractFilePath(instruction.substring(((Integer)positionInString.elementAt(1)).intValue()+2),null);
					}
					catch (IndexOutOfBoundsException e){}
				}
				if ("no_backup".equalsIgnoreCase(parameter)) {
					logUpgrade("PU.backup: skipping backup of file ["+filePathName+"]",true,true);
					continue;
				}

				logUpgrade("PU.backup: planning mapping ["+filePathName+"] ==> ["+matchingDestinationFiles+"]",false,true);
				for (File file: matchingDestinationFiles) {
					found = false;
					// Only the sources at even indexes are compared, stepping by 2, so the same
					// file named by several instructions is backed up once.
					for (i=0; (i<files.size())&&(!found); i+=2) if (file.equals(files.elementAt(i))) found = true;
					if(!found){
						files.addElement(file);
						destination = FileUtilitiesCommon.computeRelativePath(file, new File(thisLorratecApplicationCommon.getProperties("prgPath")));
						files.addElement(new File(thisLorratecApplicationCommon.getProperties("localUpgradePath")+File.separator+"backup"+macOSX_BackupFolder,destination) );
						logUpgradeDebug("PU.backup: planning mapped file ["+file+"]",false,true);
					}
				}
			}
		}

		logUpgrade("PU.backup: "+LOG_DESIGN_L3+" mapped files planned (see logfile for full details)",true,false);
		logUpgrade("PU.backup: "+LOG_DESIGN_L3+" backuping planned files",true,true);
		// NOW DO THE BACKUP
		for (i=0; i<files.size(); i+=2) {
			// For files, the parent of the backup target is created; the copy itself creates the
			// file.
			f = files.elementAt(i+1).getParentFile();
			try {if (! f.exists()) f.mkdirs();}catch (SecurityException se) {throw new Exception("PU.backup ("+f+") : not allowed to create the directory");}
			try {
				f = files.elementAt(i);
				// A planned source that does not exist is only logged, since a FILE_ADD may
				// introduce a file that was never there.
				if(f.exists()){
					logUpgrade("PU.backup: backuping file ["+f+"] to ["+files.elementAt(i+1)+"]",false,true);
					FileUtilitiesCommon.copyFile(f.toString(),files.elementAt(i+1).toString());
				}
				else {
					logUpgradeError("PU.backup: file ["+f+"] not found", false,true);
				}
			}
			catch (Exception e) {throw new Exception("PU.backup : exception in backup files"+e.toString());}
			if (control != null) {
				control.setControlerProgress(PROGRESS_MAIN_INDEX, 1);
				control.setControlerInfoLine(LanguageCommon.translate("Automatic upgrading")+" ...", 1);
				control.setControlerInfoLine(LanguageCommon.translate("Backuping current files")+" ... ", 2);
				// The progress counts finished pairs: with 3 files (6 entries), i=0 gives
				// 2*100/6=33, i=2 gives 66 and i=4 gives 100.
				control.setControlerProgress((i+2)*100/files.size(),2);
			}else{
				int progressPercent = ((i+2)*100/files.size());
				String msgProgress = LanguageCommon.translate("Automatic upgrading")+" ... "+LanguageCommon.translate("Backuping current files")+" ... "+progressPercent+" %"; 
				if ( ! consoleLog) thisLorratecApplicationCommon.setInfo(msgProgress);
			}
			if(progressModel != null){
				progressModel.setMessage(LanguageCommon.translate("Automatic upgrading")+" ... "+LanguageCommon.translate("Backuping current files")+" : "+(int)(((float)(i+2)/files.size())*100.0)+"%");
				progressModel.setValue(PROGRESS_MAIN_INDEX);
			}
		}
		logUpgrade("PU.backup: "+LOG_DESIGN_L3+" planned files backuped (see logfile for full details)",true,false);

		// CLEAN-UP AND PREPARE THE NEXT ROUND (Directories)
		files.removeAllElements();

		logUpgrade("PU.backup: "+LOG_DESIGN_L3+" planning dirs",true,true);
		// FIRST READ THE INSTRUCTIONs AND BUILD THE LIST UP
		for (int instr=0; instr < instructions.size(); instr++) {
			instruction = instructions.elementAt(instr).trim();
			conditionalSectionAppliesToMe = true;
			if (instruction.startsWith("CONDITIONAL_SECTION ")) {
				conditionalSectionAppliesToMe = checkUpgradeCondition(instruction);
				if (!conditionalSectionAppliesToMe) {
					int endOfCondition = findPositionOfEndOfCondition(this.instructions, instr);
					instr = endOfCondition;
					continue;
				}
			}
			// Only directory deletions need a directory backup; DIR_ADD, DIR_REN and DIR_MOV are
			// not backed up here.
			if ( instruction.startsWith("DIR_DEL ") ) {
				positionInString = new Vector<Integer>();
				filePathName = extractFilePath( instruction, positionInString );
				if (filePathName == null) throw new IllegalArgumentException("PU.backup : instruction ["+instruction+"] is not valid");
				f = new File(thisLorratecApplicationCommon.getProperties("prgPath"), expandPath(filePathName));
				// A directory whose own name is "temp" is never backed up.
				if (f.getName().equals("temp")) {
					logUpgrade("PU.backup: skipping backup of directory ["+filePathName+"], this is a temp directory",true,true);
					continue;
				}
				parameter = null;
				if (instruction.length() > ((Integer)positionInString.elementAt(1)).intValue()+3) {
					try {
						parameter = extractFilePath(instruction.substring(((Integer)positionInString.elementAt(1)).intValue()+2),null);
					}
					catch (IndexOutOfBoundsException e){}
				}
				if ("no_backup".equalsIgnoreCase(parameter)) {
					logUpgrade("PU.backup: skipping backup of dir ["+filePathName+"]",true,true);
					continue;
				}

				found = false;
				for (i=0; (i<files.size())&&(!found); i+=2) if (f.equals(files.elementAt(i))) found = true;
				if(!found){
					files.addElement(f);
					files.addElement(new File(thisLorratecApplicationCommon.getProperties("localUpgradePath")+File.separator+"backup"+macOSX_BackupFolder,FileUtilitiesCommon.computeRelativePath(f, new File(thisLorratecApplicationCommon.getProperties("prgPath")))) );
					logUpgradeDebug("PU.backup: planning dir ["+f+"]",false,true);
				}
			}
		}

		logUpgrade("PU.backup: "+LOG_DESIGN_L3+" dirs planned (see logfile for full details)",true,false);
		logUpgrade("PU.backup: "+LOG_DESIGN_L3+" backuping planned dirs",true,true);
		// NOW DO THE BACKUP (Dir)
		if (control != null) {
			control.setControlerProgress(PROGRESS_MAIN_INDEX, 1);
			control.setControlerInfoLine(LanguageCommon.translate("Automatic upgrading")+" ...", 1);
			control.setControlerInfoLine(LanguageCommon.translate("Backuping current directories")+" ... ", 2);
			control.setControlerProgress(0,2);
		} else if (! consoleLog) thisLorratecApplicationCommon.setInfo(LanguageCommon.translate("Automatic upgrading")+" ... "+LanguageCommon.translate("Backuping current directories")+" ... 0 %");

		for (i=0; i<files.size(); i+=2) {
			// For directories the backup target itself is created, then the whole tree is copied
			// into it.
			f = files.elementAt(i+1);
			try {if (! f.exists()) f.mkdirs();}
			catch (SecurityException se) {throw new Exception("PU.backup ("+filePathName+") : not allowed to create the directory");}
			try {
				f = files.elementAt(i);
				if(f.exists()){
					logUpgrade("PU.backup: backuping dir ["+f+"] to ["+files.elementAt(i+1)+"]", false,true);
					FileUtilitiesCommon.copyDir(f.toString(),files.elementAt(i+1).toString(), true);
				}
				else {
					logUpgradeError("PU.backup: dir ["+f+"] not found", false,true);
				}
			}
			catch (Exception e) {throw new Exception("PU.backup : exception in backup dir"+e.toString());}
			if (control != null) {
				control.setControlerProgress(PROGRESS_MAIN_INDEX, 1);
				control.setControlerInfoLine(LanguageCommon.translate("Automatic upgrading")+" ...", 1);
				control.setControlerInfoLine(LanguageCommon.translate("Backuping current directories")+" ... ", 2);
				control.setControlerProgress((i+2)*100/files.size(),2);
			} else {
				if (! consoleLog) thisLorratecApplicationCommon.setInfo(LanguageCommon.translate("Automatic upgrading")+" ... "+LanguageCommon.translate("Backuping current directories")+" ... "+(((i+2)*100)/files.size())+" %");
			}
			if(progressModel != null){
				progressModel.setMessage(LanguageCommon.translate("Automatic upgrading")+" ... "+LanguageCommon.translate("Backuping current directories")+" : "+(int)(((float)i/files.size())*100.0)+"%");
				progressModel.setValue(PROGRESS_MAIN_INDEX);
			}
		}

		logUpgrade("PU.backup: "+LOG_DESIGN_L3+" planned dirs backuped (see logfile for full details)",true,false);
		logUpgrade("PU.backup: "+LOG_DESIGN_L2+" backuping done",true,true );

	}

	/**
	 * Scans forward from the CONDITIONAL_SECTION's own index and stops at the first line starting
	 * with END_OF_CONDITIONAL_SECTION, so sections do not nest. With the condition at 5 and the
	 * end marker at 9, it returns 9 and a caller that sets its loop index to 9 resumes at 10.
	 * Without an end marker it returns the list size, which ends the caller's loop, so the rest of
	 * the list is skipped.
	 */
	private static int findPositionOfEndOfCondition(Vector<String> instructionsVector, int positionOfTheCondition) {
		Vector<String> skippedInstructions = new Vector<String>();
		for( int i=positionOfTheCondition; i<instructionsVector.size(); i++ ) {
			String instruction = instructionsVector.elementAt(i);
			if( instruction.startsWith("END_OF_CONDITIONAL_SECTION") ) {
				logUpgradeDebug( "PU.findPositionOfEndOfCondition("+instructionsVector.elementAt(positionOfTheCondition)+"): condition starts at line "+positionOfTheCondition+" and ends at line "+i+", skipping instructions "+skippedInstructions,false,true);
				return i;
			}
			skippedInstructions.addElement(instruction);
		}

		logUpgradeError( "PU.findPositionOfEndOfCondition: condition starts at line "+positionOfTheCondition+" and doesn't end",true,true );
		return instructionsVector.size();
	}

	/**
	 * Evaluates a CONDITIONAL_SECTION line against the current application properties. EQUALS and
	 * DOESNT_EQUAL compare the required value with the property value, so a missing property never
	 * EQUALS anything. CONTAINS and DOESNT_CONTAIN treat a missing property as containing nothing,
	 * and EXISTS and DOESNT_EXIST look only at whether the property is defined. Any parsing error
	 * is logged and yields false, so a malformed section is skipped rather than run.
	 */
	static boolean checkUpgradeCondition(String instruction) {
		try {
			Vector<String> test = parseUpgradeAndvalidateCondition(instruction);
			String variable = test.firstElement();
			String condition = test.elementAt(1);
			String value = null;
			String targetValue = test.elementAt(2);
			// The property value is only read for the comparison tests; the EXISTS forms carry a
			// null target value.
			if (targetValue != null)
				value = thisLorratecApplicationCommon.getProperties(variable);
			boolean result = false;
			if ( "EQUALS".equals(condition) )
				result = targetValue.equals(value);
			else if ( "DOESNT_EQUAL".equals(condition) )
				result = !(targetValue.equals(value));
			else if ( "CONTAINS".equals(condition) )
				result = (value != null && value.contains(targetValue));
			else if ( "DOESNT_CONTAIN".equals(condition) )
				result = !(value != null && value.contains(targetValue));
			else if ( "EXISTS".equals(condition) ) {
				result = thisLorratecApplicationCommon.isPropertyDefined(variable);
			} else if ( "DOESNT_EXIST".equals(condition) ) {
				result = !(thisLorratecApplicationCommon.isPropertyDefined(variable));
			}
			logUpgrade( "PU.checkupgradeCondition: variable = ["+variable+"], condition = ["+condition+"], value in ttA.props = ["+value+"] (defined = "+thisLorratecApplicationCommon.isPropertyDefined(variable)+"), targetValue = ["+targetValue+"] ==> "+result,false,true );
			return result;
		}
		catch (Throwable t) {
			logUpgradeError( "PU.checkupgradeCondition: checking instruction ["+instruction+"]", t, true,true );
			return false;
		}
	}

	/**
	 * Parses CONDITIONAL_SECTION "variable" "TEST" "value" into a three-element vector with the
	 * test upper-cased. CONDITIONAL_SECTION "os.name" "contains" "Mac" gives ["os.name",
	 * "CONTAINS", "Mac"]. EXISTS and DOESNT_EXIST return null as the third element and need no
	 * value. The four comparison tests throw IllegalArgumentException when the value is missing,
	 * and any other test name throws too.
	 */
	public static Vector<String> parseUpgradeAndvalidateCondition(String instruction) throws IllegalArgumentException {
		Vector<Integer> positionOfVariable = new Vector<Integer>();
		String variable = extractFilePath(instruction, positionOfVariable);
		if (variable == null)
			throw new IllegalArgumentException("UPGRADE CONDITION ["+instruction+"]: syntax error: no variable correctly defined");

		Vector<Integer> positionOfTest = new Vector<Integer>();
		// The second argument is searched in the text after the variable's closing quote and one
		// space; its positions are therefore relative to that substring.
		String condition = extractFilePath(instruction.substring(positionOfVariable.elementAt(1)+2), positionOfTest);
		if (condition == null)
			throw new IllegalArgumentException("UPGRADE CONDITION ["+instruction+"]: syntax error: no condition correctly defined");
		condition = condition.toUpperCase().trim();
		String value = null;
		// The value starts after both closing quotes plus two separating spaces: variable close +
		// test close (relative) + 4. For CONDITIONAL_SECTION "v" "EXISTS", variable close is 22
		// and test close is 7, so startPos is 33.
		int startPos = (positionOfVariable.elementAt(1) + positionOfTest.elementAt(1) + 4);
		if (startPos < instruction.length())
			value = extractFilePath(instruction.substring(startPos), null);
		if (!(   "EQUALS".equals(condition)
				|| "DOESNT_EQUAL".equals(condition)
				|| "CONTAINS".equals(condition)
				|| "DOESNT_CONTAIN".equals(condition) )) {
			if ("EXISTS".equals(condition)  ||  "DOESNT_EXIST".equals(condition))
				return VectorUtilities.toVector(new String[] { variable, condition, null });
			throw new IllegalArgumentException("UPGRADE CONDITION ["+instruction+"]: "+condition+" is not a valid condition (EQUALS/DOESNT_EQUAL/CONTAINS/DOESNT_CONTAIN/EXISTS/DOESNT_EXIST)");
		}
		if (value != null)
			return VectorUtilities.toVector( new String[] { variable, condition, value } );
		throw new IllegalArgumentException("UPGRADE CONDITION ["+instruction+"]: "+condition+" condition requires a value");
	}

	/**
	 * Returns the text between the first pair of unescaped double quotes, turning \" inside it
	 * into ", or null when there is no such pair or any error occurs. When a vector is given, it
	 * receives the index of the first character inside the quotes and the index of the closing
	 * quote. FILE_DEL "a/b.txt" "no_backup" gives "a/b.txt" and adds 10 and 17. Callers take
	 * substring(closing index + 2) to reach the next quoted argument, which assumes exactly one
	 * space between arguments.
	 */
	static String extractFilePath(String inString, Vector<Integer> positionOfStringFound ) {
		int     i,j;
		try {
			i=-2;
			int searchFrom = 0;
			// skip escaped doublequotes before the opening one
			while (i==-2) {
				i = inString.indexOf("\"", searchFrom);
				// A quote preceded by a backslash is not a delimiter, so the search restarts just
				// after it.
				if ((i>0)&&(inString.substring(i-1,i).equals("\\"))) {
					searchFrom = i+1;
					i = -2;
				}
			}
			// No opening quote at all means no argument.
			if (i==-1) return null;

			j=-2;
			int startPos = i+1;
			// escaped doublequotes inside upgrade-instructions
			while (j==-2) {
				j = inString.indexOf("\"", startPos);
				if ((j>0)&&(inString.substring(j-1,j).equals("\\"))) {
					startPos = j+1;
					j = -2;
				}
			}
			// An opening quote without a closing one is also treated as no argument.
			if (j==-1) return null;

			if (positionOfStringFound != null) {
				positionOfStringFound.addElement(i+1);
				positionOfStringFound.addElement(j);
			}

			return StringUtilities.replace(inString.substring(i+1, j),"\\\"","\"");
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Expands the given upgrade path for the local installation, using the globalName property.
	 * @param inString to parse
	 * @return evaluated string
	 */
	static String expandPath(String inString) throws UpgradeFailedException{
		return expandPathInternal(inString, thisLorratecApplicationCommon.getRoughProperties("globalName"), true);
	}
	/**
	 * Expand the flags $B, $E, etc. used in any XML file like upgradeList or miscellaneous files.
	 *
	 * @param inString the string containing the flags $B, $E , etc.
	 * @param globalName the entity name used for $N and for the non-local forms of $B, $H, $I and $P
	 * @param expandForLocal <code>true</code> to resolve $B, $H, $I and $P from the local properties
	 * @return the string wiithout any dollar flags or <code>null</code> if inString was <code>null</code>.
	 */
	public static String expandPathInternal(String inString, String globalName, boolean expandForLocal) throws UpgradeFailedException
	{
		logUpgradeDebug("PU.expandPath : inString = [" + inString + "]", false, true);
		if (inString == null)
		{
			return null;
		}

		String tempString, letter;
		int pos, oldPos = 0;

		// A string without any $ is returned as the same object.
		pos = inString.indexOf("$");
		if (pos == -1)
		{
			return inString; // contains no dollar
		}
		//else: contains at least one dollar
		tempString = "";
		for (; pos != -1; pos = inString.indexOf("$", oldPos))
		{
			logUpgradeDebug("PU.expandPath : pos = " + pos, false, true);
			tempString += inString.substring(oldPos, pos);
			// The flag letter is the character after the $; a $ as the very last character makes
			// this substring throw StringIndexOutOfBoundsException instead of
			// UpgradeFailedException.
			letter = inString.substring(pos + 1, pos + 2);
			switch (letter)
			{
				case "B":
					if (expandForLocal)
					{
						tempString += thisLorratecApplicationCommon.getRoughProperties("localBasePath");
						// The check looks at the whole accumulated result, so it fires only when
						// the flag opens the string and the property gives an empty string; the
						// upgrade then stops with UpgradeFailedException.
						if (tempString.equals(""))
						{
							String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localBasePath' property not defined) ! Stopping the upgrade.";
							logUpgradeDebug(logMsg, true, true);
							throw new UpgradeFailedException(logMsg);
						}
						else
						{
							logUpgradeDebug("PU.expandPathInternal: $" + letter + " ==> [" + tempString + "]", true, true);
						}
					}
					else
					{
						tempString += "entity/" + globalName;
					}
					break;
				case "E":
					tempString += thisLorratecApplicationCommon.getRoughProperties("localEmPath");
					if (tempString.equals(""))
					{
						String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localEmPath' property not defined, probably upgrading the wrong entity) ! Stopping the upgrade.";
						logUpgradeDebug(logMsg, true, true);
						throw new UpgradeFailedException(logMsg);
					}
					else
					{
						logUpgradeDebug("PU.expandPathInternal: $" + letter + " ==> [" + tempString + "]", true, true);
					}
					break;
				case "H":
					if (expandForLocal)
					{
						tempString += thisLorratecApplicationCommon.getRoughProperties("localHeaderPath");
						if (tempString.equals(""))
						{
							String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localHeaderPath' property not defined, probably upgrading the wrong entity)) ! Stopping the upgrade.";
							logUpgradeDebug(logMsg, true, true);
							throw new UpgradeFailedException(logMsg);
						}
						else
						{
							logUpgradeDebug("PU.expandPathInternal: $" + letter + "==> [" + tempString + "]", true, true);
						}
					}
					else
					{
						tempString += "entity/" + globalName + "/header";
					}
					break;
				case "I":
					if (expandForLocal)
					{
						tempString += thisLorratecApplicationCommon.getRoughProperties("localIconsPath");
						if (tempString.equals(""))
						{
							String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localIconsPath' property not defined, probably upgrading the wrong entity) ! Stopping the upgrade.";
							logUpgradeDebug(logMsg, true, true);
							throw new UpgradeFailedException(logMsg);
						}
						else
						{
							logUpgradeDebug("PU.expandPathInternal: $" + letter + "==> [" + tempString + "]", true, true);
						}
					}
					else
					{
						tempString += "entity/" + globalName + "/icons";
					}
					break;
				case "K":
					// $K: Path for private keys
					tempString += thisLorratecApplicationCommon.getRoughProperties("privateKeyPath");
					if (tempString.equals(""))
					{
						String logMsg = "PU.expandPathInternal: $" + letter + " not found ('privateKeyPath' property not defined, probably upgrading the wrong entity) ! Stopping the upgrade.";
						logUpgradeDebug(logMsg, true, true);
						throw new UpgradeFailedException(logMsg);
					}
					else
					{
						logUpgradeDebug("PU.expandPathInternal: $" + letter + "==> [" + tempString + "]", true, true);
					}
					break;
				case "M":
					tempString += thisLorratecApplicationCommon.getRoughProperties("localManualFiles");
					if (tempString.equals(""))
					{
						String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localManualFiles' property not defined, probably upgrading the wrong entity) ! Stopping the upgrade.";
						logUpgradeDebug(logMsg, true, true);
						throw new UpgradeFailedException(logMsg);
					}
					else
					{
						logUpgradeDebug("PU.expandPathInternal: $" + letter + "==> [" + tempString + "]", true, true);
					}
					break;
				case "N":
					tempString += globalName;
					break;
				case "P":
					if (expandForLocal)
					{
						tempString += thisLorratecApplicationCommon.getRoughProperties("localProfilePath");
						if (tempString.equals(""))
						{
							String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localProfilePath' property not defined, probably upgrading the wrong entity) ! Stopping the upgrade.";
							logUpgradeDebug(logMsg, true, true);
							throw new UpgradeFailedException(logMsg);
						}
						else
						{
							logUpgradeDebug("PU.expandPathInternal: $" + letter + "==> [" + tempString + "]", true, true);
						}
					}
					else
					{
						tempString += "entity/" + globalName + "/profile";
					}
					break;
				case "U":
					tempString += thisLorratecApplicationCommon.getRoughProperties("localUpgradePath");
					if (tempString.equals(""))
					{
						String logMsg = "PU.expandPathInternal: $" + letter + " not found ('localProfilePath' property not defined, probably upgrading the wrong entity) ! Stopping the upgrade.";
						logUpgradeDebug(logMsg, true, true);
						throw new UpgradeFailedException(logMsg);
					}
					else
					{
						logUpgradeDebug("PU.expandPathInternal: $" + letter + "==> [" + tempString + "]", true, true);
					}
					break;
				case "D": // Lucene directory
					// The index directory is not among the startup properties, so it is read from
					// the database configuration the first time a $D appears.
					loadDatabaseProperties(); // the Lucene index path is only loaded when a $D flag appears
					tempString += thisLorratecApplicationCommon.getRoughProperties("search.lucene.indexDirectory");
					if (tempString.equals(""))
					{
						String logMsg = "PU.expandPathInternal: $" + letter + " not found (Lucene DB not present, probably upgrading the wrong entity) ! Stopping the upgrade.";
						logUpgradeDebug(logMsg, true, true);
						throw new UpgradeFailedException(logMsg);
					}
					else
					{
						logUpgradeDebug("PU.expandPathInternal: $" + letter + " ==> [" + tempString + "]", true, true);
					}
					break;
				case "$":
					tempString += "$";
					break;
				// Another escaped character
				case "\\":
					tempString += "$\\";
					break;
				default:
					throw new UpgradeFailedException("PU.expandPath: invalid flag [$" + letter + "] in the string [" + inString + "]");
			}
			// Skips the $ and its letter; the next search starts right after them, so the $
			// produced by $$ is not scanned again.
			oldPos = pos + 2;
		}
		tempString += inString.substring(oldPos);
		return tempString;
	}

	/**
	 * Load the Lucene index directory from the database configuration file when it is not yet known.
	 */
	private static void loadDatabaseProperties()
	{
		logUpgrade("PU.loadDatabaseProperties: currently 'search.lucene.indexDirectory' = [" + thisLorratecApplicationCommon.getProperties("search.lucene.indexDirectory") + "]", true, true);
		if (thisLorratecApplicationCommon.getProperties("search.lucene.indexDirectory").length() < 2)
		{
			String configPath = thisLorratecApplicationCommon.getProperties("localSQLConfigPath");
			if (configPath == null || configPath.isEmpty())
			{
				configPath = thisLorratecApplicationCommon.getProperties("localCfgPath") + "/database.properties";
			}
			logUpgrade("PU.loadDatabaseProperties: loading configuration file [" + configPath + "]", true, true);
			try
			{
				ConfigurationFileCommon cfc = new ConfigurationFileCommon(new File(configPath));
				cfc.load(new ConfigurationFileCommon.IConfigurationFileListener()
				{
					@Override
					public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property prop) throws ConfigurationFileCommon.ParsingException
					{
						if (prop != null && prop.getName().equals("search.lucene.indexDirectory"))
						{
							thisLorratecApplicationCommon.setProperty("search.lucene.indexDirectory", prop.getValue());
							logUpgrade("PU.loadDatabaseProperties: property search.lucene.indexDirectory read from database.properties", true, true);
						}
						// Returning true lets the parser continue through the rest of the file.
						return true;
					}
				});
			}
			catch (IOException | ConfigurationFileCommon.ParsingException e)
			{
				logUpgradeError("PU.loadDatabaseProperties: problem in loadDatabaseProperties: ", e, true, true);
			}
			logUpgrade("PU.loadDatabaseProperties: loaded configuration file [" + configPath + "]", true, true);
		}
	}

	/**
	 * Check that all the cases in the string beginning with the letter $ fit the syntax.
	 * Values could be: "BEDHIKMNPU$\\" (of course, without the quotations marks), in either case.
	 *
	 * @return <code>null</code> if the syntax is valid, otherwise an error message
	 */
	static public String checkDollarSyntax(String instruction)
	{
		String letter;
		int pos;

		if (instruction == null)
		{
			return null;
		}
		pos = instruction.indexOf("$");
		if (pos == -1)
		{
			return null;
		}

		for (; pos != -1; pos = instruction.indexOf("$", pos + 2))
		{
			letter = instruction.substring(pos + 1, pos + 2).toUpperCase();
			if (!"BEDHIKMNPU$\\".contains(letter))
			{
				return "The letter \"" + letter + "\" is not valid after a $";
			}
		}
		return null;
	}

	/**
	 * Expand a path to have an absolute path resolved from a base directory.
	 *
	 * @param baseDir the base directory used when the expanded path is not absolute
	 * @param inString the string containing the flags $B, $E , etc.
	 * @return the expanded path, resolved against <code>baseDir</code> when it is not absolute
	 * @see #expandPath(String)
	 */
	static public String expandPath(String baseDir, String inString) throws Exception
	{
		String dir = expandPath(inString);
		File f = new File(dir);
		logUpgradeDebug("TTA.expandPath(" + baseDir + "," + inString + ") ==> expand = [" + dir + "] : " + (f.isAbsolute() ? " absolute" : " not absolute"), false, true);
		if (f.isAbsolute())
		{
			return FileUtilitiesCommon.convertAnyPathToFileSeparator(dir);
		}
		return new File(FileUtilitiesCommon.convertAnyPathToFileSeparator(baseDir),FileUtilitiesCommon.convertAnyPathToFileSeparator(dir)).toString();
	}

    /**
     * executes the given instructions
     * 
     * @throws Exception
     *             on error while executing one instruction
     */
    private void executeUpgradeInstructions() throws Exception {

        int PROGRESS_MAIN_INDEX = 60;
        if (control != null) {
            control.setControlerProgress(PROGRESS_MAIN_INDEX, 1);
            control.setControlerInfoLine(LanguageCommon.translate("Automatic upgrading") + " ...", 1);
            control.setControlerInfoLine(LanguageCommon.translate("Upgrading files") + " ... ", 2);
            control.setControlerProgress(0, 2);
        }
        if (!consoleLog) {
            thisLorratecApplicationCommon.setInfo(LanguageCommon.translate("Automatic upgrading") + " ... "
                    + LanguageCommon.translate("Upgrading files"));
        }
        String basicProgressMsg = LanguageCommon.translate("Automatic upgrading") + " ... " + LanguageCommon.translate("Upgrading files");
        if (progressModel != null) {
            progressModel.setMessage(basicProgressMsg);
            progressModel.setValue(PROGRESS_MAIN_INDEX);
        }

        String instruction = null;
        String filePathName = null, filePathName2 = null, cfgLine = null;
        String dir = null, dir2 = null;
        File f = null;
        boolean success = false;
        // Maps each VERSION value to its FILE_ADD count; only versions that actually add files
        // appear, so a missing origin folder only fails for versions that need it.
        Hashtable<String, Integer> versionsHavingFileAddInstructions = new Hashtable<String, Integer>();
        String currentTargetVersion = ""; // an empty String stands for the instructions before any VERSION
        // we only set a value for a version if we find a FILE_ADD instruction in it

        // we count, for the found versions, the FILE_ADD instructions
        numberOfFileAddInstructions = 0;
        // The count ignores conditional sections, so FILE_ADD lines in skipped sections still
        // count.
        for (int i = 0; i < instructions.size(); i++) {
            instruction = (instructions.elementAt(i)).trim();
            if (instruction.startsWith("FILE_ADD ")) {
                Integer currentValue = versionsHavingFileAddInstructions.get(currentTargetVersion);
                numberOfFileAddInstructions++;
                versionsHavingFileAddInstructions.put(currentTargetVersion,
                        (currentValue == null ? 1 : currentValue.intValue() + 1));
            }
            if (instruction.startsWith("VERSION ")) {
                currentTargetVersion = extractFilePath(instruction, null);
            }
        }
        // Reset so the checks below start with the part of the list that precedes any VERSION
        // line.
        currentTargetVersion = "";

        String basicOriginDir = thisLorratecApplicationCommon.getProperties("localUpgradePath");
        if (basicOriginDir.compareTo("") == 0) {
            basicOriginDir = thisLorratecApplicationCommon.getProperties("prgPath") + File.separator
                    + "upgrade";
        }

        // getOriginDirectory returns null when neither candidate folder exists.
        String originDir = getOriginDirectory(basicOriginDir, targetVersion);
        logUpgrade("PU.executeUpgradeInstructions: originDir = [" + originDir + "], basicOriginDir = [" + basicOriginDir
                + "], target version = [" + targetVersion + "], #FILE_ADD = " + numberOfFileAddInstructions, false, true);

        // Only the lines before the first VERSION are checked here; when several files were
        // concatenated, the list opens with a VERSION line, the "" key has no count and the check
        // passes. Each later VERSION line repeats the check for its own block.
        if (versionsHavingFileAddInstructions.get(currentTargetVersion) != null
                && versionsHavingFileAddInstructions.get(currentTargetVersion).intValue() > 0 && originDir == null
                && numberOfFileAddInstructions > 0) {
            throw new IOException(
                    "PU.executeUpgradeInstructions: impossible to locate the original upgrade directory");
        }

        // Ends with a separator, which performFileAddCommand relies on when it cuts the
        // destination's parent folder.
        String destDir = thisLorratecApplicationCommon.getProperties("prgPath") + File.separator;

        // Must run after the count above: it appends a CFG_CHG_VAL line and may move lines, and
        // the loop below must see the final order.
        prepareInstructions();

        logUpgrade("PU.executeUpgradeInstructions: following the instructions", true, true);

        // scanning all the instructions
        for (int instr = 0; instr < instructions.size(); instr++) {
            // compute progress
            int progressValue = instr * 100 / instructions.size();
            String msgProgress = basicProgressMsg + " : " + progressValue + "%";
            // update progress model
            if (progressModel != null) {
                progressModel.setMessage(msgProgress);
                progressModel.setValue(PROGRESS_MAIN_INDEX + ((progressValue * (100 - PROGRESS_MAIN_INDEX)) / 100));
            }

            instruction = (instructions.elementAt(instr)).trim();

            if (instruction.startsWith("CONDITIONAL_SECTION ")) {
                boolean conditionalSectionAppliesToMe = checkUpgradeCondition(instruction);
                logUpgrade("PU.executeUpgradeInstructions: found conditional instruction "
                        + (conditionalSectionAppliesToMe ? "to perform" : " to skip"), true, true);
                if (conditionalSectionAppliesToMe) {
                    // I'll perform the instruction, there is nothing special to do here
                } else {
                    // the condition doesn't apply, so we move forward to the end of the conditional section
                    int endOfSection = findPositionOfEndOfCondition(instructions, instr);
                    // The loop increment then moves past the end marker.
                    instr = endOfSection;
                    continue;
                }
            }

            // FILE_ADD lines are usually numerous, so they go only to the log file and not to the
            // terminal.
            if (instruction.startsWith("FILE_ADD ")) {
                logUpgrade("PU.executeUpgradeInstructions: instruction = [" + instruction + "]", false, true);
            } else {
                logUpgrade("PU.executeUpgradeInstructions: instruction = [" + instruction + "]", true, true);
            }
            // Switches the folder that later FILE_ADD lines copy from to
            // upgrade/files/<entity>/<version>, and stops when this block adds files but its
            // folder is missing.
            if (instruction.startsWith("VERSION ")) {
                currentTargetVersion = extractFilePath(instruction, null);
                originDir = getOriginDirectory(basicOriginDir, extractFilePath(instruction, null));
                //-------------
                if (versionsHavingFileAddInstructions.get(currentTargetVersion) != null
                        && versionsHavingFileAddInstructions.get(currentTargetVersion).intValue() > 0 && originDir == null
                        && numberOfFileAddInstructions > 0) {
                    throw new IOException("Impossible to locate the original upgrade directory");
                }
            } else if (instruction.startsWith("DIR_ADD ")) { // ------------------
                filePathName = extractFilePath(instruction, null);

                if (filePathName == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                } else {
                    dir = expandPath(destDir, filePathName);
                    f = new File(dir);
                    // An existing directory is accepted as is; only a failed creation throws.
                    if (!f.exists()) {
                        success = true;
                        try {
                            if (!f.mkdirs()) {
                                success = false;
                            }
                            logUpgrade("PU.executeUpgradeInstructions: adding [" + dir + "]", true, true);
                        } catch (SecurityException se) {
                            throw new Exception("PU.executeUpgradeInstructions : impossible to create directory ["
                                    + dir + "] : " + se.toString());
                        }
                        if (!success) {
                            throw new Exception("PU.executeUpgradeInstructions : impossible to create directory ["
                                    + dir + "]");
                        }
                    } else {
                        logUpgrade("PU.executeUpgradeInstructions: directory to add [" + dir
                                + "] already present", true, true);
                    }
                }
            } else if (instruction.startsWith("DIR_DEL ")) { // ------------------
                dirDel(instruction, destDir);
            } else if (instruction.startsWith("DIR_REN ")) { // ------------------
                Vector<Integer> positionInString = new Vector<Integer>();
                filePathName = extractFilePath(instruction, positionInString);

                if (filePathName == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                try {
                    filePathName2 = extractFilePath(instruction
                            .substring((positionInString.elementAt(1)).intValue() + 2), null);
                } catch (IndexOutOfBoundsException iobe) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                if (filePathName2 == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                dir = expandPath(destDir, filePathName);
                dir2 = expandPath(destDir, filePathName2);

                logUpgradeDebug("PU.executeUpgradeInstructions: renaming [" + dir + "] to [" + dir2 + "]",
                        true, true);

                // A rename that fails is only logged, even when the target already exists; only a
                // SecurityException aborts.
                f = new File(dir);
                if (f.exists()) {
                    success = true;
                    try {
                        if (!f.renameTo(new File(dir2))) {
                            if (new File(dir2).exists()) {
                                logUpgradeError("PU.executeUpgradeInstructions: impossible to rename directory ["
                                        + dir + "] to [" + dir2 + "]" + " because " + dir2
                                        + " ALREADY EXISTS", true, true);
                            }
                            success = false;
                        }
                    } catch (SecurityException se) {
                        throw new Exception("PU.executeUpgradeInstructions : impossible to rename directory ["
                                + dir + "] to [" + dir2 + "] : " + se.toString());
                    }
                    if (!success) {
                        logUpgradeError("PU.executeUpgradeInstructions : impossible to rename directory [" + dir
                                + "] to [" + dir2 + "]", true, true);
                    }

                } else {
                    logUpgradeError("PU.executeUpgradeInstructions: directory to rename [" + dir
                            + "] doesn't exist", true, true);
                }
            } else if (instruction.startsWith("DIR_MOV ")) { // ------------------
                Vector<Integer> positionInString = new Vector<Integer>();
                filePathName = extractFilePath(instruction, positionInString);

                if (filePathName == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                try {
                    filePathName2 = extractFilePath(instruction
                            .substring((positionInString.elementAt(1)).intValue() + 2), null);
                } catch (IndexOutOfBoundsException iobe) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                if (filePathName2 == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                dir = expandPath(destDir, filePathName);
                dir2 = expandPath(destDir, filePathName2);

                logUpgrade("PU.executeUpgradeInstructions: moving dir [" + dir + "] to [" + dir2 + "]", true,
                        true);

                // The move is done as copy then delete, like migrateUpgradeClassesFolderToOsx, so
                // a failed delete leaves both trees; a missing source is only logged.
                f = new File(dir);
                if (f.exists()) {
                    try {
                        logUpgrade("PU.executeUpgradeInstructions: moving (1st copy)  directory [" + dir
                                + "] to [" + dir2 + "]", false, true);
                        FileUtilitiesCommon.copyDir(dir, dir2, true);
                    } catch (Exception e) {
                        throw new Exception(
                                "PU.executeUpgradeInstructions : impossible to move (1st copy) directory ["
                                        + dir + "] to [" + dir2 + "] : " + e.toString());
                    }
                    try {
                        logUpgrade("PU.executeUpgradeInstructions: moving (2nd delete) directory [" + dir
                                + "]", false, true);
                        FileUtilitiesCommon.deleteDir(dir, true, false);
                    } catch (SecurityException se) {
                        throw new Exception(
                                "PU.executeUpgradeInstructions : impossible to move (2nd delete) directory ["
                                        + dir + "]" + se.toString());
                    }
                } else {
                    logUpgradeError("PU.executeUpgradeInstructions: directory to move [" + dir
                            + "] doesn't exist", true, true);
                }
            } else if (instruction.startsWith("FILE_ADD ")) { // ------------------
                performFileAddCommand(instruction, originDir, destDir);
            } else if (instruction.startsWith("FILE_DEL ")) { // ------------------
                performFileDelCommand(instruction);
            } else if (instruction.startsWith("FILE_REN ")) { // ------------------
                performFileRenCommand(instruction, destDir);
            } else if (instruction.startsWith("FILE_CPY ")) { // ------------------
                performFileCopyCommand(instruction, destDir);
            } else if (instruction.startsWith("FILES_CPY ")) { // ------------------
                performFilesCopyCommand(instruction, destDir);
            } else if (instruction.startsWith("CFG_ADD ")) { // ------------------
                performCfgAddCommand(instruction, destDir);
            } else if (instruction.startsWith("CFG_DEL ")) { // ------------------
                // CFG_DEL "file" "name": deletes the named property from every file matching the
                // (possibly wildcard) path.
                Vector<Integer> positionInString = new Vector<Integer>();
                filePathName = extractFilePath(instruction, positionInString);

                if (filePathName == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                try {
                    cfgLine = extractFilePath(
                            instruction.substring((positionInString.elementAt(1)).intValue() + 2), null);
                } catch (IndexOutOfBoundsException iobe) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                if (cfgLine == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                dir = expandPath(destDir, filePathName);

                List<File> files = getMatchingDestinationFiles(dir);
                try {
                    // maybe there is more than one file matching, do it for all matching files
                    for (int i = 0; i < files.size(); i++) {
                        deleteCfgLine(files.get(i), cfgLine);
                    }
                } catch (Exception e) {
                    throw new Exception("PU.executeUpgradeInstruction : impossible to insert instruction ["
                            + cfgLine + "] into [" + files + "] : " + e.toString());
                }
            } else if ((instruction).startsWith("CFG_CHG_VAL ")) { // ------------------
                cfgChgVal(instruction, destDir);
            } else if ((instruction).startsWith("CFG_INS_VAL ")) { // ------------------
                // CFG_INS_VAL "file" "name pattern" "text" ["after"]: inserts text into the value
                // of every property whose name matches the pattern, after the first occurrence of
                // "after" when given. The third argument starts at first close + second close
                // (relative) + 4, and the fourth one 2 further past the third close.
                Vector<Integer> positionInString = new Vector<Integer>();
                filePathName = extractFilePath(instruction, positionInString);

                if (filePathName == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                dir = expandPath(destDir, filePathName);
                List<File> files = getMatchingDestinationFiles(dir);

                Vector<Integer> positionInString2 = new Vector<Integer>();
                try {
                    cfgLine = extractFilePath(
                            instruction.substring((positionInString.elementAt(1)).intValue() + 2),
                            positionInString2);
                } catch (IndexOutOfBoundsException iobe) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                if (cfgLine == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }

                String newValue = null;
                Vector<Integer> positionInString3 = new Vector<Integer>();
                try {
                    newValue = extractFilePath(
                            instruction.substring((positionInString.elementAt(1)).intValue()
                                    + (positionInString2.elementAt(1)).intValue() + 4),
                            positionInString3);
                    if (newValue != null) {
                        newValue = expandPath(newValue);
                    }
                } catch (IndexOutOfBoundsException iobe) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                if (newValue == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }

                String afterValue = null;
                try {
                    afterValue = extractFilePath(instruction.substring((positionInString.elementAt(1))
                            .intValue()
                            + (positionInString2.elementAt(1)).intValue()
                            + (positionInString3.elementAt(1)).intValue() + 6), null);
                    if (afterValue != null) {
                        afterValue = expandPath(afterValue);
                    }
                } catch (IndexOutOfBoundsException iobe) {
                    // this parameter is optional, it then stays null
                }

                try {
                    // maybe there is more than one file matching, do it for all matching files
                    for (int i = 0; i < files.size(); i++) {
                        updateCfgLineValue(files.get(i), cfgLine, newValue, afterValue);
                    }
                } catch (Exception e) {
                    throw new Exception("PU.executeUpgradeInstruction : impossible to insert instruction ["
                            + cfgLine + "] into [" + files + "] : " + e.toString());
                }
            } else if ((instruction).startsWith("CFG_FR_VAL ")) { // ------------------
                // CFG_FR_VAL "file" "name pattern" "find" "replace": replaces find with replace
                // inside the values of matching properties; unlike CFG_INS_VAL the fourth argument
                // is required.
                Vector<Integer> positionInString = new Vector<Integer>();
                filePathName = extractFilePath(instruction, positionInString);

                if (filePathName == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                dir = expandPath(destDir, filePathName);
                List<File> files = getMatchingDestinationFiles(dir);

                Vector<Integer> positionInString2 = new Vector<Integer>();
                try {
                    cfgLine = extractFilePath(
                            instruction.substring((positionInString.elementAt(1)).intValue() + 2),
                            positionInString2);
                } catch (IndexOutOfBoundsException iobe) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                if (cfgLine == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }

                String findValue = null;
                Vector<Integer> positionInString3 = new Vector<Integer>();
                try {
                    findValue = extractFilePath(
                            instruction.substring((positionInString.elementAt(1)).intValue()
                                    + (positionInString2.elementAt(1)).intValue() + 4),
                            positionInString3);
                    if (findValue != null) {
                        findValue = expandPath(findValue);
                    }
                } catch (IndexOutOfBoundsException iobe) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }
                if (findValue == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }

                String replaceValue = null;
                try {
                    replaceValue = extractFilePath(instruction.substring((positionInString.elementAt(1))
                            .intValue()
                            + (positionInString2.elementAt(1)).intValue()
                            + (positionInString3.elementAt(1)).intValue() + 6), null);
                    if (replaceValue != null) {
                        replaceValue = expandPath(replaceValue);
                    }
                } catch (IndexOutOfBoundsException iobe) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid");
                }

                try {
                    // maybe there is more than one file matching, do it for all matching files
                    for (int i = 0; i < files.size(); i++) {
                        findReplaceInCfgLineValue(files.get(i), cfgLine, findValue, replaceValue);
                    }
                } catch (Exception e) {
                    throw new Exception("PU.executeUpgradeInstruction : impossible to insert instruction ["
                            + cfgLine + "] into [" + files + "] : " + e.toString());
                }
            } else if ((instruction).startsWith("CFG_CHG_NAM ")) { // ------------------
                // CFG_CHG_NAM "file" "old name" "new name" "default": renames a property, or adds
                // the new name with the default value when the old one is absent.
                Vector<Integer> positionInString = new Vector<Integer>();
                filePathName = extractFilePath(instruction, positionInString);

                if (filePathName == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid (no correct file name)");
                }
                dir = expandPath(destDir, filePathName);
                List<File> files = getMatchingDestinationFiles(dir);

                String oldCfgLine = null;
                Vector<Integer> positionInString2 = new Vector<Integer>();
                try {
                    oldCfgLine = extractFilePath(
                            instruction.substring((positionInString.elementAt(1)).intValue() + 2),
                            positionInString2);
                } catch (IndexOutOfBoundsException iobe) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid (no correct old variable name)");
                }
                if (oldCfgLine == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid (no correct old variable name)");
                }

                Vector<Integer> positionInString3 = new Vector<Integer>();
                try {
                    cfgLine = extractFilePath(
                            instruction.substring((positionInString.elementAt(1)).intValue()
                                    + (positionInString2.elementAt(1)).intValue() + 4),
                            positionInString3);
                } catch (IndexOutOfBoundsException iobe) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid (no correct new variable name)");
                }
                if (cfgLine == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid (no correct new variable name)");
                }

                try {
                    filePathName2 = extractFilePath(instruction.substring((positionInString.elementAt(1))
                            .intValue()
                            + (positionInString2.elementAt(1)).intValue()
                            + (positionInString3.elementAt(1)).intValue() + 6), null);
                } catch (IndexOutOfBoundsException iobe) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid (no correct default value)");
                }

                if (filePathName2 == null) {
                    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["
                            + instruction + "] is not valid (no correct default value)");
                }

                logUpgradeDebug("PU.executeUpgradeInstructions: changing [" + cfgLine + "] to ["
                        + filePathName2 + "] for file [" + dir + "]", false, true);
                int i = 0;
                try {
                    // maybe there is more than one file matching, do it for all matching files
                    for (; i < files.size(); i++) {
                        changeCfgLineName(files.get(i), oldCfgLine, cfgLine, filePathName2);
                    }
                } catch (Exception e) {
                    throw new Exception("PU.executeUpgradeInstruction : impossible to insert instruction ["
                            + cfgLine + "] into [" + files + "] : " + e.toString());
                }

            } else if ((instruction).startsWith("UNZIP ")) { // ------------------
                performUnzipCommand(instruction, destDir);
            } else if ((instruction).startsWith("UPGRADE_LAUNCHER ")) { // ------------------
                performUpgradeLauncherCommand(instruction, destDir);
            } else if ((instruction).startsWith("CFG_MOV ")) { // ------------------
                performConfigMoveCommand(instruction, destDir);
            } else if ((instruction).startsWith("END_OF_CONDITIONAL_SECTION")) {
                // end of a conditional section: nothing to do
            } else { // ------------------
                logUpgradeError("PU.executeUpgradeInstructions: unknown instruction [" + instruction
                        + "]. I won't treat it", true, true);
            }
        }

        logUpgrade("PU.executeUpgradeInstructions: upgrade instructions executed (see logfile for full details)",
                true, false);

        // The Mac-only steps run after all instructions, so any files that were replaced get their
        // execute bits back and the bundle is touched.
        if (thisLorratecApplicationCommon.isMacOsX()) {
            logUpgrade("PU.executeUpgradeInstructions: upgrading a MacOS installation, performing underlying Operating System requirements",
                    true, true);
            chmod();
            touchAppBundle();
        }
        logUpgrade("PU.executeUpgradeInstructions: " + PerformUpgrade.LOG_DESIGN_L3
                + "automatic upgrading ... done", true, true);

    }

    /**
     * Handles CFG_CHG_VAL "file" "name" "value": expands the value's flags and sets it on every
     * matching file through changeCfgLineValue. A missing property is inserted by default. An
     * "insert=no" (or "insert = no") option placed before the end of the file argument turns
     * insertion off. The value counts when "no" directly follows the "=" or follows it after one
     * space.
     */
    void cfgChgVal(String instruction, String destDir) throws Exception{
        Vector<Integer> positionInString = new Vector();
        String filePathName=extractFilePath(instruction, positionInString);
        if (filePathName==null)
            throw new IllegalArgumentException("PU.executeUpgradeInstructions cfgChgVal: instruction ["+instruction+"] is not valid");

        String dir= expandPath(destDir, filePathName);
        List<File> files=getMatchingDestinationFiles(dir);
        // insertIfNotFound=true par défaut
        boolean insertIfNotFound=true;
        int pos=instruction.indexOf("insert=");
        if (pos==-1)
            pos=instruction.indexOf("insert =");
        // The "=" is expected 6 or 7 characters after the start of "insert", covering "insert="
        // and "insert ="; when neither holds the option is ignored.
        if (pos < positionInString.elementAt(1).intValue()){
            //la place du = doit être +6ou 7 e.g. insert=
            int posOfEqual=instruction.charAt(pos+6)=='='?pos+6:
                instruction.charAt(pos+7)=='='?pos+7:-1;
            if (posOfEqual!=-1 && (instruction.substring(posOfEqual+1, posOfEqual+3).equals("no")
                    ||instruction.substring(posOfEqual+2, posOfEqual+4).equals("no")))
                insertIfNotFound=false;
        }
        Vector<Integer> positionInString2 = new Vector();
        String cfgLineToModify=null;
        try{
            // Second argument: after the file argument's closing quote and one space.
            cfgLineToModify=extractFilePath(instruction.substring(positionInString
                    .elementAt(1).intValue()+2), positionInString2);
        }catch(IndexOutOfBoundsException iobe){
            throw new IllegalArgumentException("PU.executeUpgradeInstructions cfgChgVal : instruction ["+instruction+"] is not valid");
        }
        if (cfgLineToModify==null)
            throw new IllegalArgumentException("PU.executeUpgradeInstructions cfgChgVal : instruction ["+instruction+"] is not valid");
        String newValue=null;
        try{
            // Third argument: both closing positions plus 4, the quote-and-space pairs that
            // separate the three arguments.
            newValue=extractFilePath(instruction.substring(positionInString
                    .elementAt(1).intValue()+positionInString2.elementAt(1).intValue()+4),null);
            if(newValue!=null){
                newValue=expandPath(newValue);
            }
        }catch(IndexOutOfBoundsException iobe){
            throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["+instruction+"] is not valid");
        }
        if (newValue==null){
            throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction ["+instruction+"] is not valid");
        }
        //the instruction is ok
        try{
            for(int i=0;i<files.size();i++) {
                changeCfgLineValue(files.get(i),cfgLineToModify,newValue,insertIfNotFound);
            }
        }catch (Exception e){
            throw new Exception("PU.executeUpgradeInstruction cfgChgVal : impossible to apply instruction [" +
                    cfgLineToModify+"] on [" + files+ "] : "+ e.toString());
        }
    }
    /**
     * Deletes the directories matching the path given in the instruction.
     *
     * @param instruction  upgrade line file as internal constant string
     * @param baseDir   base directory path used to expand the path of the instruction
     * @exception Exception
     * @see FileUtilitiesCommon
     */
    void dirDel(String instruction, String baseDir) throws Exception{

        String filePathName=extractFilePath(instruction, null);
        if (filePathName==null)
            throw new IllegalArgumentException("PU.dirDel: : instruction ["+instruction+"] is not valid");

        String dir= expandPath(baseDir, filePathName);

        List<File> matchingDestinationDirs=getMatchingDestinationFiles(dir);
        for (File candidate: matchingDestinationDirs)
            if(candidate.exists() && candidate.isDirectory()){
                try{
                    logUpgrade("PU.dirDel: deleting dir ["+candidate+"]",true,true);
                    FileUtilitiesCommon.deleteDir(candidate.toString(),true,false);
                }catch (Exception e){
                    throw new Exception("PU.dirDel: : impossible to delete ["+candidate+"] : "+ e.toString());
                }
            }else{
                logUpgradeError("PU.dirDel : ["+candidate+"] is not a directory",true,true);
            }
    }

    /**
     * Walks up from user.dir to the first folder whose name ends with ".app" and runs "touch" on
     * it, waiting for the command to finish. Failures are only logged, so they never stop the
     * upgrade.
     */
    void touchAppBundle() {
        File macOSTMRHEAppFolder = null;
        try {
            String shellExecute = "touch";
            logUpgrade("PU.touchAppBundle: Upgrade of an OSX installation, notifying the Operating System of the UPDATE",true,true);
            File cwdFolder=new File(System.getProperty("user.dir"));
            macOSTMRHEAppFolder=cwdFolder;
            // The loop stops at the filesystem root; if no ".app" folder was met, the check below
            // fails and only an error is logged.
            while (macOSTMRHEAppFolder.getParent()!=null) {
                if (macOSTMRHEAppFolder.getName().endsWith(".app")) {
                    break;
                }
                macOSTMRHEAppFolder=macOSTMRHEAppFolder.getParentFile();
            }
            if(macOSTMRHEAppFolder.getName().endsWith(".app")) {
                String[] shellExecuteFinal = prepareShellExecute(shellExecute, macOSTMRHEAppFolder.getCanonicalPath());
                if (shellExecuteFinal!=null) {
                    // diagnostic
                    logUpgradeDebug(
                            detailShellExecuteFinal(shellExecuteFinal),false,true);
                    try {
                        Process p = Runtime.getRuntime().exec(shellExecuteFinal);
                        p.waitFor();
                        logUpgrade("PU.touchAppBundle: app timestamp ["+macOSTMRHEAppFolder.getAbsolutePath()+"]" +
                                " updated",true,true);
                    } catch(InterruptedException | IOException e) {
                        logUpgradeError("PU.touchAppBundle: app timestamp ["+macOSTMRHEAppFolder.getAbsolutePath()+"]" +
                                " updated failed",e,true,true);
                        logUpgradeDebug("PU.touchAppBundle: shell cmd ["+shellExecute+"] with complementary arg ["+
                                macOSTMRHEAppFolder.getCanonicalPath()+"] failed",e,true,true);
                    }
                } else {
                    logUpgradeError("PU.chmodProcessing: app timestamp ["+macOSTMRHEAppFolder.getAbsolutePath()+"]" +
                            "  updated failed",true,true);
                }
            } else {
                logUpgradeError("PU.touchAppBundle: failed to find Mac OSX '" + ".app' folder", true, true);
            }
        } catch (Exception e) {
            logUpgradeError("PU.touchAppBundle: can't touch Mac OSX app bundle", e,  true, true);
        }
    }

    /**
     * Locates the ".app" bundle as touchAppBundle does and runs "chmod 775" on each file that must
     * stay executable. These are the two launcher files in Contents/MacOS, every file in each
     * plugin runtime's bin or MacOS folder, jspawnhelper in each runtime lib folder, and every
     * file in the bundled entity tools folder. Any exception stops the remaining steps and is only
     * logged.
     */
    void chmod() {
        File macOSTMRHEAppFolder = null;
        String shellExecute = "chmod 775";
        try {
            logUpgrade("PU.chmod: Upgrade of a MaxOS installation, setting the expected 'x bit' (execute) on the required files binaries",true,true);
            File cwdFolder=new File(System.getProperty("user.dir"));
            macOSTMRHEAppFolder=cwdFolder;
            // Search for Mac 'XXX.app'
            while (macOSTMRHEAppFolder.getParent()!=null) {
                if (macOSTMRHEAppFolder.getName().endsWith(".app")) {
                    break;
                }
                macOSTMRHEAppFolder=macOSTMRHEAppFolder.getParentFile();
            }
            if(!macOSTMRHEAppFolder.getName().endsWith(".app")) {
                logUpgradeError("PU.chmod: failed to find Mac OSX '.app' folder", true, true);
                return;
            }
            String chmodPurpose = "required files in Application's MacOS folder";
            logUpgrade("PU.chmod: "+chmodPurpose,false,true);
            String macOSTMRHEAppFolderHierarchyMacOS = "Contents" + File.separator + "MacOS";
            File macOSTMRHEAppFolderMacOS = new File(macOSTMRHEAppFolder.getCanonicalFile() + File.separator + macOSTMRHEAppFolderHierarchyMacOS);
            String[] filenamesToChmod = {"Prelude", "JavaAppLauncher"};
            for(String filenameToChmod: filenamesToChmod) {
                File fileToChmod = new File(macOSTMRHEAppFolderMacOS,filenameToChmod);
                chmodProcessing(fileToChmod,chmodPurpose);
            }
            chmodPurpose = "required files in Application's Plugin JRE(s) bin folder(s)";
            logUpgrade("PU.chmod: "+chmodPurpose,true,true);
            String macOSFolderHierarchyPlugin = "Contents" + File.separator + "Plugins";
            File macOSTMRHEAppFolderPlugin = new File(macOSTMRHEAppFolder.getCanonicalFile() + File.separator + macOSFolderHierarchyPlugin);
            ArrayList<File> macOSJREBinFoldersToChmod = getMacOSXJREBinFoldersToChmod(macOSTMRHEAppFolderPlugin);
            if(macOSJREBinFoldersToChmod !=null) {
                for(File macOSJREFolderToChmod: macOSJREBinFoldersToChmod) {
                    File[] filesToChmod = macOSJREFolderToChmod.listFiles();
                    for(File fileToChmod : filesToChmod) {
                        // full files to chmod 775
                        chmodProcessing(fileToChmod,chmodPurpose);
                    }
                }
            } else {
                logUpgradeError("PU.chmod: " + chmodPurpose + " failed, folder(s) not found", true, true);
            }
            chmodPurpose = "required files in Application's Plugin JRE(s) lib folder(s)";
            logUpgrade("PU.chmod: "+chmodPurpose,true,true);
            ArrayList<File> macOSJRELibFoldersToChmod = getMacOSXJRELibFoldersToChmod(macOSTMRHEAppFolderPlugin);
            // /jre/lib/ notable libs filenames
            String[] filenamesLibsToChmod = {"jspawnhelper"};
            if(macOSJRELibFoldersToChmod !=null) {
                for(File macOSJREFolderToChmod: macOSJRELibFoldersToChmod) {
                    for(String filenameToChmod : filenamesLibsToChmod) {
                        File fileToChmod = new File(macOSJREFolderToChmod,filenameToChmod);
                        chmodProcessing(fileToChmod,chmodPurpose);
                    }
                }
            } else {
                logUpgradeError("PU.chmod: " + chmodPurpose + " failed, folder(s) not found", true, true);
            }
            chmodPurpose = "required files in entity tools folder";
            logUpgrade("PU.chmod: "+chmodPurpose,true,true);
            String macOSTMRHEAppFolderHierarchyTools = "Contents" + File.separator + "Resources"
                    + File.separator + "entity" + File.separator + "tmrhe" + File.separator + "tools";
            File macOSTMRHEAppFolderTools = new File(macOSTMRHEAppFolder.getCanonicalFile() + File.separator + macOSTMRHEAppFolderHierarchyTools);
            File[] filesToChmod = macOSTMRHEAppFolderTools.listFiles();
            for(File fileToChmod : filesToChmod) {
                chmodProcessing(fileToChmod,chmodPurpose);
            }
        } catch (Exception e) {
            logUpgradeError("PU.chmod: failed ", e,  true, true);
        }
    }

    /**
     * Collects, for every subfolder of the Plugins folder, its Contents/Home/jre/bin and
     * Contents/MacOS folders when they exist; returns null rather than an empty list when none is
     * found.
     */
    ArrayList<File> getMacOSXJREBinFoldersToChmod(File macOSTMRHEAppFolderPlugin) throws IOException {
        if(macOSTMRHEAppFolderPlugin == null) {
            return null;
        }
        ArrayList<File> macOSJREFoldersToChmod = new ArrayList<File>();
        String macOSJREFolderHierarchyBIN = "Contents" + File.separator + "Home" + File.separator + "jre" + File.separator + "bin";
        String macOSJREFolderHierarchyBINMacOS = "Contents" + File.separator + "MacOS";
        for(File f: macOSTMRHEAppFolderPlugin.listFiles()) {
            if(f.isDirectory()) {
                File jreFolderBIN = new File(f.getCanonicalFile() + File.separator + macOSJREFolderHierarchyBIN);
                if(jreFolderBIN.exists()) {
                    macOSJREFoldersToChmod.add(jreFolderBIN);
                }
                File jreFolderBINMacOS = new File(f.getCanonicalFile() + File.separator + macOSJREFolderHierarchyBINMacOS);
                if(jreFolderBINMacOS.exists()) {
                    macOSJREFoldersToChmod.add(jreFolderBINMacOS);
                }
            }
        }
        if (macOSJREFoldersToChmod.size()>0) {
            return macOSJREFoldersToChmod;
        } else {
            return null;
        }
    }

    /**
     * Same search as the bin variant, collecting Contents/Home/jre/lib folders only.
     */
    ArrayList<File> getMacOSXJRELibFoldersToChmod(File macOSTMRHEAppFolderPlugin) throws IOException {
        if(macOSTMRHEAppFolderPlugin == null) {
            return null;
        }
        ArrayList<File> macOSJREFoldersToChmod = new ArrayList<File>();
        String macOSJREFolderHierarchyLIB = "Contents" + File.separator + "Home" + File.separator + "jre" + File.separator + "lib";
        for(File f: macOSTMRHEAppFolderPlugin.listFiles()) {
            if(f.isDirectory()) {
                File jreFolderLIB = new File(f.getCanonicalFile() + File.separator + macOSJREFolderHierarchyLIB);
                if(jreFolderLIB.exists()) {
                    macOSJREFoldersToChmod.add(jreFolderLIB);
                }
            }
        }
        if (macOSJREFoldersToChmod.size()>0) {
            return macOSJREFoldersToChmod;
        } else {
            return null;
        }
    }

    /**
     * Runs "chmod 775 <canonical path>" on an existing file and waits for it. Both an exec failure
     * and a missing file are logged only, so one bad file does not stop the others.
     */
    void chmodProcessing(File fileToChmod,String chmodPurpose) throws IOException {
        String shellExecute = "chmod 775";
        if(fileToChmod != null && fileToChmod.exists()) {
            String[] shellExecuteFinal = prepareShellExecute(shellExecute, fileToChmod.getCanonicalPath());
            if (shellExecuteFinal!=null) {
                // diagnostic
                logUpgradeDebug(
                        detailShellExecuteFinal(shellExecuteFinal),false,true);
                try {
                    Process p = Runtime.getRuntime().exec(shellExecuteFinal);
                    p.waitFor();
                    logUpgrade("PU.chmodProcessing: "+chmodPurpose+", OK with ["+shellExecute +"] on [" +
                            fileToChmod.getCanonicalPath()+"]",false,true);
                } catch(InterruptedException | IOException e) {
                    logUpgradeError("PU.chmodProcessing: "+chmodPurpose+", KO ["+fileToChmod.getCanonicalPath() +"]",
                            e,true,true);
                    logUpgradeDebug("PU.chmodProcessing: "+chmodPurpose+", shell cmd ["+shellExecute+"] with complementary arg ["+
                            fileToChmod.getCanonicalPath()+"] failed",e,true,true);
                }
            } else {
                logUpgradeError("PU.chmodProcessing: "+chmodPurpose+", shell cmd ["+shellExecute+"] with complementary arg ["+
                        fileToChmod.getCanonicalPath()+"] failed",true,true);
            }
        } else {
            logUpgradeError("PU.chmodProcessing: "+chmodPurpose+", KO ["+fileToChmod.getCanonicalPath() +"] incorrect file",
                    true,true);
        }
    }

    /**
     * Splits the command on spaces and appends the file name as one extra element, so a path
     * containing spaces stays a single argument: "chmod 775" with "/a b/x" gives ["chmod", "775",
     * "/a b/x"]. Returns null for a command with no words.
     */
    private String[] prepareShellExecute(String shellExecute, String filename) {
        StringTokenizer st = new StringTokenizer(shellExecute," ");
        ArrayList<String> shellExecuteFinal = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            shellExecuteFinal.add(st.nextToken());
        }
        if (shellExecuteFinal.size() > 0) {
            if (filename != null) {
                shellExecuteFinal.add(filename);
            }
            return shellExecuteFinal.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Formats the command for the log: ["chmod", "775", "/x"] gives "Launching [chmod] with arg(s)
     * [775, /x]".
     */
    private String detailShellExecuteFinal(String[] shellExecuteFinal) {
        StringBuffer argsSB = new StringBuffer();
        String shellCmd = shellExecuteFinal[0];
        String delimiter = "";
        for (int i = 1;i < shellExecuteFinal.length; i++) {
            argsSB.append(delimiter);
            argsSB.append(shellExecuteFinal[i]);
            delimiter = ", ";
        }
        return "Launching ["+shellCmd+"] with arg(s) ["+argsSB.toString()+"]";
    }

    /**
     * Handles CFG_MOV "source" "destination" "variable" by moving one property line between
     * configuration files. The destination file is created, with its folders, when missing. The
     * first property named exactly as the variable is looked up in the source, inserted into the
     * destination and then deleted from the source. Errors are logged and rethrown.
     */
    void performConfigMoveCommand (String instruction, String destDir) throws Exception {
        try {
            String sourcePath = extractFilePath(instruction, null);
            if(sourcePath == null) {
                logUpgradeError("PU.performConfigMoveCommand: instruction ["+instruction+"] is not valid. Impossible to extract source file name"
                        ,true,true);
            }
            String destPath = null;
            try {
                // Each following argument is located by finding the previous value's text in the
                // instruction and skipping past it, its closing quote and one space.
                destPath = extractFilePath(instruction.substring((instruction.indexOf(sourcePath)+sourcePath.length())+2)
                        ,null);
            } catch(IndexOutOfBoundsException iobe){
                destPath = null;
                logUpgradeError("PU.performConfigMoveCommand: instruction ["+instruction+"] is not valid. Impossible to extract destination file name"
                        ,true,true);
            }
            if(sourcePath == null || destPath == null) {
                throw new IllegalArgumentException("PU.performConfigMoveCommand: source and destination files must be defined ("+instruction+")");
            }
            String variableName = null;
            try {
                variableName = extractFilePath(instruction.substring((instruction.indexOf(destPath)+destPath.length())+2)
                        ,null);
            } catch(IndexOutOfBoundsException iobe){
                destPath = null;
                logUpgradeError("PU.performConfigMoveCommand: instruction ["+instruction+"] is not valid. Impossible to extract variable name"
                        ,true,true);
            }
            logUpgrade ("PU.performConfigMoveCommand: source path = ["+sourcePath+"], expanded = ["+expandPath(destDir, sourcePath)+"]"
                    ,false,true);
            File sourceFile = new File(expandPath(destDir, sourcePath));
            logUpgrade ("PU.performConfigMoveCommand: source file canonical = ["+sourceFile.getCanonicalPath()+"]",
                    false,true);
            if(!sourceFile.exists()) {
                throw new IllegalArgumentException("PU.performConfigMoveCommand: source file ["+sourceFile+"] doesn't "+
                        "exist ("+instruction+")");
            }
            File destFile = new File(expandPath(destDir, destPath));
            if (!destFile.exists()) {
                if (!new File(destFile.getParent()).exists()) {
                    destFile.getParentFile().mkdirs();
                }
                FileUtilitiesCommon.createEmptyFile(destFile);
            }
            ConfigurationFileCommon.IConfigurationFileListener.Property propertyToMove = null;
            Vector<ConfigurationFileCommon.IConfigurationFileListener.Property> sourceConfig = readConfigFile(sourceFile);
            for(int i=0;i < sourceConfig.size();i++) {
                ConfigurationFileCommon.IConfigurationFileListener.Property prop = sourceConfig.elementAt(i);
                // When the variable name could not be extracted or no property matches, nothing is
                // moved and no error is raised.
                if(prop.getName().equals(variableName)) {
                    propertyToMove = prop;
                    break;
                }
            }
            if(propertyToMove != null) {
                // The line is inserted into the destination before it is deleted from the source,
                // so a failure in between leaves the line in both files rather than in neither.
                // reading the destination first lets a read error stop the move before any change
                readConfigFile(destFile);
                insertCfgLine(destFile,propertyToMove.getLine(),false);
                deleteCfgLine(sourceFile,variableName);
            }
        } catch (Exception | Error t) {
            logUpgradeError("PU.performConfigMoveCommand: unable to perform Move Command",t,true,true);
            throw t;
        }
    }
    /**
     *
     * @param file path whose name may contain wildcards
     * @return the available files matching the wildcard expression contained in file parameter
     */
    private List<File> getMatchingDestinationFiles(String file) {
        return getMatchingDestinationFiles(file, false);
    }

    /**
     * A path without wildcards that is not a directory comes back as a one-element list whether or
     * not it exists, so callers still check existence. Otherwise the parent folder is listed and
     * its names are matched against the last path element. A missing parent gives an empty list.
     * With recursively set, subfolders are descended and matched against the same pattern.
     */
    private List<File> getMatchingDestinationFiles(String file, boolean recursively) {
        List<File> result = new ArrayList<File>();
        File f = new File(file);
        if (!file.contains("*") && !file.contains("?") && !f.isDirectory()) {
            result.add(new File(file));
            return result;
        }
        File directory = new File(f.getParent());
        final String nameWithWildcards = new File(file).getName();
        if (directory.exists() && directory.isDirectory()) {
            String[] list = directory.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if(recursively) {
                        File fileToAccept = new File(dir.getPath()+File.separator+name);
                        if(fileToAccept.isDirectory()) {
                            return true;
                        }
                    }
                    return StringUtilities.matchWildcardString(nameWithWildcards, name);
                }
            });
            for (String item : list) {
                File fileItem = new File(directory, item);
                if(fileItem.isDirectory() && recursively) {
                    // indeed, we have to match files inside directory against the same regex
                    result.addAll(getMatchingDestinationFiles(fileItem.getAbsolutePath()+File.separator+f.getName(),true));
                } else {
                    result.add(fileItem);
                }
            }
        }
        logUpgrade("PU.getMatchingDestinationFiles: wildcard conversion [" + file + "] ==> " + result,false,true);
        return result;
    }

    /**
     * Tries <base>/files/<entity>/<version>/ and, if missing, the same path with the last
     * backslash-separated segment of localBasePath as the entity; returns null when that second
     * path is missing too. When localBasePath contains no backslash, the first path is returned
     * even though it does not exist.
     */
    private String getOriginDirectory(String basicOriginDir,String targetUpgradeVersion) {
        String originDir = basicOriginDir + File.separator + "files" + File.separator +
                entity + File.separator + targetUpgradeVersion + File.separator ;
        if(!new File(originDir).exists()) {
            logUpgrade("PU.getOriginDirectory: impossible to find original directory ["+originDir+"]. Trying with localBasePath.",
                    true,true);
            String localBasePath = thisLorratecApplicationCommon.getProperties("localBasePath");
            int pos=thisLorratecApplicationCommon.getProperties("localBasePath").lastIndexOf("\\");
            if (pos >= 0 && pos < localBasePath.length()) {
                String entityBis = localBasePath.substring(pos+1);
                originDir = basicOriginDir + File.separator + "files" + File.separator +
                        entityBis + File.separator + targetUpgradeVersion + File.separator;
                if(!new File(originDir).exists()) {
                    logUpgradeError("PU.getOriginDirectory: impossible to find the second possibility for the original " +
                            "directory : ["+originDir+"] doesn't exist either",true,true);
                    originDir = null;
                }
            }
        }
        return originDir;
    }

/**
 * Dummy comparison class to find the index of the first valid upgrade instruction in a Vector of instructions of the format
 * "INSTRUCTION_NAME <space> optionalArgs"
 */
    private static class InstructionComparison implements VectorUtilities.Comparison {

        public int compare(Object line, Object value) {
            if ((line == null) || (value == null)) {
                return -1;
            }
            if ((line instanceof String) && (line instanceof String)) {

                if (((String) line).startsWith((String) value)) {
                    return 0;
                } else {
                    return -1;
                }
            }
            return -1;
        }
	
    }

/**
 * Insert a configuration line into every .cfg file matching the file of the instruction under the destination directory,
 * using system variables like $B, $$, $E, $N, $Q, $U, $L
 * @param instruction the CFG_ADD instruction, holding the file name and the line to insert (and optionally "multiple=yes")
 * @param destDir the directory under which the files are searched
 * @throws IllegalArgumentException if the instruction is not valid
 * @throws Exception if the line could not be inserted into the files
 */
    void performCfgAddCommand(String instruction, String destDir) throws IllegalArgumentException, Exception {
	Vector<Integer> positionInString  = new Vector<Integer>();
	String filePathName = extractFilePath(instruction, positionInString);
	if (filePathName == null)
	    throw new IllegalArgumentException("PU.performCfgAddCommand : instruction [" + instruction + "] is not valid");
	boolean insertEvenIfMultipleOccurences = false;
	int pos = instruction.indexOf("multiple", 0);
	// 8 = "multiple".length()
	if (pos < positionInString.elementAt(1)) {
	    int posOfEqual = (instruction.charAt(pos + 8) == '=') ? pos + 8 : (instruction.charAt(pos + 9) == '=') ? pos + 9 : -1;
	    if (posOfEqual != -1) {
		if (instruction.substring(posOfEqual + 1, posOfEqual+4).equals("yes") || instruction.substring(posOfEqual + 2, posOfEqual+5).equals("yes"))
		    insertEvenIfMultipleOccurences = true;
	    }
	}
	String cfgLine = null;
	try {
	    cfgLine  = extractFilePath(instruction.substring(positionInString.elementAt(1) + 2), null);
	    // Flags in the line are expanded, so "$B" in a value becomes the local base path.
	    if (cfgLine != null && !cfgLine.isEmpty())
		cfgLine = expandPath(cfgLine);
	} catch (IndexOutOfBoundsException iobe) {
	    throw new IllegalArgumentException("PU.performCfgAddCommand : instruction [" + instruction + "] is not valid");
	}
	if (cfgLine == null)
	    throw new IllegalArgumentException("PU.performCfgAddCommand : instruction [" + instruction + "] is not valid");
	String dir = expandPath(destDir, filePathName);
	List<File> files = getMatchingDestinationFiles(dir);
	try {
	    for (int i = 0; i < files.size(); i++) {
		insertCfgLine(files.get(i), cfgLine, insertEvenIfMultipleOccurences);
	    }
	} catch (Exception e) {
	    throw new Exception("PU.performCfgAddCommand : impossible to insert instruction [" + cfgLine + "] into [" + files + "] : " + e.toString());
	}
    }

/**
 * Prepares the instruction list for correct execution of the upgrade process by modifying orders that cause problem
 * 1. moves UNZIP instructions to the position of the corresponding FILE_ADD instruction when that one comes later or is missing
 * 2. moves UPGRADE_LAUNCHER instruction after corresponding FILE_ADD, or near the end of the list if there is none
 */
    void prepareInstructions() {
	logUpgrade("PU.prepareInstructions: input = [" + this.instructions + "]", false, true);
	// create dumb instruction that will take the value of the new version, set in TMDATA at the end of the upgrade
	this.instructions.addElement("CFG_CHG_VAL \"$B/cfg/$N.lorratec.cfg\" \"version\"  \"$N." + this.targetVersion + "\"");
	// matches FILE_ADD instructions that mention the given file
	VectorUtilities.Comparison FileAddComparator = new VectorUtilities.Comparison() {

		@Override
		public int compare(Object object1, Object object2) {
		    // Matches FILE_ADD lines that mention the given file name, ignoring case.
		    if (object1 == null || object2 == null)
			return -1;
		    if (object1 instanceof String && object2 instanceof String) {
			if (((String)object1).startsWith("FILE_ADD ")) {
			    if (((String)object1).toLowerCase().contains(((String) object2).toLowerCase()))
				return 0;
			}
		    }
		    return -1;
		}
	    };

	int offset = 0;
	boolean unzipInstructionsAreStillPresent = true;
	// hashtable containing used unzip commands if there is duplicate
	Hashtable<String, String> alreadyTreatedInstruction = new Hashtable<String, String>();
	while (unzipInstructionsAreStillPresent) {
	    int indexOfUnzip = -2;
	    String instruction = null;
	    // -2 means the hit was already handled, so the search repeats from just after it.
	    while (indexOfUnzip == -2) {
		indexOfUnzip = getIndexOfFirstElementMatching(this.instructions, new InstructionComparison(), "UNZIP", offset);
		logUpgrade("PU.prepareInstructions:  indexOfUnzip = " + indexOfUnzip, false, true);
		if (indexOfUnzip != -1) {
		    // check if unzip instruction has already been treated
		    instruction = this.instructions.elementAt(indexOfUnzip).trim();
		    if (alreadyTreatedInstruction.containsKey(instruction)) {
			// we cancel treatment for this instruction and retry
			offset = indexOfUnzip + 1;
			indexOfUnzip = -2;
		    }
		}
	    }
	    if (indexOfUnzip >= 0) {
		alreadyTreatedInstruction.put(instruction, instruction);
		// The next search restarts at the old position, since a moved line lets the following ones
		// shift into it.
		offset = indexOfUnzip; // update offset for next instruction
		InstructionUnzip instructionUnzip = new InstructionUnzip(this.instructions.elementAt(indexOfUnzip).trim());
		int indexOfCorrespondingFileAdd = getIndexOfFirstElementMatching(this.instructions, FileAddComparator, instructionUnzip.getZipFile(), 0);
		logUpgrade("PU.prepareInstructions: index of corresponding FILE_ADD = " + indexOfCorrespondingFileAdd, false, true);
		// An UNZIP placed after its FILE_ADD is left alone: with UNZIP at 2 and its FILE_ADD at 7
		// it is moved to 7, while with the FILE_ADD at 1 nothing changes.
		if (indexOfCorrespondingFileAdd == -1 || indexOfCorrespondingFileAdd > indexOfUnzip) {
		    // put unzip instruction where is the FILE_ADD instruction
		    VectorUtilities.moveVectorElement(this.instructions, indexOfUnzip, indexOfCorrespondingFileAdd);
		    logUpgrade("PU.prepareInstructions: moving instruction from position " + indexOfUnzip + " to position " + indexOfCorrespondingFileAdd, false, true);
		}
	    } else
		unzipInstructionsAreStillPresent = false;
	}
	// move upgrade launcher instruction if needed
	int indexOfUpgradeLauncher = -1;
	indexOfUpgradeLauncher = getIndexOfFirstElementMatching(this.instructions, new InstructionComparison(), "UPGRADE_LAUNCHER", 0);
	logUpgrade("PU.prepareInstructions: upgrade launcher position = " + indexOfUpgradeLauncher, false, true);
	if (indexOfUpgradeLauncher >= 0) {
	    InstructionUpgradeLauncher instructionUpgradeLauncher = new InstructionUpgradeLauncher(this.instructions.elementAt(indexOfUpgradeLauncher).trim());
	    // highest position among the FILE_ADD instructions of the launcher files
	    int maxIndexOfFiles = getIndexOfFirstElementMatching(this.instructions, FileAddComparator, instructionUpgradeLauncher.getExeFile(), 0);
	    if (instructionUpgradeLauncher.getLacFile() != null && ! instructionUpgradeLauncher.getLacFile().isEmpty())
			maxIndexOfFiles = Math.max(maxIndexOfFiles, getIndexOfFirstElementMatching(this.instructions, FileAddComparator, instructionUpgradeLauncher.getLacFile(), 0));
	    if (instructionUpgradeLauncher.getBatFile() != null && ! instructionUpgradeLauncher.getBatFile().isEmpty())
			maxIndexOfFiles = Math.max(maxIndexOfFiles, getIndexOfFirstElementMatching(this.instructions, FileAddComparator, instructionUpgradeLauncher.getBatFile(), 0));
	    
	    logUpgrade("PU.prepareInstructions: max index of corresponding FILE_ADD = " + maxIndexOfFiles, false, true);
	    // if the files are changed, we need to execute the update after the last FILE_ADD instruction
	    if (maxIndexOfFiles > indexOfUpgradeLauncher) {
		VectorUtilities.moveVectorElement(this.instructions, indexOfUpgradeLauncher, maxIndexOfFiles);
		logUpgrade("PU.prepareInstructions: moving instruction from position " + indexOfUpgradeLauncher + " to position " + maxIndexOfFiles, false, true);
	    } else if (maxIndexOfFiles == -1) {
		// the utility files are not updated, but the upgrader launcher must be called anyway
		// so upgrader launcher is moved at the end of upgrade files (but before the dumb CFG_CHG_VAL instruction for the new version)
		VectorUtilities.moveVectorElement(this.instructions, indexOfUpgradeLauncher, Math.max(0, this.instructions.size() - 2));
		logUpgrade("PU.prepareInstructions: moving instruction from position " + indexOfUpgradeLauncher + " to position " + maxIndexOfFiles, false, true);
	    }
	}
	// move the FILE_ADD of tm-pacs.jar to the end so that it is performed last
	if (! externalCall) {
		logUpgradeDebug("PU.prepareInstructions: loading last classes to allow upgrading tm-pacs.jar", false, true);
		// load the remaining classes before tm-pacs.jar gets replaced
		    new StringTokenizer("");
		    LorratecDialogCommon td = new LorratecDialogCommon("Dummy title", "Dummy text", null, false);
		    td.setButton("OK");
		    td.setVisible(true);
		    td.setVisible(false);
		for (int i = 0; i < this.instructions.size(); i++) {
		    final String instruction = this.instructions.elementAt(i).trim();
		    if (instruction.startsWith("FILE_ADD ") && instruction.contains("tm-pacs.jar")) {
			VectorUtilities.moveVectorElement(this.instructions, i, this.instructions.size() + 1);
		    }
		}
	}
	logUpgrade("PU.prepareInstructions: result = [" + this.instructions + "]", false, true);
    }

/**
 * This function returns the index of the first element that matches the comparator, parsing Vector elements up to the end or the first matching element
 * @param v
 * @param comparator returns 0 if elements are identical
 * @param fixedStringToCompare that string is fixed and will become the second parameter for comparator
 * @param offset offset to start search
 * @return the index of the first element that matched or -1 if no element matched
 */
    private static int getIndexOfFirstElementMatching(Vector<String> v, VectorUtilities.Comparison comparator, String fixedStringToCompare, int offset) {
	if (v == null || offset < 0 || offset >= v.size() || fixedStringToCompare == null || comparator == null)
	    return -1;
	for (int i=offset; i<v.size();i++) {
	    String instruction = v.elementAt(i);
	    if (instruction.startsWith("CONDITIONAL_SECTION ")) {
		boolean conditionalSectionAppliesToMe = checkUpgradeCondition(instruction);
		if (!conditionalSectionAppliesToMe) {
		    // find the corresponding end of condition
		    int endOfSection = findPositionOfEndOfCondition(v, i);
		    i = endOfSection; // set offset after end instruction
		}
	    } else {
		if (comparator.compare(instruction, fixedStringToCompare) == 0) {
		    return i;
		}
	    }
	}
	return -1;
    }

    /**
     * The launcher paths are expanded relative to destDir inside perform.
     */
    private void performUpgradeLauncherCommand(String instructionLine, String destDir) throws Exception {
		InstructionUpgradeLauncher instructionUL = new InstructionUpgradeLauncher(instructionLine);
		instructionUL.setRootDestinationDir(destDir);
		instructionUL.perform();
    }

    private void performUnzipCommand(String instructionLine, String destDir) throws Exception {
		logUpgrade("PU.performUnzipCommand: instruction =[" + instructionLine + "], destDir = [" + destDir + "]", false, true);
		InstructionUnzip instructionUnzip = new InstructionUnzip(instructionLine);
		instructionUnzip.setRootDestinationDir(destDir);
		instructionUnzip.perform();
    }

/**
 * Add file to any destination directory using system path variables like $B, $$, $E, $N, $L, $U
 * @param instruction the FILE_ADD instruction holding the file path name to add (can use variables like $N for example)
 * @param originDir where to search for the filepathname
 * @param destDir where to copy the file
 * @throws IllegalArgumentException if the instruction is not valid
 * @throws Exception if the file doesn't exist or could not be copied
 */
    void performFileAddCommand(String instruction, String originDir, String destDir) throws Exception {
	String filePathName = extractFilePath(instruction, null);
	if (filePathName == null)
	    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction [" + instruction + "] is not valid");
	// On Mac OS X, "Java/" paths are installed one level above destDir.
	if (thisLorratecApplicationCommon.isMacOsX() && filePathName.startsWith("Java/")) {
		destDir = migrateClassesJarsDestinationForOSX(destDir, null);
	}
	logUpgrade("PU.performFileAddCommand: originDir = [" + originDir + "], destDir = [" + destDir + "]", false, true);
	
	String destPath = FileUtilitiesCommon.convertAnyPathToFileSeparator(expandPath(destDir, filePathName));
	// The parent folder is cut at the last separator of the normalized destination path.
	File f = new File(destPath.substring(0, destPath.lastIndexOf(File.separator)));
	if (!f.exists()) {
	    boolean success = true;
	    try {
		logUpgrade("PU.performFileAddCommand: making dir [" + f.getAbsolutePath() + "]", false, true);
		if (! f.mkdirs())
		    success = false;
	    } catch (SecurityException se) {
		throw new Exception("PU.performFileAddCommand : impossible to create directory [" + f.getAbsolutePath() + "] for file [" + destPath + "] : " + se.toString());
	    }
	    if (!success) 
		throw new Exception("PU.performFileAddCommand : impossible to create directory [" + f.getAbsolutePath() + "] for file [" + destPath + "]");
	}
	String dir = FileUtilitiesCommon.convertAnyPathToFileSeparator(expandPath(originDir, filePathName));
	f = new File(dir);
	if (!f.exists() && filePathName.contains("$B") && !thisLorratecApplicationCommon.getProperties("localBasePath").equals("entity/" + entity)) {
	    // we should add the entity to the directory
	    String localBasePath = thisLorratecApplicationCommon.getProperties("localBasePath");
	    // The property is changed only for this one expansion and restored in finally, so later
	    // instructions see the original value.
	    try {
				thisLorratecApplicationCommon.setProperty("localBasePath", "entity/" + entity);
		dir = expandPath(originDir, filePathName);
		f = new File(dir);
	    } finally {
		thisLorratecApplicationCommon.setProperty("localBasePath", localBasePath);
	    }
	}
	if (!f.exists()) {
	    // retry without $B, in case it was expanded to a wrong directory
	    f = new File(originDir,filePathName.replace("$B", ""));
	    logUpgrade("PU.performFileAddCommand: the file is not defined in the logical directory ==> check if the $B bug could explain the problem ==> testing file ["+f+"] (exist = "+f.exists()+")", true, true);
	    if (f.exists())
		dir = f.toString();
	}
	if (f.exists()) {
	    try {
		logUpgrade("PU.performFileAddCommand: adding [" + destPath + "] from [" + dir + "]", false, true);
		// with ONLY_IF_NOT_PRESENT, an existing destination is not overwritten
		if (instruction.contains("ONLY_IF_NOT_PRESENT") && new File(destPath).exists())
		    logUpgrade(instruction + ": destination exists ==> don't overwrite", false, true);
		else
		    FileUtilitiesCommon.copyFile(dir, destPath, true);
	    } catch (Exception e) {
		logUpgradeError("PU.performFileAddCommand : impossible to copy [" + dir + "] to [" + destPath + "]. First attempt. Trying a second time in 5 seconds", e, true, true);
		try {
		    try {
			Thread.sleep(5000);
		    } catch (InterruptedException ie) {

		    }
		    FileUtilitiesCommon.copyFile(dir, destPath, true);
		    logUpgrade("PU.performFileAddCommand : copy [" + dir + "] to [" + destPath + "]. Second attempt successful.", false, true);
		} catch (Throwable ee) {
		    throw new Exception("PU.performFileAddCommand : impossible to copy [" + dir + "] to [" + destPath + "] : " + ee.toString());
		}
	    }
	} else {
	    throw new Exception("PU.performFileAddCommand : file to add [" + dir + "] doesn't exist");
	}
    }

    /**
     * Deletes every existing match of the expanded path under prgPath; when nothing was deleted it
     * only logs an error, since a file already gone is not fatal.
     */
    void performFileDelCommand(String instruction) throws Exception {
	String filePathName = extractFilePath(instruction, null);
	if (filePathName == null)
	    throw new IllegalArgumentException("PU.executeUpgradeInstruction : instruction [" + instruction + "] is not valid");
	// On Mac OS X the path is made relative with a leading "../" before expansion.
	if (thisLorratecApplicationCommon.isMacOsX() && filePathName.startsWith("Java/")) {
		filePathName = migrateClassesJarsDestinationForOSX(null, filePathName);
	}
	List<File> matchingDestinationFiles = getMatchingDestinationFiles(thisLorratecApplicationCommon.getProperties("prgPath") + File.separator + expandPath(filePathName));
	boolean success = false;
	for (File fileToDel: matchingDestinationFiles) {
	    try {
		if (fileToDel.exists() && fileToDel.delete()) {
		    success = true;
		    logUpgrade("PU.executeUpgradeInstructions: deleting [" + fileToDel + "]", false, true);
		}
	    } catch (SecurityException se) {
		throw new Exception("PU.executeUpgradeInstruction: impossible to delete file [" + fileToDel.getAbsolutePath() + "] : " + se);
	    }
	}
	if (! success) {
	    logUpgradeError("PU.executeUpgradeInstructions: impossible to delete file [" + filePathName + "]", true, true);
	}
    }

    /**
     * Renames a single file without wildcards; a missing source is only logged, but a rename that
     * returns false throws.
     */
    void performFileRenCommand(String instruction, String destDir) throws Exception {
	Vector<Integer> positionInString  = new Vector<Integer>();
	String filePathName = extractFilePath(instruction, positionInString);
	if (filePathName == null)
	    throw new IllegalArgumentException("PU.executeUpgradeInstructions: instruction [" + instruction + "] is not valid");
	if (thisLorratecApplicationCommon.isMacOsX() && filePathName.startsWith("Java/")) {
		filePathName = migrateClassesJarsDestinationForOSX(null, filePathName);
	}
	String targetFilePathName = null;
	try {
	    targetFilePathName = extractFilePath(instruction.substring(positionInString.elementAt(1) + 2), null);
	} catch (IndexOutOfBoundsException iobe) {
	    throw new IllegalArgumentException("PU.executeUpgradeInstructions: instruction [" + instruction + "] is not valid");
	}
	if (targetFilePathName == null)
	    throw new IllegalArgumentException("PU.executeUpgradeInstructions: instruction [" + instruction + "] is not valid");
	if (thisLorratecApplicationCommon.isMacOsX() && targetFilePathName.startsWith("Java/")) {
		targetFilePathName = migrateClassesJarsDestinationForOSX(null, targetFilePathName);
	}
	String dir = expandPath(destDir, filePathName);
	String destPath = expandPath(destDir, targetFilePathName);
	File f = new File(dir);
	if (f.exists()) {
	    boolean success = false;
	    try {
		if (f.renameTo(new File(destPath))) {
		    success = true;
		    logUpgrade("PU.executeUpgradeInstructions: renaming file [" + dir + "] to [" + destPath + "]", false, true);
		}
	    } catch (SecurityException se) {
		throw new Exception("PU.executeUpgradeInstructions: impossible to rename file [" + dir + "] to [" + destPath + "] : " + se.toString());
	    }
	    if (!success) 
		throw new Exception("PU.executeUpgradeInstructions: impossible to rename file [" + dir + "] to [" + destPath + "]");
	} else {
	    logUpgradeError("PU.executeUpgradeInstructions: file to rename [" + dir + "] doesn't exist", true, true);
	}
    }

    /**
     * Copies one file; a missing source or any copy failure is only logged, so FILE_CPY never
     * stops the upgrade once its arguments parse.
     */
    void performFileCopyCommand(String instruction, String destDir) throws Exception {
	Vector<Integer> positionInString  = new Vector<Integer>();
	String filePathName = extractFilePath(instruction, positionInString);
	if (filePathName == null)
	    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction [" + instruction + "] is not valid");
	if (thisLorratecApplicationCommon.isMacOsX() && filePathName.startsWith("Java/")) {
		filePathName = migrateClassesJarsDestinationForOSX(null, filePathName);
	}
	String targetFilePathName = null;
	try {
	    targetFilePathName = extractFilePath(instruction.substring(positionInString.elementAt(1) + 2), null);
	} catch (IndexOutOfBoundsException iobe) {
	    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction [" + instruction + "] is not valid");
	}
	if (targetFilePathName == null)
	    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction [" + instruction + "] is not valid");
	if (thisLorratecApplicationCommon.isMacOsX() && targetFilePathName.startsWith("Java/")) {
		targetFilePathName = migrateClassesJarsDestinationForOSX(null, targetFilePathName);
	}
	String dir = expandPath(destDir, filePathName);
	String destPath = expandPath(destDir, targetFilePathName);
	try {
		FileUtilitiesCommon.copyFile(dir, destPath, true);
	    logUpgrade("PU.executeUpgradeInstructions: copying [" + dir + "] to [" + destPath + "]", false, true);
	} catch (FileNotFoundException fnf) {
	    logUpgradeError("PU.executeUpgradeInstructions: file to copy [" + dir + "] doesn't exist", true, true);
	} catch (Throwable se) {
	    logUpgradeError("PU.executeUpgradeInstructions: impossible to copy [" + dir + "] to [" + destPath + "]", se, true, true);
	}
    }

    void performFilesCopyCommand(String instruction, String destDir) throws Exception {
	Vector<Integer> positionInString  = new Vector<Integer>();
	String filePathName = extractFilePath(instruction, positionInString);
	if (filePathName == null)
	    throw new IllegalArgumentException("PU.executeUpgradeInstruction : instruction [" + instruction + "] is not valid");
	if (thisLorratecApplicationCommon.isMacOsX() && filePathName.startsWith("Java/")) {
		filePathName = migrateClassesJarsDestinationForOSX(null, filePathName);
	}
	String targetFilePathName = null;
	try {
	    targetFilePathName = extractFilePath(instruction.substring(positionInString.elementAt(1) + 2), null);
	} catch (IndexOutOfBoundsException iobe) {
	    throw new IllegalArgumentException("PU.executeUpgradeInstructions : instruction [" + instruction + "] is not valid");
	}
	if (thisLorratecApplicationCommon.isMacOsX() && targetFilePathName.startsWith("Java/")) {
		targetFilePathName = migrateClassesJarsDestinationForOSX(null, targetFilePathName);
	}
	boolean recursive = false;
	if (filePathName.contains("/**/")) {
	    // means that we want to search recursively
	    filePathName = filePathName.replace("/**/", "/");
	    recursive = true; // will use another method of file searching
	}
	String sourceDir = new File(expandPath(destDir, filePathName)).getParent();
	List<File> matchingDestinationFiles = getMatchingDestinationFiles(expandPath(destDir, filePathName), recursive);
	logUpgrade("PU.executeUpgradeInstructions: Ready to copy " + matchingDestinationFiles, false, true);
	boolean success = false;
	String destPath = expandPath(destDir, targetFilePathName);
	for (File fileToCpy: matchingDestinationFiles) {
	    try {
		if (fileToCpy.exists()) {
			String destinationPath = fileToCpy.getAbsolutePath().replace(sourceDir, destPath);
			FileUtilitiesCommon.copyFile(fileToCpy.getAbsolutePath(), destinationPath, true);
		    success = true;
		    logUpgrade("PU.executeUpgradeInstructions: copy [" + fileToCpy + "]", false, true);
		}
	    } catch (SecurityException se) {
		throw new Exception("PU.executeUpgradeInstructions: impossible to copy file [" + fileToCpy.getAbsolutePath() + "] : " + se);
	    }
	}
	// Reported only when not a single file was copied.
	if (! success) {
	    logUpgradeError("PU.executeUpgradeInstructions: impossible to copy all files", true, true);
	}
    } 


  /**
   * adapts the destination folder for classes and jars on OSX environment<br>
   * this method makes it possible to migrate the classes and jars folder<br>
   *
   * @param javaDestDir
   * @param filePathName (opt) alternatively, a file name can be given
   */
  public String migrateClassesJarsDestinationForOSX(String javaDestDir, String filePathName)
  {
    String result = null;
    String logMsg = null;

    if (javaDestDir != null)
    {
      logMsg = "destination folder";
      result = javaDestDir + File.separator  + ".." + File.separator;
    }
    else if (filePathName != null)
    {
        logMsg = "relative file path";
        // The result is relative, so a caller resolves it against a base path.
        result = ".." + File.separator + filePathName;
    }

    logUpgradeDebug("PU.migrateClassesFolderDestinationForOSX: adapting classes/jars " + logMsg + " to OSX relative folder expected location", true, true);

    return result;
  }



  /**
   *
   * insert a line in the configuration file
   *
   * @param configFileToModify
   * @param cfgLine variable = value # comment
   * @param insertEvenIfMultipleOccurences
   *
   * @throws IOException
   * @throws Exception
   */
  void insertCfgLine(File configFileToModify, String cfgLine, boolean insertEvenIfMultipleOccurences) throws IOException, Exception
  {
    //-------------------------
    //varibale definitions
    //-------------------------
    int i = 0;
    Vector<Property> cfgLines = null;

    //read the configuration file
    try
    {
      cfgLines = readConfigFile(configFileToModify);
    }
    catch (IOException ioe)
    {
      logUpgradeError("PU.insertCfgLine: [" + configFileToModify + "], file not found. Nothing done", false, true);

      return;
    }
    catch (Exception e)
    {
      logUpgradeError("PU.insertCfgLine: [" + configFileToModify + "], Nothing done", e, false, true);

      return;
    }

    logUpgrade("PU.insertCfgLine: [" + configFileToModify + "], line =[" + cfgLine + "]", false, true);
    String property = null;
    String value = null;
    String comment = null;
    int posOfEqual = cfgLine.indexOf("=");
    int posOfSharp = cfgLine.indexOf("#");
    // A "=" before any "#" makes a property; a "#" in a value therefore always starts a comment.
    if ((posOfEqual != -1) && ((posOfSharp == -1) || (posOfSharp > posOfEqual)))
    {

      //-------------------------
      //If '=' found before '#', then it's a property
      //-------------------------
      logUpgrade("PU.insertCfgLine: posOfEqual = " + posOfEqual + " <> cfgLine length = " + cfgLine.length(), false, true);
      //property
      property = cfgLine.substring(0, posOfEqual).trim();

      if (posOfSharp != -1) //a comment follows the value
      {
        logUpgradeDebug("PU.insertCfgLine: posOfSharp = " + posOfSharp + " <> cfgLine length = " + cfgLine.length(), false, true);
        value = cfgLine.substring(posOfEqual + 1, posOfSharp).trim();
        //comment
        if (posOfSharp + 1 < cfgLine.length())
        {
          comment = cfgLine.substring(posOfSharp + 1).trim();
        }
      }
      else
      {
        logUpgradeDebug("PU.insertCf[" + configFileToModify + "], line =comment posOfEqual = " + posOfEqual + " <> cfgLine length = " + cfgLine.length(), false, true);
        if (posOfEqual + 1 < cfgLine.length())
        {
          value = cfgLine.substring(posOfEqual + 1).trim();
        }
        else
        {
          value = "";
        }
      }
      //---------------------------
    }
    else
    {
      //If '#' found before '=' , then it's a comment
      if (posOfSharp >= 0)
      {
        property = "";
        value = "";
        comment = cfgLine.substring(posOfSharp + 1).trim();
      }
      else
      {
        //No '=' and no '#': the whole line is taken as the property name
        property = cfgLine;
        logUpgradeDebug("PU.insertCfgLine: [" + configFileToModify + "], line =[" + cfgLine + "] has no value and no comment. Seems strange ...", true, true);
      }
    }

    if (property == null)
    {
      throw new Exception("PU.insertCfgLine: [" + configFileToModify + "], line =Bad configuration line [" + cfgLine + "]");
    }


    logUpgrade("PU.insertCfgLine: [" + configFileToModify + "], property = [" + property + "], value = [" + value + "], comment = [" + comment + "]", false, true);

    // read the configuration files in memory and "insert" the property
    //----------------------------------------------
    String propertyInLine = null;
    Property theLine = null;
    boolean found = false;
    int lastLineContainingTheValue = -1;
    for (i = 0; i < cfgLines.size(); i++)
    {
      //-------------------------------
      //we "insert" a property. We have read the configuration file in memory
      //-------------------------------
      theLine = cfgLines.elementAt(i);

      //the name of the property in the file
      propertyInLine = theLine.getName();

      //Found it, by name or by comment
      if (((propertyInLine != null) && !propertyInLine.isEmpty() && propertyInLine.compareTo(property) == 0) || (!propertyInLine.isEmpty() &&
                                                                                                                 (propertiesWithoutSyncTag(propertyInLine).compareTo(
                                                                                                                      propertiesWithoutSyncTag(property)) == 0)) || (propertyInLine.isEmpty() &&
                                                                                                                                                                             (theLine.getComment() !=
                                                                                                                                                                                null
         && !theLine.getComment().isEmpty() && comment != null && !comment.isEmpty() && comment.equalsIgnoreCase(theLine.getComment()))))
      {
        found = true;
        lastLineContainingTheValue = i;
      }
    }
    //-------------------------------

    //-------------------------------
    //insert the new line at the right place ...
    //-------------------------------
    if (!found || (found && insertEvenIfMultipleOccurences))
    {
      //Create the new Property
      Property propertyToInsert = new Property(property, value, comment, null);

      // insert the property with new value in the buffered file
      int insertPos = -1;
      // An empty or missing file just gets the line.
      if (tempCfgFile.isEmpty())
      {
        tempCfgFile.addElement(propertyToInsert);
      }
      else if (property != null && !property.isEmpty())
      {
        //try to insert the line in alphabetical order in the comment area
        for (i = 0; i < tempCfgFile.size(); i++)
        {
          Property prop = tempCfgFile.elementAt(i);
          if ((prop.getName() != null) && ((prop.getName().isEmpty() == false) && (prop.getName().equals("prgPath") == false)) &&
              (prop.getName().compareTo(property) > 0))
          {
            insertPos = i;
            break;
          }
        }
        if (insertPos == -1)
        {
          if (lastLineContainingTheValue != -1)
          {
            insertPos = lastLineContainingTheValue;
          }
          else
          {
            insertPos = tempCfgFile.size();
          }
        }
        // Backs up over comment-only lines so the new property lands before the comment block of
        // the next property. With [x=1, #c, y=2] and new name "xa", the position starts at y (2)
        // and moves to 1.
        for (; insertPos > 0; insertPos--)
        {
          Property prop = tempCfgFile.elementAt(insertPos - 1);
          if (prop.getName() != null && !prop.getName().isEmpty())
          {
            break;
          }
        }
        if (insertPos >= tempCfgFile.size())
        {
          tempCfgFile.addElement(propertyToInsert);
        }
        else
        {
          tempCfgFile.insertElementAt(propertyToInsert, insertPos);
        }
      }
      else
      {
        // A comment-only line is appended at the end of the file.
        tempCfgFile.addElement(propertyToInsert);
      }

      // write the new configuration file
      writeConfigFile(configFileToModify, cfgLines);
      logUpgrade("PU.insertCfgLine: [" + configFileToModify + "], property=[" + property + "] not found ==> inserted", false, true);
    }
    else
    {
      logUpgrade("PU.insertCfgLine: [" + configFileToModify + "], property=[" + (property.isEmpty() == false ? property : "comment: [" + comment) +
                 "] already present ==> unchanged", false, true);
    }
  }

  /**
   * @param name
   */
  public static String propertiesWithoutSyncTag(String name)
  {
    if (name != null && name.toLowerCase().contains("(sync)"))
    {
      return name.substring(0, name.toLowerCase().indexOf("(sync)")).trim();
    }
    return name;
  }

  /**
   * delete a line in the configuration file
   *
   * @param fileToUpdate
   * @param nameOfPropertyToDelete
   * @throws IOException
   */
  void deleteCfgLine(File fileToUpdate, String nameOfPropertyToDelete) throws IOException
  {
    //-------------------------
    //varibale definitions
    //-------------------------
    int i = 0;
    Property lineDeleted = null;

    if (!fileToUpdate.exists())
    {
      logUpgradeDebug("PU.deleteCfgLine: [" + fileToUpdate + "] doesn't exist", false, true);
      return;
    }


    //-------------------------
    //read the configuration file
    //-------------------------

    Vector<Property> cfgLines = readConfigFile(fileToUpdate);


    // remove the line from the output vector
    //----------------------------------------------
    boolean done = false;
    String property = null;
    nameOfPropertyToDelete = nameOfPropertyToDelete.trim();
    for (i = 0; i < cfgLines.size() && !done; i++)
    {
      property = propertiesWithoutSyncTag(cfgLines.elementAt(i).getName());
      if ((property != null) && (property.compareTo(nameOfPropertyToDelete) == 0))
      {
        logUpgrade("PU.deleteCfgLine: [" + fileToUpdate + "],  property [" + nameOfPropertyToDelete + "]", false, true);
        lineDeleted = cfgLines.elementAt(i);
        cfgLines.removeElementAt(i);
        done = true;
      }
    }

    //-------------------------
    //write the file
    //-------------------------
    writeConfigFile(fileToUpdate, cfgLines);
  }



  /**
   * change the value of a line in the configuration file
   * ~~~~~~~~~~~~~~~~~~~~~~~~~
   * If the line is found, the value from this line is replaced with the value from the upgrade cfg line
   *
   * @param f
   * @param varName
   * @param value
   * @param insertIfNotFound insert the line when no line with this name exists
   * @throws IOException
   */
  private void changeCfgLineValue(File f, String varName, String value, boolean insertIfNotFound) throws IOException, Exception
  {
    //-------------------------
    //variable definitions
    //-------------------------
    int i = 0;
    Property theLine = null;

    //-------------------------
    //read the configuration file
    //-------------------------

    /*
     * if the file is inexistant,
     * then create a new one
     */
    if (!f.exists())
    {
      /*
       * Build the output vector of line by line information
       */
      Vector<Property> cfgLines = new Vector<Property>();
      cfgLines.addElement(new Property(varName, value, null, null));

      /*
       * And write the file
       */
      writeConfigFile(f, cfgLines);

      return;
    }

    Vector<Property> cfgLines = readConfigFile(f);

    logUpgradeDebug("PU.changeCfgLineValue: cfgFile = [" + cfgLines + "]", false, true);

    // replace the line in the output file
    //----------------------------------------------
    String propertyInLine = null;
    boolean done = false;
    for (i = 0; i < cfgLines.size() && !done; i++)
    {
      theLine = cfgLines.elementAt(i);
      propertyInLine = propertiesWithoutSyncTag(theLine.getName());
      if ((propertyInLine != null) && (propertyInLine.compareTo(propertiesWithoutSyncTag(varName)) == 0))
      {
        logUpgrade("PU.changeCfgLineValue: [" + f + "], replace [" + propertyInLine + "] with [" + value + "]", false, true);
        theLine.setValue(value);
        done = true;
      }
    }

    if (!done && insertIfNotFound)
    {
      //insert the missing property
      insertCfgLine(f, varName + " = " + value, false);
    }
    //~~~~~~~~~~~~~~~~~~~~~~~~~
    else
    {
      writeConfigFile(f, cfgLines);
    }
  }


  /**
   * update the value of a line in the configuration file
   * ~~~~~~~~~~~~~~~~~~~~~~~~~
   * Concatenate (or insert) to the value of the existing line in the configuration file
   *
   * @param f
   * @param varName
   * @param value
   * @param afterText
   * @throws IOException
   */
  private void updateCfgLineValue(File f, String varName, String value, String afterText) throws IOException, Exception
  {
    //-------------------------
    //variable definitions
    //-------------------------
    int i = 0;
    Property theLine = null;

    //-------------------------
    //read the configuration file
    //-------------------------

    /*
     * if the file is inexistant,
     * then create a new one
     */
    if (!f.exists())
    {
      /*
       * Build the output vector of line by line information
       */
      Vector<Property> cfgLines = new Vector<Property>();
      cfgLines.addElement(new Property(varName, value, null, null));

      /*
       * And write the file
       */
      writeConfigFile(f, cfgLines);

      return;
    }

    Vector<Property> cfgLines = readConfigFile(f);

    // replace the line in the output file
    //----------------------------------------------
    String propertyInLine = null;
    boolean done = false;
    for (i = 0; i < cfgLines.size(); i++)
    {
      theLine = cfgLines.elementAt(i);
      propertyInLine = theLine.getName();
      if (propertyInLine != null)
      {
        propertyInLine = propertyInLine.replace("(sync)", "").trim();
        if (matchWildcardString(varName, propertyInLine))
        {
          logUpgrade("PU.updateCfgLineValue: [" + f + "], replace [" + propertyInLine + "] with [" + value + "]", false, true);
          theLine.setValue(updateVariableValue(theLine.getValue(), value, afterText));
          done = true;
        }
      }
    }

    /*
     * We write the configuration file
     * if we found a value to update
     */
    if (done)
    {
      writeConfigFile(f, cfgLines);
    }
  }

  private boolean containsWildcards(String value)
  {
    return value != null && (value.indexOf("*") >= 0 || value.indexOf("?") >= 0);
  }


  /**
   * Recursive wildcard match: ? takes one character, and * takes one, several or none by trying
   * the three branches below. "*a?c" matches "xxabc". A key made only of stars matches an empty
   * value, and an empty key matches only an empty value.
   */
  private boolean matchWildcardString(String key, String value)
  {
    if (key == null || key.length() == 0)
    {
      //Match if value is null, no wildcard caracter at this level
      return value == null || value.length() == 0;
    }
    if (value == null || value.length() == 0)
    {
      //Match if first (and last) key character is a star, no wildcard caracter at this level
      return (key.charAt(0) == '*') ? matchWildcardString(key.substring(1), value) : false;
    }

    //If double star, we replace them by a single one
    while (key.indexOf("**") != -1)
    {
      //replace double star by single star
      key = key.replace("**", "*");
    }

    //We process the key/value from left to right
    // *a?b*cd* <=> 123abcdxcd
    if ((key.charAt(0) == '?') || (key.charAt(0) == value.charAt(0)))
    {
      //If equal or '?' sign found in key, we process the next char
      return matchWildcardString(key.substring(1), value.substring(1));
    }
    else if (key.charAt(0) == '*')
    {
      //If star sign found in key, we either process the next char in key or the next char in value
      if (matchWildcardString(key.substring(1), value.substring(1)) || // the star as a single wildcard caracter
          matchWildcardString(key.substring(0), value.substring(1)) || // the star consumes a character at this level
          matchWildcardString(key.substring(1), value.substring(0)))
      { // the star is an empty character
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      //Neither equal nor wildcard, key can't match
      return false;
    }
  }

  /**
   * @param oldValue
   * @param textToAdd
   * @param afterText
   */
  static String updateVariableValue(String oldValue, String textToAdd, String afterText)
  {
    if (afterText == null)
    {
      return oldValue + textToAdd;
    }

    if (afterText.isEmpty())
    {
      return textToAdd + oldValue;
    }

    int pos = oldValue.indexOf(afterText);
    if (pos != -1)
    {
      return oldValue.substring(0, pos + afterText.length()) + textToAdd + oldValue.substring(pos + afterText.length());
    }

    return oldValue + textToAdd;
  }

  /**
   * update a value of a variable in the configuration file if the name and value match specified strings
   * ~~~~~~~~~~~~~~~~~~~~~~~~~
   * If the matching name of a line is found in the configuration file,
   * then replace the matching value by another one
   *
   * @param f the configuration file
   * @param varName
   * @param findValue
   * @param replaceValue
   * @throws IOException
   */
  void findReplaceInCfgLineValue(File f, String varName, String findValue, String replaceValue) throws IOException, Exception
  {
    //-------------------------
    //variable definitions
    //-------------------------
    int i = 0;
    Property theLine = null;

    //-------------------------
    //read the configuration file
    //-------------------------

    /*
     * if the file is inexistant,
     * then there is nothing to do
     */
    if (!f.exists())
    {
      return;
    }

    Vector<Property> cfgLines = readConfigFile(f);

    // replace the line in the output file
    //----------------------------------------------
    String propertyInLine = null;
    boolean done = false;
    for (i = 0; i < cfgLines.size(); i++)
    {
      theLine = cfgLines.elementAt(i);
      propertyInLine = theLine.getName();
      if (propertyInLine != null)
      {
        propertyInLine = propertyInLine.replace("(sync)", "").trim();
        if (StringUtilities.matchWildcardString(varName, propertyInLine))
        {
          logUpgrade("PU.findReplaceCfgLineValue: [" + f + "], replace for [" + propertyInLine + "] value [" + findValue + "] with [" + replaceValue + "]",
                     false,
                     true);
          theLine.setValue(StringUtilities.replace(theLine.getValue(), findValue, replaceValue));
          done = true;
        }
      }
    }

    /*
     * We write the configuration file
     * if we found a value to update
     */
    if (done)
    {
      writeConfigFile(f, cfgLines);
    }
  }

  /**
   * update the name of a variable in the configuration file
   *
   * @param f the configuration file
   * @param oldVarName
   * @param newVarName
   * @param defaultValue if the old variable was not found, we insert the new one with the default value
   *
   * @throws IOException
   */
  private void changeCfgLineName(File f, String oldVarName, String newVarName, String defaultValue) throws IOException, Exception
  {
    //-------------------------
    //variable definitions
    //-------------------------
    int i = 0;
    Property theLine = null;

    //-------------------------
    //read the configuration file
    //-------------------------

    /*
     * if the file is inexistant,
     * then create a new one
     */
    if (!f.exists())
    {
      /*
       * Build the output vector of line by line information
       */
      Vector<Property> cfgLines = new Vector<Property>();
      cfgLines.addElement(new Property(newVarName, defaultValue, null, null));

      /*
       * And write the file
       */
      writeConfigFile(f, cfgLines);

      return;
    }

    Vector<Property> cfgLines = readConfigFile(f);

    // replace the line in the output file
    //----------------------------------------------
    String propertyInLine = null;
    boolean done = false;
    for (i = 0; i < cfgLines.size() && !done; i++)
    {
      theLine = cfgLines.elementAt(i);
      propertyInLine = theLine.getName();
      if ((propertyInLine != null) && (propertyInLine.compareTo(oldVarName) == 0))
      {
        logUpgrade("PU.changeCfgLine: [" + f + "], replace [" + propertyInLine + "] with [" + newVarName + "]", true, true);
        theLine.setName(newVarName);
        done = true;
      }
    }

    /**
     * We were not able to change, create a new line instead
     */
    if (!done)
    {
      insertCfgLine(f, newVarName + " = " + defaultValue, false);
    }
    //~~~~~~~~~~~~~~~~~~~~~~~~~
    else
    {
      /*
       * We write the configuration file
       * if we found a value to update
       */
      writeConfigFile(f, cfgLines);
    }
  }

  /**
   * @param file
   */
  Vector<Property> readConfigFile(File file) throws IOException
  {
    try
    {
      ConfigurationFileCommon configFile = new ConfigurationFileCommon(file);
      tempCfgFile.removeAllElements();
      final Hashtable<String, Vector<String>> commentLines = new Hashtable<String, Vector<String>>();
      final Vector<String> currentSetOfCommentLines = new Vector<String>();

      configFile.load(new IConfigurationFileListener()
        {
          @Override
          public boolean onPropertyDefinition(Property prop) throws ParsingException
          {
            //---------------------------
            //We add the property to the temporary config file in sorted order
            //---------------------------
            VectorUtilities.addInSortedVector(tempCfgFile, prop, configLineComparison);
            //---------------------------

            //---------------------------
            //if there has been comments lines just before this property,
            //     then they may be related to the property !
            //---------------------------
            if (!currentSetOfCommentLines.isEmpty())
            {
              // Keyed by property name, so when two properties share a name only the comments of
              // the last one are kept.
              commentLines.put(prop.getName(), VectorUtilities.copy(currentSetOfCommentLines));
              currentSetOfCommentLines.removeAllElements();
            }
            return true;
          }

        }, new INonPropertyLineListener()
        {
          @Override
          public boolean onNonPropertyLine(String line) throws ParsingException
          {
            // Collect the non-property lines; they are attached to the next property read
            currentSetOfCommentLines.addElement(line);

            return true;
          }
        }, false);

      if (!commentLines.isEmpty())
      {
        //--------------------
        //Now we insert the collected set of comment lines before their related variables
        //--------------------
        Enumeration<String> commentVariables = commentLines.keys();
        while (commentVariables.hasMoreElements())
        {
          String variable = commentVariables.nextElement();
          for (int i = 0; i < tempCfgFile.size(); i++)
          {
            if (tempCfgFile.elementAt(i).getName().equals(variable))
            {
              Vector<String> comments = commentLines.get(variable);
              //
              //We insert the lines in reverse order, as we insert them at the same position (just before the property that will
              //be slided right upon each insertion
              for (int j = comments.size() - 1; j >= 0; j--)
              {
                String comment = comments.elementAt(j).trim();
                if (comment.startsWith("#"))
                {
                  comment = comment.substring(1);
                }
                tempCfgFile.insertElementAt(new Property("", "", comment.trim(), null), i);
              }
              break;
            }
          }
        }
        //--------------------
      }

      if (!currentSetOfCommentLines.isEmpty())
      {
        //Process comment lines read at the end of the file
        for (int i = 0; i < currentSetOfCommentLines.size(); i++)
        {
          String comment = currentSetOfCommentLines.elementAt(i).trim();
          if (comment.startsWith("#"))
          {
            comment = comment.substring(1);
          }
          tempCfgFile.addElement(new Property("", "", comment.trim(), null));
        }
      }
    }
    catch (ParsingException e)
    {
      //parsing errors are ignored
    }
    catch (IOException ioe)
    {
      // throw exception in case of I/O exception
      throw ioe;
    }


    // The shared field itself, not a copy: the next read on this instance replaces its contents.
    return tempCfgFile;
  }

  /**
   * @param f
   * @param cfgLines
   * @throws IOException
   */
  void writeConfigFile(File f, Vector<Property> cfgLines) throws IOException
  {
    logUpgradeDebug("PU.writeConfigFile(" + f + ")", false, true);

    BufferedWriter config_out = null;

    Property theLine = null;

    try
    {
      File parent = new File(f.getParent());
      if (!parent.exists() || !parent.isDirectory())
      {
        logUpgrade("PU.writeConfigFile: parent file directory [" + parent + "] doesn't exist: creating it", true, true);
        parent.mkdirs();
      }
      if (!f.canWrite())
      {
        f.delete();
      }
      config_out = new BufferedWriter(new FileWriter(f));
      for (int i = 0; i < cfgLines.size(); i++)
      {
        //-------------------------------
        //we write the file line by line
        //-------------------------------
        theLine = cfgLines.elementAt(i);

        // comment
        if (((theLine.getName() == null) || theLine.getName().isEmpty()) && (theLine.getComment() != null))
        {
          config_out.write("# " + theLine.getComment());
        }

        if (theLine.getName() != null && !theLine.getName().isEmpty())
        {
          if (theLine.getValue() != null)
          {
            config_out.write(theLine.getName() + "=" + theLine.getValue());
          }
          else if ((theLine.getName() != null) && (theLine.getName().isEmpty() == false))
          {
            config_out.write(theLine.getName() + "=");
          }

          // comment
          if ((theLine.getComment() != null) && !theLine.getComment().isEmpty())
          {
            config_out.write("# " + theLine.getComment());
          }
        }
        config_out.newLine();
      }
      config_out.close();
    }
    catch (IOException e)
    {
      logUpgradeError("PU.writeConfigFile: unable to write", e, true, true);
      throw e;
    }
    logUpgradeDebug("PU.writeConfigFile: written", true, true);
  }


    /**
     * Deletes the version folders under upgrade/files/<entity> that the upgrade no longer needs. A
     * folder is removed when its name has a dot and only digits and dots, is not named by a
     * VERSION line, and has a release.version different from the target's. With target "8.12.7",
     * "8.11.3" is deleted, "8.12.5" is kept and "notes" is skipped. Does nothing when
     * doCleanUpgradeDir is false.
     */
    private void cleanUpgradeDir() throws Exception {

        logUpgradeDebug("PU.cleanUpgradeDir: " + LOG_DESIGN_L3 +
                            (doCleanUpgradeDir ? "" : " not") + " cleaning upgrade dir", true, true);

        if (doCleanUpgradeDir == false) {
            return;
        }

        final int PROGRESS_MAIN_INDEX = 20;

        // "8.12.7" gives "8.12", so every folder of the same release.version is kept.
        String targetMainVersion = getReleaseAndVersion(targetVersion); // that will be xx.yy

        if (control != null) {
            control.setControlerProgress(PROGRESS_MAIN_INDEX, 1);

            // header
            control.setControlerInfoLine(LanguageCommon.translate("Automatic upgrading") + " ...", 1);
            control.setControlerInfoLine(LanguageCommon.translate("Cleaning upgrade directory") + " ... ", 2);
            control.setControlerProgress(0, 2);
        } else if (consoleLog == false) {
            thisLorratecApplicationCommon.setInfo(LanguageCommon.translate("Automatic upgrading") + " ..." + " " +
                    LanguageCommon.translate("Cleaning upgrade directory") + " ... " + "0 %");
        }

        String upgradeDir = thisLorratecApplicationCommon.getProperties("localUpgradePath");
        if (upgradeDir.compareTo("") == 0) {
            upgradeDir = thisLorratecApplicationCommon.getProperties("prgPath")+File.separator+"upgrade";
        }

        logUpgrade("PU.cleanUpgradeDir: [" + upgradeDir + "]", true, true);

        String[] list = new File(upgradeDir + File.separator + "files" + File.separator + entity).list();

        if ((list != null) && (list.length > 0)) {

            for (String aList : list) {
                if (getReleaseAndVersion(aList) == null) {
                    continue;
                }
                // folders of versions named by a VERSION line are still needed by the upgrade
                if ((instructions != null) && instructions.contains("VERSION \"" + aList + "\"")) {
                    continue;
                }
                if ((getReleaseAndVersion(aList).equals(targetMainVersion) == false) &&
                    (StringUtilities.containsOnly(aList, "0123456789.") == true)) {

                    String dir = upgradeDir + File.separator + "files" + File.separator + entity +
                            File.separator + aList;
                    logUpgrade("PU.cleanUpgradeDir: deleting [" + dir + "]", false, true);
                    try {
                        FileUtilitiesCommon.deleteDir(dir, true, false);
                    } catch(Exception e) {
                        throw new Exception("PU.cleanUpgradeDir: can't delete [" + dir + "] : " + e.toString());
                    }
                }
            }
        }
    }


    // --- static ---


    /* version = "8.12" will return "8"
     */
    public static int getRelease(String version) {

        if ((version != null) && (version.isEmpty() == false)) {

            int i = version.indexOf(".");
            if (i == 0) {
                return 0; // default
            }
            try {
                return Integer.parseInt(version.substring(0, i));
            } catch(Throwable t) {
                logUpgradeError("PU.getRelease: erroneous version [" + version + "]", true, true);
                return -1;
            }
        }

        return 0; // default
    }


    /* version = "8.12" will return "12"
     */
    public static int getVersion(String version) {

        if ((version != null) && (version.isEmpty() == false)) {

            int i = version.indexOf(".");
            if (i == 0) {
                // default
                return -1;
            }
            int j = version.indexOf(".", i+1);
            try {
                if (j == -1) {
                    return Integer.parseInt(version.substring(i+1));
                } else {
                    return Integer.parseInt(version.substring(i+1, j));
                }
            } catch(Throwable t) {
                logUpgradeError("PU.getVersion: erroneous version [" + version + "]", true, true);
                return -1;
            }
        }

        // default
        return -1;
    }


    /* get "xx.yy" from "xx.yy.zz"
     */
    public static String getReleaseAndVersion(String version) {

        if ((version != null) && (version.isEmpty() == false)) {

            int i = version.indexOf(".");
            if (i <= 0) {
                return null;
            }
            int j = version.indexOf(".", i+1);
            try {
                if (j == -1) {
                    return version;
                } else {
                    return version.substring(0, j);
                }
            } catch(Throwable t) {
                logUpgradeError("PU.getVersion: erroneous version [" + version + "]", true, true);
                return null;
            }
        }

        // default
        return null;
    }


    /* version = "8.12.6" will return 6
     */
    private static int getSubversion(String version) {

        if ((version != null) && (version.isEmpty() == false)) {

            int i = version.indexOf(".");
            if (i == -1) {
                return 0; // default
            }
            i = version.indexOf(".", i+1);
            if (i == -1) {
                return 0; // default
            }
            try {
                return Integer.parseInt(version.substring(i+1));
            } catch(Throwable t) {
                logUpgradeError("PU.getSubversion: erroneous version [" + version + "]", true, true);
                return 0;
            }
        }

        return 0; // default
    }


    /**
     * Reads the listed files in order into one list, removing indentation from each line. With
     * more than one file, each file's lines are preceded by VERSION "<its target>", so origin
     * folders switch per file during execution. A file that cannot be read is logged and skipped.
     * The name of the last file is put at index 0 for the caller to take off. Null or empty input
     * gives null.
     */
    private static Vector<String> concatenate(String filepath, Vector<String> fileNames) {

        if ((fileNames == null) || (fileNames.isEmpty() == true)) {
            return null;
        }

        Vector<String> result = new Vector<>();

        BufferedReader bufr;
        String st;

        for (int i = 0; i < fileNames.size(); i++) {

            // add the VERSION in case many files are concatenated
            if (fileNames.size() > 1) {
                result.addElement("VERSION \"" +
                        getTargetVersionFromInstructionFileName(fileNames.elementAt(i)) +
                        "\"");
            }

            try {
                bufr = new BufferedReader(new FileReader((filepath != null) ?
                    (filepath + File.separator + fileNames.elementAt(i)) : fileNames.elementAt(i)));

                while (bufr.ready()) {
                    st = bufr.readLine();
                    st = StringUtilities.removeIdentation(st);
                    result.addElement(st);
                }
                bufr.close();
            } catch (Exception e) {
                logUpgradeError("PU.concatenate: impossible to read [" + fileNames.elementAt(i) + "]", e, false, true);
            }
        }

        // the name of the last file goes first
        result.insertElementAt(fileNames.lastElement(), 0);

        logUpgradeDebug("PU.concatenate: returning result = [" + result + "]", false, true);

        return result;
    }


    /* get all the files from the ??_upgrade_xx.yy_* that have an target version
       higher than client_version_.client_sub_release
     */
    private static Vector<String> getAvailableUpgradeInstructionFiles(String filepath, String clientEntity,
                                                                      int client_release, int client_version,
                                                                      int client_sub_version) {

        String filename = (clientEntity + "_upgrade_" + client_release + "." +
                StringUtilities.zeroPrepend(client_version, 2) + "_").toLowerCase().trim();
        logUpgrade("PU.getAvailableUpgradeInstructionFiles: looking for [" + filename +
                   "] (client sub-version=[" + client_sub_version + "])", true, true);

        String[] list = new File(filepath).list(new ExtOnlyFilter(".tmu"));

        Vector<String> availableFiles = new Vector<>();
        String target;
        if (list != null) {

            for (int i = 0; i < list.length; i++) {

                logUpgradeDebug("PU.getAvailableUpgradeInstructionFiles: file[" + i + "] = " + list[i], false, true);

                if (list[i].toLowerCase().startsWith(filename)) {

                    // accept everything; useful if the sub-version is not known
                    if (client_sub_version <= 0) {

                        logUpgradeDebug("PU.getAvailableUpgradeInstructionFiles: accepting [" + list[i] + "]", false, true);
                        VectorUtilities.addInSortedVector(availableFiles, list[i], comparator);

                    } else {

                        // take only the files providing a higher target version
                        target = getTargetVersionFromInstructionFileName(list[i]);  // that will be xx.yy.zz

                        if (((getRelease(target) == client_release) && (getVersion(target) == client_version) &&
                             (getSubversion(target) > client_sub_version)) ||
                            (getRelease(target) > client_release) || (getVersion(target) > client_version)) {

                            logUpgradeDebug("PU.getAvailableUpgradeInstructionFiles: accepting [" + list[i] + "]", false, true);
                            VectorUtilities.addInSortedVector(availableFiles, list[i], comparator);
                        }
                    }
                }
            }
        }

        if (availableFiles.isEmpty() == true) {
            return null;
        } else {
            return availableFiles;
        }
    }


    // --- inner classes ---


    public class InstructionUnzip {


        /**
         * Parsed form of UNZIP "archive" "destination" [overwrite=no]; the paths are read lazily
         * from the stored line.
         */
        private String instructionLine = null;

        private String zipFile = null;

        private String destinationDir = null;

        // base directory for the expanded paths
        private String rootDestinationDir = null;

        private Boolean overwrite = null; // can be null, or true, or false


        /**
         * A closing quote is appended when the line does not end with one, so a trailing option
         * does not keep the last path from being found.
         */
        public InstructionUnzip(String instruction) {
            instructionLine = instruction;

            // add the mandatory "
            if (instructionLine.endsWith("\"") == false) {
                instructionLine += "\"";
            }

            // get the overwrite option
            if (instruction != null) {
                // The value starts 10 characters after the match, the length of "overwrite=", and
                // ends at the next space or at the end of the instruction.
                int posOfOverwriteOption = instruction.toLowerCase().indexOf("overwrite=");
                if (posOfOverwriteOption != -1) {
                    // The option value runs from 10 characters past the match (the length of
                    // "overwrite=") to the next space or the end: "overwrite=no" and
                    // "overwrite=false" turn overwriting off, and any other value leaves the
                    // default of true.
                    int posOfNextSpace = instruction.indexOf(" ", posOfOverwriteOption + 10);
                    if (posOfNextSpace == -1) {
                        posOfNextSpace = instruction.length();
                    }
                    if (posOfNextSpace != -1) {
                        String value = instruction.substring(posOfOverwriteOption + 10, posOfNextSpace).toLowerCase();
                        if ("no".equals(value) || "false".equals(value)) {
                            overwrite = Boolean.valueOf(false);
                        }
                    }
                }

                if (overwrite == null) {
                    // default
                    overwrite = Boolean.valueOf(true);
                }
            }
        }


        /**
         * Expands both paths and resolves them against rootDestinationDir, which must be set
         * first, and unzips with the parsed overwrite option. A false result becomes an exception
         * whose "Impossible to unzip" text doUpgrade reads as a sign of a read-only installation.
         */
        public void perform() throws Exception {

            Unzip unzip = new Unzip();

            // overwrite option taken from the instruction
            unzip.setForceOverwriteIfExist(overwrite);

            try {
                File destination = new File(rootDestinationDir, expandPath(getDestinationDir()));
                File zipFileToHandle = new File(rootDestinationDir, expandPath(getZipFile()));

                logUpgrade("PU.InstructionUnzip.perform: destination = [" + destination +
                        "], zipFile = [" + zipFileToHandle + "]", false, true);

                if (unzip.unZip(zipFileToHandle.toString(), destination.toString()) == false) {
                    throw new Exception("PU.Unzip.perform: impossible to unzip [" + zipFileToHandle + "]");
                }

            } catch (Exception e) {
                logUpgradeError("PU.InstructionUnzip.perform: unzip operation on [" + instructionLine + "]", e, true, true);
                throw e;
            }
        }


        public void setRootDestinationDir(String destDir) {
            rootDestinationDir = destDir;
        }


        public String getRootDestinationDir() {
            return rootDestinationDir;
        }


        public String getInstructionLine() {
            return instructionLine;
        }


        /**
         * Cached after the first call; an invalid line logs an error and returns null.
         */
        public String getZipFile() {
            if (zipFile == null) {
                zipFile = extractFilePath(instructionLine, null);
                if (zipFile == null) {
                    logUpgradeError("PU.InstructionUnzip.getZipFile: instruction [" + instructionLine + "] is not valid", true, true);
                }
            }
            return zipFile;
        }


        /**
         * Located by searching for the archive path's text in the line and skipping it, its
         * closing quote and one space.
         */
        public String getDestinationDir() {
            if (destinationDir == null) {
                if (zipFile == null) {
                    getZipFile();
                }
                try {
                    destinationDir = extractFilePath(instructionLine.substring(instructionLine.indexOf(zipFile) + zipFile.length() + 2),
                                                     null);
                } catch (IndexOutOfBoundsException iobe) {
                    destinationDir = null;
                    logUpgradeError("PU.InstructionUnzip.getDestinationDir: instruction [" + instructionLine + "] is not valid",
                                true, true);
                }
            }
            return destinationDir;
        }


        public Boolean isForceOverwrite() {
            return overwrite;
        }
    }



    /**
     * Parsed form of UPGRADE_LAUNCHER "exe" ["lac"] ["bat"], which replaces the launchers in the
     * entity's base folder with the new ones.
     */
    public class InstructionUpgradeLauncher {


        private String instructionLine = null;

        private String exeFile = null;
        private String lacFile = null;
        private String batFile = null;

        // base directory for the expanded paths
        private String rootDestinationDir = null;


        public InstructionUpgradeLauncher(String instruction) {
            instructionLine = instruction;

            // add the mandatory "
            if (instructionLine.endsWith("\"") == false) {
                instructionLine += "\"";
            }
        }


        public void setRootDestinationDir(String destDir) {
            rootDestinationDir = destDir;
        }


        public String getRootDestinationDir() {
            return rootDestinationDir;
        }


        /**
         * Works in the folder given by "$B" under rootDestinationDir. Every .exe there is moved to
         * a "temp" subfolder and the new exe is copied back under each old name and under
         * "<globalName>.exe". When a lac file is given, the .lac and .lax files go to temp and the
         * new lac is copied under each exe name with ".lac". When a bat file is given, the .bat
         * files go to temp and the new one is copied under each old name. The new lac and bat
         * files are deleted once copied.
         */
        public void perform() throws Exception {

            // 2) replace *.exe by the new file

            try {


                logUpgrade("PU.InstructionUpgradeLauncher.perform: rootDestination = [" + getRootDestinationDir() + "]", true, true);
                File launchersDirectory = new File(expandPath(rootDestinationDir + File.separator + "$B"));


                // move all exe to temp
                String[] listOfExe = FileUtilitiesCommon.moveFiles(launchersDirectory, new ExtOnlyFilter(".exe"),
                                                                   new File(launchersDirectory, "temp"));
                // Adds "<globalName>.exe" to the list of moved names, so the standard launcher is
                // always written even when no exe was present.
                listOfExe = ArrayUtilities.addUniqueToArray(listOfExe,
                                                            thisLorratecApplicationCommon.getRoughProperties("globalName") + ".exe");

                // replace all moved exe by the new one
                if ((listOfExe != null) && (listOfExe.length > 0)) {
                    for (String aListOfExe : listOfExe) {
                        File src = new File(rootDestinationDir, expandPath(getExeFile()));
                        File dst = new File(launchersDirectory, aListOfExe);
                        logUpgrade("PU.InstructionUpgradeLauncher.perform: copying file [" + src + "] to [" + dst + "]", false, true);
                        FileUtilitiesCommon.copyFile(src.toString(), dst.toString(), true);
                    }
                }

                // create the standard exe from the directory
                File src = new File(rootDestinationDir, expandPath(getExeFile()));
                File dst = new File(launchersDirectory,
                        thisLorratecApplicationCommon.getProperties("globalName") + ".exe");
                FileUtilitiesCommon.copyFile(src.toString(), dst.toString(), true);


                // 3) replace *.lac by the new one
                if ((getLacFile() != null) && (getLacFile().isEmpty() == false)) {

                    // move all lac and lax to temp
                    FileUtilitiesCommon.moveFiles(launchersDirectory, new ExtOnlyFilter(".lac"),
                                                  new File(launchersDirectory, "temp"));
                    FileUtilitiesCommon.moveFiles(launchersDirectory, new ExtOnlyFilter(".lax"),
                                                  new File(launchersDirectory, "temp"));
                }

                // 4) replace *.bat by the new one
                String[] listOfBat = null;
                if ((getBatFile() != null) && (getBatFile().isEmpty() == false)) {
                    listOfBat =
                            FileUtilitiesCommon.moveFiles(launchersDirectory, new ExtOnlyFilter(".bat"),
                                                          new File(launchersDirectory, "temp"));
                }

                // lac
                if ((getLacFile() != null) && (getLacFile().isEmpty() == false)) {

                    // there was at least one exe
                    if ((listOfExe != null) && (listOfExe.length > 0)) {

                        // copy the new lac under the names of the exe
                        for (String aListOfExe : listOfExe) {
                            src = new File(rootDestinationDir, expandPath(getLacFile()));
                            // "demo.exe" becomes "demo.lac", so each launcher gets a matching lac
                            // file.
                            dst = new File(launchersDirectory, StringUtilities.replace(aListOfExe, ".exe", ".lac"));
                            logUpgrade("PU.InstructionUpgradeLauncher.perform: copying file [" + src + "] to [" + dst + "]", false, true);
                            FileUtilitiesCommon.copyFile(src.toString(), dst.toString(), true);
                        }
                    } else {

                        // create the standard lac from the directory
                        File orig = new File(rootDestinationDir, expandPath(getLacFile()));
                        File copy = new File(launchersDirectory,
                                thisLorratecApplicationCommon.getProperties("globalName") + ".lac");
                        logUpgrade("PU.InstructionUpgradeLauncher.perform: creating file [" + copy + "] from [" + orig + "]", false, true);
                        FileUtilitiesCommon.copyFile(orig.toString(), copy.toString(), true);
                    }

                    // delete unzipped lac
                    File deleted = new File(rootDestinationDir, expandPath(getLacFile()));
                    logUpgrade("PU.InstructionUpgradeLauncher.perform: deleting file [" + deleted + "]", false, true);
                    deleted.delete();
                }


                // bat (as lac)
                if ((listOfBat != null) && (getBatFile() != null) && (getBatFile().isEmpty() == false)) {

                    for (String aListOfBat : listOfBat) {
                        src = new File(rootDestinationDir, expandPath(getBatFile()));
                        dst = new File(launchersDirectory, aListOfBat);
                        logUpgrade("PU.InstructionUpgradeLauncher.perform: copying file [" + src + "] to [" + dst + "]", false, true);
                        FileUtilitiesCommon.copyFile(src.toString(), dst.toString(), true);
                    }

                    // delete unzipped bat
                    File deleted = new File(rootDestinationDir, expandPath(getBatFile()));
                    logUpgrade("PU.InstructionUpgradeLauncher.perform: deleting file [" + deleted + "]", false, true);
                    deleted.delete();
                }
            } catch (Exception e) {
                logUpgradeError("PU.InstructionUpgradeLauncher.perform: trying to perform", e, true, true);
                throw e;
            }
        }


        public String getInstructionLine() {
            return instructionLine;
        }


        public String getExeFile() {
            if (exeFile == null) {
                exeFile = extractFilePath(instructionLine, null);
                if (exeFile == null) {
                    logUpgradeError("PU.UpgradeLauncher.getExeFile: instruction [" + instructionLine + "] is not valid", true, true);
                }
            }
            return exeFile;
        }


        /**
         * Second quoted argument. When the line ends after the exe argument, skipping its closing
         * quote and a space runs past the end and the caught exception yields "", meaning no lac
         * file.
         */
        public String getLacFile() {
            if (lacFile == null) {
                try {
                    Vector<Integer> positionInString = new Vector<>();
                    extractFilePath(instructionLine, positionInString);
                    lacFile = extractFilePath(instructionLine.substring(positionInString.elementAt(1).intValue() + 2), null);
                } catch (IndexOutOfBoundsException iobe) {
                    lacFile = "";
                    logUpgradeError("PU.InstructionUpgradeLauncher.getLacFile: instruction [" + instructionLine + "] is not valid",
                                    true, true);
                }
            }
            return lacFile;
        }


        /**
         * Third quoted argument, reached by skipping two arguments; any missing one yields ""
         * without logging.
         */
        public String getBatFile() {
            if (batFile == null) {
                try {
                    Vector<Integer> positionInString = new Vector<>();
                    String instruction = instructionLine;
                    extractFilePath(instruction, positionInString);
                    instruction = instruction.substring(positionInString.elementAt(1).intValue() + 2);

                    positionInString = new Vector<>();
                    extractFilePath(instruction, positionInString);
                    instruction = instruction.substring(positionInString.elementAt(1).intValue() + 2);
                    batFile = extractFilePath(instruction, null);
                } catch (IndexOutOfBoundsException iobe) {
                    batFile = "";
                }
            }
            return batFile;
        }
    }


    /**
     * Checks every FILE_ADD line that applies, using the VERSION block in force to find the file
     * under upgrade/files/<entity>/<version>/ (or at its absolute path). An existing file whose
     * length or CRC differs from the instruction is deleted; missing files do not count as
     * failures. Returns false when any file was deleted or its check raised an exception.
     */
    public boolean checkFiles() {

        String currentTargetVersion = targetVersion;
        String expandedFilePathName = null;

        boolean everythingIsPerfect = true;

        for (int instr = 0; instr < instructions.size(); instr++) {

            String instruction = instructions.elementAt(instr).trim();

            boolean conditionalSectionAppliesToMe;

            if (instruction.startsWith("CONDITIONAL_SECTION ")) {
                // check the condition
                conditionalSectionAppliesToMe = checkUpgradeCondition(instruction);

                if (conditionalSectionAppliesToMe == false) {
                    // skip all the lines in the conditional section
                    int endOfSection = findPositionOfEndOfCondition(instructions, instr);
                    instr = endOfSection;

                    // then continue the loop for the end
                    continue;
                }
            }

            logUpgradeDebug("PU.downloadAndCheckFiles: instr = " + instr, false, true);

            if (instruction.startsWith("FILE_ADD ")) {

                // The split happens before the try, so a malformed size or CRC throws out of this
                // method instead of being counted as a failure.
                Vector<Object> split = getFilename_size_crc(instruction);

                String filePathName = (String) split.elementAt(0);
                int fileSize = (Integer)split.elementAt(1);
                long fileCRC = (Long)split.elementAt(2);

                try {

                    if (filePathName == null) {
                        throw new UpgradeFailedException("PU.checkFiles: instruction [" + instruction + "] is not valid");
                    }

                    logUpgrade("PU.checkFiles: filePathName = [" + filePathName + "]", false, true);

                    // --- check if the file is present and if yes, if it is valid ---

                    String tmp = expandPath(filePathName);
                    File f = new File(tmp);

                    if (f.isAbsolute() == false) {

                        expandedFilePathName = thisLorratecApplicationCommon.getProperties("localUpgradePath");

                        if (expandedFilePathName.compareTo("") == 0) {
                            expandedFilePathName = thisLorratecApplicationCommon.getProperties("prgPath") + File.separator + "upgrade";
                        }

                        expandedFilePathName = expandedFilePathName + File.separator + "files" + File.separator +
                                               entity + File.separator + currentTargetVersion + File.separator + tmp;
                    } else {
                        expandedFilePathName = tmp;
                    }

                    logUpgradeDebug("PU.checkFiles: expanded filePathName = [" + expandedFilePathName + "]", false, true);

                    f = new File(expandedFilePathName);

                    if ((f.exists() == true) && (isFileValid(f.getAbsolutePath(), fileSize, fileCRC) == false)) {
                        // file is not valid; it is deleted
                        f.delete();

                        everythingIsPerfect = false;
                    }

                } catch (Exception e) {
                    logUpgradeError("PU.checkFiles: trying to check [" + instruction + "]", e, true, true);
                    everythingIsPerfect = false;
                }

            } else if (instruction.startsWith("VERSION ")) {
                currentTargetVersion = extractFilePath(instructions.elementAt(instr).trim(), null);
            }
        }

        return everythingIsPerfect;
    }

	/**
	 * Extracts 3 arguments of a FILE_ADD instruction
	 * 
	 * @param instruction
	 *            a FILE_ADD instruction
	 * @return a Vector of 3 items: filename, file size, file CRC
	 * @throws NumberFormatException
	 *             if the instruction does not have proper format
	 */
	public static Vector<Object> getFilename_size_crc(String instruction) throws NumberFormatException {
		// I - 1st field is the file name
		Vector<Object> result = new Vector<Object>();
		String filePathName = extractFilePath(instruction, null);
		result.addElement(filePathName);

		// skip the keyword, the path and the 2 quotes around the path
		StringTokenizer stringTok = new StringTokenizer(instruction.substring("FILE_ADD ".length() + 2 + filePathName.length()));

		// II - 2nd field is the file size
		String temp = null;
		try {
			temp = stringTok.nextToken();
			logUpgradeDebug("PU.getFilename_size_crc: getting size from [" + temp + "]", false, true);
			result.addElement(Integer.valueOf(temp));
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException("PU.getFilename_size_crc: bad file length [" + temp + "] for instruction ["
					+ instruction + "]");
		}

		// III - 3rd field is the file 32 bit CRC
		try {
			temp = stringTok.nextToken();
			result.addElement(Long.valueOf(temp, 16));
			return result;
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException("PU.getFilename_size_crc: bad file CRC [" + temp + "] for instruction ["+instruction+"]");
		}
	}

	/**
	 * Checks file by comparing provided vs. actual length, and vs. actual CRC
	 * 
	 * @param filePathName
	 *            the absolute path to the file to be tested
	 * @param fileSize
	 *            the expected length of the file
	 * @param fileCRC
	 *            the CRC of the file
	 * @throws Exception
	 *             if the file can't be read, or if crc differs from expected one, or file length
	 *             differs
	 */
	public static void checkFileValidity(String filePathName, long fileSize, long fileCRC) throws Exception {
		File f = new File(filePathName);
		logUpgradeDebug("PU.checkFileValidity: size = " + f.length() + ", expected = " + fileSize, false, true);
		if (fileSize != f.length()) {
			throw new Exception("PU.checkFileValidity : bad file length for [" + filePathName + "]: file size is "
					+ f.length() + " while expected " + fileSize);
		}
		// I- reading the current file
		// ---------------------------
		byte[] current_file_array = null;
		try {
			FileInputStream finput = new FileInputStream(filePathName);
			int current_file_size = finput.available();
			current_file_array = new byte[current_file_size];
			finput.read(current_file_array);
			finput.close();
		} catch (IOException ioe) {
			throw new Exception("UpgradeRMImpl.checkFileValidity : server file access error (" + filePathName + ")");
		} catch (ArrayIndexOutOfBoundsException ae) {
			throw new Exception("UpgradeRMIImpl.checkFileValidity : error in Message sent by client");
		}
		// II- checking the expected CRC against CRC of current file
		// ---------------------------------------------------------
		CRC32 crc_object = new CRC32();
		crc_object.update(current_file_array);
		logUpgradeDebug("PU.checkFileValidity: CRC = " + crc_object.getValue() + ", expected = " + fileCRC, false, true);
		if (fileCRC != crc_object.getValue()) {
			throw new Exception("PU.checkFileValidity : bad file CRC for [" + filePathName + "]");
		}
	}

	/**
	 * Check whether a file is valid for an upgrade (by checking that everything is as expected:
	 * existing file, length, CRC)
	 * 
	 * @param filePathName
	 *            the absolute path to the file to be tested
	 * @param fileSize
	 *            the expected length of the file
	 * @param fileCRC
	 *            the CRC of the file
	 * @return true if the file is valid (has right length and right CRC), or false
	 */
	public static boolean isFileValid(String filePathName, long fileSize, long fileCRC) {
		try {
			checkFileValidity(filePathName, fileSize, fileCRC);
			return true;
		} catch (Exception e) {
			logUpgradeError("PU.isFileValid: [" + filePathName + "], size = " + fileSize + ", crc = " + fileCRC, e, true,
					true);
			return false;
		}
	}

	/**
	 * Checks if an instruction has the right syntax and path(s).
	 * 
	 * @param instruction
	 *            an upgrade instruction
	 * @param checkFileAndPathExistence
	 *            whether the paths used in the instruction must also exist (and FILE_ADD files
	 *            match their length and CRC)
	 * @return an explanation if the instruction checks are not OK, or null
	 */
	public static String checkUpgradeInstruction(String instruction, boolean checkFileAndPathExistence) {

		if (instruction == null)
			return "Null instruction";

		instruction = instruction.trim();

		if (instruction.isEmpty())
			return "Empty instruction";

		///////////// LINE CONTENT SYNTAX CHECK and PARAMETERS PRESENCE //////////////
		String destDir = thisLorratecApplicationCommon.getProperties("prgPath") + File.separator;
		// the path in which we'll find the file used in the instruction, for existence check

		try {

			// 1. first test if there is a problem with $ in instruction
			// ---------------------------------------------------------
			String error = checkDollarSyntax(instruction);

			if (error != null)
				return "Instruction [" + instruction + "]: " + error;

			// 2. checking instruction, with parameters and paths
			// --------------------------------------------------

			// "nice" quotes (as pasted from Excel) are rejected: only plain quotes are accepted
			if (instruction.contains("“") || instruction.contains("”"))
				return "Instruction [" + instruction + "]: Don't use 'nice' quotes from Excel but classical, plain quotes";

			// A bare FILE_ADD with no argument is accepted as is.
			if (instruction.equals("END_OF_CONDITIONAL_SECTION")
					|| instruction.equals("FILE_ADD"))
				return null;

			// 2-a. Instructions with path(s) and possible control
			// ---------------------------------------------------

			if (instruction.startsWith("FILE_ADD ")) {
				try {
					Vector<Object> split = getFilename_size_crc(instruction);

					String filePathName = (String) split.elementAt(0);

					if ((filePathName == null) || filePathName.isEmpty())
						return "Instruction [" + instruction + "]: path [" + filePathName + "] impossible to extract";

					int fileSize = (Integer) split.elementAt(1);
					long fileCRC = (Long) split.elementAt(2);

					if (checkFileAndPathExistence) {
						File f = new File(expandPath(destDir, filePathName));
						if (!f.exists())
							return "Instruction [" + instruction + "]: path [" + f + "] doesn't exist";
						if (!isFileValid(f.getAbsolutePath(), fileSize, fileCRC))
							return "Instruction [" + instruction + "]: path [" + f + "]: "
									+ "file length and CRC don't correspond to those specified in the instruction";
					}

					return null;
				} catch (Throwable t) {
					String filePathName = extractFilePath(instruction, null);
					if (filePathName == null) // if there is no valid path/file name, the instruction is invalid
						return "Instruction [" + instruction + "] has no valid file or path";
					else {
						if (checkFileAndPathExistence) {
							String dir = expandPath(destDir, filePathName);
							File f = new File(dir);
							if (!f.exists())
								return "Instruction [" + instruction + "]: path [" + f + "] doesn't exist";
						}
					}

					if ((instruction.indexOf(filePathName) + filePathName.length() + 1) == instruction.length())
						// if we are exactly at the end of the instruction: OK (no length and CRC given)
						return null;

					// we have a path, but something goes wrong while extracting fileSize or the CRC
					// from the instruction
					return "Instruction [" + instruction + "]: impossible to extract path, size or CRC from instruction:"
							+ t.toString();
				}
			}

			if (instruction.startsWith("DIR_ADD") || instruction.startsWith("DIR_DEL")
					|| instruction.startsWith("FILE_DEL")) {
				Vector<Integer> positionInString = new Vector<Integer>();
				String filePathName = extractFilePath(instruction, positionInString);
				if (filePathName == null) // if there is no valid path/file name, the instruction is invalid
					return "Instruction [" + instruction + "] has no valid file or path";

				if (checkFileAndPathExistence && (!instruction.startsWith("FILE_DEL"))) { // (for FILE_DEL, the file
																							// doesn't need to exist)
					String dir = expandPath(destDir, filePathName);
					File f = new File(dir);
					if (!f.exists())
						return "Instruction [" + instruction + "]: path [" + f + "] doesn't exist";
				}

				// DIR_DEL may carry one extra quoted parameter, and only "no_backup" is accepted;
				// file deletions and DIR_ADD take none.
				String parameter = null;
				if (instruction.startsWith("DIR_DEL")) {
					if (instruction.length() > positionInString.elementAt(1).intValue() + 3) {
						// we have some chars after the DIR path
						try {
							parameter = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
									+ "\" ".length()), null);
							if (parameter == null)
								return "Instruction [" + instruction + "]: invalid argument at the end of the instruction";
						} catch (IndexOutOfBoundsException iobe) {
							return "Instruction [" + instruction + "]: invalid argument at the end of the instruction ("
									+ iobe + ")";
						}
					}
				}

				if ((parameter != null) && !"no_backup".equalsIgnoreCase(parameter))
					return "Instruction [" + instruction + "]: invalid argument [" + parameter + "]";

				return null;
			} else if (instruction.startsWith("FILES_CPY")) {
				// Extract file path in ""
				Vector<Integer> positionInString = new Vector<Integer>();
				String filePathName = extractFilePath(instruction, positionInString);
				if (filePathName == null) // if there is no valid path/file name, the instruction is invalid
					return "Instruction [" + instruction + "] has no valid file or path";

				try {
					String dirPathName = PerformUpgrade
							.extractFilePath(
									instruction.substring(positionInString.elementAt(1).intValue()
											+ "\" ".length()), null);
					if (dirPathName == null)
						return "Instruction [" + instruction + "]: invalid argument at the end of the instruction";
				} catch (IndexOutOfBoundsException iobe) {
					return "Instruction [" + instruction + "]: invalid argument at the end of the instruction ("
							+ iobe + ")";
				}

				return null;
			} else if (instruction.startsWith("UPGRADE_TITLE") || instruction.startsWith("UPGRADE_JAR_NAME")) {
				String filePathName = extractFilePath(instruction, null);
				if (filePathName == null) // if there is no valid string, the instruction is invalid
					return "Instruction [" + instruction + "] has no valid string argument";
				else
					return null;
			}

			// 2-b. Instructions with 2 paths and possible control
			// ---------------------------------------------------
			else if (instruction.startsWith("DIR_REN") || instruction.startsWith("DIR_MOV")
					|| instruction.startsWith("FILE_REN") || instruction.startsWith("FILE_CPY")
					|| instruction.startsWith("UNZIP") || instruction.startsWith("CFG_ADD")
					|| instruction.startsWith("CFG_DEL")) {
				Vector<Integer> positionInString = new Vector<Integer>();
				String filePathName = extractFilePath(instruction, positionInString);
				if (filePathName == null) // if there is no valid path/file name, the instruction is invalid
					return "Instruction [" + instruction + "] has no valid file or path";

				Vector<Integer> positionInString2 = new Vector<Integer>();
				String filePathName2 = null;
				try {
					filePathName2 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ "\" ".length()), positionInString2);
				} catch (IndexOutOfBoundsException iobe) {
					return "Instruction [" + instruction + "]." + " Impossible to extract the second path";
				}
				if (filePathName2 == null) // if there is no valid path/file name, the instruction is invalid
					return "Instruction [" + instruction + "]." + " Impossible to extract the second parameter";

				// A third argument is ruled out by requiring the substring after the second
				// argument to fail. For FILE_REN "a" "b", the start is 11+2+4 = 17, past the line
				// length of 16, so it throws and the line is accepted; any text after the second
				// argument is rejected.
				try {
					extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ positionInString2.elementAt(1).intValue() + 2 * "\" ".length()), null);

					return "Instruction [" + instruction + "]."
							+ " There shouldn't be a third argument between quotes";
				} catch (IndexOutOfBoundsException e) {
					// it's what we're waiting for! (no more information between last 2 quotes)
				}

				if (checkFileAndPathExistence) {
					File f = new File(expandPath(destDir, filePathName));
					if (!f.exists())
						return "Instruction [" + instruction + "]: path [" + f + "] doesn't exist";
				}

				return null;
			} else if (instruction.startsWith("CFG_MOV")) {
				Vector<Integer> positionInString = new Vector<Integer>();
				String filePathName = extractFilePath(instruction, positionInString);
				if (filePathName == null) // if there is no valid path/file name, the instruction is invalid
					return "Instruction [" + instruction + "] has no valid file or path";

				Vector<Integer> positionInString2 = new Vector<Integer>();
				String filePathName2 = null;
				try {
					filePathName2 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ "\" ".length()), positionInString2);
				} catch (IndexOutOfBoundsException iobe) {
					return "Instruction [" + instruction + "]." + " Impossible to extract the second path";
				}
				if (filePathName2 == null) // if there is no valid path/file name, the instruction is invalid
					return "Instruction [" + instruction + "]." + " Impossible to extract the second path";

				String filePathName3 = null;
				try {
					filePathName3 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ positionInString2.elementAt(1).intValue() + 2 * "\" ".length()), null);
				} catch (IndexOutOfBoundsException iobe) {
					return "Instruction [" + instruction + "]." + " Impossible to extract the variable name";
				}
				if (filePathName3 == null) // if there is no valid variable name, the instruction is invalid
					return "Instruction [" + instruction + "]." + " Impossible to extract the variable name";

				if (checkFileAndPathExistence) {
					File f = new File(expandPath(destDir, filePathName));
					if (!f.exists())
						return "Instruction [" + instruction + "]: path [" + f + "] doesn't exist";
				}

				return null;
			} else if (instruction.startsWith("CFG_CHG_VAL") || instruction.startsWith("CFG_CHG_NAM")) {
				Vector<Integer> positionInString = new Vector<Integer>();
				String filePathName = extractFilePath(instruction, positionInString);
				if (filePathName == null) // if there is no valid path/file name, the instruction is invalid
					return "Instruction [" + instruction + "] has no valid file or path";

				Vector<Integer> positionInString2 = new Vector<Integer>();
				String filePathName2 = null;
				try {
					filePathName2 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ "\" ".length()), positionInString2);
				} catch (IndexOutOfBoundsException iobe) {
					return "Instruction [" + instruction + "]." + " Impossible to extract the second path";
				}
				if (filePathName2 == null) // if there is no valid path/file name, the instruction is invalid
					return "Instruction [" + instruction + "]." + " Impossible to extract the second path";

				String filePathName3 = null;
				try {
					filePathName3 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ positionInString2.elementAt(1).intValue() + 2 * "\" ".length()), null);
				} catch (IndexOutOfBoundsException iobe) {
					return "Instruction [" + instruction + "]." + " Impossible to extract the third path";
				}
				if (filePathName3 == null) // if there is no valid path/file name, the instruction is invalid
					return "Instruction [" + instruction + "]." + " Impossible to extract the third path";

				if (checkFileAndPathExistence) {
					File f = new File(expandPath(destDir, filePathName));
					if (!f.exists())
						return "Instruction [" + instruction + "]: path [" + f + "] doesn't exist";

					if (instruction.startsWith("UPGRADE_LAUNCHER")) {
						f = new File(expandPath(destDir, filePathName2));
						if (!f.exists())
							return "Instruction [" + instruction + "]: second path [" + f + "] doesn't exist";

						f = new File(expandPath(destDir, filePathName3));
						if (!f.exists())
							return "Instruction [" + instruction + "]: third path [" + f + "] doesn't exist";
					}
				}

				return null;
			} else if (instruction.startsWith("UPGRADE_LAUNCHER")) {
				Vector<Integer> positionInString = new Vector<Integer>();
				String filePathName = extractFilePath(instruction, positionInString);
				if (filePathName == null) // if there is no valid path/file name, the instruction is invalid
					return "Instruction [" + instruction + "] has no valid file or path";

				Vector<Integer> positionInString2 = new Vector<Integer>();
				String filePathName2 = null;
				try {
					filePathName2 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ "\" ".length()), positionInString2);
				} catch (IndexOutOfBoundsException iobe) {
					// UPGRADE_LAUNCHER accepts one, two or three paths; a missing one becomes ""
					// and is not checked for existence.
					filePathName2 = ""; // we may have only one parameter with UPGRADE_LAUNCHER
				}

				String filePathName3 = null;
				try {
					filePathName3 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ positionInString2.elementAt(1).intValue() + 2 * "\" ".length()), null);
				} catch (IndexOutOfBoundsException iobe) {
					filePathName3 = ""; // we may have no third parameter with UPGRADE_LAUNCHER
				}

				if (checkFileAndPathExistence) {
					File f = new File(expandPath(destDir, filePathName));
					if (!f.exists())
						return "Instruction [" + instruction + "]: path [" + f + "] doesn't exist";

					if (!filePathName2.isEmpty()) {
						// we have a second parameter with UPGRADE_LAUNCHER
						f = new File(expandPath(destDir, filePathName2));
						if (!f.exists())
							return "Instruction [" + instruction + "]: second path [" + f + "] doesn't exist";
					}

					if (!filePathName3.isEmpty()) {
						// we have a third parameter with UPGRADE_LAUNCHER
						f = new File(expandPath(destDir, filePathName3));
						if (!f.exists())
							return "Instruction [" + instruction + "]: third path [" + f + "] doesn't exist";
					}
				}

				return null;
			} else if (instruction.startsWith("CFG_INS_VAL")) {
				Vector<Integer> positionInString = new Vector<Integer>();
				String filePathName = extractFilePath(instruction, positionInString);
				if (filePathName == null) // if there is no valid path/file name, the instruction is invalid
					return "Instruction [" + instruction + "] has no valid file or path";

				Vector<Integer> positionInString2 = new Vector<Integer>();
				String filePathName2 = null;
				try {
					filePathName2 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ "\" ".length()), positionInString2);
				} catch (IndexOutOfBoundsException iobe) {
					return "Instruction [" + instruction + "]." + " Impossible to extract the second argument";
				}
				if (filePathName2 == null) // if there is no valid argument, the instruction is invalid
					return "Instruction [" + instruction + "]." + " Impossible to extract the second argument";

				String filePathName3 = null;
				Vector<Integer> positionInString3 = new Vector<Integer>();
				try {
					filePathName3 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ positionInString2.elementAt(1).intValue() + 2 * "\" ".length()), positionInString3);

				} catch (IndexOutOfBoundsException iobe) {
					return "Instruction [" + instruction + "]." + " Impossible to extract the third argument";

				}
				if (filePathName3 == null) // if there is no valid argument, the instruction is invalid
					return "Instruction [" + instruction + "]." + " Impossible to extract the third argument";

				String filePathName4 = null;
				try {
					filePathName4 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ positionInString2.elementAt(1).intValue()
							+ positionInString3.elementAt(1).intValue() + 3 * "\" ".length()), null);
				} catch (IndexOutOfBoundsException iobe) {
					// The fourth argument of CFG_INS_VAL is optional, so its absence is not an
					// error.
					filePathName4 = null; // the fourth argument of CFG_INS_VAL is optional
				}

				if (checkFileAndPathExistence) {
					File f = new File(expandPath(destDir, filePathName));
					if (!f.exists())
						return "Instruction [" + instruction + "]: path [" + f + "] doesn't exist";

				}

				return null;
			} else if (instruction.startsWith("CFG_FR_VAL")) {
				Vector<Integer> positionInString = new Vector<Integer>();
				String filePathName = extractFilePath(instruction, positionInString);
				if (filePathName == null) // if there is no valid path/file name, the instruction is invalid
					return "Instruction [" + instruction + "] has no valid file or path";

				Vector<Integer> positionInString2 = new Vector<Integer>();
				String filePathName2 = null;
				try {
					filePathName2 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ "\" ".length()), positionInString2);
				} catch (IndexOutOfBoundsException iobe) {
					return "Instruction [" + instruction + "]." + " Impossible to extract the second argument";
				}
				if ((filePathName2 == null) || filePathName2.isEmpty()) // if there is no valid argument, the instruction is invalid
					return "Instruction [" + instruction + "]." + " Impossible to extract the second argument";

				String filePathName3 = null;
				Vector<Integer> positionInString3 = new Vector<Integer>();
				try {
					filePathName3 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ positionInString2.elementAt(1).intValue() + 2 * "\" ".length()), positionInString3);

				} catch (IndexOutOfBoundsException iobe) {
					return "Instruction [" + instruction + "]." + " Impossible to extract the third argument";

				}
				if ((filePathName3 == null) || filePathName3.isEmpty()) // if there is no valid argument, the instruction is invalid
					return "Instruction [" + instruction + "]." + " Impossible to extract the third argument";

				String filePathName4 = null;
				try {
					filePathName4 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ positionInString2.elementAt(1).intValue()
							+ positionInString3.elementAt(1).intValue() + 3 * "\" ".length()), null);
				} catch (IndexOutOfBoundsException iobe) {
					return "Instruction [" + instruction + "]." + " Impossible to extract the fourth argument";

				}
				if (filePathName4 == null) // if there is no valid argument, the instruction is invalid
					return "Instruction [" + instruction + "]." + " Impossible to extract the fourth argument";

				if (checkFileAndPathExistence) {
					File f = new File(expandPath(destDir, filePathName));
					if (!f.exists())
						return "Instruction [" + instruction + "]: path [" + f + "] doesn't exist";

				}

				return null;
			}

			// 2-c. Conditional instructions
			// -----------------------------
			else if (instruction.startsWith("CONDITIONAL_SECTION ")) {

				Vector<Integer> positionInString = new Vector<Integer>();
				String filePathName = extractFilePath(instruction, positionInString);
				if (filePathName == null) // if there is no valid variable name, the instruction is invalid
					return "Instruction [" + instruction + "] has no valid variable name";

				Vector<Integer> positionInString2 = new Vector<Integer>();
				String filePathName2 = null;
				try {
					filePathName2 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ "\" ".length()), positionInString2);
				} catch (IndexOutOfBoundsException iobe) {
					return "Instruction [" + instruction + "]." + " Impossible to extract the second argument";
				}
				if (filePathName2 == null) // if there is no valid argument, the instruction is invalid
					return "Instruction [" + instruction + "]." + " Impossible to extract the second argument";

				String filePathName3 = null;
				Vector<Integer> positionInString3 = new Vector<Integer>();
				try {
					filePathName3 = extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ positionInString2.elementAt(1).intValue() + 2 * "\" ".length()), positionInString3);

				} catch (IndexOutOfBoundsException iobe) {
					return "Instruction [" + instruction + "]." + " Impossible to extract the third argument";

				}
				// The value may only be left out when the test contains "EXIST", covering EXISTS
				// and DOESNT_EXIST.
				if (filePathName3 == null) // the third argument may only be missing when the second one contains EXIST
					if (filePathName2.contains("EXIST") == false)
						return "Instruction [" + instruction + "]." + " Impossible to extract the third argument";

				return null;
			}
		} catch (Exception e) {
			return "Instruction [" + instruction + "]: error checking its syntax:" + e.toString();
		}

		return "Unknown instruction [" + instruction + "]";
	}

	/**
	 * These accessors expose the state set by checkLocalIfToUpgrade to other code in the package.
	 */
	String getTargetVersion() {
		return targetVersion;
	}

	String getEntity() {
		return entity;
	}

	String getInstructionFileName() {
		return instructionFileName;
	}
}
