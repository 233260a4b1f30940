package lorratec.upgrade;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.runtime.ExitCode;
import lorratec.util.Controlable;
import lorratec.util.FileUtilitiesCommon;
import lorratec.util.LanguageCommon;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display_Upgrade;
import lorratec.util.LorratecDialogCommon;
import lorratec.util.thisLorratecApplicationCommon;

/**
 * <p>
 * Title: PerformUpgrade Description: performs the upgrade of one Lorratec client to the version indicated in the instructions file.
 * </p>
 */
public class PerformUpgrade {

	private static final Logger UPGRADE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_UPGRADE);
	
	/**
	 * The standard streams are captured once, when the class loads.
	 */
	private static final PrintStream stdout = System.out;
	private static final PrintStream stderr = System.err;

    /**
     * Builds an 80-character rule of dashes by turning a string of NUL characters into '-';
     * LOG_DESIGN_L3 does the same with 40.
     */
    private static String LOG_DESIGN_L2 = new String(new char[80]).replace("\0", "-");
    private static String LOG_DESIGN_L3 = new String(new char[40]).replace("\0", "-");

    private String instructionFileName = null;
    private String targetVersion = null;
    private Vector<String> instructions = null;
    private Controlable control = null;
    /**
     * The static flags are shared by every instance and by the static logging helpers.
     */
    private static boolean externalCall = false;
    private boolean doCleanUpgradeDir = true;
    private static boolean doTraceUpgrade = true;
    private static boolean consoleLog = false;
    private UpgradeProgressDialog progressDialog;
	private UpgradeProgressDialog.SimpleProgressModel progressModel;

    public boolean doUpgrade() throws RemoteException, Exception {
    	String clientVersion = null;
    	String upgradeTitle = null;
    	String globalName = null;
    	try {
    		logUpgrade("PU.doUpgrade: "+LOG_DESIGN_L2+" performing upgrade "+(externalCall? "(ExternalCall)" : "(InternalCall)")
    				+", instructionFileName = ["+instructionFileName+"]", true, true);
    		upgradeTitle = extractUpgradeTitleFromInstructions(instructions, true);
    		Frame refFrame = thisLorratecApplicationCommon.getReferenceFrame();
    		// Falls back to a fresh Frame so the progress dialog always has an owner.
    		if (refFrame == null) {
    			refFrame = new Frame();
    		}
    		refFrame.toFront();
    		globalName	 = thisLorratecApplicationCommon.getProperties("globalName");
    		String titleDialog = "Lorratec - Upgrade";
    		// The trailing spaces widen the task title shown in the dialog.
    		String titleTask = LanguageCommon.translate("Upgrade")
    				+ (globalName != null && !globalName.isEmpty() ? " ("+globalName+") " : "")
    				+ (upgradeTitle != null ? " ["+upgradeTitle+"]" : "")
    				+ "                                                          ";
    		progressModel = new UpgradeProgressDialog.SimpleProgressModel(0, 0, 100);
    		progressDialog = new UpgradeProgressDialog(refFrame, progressModel, titleDialog, titleTask);
    		progressModel.setMessage(StringUtilities.formatMessage(
    				LanguageCommon.translate("Performing the upgrade from version  {0}   to version   {1}")+"       ",
    				new Object[]{thisLorratecApplicationCommon.getProperties("version"), targetVersion}));

    		// The client version comes from the instruction file name. The text after "_upgrade_"
    		// (9 characters) runs up to the next '_'. For example, "x_upgrade_5.2.1_win" gives
    		// "5.2.1".
    		int i = instructionFileName.indexOf("_upgrade_");
    		int j = instructionFileName.indexOf("_", i+9);
    		clientVersion = instructionFileName.substring(i+9, j);
    		String msgProgress = StringUtilities.formatMessage(LanguageCommon.translate("Upgrading from version {0} to {1}."),
    				new String[]{clientVersion, targetVersion});
    		
    		if (!consoleLog) {
    			thisLorratecApplicationCommon.setInfo(msgProgress);
    		}
    		logUpgrade("PU.doUpgrade: "+LOG_DESIGN_L2+" "+msgProgress, true, true);

    		cleanUpgradeDir();
			// On macOS the instructions are adapted before backup() and
			// executeUpgradeInstructions() run.
			if (thisLorratecApplicationCommon.isMacOsX()) {
				logUpgradeDebug("PU.backup: adapting the instructions to suit OSX installation", true, true);
				migrateInstructionsToOSX();
			}
    		backup();
    		executeUpgradeInstructions();
    		
    		logUpgrade("PU.doUpgrade: "+LOG_DESIGN_L3+" deleting upgrade instructions file", true, false);
    		deleteInstructionFile();

    		// Sets progress lines 1 and 2 to 100 and clears both info lines.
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
    		
			// An IllegalArgumentException is taken to mean a bad instruction. The file is renamed
			// with ".bad" before the general cleanup below runs.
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

            boolean isProbablyReadOnly = false;
            // Read-only access is guessed only from the exception text. A message in another
            // wording or language falls into the generic branch.
            if (t.toString().contains("Access is denied") || 
				t.toString().contains("unable to mkdir")  ||
				t.toString().contains("Impossible to unzip"))
            	isProbablyReadOnly = true;
			logUpgradeError("PU.doUpgrade: probably read only = "+isProbablyReadOnly+", because t.toString=["
					+ t.toString()+"]", false, true);
    		logUpgradeError("PU.doUpgrade: during local upgrade (see logfile for full details)",t, true, false);
            lorratec.util.LorratecDialogCommon.dialog(LanguageCommon.translate("Automatic upgrade"), 
            		LanguageCommon.translate("There is a problem in the Automatic Upgrade System.")+
            				 (isProbablyReadOnly ? 
            				 "\nYou have probably no write access on some of your Lorratec directories.\n" :
            				 "\n    ["+ t.getMessage()+"]\n")+
            				 LanguageCommon.translate("Try to connect and upgrade again."), LanguageCommon.translate("OK"), null, null, lorratec.util.LorratecDialogCommon.ICON_ERROR);
            if (progressDialog != null) {
            	progressDialog.close();
            }
            // Both failure and success paths end with the upgrade directory cleaned and the
            // instruction list removed.
            cleanUpgradeDir();
            deleteInstructionFile(); // delete the instruction list;
            return false;
    	}
    	// On the success path the method ends by calling exit. A failure here also leads to exit,
    	// with a distinct exit code.
    	try {
    		String restartCommandLine = null;

    		String msgProgress = LanguageCommon.translate("The upgrade is correctly finished.");
			progressModel.setMessage(msgProgress);
			// Pushes the progress bar to its maximum before the completion dialog appears.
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
    			// A null result from prepareShellExecute means the command could not be built, so
    			// nothing is run.
    			String[] shellExecuteFinal = prepareShellExecute(restartCommandLine, null);
    			if (shellExecuteFinal != null) {
    				logUpgradeDebug(detailShellExecuteFinal(shellExecuteFinal), false, true);
    				try {
    					Process p = Runtime.getRuntime().exec(shellExecuteFinal);
    					// Blocks until the restart command finishes, then logs the result.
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
    		// Waits three seconds after logging, then exits with the error code.
    		Thread.sleep(3000);
    		exit(ExitCode.PERFORMUPGRADE_ERROR_IN_STOPPING_ENTITY
					.getExitCode());

    	}    	
		return true;
    	
    }
    // #############################################################################################################

    private void deleteInstructionFile() throws Exception {
        // Does nothing when doCleanUpgradeDir is false.
        if (!doCleanUpgradeDir)
            return;
        String upgradeDir = thisLorratecApplicationCommon.getProperties("localUpgradePath");
        // An empty localUpgradePath falls back to prgPath/upgrade.
        if (upgradeDir.compareTo("") == 0) {
            upgradeDir = thisLorratecApplicationCommon.getProperties("prgPath") + File.separator + "upgrade";
        }
        
        File f = new File(instructionFileName);
        logUpgrade("PU.deleteInstructionFile: cleaning ["+f+"]", true, true);
        // The name is first tried as a path of its own, then under the "lists" folder of the
        // upgrade directory.
        if (!f.isFile())
            f = new File(upgradeDir + File.separator + "lists" + File.separator + instructionFileName);
        // Throws if the file cannot be deleted, including when it is missing from both places.
        if (!f.delete()) {
            throw new Exception("PU.deleteInstructionFile : can't delete [" + instructionFileName + "]");
        }
    }

    // #############################################################################################################

    private static void logUpgrade(String msg, boolean toConsoleTerminal, boolean toConsoleLogfile) {
    	// Internal calls go only to the upgrade logger. External calls write to stdout only when
    	// consoleLog is set, and to the upgrade log file when asked. Both need doTraceUpgrade.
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

    private static void logUpgradeError(String msg, boolean toConsoleTerminal, boolean toConsoleLogfile) {
    	// For internal calls with error logging disabled, the message falls through to the console
    	// and file path below.
    	if (!externalCall && UPGRADE_LOGGER.isErrorEnabled()) {
    		UPGRADE_LOGGER.error(msg);
    		return;
    	}
    	if (doTraceUpgrade) {
    		if (toConsoleTerminal & consoleLog) {
    			// Errors without a throwable are printed to stdout with an "INFO:" prefix.
    			stdout.println("INFO: "+msg);
    		}
    		if (toConsoleLogfile) {
    			System_Out_Display_Upgrade.addSaveError(msg);
    		}
    	}
    }

    private static void logUpgradeError(String msg, Throwable t, boolean toConsoleTerminal, boolean toConsoleLogfile) {
    	if (!externalCall && UPGRADE_LOGGER.isErrorEnabled()) {
    		UPGRADE_LOGGER.error(msg, t);
    		return;
    	}
    	if (doTraceUpgrade) {
    		if (toConsoleTerminal & consoleLog) {
    			// Errors with a throwable go to stderr, along with the stack trace.
    			stderr.println("ERROR: "+msg);
        		t.printStackTrace(stderr);
    		}
       		if (toConsoleLogfile) {
       			System_Out_Display_Upgrade.addSaveError(t, msg);
       		}
    	}
    }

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

    private static void logUpgradeDebug(String msg, Throwable t, boolean toConsoleTerminal, boolean toConsoleLogfile) {
    	if (!externalCall && UPGRADE_LOGGER.isDebugEnabled()) {
    		UPGRADE_LOGGER.debug(msg, t);
    		return;
    	}
    	// Unlike the other helpers, this overload writes to the console and file even when
    	// doTraceUpgrade is false.
    	if (toConsoleTerminal & consoleLog) {
    		stdout.println("DEBUG: "+msg);
    		t.printStackTrace(stdout);
    	}
    	if (toConsoleLogfile) {
    		System_Out_Display_Upgrade.addSaveMsg("DEBUG: "+msg+", [" +t+"]");
    	}
    }

	/**
	 * Returns the quoted text of the last well-formed UPGRADE_TITLE line. Returns null when there
	 * are no instructions, no title line, or when the last title line is malformed. For example,
	 * `UPGRADE_TITLE "A"` followed by `UPGRADE_TITLE "B` gives null, not "A".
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
					// A line whose only quote is its last character counts as malformed, like a
					// line with no quote at all.
					if (i != -1 && i != instr.length()-1) {
						j = instr.indexOf("\"", i+1);
						if (j == -1) {
							foundConfigError = true;
						}
					} else {
						foundConfigError = true;
					}
					if (!foundConfigError) {
						// An empty pair of quotes gives an empty title, not null.
						latestTitle = instr.substring(i+1, j);
					} else {
						foundErrorInSteps.add(upgradeStep);
					}
				}
			}
		}

		// A copy is kept in a final variable so the lambda below can read it.
		final int lastStep = upgradeStep;

		if (!foundErrorInSteps.isEmpty()) {
			foundErrorInSteps.forEach(step -> {
				// Flags which broken step is the final title step.
				boolean isLastStep = step == lastStep;
				logUpgradeError("PU.main: extracting the upgrade title found an error in upgrade instruction step #"+ step
						+(isLastStep ? " which is the last" : ""), true, toConsoleLogfile);
			});
		}

		// An earlier valid title is not used when the final title step is broken.
		if (foundErrorInSteps.contains(lastStep) && latestTitle != null) {
			logUpgradeError("PU.main: extracted  upgrade title '"+latestTitle+"' is not associated with the latest (#"+lastStep+") step", true, toConsoleLogfile);
			latestTitle = null;
		}

		return latestTitle;
	}

    // #############################################################################################################

}
