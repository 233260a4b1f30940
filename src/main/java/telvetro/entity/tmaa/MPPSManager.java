package telvetro.entity.tmaa;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.db.dose.NullDicomHeaderException;
import lorratec.entity.tmaa.FilterInstance;
import lorratec.entity.tmaa.FilterInstanceSynchronizationStatus;
import lorratec.entity.tmr.dose.commands.MPPSInsertCommand;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MedicalFile;
import lorratec.om.image.DicomInformationTableDialog;
import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomFile;
import lorratec.om.image.dicomHeader;
import lorratec.om.routingDm.dose.MppsReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.util.ExecuteCommand;
import lorratec.util.FileActions;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;

import telvetro.entity.tmaa.messages.MPPSDoseMessage;

public class MPPSManager implements IOnlineInfoGroup, // MPPS available as group in info viewer
		IOnlineInfo, // All messages within group
		IOnlineInfoPopupListener, // The popup menu
		Extension,
		// This module is loaded as extension
		FilterInstance.IFilterSynchronisationExtention // This is the extension
														// point used side by
														// side with
														// FilterInstance

{
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPPS);

	/**
	 * List of all MPPS messages successfully received and stored to disk; to be
	 * completed with time
	 */
	private final List<MPPSObjectSequence> messages = new ArrayList<>();

	private int number = -1;
	/**
	 * Tags of information to display
	 */
	private static final int[] infoTags = { 4194899, 4194898, 1048592, 1048608, 524384, 2097168 };

	/**
	 * Unique instance of this class to respect the singleton pattern
	 */
	private static MPPSManager instance = null;

	/**
	 * Constructor
	 */
	private MPPSManager() {
		// Replays backed-up files before registering with the info viewer; any exception per file
		// is logged and the next file is tried.
		loadFiles();
		// Put me in online info group of primary app
		OnlineInfoManager.getOnlineInfoManager().registerOnlineInfoGroup(this);
	}

	/**
	 * Returns a class instance
	 * 
	 * @return the unique instance of this class
	 */
	public synchronized static MPPSManager getInstance() {
		// Lazy creation under the class lock, so the constructor's replay and registration happen
		// once.
		if (instance == null) {
			instance = new MPPSManager();
		}

		return instance;
	}

	private void loadFiles() {
		String backupDir = thisLorratecApplication.getProperties("localMPPSBackupPath");
		if (!backupDir.isEmpty()) {

			File dir = new File(backupDir);
			if (dir.exists() && dir.canRead()) {
				// listFiles may return null on an I/O error even after the exists and canRead
				// checks.
				File[] mppsFiles = dir.listFiles();
				for (File file : mppsFiles) {

					try {
						sendThroughRoutingDmAsNecessary(file);

					} catch (NullDicomHeaderException e) {
						LOGGER.error("Null dicom header passed: ", e);
					} catch (MPPSDoseMessage.NullDoseDicomHeaderException e) {
						LOGGER.error("Null DOSE dicom header passed: ", e);
					} catch (Exception e) {
						LOGGER.error("Exception occurred: ", e);
					}
				}
			}
		}
	}

	protected void treatMessage(File file) {

		// Forwarding runs before parsing so external commands receive every file, even one that
		// addMessage later rejects.
		forwardMessage(file);

		MPPSObject message = addMessage(file);
		if (message != null) {
			if (LOGGER.isDebugEnabled()) {
				try {
					LOGGER.debug("Dump MPPS received: " + file);
					String[] s = message.getDicomHeader().toStrings();
					for (String val : s) {
						LOGGER.debug("dicomHeader dump: {}", val);
					}
				} catch (Throwable t) {
					LOGGER.error("Problem while treating message", t);
				}
			}
		}
	}

	private void forwardMessage(File file) {
		String prop = thisLorratecApplication.getProperties("mppsForwardCommands");
		String infos[] = StringUtilities.getTokens(prop, ";", false);
		String path = thisLorratecApplication.getProperties("localToolPath");

		// The first token is the tool name under localToolPath and each further token is an
		// argument set; "tool;a;b" runs the tool twice, once with a and once with b, each followed
		// by the quoted file path.
		for (int i = 1; i < infos.length; i++) {
			try {
				String cmd = FileUtilities.quotePath(new File(path, infos[0])) + " " + infos[i] + " "
						+ FileUtilities.quotePath(file);
				ExecuteCommand com = new ExecuteCommand(cmd);
				com.run();
				if (com.getExitCode() != 0) {
					LOGGER.error(com.getOutput());
				}
			} catch (IOException e) {
			}
		}

	}

	/**
	 * Returns today's date formatted as yyyy_MM_dd.
	 * 
	 * @return the date formatted as a string
	 */
	private static String getTodayAsString() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
		return sdf.format(cal.getTime());
	}

	/**
	 * Backup a mpps file for further use. If there is an error while performing
	 * the backup the file passed as parameter is returned.
	 * 
	 * <p>
	 * All backed up MPPS are placed in getProperties("localMPPSBackupPath") local
	 * storage.
	 * </p>
	 * 
	 * @param file
	 *            the file to backup
	 * @return the backup file
	 */
	File backupFile(File file) {
		if (number < 0) {
			initCounter();
		}
		String backupDir = thisLorratecApplication.getProperties("localMPPSBackupPath");
		if (backupDir.isEmpty() == false) {
			// save file
			String backupName = "MPPS_" + getTodayAsString() + "_" + number++ + ".dcm";
			File backupFile = new File(backupDir, backupName);

			try {
				FileUtilities.createParentDirectories(backupFile);
				FileUtilities.copyFile(file.getAbsolutePath(), backupFile.getAbsolutePath(), true);

				LOGGER.info("Copy file to backup location: " + backupFile.getAbsolutePath());
				return backupFile;
			} catch (Exception e) {
				LOGGER.error("Could not copy file to backup location: " + e.getMessage());
				// On a failed copy the caller gets the original file back, so routing or deletion
				// then acts on the received file rather than a backup copy.
				return file;
			}

		} else { // error : properties empty!!!
			LOGGER.error("Could not copy file to backup location: localMPPSBackupPath is empty!");
		}
		return file;
	}

	/**
	 * Build a MPPSMessage from the file passed as parameter, and store it in
	 * the list. In case of problem, null is returned.
	 * 
	 * @param file
	 *            the file for which the MPPS message must be builded
	 * @return the successfully added message, null otherwise
	 */
	private MPPSObject addMessage(File file) {
		try {

			MPPSObject obj = new MPPSObject(file);
			String iuid = obj.getIUID();

			// search if mpps is already present, if not create new mppsObjects
			// and add object's sequence.
			MPPSObjectSequence currentSequence = getMppsObjectSequence(iuid);
			if (currentSequence == null) {
				currentSequence = new MPPSObjectSequence(iuid, obj.getClassIuid());
				messages.add(currentSequence);
			}

			// add object to MPPSList
			currentSequence.add(obj);
			// send completed MPPS through routing, otherwise only back it up
			if (obj.getStatus() == MPPSObject.MppsStatus.COMPLETED) {
				// Only COMPLETED messages are routed; the backup copy, not the received file, is
				// handed on because routing may delete what it is given.
				sendThroughRoutingDmAsNecessary(backupFile(file));
			} else {
				backupFile(file);
			}

			// return object
			return obj;
		} catch (Throwable e) {
			LOGGER.error("Error in message " + (file == null ? "null" : file.getAbsolutePath()), e);
			return null;
		}
	}

	private void sendThroughRoutingDmAsNecessary(File file) throws Exception {
		if (thisLorratecApplication.getBooleanProperty("doseStoreMpps", true)) {
			try {
				MPPSInsertCommand mppsCommand = new MPPSInsertCommand(file);
				if (mppsCommand.containsUsefulInfo())
					routingDm.getDefaultRoutingDm().queueReceiverVector(new MppsReceiverVector(mppsCommand));
				else {
					LOGGER.warn("MPPS Dose: skipping file without dose info: " + file);
					// Delete file so that there is no infinite loop trying to
					// resend the invalid file
					if (!file.delete()) {
						LOGGER.error("Could not delete file: " + ((file != null) ? file.getAbsolutePath() : "null"));
					}
				}
			} catch (Exception e) {
				String error = "MPPSManager.sendThroughRoutingDmAsNecessary: " + e.getMessage();
				if (WatchdogManager.getInstance().isEnabled()) {
					LOGGER.error(error, e);
					WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "routing_dm", null, error, e);
				} else
					System_Out_Display.addEmergency(e, error);
				// The exception is rethrown after notification so loadFiles logs it and carries on
				// with the next file.
				throw e;
			}
		} else if (thisLorratecApplication.getBooleanProperty("mppsDeleteCompleted", true)) {
			if (!file.delete()) {
				LOGGER.error("Could not delete file: " + ((file != null) ? file.getAbsolutePath() : "null"));
			}
		}
	}

	private class MPPSFileException extends Exception {

	}

	private MPPSObjectSequence getMppsObjectSequence(final String uid) {

		// Returns null when no sequence matches; sequences with a null IUID never match.
		return IterableUtils.find(messages, new Predicate<MPPSObjectSequence>() {
			@Override
			public boolean evaluate(MPPSObjectSequence object) {
				if (object.getSopInstanceIuid() != null) {
					return object.getSopInstanceIuid().equals(uid);
				}
				return false;
			}
		});

	}

	/**
	 * Initialize the messages list with locally stored messages
	 */
	void loadFromBackup() {

		String backupDir = thisLorratecApplication.getProperties("mppsBackupPath");
		File f = new File(backupDir);

		if (f.exists() == true && f.isDirectory() == true) {

			// does it contain some MPPS stored in backup ?
			File[] files = f.listFiles();
			for (File file : files) {
				addMessage(file);
			}
		}
	}

	/**
	 * Returns the message which is currently treating the series whose iuid is
	 * passed as parameter, null if none of them is.
	 * 
	 * @param seriesIUID
	 *            the IUID of the series for which you look an associated message
	 * @return the message if found, null otherwise
	 */
	MPPSObject getMessage(final String seriesIUID) {
		MPPSObjectSequence objectSequence = getObjectSequence(seriesIUID);
		if (objectSequence != null) {
			// Only the most recent object of a sequence decides which series it covers and its
			// status.
			return objectSequence.getLastObject();
		}
		return null;
	}

	MPPSObjectSequence getObjectSequence(final String seriesIUID) {
		for (MPPSObjectSequence curInstance : messages) {

			MPPSObject obj = curInstance.getLastObject();

			if (obj != null && obj.concernsSeries(seriesIUID)) {
				return curInstance;
			}
		}
		return null;
	}

	/**
	 * Let the manager know that a series has been treated; once the message is
	 * fully treated, instance availability is notified
	 * 
	 * @param seriesIUID
	 *            the IUID of the series whose treatment has ended
	 * @param medicalFiles
	 *            the treated files, may be null
	 */
	void onSeriesTreated(String seriesIUID, List<? extends MedicalFile> medicalFiles) {
		MPPSObjectSequence sequence = getObjectSequence(seriesIUID);
		if (sequence != null) {
			MPPSObject obj = sequence.getLastObject();

			if (obj != null) {

				// A true result means the last object has no series left to wait for, which
				// triggers notification and, by default, removal.
				boolean empty = obj.onSeriesTreated(seriesIUID);

				if (empty == true) {
					notifyInstanceAvailability(sequence, medicalFiles);
					// Removal keeps the in-memory list and the backup files in step once a
					// procedure is fully treated.
					if (thisLorratecApplication.getBooleanProperty("MppsDeleteCompleted", true)) {
						sequence.delete();
						messages.remove(sequence);
					}
				}
			}
		}
	}

	/**
	 * Notify the configured IAN-SCP that a series is done
	 * 
	 * @param sequence
	 *            the MPPS sequence containing meta information
	 * @param medicalFiles
	 *            the treated files, may be null
	 */
	private static void notifyInstanceAvailability(MPPSObjectSequence sequence, List<? extends MedicalFile> medicalFiles) {
		List<Extension> extensions = ExtensionManager.getExtension("InstanceAvailabilityNotificationScp");
		for (Extension ext : extensions) {
			if (ext instanceof InstanceAvailabilityNotificationMppsScp) {
				((InstanceAvailabilityNotificationMppsScp) ext).notify(sequence, medicalFiles);
			}
		}
	}

	private void initCounter() {
		number = 0;
		String backupDir = thisLorratecApplication.getProperties("mppsBackupPath");
		File dir = new File(backupDir);
		if (dir.exists() && dir.isDirectory()) {
			String[] files = dir.list();
			for (String file : files) {
				// Parses the text between the first five characters and the last four as the
				// counter, so a name like "MPPS_" + digits + ".dcm" parses; any other file name in
				// this directory makes parseInt throw out of the constructor path.
				String fileNumber = file.substring(5, file.length() - 4);
				int nb = Integer.parseInt(fileNumber);
				number = Math.max(number, nb);
			}
			// The counter starts one past the highest number found; when the directory is missing
			// it stays 0, and it is never below 0 after this method, so initialisation runs once.
			number++;
		}
	}

	@Override
	public Vector<IOnlineInfo> getOnlineinfos() {
		Vector<IOnlineInfo> result = new Vector<IOnlineInfo>();
		result.addElement(this);
		return result;
	}

	@Override
	public Vector<String> getPath() {
		Vector<String> result = new Vector<String>();
		result.addElement("lorratec");
		return result;
	}

	@Override
	public String getName() {
		return "MPPS";
	}

	@Override
	public TableModel getTableModel() {
		Vector<String> columnNames = new Vector<String>();
		columnNames.add("#");

		// Column order is "#", one column per entry of infoTags, then "File"; rows from
		// getOnlineInfoRow must follow the same order.
		for (int infoTag : infoTags) {
			columnNames.add(DicomTlvTags.getName(infoTag));
		}
		columnNames.add("File");

		DefaultTableModel model = new DefaultReadOnlyTableModel(columnNames, 0);

		for (MPPSObjectSequence curInstance : messages) {
			model.addRow(curInstance.getOnlineInfoRow(infoTags));
		}
		return model;
	}

	@Override
	public JPopupMenu buildPopup(TableModel model, int[] selectedRow, int selectedCol, Frame parentFrame) {
		JPopupMenu menu = new JPopupMenu();
		if (selectedRow.length == 1) {
			// Row indexes map directly onto the messages list because getTableModel adds one row
			// per sequence in list order.
			MPPSObjectSequence sequence = messages.get(selectedRow[0]);
			menu.add(new DisplayDicomHeaders(sequence.getDicomHeaders(), parentFrame));
			menu.add(new SendIanNotification(sequence));
			
			for (MPPSObject object : sequence.getObjects()) {
				if (object.getFileName() != null) {
					if (new File(object.getFileName()).isFile()) {
						File file = new File(object.getFileName());
						//if we are and the first mpps in sequence we add an action to open containing folder.
						if (object == sequence.getObjects().get(0)) {
							menu.add(new FileActions.OpenContainingFolderAction(file));
						}
						menu.add(new FileActions.OpenFileAction(file));
					}
				}
			}
		}
		return menu;
	}

	@Override
	public int[] getColumnWidth() {
		return null;
	}

	public static class SendIanNotification extends AbstractAction {

		private final MPPSObjectSequence sequence;

		public SendIanNotification(MPPSObjectSequence sequence) {
			super(Language.translate("Notify Instance Availability"));
			this.sequence = sequence;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			MPPSManager.notifyInstanceAvailability(sequence, null);
		}

		@Override
		public boolean isEnabled() {
			// The action is enabled only when an IAN-SCP extension of the MPPS kind is registered,
			// matching what notifyInstanceAvailability can reach.
			List<Extension> extensions = ExtensionManager.getExtension("InstanceAvailabilityNotificationScp");
			for (Extension ext : extensions) {
				if (ext instanceof InstanceAvailabilityNotificationMppsScp) {
					return true;
				}
			}
			return false;
		}

	}

	public static class DisplayDicomHeaders extends AbstractAction {

		private final List<dicomHeader> mppsObjects;
		private final Frame parentFrame;

		public DisplayDicomHeaders(List<dicomHeader> mppsObjects, Frame parentFrame) {
			super(Language.translate("View Dicom headers"));
			this.mppsObjects = mppsObjects;
			this.parentFrame = parentFrame;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			DicomInformationTableDialog dialog = new DicomInformationTableDialog(mppsObjects, parentFrame, null);
			dialog.setVisible(true);
		}

	}

	private Map<String, List<dicomFile>> sortImagesBySeriesIUID(List<? extends MedicalFile> medicalFiles) {
		Map<String, List<dicomFile>> result = new Hashtable<String, List<dicomFile>>();
		for (MedicalFile medicalFile : medicalFiles) {
			if (medicalFile instanceof dicomFile) {
				dicomFile df = (dicomFile) medicalFile;
				String seriesIUID = df.getSeriesInstanceUID();

				List<dicomFile> seriesImages = result.get(seriesIUID);
				if (seriesImages == null) {
					seriesImages = new Vector<dicomFile>();
					result.put(seriesIUID, seriesImages);
				}

				seriesImages.add(df);
			}
		}
		return result;
	}

	/**
	 * Check if the FilterInstance passed as parameter must wait before being
	 * sent, for the moment only handling MPPS.
	 * Note that all replacement is done through MedicalFiles, thus only "dicomFiles" can be replaced. Other files are NOT concerned by MPPS
	 * 
	 * @param fi
	 *            the FilterInstance to check
	 * @return NO_SYNCHRONIZATION if no MPPS check is needed, READY if it can be
	 *         sent, WAIT otherwise
	 */
	@Override
	public FilterInstanceSynchronizationStatus mustWait(FilterInstance fi) {

		if (fi.isMPPSCheckNeeded() == false) {
			return FilterInstanceSynchronizationStatus.NO_SYNCHRONIZATION;
		}

		if (fi.isSendForced() == true) {
			return FilterInstanceSynchronizationStatus.READY;
		} else {
			List<? extends MedicalFile> toHandle = fi.getAssociatedExaminations();
			
			Map<String, List<dicomFile>> series = sortImagesBySeriesIUID(toHandle);

			boolean complete = false;
			boolean discontinued = false;
			boolean waiting = false;
			// for all series; iterate over a copy as series may be removed
			for (String seriesIUID : new ArrayList<>(series.keySet())) {
				// MppsObject associated to current series
				MPPSObject obj = getMessage(seriesIUID);
				if (obj != null) {
					switch (obj.getStatus()) {
					// if status is discontinued, remove series from list, so
					// that it isn't sent.
					case DISCONTINUED:
						// Remove images from fi
						List<dicomFile> images = series.get(seriesIUID);
						for (MedicalFile image : images) {
							toHandle.remove(image);
						}
						series.remove(seriesIUID);
						this.onSeriesTreated(seriesIUID, null);
						discontinued = true;
						LOGGER.info("FilterInstance.checkMPPS: MPPS DISCONTINUED --> images deleted for " + fi.getSpecific());

						break;
					case COMPLETED:
						// Completion is assumed first and withdrawn if any image UID listed by the
						// MPPS is missing from the received files.
						complete = true;
						// We need to check if the series are complete to be
						// sure an additional series hasn't been added
						List<dicomFile> dicomFiles = series.get(seriesIUID);
						if (dicomFiles != null) {
							List<String> requiredImageUIDs = obj.getImageUIDs(seriesIUID);

							// A null UID list means no image check is done, and the series counts
							// as complete.
							if (requiredImageUIDs != null) {

								for (String uidToCheck : requiredImageUIDs) {
									boolean present = false;
									for (dicomFile df : dicomFiles) {
										String imageIUID = df.getIUID();
										if (uidToCheck.equals(imageIUID)) {
											present = true;
											break;
										}
									}

									if (!present) {
										complete = false;
										waiting = true;
										break;
									}
								}
							}
						}
						break;
					// IN_PROGRESS makes the result WAIT, whatever the other series are.
					case IN_PROGRESS:
						// IN_PROGRESS --> wait
						waiting = true;
						break;
					default:
						break;
					}
				}
			}
			complete = complete && !waiting;

			if (discontinued == true) {
				// Written back only when something was removed, so the filter sends the reduced
				// image list.
				fi.setAssociatedExaminations(toHandle);
			}

			if (complete == true && toHandle.isEmpty() == false) {
				LOGGER.info("FilterInstance.checkMPPS: MPPS COMPLETED --> ready to send for " + fi.getSpecific());
			}
			// READY if at least one series was COMPLETED with all its images and no series is
			// in progress or lacks an image.
			return complete ? FilterInstanceSynchronizationStatus.READY : FilterInstanceSynchronizationStatus.WAIT;
		}
	}

	@Override
	public void start() {
		// Backed-up messages are loaded before the listener starts so a new update can join an
		// existing sequence.
		this.loadFromBackup();
		MPPSListener.start();
	}

	@Override
	public void onHandled(FilterInstance fi) {
		if (fi.isMPPSCheckNeeded() == true) {
			Map<String, List<dicomFile>> series = sortImagesBySeriesIUID(fi.getAssociatedExaminations());
			// Each series is passed the full examination list, so notification gets all files of
			// the instance, not only those of that series.
			for (String seriesIUID : series.keySet()) {
				this.onSeriesTreated(seriesIUID, fi.getAssociatedExaminations());
			}
		}
	}

	@Override
	public String getIndex() {
		return FilterInstance.IFilterSynchronisationExtention.class.getName();
	}

	@Override
	public boolean setIndex(String index) {
		return false;
	}

	@Override
	public boolean loadExtension(Map<String, String> args) {
		return true;
	}

	@Override
	public boolean init(String[] args) {
		return true;
	}

	@Override
	public boolean finish() {
		return false;
	}

	@Override
	public Object execute(Object command) {
		return null;
	}

}
