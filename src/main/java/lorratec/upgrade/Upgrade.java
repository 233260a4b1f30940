/*
 * Runs the client side of a software upgrade. checkServerIfToUpgrade gets an instruction list from
 * the session, writes it under the local "lists" folder and keeps its lines in the shared
 * instructions vector; the PerformUpgrade constructor can fill the same state instead. doUpgrade
 * then opens the upgrade service, downloads every FILE_ADD file missing locally, checks each one's
 * size and CRC, and starts the second upgrade phase in a new JVM from an upgrade jar before
 * exiting this one. The static helpers parse dotted version strings, choose which .tmu instruction
 * files apply to a client, join several lists into one, and pick the server to ask.
 */
package lorratec.upgrade;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;

import lorratec.db.util_2;
import lorratec.entity.tmr.CombinedProgressModel;
import lorratec.entity.tmr.ControlableProgressModelAdapter;
import lorratec.entity.tmr.tmr;
import lorratec.entity.tms.remoteService.RemoteServiceServer;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.net.Message;
import lorratec.net.NetworkException;
import lorratec.profile.IpPortEntry;
import lorratec.profile.entityProfile;
import lorratec.runtime.ExitCode;
import lorratec.service.ServiceInfo;
import lorratec.service.interfaces.UpgradeRMI_3;
import lorratec.startup.ExitDoor;
import lorratec.util.Controlable;
import lorratec.util.DefaultProgressModel;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.thisLorratecApplicationCommon;

public class Upgrade {

	/**
	 * Every log call in this class goes to this upgrade category; logUpgrade also copies its
	 * messages to standard output.
	 */
	private static final Logger UPGRADE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_UPGRADE);

	/**
	 * Set only by instantiate(). downloadFileFromServer calls getFile and getNextPacket on it, so
	 * instantiate() must run before any download.
	 */
	private UpgradeRMI_3 uRmi = null;
	/**
	 * Stays null when the PerformUpgrade constructor is used; doUpgrade then skips instantiate().
	 */
	protected lorratec.net.ClientSession thisSession = null;
	protected String session_id = null;
	protected boolean doCleanUpgradeDir = true;
	protected boolean doTraceUpgrade = true;
	/**
	 * When true, doUpgrade leaves the application status line untouched and only logs.
	 */
	protected boolean consoleLog = false;

	/**
	 * Holds the bare list name at first; checkServerIfToUpgrade turns it into the full local path
	 * of the written list. doUpgrade reads the client version from it, and it is passed to the
	 * second-phase process.
	 */
	private String instructionFileName = null;

	// name of the entity to be updated
	private String entity = null;

	// target version of the upgrade
	private String targetVersion = null;

	/**
	 * No assignment appears in this class, so doUpgrade falls back to the application's reference
	 * Controlable while this stays null.
	 */
	private Controlable control = null;

	// this should be the instructions obtained locally
	// i.e. either [i] by concatenating all available lists
	// [ii] or from a single list
	private java.util.Vector<String> instructions = null;

	public static final int LOCAL = 0;

	public static final int REMOTE = 1;

	// orders the instruction file names alphabetically
	static java.util.Comparator comparator = new java.util.Comparator() {
		@Override
		public int compare(Object object1, Object object2) {
			// Plain case-sensitive String order. It keeps the vector of accepted instruction file
			// names sorted by name; a non-String element throws ClassCastException.
			return ((String) object1).compareTo((String) object2);
		}
	};

	/**
	 * Constructor. The RMI service is not opened here, see instantiate()
	 */
	public Upgrade(lorratec.net.ClientSession sess) throws Exception {
		// Only the session is stored; uRmi stays null until instantiate() is called.
		thisSession = sess;
	}

	/**
	 * Constructor taking the instructions from an already prepared
	 * PerformUpgrade
	 */
	public Upgrade(PerformUpgrade perfUpgrade) {
		// Copies the prepared state. thisSession stays null, so doUpgrade does not open the RMI
		// service for this instance.
		instructions = perfUpgrade.getInstructions();
		targetVersion = perfUpgrade.getTargetVersion();
		entity = perfUpgrade.getEntity();
		instructionFileName = perfUpgrade.getInstructionFileName();

	}

	/**
	 * Instantiation on the client side of the RMI server object
	 */
	public void instantiate() throws Exception {

		// This id is the first field of every getFile message sent in downloadFileFromServer.
		session_id = thisSession.getSessionIdentifier();
		ServiceInfo upgrade_service_info = new ServiceInfo("upgrade",
				"UpgradeRMIImpl_3", "Upgrade Service",
				"Allow a client to upgrade his software");
		try {
			// Any SessionException is rethrown as a plain Exception carrying only its message, so
			// callers cannot catch it by type.
			uRmi = (UpgradeRMI_3) thisSession
					.openService(upgrade_service_info);
		} catch (lorratec.net.SessionException sesse) {
			throw (new java.lang.Exception("Upgrade:instantiate: \n"
					+ sesse.getMessage()));
		}
	}

	public void deleteInstructionFile() {
		// Does nothing when no list was received or given. The result of delete() is ignored.
		if (instructionFileName != null) {
			File f = new File(instructionFileName);
			f.delete();
		}
	}

	/**
	 * this title will be derived from the UPGRADE_TITLE parts in instructions
	 * if not found, then we'll only use the target version number
	 */
	public String getUpgradeTitle() {
		String title = PerformUpgrade.extractUpgradeTitleFromInstructions(
				instructions, true);
		if (title == null) {
			// Fallback when no title line is found: the target version is parsed from the list
			// file name and formatted into the translated "Version {0}" text.
			title = Language.translateMessage("Version {0}",
					PerformUpgrade
							.getTargetVersionFromInstructionFileName(instructionFileName));
		}
		return title;
	}

	/**
	 * Checking with the server if an upgrade is ready. The received
	 * instructions are saved as a file on the local machine.
	 * 
	 * @return boolean true if upgrade ready, false otherwise
	 */
	public boolean checkServerIfToUpgrade() throws Exception {
		UPGRADE_LOGGER.info("Checking with server if an upgrade is needed ...");
		// Element 0 of the returned vector is the list file name and the rest are instruction
		// lines; null means no upgrade is offered.
		instructions = thisSession.checkIfToUpgrade();
		if (instructions == null) {
			return false;
		} else {
			try {
				instructionFileName = (java.lang.String) instructions
						.elementAt(0);

				// The entity is the text before the first underscore of the list name, e.g.
				// "abc_upgrade_..." gives "abc". A name with no underscore makes substring throw
				// StringIndexOutOfBoundsException, which the IOException handler below does not
				// catch.
				entity = instructionFileName.substring(0, instructionFileName.indexOf("_"));
				targetVersion = PerformUpgrade
						.getTargetVersionFromInstructionFileName(instructionFileName);
				// From here the field holds a directory path. An empty localUpgradePath falls back
				// to <prgPath>/upgrade, the same rule used for downloads and for launching the
				// second phase.
				instructionFileName = thisLorratecApplication
						.getProperties("localUpgradePath");
				if (instructionFileName.compareTo("") == 0) {
					instructionFileName = thisLorratecApplication
							.getProperties("prgPath")
							+ java.io.File.separator + "upgrade";
				}

				// Lists are stored in a "lists" subfolder. It is created on demand, and a failed
				// mkdirs ends the check with an IOException.
				instructionFileName += File.separator + "lists";
				java.io.File f = new java.io.File(instructionFileName);
				if (!f.exists()) {
					if (!f.mkdirs()) {
						throw new java.io.IOException(
								"Impossible to create directory ["
										+ instructionFileName + "]");
					}
				} else UPGRADE_LOGGER.info("dir ["
						+ instructionFileName + "] exists");

				String listFileName = (java.lang.String) instructions
						.elementAt(0);
				java.io.File listFile = new java.io.File(f, listFileName);
				// The received name must resolve to a path inside the lists folder. A name such as
				// "../x.tmu" gives a canonical path outside it and is rejected before anything is
				// written.
				if (!listFile.getCanonicalPath().startsWith(
						f.getCanonicalPath() + java.io.File.separator)) {
					throw new java.io.IOException(
							"Invalid instruction file name [" + listFileName
									+ "]");
				}
				instructionFileName += java.io.File.separator + listFileName;
				java.io.BufferedWriter bufr = new java.io.BufferedWriter(
						new java.io.FileWriter(instructionFileName));
				// Starts at 1 so the file-name element is not written. Each instruction is trimmed
				// and written on its own line, replacing any earlier file of the same name.
				for (int i = 1; i < instructions.size(); i++) {
					bufr.write(instructions.elementAt(i)
							.trim());
					bufr.newLine();
				}
				bufr.close();

				// Drops the file name so that instructions holds only instruction lines, which the
				// prefix scans in downloadAndCheckFiles and launchExecuteUpgradeJar expect.
				instructions.removeElementAt(0);
			} catch (java.io.IOException ioe) {
				UPGRADE_LOGGER.error("Upgrade impossible", ioe);
				// I/O failures are logged with their stack trace and rethrown with the method name
				// prefixed to the message.
				throw (new java.io.IOException(
						"Upgrade Impossible: Upgrade.checkServerIfToUpgrade : "
								+ ioe.toString()));
			}
		}
		return true;
	}

	/**
	 * Downloads the files marked FILE_ADD which are not yet present locally
	 * with the expected size and CRC, then checks their validity.
	 */
	private void downloadAndCheckFiles(ProgressModel progressModel)
			throws java.rmi.RemoteException, UpgradeRMIException,
			UpgradeCanceledException, UpgradeFailedException,
			NetworkException {

		String filePathName = null;
		String tmp = null;

		// this will be filled if a specific directory is given in the
		// instructions file
		String expandedFilePathName = null;

		thisLorratecApplication.setInfo(Language.translate("Automatic upgrading")
				+ " ... " + Language.translate("Downloading and checking files") + "... 0 %");
		int totalDownloadSize = 0;
		int totalFilesSize = 0;
		java.util.Vector<String> zippedFiles = new java.util.Vector<String>();
		// First pass: collect every UNZIP target so that its FILE_ADD entry can reserve room for
		// both the archive and its unpacked content.
		for (String instruction : instructions) {
			if (instruction.startsWith("UNZIP")) {
				zippedFiles.addElement(PerformUpgrade.extractFilePath(instruction,
						null));
			}
		}
		UPGRADE_LOGGER.info("zip files = " + zippedFiles);

		for (String instruction : instructions) {
			if (instruction.startsWith("FILE_ADD ")) {
				// A line whose name, size and CRC cannot be read adds nothing to the space
				// estimate. The download pass below parses it again and fails there.
				try {
					java.util.Vector split = PerformUpgrade
							.getFilename_size_crc(instruction);
					String fileName = (String) split.elementAt(0);
					if (zippedFiles.contains(fileName)) {
						// we multiply by 4, since we have to have the zipped file downloaded but also
						// the unzipped file
						totalFilesSize += 4 * ((Integer) split.elementAt(1))
								.intValue();
					} else {
						totalFilesSize += ((Integer) split.elementAt(1))
								.intValue();
					}
					totalDownloadSize += ((Integer) split.elementAt(1))
							.intValue();
				} catch (Exception e) {
				}
			}
		}
		// Both totals are converted from bytes to kbytes by integer division. For example, one
		// 2048-byte zipped file and one 5000-byte plain file give a download of 6 kB, files of
		// 8+4=12 kB, and 100+6+12=118 kB requested.
		totalDownloadSize = totalDownloadSize / 1024;
		totalFilesSize = totalFilesSize / 1024;

		// checking if enough disk space
		// for download and files
		long diskSpaceRequested = 100 + totalDownloadSize + totalFilesSize;

		// The overall bar counts downloaded kbytes, so its maximum is the download total and not
		// the larger disk estimate.
		progressModel.setMinimum(0);
		progressModel.setMaximum(totalDownloadSize);
		progressModel.setCancelable(true);
		progressModel
				.setMessage(Language.translate("Automatic upgrading")
						+ " ... "
						+ Language.translate("Downloading and checking files"));

		// The free-space figure is multiplied by 1024. A result of -1 from computeDiskFreeSpace
		// becomes -1024, and the check is then skipped.
		long diskFreeSpace = 1024L
				* lorratec.util.FileUtilities
						.computeDiskFreeSpace(thisLorratecApplication
								.getProperties("localBasePath"));
		if (diskFreeSpace != -1024L && diskFreeSpace < diskSpaceRequested) {
			throw new UpgradeFailedException(
					StringUtilities
							.formatMessage(
									Language.translate(
											"There is not enough disk free space available for the upgrade. {0} kbytes available while {1} kbytes are needed"),
									new java.lang.Object[] {
											new Long(diskFreeSpace),
											new Long(diskSpaceRequested) }));
		}

		// VERSION lines switch the version folder used for the FILE_ADD lines that follow them;
		// concatenate inserts them when several lists are joined. Before any VERSION line, the
		// field targetVersion applies.
		String currentTargetVersion = targetVersion;
		int currentDownloadSize = 0;

		for (String instruction : instructions) {

			if (instruction.startsWith("VERSION ")) {
				currentTargetVersion = PerformUpgrade.extractFilePath(
						instruction, null);
				continue;
			}

			if (instruction.startsWith("FILE_ADD ")) {
				java.util.Vector split = PerformUpgrade
						.getFilename_size_crc(instruction);
				// The parsed vector holds the file path, its size in bytes as an Integer and its
				// CRC as a Long. A null path rejects the whole upgrade.
				filePathName = (String) split.elementAt(0);
				int fileSize = ((Integer) split.elementAt(1)).intValue();
				long fileCRC = ((Long) split.elementAt(2)).longValue();
				if (filePathName == null) {
					throw new UpgradeFailedException(
							"Upgrade.downloadAndCheckFiles : instruction ["
									+ instruction + "] is not valid");
				}
				if (UPGRADE_LOGGER
						.isDebugEnabled()) {
					UPGRADE_LOGGER
							.info("filePathName = ["
									+ filePathName + "]");
				}
				tmp = PerformUpgrade.expandPath(filePathName);

				File f = new File(tmp);
				// Relative paths go under <upgrade dir>/files/<entity>/<version>/. For example,
				// "classes/a.jar" for entity "abc" at version "5.02" becomes <upgrade
				// dir>/files/abc/5.02/classes/a.jar, the layout launchExecuteUpgradeJar searches
				// later.
				if (!f.isAbsolute()) {
					expandedFilePathName = thisLorratecApplication
							.getProperties("localUpgradePath");
					if (expandedFilePathName.compareTo("") == 0) {
						expandedFilePathName = thisLorratecApplication
								.getProperties("prgPath") + File.separator
								+ "upgrade";
					}

					expandedFilePathName += File.separator + "files"
							+ File.separator
							+ entity + File.separator + currentTargetVersion
							+ File.separator + tmp;
				} else {
					// no need to expand
					expandedFilePathName = tmp;
				}

				if (expandedFilePathName != null)
					expandedFilePathName = FileUtilities
							.convertPathToFileSeparator(expandedFilePathName);
				if (UPGRADE_LOGGER
						.isDebugEnabled()) {
					UPGRADE_LOGGER
							.info("expanded. filePathName = ["
									+ expandedFilePathName + "]");
					try {
						UPGRADE_LOGGER
								.info("canonical filePathName = ["
										+ new File(expandedFilePathName)
												.getCanonicalPath() + "]");
					} catch (Throwable t) {
						UPGRADE_LOGGER.error(
								"Problem with file", t);
					}
				}
				// Each file gets at most two attempts. A first failure deletes the local copy and
				// retries; a second one raises UpgradeFailedException. Cancellation and network
				// errors leave at once without a retry.
				int nbTry = 0;
				while (nbTry < 2) {
					try {
						f = new java.io.File(expandedFilePathName);
						UPGRADE_LOGGER.info("f = [" + f
								+ "], f.exist = " + f.exists()
								+ ", expected size = " + fileSize
								+ ", expected CRC  =" + fileCRC);
						boolean skip = false;
						// An existing file with the expected size and CRC is kept and not
						// downloaded again, so a restarted upgrade resumes. A mismatching file is
						// deleted first.
						if (f.exists()) {
							if (!PerformUpgrade.isFileValid(
									f.getAbsolutePath(), fileSize, fileCRC)) {
								UPGRADE_LOGGER
										.info("f = [" + f
												+ "]. File not valid ==> deleting it");
								f.delete();
							} else {
								skip = true;
							}
						}
						UPGRADE_LOGGER.info("f = [" + f
								+ "]: skip = " + skip);
						if (!skip) {

							// The per-file model counts bytes and is mapped onto this file's kbyte
							// slice of the overall bar, starting from the bar's current value.
							final int startFileProgress = progressModel
									.getValue();
							final int fileProgressRange = fileSize / 1024;
							final ProgressModel fileProgressModel = new DefaultProgressModel();
							// A file under 1024 bytes has a zero-width slice and gets no listener;
							// the bar moves only when its download completes, through the setValue
							// below.
							if (fileProgressRange != 0) {
								fileProgressModel
										.addChangeListener(new javax.swing.event.ChangeListener() {

											public void stateChanged(
													javax.swing.event.ChangeEvent e) {
												// Skips events sent before downloadFileFromServer
												// has set the range, which would otherwise divide by
												// zero.
												if (fileProgressModel
														.getMinimum() >= fileProgressModel
														.getMaximum())
													return;
												// 0 <= ratio <= 1
												double currentFileProgressPercent = ((double) fileProgressModel
														.getValue() - fileProgressModel
														.getMinimum())
														/ (fileProgressModel
																.getMaximum() - fileProgressModel
																.getMinimum());
												// For example, a start of 100 and a 4096-byte file
												// give a range of 4; at 2048 of 4096 bytes the ratio
												// is 0.5 and the bar is set to 102 kB.
												int value = (int) (startFileProgress + currentFileProgressPercent
														* fileProgressRange);
												progressModel.setValue(value);
												progressModel.setMessage(Language.translate("Download")
														+ " ... "
														+ ((value) * 100 / progressModel
																.getMaximum())
														+ " % ("
														+ (value)
														+ "/"
														+ progressModel
																.getMaximum()
														+ " "
														+ Language
																.translate("kbytes")
														+ ")");
											}
										});
							}

							// The server is asked for the path as written in the instruction; the
							// bytes are written to the expanded local path.
							downloadFileFromServer(filePathName,
									currentTargetVersion, expandedFilePathName,
									fileProgressModel);
						}

						// Runs after a fresh download too. A size or CRC mismatch throws into the
						// handler below, which deletes the file and retries once.
						PerformUpgrade.checkFileValidity(
								expandedFilePathName, fileSize, fileCRC);
						// Setting 2 ends the retry loop after success.
						nbTry = 2;
						currentDownloadSize += fileSize;
						// Resyncs the overall bar to the exact running total in kbytes, undoing
						// any rounding from the per-file listener.
						progressModel.setValue(currentDownloadSize / 1024);
					} catch (UpgradeCanceledException uce) {
						// we do not retry in this case
						throw uce;
					} catch (NetworkException ne) {
						// we do not retry in this case
						throw ne;
					} catch (Exception e) {
						// Deleting the broken file makes the second attempt download it again
						// instead of skipping it.
						if (nbTry == 0) {
							UPGRADE_LOGGER.info("first try (file = ["
									+ expandedFilePathName
									+ "]): error = [" + e.toString()
									+ "] : trying to delete the local version of the file and retrying");
							if (f != null && f.exists())
								f.delete();
							nbTry = 1;
						} else {
							UPGRADE_LOGGER.error(
									"[" + expandedFilePathName + "]", e);
							throw new UpgradeFailedException(e.getMessage(), e);
						}
					}
				}
			}
		}
	}

	/**
	 * downloads only ONE remote file.
	 */
	private void downloadFileFromServer(String filePathName,
			String currentTargetVersion, String expandedFilePathName,
			ProgressModel progressModel) throws UpgradeFailedException,
			UpgradeCanceledException, RemoteException, UpgradeRMIException,
			NetworkException {

		Message send = null;
		Message answer = null;
		int size = 0;
		int downloaded_size = 0;
		byte[] temp_byte_array = null;
		byte[] byte_array = null;
		File f = null;
		// The request carries the session id, then the entity, the target version and the file
		// path as written in the instruction.
		send = new Message(session_id);
		send.put(entity);
		send.put(currentTargetVersion);
		send.put(filePathName);
		send.setSecurityLevel(0);

		try {
			// A missing session becomes a NetworkException, which the handler below rethrows
			// unchanged so the caller gives up without a retry.
			if (thisSession == null)
				throw new lorratec.net.NetworkException(
						Language.translate("No connection")
								+ " : "
								+ Language
										.translate("Connect to the server to continue the upgrade"));
			// The first element of the answer is the file size. The whole file is then gathered in
			// one byte array of that size before anything is written to disk.
			answer = uRmi.getFile(send);
			size = ((Integer) answer.first()).intValue();
			byte_array = new byte[size];
		} catch (RemoteException re) {
			throw new UpgradeFailedException("(" + filePathName + ") : "
					+ re.toString());
		} catch (UpgradeRMIException ure) {
			throw new UpgradeFailedException("(" + filePathName + ") : "
					+ ure.toString());
		} catch (NumberFormatException nfe) {
			throw new UpgradeFailedException("(" + filePathName + ") : "
					+ "incorrect file size returned by the server");
		} catch (NetworkException ne) {
			throw ne;
		} catch (Throwable e) {
			throw new UpgradeFailedException(e.toString());
		}
		// --- now we download the file packet by packet ---
		progressModel.setMinimum(0);
		// The per-file model counts bytes, and its maximum is the size announced by getFile.
		progressModel.setMaximum(size);
		progressModel.setCancelable(true);
		downloaded_size = 0;
		// Packets are fetched and appended at the current offset until the announced size is
		// reached. getNextPacket takes no argument, so it continues the transfer started by
		// getFile on the same service object.
		while (downloaded_size < size) {
			try {
				answer = uRmi.getNextPacket();
			} catch (java.rmi.RemoteException re) {
				throw new java.rmi.RemoteException("Upgrade:downloadFiles \n"
						+ re.getMessage());
			} catch (UpgradeRMIException me) {
				throw new UpgradeRMIException("Upgrade:downloadFiles \n"
						+ me.getMessage());
			}
			temp_byte_array = (byte[]) answer.first();
			System.arraycopy(temp_byte_array, 0, byte_array, downloaded_size,
					temp_byte_array.length);
			downloaded_size += temp_byte_array.length;
			progressModel.setValue(downloaded_size);

			// Cancellation is checked only after a whole packet. Nothing has been written yet, so
			// a canceled file leaves no partial copy on disk.
			if (progressModel.isCanceled()) {
				// cancel only between two packets
				throw new UpgradeCanceledException();
			}
		}
		// --- the file is completely downloaded ---

		if (expandedFilePathName == null) {
			// Fallback when no destination is given. It uses the same files/<entity>/<version>
			// layout as the caller, but without the fallback for an empty localUpgradePath.
			f = new java.io.File(filePathName);
			if (f.isAbsolute()) {
				expandedFilePathName = FileUtilities
						.convertPathToFileSeparator(filePathName);
			} else {
				expandedFilePathName = thisLorratecApplication
						.getProperties("localUpgradePath")
						+ File.separator
						+ "files"
						+ File.separator
						+ entity
						+ File.separator
						+ currentTargetVersion
						+ File.separator
						+ PerformUpgrade.expandPath(filePathName);
			}
		}

		// The parent folder is everything before the last separator, so the path must contain at
		// least one File.separator.
		String dir = expandedFilePathName.substring(0, expandedFilePathName
				.lastIndexOf(File.separator));
		try {
			f = new File(dir);
			// The folder is created through its canonical path. Any failure here, including a
			// security exception, is reported as an UpgradeFailedException.
			f = new File(f.getCanonicalPath());
			UPGRADE_LOGGER.info("destination directory = ["
					+ f + "]. f.exist = " + f.exists()
					+ " , expandedFilePathName = ["
					+ expandedFilePathName + "]");

			if (!f.exists()) {
				f.mkdirs();
			}
		} catch (Throwable se) {
			throw new UpgradeFailedException("(" + filePathName + ") : "
					+ "not allowed to create the directory");
		}
		java.io.FileOutputStream foutput = null;
		try {
			// A write failure is only logged. The following checkFileValidity in the caller then
			// detects the bad file and triggers the retry.
			foutput = new java.io.FileOutputStream(new java.io.File(
					expandedFilePathName).getCanonicalFile());
			foutput.write(byte_array);
		} catch (Exception e) {
			UPGRADE_LOGGER.error("Problem while writing file on disk");
		} finally {
			try {
				foutput.close();
			} catch (Exception ee) {
				UPGRADE_LOGGER.error(
						"Problem while closing file", ee);
			}
		}

		// notifying the observer that we're done
		progressModel.setValue(size);
	}

	/**
	 * Downloads the upgrade files, then launches the second part of the
	 * upgrade.
	 * 
	 * @return true if the upgrade did not suffer any problem, false otherwise.
	 */
	public boolean doUpgrade() throws Exception {
		logUpgrade("Upgrade.doUpgrade : instructionFileName = ["
				+ instructionFileName + "]");
		// Client instances are switched to development mode before the upgrade runs.
		if (thisLorratecApplication.isCurrentInstanceAClient()) {
			// client side is always in development mode
			thisLorratecApplication.setDevModeEnabled(true);
		}

		// Used only on the fallback path, when the second phase cannot be started in a separate
		// process.
		PerformUpgrade performUpgradeClass = new PerformUpgrade(
				thisLorratecApplication.getProperties());
		String upgradeTitle = PerformUpgrade
				.extractUpgradeTitleFromInstructions(instructions, true);
		UpgradeProgressDialogPacs progressDialog = null;
		try {

			// the client version follows "_upgrade_" in the instruction file name
			int i = instructionFileName.indexOf("_upgrade_");
			int j = instructionFileName.indexOf("_", i + 9);
			String clientVersion = instructionFileName.substring(i + 9, j);
			if (!consoleLog) {
				thisLorratecApplication
						.setInfo(StringUtilities.formatMessage(
								Language
										.translate("Upgrading from version {0} to {1}."),
								new String[] { clientVersion, targetVersion }));
			}

			logUpgrade("Upgrading from version " + clientVersion + " to "
					+ targetVersion);

			// A session exists only with the first constructor; without one, uRmi stays null.
			if (thisSession != null)
				instantiate();
			try {
				// We take the main frame as the dialog owner
				ProgressModel progressModel = new lorratec.util.DefaultProgressModel(
						0, 0, 0, 100);
				Controlable progressControlable = control != null ? control
						: thisLorratecApplication.getReferenceControlable();
				if (progressControlable != null) {
					ProgressModel progressModel2 = new ControlableProgressModelAdapter(
							progressControlable);
					progressModel = new CombinedProgressModel(progressModel,
							progressModel2);
				}
				String titleDialog = Language.translate("Upgrade")
						+ (upgradeTitle != null ? " [" + upgradeTitle + "]"
								: "");
				String titleProgress = StringUtilities
						.formatMessage(
								Language
										.translate("Performing the upgrade from version   {0}   to version   {1}")
										+ "                  ",
								new java.lang.Object[] {
										thisLorratecApplication
												.getProperties("version"),
										targetVersion });
				// Built before the download and closed in the finally block on every exit path,
				// including exceptions.
				progressDialog = new UpgradeProgressDialogPacs(
						thisLorratecApplication
								.getReferenceFrame(), progressModel,
						titleDialog, titleProgress);

				// An UpgradeFailedException from here is not caught below; it leaves doUpgrade
				// after the dialog is closed.
				downloadAndCheckFiles(progressModel);
			} catch (UpgradeCanceledException e) {
				// Cancellation shows a dialog and returns false without starting the second phase.
				lorratec.util.LorratecDialog.okDialog(Language
						.translate("Upgrade canceled"), e.getMessage(),
						thisLorratecApplication.getReferenceFrame(),
						lorratec.util.LorratecDialog.ICON_ERROR);
				return false;
			} catch (lorratec.net.NetworkException e) {
				// A lost or missing connection also ends the upgrade with false after an error
				// dialog.
				lorratec.util.LorratecDialog.dialog(Language
						.translate("Upgrade error"), e.getMessage(), Language
						.translate("OK"), null, null,
						lorratec.util.LorratecDialog.ICON_ERROR);
				return false;
			}
			if (!consoleLog) {
				thisLorratecApplication
						.setInfo(StringUtilities
								.formatMessage(
										Language
												.translate("Upgrade to {0} correctly done."),
										new String[] { targetVersion }));
			}
			logUpgrade("Upgrade (1st part) to "
					+ targetVersion + " done. Launching second part");
			try {
				// Before launching the 2d part of the
				// upgrade, we should close
				// all the viewers
				if (thisLorratecApplication.isCurrentInstanceTMRorBigger())
					lorratec.awt.ViewerManager.closeAllDocuments();
			} catch (Throwable e) {
				UPGRADE_LOGGER
						.error("Impossible to close viewers", e);
			}

			try {
				// After a successful launch this JVM exits through ExitDoor, so the later return
				// true is reached only on the in-process fallback path.
				if (launchExecuteUpgradeJar()) {
					logUpgrade("UpgradeJarlaunched: performing System.exit");
					ExitDoor.exit(ExitCode.IMPOSSIBLE_TO_PROPERLY_CLOSE_APPLICATION.getExitCode(), getClass().getName(), null,
							"Upgrade done");
				} else {
					UPGRADE_LOGGER
							.error("IMPOSSIBLE TO START SECOND PART OF THE UPGRADE. I'LL TRY TO CONTINUE THE UPGRADE WITH MY JAR ....");
					// let's check again to know if to upgrade
					boolean doUpgrade = performUpgradeClass
							.checkLocalIfToUpgrade(instructionFileName, false);
					if (!doUpgrade) {
						UPGRADE_LOGGER
								.error("IMPOSSIBLE TO PERFORM THE UPGRADE WITH THIS JAR.");
						return false;
					}
					LorratecDialog
							.errorDialog(
									thisLorratecApplication.getReferenceFrame(),
									Language.translate("Upgrade error"),
									Language
											.translate("Impossible to launch the second part of the upgrade.")
											+ "\n"
											+ Language
													.translate("I'll try to perform the upgrade from this executable.")
											+ "\n"
											+ Language
													.translate("If anything seems wrong after the upgrade, call the IT."));
					// Runs the second phase inside the current process, after warning the user.
					performUpgradeClass.doUpgrade();
				}
			} catch (Exception | Error e) {
				UPGRADE_LOGGER.error("Error in stopping entity ==> suicide ", e);
				// Any exception or Error during the launch or the fallback ends the application
				// with the stopping-entity error code.
				ExitDoor.exit(
						ExitCode.UPGRADE_ERROR_IN_STOPPING_ENTITY.getExitCode(),
						getClass().getName(), e,
						"Error in stopping entity");
			}
			return true;
		} finally {
			if (progressDialog != null)
				progressDialog.close();
		}
	}

	/**
	 * Finds the upgrade jar (downloaded or local) and launches the second part
	 * of the upgrade in a new process.
	 */
	public boolean launchExecuteUpgradeJar() {
		// where the upgrade files are:
		String basicOriginDir = thisLorratecApplication
				.getProperties("localUpgradePath");
		// Same empty-property fallback as for the downloads. This folder is also the first
		// argument of the second-phase process.
		if (basicOriginDir.compareTo("") == 0) {
			basicOriginDir = thisLorratecApplication.getProperties("prgPath")
					+ File.separator + "upgrade";
		}

		String defaultUpgradeJarName = "tm-upgrade.jar";
		// An UPGRADE_JAR_NAME instruction overrides the default name.
		String upgradeJarName = getUgradejarName(defaultUpgradeJarName);

		File upgradeJar = null;
		String currentVersion = thisLorratecApplication
				.getVersionMajorMinorNumber();
		String currentTargetVersion = targetVersion;
		// Tracks VERSION lines as the download does, so the jar is looked for under the version
		// folder it was downloaded into.
		for (int instr = 0; instr < instructions.size(); instr++) {
			String instruction = instructions.elementAt(instr).trim();
			if (instruction.startsWith("VERSION ")) {
				currentTargetVersion = PerformUpgrade.extractFilePath(
						instruction, null);
			}

			else if (instruction.startsWith("FILE_ADD ")
					&& instruction.toLowerCase().contains(upgradeJarName)) {
				String filePathName = PerformUpgrade.extractFilePath(
						instruction, null);

				if (filePathName == null) {
					logUpgrade("instruction ["
							+ instruction + "] is not valid");
				} else {
					try {
						// Same files/<entity>/<version> layout used by downloadAndCheckFiles for
						// relative paths.
						String originDir = basicOriginDir + File.separator
								+ "files" + File.separator +
								entity + File.separator + currentTargetVersion
								+ File.separator;
						String fileName = PerformUpgrade.expandPath(originDir,
								filePathName);
						upgradeJar = new File(fileName);
						// When the downloaded jar exists, it is copied into prgPath with
						// performFileAddCommand and upgradeJar is pointed at the copy. A later
						// matching FILE_ADD line overwrites the result, so the last one wins.
						if (upgradeJar.exists()) {
							// we perform the copy of the file to its
							// "standard" location and name
							String destDir = thisLorratecApplication
									.getProperties("prgPath") + File.separator;
							// On macOS the classes folder is named Java, so a quoted "classes/" or
							// "classes\" prefix in the instruction is rewritten. For example,
							// "\"classes/tm-upgrade.jar" becomes "\"Java/tm-upgrade.jar".
							if (thisLorratecApplicationCommon.isMacOsX()) {
								String fileSeparatorInInstruction;
								if (instruction.contains("\"classes/")) {
									fileSeparatorInInstruction = "/";
								} else {
									fileSeparatorInInstruction = "\\";
								}
								instruction = instruction.replace(
										"\"classes"
												+ fileSeparatorInInstruction,
										"\"Java" + File.separator);
							}
							logUpgrade("Upgrade.launchExecuteUpgradeJar: using the (downloaded) upgrade jar ["
									+ upgradeJar
									+ "] associated with target version "
									+ currentTargetVersion);
							logUpgrade("Upgrade.launchExecuteUpgradeJar: copy the (downloaded upgrade) jar ["
									+ upgradeJar
									+ "] associated with target version "
									+ currentTargetVersion
									+ " to the classpath folder");

							new PerformUpgrade(
									thisLorratecApplication.getProperties())
									.performFileAddCommand(instruction,
											originDir, destDir);
							// Logged only when the copied file is the default jar name.
							if (instruction.contains("tm-upgrade.jar")) {
								logUpgrade("Upgrade.launchExecuteUpgradeJar: (local) upgrade jar file in classpath of current version "
										+ currentVersion
										+ " has been overwritten by (downloaded) upgrade jar associated with target version "
										+ currentTargetVersion);
							}
							fileName = PerformUpgrade.expandPath(destDir,
									filePathName);
							upgradeJar = new File(fileName);
						} else {
							UPGRADE_LOGGER
									.error(" upgradeJar ["
											+ upgradeJar
											+ "] not found while should be in the upgrade files");
							// A jar listed in the instructions but not downloaded leaves
							// upgradeJar null, so a later line or the local lookup below can still
							// provide one.
							upgradeJar = null;
						}
					} catch (Throwable t) {
						UPGRADE_LOGGER.error("Error parsing instruction ["
								+ instruction + "]", t);
					}
				}
			}
		}

		// if still not found, we look for the upgrade jar locally
		if (upgradeJar == null) {

			// Local fallback: look in the classes folder of the installed version, which on macOS
			// is ../Java relative to prgPath.
			try {
				// worst case
				File f = new File(thisLorratecApplication
						.getProperties("prgPath"));
				File classesDir = null;
				if (thisLorratecApplicationCommon.isMacOsX()) {
					classesDir = new File(f, ".." + File.separator + "Java");
				} else {
					classesDir = new File(f, "classes");
				}
				logUpgrade("Upgrade.launchExecuteUpgradeJar: Looking for the (local) upgrade jar ("
						+ upgradeJarName
						+ ") file in classes directory ["
						+ classesDir.getCanonicalPath()
						+ "] associated with current version " + currentVersion);
				// Any file whose name contains the jar name counts as a hit, but the selected file
				// is always classesDir/upgradeJarName.
				String[] list = classesDir
						.list(new java.io.FilenameFilter() {
							public boolean accept(File dir, String name) {
								UPGRADE_LOGGER.info("Accept: checking ["
										+ dir + "][" + name + "]");
								return name.contains(upgradeJarName);
							}
						});
				if (list != null && list.length > 0) {
					upgradeJar = new File(classesDir, upgradeJarName);

					logUpgrade("Upgrade.launchExecuteUpgradeJar: using the (local) upgrade jar ["
							+ upgradeJar
							+ "] associated with current version "
							+ currentVersion);

				}
			} catch (Exception ioe) {
				UPGRADE_LOGGER.error(
						"Problem while looking for an upgrade jar in classes directory of current version "
								+ currentVersion, ioe);
			}
		}

		// With no jar, the user is told, and after a 500 ms pause false is returned, so doUpgrade
		// tries the in-process fallback.
		if (upgradeJar == null) {
			UPGRADE_LOGGER
					.error("Impossible to perform upgrade. Impossible to find an upgrade.jar");

			lorratec.util.LorratecDialog.errorDialog(
					thisLorratecApplication.getReferenceFrame(), Language
							.translate("Upgrade error"), Language
							.translate("Impossible to perform the upgrade")
							+ "\n"
							+ Language
									.translate("Impossible to find a correct [upgrade.jar]")
							+ "\n"
							+ Language.translate("Contact your local IT manager"));

			try {
				java.lang.Thread.sleep(500);
			} catch (Throwable t) {
				UPGRADE_LOGGER.error("Problem while sleeping", t);
			}

			return false;
		}

		// The correct jvm to launch
		String jvm = System.getProperty("java.home") + File.separator;
		UPGRADE_LOGGER.info("java home = [" + jvm
				+ "], java version = [" + System.getProperty("java.version")
				+ "]");
		// A java.version starting with "1.1" selects jrew.exe and later adds a class path entry
		// from extractClassPathFrom11. Otherwise bin/java or bin/java.exe is chosen by operating
		// system.
		boolean isJava11 = false;
		if (System.getProperty("java.version") != null
				&& System.getProperty("java.version").startsWith("1.1")) {
			isJava11 = true;
			jvm = jvm + "bin" + File.separator + "jrew.exe";
		} else {
			if (!thisLorratecApplication.isWindowsOs()) {
				jvm += "bin" + File.separator + "java";
			} else {
				jvm += "bin" + File.separator + "java.exe";
			}
		}

		// Reads this JVM's own startup arguments to see whether a JDWP debug agent is attached.
		class JVMDebugChecker {

			private static final String DEBUGARG = "agentlib:jdwp";

			/**
			 * Returns null when a SecurityException denies access to the runtime bean; both
			 * callers then treat debugging as off.
			 */
			private java.util.List<String> getJvmInputArguments() {
				try {
					RuntimeMXBean runtimeBean = ManagementFactory
							.getRuntimeMXBean();
					return runtimeBean.getInputArguments();
				} catch (SecurityException se) {
				}

				return null;
			}

			public boolean isDebugEnable() {
				java.util.List<String> args = getJvmInputArguments();
				boolean enabled = false;
				if (args != null) {
					java.util.function.Predicate<String> containsDebugArg = arg -> arg
							.startsWith("-" + DEBUGARG);
					enabled = args.stream().anyMatch(containsDebugArg);
				}
				return enabled;
			}

			public String getDebugArgument() {
				java.util.List<String> args = getJvmInputArguments();
				String arg = "";
				if (args != null) {
					// When several arguments match, the last one is kept.
					for (String a : args) {
						if (a.startsWith("-" + DEBUGARG)) {
							arg = a;
						}
					}
				}
				return arg;
			}
		}
		JVMDebugChecker debugChecker = new JVMDebugChecker();
		String debugArg = null;
		// The child gets the same debug argument with the port plus one. All non-digits are
		// stripped to find the port, so "-agentlib:jdwp=transport=dt_socket,server=y,address=5005"
		// gives 5005 and becomes 5006; an unparsable value falls back to 5006.
		if (debugChecker.isDebugEnable()) {
			// the new process must not listen on the same debug port
			int newListeningPort = 5006;
			debugArg = debugChecker.getDebugArgument();
			String listeningPort = debugArg.replaceAll("[^0-9]", "");
			try {
				int currentPort = Integer.parseInt(listeningPort);
				int port = currentPort + 1;
				newListeningPort = port;
			} catch (NumberFormatException e) {
			}
			debugArg = debugArg.replace(listeningPort,
					String.valueOf(newListeningPort));
		}

		// Outside Windows the command is passed as an argument array, so paths with spaces need no
		// quoting.
		if (!thisLorratecApplication.isWindowsOs()) {

			List<String> commands = new ArrayList<String>();
			commands.add(jvm);
			if (debugArg != null) {
				commands.add(debugArg);
			}
			commands.add("-Duser.dir=" + System.getProperty("user.dir"));
			commands.add("-splash:icons\\splash.jpg");
			commands.add("-cp");
			try {
				commands.add(upgradeJar.getCanonicalPath());
			} catch (java.io.IOException ioe) {
				commands.add(upgradeJar.getPath());
			}
			// The child runs PerformUpgrade with three arguments: the upgrade folder, the working
			// folder and the full path of the instruction list.
			commands.add("lorratec.upgrade.PerformUpgrade");
			commands.add(basicOriginDir);
			commands.add(System.getProperty("user.dir"));
			commands.add(instructionFileName);

			{
				logUpgrade("Executing 2d part of the upgrade ["
						+ StringUtilities.concatenateStrings(commands, " ")
						+ "] from directory ["
						+ System.getProperty("user.dir") + "]");
				try {
					// After a short pause the process is started but neither waited for nor read,
					// so true means only that it was launched.
					Thread.sleep(500);
					Runtime.getRuntime().exec(commands.toArray(new String[] {}));
					logUpgrade("commandLine executed");
					return true;
				} catch (Throwable ioe) {
					UPGRADE_LOGGER.error(
							"trying to launch the 2d process command", ioe);
					return false;
				}
			}

		} else {
			// paths are quoted since they may contain spaces
			String commandLine = null;
			// On Windows a single command string is built with quoted paths, and the launcher
			// properties from getLauncherParams are added.
			commandLine = "\""
					+ jvm
					+ "\""
					+ (debugArg != null ? " " + debugArg : "")
					+ " -Duser.dir=\""
					+ System.getProperty("user.dir")
					+ "\" "
					+ StringUtilities.concatenateStrings(getLauncherParams(),
							" ")
					+ " -splash:icons\\splash.jpg "
					+ " -cp \""
					+ upgradeJar
					+ "\""
					+ (isJava11 ? ";" + extractClassPathFrom11() : "")
					+ " lorratec.upgrade.PerformUpgrade \""
					+ basicOriginDir
					+ "\" \""
					+ System.getProperty("user.dir")
					+ "\" \""
					+ instructionFileName
					+ "\"";

			logUpgrade("Executing 2d part of the upgrade ["
					+ commandLine
					+ "] from directory [" + System.getProperty("user.dir")
					+ "]");
			try {
				Thread.sleep(500);
				Runtime.getRuntime().exec(commandLine, null, null);
				logUpgrade("commandLine executed");
				return true;
			} catch (Exception ioe) {
				UPGRADE_LOGGER.error(
						"trying to launch the 2d process command", ioe);
				return false;
			}
		}
	}

	private String extractClassPathFrom11() {
		// Splits the class path on ';' and returns the first entry containing "swingall", quoted;
		// returns null if there is none.
		StringTokenizer cp = new StringTokenizer(System
				.getProperty("java.class.path"), ";");
		while (cp.hasMoreTokens()) {
			String onePath = cp.nextToken();
			if (onePath.toLowerCase().contains("swingall")) {
				return "\"" + onePath + "\"";
			}
		}
		return null;
	}

	/**
	 * Provide the parameters of the launcher, if they exist.
	 * 
	 * We provide the parameters of the running App, which was launched
	 * by the launcher.
	 * 
	 * @return A list of parameters to transmit to the upgrader.
	 */
	private java.util.List<String> getLauncherParams() {
		// Forwards each launcher property under a different property name, quoted. Missing or
		// empty values are left out, so the list can be empty.
		List<String> result = new ArrayList<String>();
		if (System.getProperty("lorratec.launcher.exe") != null
				&& !System.getProperty("lorratec.launcher.exe").isEmpty()) {
			result.add("-Dtelemis.launcher.exe=\""
					+ System.getProperty("lorratec.launcher.exe") + "\"");
		}
		if (System.getProperty("lorratec.launcher.lac") != null
				&& !System.getProperty("lorratec.launcher.lac").isEmpty()) {
			result.add("-Dtelemis.launcher.lac=\""
					+ System.getProperty("lorratec.launcher.lac") + "\"");
		}
		return result;
	}

	private String getUgradejarName(String defaultUpgradeJarName) {
		String result = defaultUpgradeJarName;
		// Scans every instruction, so when several UPGRADE_JAR_NAME lines exist the last one wins.
		for (int instr = 0; instr < instructions.size(); instr++) {
			String instruction = instructions.elementAt(instr).trim();
			if (instruction.startsWith("UPGRADE_JAR_NAME ")) {
				result = PerformUpgrade.extractFilePath(instruction, null);
			}
		}
		return result;
	}

	/**
	 * logs both on the console and in the upgrade log
	 * 
	 * @param msg
	 *            the message to log
	 */
	private void logUpgrade(String msg) {
		// Goes to standard output as well so that console runs show the upgrade steps.
		System.out.println(msg);
		UPGRADE_LOGGER.info(msg);
	}

	public static String getLastUpgradeFile(List<String> files) {
		// Returns the file with the highest target version, keeping the first one on ties. It
		// starts from "", which parses as 0.0.0, so a list whose targets are all 0.0.0 returns
		// null.
		if (files == null || files.isEmpty())
			return null;

		String maxTarget = "";
		int maxTargetPos = -1;

		for (int i = 0; i < files.size(); i++) {
			String target = PerformUpgrade
					.getTargetVersionFromInstructionFileName(files.get(i));
			if (compareVersions(target, maxTarget) > 0) {
				maxTarget = target;
				maxTargetPos = i;
			}
		}
		if (maxTargetPos != -1) {
			return files.get(maxTargetPos);
		} else {
			return null;
		}
	}

	/**
	 * Returns the number before the first dot: "5.02.3" gives 5. A leading dot gives 0, and a
	 * string without a dot makes substring(0,-1) throw, which is logged and gives 0.
	 */
	public static int getRelease(String version) {
		if (version == null || version.isEmpty())
			return 0;

		int i = version.indexOf(".");
		if (i == 0)
			return 0;
		try {
			return Integer.parseInt(version.substring(0, i));
		} catch (Throwable t) {
			UPGRADE_LOGGER.error("Erroneous version [" + version + "]", t);
			return 0;
		}
	}

	/**
	 * Parses the second component: "5.02.3" gives 2. A bare "7" also gives 7, since
	 * getVersionAsString returns the whole string when there is no dot.
	 */
	public static int getVersionAsInt(String version) {
		String extractedVersion = getVersionAsString(version);
		if (extractedVersion == null)
			return 0;
		try {
			return Integer.parseInt(extractedVersion);
		} catch (Throwable t) {
			UPGRADE_LOGGER.error("Erroneous version [" + version + "]", t);
			return 0;
		}
	}

	/**
	 * Returns the text between the first and second dot, or after the only dot: "5.02.3" and
	 * "5.02" both give "02". Without a dot, indexOf returns -1 and substring(0) returns the whole
	 * input.
	 */
	public static String getVersionAsString(String version) {
		if (version == null || version.isEmpty())
			return null;

		int i = version.indexOf(".");
		if (i == 0)
			return null;
		int j = version.indexOf(".", i + 1);
		try {
			if (j == -1) {
				return version.substring(i + 1);
			} else {
				return version.substring(i + 1, j);
			}
		} catch (Throwable t) {
			UPGRADE_LOGGER.error("Erroneous version [" + version + "]", t);
			return null;
		}

	}

	/**
	 * Drops any third component: "5.02.3" gives "5.02", while "5.02" is returned as is.
	 */
	public static String getReleaseAndVersion(String version) {
		if (version == null || version.isEmpty())
			return null;

		int i = version.indexOf(".");
		if (i == 0)
			return null;
		int j = version.indexOf(".", i + 1);
		try {
			if (j == -1) {
				return version;
			} else {
				return version.substring(0, j);
			}
		} catch (Throwable t) {
			UPGRADE_LOGGER.error("Erroneous version [" + version + "]", t);
			return null;
		}

	}

	public static int getSubversion(String version) {
		if (version == null || version.isEmpty())
			return 0;
		int i = version.indexOf(".");
		if (i == -1)
			return 0;
		i = version.indexOf(".", i + 1);
		if (i == -1)
			return 0;
		try {
			return Integer.parseInt(version.substring(i + 1));
		} catch (Throwable t) {
			UPGRADE_LOGGER.error("Erroneous version [" + version + "]", t);
			return 0;
		}
	}

	/**
	 * Compares release, version and sub-version as numbers in that order, so "5.10" is above
	 * "5.9". A plain string comparison would rank them the other way.
	 */
	private static int compareVersions(String version1, String version2) {
		// comparing complete string, i.e. first number, then
		// subnumbers
		int rel1 = getRelease(version1);
		int rel2 = getRelease(version2);
		if (rel1 < rel2) {
			return -1;
		} else if (rel1 > rel2) {
			return 1;
		} else {
			int ver1 = getVersionAsInt(version1);
			int ver2 = getVersionAsInt(version2);
			if (ver1 < ver2) {
				return -1;
			} else if (ver1 > ver2) {
				return 1;
			} else {
				int sub1 = getSubversion(version1);
				int sub2 = getSubversion(version2);
				if (sub1 < sub2) {
					return -1;
				} else if (sub1 > sub2) {
					return 1;
				} else {
					return 0;
				}
			}
		}
	}

	/**
	 * Retrieve the upgrade instruction files available for the given client
	 * entity and version, keeping only those of the lowest target version.
	 * 
	 * @param filepath
	 *            the folder containing the .tmu instruction files
	 * @param client_version
	 *            the version of the client
	 */
	public static java.util.List<String> getAvailableUpgradeInstructionFiles(
			String filepath, String clientEntity, int client_release,
			int client_version, int client_sub_version) {
		// Files match when their lowercased name starts with entity, "_upgrade_", release, a dot,
		// the zeroPrepend form of the version and an underscore. Both sides are lowercased, so
		// case does not matter.
		String filename = (clientEntity + "_upgrade_" + client_release + "."
				+ util_2.zeroPrepend(client_version, 2) + "_")
				.toLowerCase().trim();

		if (UPGRADE_LOGGER.isDebugEnabled())
			UPGRADE_LOGGER.info("looking for ["
					+ filename + "] (client sub-version=["
					+ client_sub_version + "])");

		// Only .tmu files are listed. A missing folder gives a null list, and the method then
		// returns null.
		String[] list = (new java.io.File(filepath))
				.list(new lorratec.util.ExtOnlyFilter(".tmu"));
		java.util.Vector availableFiles = new java.util.Vector();

		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				if (UPGRADE_LOGGER.isDebugEnabled())
					UPGRADE_LOGGER
							.info("file[" + i + "] = " + list[i]);
				if (list[i].toLowerCase().startsWith(filename)) {
					String target = PerformUpgrade
							.getTargetVersionFromInstructionFileName(list[i]);

					// A negative sub-version ignores sub-versions: only a higher release, or the
					// same release with a higher version, is accepted.
					if (client_sub_version < 0) {
						// we do not compare sub_versions
						if (getRelease(target) > client_release
								|| (getRelease(target) == client_release && getVersionAsInt(target) > client_version)) {
							if (UPGRADE_LOGGER.isDebugEnabled())
								UPGRADE_LOGGER.info("accepting [" + list[i]
										+ "]");
							// Accepted names are kept sorted with the name comparator.
							lorratec.util.VectorUtilities.addInSortedVector(
									availableFiles, list[i], comparator);
						}
					} else if ((getRelease(target) == client_release
							&& getVersionAsInt(target) == client_version && getSubversion(target) > client_sub_version)
							|| (getRelease(target) > client_release)
							|| (getVersionAsInt(target) > client_version)) {
						if (UPGRADE_LOGGER.isDebugEnabled())
							UPGRADE_LOGGER.info("accepting [" + list[i]
									+ "]");
						lorratec.util.VectorUtilities.addInSortedVector(
								availableFiles, list[i], comparator);
					}
				}
			}
		}

		// Null, not an empty list, is returned when nothing matches.
		if (availableFiles.isEmpty())
			return null;
		// here, we can have several instructions
		// which goes to various major versions, for
		// instance:
		// A to B (several minor)
		// B to C (several minor)
		// C to D (several minor)
		// We would prefer to take A to B and not
		// all in a row
		java.util.Hashtable filesPerDestination = new java.util.Hashtable();
		// Groups files by "release.version" of their target. getVersionAsInt drops leading zeros,
		// so target "5.03.1" is filed under "5.3". Each group keeps the sorted order of
		// availableFiles.
		for (int i = 0; i < availableFiles.size(); i++) {
			String file = (String) availableFiles.elementAt(i);
			String target = PerformUpgrade
					.getTargetVersionFromInstructionFileName(file);

			java.util.Vector v = (java.util.Vector) filesPerDestination
					.get("" + getRelease(target) + "." + getVersionAsInt(target));
			if (v == null) {
				v = new java.util.Vector();
				filesPerDestination.put("" + getRelease(target) + "."
						+ getVersionAsInt(target), v);
			}
			v.addElement(file);
		}
		// we now look for the lowest destination
		String minTarget = "ZZZ";
		// "ZZZ" marks that no key has been taken yet. The lowest key is chosen by compareVersions,
		// so Hashtable order does not matter; for example, "5.3" wins over "6.1".
		java.util.Enumeration targets = filesPerDestination.keys();
		while (targets.hasMoreElements()) {
			String target = (String) targets.nextElement();
			if ("ZZZ".equals(minTarget) || compareVersions(target, minTarget) < 0) {
				minTarget = target;
			}
		}
		// With a non-empty list at least one key exists, so only the lowest destination's files
		// are returned.
		if (!"ZZZ".equals(minTarget)) {

			availableFiles = (java.util.Vector) filesPerDestination
					.get(minTarget);
		}

		return availableFiles;
	}

	/**
	 * forceConnection: if true, the upgrade server is used even when it is the
	 * same as the default server
	 */
	static String getUpgradeServer(boolean forceConnection) {
		String server = null;
		String defaultServer = thisLorratecApplication
				.getProperties("defaultServer");
		String upgradeServer = thisLorratecApplication
				.getProperties("upgradeServer");
		// Forced mode uses upgradeServer, or defaultServer when it is empty. In normal mode
		// upgradeServer is used only when it differs from defaultServer; when both are equal and
		// non-empty the result is null.
		if (forceConnection) {
			// we do take the upgrade server no matter what
			if (!upgradeServer.isEmpty()) {
				server = upgradeServer;
			} else if (!defaultServer.isEmpty()) {
				server = defaultServer;
			}
		} else {
			// this is the normal case
			if (!upgradeServer.isEmpty()) {
				if (!upgradeServer.equals(defaultServer)) {
					server = upgradeServer;
				}
			} else if (upgradeServer.isEmpty() && !defaultServer.isEmpty()) {
				server = defaultServer;
			}
		}
		return server;
	}

	/**
	 * Concatenate several files into one
	 * 
	 * @param filepath
	 *            The folder in which the file are stored.
	 * @param fileNames
	 *            the complete files list, without path.
	 * 
	 * @return An instruction list for the upgrade.
	 */
	public static List<String> concatenate(String filepath,
			List<String> fileNames) {

		if (fileNames == null || fileNames.isEmpty())
			return null;

		java.util.List<String> result = new java.util.Vector<String>();

		for (int i = 0; i < fileNames.size(); i++) {
			// VERSION markers are added only when several lists are joined. They let
			// downloadAndCheckFiles switch version folders per list, while a single list relies on
			// the field targetVersion.
			if (fileNames.size() > 1) {
				result.add("VERSION \""
						+ PerformUpgrade
								.getTargetVersionFromInstructionFileName(fileNames
										.get(i)) + "\"");
			}
			java.io.BufferedReader bufr = null;
			try {
				bufr = new java.io.BufferedReader(new java.io.FileReader(
						filepath != null ? filepath + File.separator
								+ fileNames.get(i) : fileNames.get(i)));
				// A list that cannot be read is logged and skipped, and the lists already read are
				// kept.
				while (bufr.ready()) {
					String st = bufr.readLine();
					if (UPGRADE_LOGGER
							.isDebugEnabled())
						UPGRADE_LOGGER.info("read line = [" + st + "]");

					result.add(st);
				}
				bufr.close();
			} catch (Throwable t) {
				UPGRADE_LOGGER.error("Impossible to read ["
						+ fileNames.get(i) + "]", t);
			}
		}
		// The last file name is put at index 0, giving the same shape as the server reply read by
		// checkServerIfToUpgrade: the name first, then the lines.
		result.add(0, fileNames.get(fileNames.size() - 1));
		String s = "Upgrade. concatenate: returning result = ";
		// Only the first three entries are logged for longer lists.
		if (result.size() > 3) {
			// saves space in the log
			s += result.size() + " lines: [" + result.get(0) + ","
					+ result.get(1) + "," + result.get(2) + ", ...]";
		} else {
			s += "[" + result + "]";
		}

		UPGRADE_LOGGER.info(s);

		return result;
	}

	/**
	 * Checks with the upgrade server if an upgrade is needed and, if so,
	 * connects to this server so that the upgrade can be performed. Only
	 * done when upgrades are enabled, not in stand-alone mode and not on a
	 * read-only file system.
	 */
	public static void checkServerIfNeededToUpgrade(boolean forceConnection) {
		// Does nothing unless the "upgrade" property is true, the instance is not stand-alone and
		// the file system is writable.
		if (!thisLorratecApplication.getBooleanProperty("upgrade", false)
				|| tmr.isStandAlone() || thisLorratecApplication.isReadOnlyFileSystem()) {
			// return immediately
			return;
		}
		// here is the server to upgrade from. Can be null if it's impossible
		// to know what server to use
		String server = getUpgradeServer(forceConnection);
		RemoteServiceServer currentUpgradeRemoteService = null;
		if (server != null) {
			try {
				final entityProfile serverProfile = entityProfile
						.findProfile(server);
				UPGRADE_LOGGER.info("checking with ["
						+ server + "] if an upgrade is needed");
				// The method only changes its own copy of the parameter, so
				// currentUpgradeRemoteService stays null here.
				boolean testIfUpgradeNeeded = testIfUpgradeNeededYesOrNo(
						currentUpgradeRemoteService, serverProfile);

				if (testIfUpgradeNeeded) {
					UPGRADE_LOGGER
							.info("an upgrade is needed. Really connecting to this server to perform it.");
					// A connection is opened only when the server reports that an upgrade is
					// needed, and it is closed and reset right after.
					ClientSession thisSession = ClientSessionManager
							.createAConnection(// clientApp
									thisLorratecApplication
											.getProperties("lorratecName"),
									// clientModule
									null,
									// ip
									serverProfile.getIp(),
									// port
									serverProfile.getPort(),
									// login
									serverProfile.getLogin());
					thisSession.closeSession();
					thisSession.resetConnection();
				} else {
					UPGRADE_LOGGER.info("No upgrade for me on ["
							+ server + "]");

				}
			} catch (Exception e) {
				// Any failure, including an unknown profile, is only logged; the application
				// carries on.
				UPGRADE_LOGGER.error("impossible to check ["
						+ server + "] for upgrade", e);
			}
		} else {
			UPGRADE_LOGGER.info("No upgrade server defined");

		}
		return;
	}

	private static boolean testIfUpgradeNeededYesOrNo(
			RemoteServiceServer currentUpgradeRemoteService,
			final entityProfile serverProfile) {
		boolean testIfUpgradeNeeded = false;
		// asking the RemoteService of the server
		IpPortEntry servIpPort = IpPortEntry.getIpPortEntry(serverProfile
				.getAddress());
		String url = null;
		try {
			// RMI URL of the form //<address>:<port>/RemoteService, built from the address in the
			// server's profile.
			url = "//" + servIpPort.getConvertedAddress() + ":"
					+ servIpPort.getPort() + "/" + "RemoteService";
			UPGRADE_LOGGER.info("Linking with " + url
					+ " for UpgradeServer");
			currentUpgradeRemoteService = (RemoteServiceServer) java.rmi.Naming
					.lookup(url);
			InetAddress addr = InetAddress.getLocalHost();
			java.util.Map<String, String> properties = new java.util.HashMap<String, String>();
			properties.put("os.name", System.getProperty("os.name"));
			// Sends the current version, the TMHome flag, the local IP address and host name, the
			// application name and os.name.
			CheckIfUpgradeNeededMessage message = new CheckIfUpgradeNeededMessage(
					thisLorratecApplication.getProperties("version"),
					thisLorratecApplication.getBooleanProperty("TMHome", false),
					addr.getHostAddress(), addr.getHostName(),
					thisLorratecApplication.getProperties("lorratecName"),
					properties);
			CheckIfUpgradeNeededResultMessage answer = (CheckIfUpgradeNeededResultMessage) currentUpgradeRemoteService
					.execute(message);
			// A null answer, or any exception, including lookup or network failures logged above,
			// yields false.
			testIfUpgradeNeeded = answer != null && answer.isUpgradeNeeded();
		} catch (Throwable t) {
			// Not a big error
			UPGRADE_LOGGER.error("(" + url + ") ", t);
		}
		return testIfUpgradeNeeded;
	}
}
