package lorratec.upgrade;
import java.io.File;
import java.util.List;
import java.util.Vector;
import lorratec.util.Controlable;
import lorratec.util.FileUtilitiesCommon;
import lorratec.util.LanguageCommon;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.thisLorratecApplicationCommon;

public class PerformUpgrade {

	private static String LOG_DESIGN_L2 = new String(new char[80]).replace("\0", "-");
	private static String LOG_DESIGN_L3 = new String(new char[40]).replace("\0", "-");
	private Vector<String>    instructions = null;
	private Controlable       control      = null;
	private static boolean    consoleLog   = false;
	private UpgradeProgressDialog.SimpleProgressModel progressModel;
	// backup the current files and directories touched by the upgrade instructions
	private void backup() throws Exception {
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

		// If no control was set, the application-wide one is used. Progress then goes to the
		// control, or to setInfo when there is no control and console logging is off.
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
		// Both passes read the same instruction list, and each skips a CONDITIONAL_SECTION that
		// does not apply, up to its end marker.
		for (int instr=0; instr < instructions.size(); instr++) {
			instruction = instructions.elementAt(instr).trim();
			conditionalSectionAppliesToMe = true;
			if (instruction.startsWith("CONDITIONAL_SECTION ")) {
				conditionalSectionAppliesToMe = checkUpgradeCondition(instruction);
				if (!conditionalSectionAppliesToMe) {
					int endOfCondition = findPositionOfEndOfCondition(this.instructions, instr);
					// After continue, the loop's instr++ steps past the END_OF_CONDITIONAL_SECTION
					// line. When there is no end marker, size() is returned and the rest of the
					// list is skipped.
					instr = endOfCondition;
					continue;
				}
			}
			if ( instruction.startsWith("FILE_ADD ") ||
					instruction.startsWith("FILE_DEL ") ||
					instruction.startsWith("CFG_")
			) {
				positionInString = new Vector<Integer>();
				filePathName = extractFilePath( instruction, positionInString );
				if (filePathName == null) throw new IllegalArgumentException("PU.backup : instruction ["+instruction+"] is not valid");
				// The matches are resolved against prgPath, which is the same root later used to
				// compute the relative path inside the backup folder.
				List<File> matchingDestinationFiles = getMatchingDestinationFiles(thisLorratecApplicationCommon.getProperties("prgPath")+File.separator+expandPath(filePathName));
				// This test runs on the raw instruction path, so any entry ending in zip is
				// skipped even when it matched real files.
				if (filePathName.endsWith("zip")) {
					logUpgrade("PU.backup: skipping backup of file ["+filePathName+"], ZIP files are only temporary files",true,true);
					continue;
				}
				parameter = null;
				// The part after the closing quote must be longer than a separator and a pair of
				// quotes before an optional second quoted argument is parsed. A malformed tail
				// leaves parameter null, so the file is backed up.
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
					// files holds pairs: the source at an even index and its backup target at the
					// next odd index. The duplicate check therefore steps by 2 and compares only
					// sources, so a file named by several instructions is copied once.
					for (i=0; (i<files.size())&&(!found); i+=2) if (file.equals(files.elementAt(i))) found = true;
					if(!found){
						files.addElement(file);
						destination = FileUtilitiesCommon.computeRelativePath(file, new File(thisLorratecApplicationCommon.getProperties("prgPath")));
						// On macOS the backup tree gets the Contents/Resources prefix, so the
						// backup layout follows the bundle layout.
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
			// The parent of the backup target is created first, because copyFile writes to a path
			// whose directories may not exist yet.
			f = ((File)files.elementAt(i+1)).getParentFile();
			try {if (! f.exists()) f.mkdirs();}catch (SecurityException se) {throw new Exception("PU.backup ("+f+") : not allowed to create the directory");}
			try {
				f = files.elementAt(i);
				// A missing source is only logged, so the backup goes on. Any copy failure stops
				// the whole backup with an exception.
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
				// Example: with 3 pairs (6 entries), i=0 gives 2*100/6 = 33 and i=4 gives 100, so
				// the last pair always shows 100 %.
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
			instruction = ((String)(instructions.elementAt(instr))).trim();
			conditionalSectionAppliesToMe = true;
			if (instruction.startsWith("CONDITIONAL_SECTION ")) {
				conditionalSectionAppliesToMe = checkUpgradeCondition(instruction);
				if (!conditionalSectionAppliesToMe) {
					int endOfCondition = findPositionOfEndOfCondition(this.instructions, instr);
					instr = endOfCondition;
					continue;
				}
			}
			if ( instruction.startsWith("DIR_DEL ") ) {
				positionInString = new Vector<Integer>();
				filePathName = extractFilePath( instruction, positionInString );
				if (filePathName == null) throw new IllegalArgumentException("PU.backup : instruction ["+instruction+"] is not valid");
				f = new File(thisLorratecApplicationCommon.getProperties("prgPath"), expandPath(filePathName));
				// A directory whose last name is temp is never backed up, whatever its parameter
				// says.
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
			// For directories the target itself is created, not only its parent, before copyDir
			// runs with its third argument set to true.
			f = (File)files.elementAt(i+1);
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
				// This value uses i rather than i+2, so the dialog shows one pair less than the
				// control does, and it never reaches 100 %.
				progressModel.setMessage(LanguageCommon.translate("Automatic upgrading")+" ... "+LanguageCommon.translate("Backuping current directories")+" : "+(int)(((float)i/files.size())*100.0)+"%");
				progressModel.setValue(PROGRESS_MAIN_INDEX);
			}
		}

		logUpgrade("PU.backup: "+LOG_DESIGN_L3+" planned dirs backuped (see logfile for full details)",true,false);
		logUpgrade("PU.backup: "+LOG_DESIGN_L2+" backuping done",true,true );

	}

	/**
	 * The scan starts at the condition line itself, so that line is listed among the skipped
	 * instructions. Only a line that starts with END_OF_CONDITIONAL_SECTION ends the section; a
	 * nested section is not counted.
	 */
	private static int findPositionOfEndOfCondition(Vector<String> instructionsVector, int positionOfTheCondition) {
		Vector<String> skippedInstructions = new Vector<String>();
		for( int i=positionOfTheCondition; i<instructionsVector.size(); i++ ) {
			String instruction = (String)instructionsVector.elementAt(i);
			if( instruction.startsWith("END_OF_CONDITIONAL_SECTION") ) {
				logUpgradeDebug( "PU.findPositionOfEndOfCondition("+instructionsVector.elementAt(positionOfTheCondition)+"): condition starts at line "+positionOfTheCondition+" and ends at line "+i+", skipping instructions "+skippedInstructions,false,true);
				return i;
			}
			skippedInstructions.addElement(instruction);
		}

		logUpgradeError( "PU.findPositionOfEndOfCondition: condition starts at line "+positionOfTheCondition+" and doesn't end",true,true );
		return instructionsVector.size();
	}

	static boolean checkUpgradeCondition(String instruction) {
		try {
			Vector<String> test = parseUpgradeAndvalidateCondition(instruction);
			String variable = (String)test.firstElement();
			String condition = (String)test.elementAt(1);
			String value = null;
			String targetValue = (String)test.elementAt(2);
			// For EXISTS and DOESNT_EXIST the target is null, so the property is not read and
			// value stays null in the log.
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
	 * The expected form is three quoted strings: variable, condition, value. The condition is
	 * upper-cased and trimmed. EXISTS and DOESNT_EXIST may leave out the value and always return
	 * null in its place; every other valid condition needs one.
	 */
	public static Vector<String> parseUpgradeAndvalidateCondition(String instruction) throws IllegalArgumentException {
		Vector<Integer> positionOfVariable = new Vector<Integer>();
		String variable = extractFilePath(instruction, positionOfVariable);
		if (variable == null)
			throw new IllegalArgumentException("UPGRADE CONDITION ["+instruction+"]: syntax error: no variable correctly defined");

		Vector<Integer> positionOfTest = new Vector<Integer>();
		// This offset is relative to the original instruction, so the condition's positions are
		// relative to the substring that starts there.
		String condition = extractFilePath(instruction.substring(positionOfVariable.elementAt(1)+2), positionOfTest);
		if (condition == null)
			throw new IllegalArgumentException("UPGRADE CONDITION ["+instruction+"]: syntax error: no condition correctly defined");
		condition = condition.toUpperCase().trim();
		String value = null;
		// Adds both relative closing-quote offsets plus two separators of 2 each, which turns them
		// into an absolute start in the original string. Example: for CONDITIONAL_SECTION "v"
		// "EQUALS" "x", the closing quote of v is at 22 and the closing quote of EQUALS is at 7 in
		// the substring, so the start is 22+7+4 = 33, the opening quote of x.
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
	 * Returns the text between the first unescaped pair of double quotes, with each \" turned into
	 * a plain quote; null when either quote is missing or any exception is thrown. When
	 * positionOfStringFound is given, it receives two indexes: the first character inside the
	 * quotes and the closing quote. Example: for FILE_ADD "a/b.txt" it returns a/b.txt and adds 10
	 * and 17.
	 */
	static String extractFilePath(String inString, Vector<Integer> positionOfStringFound ) {
		int     i,j;
		try {
			i=-2;
			int searchFrom = 0;
			// skip escaped doublequotes before the opening one
			while (i==-2) {
				i = inString.indexOf("\"", searchFrom);
				if ((i>0)&&(inString.substring(i-1,i).equals("\\"))) {
					searchFrom = i+1;
					i = -2;
				}
			}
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
			if (j==-1) return null;

			// Callers take elementAt(1) as the index of the closing quote; adding 2 skips that
			// quote and one separator character to reach the next quoted argument.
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
		// The raw globalName property is passed on; the final true is handed to expandPathInternal
		// as it stands.
		return expandPathInternal(inString, thisLorratecApplicationCommon.getRoughProperties("globalName"), true);
	}
	
}
