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

public class PerformUpgrade {

	private static final Logger UPGRADE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_UPGRADE);
	// original System.out and System.err streams
	private static final PrintStream stdout = System.out;
	private static final PrintStream stderr = System.err;
	// upgrade console logs
	private static String LOG_OUT_CONSOLE = "PU-logs_console_out";
	private static String LOG_ERR_CONSOLE = "PU-logs_console_err";
	private static String DIR_LOGS_CONSOLE = "logs";
	private static String DIR_LOGS_CONSOLE_OSX = "lorratec/tmrhe/logs";
	// logs design
	private static String LOG_DESIGN_L1 = new String(new char[160]).replace("\0", "-");
	private static String LOG_DESIGN_L2 = new String(new char[80]).replace("\0", "-");
	private static String LOG_DESIGN_L3 = new String(new char[40]).replace("\0", "-");

	private String instructionFileName = null;
	private String entity = null;
	private String targetVersion = null;
	private Vector<String> instructions = null;
	private Controlable control = null;
	/**
	 * true when the PU is called from an external jar
	 */
	private static boolean externalCall = false;
	private boolean doCleanUpgradeDir = true;
	private static boolean doTraceUpgrade = true;
	private static boolean consoleLog = false;
	private UpgradeProgressDialog progressDialog;
	private UpgradeProgressDialog.SimpleProgressModel progressModel;
	private final Vector<ConfigurationFileCommon.IConfigurationFileListener.Property> tempCfgFile = new Vector<ConfigurationFileCommon.IConfigurationFileListener.Property>();

	/**
	 * With null properties nothing global is set up here; main relies on the static setup it does
	 * before this call.
	 */
	public PerformUpgrade(final LorratecProperties properties) {
		if (properties != null) {
			thisLorratecApplicationCommon.setProperties(properties);
			thisLorratecApplicationCommon.createLoggers();
		}
	}

	private class ConfigLineComparison implements VectorUtilities.Comparison {

		@Override
		public int compare(final Object object1, final Object object2) {
			// prgPath always sorts first; the other property names are compared without case. When
			// both names are prgPath the result is -1 either way.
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

	private ConfigLineComparison configLineComparison = new ConfigLineComparison();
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
		// On macOS the logs go under the user home when it is known.
		if (thisLorratecApplicationCommon.isMacOsX()) {
			final String userHome = System.getProperty("user.home");
			if (userHome != null) {
				targetFolder = new File(userHome + File.separator + DIR_LOGS_CONSOLE_OSX);
			}
		}
		// When the chosen logs folder does not exist, the logs go to the working directory
		// instead; the folder is never created.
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

	private static String getRedirectLogWithTimestamp(final String redirectLog) {
		int counter = 0;
		String redirectLogTmp;
		final SimpleDateFormat dateOnly = new SimpleDateFormat("yyyy_MM_dd");
		while (true) {
			// The name holds the date and a counter that starts at 0 and grows until no file of
			// that name exists, so earlier logs of the same day are never overwritten. Example:
			// base "PU-logs_console_out" with .0 and .1 already present gives
			// "..._yyyy_MM_dd.2.log".
			redirectLogTmp = redirectLog + "_" + dateOnly.format(Calendar.getInstance().getTime()) + "." + counter + ".log";
			final File f = new File(redirectLogTmp);
			if (!f.exists()) {
				break;
			}
			counter++;
		}
		return redirectLogTmp;
	}

	public static void main(final String[] args) throws Exception {
		try {
			final SplashScreen splash = SplashScreen.getSplashScreen();
			if (splash != null) {
				splash.close();
			}
			externalCall = true;
			consoleLog = true;
			final String redirectFolder = redirectConsolesOutput();
			logUpgrade("PU.main: " + LOG_DESIGN_L1, true, true);
			logUpgrade("PU.main: logging consoles (out/err) verbose output in Folder '" + redirectFolder
					+ (externalCall ? "' and in console terminal for immediate visual supervision" : "'"), true, false);
			logUpgrade("PU.main: " + LOG_DESIGN_L2 + " starting upgrade", true, true);
			// upgradeDir and entityDir stay null only if exit returns, which it never does because
			// it calls System.exit.
			File upgradeDir = null;
			File entityDir = null;
			String tmuFile = null;
			// With no arguments both directories are chosen through dialogs; one argument is a
			// usage error; a third argument names the tmu file.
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
				if (args.length > 2) {
					tmuFile = args[2];
				}
			}
			// user.dir is set to the entity directory before any configuration is loaded, so later
			// relative lookups resolve against the entity.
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
			thisLorratecApplicationCommon.setProperty("localUpgradePath", upgradeDir.getAbsolutePath());
			// PU is always in dev
			thisLorratecApplicationCommon.setDevModeEnabled(true);
			thisLorratecApplicationCommon.setProperty("os.name", System.getProperty("os.name"));
			final PerformUpgrade upgrade = new PerformUpgrade(null);
			consoleLog = true;
			externalCall = true;
			// Without an explicit tmu file the run is non-interactive and the upgrade directory is
			// kept after the upgrade.
			if (tmuFile == null) {
				thisLorratecApplicationCommon.setUserInteractive(false);
				upgrade.doCleanUpgradeDir = false;
			}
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
	 * Every exit path writes the closing log banner before ending the JVM.
	 */
	private static void exit(final int exitCode) {
		logUpgrade("PU.main: " + LOG_DESIGN_L2 + " ending upgrade", true, true);
		logUpgrade("PU.main: -------------------------------------------------------------------------------------------------------", true, true);
		System.exit(exitCode);
	}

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
		externalCall = callFromExternalJar;
		// An explicit tmu file that exists is used directly and skips the version-based search; a
		// missing file silently falls back to that search.
		if (tmuFile != null && new File(tmuFile).exists()) {
			availableFiles = new Vector<String>();
			availableFiles.addElement(tmuFile);
			entity = thisLorratecApplicationCommon.getRoughProperties("globalName");
		} else {
			String version = thisLorratecApplicationCommon.getRoughProperties("version"); // version of the current client
			logUpgrade("PU.checkLocalIfToUpgrade: current version = [" + version + "]", true, true);
			int i = 0;
			int j = 0;
			// The client version must hold at least two dots; the part before the first dot is the
			// entity, and the rest is parsed for release, version and sub-version.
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
			// A release of 0 or a version of -1 is taken as an unparsable client version, so the
			// check stops with an exception instead of searching for files.
			if (client_release == 0 || client_version == -1) {
				throw new Exception("PU.checkLocalIfToUpgrade: error in client version format [" + entity + "." + version + "]");
			}
			filepath = getUpgradeFilePath();
			logUpgradeDebug("PU.checkLocalIfToUpgrade: looking for upgradeInstructionFiles in [" + filepath + "]", true, true);
			availableFiles = getAvailableUpgradeInstructionFiles(filepath, entity, client_release, client_version, client_sub_version);
			// When nothing matches for the entity taken from the version, the search is retried
			// once with the last backslash-separated segment of localBasePath, but only if that
			// path does not already end with that entity.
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
		if (availableFiles == null) {
			logUpgradeError("PU.checkLocalIfToUpgrade: no good upgrade file found", true, true);
			return false;
		}
		instructions = concatenate(filepath, availableFiles);
		// The logged count is size minus one because the first element is the file name and is
		// removed just below.
		logUpgradeDebug("PU.checkLocalIfToUpgrade: instructions contain " + (instructions != null ? instructions.size() - 1 + "" : " NULL") + " lines", false, true);
		// the first element is the instruction file name
		instructionFileName = instructions.elementAt(0);
		instructions.removeElementAt(0);
		targetVersion = getTargetVersionFromInstructionFileName(instructionFileName);
		logUpgrade("PU.checkLocalIfToUpgrade: target version = [" + targetVersion + "]", true, true);
		return true;
	}

	private String getUpgradeFilePath() {
		String filepath = thisLorratecApplicationCommon.getProperties("localUpgradePath");
		// An empty localUpgradePath falls back to prgPath/upgrade; "lists" is always appended.
		if (filepath.compareTo("") == 0) {
			filepath = thisLorratecApplicationCommon.getProperties("prgPath") + File.separator + "upgrade";
		}
		filepath += File.separator + "lists";
		return filepath;
	}

	public static String getTargetVersionFromInstructionFileName(final String filename) {
		// client needs to know target version, from the instructions file name
		int i;
		int j;
		i = filename.indexOf("_upgrade_");
		// Skips past the 9 characters of "_upgrade_" and finds the next underscore; the target
		// version is the text between that underscore and ".tmu". Example: "x_upgrade_a_B.tmu"
		// gives "B". A name without "_upgrade_" still searches from index 8.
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
				// VERSION lines change which version's files folder is migrated for the FILE and
				// DIR instructions after them, so intermediate versions are handled as well as the
				// final target.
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
					// Only the leading quoted "classes" segment with its separator is replaced by
					// "Java" and the platform separator; the separators further on in the path are
					// not changed.
					instructionNew = instruction.replace("\"classes" + fileSeparatorInInstruction, "\"Java" + File.separator);
					instructions.set(instr, instructionNew);
					logUpgrade("PU.migrateInstructionsToOSX: '" + instruction + "' ==> '" + instructionNew + "'", false, true);
					// The folder is migrated once for every matching instruction, so a version
					// with several such instructions is migrated more than once.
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
		// A move is done as copy then delete; if the copy fails the original classes folder is
		// left in place.
		try { // [1st] copy the directory
			logUpgrade("PU.migrateInstructionsToOSX: moving (1st copy)  directory [" + dir + "] to [" + dir2 + "]", false, true);
			FileUtilitiesCommon.copyDir(dir, dir2, true);
		} catch (final Exception e) {
			throw new Exception("PU.migrateInstructionsToOSX : impossible to move (1st copy) directory [" + dir + "] to [" + dir2 + "] : " + e.toString());
		}
		try { // [2nd] delete the directory
			logUpgrade("PU.migrateInstructionsToOSX: moving (2nd delete) directory [" + dir + "]", false, true);
			FileUtilitiesCommon.deleteDir(dir, true, false);
		} catch (final SecurityException se) {
			throw new Exception("PU.migrateInstructionsToOSX : impossible to move (2nd delete) directory [" + dir + "]" + se.toString());
		}
	}
}
