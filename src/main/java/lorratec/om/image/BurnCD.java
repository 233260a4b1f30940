/*
 * Runs, on its own thread, the export of a document list to a destination directory through a
 * shared publish tool, then audits the export and tells the user the outcome. run builds a
 * progress monitor fed by one parent progress model split into a deletion part and a generation
 * part, creates a Session, optionally deletes listed files, and hands the session to the tool. The
 * tool reports back through the listener methods, which ignore other sessions, record failure,
 * update the monitor note and throw BurnCancelException once the user cancels. Whether the
 * destination is a removable drive decides the messages shown and the audit media type.
 */
package lorratec.om.image;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.MediaTypeEnum;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.ProgressMonitor;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmpTool.IPublishTool;
import lorratec.entity.tmpTool.IPublishToolListener;
import lorratec.entity.tmpTool.Session;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.om.dm;
import lorratec.util.BoundedRangeModelComposition;
import lorratec.util.Controler;
import lorratec.util.DefaultProgressModel;
import lorratec.util.DriveInfo;
import lorratec.util.FileUtilities;
import lorratec.util.IDriveListManager;
import lorratec.util.IDriveManager;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.LorratecDialog;

import telvetro.entity.tmpTool.cdcopydevice.CdCopyDevice;
import telvetro.entity.tmpTool.cdtool.CDTool;
import telvetro.entity.tmpTool.cdtool.ICdDevice;

/**
 * Extends Thread so callers launch the work with start(); it also listens to the publish tool and
 * to the session's progress model.
 */
public class BurnCD extends Thread implements Runnable, IPublishToolListener, ChangeListener {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	protected BurnCDOptions options = null;
	protected List<DocMM> documents = null;
	protected Frame referenceFrame = null;
	/**
	 * Shared by every instance and created on the first run; each run registers itself on it and
	 * unregisters in the finally block.
	 */
	protected static IPublishTool tmpTool = null;
	protected Session session;
	protected String errorMessage = null;
	/**
	 * Starts true and is cleared only by onSessionFailed; run checks it right after treatSession
	 * returns.
	 */
	protected boolean isSessionSucceeded = true;
	protected ProgressMonitor progressMonitor = null;
	protected Controler controler;

	/**
	 * Null means not yet computed; isBurnOnUsbKey fills it once and then reuses it.
	 */
	private Boolean burnOnUSBKey = null;
	private ProgressModel progressModel = new DefaultProgressModel();
	/**
	 * Placeholders that run replaces with sub-models of progressModel, so deletion and generation
	 * progress both move the single monitor.
	 */
	private ProgressModel deleteProgressModel = new DefaultProgressModel();
	private ProgressModel burnProgressModel = new DefaultProgressModel();
	private final List<File> filesToDelete;
	/** encapsulates the auditInfo information */
	private MediaAuditInfo auditInfo;

	/**
	 * docs may mix DocMM and dm entries; the audit step later covers only the DocMM entries.
	 */
	public BurnCD(BurnCDOptions options, List docs, Frame referenceFrame, Controler controlable, List<File> filesToDelete, MediaAuditInfo auditInfo) {
		// The media name becomes part of the thread name.
		super("Burn CD " + options.getMediaName());
		this.options = options;
		this.documents = docs;
		this.referenceFrame = referenceFrame;
		this.controler = controlable;
		this.filesToDelete = filesToDelete;
		this.auditInfo = auditInfo;
	}

	public void run() {
		try {
			// Only the first run loads the CdCopyDevice extension, turns off overwriting of
			// existing output, and obtains the tool; later runs reuse it.
			if (tmpTool == null) {
				ExtensionManager.instantiateAndLoadExtension(ICdDevice.class.getName(), CdCopyDevice.class.getName(), null);
				CdCopyDevice cdDevice = (CdCopyDevice) ExtensionManager.getMandatoryExtension(ICdDevice.class.getName(), ICdDevice.class);
				cdDevice.setOverwriteIfExists(false);
				tmpTool = CDTool.getCDTool();
			}

			// Two sub-models are taken from the composition with arguments 10 for deletion and 206
			// for generation; the monitor listens only to the parent model.
			BoundedRangeModelComposition boundedRangeModelComposition = new BoundedRangeModelComposition(progressModel);
			deleteProgressModel = boundedRangeModelComposition.getNewSubprogressModel(10);
			burnProgressModel = boundedRangeModelComposition.getNewSubprogressModel(206);

			// display a progress monitor
			progressMonitor = new ProgressMonitor(referenceFrame, Language.translate("Generate content") + " " + options.getMediaName() + "\n"
					+ Language.translate("This operation may last several minutes. Please wait..."), " ", progressModel.getMinimum(), progressModel.getMaximum());
			// Zero delays make the monitor appear at once instead of waiting to estimate the
			// duration.
			progressMonitor.setMillisToDecideToPopup(0);
			progressMonitor.setMillisToPopup(0);
			progressMonitor.setProgress(1);
			// Forwards every change of the parent model to the monitor, which is the only way
			// sub-model progress becomes visible.
			progressModel.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					progressMonitor.setProgress(progressModel.getValue());
				}

			});

			// init the session
			session = new Session("", options.getLayoutName(), options.getMediaName(), 1, options.getAnonymousInfo(), auditInfo);
			session.setStartNewThread(false);
			session.setLanguage(options.getMediaLanguage());
			// Tool properties: no test-device delay, output written to the destination path, and
			// no appended session.
			session.getProperties().setProperty("cdTestDeviceDelay", "0");
			session.getProperties().setProperty("cdTestDevicePath", options.getDestination().getAbsolutePath());
			session.getProperties().setProperty("cdTestDeviceAppendSession", "no");

			// the tool will notify this listener on events that happen.
			tmpTool.registerListener(this);
			// Session progress reaches burnProgressModel through stateChanged.
			session.getProgressModel().addChangeListener(this);

			// DocMM entries are wrapped in a new dm; any other entry is cast to dm, so an entry of
			// another type throws ClassCastException and ends in the general failure branch.
			for (Object obj : documents) {
				dm doc;
				if (obj instanceof DocMM) {
					doc = new dm((DocMM) obj);
				} else {
					doc = (dm) obj;
				}
				session.addDocument(doc);
			}

			// Deletion happens before generation, so generated content is not removed afterwards.
			if (!filesToDelete.isEmpty()) {
				progressMonitor.setNote(Language.translate("Delete files"));
				deleteFiles();
			}

			progressMonitor.setNote(Language.translate("Generate content") + " " + options.getMediaName());

			// treat the session
			tmpTool.treatSession(session);
			// onSessionFailed may have run during treatSession; turning its message into an
			// exception routes the run to the failure branch and skips the audit.
			if (!isSessionSucceeded) {
				throw new Exception(errorMessage);
			}
			boolean usbKey = isBurnOnUsbKey();
			// audit the export, one entry per study
			Map<ElMM.StudyIdentifier, List<DocMM>> docMMByStudyIdentifier = ((List<?>) documents).stream().filter(DocMM.class::isInstance).map(DocMM.class::cast)
					.collect(Collectors.groupingBy(DocMM::getUniqueStudyIdentifier));

			ClientSession currentSession = ClientSessionManager.getCurrentSession();
			// The grouping keeps only DocMM entries, so dm entries are not audited; one export
			// event is sent per study, built from the first document's first element, with each
			// document adding its series UID and id.
			for (ElMM.StudyIdentifier studyIdentifier : docMMByStudyIdentifier.keySet()) {
				// A failure while auditing one study is logged and the loop continues with the
				// next study.
				try {
					AuditorBuilder auditorBuilderEnd = AuditorBuilderHelper.generateExportBuilder(currentSession, (ElMM) docMMByStudyIdentifier.get(studyIdentifier).get(0)
							.getFirstElement(), options.getDestination().getAbsolutePath(), usbKey ? MediaTypeEnum.DCM_USB_DISK : MediaTypeEnum.DCM_CD)
							.withAuditorEventType(AuditorEventType.AUDIT_EXPORT);

					docMMByStudyIdentifier.get(studyIdentifier).forEach(element -> {
						try {
							auditorBuilderEnd.withSerieInstance(StringUtils.trim(((ElMM) element.getFirstElement()).getSeriesInstanceUID()), element.getId());
						} catch (AuditException e1) {
							LOGGER.error("Impossible to construct the audit element", e1);
						}
					});
					Auditor.audit(auditorBuilderEnd);
				} catch (Exception e) {
					LOGGER.error("Impossible to construct the audit element", e);
				}
			}

			if (controler != null) {
				if (usbKey)
					controler.setInfoLine(Language.translate("USB key created"), 1);
				else
					controler.setInfoLine(Language.translate("Burn CD succeeded"), 1);
			}
			if (progressMonitor != null) {
				if (usbKey)
					progressMonitor.setNote(Language.translate("USB key created"));
				else
					progressMonitor.setNote(Language.translate("Burn CD succeeded"));
			}

			if (usbKey) {
				// A return of 1 from the dialog opens the destination folder; a failure to open it
				// is only logged.
				if (LorratecDialog.dialog(Language.translate("Publish on USB Key"), Language.translate("The content of the USB key has been generated") + ".", Language.translate("OK"),
						Language.translate("Open directory"), referenceFrame, LorratecDialog.ICON_INFORMATION) == 1) {
					try {
						thisLorratecApplication.shellExecute(options.getDestination());
					} catch (Throwable t) {
						LOGGER.error(t.getMessage(), t);
					}
				}
			} else {
				if (LorratecDialog.dialog(
						Language.translate("Burn CD"),
						Language.translate("The content of the CD has been generated.") + "\n"
								+ Language.translate("Use now your CD burning software to burn the content of the directory:") + "\n" + options.getDestination().getAbsolutePath(),
						Language.translate("OK"), Language.translate("Open directory"), referenceFrame, LorratecDialog.ICON_INFORMATION) == 1) {
					try {
						thisLorratecApplication.shellExecute(options.getDestination());
					} catch (Throwable t) {
						LOGGER.error(t.getMessage(), t);
					}
				}
			}

		} catch (BurnCancelException e) {
			// Reached when checkIfCanceled throws from a callback and the exception leaves
			// treatSession, or from deleteFiles through stateChanged-driven progress.
			boolean usbKey = isBurnOnUsbKey();
			if (controler != null) {
				if (usbKey)
					controler.setInfoLine(Language.translate("USB key creation canceled"), 1);
				else
					controler.setInfoLine(Language.translate("Burn CD canceled"), 1);
			}
			if (progressMonitor != null) {
				if (usbKey)
					progressMonitor.setNote(Language.translate("USB key creation canceled"));
				else
					progressMonitor.setNote(Language.translate("Burn CD canceled"));
			}
		} catch (Throwable e) {
			// Any other error, including a reported session failure, shows an error dialog and
			// then updates the status line and the monitor note.
			boolean usbKey = isBurnOnUsbKey();
			if (usbKey)
				LorratecDialog.dialog(Language.translate("USB key creation problem"), Language.translate("Problem when preparing USB key") + ".\n" + Language.translate("See logs for more information"),
						Language.translate("OK"), null, referenceFrame, LorratecDialog.ICON_ERROR);
			else
				LorratecDialog.dialog(Language.translate("Burn CD problem"), Language.translate("Problem when burning the files") + ".\n" + Language.translate("See logs for more information"),
						Language.translate("OK"), null, referenceFrame, LorratecDialog.ICON_ERROR);

			LOGGER.error("Burn CD: Error while printing", e);
			if (controler != null) {
				if (usbKey)
					controler.setInfoLine(Language.translate("USB key creation failed"), 1);
				else
					controler.setInfoLine(Language.translate("Burn CD failed"), 1);
			}
			if (progressMonitor != null) {
				if (usbKey)
					progressMonitor.setNote(Language.translate("USB key creation failed"));
				else
					progressMonitor.setNote(Language.translate("Burn CD failed"));
			}

		} finally {
			// Unregistering matters because the tool is static; a stale listener would keep
			// receiving events from later runs. Setting progress to the maximum closes the Swing
			// monitor.
			tmpTool.unregisterListener(this);
			if (progressMonitor != null) {
				progressMonitor.setProgress(progressMonitor.getMaximum());
			}
		}
	}

	/**
	 * A DeleteDirException from FileUtilities propagates out of run's try and is handled as a
	 * failure.
	 */
	private void deleteFiles() throws FileUtilities.DeleteDirException {
		List<File> toDelete = buildFilesToDeleteList();
		int progress = 0;
		for (File file : toDelete) {
			// Progress is set before each deletion; with a maximum of 100 and four entries the
			// values are 0, 25, 50 and 75, then 100 after the loop. An empty list skips the loop,
			// so there is no division by zero.
			deleteProgressModel.setValue(progress++ * deleteProgressModel.getMaximum() / toDelete.size());
			// Entries already removed along with an earlier directory are neither file nor
			// directory and are skipped.
			if (file.isDirectory()) {
				FileUtilities.deleteDir(file.getAbsolutePath(), true, true);
			} else if (file.isFile()) {
				FileUtilities.deleteFileAndRetry(file, 100, 5);
			}
		}
		deleteProgressModel.setValue(deleteProgressModel.getMaximum());
	}

	/**
	 * Paths that are neither an existing file nor an existing directory are dropped.
	 */
	private List<File> buildFilesToDeleteList() {
		List<File> result = new ArrayList<File>();
		for (File file : filesToDelete) {
			if (file.isFile()) {
				result.add(file);
			} else if (file.isDirectory()) {
				FileUtilities.findAllFiles(file, result);
				// Each directory is appended after whatever findAllFiles adds for it, so those
				// entries are deleted before the directory itself.
				result.add(file);
			}
		}
		return result;

	}

	/**
	 * Answers whether the destination lies on a removable drive, according to the drive manager
	 * extension when it is a list manager.
	 */
	private boolean isBurnOnUsbKey() {
		if (burnOnUSBKey == null) {
			// Set to false before the lookup so a missing manager, an unknown drive or an
			// extension error is cached as false and not retried.
			burnOnUSBKey = false;
			try {
				IDriveManager driveManager = (IDriveManager) ExtensionManager.getMandatoryExtension(IDriveManager.class.getName(), IDriveManager.class);
				if (driveManager != null && driveManager instanceof IDriveListManager) {
					IDriveListManager driveListManager = (IDriveListManager) driveManager;
					DriveInfo driveInfo = driveListManager.computeDriveInfo(options.getDestination().getAbsolutePath());
					if (driveInfo != null && driveInfo.getType() == DriveInfo.DriveType.REMOVABLE_DRIVE) {
						burnOnUSBKey = true;
					}
				}
			} catch (ExtensionManager.ExtentionManagerException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		return burnOnUSBKey;
	}

	/**
	 * Unchecked, so it can be thrown from listener methods that declare no exceptions.
	 */
	protected static class BurnCancelException extends RuntimeException {
		public BurnCancelException() {
			super(Language.translate("Operation canceled"));
		}
	}

	/**
	 * Throws only when a monitor exists and the user pressed its cancel button; otherwise it
	 * returns without effect.
	 */
	protected void checkIfCanceled() {
		if (progressMonitor != null) {
			if (progressMonitor.isCanceled())
				throw new BurnCancelException();
		}
	}

	/**
	 * see IPublishToolListener listener
	 */
	public void onSessionCanceled(Session session) {
		// The tool is shared, so events are matched to this run's session by reference.
		if (session != this.session)
			return;
		if (progressMonitor != null) {
			boolean usbKey = isBurnOnUsbKey();
			if (usbKey)
				progressMonitor.setNote(Language.translate("USB key creation canceled"));
			else
				progressMonitor.setNote(Language.translate("Burn CD canceled"));
		}
		checkIfCanceled();
	}

	/**
	 * see IPublishToolListener listener
	 */
	public void onSessionCreated(Session session) {
		if (session != this.session)
			return;
		checkIfCanceled();
	}

	/**
	 * see IPublishToolListener listener
	 */
	public void onSessionFailed(Session session, boolean isTransient, String message) {
		if (session != this.session)
			return;
		// Only records the failure; run raises it after treatSession returns.
		this.errorMessage = message;
		this.isSessionSucceeded = false;
	}

	/**
	 * see IPublishToolListener listener
	 */
	public void onSessionStarted(Session session) {
		if (session != this.session)
			return;
		checkIfCanceled();
	}

	/**
	 * see IPublishToolListener listener
	 */
	public void onSessionStatusChanged(Session session, String status) {
		if (session != this.session)
			return;
		if (progressMonitor != null) {
			progressMonitor.setNote(status);
		}
		checkIfCanceled();
	}

	/**
	 * see IPublishToolListener listener
	 */
	public void onSessionSucceeded(Session session) {
	}

	/**
	 * see IPublishToolListener listener
	 */
	public void onSessionWarning(Session session, String message) {
		if (session != this.session)
			return;
		checkIfCanceled();
	}

	/**
	 * see IPublishToolListener listener
	 */
	public void onToolStatusChanged(int status, Vector data) {
	}

	/**
	 * see ChangeListener method
	 */
	public void stateChanged(ChangeEvent evt) {
		// Guards calls that arrive before run has created the session.
		if (session == null) {
			return;
		}
		// Copies the session's percentage into the generation sub-model, which moves the monitor
		// through the parent model, then checks for cancellation.
		this.burnProgressModel.setValue(this.session.getProgressModel().getPercentDone());
		checkIfCanceled();
	}

}
