package lorratec.upgrade;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;
import lorratec.util.ArrayUtilities;
import lorratec.util.Controlable;
import lorratec.util.ExtOnlyFilter;
import lorratec.util.FileUtilitiesCommon;
import lorratec.util.LanguageCommon;
import lorratec.util.StringUtilities;
import lorratec.util.Unzip;
import lorratec.util.VectorUtilities;
import lorratec.util.thisLorratecApplicationCommon;

public class PerformUpgrade {

    private String entity = null;

    private String targetVersion = null;
    private Vector<String> instructions = null;

    // for the progress bar
    private Controlable control = null;

    private boolean doCleanUpgradeDir = true;


    private static String LOG_DESIGN_L3 = new String(new char[40]).replace("\0", "-");


    private static boolean consoleLog = false;


    private static VectorUtilities.Comparison comparator = new VectorUtilities.Comparison(){
        public int compare(Object object1, Object object2) {
            return ((String) object1).compareTo((String) object2);
        }
    };


    /**
     * Deletes the version folders under the upgrade directory that belong to another release and
     * version than the target. A failed deletion is rethrown with the folder path.
     */
    private void cleanUpgradeDir() throws Exception {

        logUpgradeDebug("PU.cleanUpgradeDir: " + LOG_DESIGN_L3 +
                            (doCleanUpgradeDir ? "" : " not") + " cleaning upgrade dir", true, true);

        if (doCleanUpgradeDir == false) {
            return;
        }

        final int PROGRESS_MAIN_INDEX = 20;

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
        // An empty localUpgradePath falls back to <prgPath>/upgrade. checkFiles uses the same
        // fallback, so both look at one directory.
        if (upgradeDir.compareTo("") == 0) {
            upgradeDir = thisLorratecApplicationCommon.getProperties("prgPath")+File.separator+"upgrade";
        }

        logUpgrade("PU.cleanUpgradeDir: [" + upgradeDir + "]", true, true);

        // The upgrade tree is laid out as <upgradeDir>/files/<entity>/<version>; checkFiles builds
        // the same path.
        String[] list = new File(upgradeDir + File.separator + "files" + File.separator + entity).list();

        if ((list != null) && (list.length > 0)) {

            for (String aList : list) {
                // Names with no dot, or with a leading dot, give null here and are skipped.
                if (getReleaseAndVersion(aList) == null) {
                    continue;
                }
                // Only entries made of digits and dots whose "xx.yy" differs from the target's are
                // deleted. Folders for the target's own release and version, at any sub-version,
                // are kept.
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
            // A leading dot returns the default 0, while text before the dot that is not a number
            // returns -1. If there is no dot at all, substring(0, -1) throws, which is caught and
            // also gives -1.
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

        // "8.12.6" gives 12, and "8" with no dot parses the whole string as 8. A leading dot, null
        // or empty input, or a part that is not a number gives -1.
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

        // "8.12.6" gives 6. Fewer than two dots, a part that is not a number, null or empty input
        // all give 0.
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
     * Joins the instruction files into one list of lines with the indentation removed. Returns
     * null when no file names are given.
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

                // The loop stops as soon as ready() returns false. A file that cannot be read is
                // logged and skipped, so the result can hold its VERSION line with no content
                // after it.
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

        // The prefix is lower-cased and the version is zero-padded to two digits. Entity "ab",
        // release 8, version 5 gives "ab_upgrade_8.05_", and the file names are lower-cased the
        // same way before the startsWith test.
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
                        // The comparator orders file names by plain string comparison, so the
                        // result comes back sorted by name.
                        VectorUtilities.addInSortedVector(availableFiles, list[i], comparator);

                    } else {

                        // take only the files providing a higher target version
                        target = getTargetVersionFromInstructionFileName(list[i]);  // that will be xx.yy.zz

                        // A file is accepted when its target is the same release and version with
                        // a higher sub-version, or when its release or its version number is
                        // higher. Client 8.12.3: target 8.12.5 passes on the sub-version, and
                        // 9.01.0 passes on the release.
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

        // An empty result is returned as null rather than as an empty vector.
        if (availableFiles.isEmpty() == true) {
            return null;
        } else {
            return availableFiles;
        }
    }


    // --- inner classes ---


    public class InstructionUnzip {


        private String instructionLine = null;

        private String zipFile = null;

        private String destinationDir = null;

        // base directory for the expanded paths
        private String rootDestinationDir = null;

        private Boolean overwrite = null; // can be null, or true, or false


        public InstructionUnzip(String instruction) {
            instructionLine = instruction;

            // add the mandatory "
            if (instructionLine.endsWith("\"") == false) {
                // This dereferences the instruction, so a null argument throws here before the
                // later null check is reached.
                instructionLine += "\"";
            }

            // get the overwrite option
            if (instruction != null) {
                // The value starts 10 characters after the match, the length of "overwrite=", and
                // must be followed by a space. "overwrite=no" at the very end is therefore not
                // seen, and overwriting stays at its default of true.
                int posOfOverwriteOption = instruction.toLowerCase().indexOf("overwrite=");
                if (posOfOverwriteOption != -1) {
                    int posOfNextSpace = instruction.indexOf(" ", posOfOverwriteOption + 10);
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


        public void perform() throws Exception {

            Unzip unzip = new Unzip();

            // overwrite option taken from the instruction
            unzip.setForceOverwriteIfExist(overwrite);

            try {
                // Both paths are expanded and then resolved against rootDestinationDir, so that
                // value must be set before this call.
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


        public String getZipFile() {
            if (zipFile == null) {
                zipFile = extractFilePath(instructionLine, null);
                if (zipFile == null) {
                    logUpgradeError("PU.InstructionUnzip.getZipFile: instruction [" + instructionLine + "] is not valid", true, true);
                }
            }
            return zipFile;
        }


        public String getDestinationDir() {
            if (destinationDir == null) {
                if (zipFile == null) {
                    getZipFile();
                }
                try {
                    // The destination is the next path after the zip path; the +2 skips the zip
                    // path's closing quote and the character after it. An instruction with no
                    // second path falls into the catch and the destination stays null.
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


        public void perform() throws Exception {

            // 2) replace *.exe by the new file

            try {


                logUpgrade("PU.InstructionUpgradeLauncher.perform: rootDestination = [" + getRootDestinationDir() + "]", true, true);
                // Launchers live in the expanded "$B" directory under the root. Old ones are moved
                // to its "temp" subfolder instead of being deleted.
                File launchersDirectory = new File(expandPath(rootDestinationDir + File.separator + "$B"));


                // move all exe to temp
                String[] listOfExe = FileUtilitiesCommon.moveFiles(launchersDirectory, new ExtOnlyFilter(".exe"),
                                                                   new File(launchersDirectory, "temp"));
                // The name <globalName>.exe is always added, so the new exe is written under that
                // name even when no exe existed before.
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
                // This copy uses getProperties while the name added above uses getRoughProperties.
                // The two values can differ, which would give two separate files.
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


        public String getLacFile() {
            if (lacFile == null) {
                try {
                    Vector<Integer> positionInString = new Vector<>();
                    extractFilePath(instructionLine, positionInString);
                    // The lac path is the second quoted path. Index 1 of the positions is taken to
                    // be the closing quote of the first path, and the +2 skips past it. An
                    // instruction with only one path gives "", not null.
                    lacFile = extractFilePath(instructionLine.substring(positionInString.elementAt(1).intValue() + 2), null);
                } catch (IndexOutOfBoundsException iobe) {
                    lacFile = "";
                    logUpgradeError("PU.InstructionUpgradeLauncher.getLacFile: instruction [" + instructionLine + "] is not valid",
                                    true, true);
                }
            }
            return lacFile;
        }


        public String getBatFile() {
            if (batFile == null) {
                try {
                    Vector<Integer> positionInString = new Vector<>();
                    String instruction = instructionLine;
                    extractFilePath(instruction, positionInString);
                    // This step is repeated twice to skip the exe and lac paths; the bat path is
                    // the third one. A missing bat path gives "" with no error logged.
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


    private static class InstructionComparison implements VectorUtilities.Comparison {

        public int compare(Object line, Object value) {
            if ((line == null) || (value == null)) {
                return -1;
            }
            // Only line is tested twice, so a value that is not a String would fail at the cast. A
            // match means the line starts with the value; anything else gives -1, so this
            // comparison is only useful for telling equal from not equal.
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
     * Checks every FILE_ADD entry that applies, skipping conditional sections whose condition
     * fails. Returns false if any existing file was invalid or any check threw an exception.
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

                Vector<Object> split = getFilename_size_crc(instruction);

                String filePathName = (String) split.elementAt(0);
                // Unboxing throws if getFilename_size_crc returns null for the size or CRC. That
                // happens before the try block, so it is not caught and logged here.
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

                    // Relative paths are placed under the version folder of the most recent
                    // VERSION line seen in the list, starting from targetVersion.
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

                    // A file that exists but fails the size and CRC check is deleted and the
                    // result becomes false. A file that does not exist does not make the result
                    // false.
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

}
