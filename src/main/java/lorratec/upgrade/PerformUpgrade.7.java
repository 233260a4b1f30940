package lorratec.upgrade;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import lorratec.util.FileUtilitiesCommon;
import lorratec.util.LorratecDialogCommon;
import lorratec.util.VectorUtilities;
import lorratec.util.thisLorratecApplicationCommon;

/**
 * Runs upgrade instructions, each a line of the form "INSTRUCTION_NAME optionalArgs", against a
 * source and a destination directory, and reorders the list before it is executed.
 */
public class PerformUpgrade {

    private String      entity        = null;
    private String      targetVersion = null;
    private Vector<String> instructions  = null;
    /**
     * Static, so it applies to every instance. When true, prepareInstructions neither preloads
     * classes nor moves the FILE_ADD of tm-pacs.jar to the end.
     */
    private static boolean externalCall = false;

/**
 * Dummy comparison class to find the index of the first valid upgrade instruction in a Vector of instructions of the format
 * "INSTRUCTION_NAME <space> optionalArgs"
 */
    private static class InstructionComparison implements VectorUtilities.Comparison {

	/*
	 * The Vector element is expected as first parameter, and the string to compare as second
	 */
	@Override
    public int compare(Object line1, Object value) {
	    // Prefix match: returns 0 when the element starts with the value. With "UNZIP", any
	    // instruction whose name begins with UNZIP also matches.
	    if (line1 == null || value == null)
		return -1;
	    if (line1 instanceof String && line1 instanceof String) {
		if (((String)line1).startsWith((String) value))
		    return 0;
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
	    // Accepts one optional space on either side of '=', so "multiple=yes", "multiple =yes",
	    // "multiple= yes" and "multiple = yes" all enable duplicate insertion. Only an occurrence
	    // before the index extractFilePath stores at element 1 is considered.
	    int posOfEqual = (instruction.charAt(pos + 8) == '=') ? pos + 8 : (instruction.charAt(pos + 9) == '=') ? pos + 9 : -1;
	    if (posOfEqual != -1) {
		if (instruction.substring(posOfEqual + 1, posOfEqual+4).equals("yes") || instruction.substring(posOfEqual + 2, posOfEqual+5).equals("yes"))
		    insertEvenIfMultipleOccurences = true;
	    }
	}
	String cfgLine = null;
	try {
	    // The line to insert is the quoted value that follows the file path. Starting 2 characters
	    // after the stored index skips past that path. An instruction too short for this ends up
	    // as IllegalArgumentException.
	    cfgLine  = extractFilePath(instruction.substring(positionInString.elementAt(1) + 2), null);
	    if (cfgLine != null && !cfgLine.isEmpty())
		cfgLine = expandPath(cfgLine);
	} catch (IndexOutOfBoundsException iobe) {
	    throw new IllegalArgumentException("PU.performCfgAddCommand : instruction [" + instruction + "] is not valid");
	}
	if (cfgLine == null)
	    throw new IllegalArgumentException("PU.performCfgAddCommand : instruction [" + instruction + "] is not valid");
	String dir = expandPath(destDir, filePathName);
	// Every file matching the expanded path gets the line. When none match, nothing is inserted
	// and no error is raised.
	List<File> files = getMatchingDestinationFiles(dir);
	try {
	    for (int i = 0; i < files.size(); i++) {
		insertCfgLine(files.get(i), cfgLine, insertEvenIfMultipleOccurences);
	    }
	} catch (Exception e) {
	    // The first failing file stops the loop, so files before it keep the inserted line.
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
		    if (object1 == null || object2 == null)
			return -1;
		    if (object1 instanceof String && object2 instanceof String) {
			// Only FILE_ADD lines count. The file name is searched case-insensitively anywhere in
			// the line.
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
	    // -2 means "search again from offset". An UNZIP line that was already handled moves offset
	    // past it and repeats the search, so duplicate lines are processed once. -1 means none are
	    // left.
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
		// The offset is not advanced past this index. If the UNZIP is moved away, the element that
		// slides into this slot has not been examined yet. If it stays, it is found again and
		// skipped as already treated.
		offset = indexOfUnzip; // update offset for next instruction
		InstructionUnzip instructionUnzip = new InstructionUnzip(this.instructions.elementAt(indexOfUnzip).trim());
		int indexOfCorrespondingFileAdd = getIndexOfFirstElementMatching(this.instructions, FileAddComparator, instructionUnzip.getZipFile(), 0);
		logUpgrade("PU.prepareInstructions: index of corresponding FILE_ADD = " + indexOfCorrespondingFileAdd, false, true);
		// An UNZIP must not run before the FILE_ADD that brings its archive, so it is moved to
		// that FILE_ADD's index when that one comes later or cannot be found.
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
		// Each FILE_ADD naming tm-pacs.jar is sent to the end, after the version CFG_CHG_VAL as
		// well. The jar is then replaced only after every other instruction has run.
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
	// A null argument or an offset outside [0, size) gives -1 rather than an exception.
	if (v == null || offset < 0 || offset >= v.size() || fixedStringToCompare == null || comparator == null)
	    return -1;
	for (int i=offset; i<v.size();i++) {
	    String instruction = (String)v.elementAt(i);
	    // A CONDITIONAL_SECTION that does not apply is skipped as a whole, so nothing inside it
	    // can match. i jumps to the end of the section and the loop's i++ moves past it.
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
     * Runs an UPGRADE_LAUNCHER instruction rooted at destDir.
     */
    private void performUpgradeLauncherCommand(String instructionLine, String destDir) throws Exception {
		InstructionUpgradeLauncher instructionUL = new InstructionUpgradeLauncher(instructionLine);
		instructionUL.setRootDestinationDir(destDir);
		instructionUL.perform();
    }

    /**
     * Runs an UNZIP instruction rooted at destDir.
     */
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
	// On macOS, paths under "Java/" are redirected to another destination directory.
	if (thisLorratecApplicationCommon.isMacOsX() && filePathName.startsWith("Java/")) {
		destDir = migrateClassesJarsDestinationForOSX(destDir, null);
	}
	logUpgrade("PU.performFileAddCommand: originDir = [" + originDir + "], destDir = [" + destDir + "]", false, true);
	
	String destPath = FileUtilitiesCommon.convertAnyPathToFileSeparator(expandPath(destDir, filePathName));
	// The parent directory of the destination is created first. Both a false result from mkdirs
	// and a SecurityException abort the instruction.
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
	// When the source is missing and the path uses $B, it is expanded again with localBasePath set
	// to "entity/<entity>". The finally block restores the previous value even if expandPath
	// throws.
	if (!f.exists() && filePathName.contains("$B") && !thisLorratecApplicationCommon.getProperties("localBasePath").equals("entity/" + entity)) {
	    // we should add the entity to the directory
	    String localBasePath = thisLorratecApplicationCommon.getProperties("localBasePath");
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
		// A failed copy is retried once after 5 seconds. An interrupt during the wait is ignored,
		// and a second failure is thrown.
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
	    // A missing source is fatal for FILE_ADD, unlike FILE_DEL, FILE_REN and FILE_COPY, which
	    // only log it.
	    throw new Exception("PU.performFileAddCommand : file to add [" + dir + "] doesn't exist");
	}
    }

    void performFileDelCommand(String instruction) throws Exception {
	String filePathName = extractFilePath(instruction, null);
	if (filePathName == null)
	    throw new IllegalArgumentException("PU.executeUpgradeInstruction : instruction [" + instruction + "] is not valid");
	if (thisLorratecApplicationCommon.isMacOsX() && filePathName.startsWith("Java/")) {
		filePathName = migrateClassesJarsDestinationForOSX(null, filePathName);
	}
	// The path is resolved under prgPath and may match several files, and each one is deleted.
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
	// Failing to delete any file is only logged. success becomes true as soon as one file is
	// deleted.
	if (! success) {
	    logUpgradeError("PU.executeUpgradeInstructions: impossible to delete file [" + filePathName + "]", true, true);
	}
    }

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
	    // The target is the second quoted path, read from 2 characters after the index stored for
	    // the first one.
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
	// A missing source is only logged. A rename that returns false or throws SecurityException
	// makes the instruction fail.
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
	// targetFilePathName is not checked for null here, unlike in FILE_REN and FILE_COPY.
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
			// The subdirectory layout under sourceDir is kept. For example, /a/src/x/f.cfg with
			// sourceDir /a/src and destPath /b is copied to /b/x/f.cfg.
			String destinationPath = fileToCpy.getAbsolutePath().replace(sourceDir, destPath);
			FileUtilitiesCommon.copyFile(fileToCpy.getAbsolutePath(), destinationPath, true);
		    success = true;
		    logUpgrade("PU.executeUpgradeInstructions: copy [" + fileToCpy + "]", false, true);
		}
	    } catch (SecurityException se) {
		throw new Exception("PU.executeUpgradeInstructions: impossible to copy file [" + fileToCpy.getAbsolutePath() + "] : " + se);
	    }
	}
	// Only logged. Copying at least one file counts as success.
	if (! success) {
	    logUpgradeError("PU.executeUpgradeInstructions: impossible to copy all files", true, true);
	}
    } 

}
