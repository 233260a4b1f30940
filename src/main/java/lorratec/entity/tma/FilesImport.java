/*
 * Turns a batch of imported rough file descriptions into documents and either sends them to a
 * destination or opens them for editing. handleFilesToImport leaves the event thread, takes the
 * RoughInfo of each file, and handleRoughInfos groups them by creator-extension class, creates
 * each class reflectively as a CreatorManager and passes the sorted group to sendGivenRoughInfos
 * or OpenGivenRoughInfos. Sending fixes demographics from a worklist (the stored one, a .worklist
 * dump beside the files, or one confirmed in the change-demographics dialog), then routes
 * documents to a DICOM store, a video-to-DICOM conversion or FTP. The worklist returned for one
 * group is carried into the next. The instance is also the DicomImageDocumentCreator callback and
 * forwards progress to an optional DicomImageLoader.
 */
package lorratec.entity.tma;

import com.lorratec.core.collection.CollectionsUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.awt.Frame;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;

import lorratec.awt.SwingWorker;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElBundle;
import lorratec.db.Patient;
import lorratec.db.util_2;
import lorratec.entity.tmaa.DocumentIdMaker;
import lorratec.entity.tmas.AbstractCreatorManager;
import lorratec.entity.tmas.FolderManager;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.interfaces.CreatorManager;
import lorratec.entity.tmas.interfaces.DicomImageDocumentCreator;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.camera.FileToImport;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.om.DicomImageLoader;
import lorratec.om.dm;
import lorratec.om.image.DemographicElement;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.DicomSendInfo;
import lorratec.om.image.DicomSendPresetManager;
import lorratec.om.image.DicomStore;
import lorratec.om.image.ExportedFileInfo;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.enums.DicomDestinationType;
import lorratec.util.Condition;
import lorratec.util.DefaultProgressModel;
import lorratec.util.DicomUtilities;
import lorratec.util.ExtOnlyFilter;
import lorratec.util.FtpDocuments;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectExtended;
import lorratec.worklist.WorklistReader;

import telvetro.entity.tmas.bundle.BundleRoughInfo;
import telvetro.entity.tmas.coloredImage.ColoredImageRoughInfo;
import telvetro.entity.tmas.coloredImage.CreateADocument;
import telvetro.video2.launchers.PlayerFactory;
import telvetro.video2.launchers.TMAbstractVideoController;
import telvetro.video2.launchers.TMRafVideoController;
import telvetro.video2.launchers.TryTranscodingException;
import telvetro.video2.utils.MpegWko2Dcm;

public class FilesImport implements DicomImageDocumentCreator {

	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Counts DocumentNotSentException failures during one handleRoughInfos call; reset to zero at
	 * its start and compared with zero to build its result. It is incremented just before the
	 * exception is rethrown.
	 */
	private int numberOfTransmissionErrors;

	/**
	 * Set by either setWorklist overload; it is the starting worklist for sending and is passed to
	 * loadAndDisplay when opening. handleFilesToImport resets it to null after a run that finishes
	 * without an exception.
	 */
	private WkObject myWorklist;
	/**
	 * Built only by setWorklist(String) from the loaded worklist; it keeps its previous value when
	 * that load returns null.
	 */
	private Patient importedPatient;

	/**
	 * Optional receiver of progress and frame requests; each forwarding method does nothing, or
	 * returns null for getFrame, when it is unset.
	 */
	private DicomImageLoader listener;

	/**
	 * When set, sendDocuments builds a new JFrame with these bounds as the FTP parent frame, and
	 * the bounds are also handed to the change-demographics dialog.
	 */
	private Rectangle callerGuiBounds;

	/**
	 * Looks in the directory of the first rough element for dumped .worklist files
	 * and returns the first one that can be read.
	 * 
	 * @param roughElements should not be empty 
	 */
	private WkObject tryToFindAWorklistInTheRoughDirectory(Vector roughElements) {
		String directoryPath = extractPathNameFromRoughElements(roughElements);
		if (directoryPath == null)
			return null;

		File directory = new File(directoryPath);
		if (!directory.exists() || !directory.isDirectory()) {
			return null;
		}

		// File.list returns null on an I/O error, so both null and an empty array mean there is no
		// candidate.
		String[] listOfWorklists = directory.list(new ExtOnlyFilter(".worklist"));

		if ((listOfWorklists == null) || listOfWorklists.length == 0) {
			return null;
		}

		// Candidates are tried in the order File.list gives, which is unspecified; the first dump
		// that reads without error wins, and a failing one is only logged, so the loop moves on to
		// the next file.
		for (String worklistName : listOfWorklists) {
			WkObjectExtended worklist = new WkObjectExtended();
			try {
				worklist.readFromDumpedDiskVersion(directory + File.separator + worklistName);
				return worklist;
			}
			catch (Throwable t) {
				LOGGER.error("Impossible to read worklist [" + directory + File.separator + worklistName + "]", t);
			}
		}

		return null;

	}

	/**
	 * Returns the parent directory of the first rough element, or null if it cannot be determined.
	 */
	String extractPathNameFromRoughElements(Vector roughElements) {
		if ((roughElements == null) || roughElements.isEmpty()) {
			return null;
		}

		// Any failure, such as the first element not being a RoughInfo or a null real name, is
		// logged and turned into null instead of propagating.
		try {
			RoughInfo roughElement = (RoughInfo) roughElements.elementAt(0);
			File file = new File(roughElement.getRealName());
			// Only the first element is checked; the directories of the other elements are not
			// looked at.
			if (file.exists()) {
				return file.getParent();
			}
			else {
				LOGGER.error("Real name of first RoughInfo doesn't exist [" + file + "]");
				return null;
			}
		}
		catch (Throwable t) {
			LOGGER.error("Problem while extracting path from rough elements", t);
			return null;
		}
	}

	public void handleFilesToImport(List<FileToImport> filesToImport, boolean save, boolean openWorklistWindow, boolean droppedInTmrhe) {
		handleFilesToImport(filesToImport, save, openWorklistWindow, DicomDestinationType.NORMAL, droppedInTmrhe);

	}

	/**
	 * Shorter overloads fill in DicomDestinationType.NORMAL and droppedInTmrhe false.
	 */
	public void handleFilesToImport(List<FileToImport> filesToImport, boolean save, boolean openWorklistWindow) {
		handleFilesToImport(filesToImport, save, openWorklistWindow, DicomDestinationType.NORMAL, false);
	}

	public void handleFilesToImport(List<FileToImport> filesToImport, boolean save, boolean openWorklistWindow, DicomDestinationType dicomDestinationType) {
		handleFilesToImport(filesToImport, save, openWorklistWindow, dicomDestinationType, false);

	}

	/**
	 * When called on the event dispatch thread, the import is run on a worker thread.
	 */
	public void handleFilesToImport(final List<FileToImport> filesToImport, final boolean save, final boolean openWorklistWindow, final DicomDestinationType dicomDestinationType, final boolean droppedInTmrhe) {
		if (SwingUtilities.isEventDispatchThread()) {
			final SwingWorker worker = new SwingWorker() {
				public Object construct() {
					// Re-enters with the same arguments on the worker thread.
					handleFilesToImport(filesToImport, save, openWorklistWindow, dicomDestinationType, droppedInTmrhe);
					return null;
				}
			};
			worker.start();

			// On the event thread the call returns at once; the caller gets no sign of completion
			// or of errors, which are reported only through the dialog below.
			return;
		}

		// One RoughInfo per FileToImport, in list order.
		Vector<RoughInfo> roughInfos = VectorUtilities.collect(filesToImport, new Operation<FileToImport, RoughInfo>() {
			@Override
			public RoughInfo perform(FileToImport object) {
				return object.getRoughInfo();
			}

		});

		try {
			boolean isNoTransmissonErros = handleRoughInfos(roughInfos, save, openWorklistWindow, dicomDestinationType, droppedInTmrhe);
			if (!isNoTransmissonErros)
				diplayTransmissionError();
			// Reached whether or not errors were counted, so the stored worklist is cleared after
			// every run that did not throw.
			setWorklist((WkObject) null);
		}
		catch (ImportationCancelledException ice) {
			// Cancellation ends quietly: no error dialog, and the stored worklist is kept.
			return;
		}
		catch (Exception e) {
			// Every other failure, including a DocumentNotSentException rethrown by
			// sendGivenRoughInfos, gets the same dialog; the stored worklist is not cleared on
			// this path.
			LOGGER.error("Problem while handling files to import", e);
			diplayTransmissionError();
		}

	}

	private void diplayTransmissionError() {
		// Posted with invokeLater because this is normally reached on the worker thread, and Swing
		// dialogs belong on the event thread.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				LorratecDialog.okDialog(Language.translate("Transmission error"), Language.translate("Unable to send document(s) to destination") + "\n" + Language.translate("See log for details"), thisLorratecApplication.getReferenceFrame(),
						LorratecDialog.ICON_ERROR);
			}
		});
	}

	/**
	 * If save == true, the documents are created and sent. Otherwise,
	 * documents will just be opened and marked as needing a save.
	 */
	public boolean handleRoughInfos(List<RoughInfo> infos, boolean save, boolean openWorklistWindow) throws Exception {
		return handleRoughInfos(infos, save, openWorklistWindow, DicomDestinationType.NORMAL, false);
	}

	/**
	 * If save == true, the documents are created and sent. Otherwise,
	 * documents will just be opened and marked as needing a save.
	 * 
	 * @return true if no transmission error occurred
	 */
	public boolean handleRoughInfos(List<RoughInfo> infos, boolean save, boolean openWorklistWindow, DicomDestinationType dicomDestinationType, boolean droppedInTmrhe) throws Exception {
		// Each key is later created with newInstance, so every creator extension must be a
		// CreatorManager class that can be instantiated with no arguments.
		Map<Class, List<RoughInfo>> classifiedInfos = CollectionsUtils.classify(infos, new CollectionsUtils.KeyExtractor<Class, RoughInfo>() {
			@Override
			public Class getKey(RoughInfo object1) {
				return object1.getCreatorExtension();
			}
		});

		Set<Class> creatorExtensions = classifiedInfos.keySet();

		// Threaded through the groups: each send returns the worklist confirmed for its group, and
		// the next group starts from it, so demographics chosen once apply to the later groups.
		// The open path leaves it unchanged.
		WkObject worklist = myWorklist;

		numberOfTransmissionErrors = 0;

		// Only the first group can force the dialog. For example, with three groups and
		// openWorklistWindow true, the second and third groups see false, though sendDocuments
		// still opens the dialog whenever the worklist is null.
		boolean firstTimeThenShowChangeDemographicsWindow = openWorklistWindow;

		for (Class creatorExtention : creatorExtensions) {
			List<RoughInfo> roughElements = classifiedInfos.get(creatorExtention);
			Vector<RoughInfo> roughElementsVector = new Vector<RoughInfo>(roughElements);
			if (save)
				worklist = sendGivenRoughInfos(creatorExtention, roughElementsVector, worklist, firstTimeThenShowChangeDemographicsWindow, dicomDestinationType, droppedInTmrhe);
			else
				OpenGivenRoughInfos(creatorExtention, roughElementsVector, worklist);
			firstTimeThenShowChangeDemographicsWindow = false;
		}

		return numberOfTransmissionErrors == 0;
	}

	private WkObject sendGivenRoughInfos(Class creatorExtention, Vector roughElements, WkObject worklist, boolean forceOpenChangeDemographicsDialog, DicomDestinationType dicomDestinationType, boolean droppedInTmrhe) throws Exception {

		// An empty or missing group leaves the worklist as it was.
		if (roughElements == null || roughElements.isEmpty() || creatorExtention == null)
			return worklist;

		WkObject worklistToReturn = worklist;

		CreatorManager creatorObject = (CreatorManager) creatorExtention.newInstance();

		if (creatorObject != null) {

			// Documents are built from the sorted group with the incoming worklist, which may be
			// null, before any worklist is searched for on disk.
			Vector documents = creatorObject.createDocuments(sortRoughInfos(roughElements), this, worklist);

			if (worklist == null && "tmd".equals(thisLorratecApplication.getProperties("globalName"))) {

				// then search if in the directory of the file to be processed we have a .worklist archive
				worklist = tryToFindAWorklistInTheRoughDirectory(roughElements);
			}

			((AbstractCreatorManager) creatorObject).modifyDocumentsWithWorklist(documents, worklist, null, droppedInTmrhe);

			if ((documents != null) && !documents.isEmpty()) {

				// The type of the first element decides for the whole group: ColoredImage and
				// Bundle groups may edit the acquisition date in the dialog.
				RoughInfo ri = (RoughInfo) roughElements.elementAt(0);
				boolean allowEditingAcquisitionDate = (ri instanceof ColoredImageRoughInfo) || (ri instanceof BundleRoughInfo);

				try {
					worklistToReturn = sendDocuments(documents, allowEditingAcquisitionDate, worklist, forceOpenChangeDemographicsDialog, dicomDestinationType, droppedInTmrhe);

					// Recorded only after sendDocuments returns a worklist without throwing, so
					// failed, cancelled or unsent files are not marked as sent.
					if (worklistToReturn != null)
						FolderManager.getInstance().addToAlreadySentList(roughElements);

					// then if we have a TMD instance, we dump the worklist next to the imported files
					// so that it can be found again in that directory.
					String worklistDumpPath = extractPathNameFromRoughElements(roughElements);
					if (worklistDumpPath != null && worklistToReturn != null && "tmd".equals(thisLorratecApplication.getProperties("globalName"))) {
						// The fixed name ends in .worklist, so a later import from the same
						// directory finds this dump through tryToFindAWorklistInTheRoughDirectory.
						File worklistFile = new File(worklistDumpPath, File.separator + "worklist.worklist");
						// sendDocuments can return null when FTP is not configured or the DICOM
						// destination has an empty IP; the dump is then skipped by the check above.
						worklistToReturn.dumpOnDisk(worklistFile);


						// On an instance that is not TMD the dump is removed when the JVM exits.
						if (!thisLorratecApplication.isCurrentInstanceTMD())
							worklistFile.deleteOnExit();
					}
				}
				catch (ImportationCancelledException ice) {
					// Rethrown unchanged so that handleFilesToImport can stop without an error
					// dialog. This catch must come before the one for its superclass, or a
					// cancellation would be counted as a transmission error.
					throw ice;
				}
				catch (DocumentNotSentException dnse) {
					// The error is counted and then rethrown, so the remaining groups of this call
					// are not processed.
					numberOfTransmissionErrors++;
					LOGGER.error("For worklist = " + worklist + ", documents = " + documents, dnse);
					throw dnse;
				}
			}
		}
		return worklistToReturn;
	}

	private void OpenGivenRoughInfos(Class creatorExtention, Vector roughElements, WkObject worklist) throws Exception {

		if (roughElements == null || roughElements.isEmpty() || creatorExtention == null)
			return;

		CreatorManager creatorObject = (CreatorManager) creatorExtention.newInstance();

		if (creatorObject != null) {

			// Opens without sending, using the stored patient and worklist fields.
			Vector documents = creatorObject.loadAndDisplay(sortRoughInfos(roughElements), this, this.importedPatient, this.myWorklist);

			if ((documents != null) && !documents.isEmpty()) {
				for (int i = 0; i < documents.size(); i++) {
					dm ref = (dm) documents.elementAt(i);
					// Per the handleRoughInfos contract, state 1 marks each opened document as
					// needing a save.
					ref.setState(1);
				}
			}
		}
	}

	private WkObject sendDocuments(Vector documents, boolean allowEditingAcquisitionDate, WkObject worklist, boolean forceOpenChangeDemographicsDialog, DicomDestinationType dicomDestinationType, boolean droppedInTmrhe) throws Exception {

		if (documents.isEmpty())
			return worklist;

		// The first document is the demographic master: its demographics are set or edited here
		// and then copied to every other document.
		dm firstDm = (dm) documents.elementAt(0);

		WkObject returnedWorklist = null;

		DocMM docmm = firstDm;

		returnedWorklist = worklist;

		// bundle, do not try to set studyTitle
		if ((docmm.getFirstElement() instanceof ElBundle) && (documents.size() > 1))
			docmm.getFirstElement().setDescription("");

		// With a known worklist and no forced dialog, it is applied silently. Otherwise the master
		// is prefilled from the worklist, if any, and the dialog's returned worklist replaces it.
		if ((returnedWorklist != null) && !forceOpenChangeDemographicsDialog) {
			docmm.updateDemographicsParams(returnedWorklist);
		}
		else
		{
			if (returnedWorklist != null)
				docmm.updateDemographicsParams(returnedWorklist);
			returnedWorklist = docmm.changeDemographic(getFrame(), callerGuiBounds, allowEditingAcquisitionDate, true, false, droppedInTmrhe);
		}

		// A null result from the dialog counts as a cancellation, which travels up to
		// handleFilesToImport and ends the import quietly.
		if (returnedWorklist == null)
			throw new ImportationCancelledException("");

		// The master is skipped by identity. Each other document with a demographic first element
		// receives the same worklist, and dicomStudy elements regenerate their numbers and UIDs
		// from their own study instance UID.
		for (int i = 0; i < documents.size(); i++) {

			dm thisDm = (dm) documents.elementAt(i);
			if (thisDm != firstDm) {
				if (thisDm.getElementsVector().elementAt(0) instanceof DemographicElement) {
					DemographicElement dor = (DemographicElement) thisDm.getElementsVector().elementAt(0);
					dor.updateDemographicsParameters(returnedWorklist);

					if (dor instanceof dicomStudy)
						((dicomStudy) dor).createDicomNumbersAndUids(((dicomStudy) dor).getStudyInstanceUID());
				}
			}
		}

		// Negated atLeastOne: true when every document is a dm with at least one element whose
		// first element is DicomOriginated. For example, two imported DICOM studies give no
		// violator and so true; one plain image among them gives false.
		boolean isListOfDicomStudy = !VectorUtilities.atLeastOne(documents, new Condition<DocMM>() {

			@Override
			public boolean test(DocMM doc) {
				return !((doc instanceof dm) && (doc.getNumberElements() > 0) && (doc.getFirstElement() instanceof DicomOriginated));
			}
		});

		if (isListOfDicomStudy)
			return sendToTMAA(returnedWorklist, documents, dicomDestinationType);

		// Video studies are converted to sibling .dcm files first, and those paths are what gets
		// stored.
		if (isDicomVideo(documents)) {
			Vector mpegFiles = transformIt(returnedWorklist, documents);
			return sendToTMAA(returnedWorklist, documents, mpegFiles, dicomDestinationType);
		}

		Frame refFrame = null;
		if (callerGuiBounds != null) {
			refFrame = new JFrame();
			refFrame.setBounds(callerGuiBounds);
		}
		else
			refFrame = getFrame();

		// A non-empty ftpTo property selects FTP for documents that are neither DICOM-originated
		// nor DICOM video.
		if (!thisLorratecApplication.getProperties("ftpTo").isEmpty())
			return sendByFtp(returnedWorklist, documents, refFrame);

		// With no FTP configured the user is told, and null is returned without throwing, so no
		// transmission error is counted.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				JOptionPane.showMessageDialog(null, Language.translate("Please configure FTP send. Thank you."), "Missing FTPto", JOptionPane.ERROR_MESSAGE);
			}

		});

		return null;

	}

	/**
	 * Returns false as soon as a first element is not a dicomStudy, or a video-syntax study's
	 * description is null, names a missing file, cannot be opened, or opens with a player other
	 * than TMRafVideoController. Studies whose URL is not a video transfer syntax do not cause
	 * false.
	 */
	private boolean isDicomVideo(Vector documents) {
		for (int i = 0; i < documents.size(); i++) {
			dm thisDm = (dm) documents.elementAt(i);

			if (!(thisDm.getFirstElement() instanceof dicomStudy)) {
				return false;
			}

			dicomStudy videoStudy = (dicomStudy) thisDm.getFirstElement();

			if (DicomUtilities.isVideoTransferSyntax(videoStudy.getDefaultUrl())) {
				if (videoStudy.getDescription() != null) {
					// The study description is used as the path of the video file.
					File f = new File(videoStudy.getDescription());

					if (f.exists()) {
						TMAbstractVideoController launcher = null;
						try {
							launcher = PlayerFactory.getPlayer(f, true);

							if (launcher instanceof TMRafVideoController)
								continue;
							else {
								return false;
							}
						}
						catch (FileNotFoundException e) {
							return false;
						}
						catch (TryTranscodingException e) {
							e.printStackTrace();
							return false;
						}
						finally {
							// The player is closed on every path, including the continue on
							// success.
							if (launcher != null)
								launcher.doFileCloseOperations();
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * A failed or throwing delete is logged, never rethrown.
	 */
	private static void saveDelete(File f) {
		if (f.exists()) {
			try {
				boolean isDelete = f.delete();
				if (!isDelete)
					LOGGER.error("Cannot delete temp file :" + f.getAbsolutePath());
			} catch (Exception e) {
				LOGGER.error("Cannot delete temp file :" + f.getAbsolutePath());
			}
		}

	}

	/**
	 * Expects every first element to be a dicomStudy, as isDicomVideo has checked. Each
	 * description file is converted with the worklist into a sibling named with .dcm appended, for
	 * example clip.mpg into clip.mpg.dcm. The absolute paths are returned in document order.
	 */
	private Vector transformIt(WkObject wk, Vector sources) {
		Vector reply = new Vector<String>();
		for (int i = 0; i < sources.size(); i++) {
			dm thisDm = (dm) sources.elementAt(i);
			dicomStudy videoStudy = (dicomStudy) thisDm.getFirstElement();
			File f = new File(videoStudy.getDescription());
			File dicomFile = new File(f.getParentFile(), f.getName() + ".dcm");
			MpegWko2Dcm.convert2dcm(f, dicomFile, wk);
			reply.add(dicomFile.getAbsolutePath());
		}

		return reply;

	}

	private WkObject sendByFtp(WkObject returnedWorklist, Vector documents, Frame refFrame) throws DocumentNotSentException {

		try {
			FtpDocuments ftpSender = new FtpDocuments();

			// A false result becomes a generic Exception, which the last catch turns into a
			// DocumentNotSentException carrying its text.
			if (!ftpSender.initialiseDestinations(thisLorratecApplication.getProperties("ftpTo"))) {
				throw new Exception("ImportRough.sendDocuments: impossible to instantiate FTP engine");
			}

			ftpSender.setBundleDocuments(documents);
			ftpSender.sendDocuments(refFrame, true);

			return returnedWorklist;
		}
		catch (ConnectException ce) {
			throw new DocumentNotSentException(Language.translate("Impossible to contact the FTP server"));
		}
		catch (SocketException se) {
			throw new DocumentNotSentException(Language.translate("Error during the transfer of the documents"));
		}
		catch (Throwable t) {
			throw new DocumentNotSentException(t.toString());
		}

	}

	private WkObject sendToTMAA(WkObject returnedWorklist, Vector docMMs, DicomDestinationType dicomDestionationType) throws Exception {
		// With no converted files, the documents themselves are stored.
		return sendToTMAA(returnedWorklist, docMMs, null, dicomDestionationType);
	}

	private WkObject sendToTMAA(WkObject returnedWorklist, Vector docMMs, Vector<String> mpegFiles, DicomDestinationType dicomDestionationType) throws Exception {

		try {
			DicomSendPresetManager presetMgr = DicomSendPresetManager.getPresetManager();

			DicomSendInfo defaultDicomDestination = presetMgr.askDefaultDicomDestination(presetMgr.getDefaultDicomDestinationsForImport(dicomDestionationType));
			DicomSendInfo videoDicomDestination = presetMgr.getDefaultDicomVideoDestinationForImport();

			// A missing destination is a counted error, while an empty IP returns null quietly.
			if (defaultDicomDestination == null)
				throw new DocumentNotSentException("Impossible to send (no defaultDicomDestination)");

			if (defaultDicomDestination.getIp().isEmpty())
				return null;

			DicomStore dicomStore;

			// When every document is a dicomStudy whose video path is a DICOM MPEG file, the store
			// sends those files with a header built from the worklist. Otherwise it sends the
			// documents with the video destination available.
			if (areTheseDocMMDicomMpeg4Files(docMMs))
				dicomStore = new DicomStore(gatherListOfDicomMpegFiles(docMMs), defaultDicomDestination, getWorklistDicomHeader(returnedWorklist), null, null, false);
			else
				dicomStore = new DicomStore(defaultDicomDestination, videoDicomDestination, docMMs, true);

			if (mpegFiles != null) {

				List<ExportedFileInfo> mpegFilesInfo = VectorUtilities.transform(mpegFiles, new Operation() {

					@Override
					public Object perform(Object mpegFile) {
						ExportedFileInfo fileInfo = new ExportedFileInfo();

						fileInfo.setExportedFilePath((String) mpegFile);
						return fileInfo;
					}

				});

				// Only the converted paths are sent here, and the store built above supplies the
				// command and environment. The label starts at document 1 of n, for example "1 /
				// 3" for three files.
				dicomStore.sendMPEGFilesDCMTK(dicomStore.getStoreCommand(), mpegFilesInfo, dicomStore.getEnvironment(), Language.translate("Document") + " 1 / " + mpegFiles.size() + " :", false, 0, mpegFiles.size(), new DefaultProgressModel());
			}
			else {

				dicomStore.run();
			}

			// A store that did not succeed becomes a counted transmission error.
			if (!dicomStore.isSucceeded())
				throw new DocumentNotSentException("Impossible to send to defaultDicomDestination");

			return returnedWorklist;
		}
		catch (InterruptedException ie) {
			// An interruption is reported as a DocumentNotSentException, not as
			// ImportationCancelledException, so it is counted as a transmission error and shows
			// the error dialog.
			throw new DocumentNotSentException("Canceled by user");
		}

	}

	private boolean areTheseDocMMDicomMpeg4Files(List docMMs) {
		boolean result = true;

		// Stops at the first document that fails. An empty list gives true, and a missing video
		// file counts as not MPEG.
		for (int i = 0; i < docMMs.size() && result; i++) {
			DocMM doc = (DocMM) docMMs.get(i);
			if (doc.getFirstElement() != null && doc.getFirstElement() instanceof dicomStudy && ((dicomStudy) doc.getFirstElement()).getVideoFilePath() != null) {
				try {
					if (!DicomUtilities.isDicomMPEGFile(new File(((dicomStudy) doc.getFirstElement()).getVideoFilePath()))) {
						result = false;
					}
				}
				catch (FileNotFoundException e) {
					result = false;
				}
			}
			else {
				result = false;
			}
		}

		return result;
	}

	private List<String> gatherListOfDicomMpegFiles(List docMMs) {
		List<String> result = new ArrayList<String>();

		// Same filter as the check above but without opening files. Non-matching documents are
		// skipped, and the order is kept.
		for (Object docMM : docMMs) {
			DocMM doc = (DocMM) docMM;
			if (doc.getFirstElement() != null && doc.getFirstElement() instanceof dicomStudy && ((dicomStudy) doc.getFirstElement()).getVideoFilePath() != null) {
				result.add(((dicomStudy) doc.getFirstElement()).getVideoFilePath());
			}

		}
		return result;
	}

	private dicomHeader getWorklistDicomHeader(WkObject worklist) {
		// A null worklist gives a null header. Null or empty description, series and modality
		// values are left out instead of being written as empty text.
		if (worklist != null) {
			dicomHeader dh = new dicomHeader();
			dh.updateDicomHeaderWithWorklist(worklist);

			// add study and series descriptions (tags 0008,1030 and 0008,103E)
			if (worklist.getDescription() != null && !worklist.getDescription().isEmpty())
				dh.addTextTLV(528432, worklist.getDescription());

			if (worklist.getSeriesDescription() != null && !worklist.getSeriesDescription().isEmpty())
				dh.addTextTLV(528446, worklist.getSeriesDescription());

			// add modality info (tag 0008,0060)
			if (worklist.getModality() != null && !worklist.getModality().isEmpty())
				dh.addTextTLV(524384, worklist.getModality());

			return dh;
		}
		else
			return null;
	}

	// When some documents have to be sent to the TMS, we have to create a connection with it.

	public static DMManager getDmm() {
		// Only works when the reference browser is a BorneGUI, and returns null otherwise. If that
		// GUI has no manager yet, it pauses and then builds a new DMManager on the current client
		// session; a failure there is logged and null is returned.
		DMManager dmm = null;

		if (ViewerManager.getReferenceBrowser() instanceof BorneGUI) {
			BorneGUI bg = (BorneGUI) ViewerManager.getReferenceBrowser();
			dmm = bg.getDMManager();
			if (dmm == null) {
				try {
					Thread.sleep(130);
				} catch (Exception e) {
					LOGGER.error("problem while getting dmm", e);
				}
				ClientSession thisSession = ClientSessionManager.getCurrentSession(true);
				if (thisSession != null)
					try {
						dmm = new DMManager(new momo(thisSession));
					}
					catch (Exception e) {
						LOGGER.error("problem while getting dmm", e);
					}
			}
			return dmm;
		}

		return null;
	}

	public dm createTheTMDocument() {
		dm ref = new dm();
		String docId = null;

		DMManager dmm = getDmm();
		try {

			momo m = null;

			if (dmm != null) {

				// ImportRough.alreadyRefusedConnection is shared static state. Once set, or when
				// already connected, getMomo is used; otherwise getOpenMomo is called. A usable
				// momo clears the flag, and none sets it.
				if ((ImportRough.alreadyRefusedConnection) || (dmm.isCurrentlyConnected()))
					m = dmm.getMomo();
				else
					m = dmm.getOpenMomo();

				if (m != null) {
					docId = dmm.getOpenMomo().getNewDocId(null, -1, -1L, true, 0, 0);
					ImportRough.alreadyRefusedConnection = false;
				}
				else
					ImportRough.alreadyRefusedConnection = true;
			}
		}
		catch (Throwable t) {
			// Any failure sets the flag too, and the document still gets an id from the fallback
			// below.
			String error = "Impossible to create the documentId via the TMS: impossible to connect to server (or connection manually cancelled)";
			if (WatchdogManager.getInstance().isEnabled()) {
				LOGGER.error(error, t);
				WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "document_import", null, error, t);
			}
			else
				System_Out_Display.addEmergency(t, error);

			ImportRough.alreadyRefusedConnection = true;
		}

		// Used when no manager exists, no momo was available, or the server call failed.
		if (docId == null) {
			docId = DocumentIdMaker.createStandaloneDocumentId();
		}

		ref.setId(docId);

		// If any metadata setter throws, the caller gets null instead of a partly filled document.
		try {
			ref.setDescription("Manually generated");
			ref.setCreator(thisLorratecApplication.getApplicationProfile().getLogin());
			ref.setName("TMRHE created document ...");
			ref.setLastModifDate(Calendar.getInstance());

			return ref;
		}
		catch (Exception e) {
			LOGGER.error("Problem while creating the document", e);
			return null;
		}

	}

	private static Vector sortRoughInfos(Vector toInsert) {

		// Groups the infos by their sort method, sorts each group with its own method and
		// concatenates the groups. Order inside a group comes from its method; order between
		// groups follows the map returned by classify.
		Map<RoughInfo.RoughInfoSortMethod, List<RoughInfo>> classified = CollectionsUtils.classify(toInsert, new CollectionsUtils.KeyExtractor<RoughInfo.RoughInfoSortMethod, RoughInfo>() {
			public RoughInfo.RoughInfoSortMethod getKey(RoughInfo o) {
				return o.getSortMethod();
			}
		});

		Vector<RoughInfo> result = new Vector<RoughInfo>();
		Set<Map.Entry<RoughInfo.RoughInfoSortMethod, List<RoughInfo>>> entrySet = classified.entrySet();
		for (Map.Entry<RoughInfo.RoughInfoSortMethod, List<RoughInfo>> entry : entrySet) {
			List sorted = entry.getKey().sort(entry.getValue());
			result.addAll(sorted);
		}

		return result;
	}

	public void setWorklist(WkObject worklist) {
		this.myWorklist = worklist;
	}

	public WkObject setWorklist(String filename) {
		// A null load returns null and leaves importedPatient as it was.
		LOGGER.info("IR.setWorklist(" + filename + ")");
		this.myWorklist = WorklistReader.loadWorklist(filename);
		LOGGER.info("IR.setWorklist: worklist = " + this.myWorklist);
		
		if(myWorklist == null)
			return null;
		
		// The birthdate goes through util_2's DICOM date parsing, and the other patient fields are
		// copied from the worklist as is.
		this.importedPatient = new Patient (this.myWorklist.getPatientName(),
							  					this.myWorklist.getPersonIdentifiers(),
							  					util_2.getCalendarFromDicomString(this.myWorklist.getPatientBirthdate(), 0),
							  					this.myWorklist.getPatientBirthPlace(),
													this.myWorklist.getPatientSex(),
													this.myWorklist.getVipStatus());
		LOGGER.info("IR.setWorklist: importedPatient = " + this.importedPatient);
		
		return this.myWorklist;
	}

	public String getDocumentCreator() {
		return thisLorratecApplication.getApplicationProfile().getLogin();
	}

	public void setDicomListener(DicomImageLoader listener) {
		this.listener = listener;
	}

	/**
	 * This and the other progress forwarders do nothing when no listener is set.
	 */
	public void framePercentageChanged(int value) {
		if (listener != null)
			listener.framePercentageChanged(value);
	}

	public java.awt.Frame getFrame() {
		if (listener != null)
			return listener.getFrame();
		else
			return null;
	}

	public void refreshSlice(int associatedDocMMId) {
		if (listener != null)
			listener.refreshSlice(associatedDocMMId);
	}

	public void slicePercentageChanged(int value) {
		if (listener != null)
			listener.slicePercentageChanged(value);
	}

	public static class DocumentNotSentException extends Exception {
		public DocumentNotSentException(String message) {
			super(message);
		}
	}

	/**
	 * A subclass of DocumentNotSentException, so it is caught by any handler of that type that
	 * comes first. Being a non-static inner class, it needs an enclosing FilesImport to be
	 * created.
	 */
	public class ImportationCancelledException extends DocumentNotSentException {
		public ImportationCancelledException(String message) {
			super(message);
		}
	}

	public void setCallerGuiBounds(Rectangle callerGuiBounds) {
		this.callerGuiBounds = callerGuiBounds;
	}

	/**
	 * Will open a colored image in the viewer.
	 * 
	 * @return the document.
	 */
	public dm openColoredImage(ColoredImageRoughInfo element, Patient patient, WkObject wko) throws InstantiationException, IllegalAccessException {

		// A null element gives null. Otherwise it uses a CreateADocument creator, marks only the
		// first displayed document with state 1 and returns it.
		if (element == null)
			return null;

		CreatorManager creatorObject = new CreateADocument();

		if (creatorObject != null) {

			Vector<dm> documents = creatorObject.loadAndDisplay(VectorUtilities.newVector(element), this, patient, wko);

			if ((documents != null) && !documents.isEmpty()) {
				dm ref = documents.get(0);
				ref.setState(1);
				return ref;
			}
		}

		return null;
	}

}
