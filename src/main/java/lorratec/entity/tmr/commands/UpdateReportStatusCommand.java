/*
 * Changes the report status of a set of documents on the server one study at a time, then adds any
 * missing labels to them. performCommand groups the documents by study and sends one status update
 * per study through performOneUpdateStatus. When the server says a study is already being
 * reported, it asks the user whether to take over or abort. The helper passes that outcome back
 * through the transient fields already_busy and current_ursi, which performCommand reads right
 * after each call. The silent flag hides every dialog and progress update, and also decides
 * whether a processed update is queued in or removed from the DMManager's auto report status list.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.ElMM;
import lorratec.db.ReportDoctor;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.ReportHandler;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.Message;
import lorratec.om.Viewer;
import lorratec.om.label.AddAndRemoveLabelCommand;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.pathology.PathologyInformation;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.service.interfaces.CheckUpdateReportResultMessage;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

public class UpdateReportStatusCommand extends DMManagerCommand 
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger REPORTING_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_REPORTING);

    // Key used to retrieve the check report status to do or not before update
    public static final String CHECK_BEFORE_UPDATE_REPORT_STATUS = "check.report.status.before.update";

    /**
     * Target status. The constructor accepts only the values 1 to 8. It also picks the closing
     * message: 1, 2 and 3 each have their own text, and every other value reads as report done.
     */
    private int status = 0;
    private String comment = null;
    private ReportDoctor doctor = null;
    private List<DocMM> docs = null;
    /**
     * When true, no dialog, progress or info line is shown. A processed update is then queued for
     * automatic handling instead of being removed from that list.
     */
    private boolean silent = false;
    /**
     * Labels each document should end up with; null means there is no label phase.
     */
    private final LabelList labelList;
    private PathologyInformation pathology;

    public UpdateReportStatusCommand(final List<DocMM> docs, final int status, final String comment, final ReportDoctor doctor, final PathologyInformation pathology, final LabelList labelList, 
                                     final boolean silent) 
    {
        super(null);
        // The accepted values are exactly 1 to 8, so an input such as 0 or 9 throws before any
        // field is set.
        if (status != 1 && status != 2 &&
            status != 3 && status != 4 && status != 5
            && status != 7 && status != 6 && status != 8) 
        {
            throw new IllegalArgumentException("status");
        }
        this.docs = docs;
        this.comment = comment;
        this.doctor = doctor;
        this.status = status;
        this.silent = silent;
        this.labelList = labelList;
        this.pathology = pathology;
        if (REPORTING_LOGGER.isDebugEnabled()) 
        {
            REPORTING_LOGGER.debug("{}: New URSC(docs = {}, new status = {}, doc status = {}, doctor = {}, silent = {}) ==> {}", Thread.currentThread().getName(),
                  DocMMHelper.getListOfDocIds(docs), status, docs.stream().map(doc -> doc.getFirstElement().getReportStatus()).collect(Collectors.toList()), doctor, silent,
                  StringUtilities.getInlineStackTrace());
        }
    }

    public void performCommand(DMManager dm) 
    {
        if (REPORTING_LOGGER.isDebugEnabled()) 
        {
            REPORTING_LOGGER.debug("{}: URSC.performCommand(docs = {}, status = {}, doctor = {}, silent = {}) ==> {}", Thread.currentThread().getName(), DocMMHelper.getListOfDocIds(docs),
                status, doctor, silent, StringUtilities.getInlineStackTrace());
        }
        boolean succeeded = false;
        try 
        {
            // Each inner list holds the headers of one study; only the first header of a list is
            // later sent to the server.
            List<List<basicElHeader>> studies = basicElHeader.classifyAccordingToStudy(docs);
            List<AddAndRemoveLabelCommand> updateLabelsInfos = computeUpdateLabelsInfos();

            int studiesCount = studies.size();
            // One step per study plus one per label command. For example, 3 studies and 1 label
            // command give 4 steps, and the bar shows 25, 50, 75 and then 100. The division only
            // runs after counter has been increased, so steps is at least 1 there.
            int steps = studiesCount + updateLabelsInfos.size();
            if (!silent) 
            {
                dm.setControlerProgress(0, 1);
            }

            int counter = 0;
            for (List<basicElHeader> studyDocs : studies) 
            {
                // An empty study is skipped without advancing counter, but it still counts in
                // steps.
                if (studyDocs.isEmpty()) 
                {
                    continue;
                }
                
                counter++;
                performOneUpdateStatus(dm, studyDocs);
                
                // already_busy is cleared as soon as it is read, so only the study that set it
                // asks the user.
                if (already_busy) 
                {
                    already_busy = false;
                    JFrame frame = thisLorratecApplication.getReferenceFrame();
                    // The dialog is placed over the first viewer showing the first document if one
                    // exists, and otherwise over the application's reference frame.
                    Viewer v = ViewerManager.getFirstViewer(docs.get(0).getId());
                    if (v != null) 
                    {
                        frame = v;
                    }
                    int result = LorratecDialog.dialog(
                                    Language.translate("Report already in progress"),
                                    ReportAlreadyInProgressText(current_ursi),
                                    Language.translate("Start reporting"),
                                    Language.translate("Abort reporting"), frame, LorratecDialog.ICON_ERROR);
                    // Any result other than 0 is treated as abort.
                    if (result != 0) 
                    {// abort
                        basicElHeader header = studyDocs.get(0);
                        ElMM el = (ElMM) header;
                      
                        // The abort, with status 8 and no user, is queued in the browser
                        // DMManager's list rather than in dm's.
                        DMManager.getBrowserDMManager().autoUpdateReportStatusList.addAutoReportStatus(
                                        null, 
                                        el, 
                                        // abort the report for this study
                                        new UpdateReportStatusInfo(el.getPatient(), 
                                                        el.getExamIndex(), 
                                                        el.getAcquisitionDate(),
                                                        el.getStudyInstanceUID(), 
                                                        null,
                                                        8,
                                                        null,
                                                        null,
                                                        null));
                        // Leaving here skips the remaining studies, the label phase, the progress
                        // reset and the failure message below.
                        return;
                    } 
                    else 
                    {// start report
                        // Sent again with the report status check turned off, so the server is not
                        // asked again about the report already in progress and the update is
                        // forced.
                        performOneUpdateStatus(dm, studyDocs, false);
                    }
                }
                // update progress bar
                if (!silent) 
                {
                    dm.setControlerProgress(100 * counter / steps, 1);
                }
            }

            if (!silent) 
            {
                dm.setControlerInfoLine(Language.translate("Update the labels"), 1);
            }
            // Labels are only added after every study's status has been handled, and each command
            // already carries the documents it applies to.
            for (AddAndRemoveLabelCommand updateLabelsCmd : updateLabelsInfos) {
                counter++;
                // Forced silent so that each label command shows no UI of its own while this
                // command drives the progress bar.
                updateLabelsCmd.setSilent(true);
                updateLabelsCmd.performCommand(dm);
                // update progress bar
                if (!silent) 
                {
                    dm.setControlerProgress(100 * counter / steps, 1);
                }
            }

            String msg;
            switch (status) 
            {
                case 1:
                    msg = Language.translate("No report status");
                    break;
                case 2:
                    // Status 2 is the only case that reads doctor here, so it needs a non-null
                    // doctor.
                    msg = Language.translate("Study assigned to") + " " + doctor.getName();
                    break;
                case 3:
                    msg = Language.translate("Report started");
                    break;
                default:
                    msg = Language.translate("Report done");
            }

            if (!silent) dm.setControlerInfoLine(msg, 1);
            succeeded = true;//everything went fine so the report status has been set on all docs
        } 
        catch (LorratecSQL.DocumentTooOldException dtoe) 
        {
            LOGGER.error("Permission denied: " + dtoe.getMessage(), dtoe);
            if (!silent) 
            {
                LorratecDialog.dialog(Language.translate("Permission denied"),
                             Language.translate("The study is too old and can only be modified by an administrator."),
                             Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
            }
        } 
        catch (LorratecSQL.IllegalReportStatusException e) 
        {
            // The message shows both the study's old status and the rejected new status as
            // readable report status names.
            String format = Language.translate("The report status of the study is ''{0}'' and cannot be changed to ''{1}''.")
                    + "\n" + Language.translate("This can only be modified by an administrator.");
            String text = StringUtilities.formatMessage(format, new Object[]  
                {basicElHeader.getReportStatusString(e.oldStatus), basicElHeader.getReportStatusString(e.newStatus)});
            LOGGER.error("Permission denied: " + e.getMessage() + FileUtilities.lineSeparator + text , e);
            if (!silent) 
            {
                LorratecDialog.dialog(Language.translate("Permission denied"), text, Language.translate("OK"), 
                                     null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
            }
        } 
        catch (RemoteException e) 
        {
            LOGGER.error("Connection failed: " + e.getMessage(), e);
            if (!silent) 
            {
                LorratecDialog.dialog(Language.translate("Connection failed"), 
                                     Language.translate("Impossible to connect the TM-Server.") + "\n" + e.getMessage(),
                                     Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
            }
        } 
        catch (Throwable t) 
        {
            LOGGER.error("Unexpected exception: " + t.getMessage(), t);
            if (!silent) 
            {
                LorratecDialog.dialog(Language.translate("Unexpected error"), 
                                     Language.translate("Unexpected error during connection with the server.") + "\n" + Language.translate("Please retry later"),
                                     Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_ERROR);
            }
        }
        // reset progress bar
        if (!silent) 
        {
            dm.setControlerProgress(-1, 1);
        }
        // Set after any handled failure. The text follows the requested status: assignment for 2,
        // start of report for 3, and a generic failure for every other value.
        if (!succeeded) 
        {
            String msg;
            switch (status) 
            {
                case 2:
                    msg = Language.translate("Study assignation FAILED");
                    break;
                case 3:
                    msg = Language.translate("Start of report FAILED");
                    break;
                default:
                    msg = Language.translate("Report FAILED");
            }
            if (!silent) dm.setControlerInfoLine(msg, 1);
        }
    }

    /**
     * Builds the warning shown when a report is already in progress. A doctor line is added only
     * when the doctor has a non-empty name, and a date line only when a report date is known. Each
     * added line starts with the system line separator.
     */
    public final static String ReportAlreadyInProgressText(final UpdateReportStatusInfo info) 
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Language.translate("The report has already been started"));

        if (info.getDoctor() != null && StringUtils.isNotEmpty(info.getDoctor().getName())) 
        {
            sb.append(System.getProperty("line.separator"));
            sb.append(Language.translate("Doctor: ")).append(info.getDoctor().getName());
        }

        if (info.getReportDate() != null) 
        {
            // A new formatter is created on each call, so the method shares no formatter state
            // between threads.
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            sb.append(System.getProperty("line.separator"));
            sb.append(Language.translate("Date: ")).append(dateFormat.format(info.getReportDate().getTime()));
        }

        return sb.toString();
    }

    private void performOneUpdateStatus(final DMManager dm, final List<basicElHeader> studyDocs) throws RemoteException, LorratecSQL.DocumentTooOldException, LorratecSQL.IllegalReportStatusException 
    {
        // The normal path asks the server to check for a report already in progress when
        // checkReportStatusCondition allows it.
        performOneUpdateStatus(dm, studyDocs, true);
    }

    private void performOneUpdateStatus(DMManager dm, List<basicElHeader> studyDocs, boolean checkReportStatus) throws RemoteException, LorratecSQL.DocumentTooOldException, LorratecSQL.IllegalReportStatusException 
    {

        boolean retried = false;
        // The first header stands for the whole study. Patient, exam index, date and study UID are
        // all taken from it.
        basicElHeader header = studyDocs.get(0);
        if (!(header instanceof ElMM)) 
        {
            // Headers that are not ElMM are left unchanged and give no sign of it, so the caller
            // counts the study as handled.
            return;
        }
        if (REPORTING_LOGGER.isDebugEnabled()) 
        {
            REPORTING_LOGGER.debug("URSC.performOneUpdateStatus: docs = {}, status 1st el = {} : {}", studyDocs.stream().map(bel -> bel.getId() + ",").collect(Collectors.toList()), header.getReportStatus(),
                    StringUtilities.getInlineStackTrace());
        }

        ElMM el = (ElMM) header; // any el is ok
        if (el.getExamIndex() == null) 
        {
            LOGGER.warn("Impossible to update report status for a study having exam index == null (probably joined mammo history).");
            return;
        }

        boolean retry = true;
        while (retry) 
        {
            // The returned client is not used; the call makes sure a connection is open before
            // dm.getMomo() is used below.
            dm.getOpenMomo();
            try 
            {
                UserIdentification user = thisLorratecApplication.getUserIdentification();
                String ip = tmr.getIpAndPort();
                UpdateReportStatusInfo info = new UpdateReportStatusInfo(el.getPatient(), el.getExamIndex(), el.getAcquisitionDate(), el.getStudyInstanceUID(), user, status, doctor, comment,
                        pathology, ip);
                if (checkReportStatus) 
                {
                    // Once this is false it stays false on a retry, because the condition is only
                    // evaluated again while the flag is still true.
                    checkReportStatus = checkReportStatusCondition(studyDocs.get(0));
                }

                // Silently resetting to status 1 undoes a change: send it with an empty doctor, no comment
                // nor pathology, and skip the report status check.
                if (silent && status == 1) 
                {
                    // Nothing in this class clears the flag. After one silent reset to status 1,
                    // every later send from this object skips the server-side check.
                    undoing_change = true;
                    info = new UpdateReportStatusInfo(info.getPatient(), info.getExamIndex(), info.getAcqDate(), info.getStudyInstanceUid(), user, status, new ReportDoctor(""), null, null, ip);
                }

                ReportHandler.logReporting(Thread.currentThread().getName() + ": URSC.performOneUpdateStatus: sending to server " + info);
                // The last argument asks the server to check for a report in progress only when
                // the condition held and no change is being undone.
                Message answer = dm.getMomo().updateReportStatus(info, dm, true, checkReportStatus && !undoing_change);

                UpdateReportStatusInfo current = null;
                // Only this kind of answer can carry the status of a report already in progress;
                // any other answer means the update was processed.
                if (answer instanceof CheckUpdateReportResultMessage) 
                {
                    current = ((CheckUpdateReportResultMessage) answer).getCurrentUpdateReportStatusInfo();
                }
                if (current == null) 
                {
                    ReportHandler.logReporting(Thread.currentThread().getName() + ": URSC.performOneUpdateStatus: server has processed " + info);
                    // A silent reset to status 1 is neither queued nor removed, so its entry stays
                    // in the list.
                    if (silent && status != 1) 
                    {
                        // silent update: queue it in the auto report status list
                        dm.autoUpdateReportStatusList.addAutoReportStatus(user, el, info);
                    }
                    if (!silent) 
                    {
                        // when undoing a change, we only change the status but we don't remove the item from the list
                        dm.autoUpdateReportStatusList.removeAutoReportStatus(el);
                    }
                    retry = false;
                } 
                else 
                {
                    ReportHandler.logReporting(Thread.currentThread().getName() + ": URSC.performOneUpdateStatus: The report has already been started " + current);
                    // Signals performCommand to ask the user, and current_ursi supplies the doctor
                    // and date for that question.
                    already_busy = true;
                    current_ursi = current;
                    return;
                }
            } 
            catch (RemoteException e) 
            {
                // The first ordinary connection failure restarts the client and sends the study
                // again. A second failure, or a ServerException, propagates to performCommand's
                // handlers.
                if (retried || e instanceof ServerException) throw e;
                retried = true;
                retry = true;
                dm.restartMomo();
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns true only when the command has a doctor and the study already has a report doctor
     * with a non-empty name. That doctor must differ from this command's doctor, and the study's
     * report date must be today. For example, a study started today by another doctor gives true,
     * while one started yesterday, or today by the same doctor, gives false.
     */
    private boolean checkReportStatusCondition(basicElHeader study) 
    {
        if (doctor == null || study.getReportDate() == null || study.getReportDoctor() == null) 
        {
            return false;
        }
        
        return !StringUtils.isEmpty(study.getReportDoctor().toString()) && !doctor.equals(study.getReportDoctor()) && sameDay(study.getReportDate(), Calendar.getInstance());
    }

    /**
     * Compares year, month and day of month, each read in its own calendar's time zone; the time
     * of day is ignored.
     */
    private static boolean sameDay(Calendar d1, Calendar d2) 
    {
        return d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR) && d1.get(Calendar.MONTH) == d2.get(Calendar.MONTH) && d1.get(Calendar.DATE) == d2.get(Calendar.DATE);
    }

    private List<AddAndRemoveLabelCommand> computeUpdateLabelsInfos() 
    {
        if (labelList == null) 
        {
            // An empty list makes the label loop in performCommand run zero times.
            return new Vector<>();
        }
        List<AddAndRemoveLabelCommand> result = new ArrayList<>();
        for (DocMM doc : docs) {
            ElMM el = (ElMM) doc.getFirstElement();
            LabelList elementLabels = el.getLabels().getUsableLabels(thisLorratecApplication.getCurrentUserInstance());
            // Labels asked for that the element does not already have among the labels usable by
            // the current user; existing labels are never removed.
            final List<Label> toAdd = (List<Label>) CollectionUtils.subtract(labelList, elementLabels);
            if (toAdd.isEmpty()) continue;
            // Documents with the same set of missing labels share one command. For example, with
            // labels A and B asked for, a document that already has A and another that has neither
            // give two commands. A third document that has A joins the first of them.
            AddAndRemoveLabelCommand info = (AddAndRemoveLabelCommand) IterableUtils.find(result, new Predicate<AddAndRemoveLabelCommand>() {
                public boolean evaluate(AddAndRemoveLabelCommand info) 
                {
                    return VectorUtilities.setEqual(toAdd, info.getLabelsToAdd());
                }
            });
            if (info == null) 
            {
                // The remove list is always empty, so these commands only add labels.
                info = new AddAndRemoveLabelCommand(toAdd, new ArrayList());
                result.add(info);
            }
            info.addDoc(doc);
        }
        return result;
    }

    public String toString() 
    {
        return "DMManagerCommand:" + "UpdateReportStatus to status " + status + " for docs " + DocMMHelper.getListOfDocIds(docs);
    }

    /**
     * Set by performOneUpdateStatus when the server reports a report in progress, and cleared by
     * performCommand once it has asked the user.
     */
    private transient boolean already_busy = false;
    /**
     * The server's current report status for the busy study, used to build the text of the warning
     * dialog.
     */
    private transient UpdateReportStatusInfo current_ursi = null;
    /**
     * Once set by a silent reset to status 1, it stays true for the rest of this object's life.
     */
    private transient boolean undoing_change = false;
}
