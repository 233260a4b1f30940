/*
 * Turns a relay file of study instance UIDs into DICOM C-MOVE retrievals by running the external
 * movescu tool once per study. setMovescuCommand first prepares a static command template. Each
 * relay file then gets its own thread. Its run method parses the file through the
 * configuration-file listener callback to collect valid UIDs, retrieves them one after another
 * with retries, and finally deletes the file. Each attempt starts a process whose stdout and
 * stderr are read on two threads, and the parsed counters and collected error text decide whether
 * the attempt succeeded.
 */
package lorratec.entity.qrRelay;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.entity.tmrhe.QrInfo;
import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.StoreScuOutputParser;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.FileUtilities;
import lorratec.util.ProcessOutputStreamReader;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;

/**
 * Reads a relay file listing study UIDs and retrieves each study with movescu.
 */
public class QrRelayFiles extends Thread implements ConfigurationFileCommon.IConfigurationFileListener {
	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private String filePathName = null;
	/**
	 * Template shared by every instance; it stays null until setMovescuCommand has been called.
	 */
	static String qrMoveCommand = null;
	/**
	 * Study UIDs in file order, filled by onPropertyDefinition during load and then walked by run.
	 */
	Vector studyIUIDs = new Vector();
	/**
	 * Set from the first NumberOfRemainingSubOperations line; -1 means that line has not been seen
	 * yet. These counters are instance fields, so they carry over between attempts and studies
	 * handled by the same instance.
	 */
	int numberOfImages = -1;
	int numberOfCompleted = 0;
	int numberOfFailed = 0;

	/**
	 * Process of the current movescu attempt; it is destroyed at the end of each
	 * retrieve_subProcess.
	 */
	Process myProcess = null;
	/**
	 * Builds the movescu command line template; "$$" stands for the study instance UID.
	 */
	static void setMovescuCommand(QrInfo qr) {
		String qrMoveProgram = thisLorratecApplication.getProperties("QRModuleMove");
		// An empty QRModuleMove property falls back to the default executable name.
		if (qrMoveProgram.compareTo("") == 0) {
			qrMoveProgram = "movescu.exe";
		}

		// The executable is resolved inside the localToolPath directory and passed through
		// quotePath before any options are appended.
		qrMoveCommand = FileUtilities.quotePath(new File(thisLorratecApplication.getProperties("localToolPath"), qrMoveProgram));

		// "$$" is replaced per study, so the template must be built before any relay thread runs;
		// this method assigns the shared static field and runs from qrRelay.instantiate.
		qrMoveCommand += " -v -S -k 0008,0052=STUDY -k 0020,000d=$$ ";

		String aeTitleCalling = qr.getMyAeTitle();
		String aeTitleMoveDestination = qr.getMoveAeTitle();
		String aeTitleCalled = qr.getHisAeTitle();
		// Following dcmtk option naming, -aet is our calling AE title, -aem the move destination
		// and -aec the called peer.
		qrMoveCommand += "-aet " + aeTitleCalling + " -aem " + aeTitleMoveDestination + " -aec " + aeTitleCalled + " ";

		String ip = qr.getIp();
		String port = qr.getPort();
		// Peer host and port end the template. With "$$" replaced it reads, for example, tool -v
		// -S -k 0008,0052=STUDY -k 0020,000d=1.2.3 -aet A -aem B -aec C host 104.
		qrMoveCommand += ip + " " + port + " ";
    }

    /**
     * The constructor.
     */
    public QrRelayFiles(String filePathName) {
        this.filePathName = filePathName;
    }

    /**
     * Thread main.
     */
    public void run() {
		// Loading finishes before any retrieval starts. An unreadable or empty file leaves the
		// list empty, so no movescu runs, but the file is still deleted below.
		getListOfStudyIUID(filePathName);
		for (int i = 0; i < studyIUIDs.size(); i++) {
			launchMoveScu((String) (studyIUIDs.elementAt(i)));
		}

        try {
            // Deletion happens whatever the outcome of the retrievals, so a failed study is not
            // tried again from this file.
            File f = new File(filePathName);
            if (f.delete() == false) {
                System_Out_Display.addSaveError("Impossible to delete [" + filePathName + "]");
			}
		} catch (Throwable t) {
            System_Out_Display.addSaveError(t, "Impossible to delete [" + filePathName + "]");
		}
	}

	private void getListOfStudyIUID(String filePathName) {
		try {
			ConfigurationFile configFile = new ConfigurationFile(new File(filePathName));
			// load calls back onPropertyDefinition for each property it finds.
			configFile.load(this);
		} catch (Throwable t) {
			System_Out_Display.addSaveError("Impossible to read [" + filePathName + "]");
		}
	}

	/**
	 * Called when a key in the configuration file is detected.
	 *
	 * Expected file in input directory:
	 * -------------------------------
	 * MODALITY
	 * STUDY_UID=<study instance UID>
	 * END
	**/
	public boolean onPropertyDefinition(lorratec.util.ConfigurationFileCommon.IConfigurationFileListener.Property prop) {
		// Matching is case-insensitive and ignores surrounding spaces, so "study_uid " is
		// accepted; any other key is logged and skipped.
		String name = prop.getName().toUpperCase().trim();
		if ("STUDY_UID".equals(name)) {
			String value = prop.getValue();
			if (isValidStudyUid(value)) {
				studyIUIDs.addElement(value);
			} else {
				System_Out_Display.addSaveError("read file.qr: invalid study UID [" + prop.toString() + "]");
			}
		} else {
			System_Out_Display.addSaveError("read file.qr: unknown property [" + prop.toString() + "]");
		}
		// True is returned for accepted, rejected and unknown properties alike.
		return true;
	}

	/**
	 * A study UID must stay a single movescu argument value.
	 **/
	private static boolean isValidStudyUid(String uid) {
		if (uid == null) {
			return false;
		}
		for (int i = 0; i < uid.length(); i++) {
			char c = uid.charAt(i);
			// Runtime.exec(String) splits the command on whitespace, so a space would break the
			// UID into several arguments; quotes and control characters are rejected as well. An
			// empty value has no characters to reject and is accepted.
			if (Character.isWhitespace(c) || Character.isISOControl(c) || c == '"') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Retrieves one study, retrying up to three times.
	 **/
	private void launchMoveScu(String studyIUID) {
		System_Out_Display.addSaveMsg(" retrieving [" + studyIUID + "]");
		// Every occurrence of "$$" in the shared template receives this study's UID.
		String processingString = StringUtilities.replace(qrMoveCommand, "$$", studyIUID);

	    System_Out_Display.addSaveMsg("Performing [" + processingString + "]");

		int success = -1;
		int retry = 0;
		// At most three attempts are made in total: retry counts attempts, and the loop stops at
		// the first result of 1. A result of 2 is logged and the study is tried again.
		while ((retry < 3) && (success != 1))
		{
			success = retrieve_subProcess(processingString);
			if (success == 1) {
			    System_Out_Display.addSaveMsg("Retrieve of [" + studyIUID + "] success (number of images = " + numberOfImages + ")");
			} else if (success == 2) {
				System_Out_Display.addSaveMsg("Retrieve of [" + studyIUID + "] failed");
			}
			retry++;
	    }
	}

    /**
     * Runs movescu; returns 1 on success, 2 on failure.
     **/
    private int retrieve_subProcess(final String processingString) {
		int success = 0;
		Vector errorOccured = new Vector();
        try {
            // If the process cannot start, the attempt fails at once without reading any output.
            myProcess = Runtime.getRuntime().exec(processingString);
        } catch (Throwable e) {
            System_Out_Display.addSaveError(e, "QueryRetrieve.retrieve_subProcess: " + processingString + "\n" + e.toString());
            return 2; // retrieve failed
        }

		final StringBuffer errorStream = new StringBuffer();
		final StoreScuOutputParser errorParser = new StoreScuOutputParser();
        try {
            ProcessOutputStreamReader outputReader = new ProcessOutputStreamReader("MOVESCU", myProcess, false);
            outputReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
                public void onNewLine(final ProcessOutputStreamReader reader, final String line) {
					LOGGER.info("OUT:" + line);
					String lowCaseLine = line.toLowerCase();
					// A line counts as an error if it mentions failed, aborted, invalid or error,
					// or if an earlier line already did, so after the first error every later line
					// is collected too. The counter line is exempt: "NumberOfFailedSubOperations:
					// 0" contains "failed" but falls through to be parsed.
					if ((lowCaseLine.contains("failed")
							|| (lowCaseLine.lastIndexOf("aborted") != -1)
							|| lowCaseLine.contains("invalid")
							|| lowCaseLine.contains("error")
							|| !errorOccured.isEmpty())
							&& !lowCaseLine.contains("numberoffailedsuboperations")
						) {
						errorStream.append(line + "\n");
						// errorOccured serves only as a flag that this listener can change.
						errorOccured.addElement("error");
						return;
					}
					if (numberOfImages == -1 && line.contains("NumberOfRemainingSubOperations:")) {
						try {
							// One is added to the first remaining count, so
							// "NumberOfRemainingSubOperations: 9" gives 10 images. The -1 guard
							// keeps later progress lines from overwriting it.
							numberOfImages = Integer.parseInt(line.substring(line.lastIndexOf(":")+1).trim()) + 1;
						} catch(NumberFormatException e) {
							System_Out_Display.addSaveError("QueryRetrieve.retrieve_subProcess: impossible to parse for number of images [" + line + "]");
						}
					} else if (line.contains("NumberOfCompletedSubOperations:")) {
						try {
							numberOfCompleted = Integer.parseInt(line.substring(line.lastIndexOf(":")+1).trim());
						} catch(NumberFormatException e) {
							System_Out_Display.addSaveError("QueryRetrieve.retrieve_subProcess: impossible to parse for number of completed [" + line + "]");
						}
					} else if (line.contains("NumberOfFailedSubOperations:")) {
						try {
							numberOfFailed = Integer.parseInt(line.substring(line.lastIndexOf(":")+1).trim());
						} catch(NumberFormatException e) {
							System_Out_Display.addSaveError("QueryRetrieve.retrieve_subProcess: impossible to parse for number of failed [" + line + "]");
						}
					} else if (line.contains("Status=Success")) {
					    System_Out_Display.addSaveMsg("QueryRetrieve.retrieve_subProcess: status=Success");
					}
                }
            });
            outputReader.start();

            // Stderr is drained on its own thread so neither pipe can fill and block the child
            // process; only dcmtk's error lines (E:, F:) mark the attempt failed below, as -v logs on stderr.
            ProcessOutputStreamReader erreur = new ProcessOutputStreamReader("MOVESCU", myProcess, false);
			// A second reader on the same process, switched to the error stream.
			erreur.setReadErrorOutputStream(true);
            erreur.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
                public void onNewLine(final ProcessOutputStreamReader reader, final String line) {
				    LOGGER.error("ERR:" + line);
					// The parser sees every stderr line, and the line is stored only when isError
					// reports true after it.
					errorParser.onNewStdErr(line);
					if (errorParser.isError()) {
						errorStream.append(line + "\n");
					}
                }
            });
			erreur.start();

            // Both readers are joined after the process ends, so every line, and with it each
            // counter and error, is recorded before the checks below.
            myProcess.waitFor();
			erreur.join();
            outputReader.join();

            // The attempt fails if the exit code is non-zero or any error text was collected from
            // either stream. Otherwise any failed sub-operation still fails it, for example 2
            // failed out of 10.
            if ((myProcess.exitValue() != 0) || (errorStream.length() != 0)) {
                System_Out_Display.addSaveError("QueryRetrieve.retrieve_subProcess: " + processingString + " : [" + errorStream.toString() + "]");
		        success = 2; // retrieve failed
            } else if (numberOfFailed > 0) {
		        System_Out_Display.addSaveError("QueryRetrieve.retrieve_subProcess: some images could not be retrieved : " + numberOfFailed + " / " + numberOfImages);
		        success = 2; // retrieve failed
			}
        } catch(Exception e) {
            System_Out_Display.addSaveError("QueryRetrieve.retrieve_subProcess:" + e);
			success = 2; // retrieve failed
        } finally {
            // The process is destroyed on every path, including after a normal exit.
            try { myProcess.destroy(); } catch(Throwable t) {}
        }

		// 0 means no check marked a failure, so it becomes 1, success.
		if (success == 0) success=1;
	    return success;
    }
}
