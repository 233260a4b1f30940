package lorratec.service;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.db.DBmaintenance;
import lorratec.db.ElMM;
import lorratec.db.LorratecSQL;
import lorratec.db.TmRequest;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.entity.tms.report.ReportStatusUpdater;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.userPreferences.UserDBSynchronization;
import lorratec.interactivity.message.momo.InteractiveGetUsersMessage;
import lorratec.interactivity.message.momo.InteractiveSetAvailabilityMessage;
import lorratec.momo.MomoRMIException;
import lorratec.momo.momo;
import lorratec.momo.splitter;
import lorratec.net.ConnectionInfo;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.profile.profile;
import lorratec.service.interfaces.AddOrRemoveLabelMessage;
import lorratec.service.interfaces.AddReportStatusListener;
import lorratec.service.interfaces.BackupElementMessage;
import lorratec.service.interfaces.CancelMailboxSummaryCommandMessage;
import lorratec.service.interfaces.ChangePasswordMessage;
import lorratec.service.interfaces.CheckIfDocsPresentMessage;
import lorratec.service.interfaces.CheckIfReportStatusUpdatableMessage;
import lorratec.service.interfaces.CreatePMOMessage;
import lorratec.service.interfaces.DeleteMessage;
import lorratec.service.interfaces.DeleteUserPresetDataOnServerMessage;
import lorratec.service.interfaces.FinishEmMessage;
import lorratec.service.interfaces.FinishSendMessage;
import lorratec.service.interfaces.ForwardMessage;
import lorratec.service.interfaces.GetAdditionalInfoMessage;
import lorratec.service.interfaces.GetClosedListMessage;
import lorratec.service.interfaces.GetDicomUidListMessage;
import lorratec.service.interfaces.GetDocIdMessage;
import lorratec.service.interfaces.GetDocMMForOneExamMessage;
import lorratec.service.interfaces.GetHeaderMessage;
import lorratec.service.interfaces.GetLabelListMessage;
import lorratec.service.interfaces.GetMailboxMessageInterface;
import lorratec.service.interfaces.GetModalitiesInStudyMessage;
import lorratec.service.interfaces.GetModalitiesInStudyV2Message;
import lorratec.service.interfaces.GetNextPacketMessage;
import lorratec.service.interfaces.GetRemoteSearchServersMessage;
import lorratec.service.interfaces.GetTMPParametersMessage;
import lorratec.service.interfaces.GetThumbnailMessage;
import lorratec.service.interfaces.GetUserPresetDataFromServerMessage;
import lorratec.service.interfaces.GetbackupPathsMessage;
import lorratec.service.interfaces.IReportStatusListener;
import lorratec.service.interfaces.InsertInAccessLogTableMessage;
import lorratec.service.interfaces.LabelManagementMessage;
import lorratec.service.interfaces.LinkElementsMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.NewTMPMediumMessage;
import lorratec.service.interfaces.OffLineDocumentMessage;
import lorratec.service.interfaces.PingMessage;
import lorratec.service.interfaces.QueryUrlBackupMessage;
import lorratec.service.interfaces.RemoteSearchRequestMessage;
import lorratec.service.interfaces.RetrieveDmMessage;
import lorratec.service.interfaces.RetrieveEmMessage;
import lorratec.service.interfaces.SaveUserPresetDataOnServerMessage;
import lorratec.service.interfaces.SaveUserPropertiesOnServerMessage;
import lorratec.service.interfaces.SendDMMessage;
import lorratec.service.interfaces.SendNextPacketMessage;
import lorratec.service.interfaces.SendPMOMessage;
import lorratec.service.interfaces.SendSystemInformationMessage;
import lorratec.service.interfaces.SendWorklistMessage;
import lorratec.service.interfaces.SeriesUpdateMessage;
import lorratec.service.interfaces.StorageCommitmentQueryMessage;
import lorratec.service.interfaces.SynchronizeDMMessage;
import lorratec.service.interfaces.UpdateElementMessage;
import lorratec.service.interfaces.UpdateElementStatusMessage;
import lorratec.service.interfaces.UpdateExternalAccessCodeMessage;
import lorratec.service.interfaces.UpdateReportStatusMessage;
import lorratec.service.interfaces.VipAccessJustificationMessage;
import lorratec.service.messageHandlers.UnknownMessageHandlerException;

import telvetro.entity.tmaa.messages.MPPSDoseMessage;

public class MomoRMIImpl extends ServiceImpl implements MomoRMI {
    
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger TRANSFER_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TRANSFER);
    private static final Logger PERF_LOGGER     = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
    private static final Logger DELETE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DELETE);

    private HashMap<String, UploadInfo> uploadInfos;
    protected profile owner;
    private static int PACKET_LENGTH;
    private int rateForThisDm;
    private int lastLengthTransmitted;
    private int lastSleptTime;
    RemoteMomoWallet momoWallet;
    private ConnectionInfo currentConnection;

    /**
     * Per-upload document state: the document, the id it replaces, and its storage destinations.
     * Any field may still be null.
     */
    private static class dmInfo {
        private dm theDocument;

        private String replacedDocId;

        private Vector<String> storageDestinations;

        dmInfo(dm document) {
            theDocument = document;
        }

        dm getTheDocument() {
            return theDocument;
        }

        void setTheDocument(dm theDocument) {
            this.theDocument = theDocument;
        }

        String getReplacedDocId() {
            return replacedDocId;
        }

        void setReplacedDocId(String replacedDocId) {
            this.replacedDocId = replacedDocId;
        }

        Vector<String> getStorageDestinations() {
            return storageDestinations;
        }

        void setStorageDestinations(Vector<String> storageDestinations) {
            this.storageDestinations = storageDestinations;
        }

        @Override
        public String toString() {
            // A missing document prints as "NO DOC" rather than throwing.
            return (theDocument == null ? "NO DOC" : theDocument.getId()) + ", replaceDocId = " + replacedDocId + ", storageDest = "
                    + storageDestinations;
        }
    }

    /**
     * State of one upload in progress: the output file and its stream, the document, and the
     * announced size.
     */
    private static class UploadInfo {

        private FileOutputStream fileEmOutput;
        private File fileEmOutputFile;
        private dmInfo currentDm;
        /**
         * -1 means no size has been announced yet.
         */
        private long announcedFileSize = -1;
        private LocalTime timeStamp;
        /**
         * Empty, not null, when the upload did not come through a forward hop.
         */
        private String forwardHopSender = "";

        @Override
        public String toString() {
            return "UploadInfo: file = " + fileEmOutputFile + ", announcedFileSize = " + announcedFileSize + ", " + currentDm;
        }
    }

    private long downloadStartTime = 0;
    private long currentlySentBytes = 0;


    /**
     * Shared by every session because it is static; it is created once in the static initializer,
     * so it is never null after class load.
     */
    private static ReportStatusListenerList reportStatusListeners;  // contains all remote objects which will be notified after a report status update
    private IReportStatusListener thisReportStatusListener;

    private LorratecSQL mLorratecSQL;
    private Hashtable<String, Integer> elIFromElId;
    private Hashtable<String, Integer> modeFromElId;
    private Hashtable<String, Long> posInCodedFromElId;
    private Hashtable<String, basicElHeader> EmFromElId;
    private Hashtable<String, splitter> SplitterFromElId;
    private Hashtable<String, FileInputStream> currentStreamFromElId;
    private Hashtable<String, Long> elLengthFromElId;
    private Date lastRefreshDate;
    private UserIdentification lastRefreshUser;

    /**
     * Tracks remote report status listeners and, per client IP, the exams that IP currently has
     * open. All public mutators are synchronized on this instance.
     */
    public static class ReportStatusListenerList{
        /**
         * Listeners whose IP was read. Two listeners may map to the same IP, because addListener
         * never removes the older entry.
         */
        Map<IReportStatusListener, String> tmrhes = new HashMap<IReportStatusListener, String>(); // listener -> its IP
        /**
         * Client IP -> (exam index -> last status info). Filled and emptied only by
         * notifyListeners and removeOpenedStudies.
         */
        private Map<String, Map<String, UpdateReportStatusInfo>> openedReports = new HashMap<String, Map<String, UpdateReportStatusInfo>>();

        /**
         * A listener lands here only when getIp threw RemoteException. These listeners have no IP,
         * so no opened studies are ever tracked or cleared for them.
         */
        List<IReportStatusListener> tmrhes480 = new ArrayList<IReportStatusListener>(); // listeners whose IP could not be read

        /**
         * A listener whose getIp returns null goes into neither collection, so it is never
         * notified. A second listener from an already known IP clears that IP's opened studies,
         * but the earlier listener stays registered.
         */
        public synchronized void addListener(IReportStatusListener tmrhe) {
            try {
                String ip = tmrhe.getIp();
                if (ip != null) {
                    if (tmrhes.containsValue(ip)) {
                        // if the new listener has the same ip as an old one, forget the studies opened from that ip
                        removeOpenedStudies(ip);
                    }
                    tmrhes.put(tmrhe, ip);
                }
            } catch (RemoteException e) {
                LOGGER.error("Impossible to get the ip from the TMRHE " + tmrhe);
                tmrhes480.add(tmrhe);
            }
        }

        /**
         * Removes the listener from both collections, because it can only be in one of them and
         * the caller need not know which.
         */
        public synchronized void removeListener(IReportStatusListener tmrhe) {
            tmrhes.remove(tmrhe);
            tmrhes480.remove(tmrhe);
        }

        /**
         * Holds this lock for the whole call, including the remote callbacks in notifyTmrhe. A
         * slow or hanging client therefore blocks every other add, remove and notify.
         */
        public synchronized void notifyListeners(UpdateReportStatusInfo info) {
            Map<IReportStatusListener, String> tmrhesCopy = new HashMap<IReportStatusListener, String>();
            List<IReportStatusListener> tmrhes480Copy = new ArrayList<IReportStatusListener>();

            // Opened-exam bookkeeping happens only when the info carries an IP. Listeners are
            // notified either way.
            if (info.getIp() != null) {
                Map<String, UpdateReportStatusInfo> list = openedReports.get(info.getIp());

                // Status 3 adds or replaces the entry for this exam. Any other status removes it.
                // The per-IP map is created lazily, and an emptied map is left in place.
                if (info.getStatus() == 3) { // exam opened = add it in openedReports
                    if (list == null) {
                        list = new HashMap<String, UpdateReportStatusInfo>();
                        openedReports.put(info.getIp(), list);
                    }
                    list.put(info.getExamIndex(), info);
                } else {  // exam not opened = no longer in openedReports
                    if (list != null) {
                        list.remove(info.getExamIndex());
                    }
                }
            }

            // Notification iterates over copies because notifyTmrhe may call removeListener on a
            // failing listener. Removing from the live map or list during iteration would throw
            // ConcurrentModificationException.
            tmrhesCopy.putAll(tmrhes);
            tmrhes480Copy.addAll(tmrhes480);

            // IP-known listeners are notified before those without an IP.
            notifyTmrhe(tmrhesCopy.keySet(), info);
            notifyTmrhe(tmrhes480Copy, info);
        }

        /**
         * A listener is dropped on its first RemoteException; there is no retry.
         */
        private void notifyTmrhe(Collection<IReportStatusListener> tmrhesCopy, UpdateReportStatusInfo info) {
            for (IReportStatusListener listener : tmrhesCopy) {
                try {
                    listener.onUpdateReportStatus(info);
                } catch (java.rmi.RemoteException e) // remove unavailable listeners
                {
                    // This reads the live map, not the copy. It gives null for listeners from the
                    // no-IP list, so their opened studies are never cleared, and the log shows IP
                    // null.
                    String ip = tmrhes.get(listener);
                    LOGGER.error("Cannot update the report status for the TMRHE (IP: {}): {}", ip, e.getMessage());
                    LOGGER.error("Remove {} from the report status listener list", ip);
                    if (ip != null) {
                        removeOpenedStudies(ip);
                    }
                    // Safe to call in the middle of the loop, because the loop runs over a copy.
                    removeListener(listener);
                }
            }
        }

        /**
         * Forgets every opened exam of this IP. It does not send any status change to listeners.
         */
        private void removeOpenedStudies(String ip) {
            Map<String, UpdateReportStatusInfo> infos = openedReports.get(ip);
            openedReports.remove(ip);
        }

        /**
         * For each study, sets status 1 as the admin user, then pushes that info to every IP-known
         * listener. A failure for one study is logged and the loop moves on to the next one.
         * Listener RemoteExceptions are swallowed here, and failing listeners are not removed,
         * unlike in notifyTmrhe.
         */
        private void resetReportStatus(Map<String, UpdateReportStatusInfo> infos) {

            if (infos != null) {

                LorratecSQL lorratecSQL = DBmaintenance.getInstance().getLorratecSQL();
                for (Map.Entry<String, UpdateReportStatusInfo> info : infos.entrySet()) {
                    ElMM.StudyIdentifier studyIdentifier = info.getValue().getStudyIdentifier();
                    try {
                        UpdateReportStatusInfo updateReportStatusInfo = new UpdateReportStatusInfo();
                        updateReportStatusInfo.setComment(null);
                        updateReportStatusInfo.setExamIndex(studyIdentifier.getExamIndex());
                        updateReportStatusInfo.setPatient(lorratecSQL.getPatient(studyIdentifier.getPatientId(), studyIdentifier.getExamIndex()));
                        updateReportStatusInfo.setUserIdentification(UserIdentification.getAdminUserIdentification());

                        updateReportStatusInfo.setStatus(1);

                        UpdateReportStatusMessage updateReportStatusMessage = new UpdateReportStatusMessage(null, updateReportStatusInfo, true);
                        ReportStatusUpdater.updateReportStatus(updateReportStatusMessage, DBmaintenance.getInstance().getLorratecSQL(), null, null);

                        // tell every listener about the reset status
                        for (IReportStatusListener listener : tmrhes.keySet()) {
                            try {
                                listener.onUpdateReportStatus(updateReportStatusInfo);
                            } catch (RemoteException e) {

                            }
                        }

                    } catch (Exception e) {
                        LOGGER.error("Impossible to reset the report status for the study " + studyIdentifier);
                    }

                }
            }
        }

        /**
         * Returns the internal map itself, not a copy. Callers reading it do so outside this
         * instance's lock.
         */
        public Map<String, Map<String, UpdateReportStatusInfo>> getOpenedReports() {
            return openedReports;
        }
    }

    /**
     * Every session returns the same static list.
     */
    public static ReportStatusListenerList getReportStatusListenerList() {
        return reportStatusListeners;
    }

    private int lastRefreshMax = -1;

    private TmRequest lastRefreshParam;
    
    static {
        // Runs once per class load, not per session, so the online info is registered only once.
        OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new ReportStatusOnlineInfo());
        // Size shared by all instances, since the field is static.
        PACKET_LENGTH = 500000;
        reportStatusListeners = new ReportStatusListenerList();
    }

    public MomoRMIImpl() throws java.rmi.RemoteException {
        super();

        // Per-session download state, with each table keyed by element id. Hashtable makes each
        // single get or put synchronized, but a sequence of calls on several tables is not atomic.
        elIFromElId = new Hashtable<String, Integer>();
        modeFromElId = new Hashtable<String, Integer>();
        posInCodedFromElId = new Hashtable<String, Long>();
        EmFromElId = new Hashtable<String, basicElHeader>();
        SplitterFromElId = new Hashtable<String, splitter>();
        currentStreamFromElId = new Hashtable<String, FileInputStream>();
        elLengthFromElId = new Hashtable<String, Long>();

        // Pending uploads of this session, keyed by a string id.
        uploadInfos = new HashMap<String, UploadInfo>();
    }

    /**
     * Executes the request as based on input parameter class, returns object
     * that need to send to client
     * @param input input class
     */
    @Override
    public Message execute(Object input) throws Exception {

        // Once the session state is 2, every request is refused with a RemoteException before any
        // dispatch.
        if (servState == 2)
            throw new RemoteException("Session is closed");

        try {
            // The answer carries the request's own session id. Non-Message input falls back to
            // this session's identifier.
            String inputSession = null;
            if (input != null && input instanceof Message)
                inputSession = ((Message) input).getSession();
            else
                inputSession = sessionIdentifier;

            Message answer = executeInternal(input);
            // A null answer is returned as is. If no session id is available, the answer's session
            // is left unchanged.
            if (answer != null && inputSession != null) {
                answer.setSession(inputSession);
            }
            return answer;
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Dispatches on the runtime type of input. The first matching instanceof wins, so moving a
     * check changes which handler gets a message that matches more than one type. Types not listed
     * fall through to MessageHandlerManager.
     */
    private Message executeInternal(Object input) throws RemoteException, MomoRMIException,
            momo.momoInvalidAddressException, IllegalAccessException, LorratecSQL.DocumentTooOldException,
            LorratecSQL.IllegalReportStatusException, Exception {

        // A null request yields a null answer and does not touch the connection.
        if (input == null) {
            return null;
        }

        // update last activity time
        if (input instanceof Message) {
            // A failure to refresh the activity time is logged and swallowed, so the request is
            // still handled.
            try {
                Message msg = (Message) input;
                // Only messages flagged for it keep the connection alive against its timeout.
                if (msg.isTakenIntoAccountForConnectionTimeout()) {
                    touch();
                }
            } catch (Throwable t) {
                LOGGER.error("Impossible to touch the connection", t);
            }
        }

        if (input instanceof GetNextPacketMessage)
            return getNextPacket((GetNextPacketMessage) input);

        if (input instanceof GetThumbnailMessage) {
            return getThumbnails((GetThumbnailMessage) input);
        }
        // A ping is answered with the same object, and execute then stamps the session onto it.
        if (input instanceof PingMessage)
            return (Message) input;
        if (input instanceof RetrieveDmMessage) {
            return retrieveDM((RetrieveDmMessage) input);
        }
        if (input instanceof RetrieveEmMessage) {
            return retrieveEM((RetrieveEmMessage) input);
        }

        if (input instanceof GetMailboxMessageInterface) {
            return getMailbox((GetMailboxMessageInterface) input);
        }

        if (input instanceof GetHeaderMessage) {
            return getHeader((GetHeaderMessage) input);
        }

        if (input instanceof CancelMailboxSummaryCommandMessage) {
            return cancelMailboxSummaryCommand((CancelMailboxSummaryCommandMessage) input);
        }

        if (input instanceof FinishEmMessage)
            return finishEm((FinishEmMessage) input);

        if (input instanceof SendDMMessage) {
            return sendDM((SendDMMessage) input);
        }
        if (input instanceof FinishSendMessage) {
            return finishSend((FinishSendMessage) input);
        }
        if (input instanceof SendNextPacketMessage)
            return sendNextPacket((SendNextPacketMessage) input);
        if (input instanceof RemoteSearchRequestMessage) {
            return getRemoteMailbox((RemoteSearchRequestMessage) input);
        }
        if (input instanceof GetRemoteSearchServersMessage) {
            // The request object itself is not used here; only its type matters.
            return getRemoteSearchServers();
        }

        if (input instanceof ForwardMessage) {
            return forward((ForwardMessage) input);
        }

        if (input instanceof DeleteMessage) {
            return this.deleteDM((DeleteMessage) input);
        }

        if (input instanceof UpdateReportStatusMessage) {
            return updateReportStatus((UpdateReportStatusMessage) input);
        }
        if (input instanceof CheckIfReportStatusUpdatableMessage) {
            return checkIfReportStatusUpdatable((CheckIfReportStatusUpdatableMessage) input);
        }

        if (input instanceof UpdateElementStatusMessage) {
            return this.updateElementStatus((UpdateElementStatusMessage) input);
        }

        if (input instanceof UpdateExternalAccessCodeMessage) {
            return this.updateExternalAccessCode((UpdateExternalAccessCodeMessage) input);
        }

        if (input instanceof UpdateElementMessage) {
            return this.updateElement((UpdateElementMessage) input);
        }

        if (input instanceof AddReportStatusListener) {
            return this.addReportStatusListener((AddReportStatusListener) input);
        }
        if (input instanceof AddOrRemoveLabelMessage) {
            return this.addOrRemoveLabel((AddOrRemoveLabelMessage) input);
        }
        if (input instanceof LabelManagementMessage) {
            return this.modifyLabel((LabelManagementMessage) input);
        }

        if (input instanceof LinkElementsMessage) {
            return this.linkElements((LinkElementsMessage) input);
        }

        if (input instanceof SynchronizeDMMessage) {
            return this.synchronizeDM((SynchronizeDMMessage) input);
        }

        if (input instanceof BackupElementMessage) {
            return this.backupElements((BackupElementMessage) input);
        }

        if (input instanceof GetbackupPathsMessage) {
            // As above, only the type of the request matters.
            return this.getBackupPaths();
        }
        if (input instanceof SendPMOMessage) {
            return this.sendPMO((SendPMOMessage) input);
        }

        if (input instanceof CreatePMOMessage) {
            return this.createPMO((CreatePMOMessage) input);
        }

        if (input instanceof GetTMPParametersMessage) {
            return this.getTMPParameters((GetTMPParametersMessage) input);
        }

        if (input instanceof NewTMPMediumMessage) {
            return this.newTMPMedium((NewTMPMediumMessage) input);
        }

        if (input instanceof SeriesUpdateMessage) {
            return this.seriesUpdate((SeriesUpdateMessage) input);
        }

        if (input instanceof GetDocIdMessage) {
            return this.getNewDocId((GetDocIdMessage) input);
        }

        if (input instanceof GetModalitiesInStudyMessage) {
            return this.getModalitiesInStudy((GetModalitiesInStudyMessage) input);
        }

        if (input instanceof GetModalitiesInStudyV2Message) {
            return this.getModalitiesInStudyV2((GetModalitiesInStudyV2Message) input);
        }

        if (input instanceof OffLineDocumentMessage) {
            return this.requestOffLineDocs((OffLineDocumentMessage) input);
        }

        if (input instanceof CheckIfDocsPresentMessage) {
            return this.checkIfDocsPresent((CheckIfDocsPresentMessage) input);
        }
        if (input instanceof StorageCommitmentQueryMessage) {
            return this.StorageCommitmentCheck ((StorageCommitmentQueryMessage) input);

        }
        if (input instanceof GetLabelListMessage) {
            return this.getLabelList((GetLabelListMessage) input);
        }
        if (input instanceof GetClosedListMessage) {
            return this.getClosedList((GetClosedListMessage) input);
        }
        if (input instanceof QueryUrlBackupMessage) {
            return this.QueryUrlBackup((QueryUrlBackupMessage) input);
        }
        if (input instanceof GetDicomUidListMessage) {
            return this.getDicomUidList((GetDicomUidListMessage) input);
        }
        if (input instanceof SendSystemInformationMessage) {
            return this.sendSystemInformation((SendSystemInformationMessage) input);
        }
        if (input instanceof GetAdditionalInfoMessage) {
            return this.getAdditionalInfo((GetAdditionalInfoMessage) input);
        }
        if (input instanceof ChangePasswordMessage) {
            return this.changePassword((ChangePasswordMessage) input);
        }
        if (input instanceof SaveUserPropertiesOnServerMessage) {
            return this.saveUserPropertiesOnServer((SaveUserPropertiesOnServerMessage) input);
        }
        if (input instanceof SaveUserPresetDataOnServerMessage) {
            return this.saveUserPresetDataOnServer((SaveUserPresetDataOnServerMessage) input);
        }
        if (input instanceof DeleteUserPresetDataOnServerMessage) {
            return this.deleteUserPresetDataOnServer((DeleteUserPresetDataOnServerMessage) input);
        }
        if (input instanceof GetUserPresetDataFromServerMessage) {
            return this.getUserPresetDataFromServer((GetUserPresetDataFromServerMessage) input);
        }

        if (input instanceof UserDBSynchronization.UserTableRequestMessage) {
            return this.sendUserTable((UserDBSynchronization.UserTableRequestMessage) input);
        }
        if (input instanceof UserDBSynchronization.UserTableOverwriteMessage) {
            return this.overwriteUserTable((UserDBSynchronization.UserTableOverwriteMessage) input);
        }
        if (input instanceof UserDBSynchronization.UserTableUpdateMessage) {
            return this.updateUserTable((UserDBSynchronization.UserTableUpdateMessage) input);
        }
        if (input instanceof SendWorklistMessage) {
            return this.sendWorklist((SendWorklistMessage) input);
        }
        if (input instanceof VipAccessJustificationMessage) {
            return this.logVipAccess((VipAccessJustificationMessage) input);
        }
        if (input instanceof MPPSDoseMessage) {
            return this.insertMPPSDoseInformation((MPPSDoseMessage) input);
        }

        if (input instanceof InteractiveSetAvailabilityMessage) {
            return this.interactiveSetAvailability((InteractiveSetAvailabilityMessage) input);
        }

        if (input instanceof InteractiveGetUsersMessage) {
            return this.interactiveGetUsers((InteractiveGetUsersMessage) input);
        }

        if (input instanceof InsertInAccessLogTableMessage) {
            return this.insertInAccessLogTable((InsertInAccessLogTableMessage) input);
        }

        if (input instanceof GetDocMMForOneExamMessage) {
            return this.getDocMMForOneExam((GetDocMMForOneExamMessage) input);
        }
        
        // Fallback for Message types not matched above. An unknown handler is logged, and the
        // method then returns null instead of throwing.
        if (input instanceof Message) {
            try {
                return MessageHandlerManager.getInstance().execute((Message) input, this);
            } catch (UnknownMessageHandlerException e) {
                LOGGER.error("MessageHandlerManager: received unknown message", e);
            }
        }
        
        // Reached for non-Message objects and for Messages no handler recognised. The client gets
        // null.
        LOGGER.error("received unknow object");

        return null;
    }
    
}
