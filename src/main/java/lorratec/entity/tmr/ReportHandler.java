/*
 * Handles report-status changes and full-report entry for a set of docs from the browser. The
 * public status entry point checks the status, then either asks to confirm a reset or shows a
 * ReportDialog, on the event thread directly or through invokeAndWait. A private overload reads
 * the dialog's values once it closes. A sending overload then queues an UpdateReportStatusCommand
 * and, when needed, an AddNoteCommand on the DM manager, and tells the ReportLinkInterface
 * extensions. Full-report entry widens a single doc to its study's network docs and reuses an open
 * dialog for the study through a shared static list; its callback sends the built report, then
 * sets the status and closes viewers later on the event thread.
 */
package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.ReportDoctor;
import lorratec.db.LorratecSQL;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.commands.UpdateReportStatusCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.fullReport.report.FullReportBuilder;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.momo.momo;
import lorratec.notes.Note;
import lorratec.notes.command.AddNoteCommand;
import lorratec.om.dm;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.om.label.LabelList;
import lorratec.om.pathology.PathologyInformation;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.winscribe.event.CancelReportEvent;

/**
 * Holds only static members, so the dialog list and the event producer below are shared by every
 * caller in the application.
 */
public final class ReportHandler {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Separate reporting-category logger, used for the status-change trace and for logReporting's
     * debug output.
     */
    private static final Logger REPORTING_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REPORTING);

    /**
     * Full-report dialogs that have been shown. doDocumentEnterFullReport adds each dialog before
     * showing it and searches this list by study, and only removeFullReportDialog drops entries. A
     * dialog that is never removed keeps matching its study and is refocused instead of a new one
     * being built.
     */
    private static List<ReportDialog> fullReportDialogList = new ArrayList<>();

    /**
     * Shared by viewerClosedNotifyThirdParty and getDefaultEventProducer, so listeners added
     * through the getter receive every CancelReportEvent fired here.
     */
    private static DefaultEventProducer defaultEventProducer = new DefaultEventProducer();

    /**
     * Print the list of docs for logging in the reporting log.
     * @param docMMs the list
     * @return the list to print
     */
    public static String getDocList(final List<DocMM> docMMs) {
        // Null and empty lists get fixed markers so the log line is still readable.
        if (docMMs == null) {
            return "null";
        } else if (docMMs.isEmpty()) {
            return "no docs";
        } else {
            StringBuilder result = new StringBuilder();
            // Only the first doc's name is printed, followed by the id of every doc in the list.
            result.append(docMMs.get(0).getName()).append(" (");
            for (DocMM doc : docMMs) {
                result.append(doc.getId()).append(",");
            }
            // Drops the trailing comma. For a first doc named A with ids 3 and 9, the builder
            // holds "A (3,9," and the result is "A (3,9)".
            return result.substring(0, result.length() - 1) + ")";
        }
    }

    /**
     * Set the report status to a given value. Depending on the preferences, a dialog will be shown and will allow to set
     * a report conclusion, doctor, labels etc. The report status will only be set if the user did not cancel the dialog
     * and if it is possible to change the report status for the given docs.
     *
     * @param status the new status
     * @param docMMs the docs to be updated
     * @param frame a reference frame - needed for the dialog
     * @param labelList the default label list
     * @param silent if this parameter is specified, then there won't be any confirmation message dialog before resetting
     *            the report status of a given set of docs
     * @param fromExitAndReport indicate if the method is called from "Exit and Report" operation.
     *
     * @return true if the report status can be set without problems, false otherwise
     */
    public static boolean doDocumentUpdateReportStatus(final int status,
                                                       final List<DocMM> docMMs,
                                                       final JFrame frame,
                                                       final LabelList labelList,
                                                       final boolean silent,
                                                       final boolean fromExitAndReport,
                                                       final BorneGUI bg,
                                                       boolean updateComment) {
        // Only statuses 1 through 7 are accepted; any other value, such as 0 or 8, throws before
        // any logging or dialog.
        if (   (status != 2)
            && (status != 3)
            && (status != 4)
            && (status != 1)
            && (status != 5)
            && (status != 7)
            && (status != 6)) {
            throw new IllegalArgumentException("status");
        }
        REPORTING_LOGGER.info("ReportHandler.doDocumentUpdateReportStatus: new status = "
                              + basicElHeader.getReportDisplayableValue(status)
                              + " for docs ["
                              + getDocList(docMMs)
                              + "]");
        // Status 1 takes the reset path. It skips the ReportDialog entirely and, unless silent,
        // first asks the user to confirm removing all report information.
        if (status == 1) {
            if ((silent)
                || (LorratecDialog.okCancelDialog(Language.translate("Reset report status"),
                                                 Language.translate("Remove all report information?"),
                                                 frame,
                                                 LorratecDialog.ICON_QUESTION))) {
                // Resets with an empty comment and no doctor, pathology or labels; the sending
                // overload allows a null doctor only for status 1.
                return doDocumentUpdateReportStatus(status, docMMs, null, "", null, null, null, silent, bg);
            } else {
                return false;
            }
        } else {
            // Stays false unless the no-dialog branch sends the update. The dialog branches either
            // return their own result or leave this false.
            boolean reportSuccessfullyUpdated = false;
            // shows the Report dialog to the user in order to get the information associated with the report
            ReportDialog dialog = ReportDialog.buildReportDialog(status, docMMs, fromExitAndReport,
                                                                 ReportDialog.MODE.REPORT_COMMENT);
            // The dialog is built before the age warning and before the preference is read, so a
            // null dialog aborts even the branch that never shows it.
            if (dialog == null) {
                return false;  // something went wrong
            }

            // A non-null message asks for confirmation first; cancelling it skips every branch
            // below and the method returns false.
            String warningMessageDocsTooOld = ReportDialog.computeWarningMessageBeforeChangingReport(docMMs, status);

            if ((warningMessageDocsTooOld == null)
                || ((warningMessageDocsTooOld != null)
                    && (LorratecDialog.okCancelDialog(Language.translate("Update report status"),
                                                     warningMessageDocsTooOld,
                                                     frame,
                                                     LorratecDialog.ICON_QUESTION)))) {
                // With the preference off, every status except 2 is sent straight away with the
                // default report doctor; status 2 always goes through the dialog.
                if ((!(thisLorratecApplication.getBooleanProperty("showReportAndExitDialog", true)))
                    && (status != 2)) {
                    DocMM doc = docMMs.get(0);
                    String reportComment = null;
                    ReportDoctor reportDoctor = ReportDoctorList.getInstance().getDefaultReportDoctor();
                    // The sending overload throws on a null doctor for any status other than 1, so
                    // a missing default doctor is reported to the user here instead.
                    if (reportDoctor == null) {
                        LorratecDialog.errorDialog(frame,
                                                  Language.translate("Warning"),
                                                  Language.translate("Impossible to set the report status because no report doctor is defined"));
                        return false;
                    }
                    // The existing comment of the first doc's first element is read here, but it
                    // is only passed on when updateComment is true.
                    if (doc != null) {
                        basicElHeader bel = doc.getFirstElement();
                        reportComment = bel.getReportComment();
                    }
                    reportSuccessfullyUpdated = doDocumentUpdateReportStatus(status,
                                                                             docMMs,
                                                                             null,
                                                                             (updateComment) ? reportComment : null,
                                                                             reportDoctor,
                                                                             null,
                                                                             null,
                                                                             silent,
                                                                             bg);
                } else {
                    // The dialog must be shown on the Swing event thread. From any other thread,
                    // invokeAndWait blocks until setVisible returns, and for a modal dialog that
                    // happens only after it closes.
                    try {
                        if (SwingUtilities.isEventDispatchThread()) {
                            dialog.resize();
                            dialog.setVisible(true);
                        } else {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    dialog.resize();
                                    dialog.setVisible(true);
                                }
                            });
                        }
                    } catch (InterruptedException | InvocationTargetException e) {
                        // Interruption or a failure inside the Runnable is only logged; execution
                        // still continues to the modal check.
                        LOGGER.error("", e);
                    }

                    // wait for dialog to be closed
                    if (dialog.isModal()) {
                        // For a modal dialog, setVisible has already returned after the dialog
                        // closed, so the entered values are applied now and the private overload's
                        // result is returned directly.
                        return doDocumentUpdateReportStatus(dialog, fromExitAndReport, status, docMMs, silent, frame, bg);
                    } else {
                        // A non-modal dialog returns control at once, so its values are applied
                        // from the callback when the dialog completes. This call then ends with
                        // false, because reportSuccessfullyUpdated is still false.
                        dialog.setCallbackMethod(dialog.new Callback() {
                            // Never assigned, so getErrorMessage always returns null for this
                            // callback.
                            private String errorMessage = null;

                            @Override
                            public void performCallbackOperation() {
                                doDocumentUpdateReportStatus(dialog, fromExitAndReport, status, docMMs, silent, frame, bg);
                            }

                            @Override
                            public String getErrorMessage() {
                                return errorMessage;
                            }
                        });
                        // Keeps the non-modal dialog above other windows while the caller carries
                        // on.
                        dialog.setAlwaysOnTop(true);
                    }
                }
            }
            // Only the no-dialog branch reaches here with true. The Exit and Report follow-up on
            // bg runs only for status 4 and above.
            if (reportSuccessfullyUpdated) {
                if (fromExitAndReport && status >= 4) {
                    bg.afterExitAndReport();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Applies the values entered in the report dialog once it has closed, records undo
     * information, and with "Exit and Report" closes the viewers for the docs. It returns false
     * when the dialog was cancelled, and true otherwise whether or not the update was sent.
     */
    private static boolean doDocumentUpdateReportStatus(ReportDialog dialog, boolean fromExitAndReport, int status,
                                                        List<DocMM> docMMs, boolean silent, JFrame frame, BorneGUI bg) {
        // In Exit and Report mode the current previewer is raised first, even when the dialog
        // turns out to be cancelled.
        if (fromExitAndReport) {
            if (PreviewFramesManager.getInstance().getCurrentPreviewer() != null) {
                PreviewFramesManager.getInstance().getCurrentPreviewer().toFront();
            }
        }
        // A cancel leaves the report untouched and also skips closing the viewers below.
        if (dialog.getResultCode() == ReportDialog.RESULT_CANCEL) {
            return false;
        }
        boolean reportSuccessfullyUpdated = false;
        // The same test as the caller's branch. With the preference off and a status other than 2,
        // nothing is sent here and only the Exit and Report closing runs.
        if ((thisLorratecApplication.getBooleanProperty("showReportAndExitDialog", true))
            || (status == 2)) {
            List<DocMM> allDocsWithSameAN = docMMs;

            String comment = dialog.getComment();

            // Sends with the dialog's comment, doctor, pathology and labels, and with no
            // additional non-network docs.
            reportSuccessfullyUpdated = doDocumentUpdateReportStatus(status,
                                                                     allDocsWithSameAN,
                                                                     null,
                                                                     comment,
                                                                     dialog.getDoctor(),
                                                                     dialog.getPathology(),
                                                                     dialog.getLabelList(),
                                                                     silent,
                                                                     bg);
            // Undo information is recorded only when the first doc's first element is an ElMM.
            ElMM elmm = null;
            if ((!docMMs.isEmpty())
                && (docMMs.get(0) != null)
                && (docMMs.get(0).getFirstElement() instanceof ElMM)) {
                elmm = (ElMM) docMMs.get(0).getFirstElement();
            }
            if (elmm != null) {
                // The recorded info always carries status 4 and the current user, whatever status
                // was requested.
                UpdateReportStatusInfo info = new UpdateReportStatusInfo(elmm.getPatient(),
                                                                         elmm.getExamIndex(),
                                                                         elmm.getAcquisitionDate(),
                                                                         elmm.getStudyInstanceUID(),
                                                                         thisLorratecApplication.getUserIdentification(),
                                                                         4,
                                                                         null,
                                                                         null,
                                                                         null);
                // remember the report status change so that it can be undone
                DMManager.getBrowserDMManager().updateReportStatusInfo(thisLorratecApplication.getUserIdentification(), elmm, info);

                // The sending overload returns false only when the docs are not all network docs.
                // In that case a non-empty comment may still be queued as a note here.
                if ((!reportSuccessfullyUpdated) && (!StringUtils.isEmpty(comment))) {
                    // The note is added for status 2, or for status 4 when checkCommentExisted
                    // approves it against the study's current notes. When the update was queued,
                    // the sending overload has already handled the note for the same comment.
                    if ((status == 2) || (status == 4 && dialog.checkCommentExisted(elmm.getNotes()))) {
                        // Uses the browser-wide manager rather than bg's manager, and skips the
                        // note when there is no such manager.
                        DMManager manager = DMManager.getBrowserDMManager();
                        if (manager != null) {
                            UserInstance user = thisLorratecApplication.getCurrentUserInstance();
                            Note note = new Note(user.getId(), user.getLogin(), comment);
                            final ElMM.StudyIdentifier studyIdentifier = elmm.getStudyIdentifier();
                            manager.setCommand(new AddNoteCommand(note, studyIdentifier, thisLorratecApplication.getReferenceFrame()), CommandPriority.PRIORITY_NORMAL);
                        }
                    }
                }
            }
        }
        // The follow-up on bg runs only when the send succeeded and the status is 4 or above.
        if (reportSuccessfullyUpdated) {
            if ((fromExitAndReport) && (status >= 4)) {
                bg.afterExitAndReport();
            }
        }
        //If dialog is closed and "Report and exit" event was invoked
        if (fromExitAndReport) {
            // Viewers close whenever the dialog was confirmed in Exit and Report mode, even if
            // sending failed. The status is passed on so that status 4 also records the follow-up
            // status info.
            closeViewersAndPreviewersAfterReportDone(docMMs, status);
        }
        // True only means the dialog was not cancelled; it does not mean the update was sent.
        return true;
    }

    /**
     * Sends the report status update for the given docs, adds the comment as a note if needed and notifies the
     * report link extensions.
     *
     * @return false if the docs are not all network docs, true otherwise
     */
    public static boolean doDocumentUpdateReportStatus(final int status,
                                                       final List<DocMM> docMMs,
                                                       final List<DocMM> additionalNonNetworkDocMMs,
                                                       final String comment,
                                                       final ReportDoctor doctor,
                                                       final PathologyInformation pathology,
                                                       final LabelList labels,
                                                       final boolean silent,
                                                       final BorneGUI bg) {
        LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REPORTING).debug("Update report status to {} for docs {}", status, DocMMHelper.getListOfDocIds(docMMs));
        // set the report status of the given docs
        if ((status != 1) && (doctor == null)) {
            // Every status except 1 needs a doctor. This is checked before docMMs, so a null list
            // together with a null doctor reports the doctor.
            throw new IllegalArgumentException("doctor is null");
        }
        if (docMMs == null) {
            throw new IllegalArgumentException("docMMs is null");
        }
        // Any doc that bg does not treat as a network doc aborts the whole update. With silent set
        // the user sees nothing, and only the false result shows the failure.
        if (!(bg.getIfTheyAllAreNetworkDocs(docMMs))) {
            if (!(silent)) {
                LorratecDialog.dialog(Language.translate("Report status"),
                                     Language.translate("Only the report status of 'network' documents can be changed.")
                                     + "\n"
                                     + Language.translate("Connect first to the server"),
                                     Language.translate("OK"),
                                     null,
                                     thisLorratecApplication.getReferenceFrame(),
                                     LorratecDialog.ICON_INFORMATION);
            }
            return false;
        }

        // Copies the list so the extra docs, such as a newly built full-report doc, can be
        // appended without changing the caller's list; only docMMs were checked as network docs.
        final Vector<DocMM> allDocsToUpdate = new Vector<>(docMMs);
        if (additionalNonNetworkDocMMs != null) {
            allDocsToUpdate.addAll(additionalNonNetworkDocMMs);
        }

        // The update is queued on bg's DM manager, not run here, so a later true result means
        // queued, not completed.
        bg.getDMManager()
          .setCommand(new UpdateReportStatusCommand(allDocsToUpdate, 
                                                    status,
                                                    comment,
                                                    doctor,
                                                    pathology,
                                                    labels,
                                                    silent), CommandPriority.PRIORITY_NORMAL);
        // A note is queued only if no existing note on the first doc's first element equals the
        // trimmed comment, ignoring case. For example, an existing note "Normal" suppresses the
        // comment " normal ". The note itself keeps the untrimmed comment.
        if (!StringUtils.isEmpty(comment)) {
            List<Note> notes = docMMs.get(0).getFirstElement().getNotes();
            if (notes.stream().noneMatch(note -> note.getContent().equalsIgnoreCase(comment.trim()))) {
                UserInstance user = thisLorratecApplication.getCurrentUserInstance();
                Note note = new Note(user.getId(), user.getLogin(), comment);
                // The note is attached to the study identifier of the first doc only.
                final ElMM.StudyIdentifier studyIdentifier = docMMs.get(0).getUniqueStudyIdentifier();
                bg.getDMManager().setCommand(new AddNoteCommand(note, studyIdentifier, thisLorratecApplication.getReferenceFrame()), CommandPriority.PRIORITY_NORMAL);
            }
        }

        try {
            // Every extension registered under this interface name is told about the change. The
            // status picks the request: 3 opens, 4 and above close, 1 cancels and 2 assigns.
            List<Extension> ext = ExtensionManager.getExtension("lorratec.entity.tmr.ReportLinkInterface");
            for (Extension anExt : ext) {
                if (anExt instanceof ReportLinkInterface) {
                    if (status == 3) {
                        ((ReportLinkInterface) anExt).requestToOpenFromTM(allDocsToUpdate, status, comment, doctor);
                    } else if (status >= 4) {
                        ((ReportLinkInterface) anExt).requestToCloseFromTM(allDocsToUpdate, status, comment, doctor);
                    } else if (status == 1) {
                        ((ReportLinkInterface) anExt).requestToCancelFromTM(allDocsToUpdate, status, comment, doctor);
                    } else if (status == 2) {
                        ((ReportLinkInterface) anExt).requestToAssignFromTM(allDocsToUpdate, status, comment, doctor);
                    } else {
                        // Any other status ends the loop early with true, so later extensions are
                        // not told.
                        return true;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // An extension failure is only logged and does not change the result, since the status
            // command is already queued.
            LOGGER.error("", e);
            return true;
        }
    }

    /**
     * Shows the dialog corresponding to the enter full report operations.
     * @param fromExitAndReport indicate if the method is called from "Exit and Report" operation
     * @return false if something went wrong, true otherwise
     */
    public static boolean doDocumentEnterFullReport(List<DocMM> docMMs, final JFrame frame, final LabelList labelList,
                                                    final boolean fromExitAndReport, final BorneGUI bg) {
        // Null or empty input returns false without showing any dialog.
        if ((docMMs != null) && (!docMMs.isEmpty())) {
            String warningMessageMultipleStudies = ReportDialog.computeWarningMessageIfMultipleStudies(docMMs);
            // Docs from several studies show an error but return true, so callers treat the
            // request as handled rather than failed.
            if (warningMessageMultipleStudies != null) {
                LorratecDialog.errorDialog(frame,
                                          Language.translate("Too much studies"),
                                          warningMessageMultipleStudies);
                return true;
            } else if (docMMs.size() == 1) {
                //here the selected doc is forwarded
                //we have to check if some other images
                //belong to the same study
                Vector<DocMM> allDocsWithSameANForThisPatient = getAllDocsWithSameANandSamePatient(docMMs.get(0), bg);

                // Null means bg found no docs from the same study; empty means none matched both
                // the patient and the network test. Both cases show the network-only message.
                if ((allDocsWithSameANForThisPatient == null) || (allDocsWithSameANForThisPatient.isEmpty())) {
                    LorratecDialog.dialog(Language.translate("Report status"),
                                         Language.translate("Only the report status of 'network' documents can be changed.")
                                         + "\n"
                                         + Language.translate("Connect first to the server"),
                                         Language.translate("OK"),
                                         null,
                                         thisLorratecApplication.getReferenceFrame(),
                                         LorratecDialog.ICON_INFORMATION);

                    return false;
                }

                // A single selected doc is widened to all network docs of its study and patient;
                // several selected docs are used as given.
                docMMs = allDocsWithSameANForThisPatient;
            }
            ElMM.StudyIdentifier studyIdentifier = DocMMHelper.getUniqueStudyIdentifier(docMMs);
            ReportDialog currentlyOpenedDialog = null;
            // An open full-report dialog for the same study is reused: it is brought back to
            // focus, and no age check or new dialog follows.
            for (ReportDialog dialog : fullReportDialogList) {
                if (studyIdentifier.equals(dialog.getUniqueAccessionNumber())) {
                    currentlyOpenedDialog = dialog;
                    break;
                }
            }
            if (currentlyOpenedDialog != null) {
                currentlyOpenedDialog.backToFocus();
            } else {
                //dialog associated with current AN doesn't exist
                //check if select report stastut for img docs we can/ not change
                if (!checkIfReportStatusUpdatable(docMMs)) {
                    // The server refused because the study is too old or the status is illegal, so
                    // no full-report dialog is built.
                    LorratecDialog.dialog(Language.translate("Permission denied"),
                                         Language.translate("The study is too old and can only be modified by an administrator."),
                                         Language.translate("OK"),
                                         null,
                                         frame,
                                         LorratecDialog.ICON_ERROR);
                    return false;
                }
                // Full reports always target status 4.
                final ReportDialog dialog = ReportDialog.buildReportDialog(4,
                                                                           docMMs, false, ReportDialog.MODE.FULL_REPORT);
                // A final copy, so the anonymous callback can capture the possibly widened list.
                final List<DocMM> finalDocMMs = docMMs;
                if (dialog == null) {
                    return false;  // something went wrong
                } else {
                    dialog.setCallbackMethod(dialog.new Callback() {
                        private String errorMessage = null;

                        @Override
                        public void performCallbackOperation() {
                            // The handler returns null on cancel or success and an error text
                            // otherwise; that value is kept for getErrorMessage.
                            errorMessage = internalHandleFullReportDialog(callerDialog, finalDocMMs, fromExitAndReport, bg);
                        }

                        @Override
                        public String getErrorMessage() {
                            return errorMessage;
                        }
                    });

                }
                // The age warning is asked only after the callback is attached. If the user
                // cancels it, the dialog is never shown or listed, yet the method still returns
                // true.
                String warningMessageDocsTooOld = ReportDialog.computeWarningMessageBeforeChangingReport(docMMs, 4);
                if (warningMessageDocsTooOld == null || (warningMessageDocsTooOld != null && (LorratecDialog.okCancelDialog(Language.translate("Update report status"),
                                                                                                                           warningMessageDocsTooOld,
                                                                                                                           frame,
                                                                                                                           LorratecDialog.ICON_QUESTION)))) {

                    try {
                        // Listed before it is shown, so a second request for the same study finds
                        // it. removeFullReportDialog has to be called before a new dialog can open
                        // for that study.
                        fullReportDialogList.add(dialog);
                        if (SwingUtilities.isEventDispatchThread()) {
                            dialog.resize();
                            dialog.setVisible(true);
                        } else {
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    dialog.resize();
                                    dialog.setVisible(true);
                                }
                            });
                        }
                    } catch (InterruptedException | InvocationTargetException e) {
                        LOGGER.error("", e);
                    }
                }
            }

            // True covers the shown, refocused and warning-cancelled cases alike.
            return true;
        }
        return false;
    }

    /**
     * Returns null when bg reports no docs from the same study. Otherwise it returns the docs that
     * share the given doc's patient and that bg counts as network docs, which may be none.
     */
    private static Vector<DocMM> getAllDocsWithSameANandSamePatient(DocMM doc, final BorneGUI bg) {
        List<DocMM> allDocsWithSameAN = bg.getAllDocsFromSameStudyAs(doc);

        Vector<DocMM> allDocsWithSameANForThisPatient = null;
        if (!allDocsWithSameAN.isEmpty()) {
            final Patient originalPatient = doc.getUniquePatient();
            allDocsWithSameANForThisPatient = VectorUtilities.collect(allDocsWithSameAN, new Condition<DocMM>() {
                public boolean test(DocMM object) {
                    return originalPatient.equals(object.getUniquePatient()) && (bg.isNetworkDocument(object));
                }
            });
        }
        return allDocsWithSameANForThisPatient;
    }

    /**
     * Asks the server through momo whether the first non-SR element's study may take status 4.
     * True is returned when there is no such element, no momo, a connection error or a remote
     * failure.
     */
    private static boolean checkIfReportStatusUpdatable(List<DocMM> docMMs) {
        ElMM elmm = DocMMHelper.getFirstElmmNotHavingThisModality(docMMs, "SR");

        if (elmm != null) {
            UpdateReportStatusInfo info = new UpdateReportStatusInfo(elmm.getPatient(),
                                                                     elmm.getExamIndex(),
                                                                     elmm.getAcquisitionDate(),
                                                                     elmm.getStudyInstanceUID(),
                                                                     thisLorratecApplication.getUserIdentification(),
                                                                     4,
                                                                     null,
                                                                     null,
                                                                     null);
            //check the report status only if exist connection
            momo m = DMManager.getBrowserDMManager().getMomo();
            if (m != null && !m.isConnectionError()) {
                try {
                    // Refusal is signalled only by an exception; a normal return means the status
                    // can be updated.
                    m.checkIfReportStatusUpdatable(info);
                } catch (RemoteException e) {
                    // only logged, the report status is then considered updatable
                    LOGGER.error("ReportHandler.checkIfReportStatusUpdatable: Impossible to determine if report status updatable: "
                                 + e);
                } catch (LorratecSQL.DocumentTooOldException e) {
                    LOGGER.error("ReportHandler.checkIfReportStatusUpdatable: report status not updatable (document too old)"
                                 + " for doc ("
                                 + elmm
                                 + "):"
                                 + e);
                    // A study that is too old and an illegal report status are the only outcomes
                    // that block the full report.
                    return false;
                } catch (LorratecSQL.IllegalReportStatusException e) {
                    LOGGER.error("ReportHandler.checkIfReportStatusUpdatable: report status not updatable (illegal report"
                                 + " status) for doc ("
                                 + elmm
                                 + "):"
                                 + e);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Handles full report dialog actions and determines if an error occurred.
     *
     * @param dialog the full report dialog
     * @return the error message, or null if no error occurred
     */
    private static String internalHandleFullReportDialog(ReportDialog dialog, List<DocMM> docMMs,
                                                         boolean fromExitAndReport, BorneGUI bg) {
        // As in the status overload, the previewer is raised first in Exit and Report mode.
        if (fromExitAndReport) {
            if (PreviewFramesManager.getInstance().getCurrentPreviewer() != null) {
                PreviewFramesManager.getInstance().getCurrentPreviewer().toFront();
            }
        }
        // On cancel the previewer is raised a second time and null is returned, so no error is
        // reported for the dialog.
        if (dialog.getResultCode() == ReportDialog.RESULT_CANCEL) {
            if (fromExitAndReport) {
                //If dialog is closed and the previewer is not closed
                if (PreviewFramesManager.getInstance().getCurrentPreviewer() != null) {
                    PreviewFramesManager.getInstance().getCurrentPreviewer().toFront();
                }
            }
            return null; // nothing to do in that case, the user cancelled the dialog
        } else {
            // Builds a new report doc from the dialog's text, doctor and labels for the study's
            // docs.
            FullReportBuilder reportBuilder = new FullReportBuilder(dialog.getReportText(),
                                                                    docMMs,
                                                                    dialog.getDoctor(),
                                                                    dialog.getLabelList());

            DocMM createdDocMM = reportBuilder.createFullReportBundle();

            // send the created report doc
            boolean transferSuccess = false;
            try {
                // The new doc is sent before any status change. An exception or a false result
                // returns the same translated error, leaves the status untouched and does not
                // close the dialog here.
                transferSuccess = bg.getDMManager().send(new dm(createdDocMM));
            } catch (momo.momoNonRetryableException nre) {
                LOGGER.error("ReportHandler.internalHandleFullReportDialog", nre);
                return (Language.translate("Impossible to send the report to the server"));
            } catch (Exception e) {
                LOGGER.error("ReportHandler.internalHandleFullReportDialog", e);
                return (Language.translate("Impossible to send the report to the server"));
            }
            if (!transferSuccess) {
                return (Language.translate("Impossible to send the report to the server"));
            }
            // A conclusion taken from the built report wins; the dialog's comment is used only
            // when the builder returns null.
            String conclusion = reportBuilder.getReportConclusion();
            if (conclusion == null) {
                conclusion = dialog.getComment();
            }
            boolean reportDone = false;
            Vector<DocMM> additionalDocs = new Vector<>();
            additionalDocs.add(createdDocMM);
            // Stays -1 unless an ElMM is found; it then becomes 4 for the undo info.
            int newStatus = -1;
            // The created doc is passed as an extra doc, so it gets the same status without being
            // checked as a network doc. The call is never silent.
            reportDone = doDocumentUpdateReportStatus(4,
                                                      docMMs,
                                                      additionalDocs,
                                                      conclusion,
                                                      dialog.getDoctor(),
                                                      dialog.getPathology(),
                                                      dialog.getLabelList(),
                                                      false, bg);
            ElMM elmm = null;
            if (!docMMs.isEmpty()
                && (docMMs.get(0) != null)
                && (docMMs.get(0).getFirstElement() instanceof ElMM)) {
                elmm = (ElMM) docMMs.get(0).getFirstElement();
            }
            if (elmm != null) {
                newStatus = 4;
                UpdateReportStatusInfo info = new UpdateReportStatusInfo(elmm.getPatient(),
                                                                         elmm.getExamIndex(),
                                                                         elmm.getAcquisitionDate(),
                                                                         elmm.getStudyInstanceUID(),
                                                                         thisLorratecApplication.getUserIdentification(),
                                                                         newStatus,
                                                                         null,
                                                                         null,
                                                                         null);
                // Unlike in the status overload, the browser manager is checked for null here.
                if (DMManager.getBrowserDMManager() != null) {
                    DMManager.getBrowserDMManager().updateReportStatusInfo(thisLorratecApplication.getUserIdentification(), elmm, info);
                }
            }

            // Unlike in the status path, the follow-up on bg runs after any successful send,
            // whether or not the dialog came from Exit and Report.
            if (reportDone) {
                bg.afterExitAndReport();
            }
            dialog.closeDialog();
            // Viewers always close after a sent report. The one-argument form is used, so no
            // follow-up info with status 8 is recorded.
            closeViewersAndPreviewersAfterReportDone(docMMs);
        }
        return null;
    }

    /**
     * Close the viewers and previewers for a given set of docs.
     * @param docMms the docs whose viewers and previewers are closed
     */
    public static void closeViewersAndPreviewersAfterReportDone(final List<DocMM> docMms) {
        closeViewersAndPreviewersAfterReportDone(docMms, -1); // -1 means no report status update
    }

    /**
     * The work runs later on the event thread, so this method returns before any viewer closes,
     * and docMms is read only when the Runnable runs.
     */
    public static void closeViewersAndPreviewersAfterReportDone(final List<DocMM> docMms, final int newStatus) {
        // close every viewer for the given patient
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ElMM elmm = null;
                if (!docMms.isEmpty()) {
                    if ((docMms.get(0) != null)
                        && (docMms.get(0).getFirstElement() instanceof ElMM)) {
                        elmm = (ElMM) docMms.get(0).getFirstElement();

                        // Only status 4 records a follow-up info carrying status 8 before the
                        // viewers close.
                        if (newStatus == 4) {
                            DMManager dm = DMManager.getBrowserDMManager();
                            if (dm != null) {
                                UpdateReportStatusInfo ursi = new UpdateReportStatusInfo();
                                ursi.setStatus(8);
                                dm.updateReportStatusInfo(thisLorratecApplication.getUserIdentification(), elmm, ursi);
                            }
                        }
                    }
                    // Viewers close for the first doc's patient even when its first element is not
                    // an ElMM.
                    ViewerManager.closeViewersForPatient(true, docMms.get(0).getUniquePatient());
                }
                // Previewers holding any of these docs are removed, even when the list is empty.
                PreviewFramesManager.getInstance().removePreviewersContainsTheseDocuments(docMms);
                // Keyboard focus goes back to the browser search only when the reference browser
                // is a BorneGUI.
                if (ViewerManager.getReferenceBrowser() instanceof lorratec.entity.tmr.BorneGUI) {
                    ((BorneGUI) ViewerManager.getReferenceBrowser()).getSearchGui().requestLorratecFocus();
                }
                //clear undo info
                DMManager.getBrowserDMManager().clearReportStatusUndoInfo(elmm);
                //manage the report and print in the filmer window
                if (FilmerWindow.isFilmerOpen()) {
                    // An open filmer window is told about the report-and-exit event last, after
                    // the undo info is cleared.
                    FilmerWindow.getOpenInstance().manageReportAndExitEvent();
                }
            }
        });
    }

    /**
     * Drops the dialog from the open list, so the next doDocumentEnterFullReport for its study
     * builds a new dialog instead of refocusing this one.
     */
    public static void removeFullReportDialog(ReportDialog dialog) {
        fullReportDialogList.remove(dialog);
    }

    public static void logReporting(String message) {
        // The check means the inline stack trace is only built when debug level is enabled for the
        // reporting logger.
        if (REPORTING_LOGGER.isDebugEnabled()) {
            REPORTING_LOGGER.debug(message + " - " + StringUtilities.getInlineStackTrace());
        }
    }

    /**
     * @param viewer the viewer that was closed
     */
    public static void viewerClosedNotifyThirdParty(ImageSliceViewer viewer) {
        // Every listener on the shared producer receives a CancelReportEvent that carries the
        // closed viewer.
        defaultEventProducer.fireEvent(new CancelReportEvent(viewer));
    }

    /**
     * Return the producer of CancelReportEvent to which we can add listener if we want to be notified of a canceled report.
     *
     * @return the producer of CancelReportEvent
     */
    public static DefaultEventProducer getDefaultEventProducer() {
        return defaultEventProducer;
    }
}
