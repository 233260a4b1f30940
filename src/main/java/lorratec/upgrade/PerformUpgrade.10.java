package lorratec.upgrade;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import lorratec.util.thisLorratecApplicationCommon;

public class PerformUpgrade {
	private String instructionFileName = null;

	private String entity = null;

	private String targetVersion = null;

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
			// A missing token throws NoSuchElementException, not NumberFormatException, so it
			// escapes this catch; checkUpgradeInstruction catches it as a Throwable.
			temp = stringTok.nextToken();
			logUpgradeDebug("PU.getFilename_size_crc: getting size from [" + temp + "]", false, true);
			// Size is parsed as an Integer, so files of 2 GiB or more cannot be described here
			// even though checkFileValidity takes a long.
			result.addElement(Integer.valueOf(temp));
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException("PU.getFilename_size_crc: bad file length [" + temp + "] for instruction ["
					+ instruction + "]");
		}

		// III - 3rd field is the file 32 bit CRC
		try {
			temp = stringTok.nextToken();
			// The CRC is parsed as hexadecimal into a Long, so "1f3a" gives 7994; it is compared
			// later with CRC32.getValue(), which is always non-negative and fits 32 bits.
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
		// Length is checked first so a wrong size fails without reading the file; File.length() is
		// 0 for a missing file, which fails unless 0 was expected.
		if (fileSize != f.length()) {
			throw new Exception("PU.checkFileValidity : bad file length for [" + filePathName + "]: file size is "
					+ f.length() + " while expected " + fileSize);
		}
		// I- reading the current file
		// ---------------------------
		byte[] current_file_array = null;
		try {
			FileInputStream finput = new FileInputStream(filePathName);
			// The buffer is sized from available() and filled by a single read(); the CRC covers
			// only what that one call returned.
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
		// Both sides are unsigned 32-bit values held in longs, so a direct long comparison is
		// correct.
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
		// Turns any failure of checkFileValidity into false, logging the reason, so callers need
		// no exception handling.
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

		// Returns null when the instruction is valid, or a human-readable reason otherwise; null
		// input and all-blank input are rejected before anything else.
		if (instruction == null)
			return "Null instruction";

		// Trimmed before every test, so leading or trailing spaces never change which keyword
		// matches, and all error messages show the trimmed text.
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

			// These two bare keywords are accepted as complete instructions; any other exact
			// keyword without arguments falls through to the prefix tests below.
			if (instruction.equals("END_OF_CONDITIONAL_SECTION")
					|| instruction.equals("FILE_ADD"))
				return null;

			// 2-a. Instructions with path(s) and possible control
			// ---------------------------------------------------

			if (instruction.startsWith("FILE_ADD ")) {
				try {
					// May throw NumberFormatException or NoSuchElementException for bad or missing
					// size and CRC; the Throwable handler below decides whether a path-only form
					// is acceptable.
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
						// Existence is checked first so the message tells a missing file apart
						// from a length or CRC mismatch.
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

					// Reached when size or CRC could not be read; a bare FILE_ADD "path" passes
					// only when the closing quote is the last character, so the path's end plus
					// one equals the instruction length.
					if ((instruction.indexOf(filePathName) + filePathName.length() + 1) == instruction.length())
						// if we are exactly at the end of the instruction: OK (no length and CRC given)
						return null;

					// we have a path, but something goes wrong while extracting fileSize or the CRC
					// from the instruction
					return "Instruction [" + instruction + "]: impossible to extract path, size or CRC from instruction:"
							+ t.toString();
				}
			}

			// Prefix tests, so anything starting with these words, such as "DIR_ADDX", lands here
			// too; order matters because "FILE_DEL" must be tested before the more general
			// prefixes below.
			if (instruction.startsWith("DIR_ADD") || instruction.startsWith("DIR_DEL")
					|| instruction.startsWith("FILE_DEL")) {
				Vector<Integer> positionInString = new Vector<Integer>();
				String filePathName = extractFilePath(instruction, positionInString);
				if (filePathName == null) // if there is no valid path/file name, the instruction is invalid
					return "Instruction [" + instruction + "] has no valid file or path";

				// Existence is not required for FILE_DEL.
				if (checkFileAndPathExistence && (!instruction.startsWith("FILE_DEL"))) { // (for FILE_DEL, the file
																							// doesn't need to exist)
					String dir = expandPath(destDir, filePathName);
					File f = new File(dir);
					if (!f.exists())
						return "Instruction [" + instruction + "]: path [" + f + "] doesn't exist";
				}

				String parameter = null;
				if (instruction.startsWith("DIR_DEL")) {
					// Position index 1 holds the closing quote of the first path; more than 3
					// chars after it means something follows the path, which must then be a quoted
					// no_backup.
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

				// no_backup is the only extra argument DIR_DEL accepts, compared ignoring case.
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
					// The substring starts 2 chars after the closing quote, past the quote and one
					// separating space; a missing second argument fails with
					// IndexOutOfBoundsException and is reported as invalid.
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

				// Here the exception is the success case: if a third quoted string can be
				// extracted, the instruction is rejected.
				try {
					// Offsets add up because each later position is relative to the substring it
					// was found in; each hop skips the closing quote and one space, hence 2 * 2
					// chars for two hops.
					extractFilePath(instruction.substring(positionInString.elementAt(1).intValue()
							+ positionInString2.elementAt(1).intValue() + 2 * "\" ".length()), null);

					return "Instruction [" + instruction + "]."
							+ " There shouldn't be a third argument between quotes";
				} catch (IndexOutOfBoundsException e) {
					// it's what we're waiting for! (no more information between last 2 quotes)
				}

				// Only the first path is checked for existence; the second is usually a target
				// that may not exist yet.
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

					// This test can never be true in this branch, which only handles CFG_CHG_VAL
					// and CFG_CHG_NAM, so only the first path is ever checked here.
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
					// An empty string marks an absent optional argument so the existence checks
					// below can skip it with isEmpty().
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
					// An optional fourth argument: it is read only to confirm it can be extracted,
					// and its value is not used afterwards.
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
				// Unlike CFG_INS_VAL, an empty second or third argument is rejected here, and all
				// four arguments are required.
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
				// The third argument may only be missing when the second contains EXIST; no
				// existence check on disk is made for conditional sections.
				if (filePathName3 == null) // the third argument may only be missing when the second one contains EXIST
					if (filePathName2.contains("EXIST") == false)
						return "Instruction [" + instruction + "]." + " Impossible to extract the third argument";

				return null;
			}
		} catch (Exception e) {
			// Any unexpected runtime failure while parsing becomes a syntax message, so this
			// method reports errors by its return value rather than by throwing.
			return "Instruction [" + instruction + "]: error checking its syntax:" + e.toString();
		}

		// Reached only when no known keyword prefix matched.
		return "Unknown instruction [" + instruction + "]";
	}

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
