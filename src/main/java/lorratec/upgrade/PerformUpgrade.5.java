package lorratec.upgrade;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import lorratec.util.Controlable;
import lorratec.util.FileUtilitiesCommon;
import lorratec.util.LanguageCommon;
import lorratec.util.thisLorratecApplicationCommon;

public class PerformUpgrade {

    /**
     * Builds a run of 40 dashes: a new char array holds only '\0' characters, and each one is
     * replaced with "-".
     */
    private static String LOG_DESIGN_L3 = new String(new char[40]).replace("\0", "-");

    private String targetVersion = null;

    private Vector<String> instructions = null;
    /**
     * this is used to display some messages on the dedicated progress bars
     *
     * the update of the files starts at PROGRESS_MAIN_INDEX (60%) of the total progress
     */

    private Controlable control = null;
    /*
     * we use this boolean for writing log messages either on System.out, or on the progress and
     * information fields of the dialog box
     */
    private static boolean consoleLog = false;
    /*
     * this is the model of the upgrade dialog progress field, may be null
     */
    private UpgradeProgressDialog.SimpleProgressModel progressModel;

    private int numberOfFileAddInstructions = -1;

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
        // setInfo runs only when console logging is off; in console mode the messages go through
        // logUpgrade instead.
        if (!consoleLog) {
            thisLorratecApplicationCommon.setInfo(LanguageCommon.translate("Automatic upgrading") + " ... "
                    + LanguageCommon.translate("Upgrading files"));
        }
        String basicProgressMsg = LanguageCommon.translate("Automatic upgrading") + " ... " + LanguageCommon.translate("Upgrading files");
        // progressModel may be null, for example when no dialog is shown, so every use of it is
        // guarded.
        if (progressModel != null) {
            progressModel.setMessage(basicProgressMsg);
            progressModel.setValue(PROGRESS_MAIN_INDEX);
        }

        String instruction = null;
        String filePathName = null, filePathName2 = null, cfgLine = null;
        String dir = null, dir2 = null;
        File f = null;
        boolean success = false;
        Hashtable<String, Integer> versionsHavingFileAddInstructions = new Hashtable<String, Integer>();
        // The empty String stands for the instructions that come before any VERSION line. Both
        // passes start from this key, so their counts and lookups line up.
        String currentTargetVersion = ""; // an empty String stands for the instructions before any VERSION
        // we only set a value for a version if we find a FILE_ADD instruction in it

        // we count, for the found versions, the FILE_ADD instructions
        for (int i = 0; i < instructions.size(); i++) {
            instruction = (instructions.elementAt(i)).trim();
            // The prefixes carry a trailing space, so a line that is only the keyword, or a
            // keyword with a longer suffix, does not match here.
            if (instruction.startsWith("FILE_ADD ")) {
                // A version gets an entry only once one of its FILE_ADD lines is seen. A version
                // with no FILE_ADD therefore has a null entry, not zero.
                Integer currentValue = versionsHavingFileAddInstructions.get(currentTargetVersion);
                versionsHavingFileAddInstructions.put(currentTargetVersion,
                        (currentValue == null ? 1 : currentValue.intValue() + 1));
            }
            // The VERSION test comes after the FILE_ADD count, so a line only changes the key for
            // the lines that follow it.
            if (instruction.startsWith("VERSION ")) {
                currentTargetVersion = extractFilePath(instruction, null);
            }
        }
        // Resets the key so the execution pass again starts in the section before any VERSION, as
        // the counting pass did.
        currentTargetVersion = "";

        String basicOriginDir = thisLorratecApplicationCommon.getProperties("localUpgradePath");
        // An empty localUpgradePath property falls back to the "upgrade" folder under prgPath.
        if (basicOriginDir.compareTo("") == 0) {
            basicOriginDir = thisLorratecApplicationCommon.getProperties("prgPath") + File.separator
                    + "upgrade";
        }

        String originDir = getOriginDirectory(basicOriginDir, targetVersion);
        logUpgrade("PU.executeUpgradeInstructions: originDir = [" + originDir + "], basicOriginDir = [" + basicOriginDir
                + "], target version = [" + targetVersion + "], #FILE_ADD = " + numberOfFileAddInstructions, false, true);

        // A missing origin directory is an error only when the current section has at least one
        // FILE_ADD and the overall FILE_ADD count is positive. Sections without FILE_ADD can run
        // with a null originDir.
        if (versionsHavingFileAddInstructions.get(currentTargetVersion) != null
                && versionsHavingFileAddInstructions.get(currentTargetVersion).intValue() > 0 && originDir == null
                && numberOfFileAddInstructions > 0) {
            throw new IOException(
                    "PU.executeUpgradeInstructions: impossible to locate the original upgrade directory");
        }

        String destDir = thisLorratecApplicationCommon.getProperties("prgPath") + File.separator;

        // The FILE_ADD count above was taken on the list as it was before this call. The loop
        // below and its progress figures use the list as this call leaves it.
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
                // Maps the file phase onto the range 60..100 of the model. For example, 50% of the
                // instructions gives 60 + 50*40/100 = 80.
                progressModel.setValue(PROGRESS_MAIN_INDEX + ((progressValue * (100 - PROGRESS_MAIN_INDEX)) / 100));
            }

            instruction = (instructions.elementAt(instr)).trim();

            // When the condition holds, the CONDITIONAL_SECTION line falls through the chain below
            // and lands in the unknown-instruction branch, which only logs it.
            if (instruction.startsWith("CONDITIONAL_SECTION ")) {
                boolean conditionalSectionAppliesToMe = checkUpgradeCondition(instruction);
                logUpgrade("PU.executeUpgradeInstructions: found conditional instruction "
                        + (conditionalSectionAppliesToMe ? "to perform" : " to skip"), true, true);
                if (conditionalSectionAppliesToMe) {
                    // I'll perform the instruction, there is nothing special to do here
                } else {
                    // the condition doesn't apply, so we move forward to the end of the conditional section
                    int endOfSection = findPositionOfEndOfCondition(instructions, instr);
                    // The loop increment runs after this, so execution resumes at the entry after
                    // the position returned by findPositionOfEndOfCondition.
                    instr = endOfSection;
                    continue;
                }
            }

            // FILE_ADD lines are logged with a different first flag from all other instructions,
            // since they can be numerous.
            if (instruction.startsWith("FILE_ADD ")) {
                logUpgrade("PU.executeUpgradeInstructions: instruction = [" + instruction + "]", false, true);
            } else {
                logUpgrade("PU.executeUpgradeInstructions: instruction = [" + instruction + "]", true, true);
            }
            // Each VERSION line switches originDir to that version's directory, so the FILE_ADD
            // lines that follow read their files from there.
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
                    // A directory that already exists is only logged. DIR_ADD is meant to be
                    // repeatable without failing.
                    if (!f.exists()) {
                        success = true;
                        try {
                            // mkdirs also creates missing parent directories. It returns false
                            // when nothing could be created, and that is turned into an exception
                            // below.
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
                    // The second argument is parsed from the text that starts 2 characters after
                    // the end position of the first one. If there is no second position or the
                    // offset runs past the text, an IndexOutOfBoundsException follows, and it is
                    // reported as an invalid instruction.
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

                f = new File(dir);
                // A failed rename or a missing source is logged as an error, but the upgrade
                // continues with the next instruction. Only a SecurityException aborts.
                if (f.exists()) {
                    success = true;
                    try {
                        if (!f.renameTo(new File(dir2))) {
                            // The existence check only makes the log message more precise; success
                            // is set to false either way.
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

                f = new File(dir);
                // A move is a copy followed by a delete. If the copy fails, the source is left in
                // place and the upgrade aborts before anything is deleted.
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
                        // Only a SecurityException from the delete is converted here. Any other
                        // exception propagates unchanged.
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

                // If no file matches, the loop does nothing and the instruction succeeds silently.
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
                    // Offsets accumulate. Each position is relative to the substring it was parsed
                    // from, so the third argument starts at the sum of the first two end positions
                    // plus 4, and the fourth at the sum of three plus 6.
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

                // Unlike cfgLine, newValue and afterValue pass through expandPath before use.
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
                    // afterValue is optional. When it is absent, it stays null and is still passed
                    // on to updateCfgLineValue.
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

                // A null replaceValue is passed on as is. Only a malformed offset is rejected, not
                // an empty result.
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

                // For CFG_CHG_NAM, the second argument is the old variable name, the third the new
                // one and the fourth the default value, all of them required.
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
                // i is declared outside the loop, so it still holds the index of the failing file
                // once the exception is caught.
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

        // The macOS steps run once, after every instruction has completed, and are skipped if any
        // instruction threw.
        if (thisLorratecApplicationCommon.isMacOsX()) {
            logUpgrade("PU.executeUpgradeInstructions: upgrading a MacOS installation, performing underlying Operating System requirements",
                    true, true);
            chmod();
            touchAppBundle();
        }
        logUpgrade("PU.executeUpgradeInstructions: " + PerformUpgrade.LOG_DESIGN_L3
                + "automatic upgrading ... done", true, true);

    }

}
