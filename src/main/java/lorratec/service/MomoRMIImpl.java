/*
 * Serves one client session of the document server over RMI. execute stamps the caller's activity,
 * and executeInternal dispatches each request object by type to a private handler that answers
 * with a Message. Downloads run in stages: retrieveDM gives each element a transfer mode and opens
 * a stream or splitter in the per-element hashtables, retrieveEM reports that mode, getNextPacket
 * serves the bytes, and finishEm audits the download and clears the entries. Uploads run the other
 * way through sendDM, sendNextPacket and finishSend, which share UploadInfo records keyed by
 * transfer key or session. Requests aimed at other servers are relayed through momoWallet, with
 * one restart and retry after a RemoteException; initialize must run first, since it supplies the
 * database access, the owner profile and the wallet.
 */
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
import com.lorratec.annotation.dao.jena.DaoFactory;
import java.io.IOException;
import java.net.URI;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.text.StringSubstitutor;
import lorratec.db.DocMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Storage;
import lorratec.db.LorratecInvalidUserException;
import lorratec.db.TmRequestCriteria;
import lorratec.db.TmSqlQueryCancelledException;
import lorratec.db.UserParam;
import lorratec.db.Users;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.SearchModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ErrorMessage;
import lorratec.net.WorklistDbServer;
import lorratec.om.routingDm.routingDm;
import lorratec.service.interfaces.GetMailboxMessage;
import lorratec.service.interfaces.GetMailboxMessage2;
import lorratec.service.searchinternal.SearchInternalService;
import lorratec.util.SparqlUtils;
import lorratec.util.LorratecDBException;
import lorratec.util.couple;
import lorratec.util.mail.VipNotificationHelper;
import lorratec.worklist.WorklistData;
import java.sql.SQLException;
import java.util.StringTokenizer;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import lorratec.db.QueryIdInfo;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.interactivity.InteractiveUser;
import lorratec.interactivity.tms.InteractivePresenceManager;
import lorratec.net.NoInteractivityServerMessage;
import lorratec.util.StringVector;
import java.util.Iterator;
import lorratec.awt.ViewerManager;
import lorratec.db.Correspondancies;
import lorratec.db.El2D;
import lorratec.db.ElBundle;
import lorratec.db.NoUrlException;
import lorratec.entity.tms.TmsMonitoring;
import lorratec.momo.RetrieveAndDisplayParameters;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.viewer.ViewerType;
import lorratec.profile.userProfile;
import lorratec.service.interfaces.DmIdentification;
import lorratec.service.interfaces.DmIdentificationList;
import lorratec.util.DicomUtilities;
import lorratec.util.StorageUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.model.core.resources.AnnotationResource;
import java.time.LocalDateTime;
import java.util.Collections;
import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.EntityList;
import lorratec.db.util_2;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.measure.tms.service.MeasureService;
import lorratec.net.WarningMessage;
import lorratec.profile.entityProfile;
import lorratec.service.events.DocumentsDeletedEvent;
import java.util.Enumeration;
import lorratec.em.image.J2KRequest;
import lorratec.momo.DicomHeaderCorruptedException;
import lorratec.momo.IndexedImageCodeStream;
import lorratec.momo.SplitterJ2K;
import lorratec.momo.SplitterV7;
import lorratec.momo.splitterMRLL;
import com.lorratec.audit.api.Auditor;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.NoSuchObjectException;
import java.rmi.server.UnicastRemoteObject;
import javax.swing.Timer;
import org.apache.commons.io.FileUtils;
import lorratec.community.ack.AcknowledgementManager;
import lorratec.util.FileLock;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.db.DocMMHelper;
import lorratec.em.image.CodecV7;
import lorratec.util.Condition;
import lorratec.util.SentinelFileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.CancellationException;
import lorratec.db.BackupQueueElement;
import lorratec.db.externalaccesscode.dao.ExternalAccessCodeDAO;
import lorratec.db.externalaccesscode.model.ExternalAccessCodeElement;
import lorratec.entity.tmp.Scheduler;
import lorratec.entity.tms.dailyactions.PatientModificationsDailyAction;
import lorratec.om.routingDm.LinkElementsInfo;
import lorratec.om.routingDm.UpdateElementInfo;
import lorratec.om.routingDm.UpdateElementStatusInfo;
import lorratec.patientModifications.PatientModifObject;
import lorratec.service.interfaces.CheckAndUpdateReportStatusMessage;
import lorratec.service.interfaces.CheckUpdateReportResultMessage;
import lorratec.util.Operation;
import com.lorratec.audit.AuditException;
import com.lorratec.core.utils.ObjectDifferencesUtils;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmp.MediumInCreationInfo;
import lorratec.entity.tmp.TMPCManager;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.service.events.SeriesUpdatedEvent;
import lorratec.db.StudyIdentifierDAO;
import lorratec.db.LorratecSqlHelper;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.om.image.DicomUidList;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelUser;
import lorratec.om.label.ServerLabelManager;
import lorratec.util.MailSender;
import lorratec.util.mail.MailProperties;
import java.rmi.ServerException;
import lorratec.db.ServerLabelDAO;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.db.LorratecSQLLabelIdGenerator;
import lorratec.entity.tmr.actions.SendSystemInfoToHelpDeskAction;
import lorratec.generic.userPreferences.PresetData;
import lorratec.generic.userPreferences.ServerPresetDataManager;
import lorratec.generic.userPreferences.UserPreferences;
import lorratec.generic.userPreferences.UserProperty;
import lorratec.om.label.Label;

public class MomoRMIImpl extends ServiceImpl implements MomoRMI {

    private static final org.slf4j.Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Category loggers keep transfer, timing and deletion traces apart from the default log. The
     * transfer logger is used by sendDM, sendNextPacket and copyOrDeleteFile, the performance
     * logger by getHeader, sendDM and finishSend, and the deletion logger only by deleteDM.
     */
    private static final org.slf4j.Logger TRANSFER_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TRANSFER);
    private static final org.slf4j.Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
    private static final org.slf4j.Logger DELETE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DELETE);

	/** The map of the upload informations used when receiving document */
	// the key is the transfer key (or the session), and the map value is an UploadInfo object
	private HashMap<String, UploadInfo> uploadInfos;

    /**
     * Profile of the connected entity, set in initialize. Its login names the thread, the wallet
     * and the access-log rows. forward and newTMPMedium raise invalid-address exceptions only when
     * this profile is a userProfile.
     */
    protected profile owner = null;

	/** The length of the messages sent between the server and the clients */
	private static int PACKET_LENGTH;

	/** The currently used rate at tranfer time (kbps) */
	private int rateForThisDm;

	/** The last transmitted packet length (in bytes) */
	private int lastLengthTransmitted;

	/**
	* The last time a thread slept, in millisec. We use this value to have the best forecast
	* possible.
	*/
	private int lastSleptTime;
    /**
     * Per-login cache of connections to other servers. It is created in initialize from the
     * owner's login and closed in close, and getRemoteServerMomo and restartRemoteServerMomo
     * delegate to it.
     */
    RemoteMomoWallet momoWallet= null;
    /**
     * Connection data of the calling client: user instance, address, key name, client entity and
     * version. It feeds auditing, access logs, search restrictions, acknowledgement choices and
     * the choice of download mode.
     */
    private ConnectionInfo currentConnection = null;

    /**
     * Holds the document announced by sendDM, together with the replaced doc id and the storage
     * destinations that finishSend later passes to forwardDm.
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
            // Prints NO DOC rather than failing when no document was attached to the upload.
            return (theDocument == null ? "NO DOC" : theDocument.getId()) + ", replaceDocId = " + replacedDocId + ", storageDest = "
                    + storageDestinations;
        }
    }

    /**
     * Upload state of one transfer. sendDM creates it, sendNextPacket writes packets through its
     * stream into a temporary file, finishSend takes it out of the map and uses it, and close
     * deletes any temporary file still open.
     */
    private static class UploadInfo {

		/** Output stream used to write the incoming packets on the destination file */
		private FileOutputStream fileEmOutput;

		/** The temporary file currently being written */
		private File fileEmOutputFile;

		/** Information about the DM being uploaded */
		private dmInfo currentDm;

		/** Total length of the transferred file (including headers potentially) */
		private long announcedFileSize = -1;

		/** Time of last reception of a packet */
		private LocalTime timeStamp;

		/** The name of the server sending the element (for multi-hop environments) */
		private String forwardHopSender = "";

		/**
		* {@inheritDoc}
		*/
		@Override
		public String toString() {
			return "UploadInfo: file = " + fileEmOutputFile + ", announcedFileSize = " + announcedFileSize + ", " + currentDm;
		}
    }

    /**
     * Reset together with currentlySentBytes for each document prepared in retrieveDM. finishEm
     * turns them into the elapsed time and byte count reported to monitoring; a zero start time is
     * reported as an elapsed time of 0.
     */
    private long downloadStartTime = 0L;

	/** The total number of bytes sent to the client */
	private long currentlySentBytes = 0L;


    /**
     * Static, so all sessions notify and register into one list, created once in the static block.
     */
    private static ReportStatusListenerList reportStatusListeners;  // contains all remote objects which will be notified after a report status update
    /**
     * Listener registered by this session through addReportStatusListener, kept so that close can
     * remove it from the shared list.
     */
    private IReportStatusListener thisReportStatusListener;

    /**
     * TMS server interface
     */
    private LorratecSQL mLorratecSQL = null;
  /**
   * Maps an element id to its database index. retrieveDM fills it, and finishEm uses it to write
   * the READ row of the access table for a completed download.
   */
  private Hashtable<String, Integer> elIFromElId;

	/**
	 * To sort the informations used for the transfer process (the keys are the element (document).getDocumentIdentifier() key)
	 */
	private Hashtable<String, Integer> modeFromElId;
	/* "mode" can be one of the following :
	        0 : download binary object
	        1 : download indexed object, default rate = thumbnail
	        2 : download indexed MRLL for one slice at a time
	        3 : download j2k packets from a j2k image
	        4 : download image */

	/** position in the streams */
	private Hashtable<String, Long> posInCodedFromElId;

	/** Informations on the source document to transfer */
	private Hashtable<String, basicElHeader> EmFromElId;

	/** The current splitter used for the transfer process */
	private Hashtable<String, splitter> SplitterFromElId;

	/** The FileInputStreams used when the documents have very big size */
	private Hashtable<String, FileInputStream> currentStreamFromElId;

	/** The element length for the various kind of elements */
	private Hashtable<String, Long> elLengthFromElId;

    /**
     * Together with lastRefreshUser, lastRefreshMax and lastRefreshParam, caches the last mailbox
     * query so that getMailbox can skip a search. Handlers that detect a lost database set it back
     * to null to force the next search.
     */
    private Date lastRefreshDate; //null when not yet set
    /**
     * Also written into the access-table comment when finishEm records a completed read.
     */
    private UserIdentification lastRefreshUser;

    /**
     * Shared registry of remote report listeners. Listeners are keyed by the IP each one reports,
     * listeners whose IP could not be read are kept in a separate list, and the exams opened from
     * each IP are tracked. The public methods are synchronized because all sessions use one
     * instance.
     */
    public static class ReportStatusListenerList{
        Map<IReportStatusListener, String> tmrhes = new HashMap<IReportStatusListener, String>(); // listener -> its IP
        /**
         * IP -> exam index -> latest status info with status 3. notifyListeners fills and empties
         * it, and an IP's whole entry is dropped when that IP registers again or its listener
         * fails.
         */
        private Map<String, Map<String, UpdateReportStatusInfo>> openedReports = new HashMap<String, Map<String, UpdateReportStatusInfo>>();

        List<IReportStatusListener> tmrhes480 = new ArrayList<IReportStatusListener>(); // listeners whose IP could not be read

        /**
         * Reading the IP is itself a remote call. If it throws, the listener still receives
         * notifications through the second list. If the IP comes back null, the listener is not
         * stored at all.
         */
        public synchronized void addListener(IReportStatusListener tmrhe) {
            try {
                String ip = tmrhe.getIp();
                if (ip != null) {
                    // The earlier listener object keeps its own map entry, because the map is
                    // keyed by listener; only the exams recorded as opened from that IP are
                    // forgotten.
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
         * Removes the listener from both collections, since the caller does not know which one
         * holds it.
         */
        public synchronized void removeListener(IReportStatusListener tmrhe) {
            tmrhes.remove(tmrhe);
            tmrhes480.remove(tmrhe);
        }

        /**
         * Updates the opened-exam table before notifying. Status 3 records the exam under the
         * sender's IP, any other status removes it, and an info without an IP changes nothing.
         * Notification then runs on copies, so notifyTmrhe can remove failing listeners without
         * modifying the collection it is iterating.
         */
        public synchronized void notifyListeners(UpdateReportStatusInfo info) {
            Map<IReportStatusListener, String> tmrhesCopy = new HashMap<IReportStatusListener, String>();
            List<IReportStatusListener> tmrhes480Copy = new ArrayList<IReportStatusListener>();

            if (info.getIp() != null) {
                Map<String, UpdateReportStatusInfo> list = openedReports.get(info.getIp());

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

            tmrhesCopy.putAll(tmrhes);
            tmrhes480Copy.addAll(tmrhes480);

            notifyTmrhe(tmrhesCopy.keySet(), info);
            notifyTmrhe(tmrhes480Copy, info);
        }

        /**
         * A listener whose call throws RemoteException is removed from both lists, and the exams
         * of its IP are forgotten. Listeners from the no-IP list have no IP entry, so for them
         * only the removal applies.
         */
        private void notifyTmrhe(Collection<IReportStatusListener> tmrhesCopy, UpdateReportStatusInfo info) {
            for (IReportStatusListener listener : tmrhesCopy) {
                try {
                    listener.onUpdateReportStatus(info);
                } catch (java.rmi.RemoteException e) // remove unavailable listeners
                {
                    String ip = tmrhes.get(listener);
                    LOGGER.error("Cannot update the report status for the TMRHE (IP: {}): {}", ip, e.getMessage());
                    LOGGER.error("Remove {} from the report status listener list", ip);
                    if (ip != null) {
                        removeOpenedStudies(ip);
                    }
                    removeListener(listener);
                }
            }
        }

        /**
         * Forgets the exams recorded as opened from the given IP.
         */
        private void removeOpenedStudies(String ip) {
            Map<String, UpdateReportStatusInfo> infos = openedReports.get(ip);
            openedReports.remove(ip);
        }

        /**
         * For each exam in the map, builds a status-1 update as the admin user, applies it through
         * ReportStatusUpdater, and pushes it to every IP-keyed listener. A failure on one exam is
         * logged and the next exam is still processed; a null map does nothing.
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
                            // Listener failures in this loop are swallowed, so unlike notifyTmrhe
                            // no listener is removed here.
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
         * Returns the internal map itself rather than a copy.
         */
        public Map<String, Map<String, UpdateReportStatusInfo>> getOpenedReports() {
            return openedReports;
        }
    }

    public static ReportStatusListenerList getReportStatusListenerList() {
        return reportStatusListeners;
    }

    /**
     * getMailbox is the only writer and always stores its fixed max of -1, so once set this part
     * of the cache comparison always matches.
     */
    private int lastRefreshMax = -1;

    /**
     * Last TmRequest sent to the search. getHeader also inspects its first criterion to decide
     * whether to read headers as the community user.
     */
    private TmRequest lastRefreshParam;
    
    static {
        // Runs once per class load: registers the report-status online info, sets the default
        // packet length, and creates the listener list shared by every session.
        OnlineInfoManager.getOnlineInfoManager().registerOnlineInfo(new ReportStatusOnlineInfo());
        PACKET_LENGTH = 500000;
        reportStatusListeners = new ReportStatusListenerList();
    }

    /**
     * Creates the empty per-element download tables and the upload map. Database access, owner and
     * wallet stay null until initialize is called.
     */
    public MomoRMIImpl() throws java.rmi.RemoteException {
        super();

        elIFromElId = new Hashtable<String, Integer>();
        modeFromElId = new Hashtable<String, Integer>();
        posInCodedFromElId = new Hashtable<String, Long>();
        EmFromElId = new Hashtable<String, basicElHeader>();
        SplitterFromElId = new Hashtable<String, splitter>();
        currentStreamFromElId = new Hashtable<String, FileInputStream>();
        elLengthFromElId = new Hashtable<String, Long>();

        uploadInfos = new HashMap<String, UploadInfo>();
    }

    /**
     * Executes the request as based on input parameter class, returns object
     * that need to send to client
     * @param input input class
     */
    @Override
    public Message execute(Object input) throws Exception {

        // A closed session (state 2) refuses every request with a RemoteException before any
        // dispatch.
        if (servState == 2)
            throw new RemoteException("Session is closed");

        try {
            // The answer takes the session of the incoming message, or this instance's identifier
            // for non-Message input, so answers relayed from other servers reach the caller under
            // its own session. A Message carrying a null session leaves the answer's session
            // untouched.
            String inputSession = null;
            if (input != null && input instanceof Message)
                inputSession = ((Message) input).getSession();
            else
                inputSession = sessionIdentifier;

            Message answer = executeInternal(input);
            if (answer != null && inputSession != null) {
                answer.setSession(inputSession);
            }
            return answer;
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }

    private Message executeInternal(Object input) throws RemoteException, MomoRMIException,
            momo.momoInvalidAddressException, IllegalAccessException, LorratecSQL.DocumentTooOldException,
            LorratecSQL.IllegalReportStatusException, Exception {

        // Null input produces a null answer, which the client receives as no message.
        if (input == null) {
            return null;
        }

        // update last activity time
        if (input instanceof Message) {
            try {
                Message msg = (Message) input;
                if (msg.isTakenIntoAccountForConnectionTimeout()) {
                    touch();
                }
            } catch (Throwable t) {
                LOGGER.error("Impossible to touch the connection", t);
            }
        }

        // The first matching type wins. A message class that matches several of these checks
        // therefore reaches the earliest branch, so the order of this chain matters.
        if (input instanceof GetNextPacketMessage)
            return getNextPacket((GetNextPacketMessage) input);

        if (input instanceof GetThumbnailMessage) {
            return getThumbnails((GetThumbnailMessage) input);
        }
        // A ping is answered with the very object received.
        if (input instanceof PingMessage)
            return (Message) input;
        if (input instanceof RetrieveDmMessage) {
            return retrieveDM((RetrieveDmMessage) input);
        }
        if (input instanceof RetrieveEmMessage) {
            return retrieveEM((RetrieveEmMessage) input);
        }

        // Matched on an interface rather than a class, so every implementing message type is
        // served by getMailbox.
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

        // Registration answers null, so the client gets no answer message.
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
        
        // Any other Message goes to the handler registry. An unknown type is only logged and falls
        // through to a null answer, as does any input that is not a Message.
        if (input instanceof Message) {
            try {
                return MessageHandlerManager.getInstance().execute((Message) input, this);
            } catch (UnknownMessageHandlerException e) {
                LOGGER.error("MessageHandlerManager: received unknown message", e);
            }
        }
        
        LOGGER.error("received unknow object");

        return null;
    }

    private Message getDocMMForOneExam(GetDocMMForOneExamMessage input) {
        // Resolves the exam's doc ids, then loads their headers with the admin identity rather
        // than the caller's. A database failure or lost connection becomes an error message.
        try {
            List<String> docIds = mLorratecSQL.getDocIdsFromExamIndex(input.getExamIndex());
            List<DocMM> result = mLorratecSQL.getDocHeaders(
                    docIds,
                    UserIdentification.getAdminUserIdentification(),
                    false,
                    false
            );
            Message message = new Message(sessionIdentifier);
            message.put(result);
            return message;

        } catch (LorratecDBException | NoDBconnectionException e) {
            LOGGER.error("Impossible to get all docmms for one exam", e);
            return ErrorMessage.generateMessage(sessionIdentifier, "Impossible to get all docmms for one exam");
        }
    }

    private Message insertInAccessLogTable(InsertInAccessLogTableMessage input) {
        // insert log information
        if (mLorratecSQL!=null) {
            try {
                mLorratecSQL.addAccessLog(currentConnection.getUserInstance().getLogin(), currentConnection.getOSUser(), currentConnection.getKeyName(), currentConnection.getMyProfileName(), 
                        ((currentConnection.getAddress()!=null) ? currentConnection.getAddress().toString() : "??"), 0, Calendar.getInstance(), null, input.getComments());
            } catch (Exception e) {
                LOGGER.error("Impossible to insert in accessLog table", e);
                return ErrorMessage.generateMessage(sessionIdentifier, "Impossible to insert in accessLog table");
            }
        }
        Message message = new Message(sessionIdentifier);
        message.put(new Boolean(true));
        return message;
    }

    private Message insertMPPSDoseInformation(MPPSDoseMessage mppsDoseMessage) {
        // Stores the dose locally first. When it came from a TMAA, the fromTmaa flag is cleared
        // before relaying to the synchronizable servers, so a server receiving the relayed message
        // through this same handler stores it without relaying it again.
        if (mLorratecSQL!=null) {
            LOGGER.info("Processing MPPS Dose Message started");
            try {
                routingDm.getDefaultRoutingDm().insertMppsLocally(mppsDoseMessage);
                LOGGER.info("MPPS Dose Message stored localy");

                if(mppsDoseMessage.isFromTmaa()){
                    Collection<RemoteServer> remoteServers = RemoteServersList.getInstance().getSynchronizableServers();
                    if (!remoteServers.isEmpty()) {
                        Vector<String> recipients = new Vector<>();
                        for (RemoteServer srv : remoteServers) {
                            recipients.add(srv.getLorratecName());
                        }
                        // This server's own name is removed, so the dose is not sent back to
                        // itself.
                        recipients.removeElement(thisLorratecApplication.getProperties("lorratecName"));

                        mppsDoseMessage.setFromTmaa(false);

                        LOGGER.info("Sending MPPS to remote servers: " + String.join(",", recipients));
                        routingDm.getDefaultRoutingDm().insertMppsRemotely(recipients,mppsDoseMessage);
                    }
                }


            } catch (Exception e) {
                LOGGER.error("Could not insert information: " + e.getMessage(), e);
                return ErrorMessage.generateMessage(sessionIdentifier, "MomoRMIImpl.insertMPPSDoseInformation - could not insert information: "+e.getMessage());
            }
        }

        // Without a database nothing is stored, but the reply is still true.
        LOGGER.info("Processing MPPS Dose Message finished.  Sending successful reply");

        return createTrueMessage();
    }

    /**
     * Shared positive acknowledgement: a message whose only entry is Boolean true.
     */
    public Message createTrueMessage() {
        Message message = new Message(sessionIdentifier);
        message.put(new Boolean(true));
        return message;
    }

    private Message logVipAccess(VipAccessJustificationMessage input)
    {
        // Passes the access justification to the VIP notification helper with the owner's name and
        // the caller's address. When there is no database the call is skipped and the answer is
        // still true.
        if (mLorratecSQL!=null)
        {
            try {
                VipNotificationHelper.getInstance().notifyIfRequired(input.getElI(),  owner.getName(),  input.getComments(),  input.getPatientName(),  mLorratecSQL.getTmUserAddress(currentConnection, owner, ""), input.getElIDescription());

            } catch (Exception e) {
                LOGGER.error("Impossible to register access = [" + e.toString() + "]", e);
                return ErrorMessage.generateMessage(sessionIdentifier, "Impossible to register access = [" + e.toString() + "]");
            }
        }
        Message message = new Message(sessionIdentifier);
        message.put(new Boolean(true));
        return message;
    }

    private Message sendWorklist(SendWorklistMessage input)
    {
        Message message = new Message(sessionIdentifier);

        // no more services
        if (Storage.isFull_RefuseNewDocs()) {
            LOGGER.error("System is full ==> refuses any incoming image");
            message.put(new ErrorMessage("system is full ==> refuses any incoming image"));
            return message;
        }

        // check the session status
        if (servState == 2) {
            LOGGER.warn("WARNING:  session closed");
            return ErrorMessage.generateMessage(sessionIdentifier, "(session closed)");
        }

        WorklistData worklistData = input.getWorklistData();
        if(worklistData==null){
            return ErrorMessage.generateMessage(sessionIdentifier, "No worklist data found in the message");
        }

        try
        {

            // With no WorklistDbServer configured the data is dropped with a warning, and the
            // answer is still true.
            WorklistDbServer worklistDbServer = WorklistDbServer.getInstance();
            if(worklistDbServer==null){
                LOGGER.warn("No worklistDbServer defined on this entity. I won't store worklists");
            }else {
                worklistDbServer.addWorklist(worklistData);
            }


        } catch (Exception e) {
            LOGGER.error("Impossible to get mailbox: error message = [" + e.toString() + "]", e);
            return ErrorMessage.generateMessage(sessionIdentifier, "Impossible to get mailbox: error message = [" + e.toString() + "]");
        }

        message.put(new Boolean(true));
        message.setSecurityLevel(4);
        return message;
    }

    private Message getAdditionalInfo(GetAdditionalInfoMessage input)
    {

        // check the session status
        if (servState == 2) {
            LOGGER.warn("WARNING: session closed");
            return ErrorMessage.generateMessage(sessionIdentifier, "(session closed)");
        }

        // check the database connection
        if (mLorratecSQL==null) {
            return ErrorMessage.generateMessage(sessionIdentifier, "Server has lost connection to database");
        }


        // The answer holds, for each element id, a map of the requested MMel columns, where the
        // item icon is turned into the stored icon bytes. Null column values are left out of an
        // element's map, and ids not found in the table get no entry at all.
        Vector<String> elIds = input.getElIds();

        if(elIds==null){
            return ErrorMessage.generateMessage(sessionIdentifier, "No elementIDs found in the message");
        }

        Vector<String> listOfItemsRequested = input.getInfosRequested();

        if(listOfItemsRequested==null|| listOfItemsRequested.isEmpty()){
            return ErrorMessage.generateMessage(sessionIdentifier, "No items requested");
        }

        Hashtable<String,Hashtable<String,Object>> result  = new Hashtable<String,Hashtable<String,Object>>();
        try
        {
            //construct SQL command
            String sql = "";
            // Example: items [icon, modality] and ids [a, b] give SELECT elId,iconUrl,`modality`
            // FROM MMel WHERE elId IN ("a","b"). Column names are backquoted; in ids, backslashes
            // are doubled and double quotes are doubled.
            for(String item: listOfItemsRequested){
                if("icon".equals(item)){
                    sql += (!sql.isEmpty() ? "," : "") + "iconUrl";
                }else{
                    sql +=  (!sql.isEmpty() ? "," : "")  + quoteIdentifier(item);
                }
            }
            sql = "SELECT elId," + sql + " FROM MMel WHERE elId IN (";
            for(String elId: elIds){
                // escape the value so it cannot leave its quoted literal
                String escapedElId = elId == null ? null : elId.replace("\\", "\\\\").replace("\"", "\"\"");
                sql +=  "\"" + escapedElId + "\",";
            }
            // Removes the comma after the last id and closes the IN list.
            sql = sql.substring(0, sql.length() - 1) + ");";

            // execute the SQL command
            java.sql.ResultSet rs = mLorratecSQL.executeQuery(sql);

            //build the answer
            while ( rs.next() ){
                String elId = rs.getString("elId");
                Hashtable<String,Object> listForThisElement = result.get(elId);
                if(listForThisElement==null){
                    listForThisElement = new Hashtable<String, Object>();
                    result.put(elId, listForThisElement);
                }
                for(String item: listOfItemsRequested){
                    if("icon".equals(item)){
                        String iconUrl = rs.getString("iconUrl");
                        byte[] icon = Storage.getIcon(iconUrl);
                        if(icon!=null){
                            listForThisElement.put("icon",icon);
                        }
                    }else{
                        // Each requested item is read back by its own name, so an item must match
                        // a column label of the result.
                        Object object = rs.getObject(item);
                        if(object!=null){
                            listForThisElement.put(item,object);
                        }
                    }
                }
            }

        }catch (NoDBconnectionException e){
            LOGGER.error("Server has lost connection to database", e);
            return ErrorMessage.generateMessage(sessionIdentifier, "Server has lost connection to database");
        }
        catch (Exception e) {
            // Any other failure, such as a requested column that does not exist, becomes an error
            // message carrying the exception text.
            LOGGER.error(e.getMessage(), e);
            return ErrorMessage.generateMessage(sessionIdentifier, "Impossible to get mailbox: error message = [" + e.toString() + "]");
        }

        Message message = new Message(sessionIdentifier);
        message.put(result);
        message.setSecurityLevel(4);
        return message;

    }

    /**
     * Wraps a name in backquotes and doubles any backquote inside it, e.g. a`b becomes `a``b`. A
     * null name becomes `null`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * initialize :
     * Initialisation de ce 'service'
     * Le profile et accès SQL n'existe que maintenant !
     */
    public void initialize(profile Own, LorratecSQL pLorratecSQL, ConnectionInfo currentCon)
    {
        // A missing or non-numeric transfertPacketSize is only logged, and both exceptions and
        // errors are caught. Zero or negative values leave the current packet length unchanged.
        try{
            int size = Integer.valueOf(thisLorratecApplication.getProperties("transfertPacketSize"));
            if(size>0){
                PACKET_LENGTH=size;
            }
        }catch(Exception | Error e ){
            LOGGER.error(e.getMessage(), e);
        }

        this.currentConnection = currentCon;

        mLorratecSQL = pLorratecSQL;
        owner = Own;


        if (owner!=null) {
            // Appends entity login, entity address and user login to the current thread name so
            // log lines of this session can be told apart. Each call appends to the name the
            // thread already has.
            String name = Thread.currentThread().getName()+"-E:"+owner.getLogin()+"-A:"+owner.getAddress();
            if(currentConnection!=null && currentConnection.getUserInstance()!=null){
                name+="-L:"+currentConnection.getUserInstance().getLogin();
            }
            Thread.currentThread().setName(name);
        }
        // création de / connexion au wallet privé
        momoWallet = new RemoteMomoWallet(owner.getLogin());

    }

    /**
     * getMailbox : retourne le mail du profile concerné.
     * Le message résultat comprend
     * - la liste de [id_doc, date_doc]
     * - la liste des nouveaux documents
     */
    private Message getMailbox(GetMailboxMessageInterface userRequest) throws RemoteException
    {
        // session fermée
        if (servState == 2) {
            LOGGER.warn("session closed");
            return ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_DEFAULT, "Document can't be loaded by the server (session closed)");
        }

        // check the database connection
        if (mLorratecSQL==null) {
            return ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_DEFAULT, "Server has lost connection to database");
        }

        // The identity is normalized against this server's address before it is compared with the
        // cached one or passed to the search.
        UserIdentification userIdentification = userRequest.getUserIdentification();
        userIdentification = userIdentification.getNormalized(mLorratecSQL.getTmsAddress());

        //max is not used on server side !
        int max = -1;
        // max stays -1 and is never passed to the search; it only takes part in the cache
        // comparison.
        TmRequest request = userRequest.getRequest();

        boolean forceServerSearch = userRequest.getForceServerSearch();

        //Analyse le cache pour voir si un refresh est necessaire
        //Refresh is required if :
        //   the user's last document date is unknown or not before lastRefreshDate
        //   OR lastRefreshData is null : first logon on this instance of Momo
        //   OR lastRefreshUser is different than the new request user
        //   OR lastRefreshMax is different than the new request max
        //   OR lastRefreshParam is different than the new request param
        boolean refreshNeeded = true;
        // Cache hit example: same normalized user and an equal request (or both null) as last
        // time, and the user's last document date is unknown or before the previous refresh. The
        // answer then carries just -1 and 0 instead of results. A missing UserParam, or an error
        // while reading it, keeps refreshNeeded true.
        if (lastRefreshDate!=null&&lastRefreshUser!=null&&userIdentification.equals(lastRefreshUser)&&lastRefreshMax==max &&
                ((request!=null&&request.equals(lastRefreshParam)) || (lastRefreshParam==null&&request==null))){
            try{
                UserParam u = Users.getUserParams(userIdentification.getUserId());
                if(u!=null&&(u.getLastDocDate()==null|| u.getLastDocDate().before(lastRefreshDate))){
                    refreshNeeded=false;
                }
            }catch(Exception e){
                LOGGER.error(e.getMessage(),e);
            }
        }

        // A forced server search bypasses the cache even when nothing changed.
        if(!refreshNeeded&&!forceServerSearch){
            Message message = new Message(sessionIdentifier);
            message.put(-1);
            message.put(0);
            message.setSecurityLevel(4);
            return message;
        }

        // The cache is updated before the search runs. A search failure other than a lost database
        // therefore still counts as the last refresh.
        lastRefreshDate = new Date();
        lastRefreshUser = userIdentification;
        lastRefreshMax  = max;
        lastRefreshParam = request;

        request.setConnectionInfo(this.getConnectionInfo());

        // We add the extra criteria defined in his profile, if he has one.
        Object searchRestriction = currentConnection.getUserProperty("search.restriction");
        if (searchRestriction != null) {
            request.addCriteria((TmRequestCriteria) searchRestriction);
        }

        List<Vector> intermRes;


        String queryId = null;
        HashMap<String, String> properties = null;
        // By default, use the "configured" default usePureSqlSearch value, which is system defined.
        boolean usePureSqlSearches = thisLorratecApplication.isUsePureSqlSearch();
        // If supported, extract the reqested "usePureSqlSearch" value.
        if (userRequest instanceof GetMailboxMessage2) {
            // The query id is passed to the search, and cancelMailboxSummaryCommand cancels
            // queries by such an id.
            queryId = ((GetMailboxMessage2)userRequest).getQueryId();
            // If available, extract the 'properties' Map
            properties = ((GetMailboxMessage2) userRequest).getProperties();
            // And extract the requested value, if set.
            if (properties != null && properties.get("usePureSqlSearch") != null) {
                // The message can only switch the pure SQL search on: the requested value is ORed
                // with the system default, so a false in the properties never turns off a true
                // default.
                try {
                    // OR with the system defined default value.
                    usePureSqlSearches = usePureSqlSearches | Boolean.valueOf(properties.get("usePureSqlSearch"));
                } catch (Exception e) {
                    // If extraction fails, log the failure.
                    LOGGER.error("Impossible to extract the 'usePureSqlSearch' property from GetMailboxMessage (using FALSE as default) : " + e, e);
                }
            }
        }
        try
        {
            // Pure SQL search is never used when the connection key name contains TMAA in any
            // case, whatever the flag says.
            intermRes = SearchInternalService.getMailbox(userIdentification, request, queryId, usePureSqlSearches && !currentConnection.getKeyName().toUpperCase().contains("TMAA"),LOGGER,mLorratecSQL);
            if (intermRes == null) {
                return ErrorMessage.generateMessage(sessionIdentifier,GetMailboxMessage.ERROR_DEFAULT,"Impossible to get mailbox");
            }
        } catch (NoDBconnectionException e){
            LOGGER.error("Server has lost connection to database", e);
            lastRefreshDate = null; //this will force refresh next time
            return ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_NO_DB, "Server has lost connection to database");
        } catch (LorratecInvalidUserException e){
            LOGGER.error(e.getMessage(),e);
            // An invalid-user answer carries, after the error, the server address taken from the
            // exception. A cancelled query carries an empty string in the same place.
            Message m = ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_INVALID_USER, e.toString());
            m.put(e.getTmAddress());
            return m;
        } catch (TmSqlQueryCancelledException qce) {
            LOGGER.error(qce.getMessage(),qce);
            Message m = ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_QUERY_CANCELLED, qce.toString());
            m.put("");
            return m;
        }catch (Exception e) {
            LOGGER.error(e.getMessage(),e);
            return ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_DEFAULT, "Impossible to get mailbox: error message = [" + e.toString() + "]");
        }


        // Filter by criteria on the TDB
        List<String> docIdsFromTdbSearch = retrieveDocIdsFromTdbSearch(request);
        // Filtering applies only on prototype instances whose request has triple-store criteria.
        // Both the list of (docId, date) couples and the new-doc list are reduced to the docs
        // found by that search.
        if (docIdsFromTdbSearch != null) {
            final List<String> finalDocIdsFromTdbSearch = new ArrayList<>(docIdsFromTdbSearch);
            Vector<couple<String, String>> allDocIds = (Vector) intermRes.get(0).stream()
                    .filter(e -> finalDocIdsFromTdbSearch.contains(((couple) e).getFirst()))
                    .collect(Collectors.toCollection(Vector::new));
            Vector<String> newDocIds = (Vector) intermRes.get(1).stream()
                    .filter(e -> finalDocIdsFromTdbSearch.contains(e))
                    .collect(Collectors.toCollection(Vector::new));
            intermRes.set(0, allDocIds);
            intermRes.set(1, newDocIds);
        }


        // An empty result is sent as two empty vectors, so the client always reads the same
        // two-entry shape.
        Message message = new Message(sessionIdentifier);

        // Envoi des résultats d'une page d'IHM
        Vector tempV = intermRes.get(0);
        // First scan OK, so propagate the data down
        if (tempV!=null&&!tempV.isEmpty()){
            // Sort direction 0 keeps the search order; any other value reverses it, e.g.
            // [d1,d2,d3] is sent as [d3,d2,d1]. The new-doc list is never reversed.
            if(request.getSortDirection()==0){
                message.put(tempV);
            }else{
                Vector res= new Vector();
                for (int i=tempV.size()-1;i>=0;i--){
                    res.addElement(tempV.elementAt(i));
                }
                message.put(res);
            }
            // Add the newdocid populated list
            tempV = intermRes.get(1);
            if (tempV==null) {
                message.put(new Vector());
            } else {
                message.put(tempV);
            }
        } else{

            // no docs
            message.put(new Vector());

            // push 0 new docs
            message.put(new Vector());
        }


        message.setSecurityLevel(7);
        return message;
    }

    private static List<String> retrieveDocIdsFromTdbSearch(TmRequest request) {
        // Returns null when the filter does not apply (a non-prototype instance, or no
        // triple-store criteria), and otherwise the doc ids found, possibly none. getMailbox
        // treats the two results differently: null skips filtering, while an empty list removes
        // every entry.
        if(!thisLorratecApplication.isPrototype()){
            return null;
        }

        List<TmRequestCriteria> tdbRelatedCriteria = request.getCriterias().stream()
                .filter(c -> SearchModel.TDB_SEARCH_FIELD.keySet().contains(c.getType()))
                .collect(Collectors.toList());
        if (tdbRelatedCriteria.isEmpty()) {
            return null;
        }

        // Build the query for the jena tdb server
        URI DEFAULT_NAMESPACE = URI.create("http://lorratec.com/model/");
        URI MEASURE_FOLLOW_UP_NAMESPACE = DEFAULT_NAMESPACE.resolve("MeasureFollowup/");
        String sparqlCriterionBlockTemplate = "{\n"
            + "        ?evolution <${criterionUri}> ?${criterionName} .\n"
            + "        ${sparqlFilter}\n"
            + "    }";
        List<String> sparqlCriterionBlocks = new ArrayList<>();
        // Each criterion becomes one SPARQL block that binds ?evolution to a value of that
        // criterion's measure property under a numeric filter. The blocks are joined with UNION,
        // then chained through the target annotation, its image and that image's series to the
        // series' internal element id.
        for (TmRequestCriteria criterion : tdbRelatedCriteria) {
            String criterionName = SearchModel.TDB_SEARCH_FIELD.get(criterion.getType());
            String criterionUri = String.valueOf(MEASURE_FOLLOW_UP_NAMESPACE.resolve(criterionName));
            Map<String, String> valuesMap = new HashMap<>();
            valuesMap.put("criterionName", criterionName);
            valuesMap.put("criterionUri", criterionUri);
            valuesMap.put("sparqlFilter", SparqlUtils.buildSparqlFilterFromNumericValue(criterionName, criterion.getCriteria2()));
            StringSubstitutor substitutor = new StringSubstitutor(valuesMap);
            sparqlCriterionBlocks.add(substitutor.replace(sparqlCriterionBlockTemplate));
        }

        List<String> docIdsFromTdbSearch = new ArrayList<>();
        if (!sparqlCriterionBlocks.isEmpty()) {
            try {
                String sparql = "SELECT DISTINCT ?elId {\n    "
                        + sparqlCriterionBlocks.stream().collect(Collectors.joining(" UNION "))
                        + "\n    ?evolution <"+MEASURE_FOLLOW_UP_NAMESPACE.resolve("hasTarget") +"> ?annotation ."
                        + "\n    ?annotation <"+DEFAULT_NAMESPACE.resolve("hasTarget") +"> ?image ."
                        + "\n    ?image <"+DEFAULT_NAMESPACE.resolve("isImageOf") +"> ?series ."
                        + "\n    ?series <"+DEFAULT_NAMESPACE.resolve("internalId")+"> ?elId ."
                        + "\n}";

                List<String> variableList = Arrays.asList("elId");
                List<Map<String, Object>> mapList =  DaoFactory.getInstance().getJenaTdbTechnicalDao().selectForList(sparql, variableList);

                // Element ids are mapped to doc ids, and rows or ids that map to null are dropped.
                List<String> elIdsFromTdbSearch = mapList.stream().map(r -> (String) r.get("elId")).filter(Objects::nonNull).collect(Collectors.toList());
                docIdsFromTdbSearch = elIdsFromTdbSearch.stream()
                        .map(DocMM::getDocIdFromElId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            } catch (IOException e) {
                // An IOException from the store is logged and leaves the empty list, which makes
                // getMailbox drop every entry.
                LOGGER.error("Error while searching TDB", e);
            }
        }
        return docIdsFromTdbSearch;
    }

    /**
     * Loads the headers of the requested documents, from the local database or from the given remote server.
     *
     * @param inputMessage The request holding the user, the server and the document IDs
     * @return A message holding the headers, or an error message
     * @throws RemoteException
     */
    private Message getHeader(GetHeaderMessage inputMessage) throws RemoteException {
        // Unlike getMailbox, errors here are added as entries of the normal message instead of
        // being built with an error code.
        long startTime = System.currentTimeMillis();
        Message message = new Message(sessionIdentifier);
        // secutity level to default value
        message.setSecurityLevel(4);

        if (servState == 2) {
            LOGGER.warn("session closed");
            message.put(new ErrorMessage("Document can't be loaded by the server (session closed)"));
            return message;
        } else if (mLorratecSQL == null) {
            LOGGER.error("NO_DB : Server has lost connection to database");//$NON-NLS-1$
            message.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
            return message;
        }

        UserIdentification userIdentification = inputMessage.getUserIdentification();
        String server = inputMessage.getServer();
        Boolean fromTMR = inputMessage.getFromTMR();
        StringVector requestedDocIds = inputMessage.getDocIds();

        Vector result = new Vector();

        userIdentification = userIdentification.getNormalized(mLorratecSQL.getTmsAddress());

        //Use TM-Community user identification for TM Communauty queries.
        if (lastRefreshParam != null
                && CollectionUtils.isNotEmpty(lastRefreshParam.getCriterias())
                && StringUtils.isNotBlank(lastRefreshParam.getCriterias().get(0).getCriteria2())
                && lastRefreshParam.getCriterias().get(0).getCriteria2().contains("TMCOM")) {

            // When the last mailbox query's first criterion mentions TMCOM, headers are read as
            // the tm-community user instead of the caller. If that user cannot be loaded, the
            // caller's identity is kept.
            try {
                userIdentification = new UserIdentification(ServerUserInstancesManager.getInstance()
                        .getUserInstanceFromLogin("tm-community"));
            }
            catch (SQLException | NoDBconnectionException e) {
                LOGGER.error("Problem while getting user identification fro TM-Community", e);
            }
        }

        // A null server name counts as this server.
        if (isLocalServer(server)) {
            try {
                result = mLorratecSQL.getDocHeaders(requestedDocIds.getVector(), userIdentification, false, false);

                //Try to fetch documents on all remote search servers.
                if (result == null && fromTMR
                        && thisLorratecApplication.getBooleanProperty("automaticallyGetUnknownDocsOnRemoteSearchServers",
                        false)) {

                    // A null local result triggers the remote search only for TMR callers and only
                    // when automaticallyGetUnknownDocsOnRemoteSearchServers is enabled. Every
                    // server is asked and each answer overwrites the previous one, so the last
                    // server queried supplies the result.
                    Vector<RemoteServer> remoteSearchServers = RemoteServersList.getInstance()
                            .getRemoteSearchServers();

                    for (RemoteServer Rserver : remoteSearchServers) {
                        try {
                            UserIdentification remoteUser = RemoteServersList.getInstance()
                                    .computeRemoteServerUser(userIdentification, Rserver.getLorratecName());

                            momo m;
                            boolean flag = false;
                            // retry once after restarting the remote momo
                            for (;;) {
                                // The wallet is asked for the connection inside the loop, so the
                                // retry uses the one rebuilt by restartRemoteServerMomo.
                                m = getRemoteServerMomo(Rserver.getLorratecName());
                                try {
                                    result = m.getHeader(requestedDocIds.getVector(), remoteUser, null, false);
                                    break;
                                }catch(RemoteException e) {
                                    if(flag) throw e;
                                    flag = true;
                                    restartRemoteServerMomo(Rserver.getLorratecName());
                                    LOGGER.error(e.getMessage(), e);
                                }
                            }
                        }
                        catch (Exception e1) {
                            // A failure on one remote server ends the whole request with an error,
                            // and the remaining servers are not tried.
                            LOGGER.error(e1.getMessage(), e1);
                            message.put(new ErrorMessage("Error in MomoRMIimpl.getHeader(): " + e1.toString()));
                            message.setSecurityLevel(4);
                            return message;
                        }
                    }


                    // A null result after the remote servers, including when none are configured,
                    // is reported as an error. When the remote search is not enabled, a null local
                    // result is instead sent as a null header list.
                    if (result == null) {
                        message.put(new ErrorMessage(
                                "Error in MomoRMIimpl.getHeader(): LorratecSQL.getDocHeaders() returned null"));
                        message.setSecurityLevel(4);
                        return message;
                    }
                }

            } catch (NoDBconnectionException e) {
                LOGGER.error("NO_DB: Server has lost connection to database", e);
                message.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
                return message;
            }catch (Exception e1) {
                LOGGER.error(e1.getMessage(), e1);
                message.put(new ErrorMessage("Error in MomoRMIimpl.getHeader(): " + e1.toString()));
                message.setSecurityLevel(4);
                return message;
            }
        } else {
            try {
                // For another server, the caller's identity is first translated into that server's
                // user.
                UserIdentification remoteUser = RemoteServersList.getInstance()
                        .computeRemoteServerUser(userIdentification, server);
                momo m;
                boolean flag = false;
                // retry once after restarting the remote momo
                for(;;) {
                    m = getRemoteServerMomo(server);
                    try {
                        result = m.getHeader(requestedDocIds.getVector(), remoteUser, null, false);
                        break;
                    }catch(RemoteException e) {
                        if(flag) throw e;
                        flag = true;
                        restartRemoteServerMomo(server);
                        LOGGER.error(e.getMessage(), e);
                    }
                }

            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                message.put(new ErrorMessage("Error in MomoRMIimpl.getHeader(): " + e.toString()));
                message.setSecurityLevel(4);
                return message;
            }
        }
        message.put(result);

        int nbRes = 0;
        if (null != result) {
            nbRes = result.size();
        }
        // A null result is logged as 0 headers.
        PERF_LOGGER.info("MomoRMIImpl.getHeader (localServer = " + isLocalServer(server) + "): "
                + (System.currentTimeMillis() - startTime) + " msec for " + nbRes + " headers");
        return message;

    }

    /**
     * Cancels the mailbox summary command of the given query on the given servers.
     *
     * @param inputMessage The request holding the query ID and the comma separated server identifiers
     */
    private Message cancelMailboxSummaryCommand(CancelMailboxSummaryCommandMessage inputMessage) {
        Message message = new Message(sessionIdentifier);
        // security level to default
        message.setSecurityLevel(4);

        if (servState == 2) {
            LOGGER.warn("session closed");
            message.put(new ErrorMessage("Impossible to cancel the command (session closed)"));
            return message;
        } else if (mLorratecSQL == null) {
            LOGGER.error("NO_DB: Server has lost connection to database");
            message.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
            return message;
        }
        String queryId = inputMessage.getQueryId();
        String servers = inputMessage.getServer();

        LOGGER.info("MomoRMIimpl.cancelMailboxSummaryCommand(" + queryId + "," + servers + ")");
        // servers is a comma-separated list. For example, "A,B" cancels the query locally if A is
        // this server and remotely on B. The first failure answers an error and leaves the later
        // servers uncancelled.
        StringTokenizer st = new StringTokenizer(servers, ",");
        while (st.hasMoreTokens()) {
            String server = st.nextToken();

            if (isLocalServer(server)) {
                try {
                    mLorratecSQL.cancelQuery(queryId);
                } catch (Exception e1) {
                    LOGGER.error(e1.getMessage(), e1);
                    message.put(new ErrorMessage("Error in MomoRMIimpl.cancelMailboxSummaryCommand(): " + e1.toString()));
                    message.setSecurityLevel(4);
                    return message;
                }
            } else {
                try {
                    boolean flag = false;
                    momo m;
                    for(;;) {
                        m = getRemoteServerMomo(server);
                        try {
                            m.cancelMailboxSummaryCommand(new QueryIdInfo(queryId, server));
                            break;
                        }catch(RemoteException e) {
                            if (flag) throw e;
                            restartRemoteServerMomo(server);
                            flag = true;
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                } catch (Exception e1) {
                    LOGGER.error(e1.getMessage(), e1);
                    message.put(new ErrorMessage("Error in MomoRMIimpl.cancelMailboxSummaryCommand(): " + e1.toString()));
                    message.setSecurityLevel(4);
                    return message;
                }
            }
        }
        return message;
    }

    /**
     * Registers the online availability of the user on the interactive presence server.
     */
    private Message interactiveSetAvailability(InteractiveSetAvailabilityMessage msg) throws RemoteException {
        Message message = new Message(sessionIdentifier);

        if (servState == 2) {
            //TODO translate
            LOGGER.warn("session closed");
            message.put(new ErrorMessage("Server can't set you as available"));
            return message;
        }

        // The property value is trimmed; an empty value means no presence server, and the client
        // receives a NoInteractivityServerMessage instead of an error.
        String ipm = thisLorratecApplication.getProperties("interactivePresenceServer").trim();
        InteractiveUser user = msg.getUser();
        boolean availability = msg.isAvailable();

        // if user wants to be available, sets his name
        if (availability && msg.isFromTmr() && getConnectionInfo() != null
                && getConnectionInfo().getUserInstance() != null) {
            // Only a TMR request to become available takes its display name from the connection's
            // user instance.
            user.setName(getConnectionInfo().getUserInstance().getName());
        }

        if (ipm.isEmpty()) {
            LOGGER.warn("WARNING: Server can't manage interactivity (no interactivePresenceServer defined)");
            // TODO translate
            message.put(new NoInteractivityServerMessage(
                    "Server can't manage interactivity (no interactivePresenceServer defined)"));
            return message;
        }

        // This server is the presence server when its application profile login equals the
        // configured value. The answer then holds the applied availability followed by the
        // manager's timeout delay.
        if (thisLorratecApplication.getApplicationProfile().getLogin().equals(ipm)) {
            InteractivePresenceManager interactivePresenceManager = InteractivePresenceManager.getInstance();
            interactivePresenceManager.set(user, availability);
            LOGGER.info("Interactive presence set as " + availability + " for user " + user.getName() + " (call info: "
                    + user.getPhone() + ") - " + user.getIp() + ":" + user.getPort());
            message.put(availability);
            message.put(interactivePresenceManager.getCheckTimeoutDelay());
            return message;
        }

        try {
            boolean flag = false;
            for(;;) {
                momo m = getRemoteServerMomo(ipm);
                try {
                    // The relayed message is rebuilt with the TMR flag false, so the presence
                    // server does not rename the user again. Its answer is returned as received,
                    // and execute then retags it with the caller's session.
                    return m.sendMessage(new InteractiveSetAvailabilityMessage(user, availability, false));
                }catch(RemoteException e) {
                    if(flag) throw e;
                    flag = true;
                    restartRemoteServerMomo(ipm);
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            message.put(new ErrorMessage("Error in MomoRMIimpl.interactiveSetAvailability(): " + e.toString()));
            message.setSecurityLevel(4);

            return message;
        }
    }

    /**
     * Returns the list of online available users.
     */
    private Message interactiveGetUsers(InteractiveGetUsersMessage msg) throws RemoteException {
        Message message = new Message(sessionIdentifier);

        if (servState == 2) {
            LOGGER.warn("session closed");
            //TODO ajouter dans translatemanager
            message.put(new ErrorMessage("Server cannot give you users"));
            return message;
        }

        // The same presence-server resolution as interactiveSetAvailability: an empty property
        // answers NoInteractivityServerMessage, this server answers from its own manager, and any
        // other server is asked remotely.
        String ipm = thisLorratecApplication.getProperties("interactivePresenceServer").trim();

        if (ipm.isEmpty()) {
            LOGGER.warn("WARNING: Server can't manage interactivity (no interactivePresenceServer defined)");
            //TODO changer message et ajouter dans translatemanager
            message.put(new NoInteractivityServerMessage(
                    "Server can't manage interactivity (no interactivePresenceServer defined)"));
            return message;
        }

        if (thisLorratecApplication.getApplicationProfile().getLogin().equals(ipm)) {
            message.put(InteractivePresenceManager.getInstance().getList());
            return message;
        }

        try {
            boolean flag = false;
            for(;;) {
                momo m = getRemoteServerMomo(ipm);
                try {
                    return m.sendMessage(new InteractiveGetUsersMessage());
                }catch(RemoteException e) {
                    if(flag) throw e;
                    flag = true;
                    restartRemoteServerMomo(ipm);
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }catch(Exception e1) {
            LOGGER.error(e1.getMessage(), e1);
            message.put(new ErrorMessage("Error in MomoRMIimpl.interactiveGetUsers(): " + e1.toString()));
            message.setSecurityLevel(4);

            return message;

        }
    }


    /**
     * Prepares a download. Local headers come from the viewers or disk on non-server instances and
     * then from the database; each element gets a transfer mode and an open stream or splitter;
     * documents on other servers, or local documents backed up on a server, are prepared there
     * through RetrieveDmMessage. The answer lists, in order: elements with no URL, off-line
     * elements preceded by the retrieval policy, storage folders not found, and the server-backed
     * document ids with their server doc ids and headers.
     */
    @SuppressWarnings("unchecked")
    private Message retrieveDM(RetrieveDmMessage msg) throws RemoteException {
        int i = 0;
        Message message = new Message(sessionIdentifier);

        if (servState == 2) {
            LOGGER.warn("session closed");
            message.put(new ErrorMessage("Document can't be loaded by the server (session closed)"));
            return message;
        }

        DocMM toSend = null;
        DmIdentificationList ids = msg.getDocIds();
        // The rate is stored per session, so the latest RetrieveDmMessage governs the throttling
        // of every download still running in this session.
        rateForThisDm = msg.getRate();
        UserIdentification userIdentification = msg.getUserIdentification();
        LOGGER.info("dmIds = [" + ids + "], rate=" + rateForThisDm + ", user=[" + userIdentification + "]");
        Vector elementsNullUrl = new Vector();
        Vector elementsOffLine = new Vector();   // off-line elements cannot be retrieved now
        Vector storagePathsNotFound = new Vector();
        Vector remoteServerBackupedDocuments = new Vector();
        String typeOfDownload = msg.getTypeOfDownload();
        // MednucOptimize and background downloads skip the image modes: their 2D elements are sent
        // raw in mode 0, unless the element is video, which keeps mode 4.
        boolean mednucOptimize = "MednucOptimize".equals(typeOfDownload) || "background".equals(typeOfDownload);

        // classify doc requests per remote server. Docs of this server are under the empty key
        HashMap<String, List<String>> docIdsPerServer = classifyDmIdentificationList(ids);

        // Local documents are taken out of the map, so the remote loop further down sees only
        // other servers.
        List<String> localDocIds = docIdsPerServer.get("");
        docIdsPerServer.remove("");

        Vector<DocMM> docsToSend = null;

        if (localDocIds != null) {
            // Pre-sized with nulls, so each header can be stored at the position of its id in
            // localDocIds.
            docsToSend = VectorUtilities.createAndFill(localDocIds.size(), null);
        }

        // retrieve local documents
        if (localDocIds != null) {
            String id = null;
            try {
                // Only non-server instances look in the viewers first. A document no viewer holds
                // is read from disk only when there is no database, and a disk failure aborts the
                // whole request.
                if (!thisLorratecApplication.isCurrentInstanceTMServer()) {
                    for (int doc = 0;
                         (localDocIds != null) && (doc < localDocIds.size());
                         doc++) {
                        id = localDocIds.get(doc);

                        // take the DocMM held by the viewers, if any,
                        // otherwise load its header from disk
                        toSend = ViewerManager.retrieveDm(id, ViewerType.VIEWER_UNKNOWN);

                        if ((toSend == null) && (mLorratecSQL == null)) {
                            toSend = new DocMM();

                            boolean res = false;

                            res = toSend.loadHeaderOnlyFromDisk(id, true);

                            if (!res) {
                                LOGGER.error("Impossible to deliver the document " + id);
                                message.put(new ErrorMessage("Document can't be loaded by the server (impossible to load document from disk)"));
                                return message;
                            }
                        }
                        docsToSend.setElementAt(toSend, doc);
                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug("loaded from disk doc [" + toSend + "]");
                    }
                }

                // now look the not found DocMM in DB
                Vector missingDocs = new Vector();
                // Collects the ids that are still missing; on a server instance this is every id.
                for (int doc = 0;
                     (localDocIds != null) && (doc < localDocIds.size());
                     doc++) {
                    id = localDocIds.get(doc);
                    if (docsToSend.elementAt(doc) == null) {
                        missingDocs.addElement(id);
                    }

                }
                try {
                    // the hostname of current tms can be added to the user (delegated information)
                    userIdentification = userIdentification.getNormalized(mLorratecSQL.getTmsAddress());

                    // Now reload these headers from the DB
                    missingDocs = mLorratecSQL.getDocHeaders(missingDocs, userIdentification, false, false);

                    if (missingDocs != null) {
                        for (int doc = 0; doc < missingDocs.size(); doc++) {
                            toSend = (DocMM) missingDocs.elementAt(doc);
                            // Headers are placed by looking up their id in localDocIds, not by
                            // their position in the returned vector.
                            int index = localDocIds.indexOf(toSend.getId());
                            if (index >= 0) {
                                if (index < docsToSend.size()) {
                                    docsToSend.setElementAt(toSend, index);
                                    if (LOGGER.isDebugEnabled())
                                        LOGGER.debug("loaded from DB doc [" + toSend + "]");
                                }
                            }
                        }
                    }

                } catch (NoDBconnectionException ne) {
                    LOGGER.error("NO_DB: Server has lost connection to database", ne);
                    message.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
                    return message;

                } catch (Exception e) {
                    LOGGER.error("Impossible to deliver the document " + id + " : " + e.getMessage(), e);
                    // The answer containing 'probably bad user' matches a phrase that
                    // retrieveDocFromRemoteServers checks for in remote failures.
                    if (e.toString().contains("Unable to read the users list")) {
                        message.put(new ErrorMessage("Document can't be loaded by the server (probably bad user [" + userIdentification + "])"));
                        return message;
                    } else {
                        message.put(new ErrorMessage("Document can't be loaded by the server (impossible to load the document from DB)"));
                        return message;
                    }
                }

                // now we have all the headers or all have failed
                for (int doc = 0; doc < docsToSend.size(); doc++) {
                    // Any header still missing fails the request as a whole.
                    if (docsToSend.elementAt(doc) == null) {
                        LOGGER.error("impossible to load document [" + localDocIds.get(doc) + "]");
                        message.put(new ErrorMessage("Document " + localDocIds.get(doc) + " can't be loaded by the server (impossible to load the document)"));
                        return message;
                    }
                }

                // A document whose first element has no usable local file but a backup URL
                // starting with SERVER: is moved to that server's list, under the doc id taken
                // from the backup URL. i is decremented because the removal shifts the next
                // document into the current index. The local and server ids are recorded as a
                // pair.
                for (i = 0; i < docsToSend.size(); i++) {
                    DocMM doc = docsToSend.elementAt(i);
                    basicElHeader el = doc.getFirstElement();
                    if (((el.getUrl() == null)
                            || ((el.getUrl() != null) && (el.getUrl().isEmpty() || (mLorratecSQL != null) && ((StorageUtilities.getFileFromUrl(el.getUrl()) == null) || (!StorageUtilities.getFileFromUrl(el.getUrl()).exists())))))
                            && (el.getBackupURL() != null) &&
                            el.getBackupURL().startsWith("SERVER:")) {
                        String server = basicElHeader.getServerFromBackupUrl(el.getBackupURL());

                        if (server != null) {
                            // move the document to the list of its backup server
                            List<String> serverDocIds = docIdsPerServer.get(server);
                            if (serverDocIds == null) {
                                serverDocIds = new ArrayList<String>();
                                docIdsPerServer.put(server, serverDocIds);
                            }
                            String newDocId = basicElHeader.getDocIdFromBackupUrl(el.getBackupURL());

                            if (newDocId != null) {
                                serverDocIds.add(newDocId);
                                docsToSend.remove(doc);
                                i--;
                                remoteServerBackupedDocuments.addElement(doc.getId());
                                remoteServerBackupedDocuments.addElement(newDocId);
                            }
                        }
                    }
                }

                for (int doc = 0; doc < docsToSend.size(); doc++) {
                    toSend = docsToSend.elementAt(doc);
                    basicElHeader firstElement = toSend.getFirstElement();
                    // A 2D first element is replaced by a dicomStudy copy before modes are chosen.
                    // prepareElement later casts elements in modes 1 to 3 to dicomStudy.
                    if (firstElement instanceof El2D) {
                        dicomStudy ds = new dicomStudy();
                        ds.copyFrom(firstElement);
                        toSend.getElementsVector().set(0, ds);
                        firstElement = ds;
                    }

                    for (basicElHeader bel : toSend.getElementsVector()) {
                        boolean noUrl = false;
                        // An element counts as having no URL when its URL is null or empty, or,
                        // with a database, when the URL maps to no file or to a missing file.
                        if ((bel.getUrl() == null)
                                || ((bel.getUrl() != null) && (bel.getUrl().isEmpty() ||
                                ((mLorratecSQL != null) && ((StorageUtilities.getFileFromUrl(bel.getUrl()) == null) || (!StorageUtilities.getFileFromUrl(bel.getUrl()).exists()))))))
                            noUrl = true;
                        // With a database, a backup file that exists replaces the URL. If only the
                        // backup file's folder exists, the backup URL is still used, but the
                        // element is also reported as off-line.
                        if (noUrl && (bel.getBackupURL() != null) && (!bel.getBackupURL().isEmpty()) && (mLorratecSQL != null)) {
                            if (StorageUtilities.getFileFromUrl(bel.getBackupURL()) != null) {
                                File fileBackup = StorageUtilities.getFileFromUrl(bel.getBackupURL());
                                if (fileBackup.exists()) {
                                    LOGGER.warn("Element [" + bel.getId() + "]: URL [" + bel.getUrl() + "] not found or unreachable: using urlbackup instead [" + bel.getBackupURL() + "]");
                                    bel.setUrl(bel.getBackupURL());
                                    noUrl = false;
                                } else if (fileBackup.getParentFile().exists()) {
                                    LOGGER.warn("Element [" + bel.getId() + "]: URL [" + bel.getUrl() + "] not found or unreachable: urlbackup [" + bel.getBackupURL() + "] unreachable probably off-line");
                                    bel.setUrl(bel.getBackupURL());
                                    noUrl = false;
                                    elementsOffLine.addElement(bel.getId());
                                }
                            }

                        }
                        boolean isOffLine = false;
                        if (noUrl) {
                            profile p = null;
                            if (LOGGER.isDebugEnabled())
                                LOGGER.debug("noUrl: offlineRetrievalPolicy = " + thisLorratecApplication.getProperties("offLineRetrievalPolicy", "") + ", userInstance = " + currentConnection.getUserInstance() + ", key name = " + currentConnection.getKeyName());
                            // When the policy starts with DICOM_QR or LABEL and the caller has a
                            // user instance or a known user profile key, the element is not
                            // reported as missing. A caller without a user instance but with a
                            // userProfile key first gets retrieveDocFromRemoteServers; when that
                            // fails, or in any other case, the element is listed as off-line.
                            // Other policies list it as having no URL.
                            if ((((thisLorratecApplication.getProperties("offLineRetrievalPolicy", "").startsWith("DICOM_QR") || thisLorratecApplication.getProperties("offLineRetrievalPolicy", "").startsWith("LABEL")))
                                    && (currentConnection.getUserInstance() != null ||
                                    ((p = profile.findUserProfile(currentConnection.getKeyName())) != null)))) {
                                LOGGER.warn("Element [" + bel.getId() + "]: URL [" + bel.getUrl() + "] not found or unreachable, probably off-line because 'offLineRetrievalPolicy'=DICOM_QR or LABEL");
                                noUrl = false;
                                if (!(p instanceof userProfile && retrieveDocFromRemoteServers(toSend, userIdentification))) {
                                    elementsOffLine.addElement(bel.getId());
                                    isOffLine = true;
                                }
                            } else {
                                LOGGER.warn("Adding null Url for element ID [" + bel.getId() + "] for user [" + userIdentification + "]");
                                elementsNullUrl.addElement(bel.getId());
                            }
                        }
                        if (noUrl) {
                            // Reaching this point with noUrl still true means the no-URL branch
                            // applied; the missing parent folder is then added once to
                            // storagePathsNotFound.
                            File file = StorageUtilities.getFileFromUrl(bel.getUrl());
                            if ((file != null) && (file.getParentFile() != null)) {
                                if (!file.getParentFile().exists())
                                    VectorUtilities.addElementUnique(storagePathsNotFound, file.getParent());
                            }
                        }

                        if (!isOffLine && !noUrl) {
                            elIFromElId.put(bel.getId(), bel.getI());
                            // Mode choice for a 2D element: LLMRzip 1.0 gives 2, JPEG 2000 gives
                            // 3, a bundle gives 0. Otherwise mode 4 is used when this backend and
                            // the client are both at least version 4.20, compared as strings (e.g.
                            // 4.21 and 5.0 pass, 4.1 fails), and the client entity passes the
                            // indexOfFirst test on tmr, tms, tmp, tmis, tmzfp; all other cases get
                            // 1. Non-2D or optimised elements get 4 if video, otherwise 0.
                            if (!mednucOptimize && bel instanceof El2D) {
                                int compr = bel.getCompressionVersion();
                                if (compr == Correspondancies.getIFromCompressionVersion("LLMRzip 1.0")) {
                                    modeFromElId.put(bel.getId(), Integer.valueOf(2));
                                } else if (compr == Correspondancies.getIFromCompressionVersion("JPEG 2000")) {
                                    modeFromElId.put(bel.getId(), Integer.valueOf(3));
                                } else if (bel instanceof ElBundle) {
                                    modeFromElId.put(bel.getId(), Integer.valueOf(0));
                                } else if (("4.20".compareTo(thisLorratecApplication.getVersionNumber()) <= 0) &&
                                        thisLorratecApplication.isCurrentInstanceABackend() &&
                                        (currentConnection.getClientEntity() != null) &&
                                        (StringUtilities.indexOfFirst(currentConnection.getClientEntity().toLowerCase(), new String[]{"tmr", "tms", "tmp", "tmis", "tmzfp"}) == 0) &&
                                        ("4.20".compareTo(currentConnection.getClientVersion()) <= 0))
                                    modeFromElId.put(bel.getId(), Integer.valueOf(4));
                                else
                                    modeFromElId.put(bel.getId(), Integer.valueOf(1));
                            } else if (DicomUtilities.isVideoPhotometricInterpretation(bel)) {
                                modeFromElId.put(bel.getId(), Integer.valueOf(4));
                            } else
                                modeFromElId.put(bel.getId(), Integer.valueOf(0));

                            // Each prepared element starts at position 0, with its final blob size
                            // as length. getNextPacket mode 0 uses that length as the total, and
                            // finishEm uses it to test completion.
                            posInCodedFromElId.put(bel.getId(), Long.valueOf(0));
                            elLengthFromElId.put(bel.getId(), bel.getFinalBlobSize());

                            // Opens the stream or splitter matching the mode. A failure here ends
                            // the whole request through the Throwable handler below.
                            prepareElement(bel);
                        }

                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug("momoRMIimpl.retrieveDM: el [" + bel.getId() + "]: mode = " + modeFromElId.get(bel.getId()) + ", elLength = " + posInCodedFromElId.get(bel.getId()));
                    }

                    // Reset for each document, so the time and bytes finishEm reports cover only
                    // the last document prepared.
                    downloadStartTime = System.currentTimeMillis();
                    currentlySentBytes = 0L;
                    // Adds a monitoring entry only when traceMailbox is yes; finishEm removes it.
                    if (thisLorratecApplication.getProperties("traceMailbox").compareTo("yes") == 0)
                        TmsMonitoring.addDownload(owner.getLogin(), currentConnection.getAddress().toString(), toSend.getId(), -1L);
                }
            } catch (Throwable e) {
                LOGGER.error("impossible to load document [" + id + "] : " + e.toString(), e);
                message.put(new ErrorMessage("Document can't be loaded by the server (Server error : " + e.toString() + ")"));
                return message;
            }
        }

        // then interrogate all remote DB for other documents
        Iterator<String> enumeration = docIdsPerServer.keySet().iterator();
        // Each other server gets one RetrieveDmMessage holding all its doc ids and the translated
        // user. Its no-URL list is merged into this answer.
        while (enumeration.hasNext()) {
            try {
                String server = enumeration.next();
                List<String> docIds = docIdsPerServer.get(server);
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Doc [" + docIds + "] on remote server [" + server + "]");
                profile.findEntityProfile(server);

                DmIdentificationList l = new DmIdentificationList();
                for (Iterator iterator = docIds.iterator(); iterator.hasNext(); ) {
                    String docId = (String) iterator.next();
                    l.addElement(new DmIdentification(docId, null));
                }

                UserIdentification remoteUser = RemoteServersList.getInstance().computeRemoteServerUser(userIdentification, server);

                boolean retried = false;
                while (true) {
                    momo m = getRemoteServerMomo(server);

                    try {
                        if (!remoteServerBackupedDocuments.isEmpty()) {
                            // When server-backed documents exist, this server's headers are
                            // fetched first, and each header is inserted into
                            // remoteServerBackupedDocuments just before its id, shifting the id to
                            // the right.
                            Message answer = m.sendMessage(new GetHeaderMessage(m.getClientSession().getSessionIdentifier(),
                                    new StringVector(VectorUtilities.toVector(docIds)), remoteUser, server, false));
                            Vector<DocMM> headers = (Vector<DocMM>) answer.get(0);
                            for (DocMM doc : headers) {
                                if (remoteServerBackupedDocuments.contains(doc.getId())) {
                                    remoteServerBackupedDocuments.add(remoteServerBackupedDocuments.indexOf(doc.getId()), doc);
                                }
                            }
                        }
                        Message answer = m.sendMessage(new RetrieveDmMessage(m.getClientSession().getSessionIdentifier(), l,
                                rateForThisDm, remoteUser));
                        Vector serverNoUrlDocs = (Vector) answer.get(0);
                        // add to general list of no Url
                        elementsNullUrl.addAll(serverNoUrlDocs);
                        Vector serverOffLineDocs = null;
                        // An answer with a single entry has no off-line list. The first entry of
                        // an off-line list is the remote policy, which is why the copy starts at
                        // index 1.
                        if (answer.size() > 1) {
                            serverOffLineDocs = (Vector) answer.get(1);
                        }
                        if (serverOffLineDocs != null) {
                            // the first entry is the remote retrieval policy; the element ids follow
                            if (thisLorratecApplication.getProperties("offLineRetrievalPolicy", "").startsWith("DICOM_QR") ||
                                    thisLorratecApplication.getProperties("offLineRetrievalPolicy", "").startsWith("LABEL")) {
                                // This server's own policy decides whether remote off-line
                                // elements are reported as off-line or as having no URL.
                                for (int o = 1; o < serverOffLineDocs.size(); o++)
                                    elementsOffLine.addElement(serverOffLineDocs.elementAt(o));
                            } else {
                                for (int o = 1; o < serverOffLineDocs.size(); o++)
                                    elementsNullUrl.addElement(serverOffLineDocs.elementAt(o));
                            }

                        }

                        break;
                    } catch (RemoteException ex) {
                        if (retried) {
                            throw ex;
                        } else {
                            // restart momo and try once more
                            retried = true;
                            restartRemoteServerMomo(server);
                            LOGGER.error(ex.getMessage(), ex);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                message.put(new ErrorMessage("Error in MomoRMIimpl.getHeader(): " + e.toString()));
                message.setSecurityLevel(4);
                return message;
            }
        }

        message.put(elementsNullUrl);

        // The policy name, LOST by default, is put in front of the off-line ids only when there
        // are any, giving the same layout as the remote answers read above.
        if (!elementsOffLine.isEmpty())
            elementsOffLine.insertElementAt(thisLorratecApplication.getProperties("offLineRetrievalPolicy", "LOST"), 0);
        message.put(elementsOffLine);

        message.put(storagePathsNotFound);

        message.put(remoteServerBackupedDocuments);
        message.setSecurityLevel(4);
        return message;
    }

    /**
     * @return true if the document has been retrieve somewhere
     */
    private boolean retrieveDocFromRemoteServers(DocMM dmDoc, UserIdentification userID) {

        if (dmDoc == null)
            return false;

        // A document already local or in the cache counts as retrieved without any remote call.
        if (dmDoc.isLocalOrCache()) {
            return true;
        }

        String originalContainerTMS = dmDoc.getContainerTms();

        Vector remoteServers = RemoteServersList.getInstance().getRemoteSearchServers();
        // Remote search servers are tried in order. The container is set to the probed server for
        // the remote load and restored to the original before storing and on final failure, so the
        // stored header keeps its own container.
        for (int i = 0; i < remoteServers.size(); i++) {

            try {
                boolean retried = false;
                while (true) {
                    String server = ((RemoteServer) remoteServers.elementAt(i)).getLorratecName();
                    momo m = getRemoteServerMomo(server);
                    UserIdentification remoteUser = (RemoteServersList.getInstance().computeRemoteServerUser(userID, server));
                    dm resultDm;
                    dmDoc.setContainerTms(server);  //set the server for remote loading
                    try {
                        LOGGER.info("Trying to retrieve [" + dmDoc.getId() + "] from server [" + server + "] with login [" + userID + "] for doc [" + dmDoc + "]");
                        RetrieveAndDisplayParameters params = new RetrieveAndDisplayParameters(true,
                                false, false,
                                true, null, null,
                                true, remoteUser);
                        resultDm = m.retrieveDM(dmDoc, params, null);
                        if (resultDm == null)
                            throw new Exception("resulting dm==null: impossible to load the document");
                        // After a successful load the URL is reset to its default, and
                        // noMoreCodedVersion is cleared on every element before the content is
                        // stored in this database.
                        dmDoc.setUrl(dmDoc.getDefaultUrl());
                        Iterator<basicElHeader> elems = dmDoc.getElementsVector().iterator();
                        while (elems.hasNext()) {
                            basicElHeader bel = elems.next();
                            bel.setNoMoreCodedVersion(false);
                        }
                        dmDoc.setContainerTms(originalContainerTMS);
                        // store the retrieved document content
                        mLorratecSQL.storeDocContentOnly(dmDoc, true, false);
                        LOGGER.info("Server [" + server + "] has delivered " + dmDoc);
                        return true;
                    } catch (NoUrlException nue) {
                        // A missing URL, or a failure whose text says 'impossible to load the
                        // document' or 'probably bad user', moves on to the next server at once.
                        // Any other failure restarts that server's connection and retries once.
                        LOGGER.warn("No url for [" + dmDoc.getId() + "] on server [" + server + "]", nue);
                        break;
                    } catch (Throwable t) {
                        if (t.toString().contains("impossible to load the document")) {
                            LOGGER.info("[" + dmDoc + "] not present on server [" + server + "]", t);
                            break;
                        }
                        if (t.toString().contains("probably bad user")) {
                            LOGGER.info("[" + dmDoc.getId() + "], server [" + server + "] : " + t.toString(), t);
                            break;
                        }
                        if (retried) {
                            LOGGER.error("Trying to retrieve [" + dmDoc.getId() + "] from [" + server + "]", t);
                            break;
                        } else {
                            LOGGER.error("for [" + dmDoc.getId() + "] on server [" + server + "]: " + t.getMessage(), t);
                            // restart momo and try once more
                            retried = true;
                            restartRemoteServerMomo(server);
                        }
                    }
                }
            } catch (Throwable t2) {
                LOGGER.error(t2.getMessage(), t2);
            }
        }

        LOGGER.error("no remote server has given a positive answer for doc[" + dmDoc.getId() + "]...");
        dmDoc.setContainerTms(originalContainerTMS);
        return false;
    }

    /**
    * Processes a "deleteDm" Msg.
    * @param msg the Msg that contains DocMM Id.
    * @return the answer Msg with a positive ack if the deletion has been correctly done
    */
    private Message deleteDM(DeleteMessage msg) throws RemoteException, IllegalAccessException {
        // Deletes a document here, or relays the deletion to the server that holds it.
        Message ans = new Message(sessionIdentifier);
        if (servState == 2) {
            LOGGER.warn("WARNING: MomoRMIImpl.deleteDM: session closed");
            ans.put(new ErrorMessage("Document can't be loaded by the server (session closed)"));
            return ans;
        }

        String id = msg.getDocId();
        String server = msg.getServerName();
        UserIdentification userIdentification = msg.getUserIdentification();
        String patientName = msg.getPatientName();
        boolean deleteOnAllServers = msg.getDeleteOnAllServers();
        String fromLorratecName = msg.getFromLorratecName();
        // The identity is normalized against this server's address before it is used for relaying,
        // deletion and logging.
        userIdentification = userIdentification.getNormalized(mLorratecSQL.getTmsAddress());

        // The request is relayed only when deleteOnAllServers is set and the server is another
        // one; the remote answer then replaces all local work. A non-local server without that
        // flag is deleted here.
        if (!isLocalServer(server) && deleteOnAllServers) {
            try {
                boolean retried = false;
                while (true) {
                    momo m = getRemoteServerMomo(server);
                    DeleteMessage newMsg = new DeleteMessage(
                        m.getClientSession().getSessionIdentifier(), id, server,
                        RemoteServersList.getInstance().computeRemoteServerUser(userIdentification, server),
                        deleteOnAllServers, fromLorratecName, patientName);

                    try {
                        Message answer = m.sendMessage(newMsg);
                        answer.setSession(sessionIdentifier);
                        return answer;
                    } catch (RemoteException e) {
                        if (retried) {
                            throw e;
                        } else {
                            retried = true;
                            restartRemoteServerMomo(server);
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                // IllegalAccessException is rethrown to the caller rather than turned into an
                // error entry.
                throw e;
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                ans.put(new ErrorMessage("Error in MomoRMIimpl.forward(): " + e.toString()));
                ans.setSecurityLevel(4);
                return ans;
            }
        }

        try {
            // The header is read before the deletion, so the measures, extensions, event, log and
            // audit still have the document after it is gone.
            DocMM theDoc = mLorratecSQL.getDocHeaders(id, userIdentification, true, true);
            mLorratecSQL.deleteDoc(VectorUtilities.newVector(id), userIdentification);
            if (theDoc != null && theDoc.getFirstElement() instanceof ElMM) {
                // Measures are soft-deleted by stamping a deletion time and saving them, and only
                // when the first element is an ElMM.
                List<AnnotationResource> measures = MeasureService.getInstance().getMeasuresFromElId(theDoc.getFirstElement().getId());
                for (AnnotationResource annotationResource : measures) {
                    annotationResource.getAnnotation().setDeletedTime(LocalDateTime.now());
                }
                LOGGER.info("MomoRMIImpl.deleteDmroutingDM : Removing measures for " + theDoc.getFirstElement());
                MeasureService.getInstance().saveMeasures(measures);
            }
            if (theDoc != null) {
                // Every notifier extension receives the deleted header with the single argument
                // DELETE.
                List<Extension> ext = ExtensionManager.getExtension("notifier");
                String[] args = new String[1];
                args[0] = "DELETE";
                for (Extension anExt : ext) {
                    anExt.execute(new couple(theDoc, args));
                }
                ans.put("Dm correctly deleted...");
                LorratecSQL.getEventProducer().fireEvent(new DocumentsDeletedEvent(Collections.singletonList(theDoc), mLorratecSQL));
                DELETE_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1)
                    + ": (IP " + currentConnection.getAddress() + ") document [" + id + "] of patient [" + patientName 
                    + "] deleted by user [" + userIdentification + "] allServers [" + deleteOnAllServers + "] from [" + fromLorratecName + "]");
            } else {
                // A document that is not found is not an error: the answer is an informative text
                // and the deletion log records it.
                ans.put("Document to delete doesn't exist on this server ...");
                DELETE_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1)
                    + ": DOCUMENT DOESN'T EXIST: (IP " + currentConnection.getAddress() + ") document [" + id + "] of patient [" + patientName 
                    + "] NOT deleted by user [" + userIdentification + "] allServers [" + deleteOnAllServers + "] from [" + fromLorratecName + "]");
            }

            //remove from commands Queue
            DBmaintenance.getInstance().removeDocumentFromCommandQueue(id);

            if (mLorratecSQL != null && theDoc != null) {
                try {
                    // The access row is marked DELETE_ALL_SERVERS or DELETE. Only a lost database
                    // turns into an error answer; other failures here, and audit failures, are
                    // only logged.
                    mLorratecSQL.updateAccessTable(-1, owner, false, currentConnection, (deleteOnAllServers ? "DELETE_ALL_SERVERS" : "DELETE"), theDoc.toString());
                } catch (NoDBconnectionException e) {
                    LOGGER.error(e.getMessage(), e);
                    ans.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
                    return ans;
                } catch (Throwable e) {
                    LOGGER.error("MomoRMIImpl.deleteDm (updateAccessTable): iden = [" + id + "]", e);
                }
                try { //audit log mechanism for auditor
                    AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(currentConnection, (ElMM) theDoc.getFirstElement(), this.owner)
                          .withSerieInstance(StringUtils.trim(((ElMM) theDoc.getFirstElement()).getSeriesInstanceUID()), theDoc.getId())
                          .withAuditorEventType(AuditorEventType.AUDIT_STUDY_DELETED);
                    com.lorratec.audit.api.Auditor.audit(auditorBuilder);
                } catch (Throwable e) {
                    LOGGER.error("MomoRMIImpl.deleteDm (updateAccessTable): iden = [" + id + "]", e);
                }
            }

            if (deleteOnAllServers) { // we send the deletion to all the synchronizable servers
                // Propagation runs after the local deletion and goes to every synchronizable
                // server name.
                Collection<RemoteServer> remoteServers = RemoteServersList.getInstance().getSynchronizableServers();
                if (!remoteServers.isEmpty()) {
                    Vector addresses = new Vector();
                    for (RemoteServer srv : remoteServers) {
                        addresses.addElement(srv.getLorratecName());
                    }
                    routingDm.getDefaultRoutingDm().deleteDocRemotely(id, userIdentification, addresses, patientName);
                }
            }
       } catch (IllegalAccessException e) {
           throw e;
       } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            ans.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
            return ans;
        } catch (Throwable e) {
            // Other failures add an error entry after any text entry already put, so the answer
            // can hold both.
            LOGGER.error("MomoRMIImpl.deleteDM: Impossible to delete document [" + id + "] : " + e.getMessage(), e);
            ErrorMessage er = new ErrorMessage("Impossible to delete the dm");
            ans.put(er);
        }
        return ans;
    }

    /**
     * Processes a "SynchronizeDM" Msg.
     * @param msg Contains the DocMM to store.
     * @return the answer Msg with a positive ack.
     */
    private Message synchronizeDM(SynchronizeDMMessage msg) throws RemoteException {
        // Saves the received header to disk before handing it to routing for local
        // synchronisation; the answer is always empty.
        Message answer = new Message(sessionIdentifier);
        dm doc = msg.getDoc();

        doc.saveHeaderOnlyToDisk();

        routingDm.getDefaultRoutingDm().synchronizeLocallyDm(doc);
        return answer;
    }

    /**
     * Processes a "SendDM" Msg.
     */
    private Message sendDM(SendDMMessage msg) throws RemoteException {
        // Opens an upload: registers an UploadInfo, checks the recipients, and answers with the
        // element ids whose files the client must send packet by packet.
        PERF_LOGGER.info("Start receive document: " + (msg.getDoc() != null ? (msg.getDoc().getId() + ", seriesIUID: " + msg.getDoc().getFirstSeriesIUID() + ", studyIUID: " + msg.getDoc().getFirstStudyIUID()) : ""));
        Message answer = new Message(sessionIdentifier);
        // A full system refuses the upload before any UploadInfo is created.
        if (Storage.isFull_RefuseNewDocs()) {
            LOGGER.error("System is full ==> refuses any incoming image");
            answer.put(new ErrorMessage("system is full ==> refuses any incoming image"));
            return answer;
        }
        if (msg.getTransferKey() == null) {
            // Without a transfer key, the session becomes the key when a document is attached;
            // with no document, the key stays null.
            msg.setTransferKey(msg.getDoc() != null ? msg.getSession() : null);
        }
        UploadInfo uploadInfo = uploadInfos.get(msg.getTransferKey());
        // A second sendDM under a key that is still open is refused. When that key is the session
        // itself, the old entry is dropped, so the next attempt on the session can start.
        if (uploadInfo != null) {
            //something goes wrong, remove information
            String s = "The same document transfer (" + msg.getTransferKey() + ") is called twice from the same client - server transaction. Must not occur";
            if (msg.getSession() != null && msg.getSession().equals(msg.getTransferKey())) {
                uploadInfos.remove(msg.getTransferKey());
            }
            LOGGER.error(s);
            answer.put(new ErrorMessage(s));
            return answer;
        } else {
            uploadInfo = new UploadInfo();
            uploadInfos.put(msg.getTransferKey(), uploadInfo);
        }

        // Records the last activity on the transfer; each packet and finishSend refresh it.
        uploadInfo.timeStamp = LocalTime.now();

        uploadInfo.currentDm = new dmInfo(msg.getDoc());
        if (msg.getDoc() != null && msg.getDoc().getFirstElement() != null) {
            // The first element's final blob size becomes the size checked when the last packet
            // arrives.
            uploadInfo.announcedFileSize = msg.getDoc().getFirstElement().getFinalBlobSize();
        }
        uploadInfo.currentDm.setReplacedDocId(msg.getReplacedDocId());
        uploadInfo.currentDm.setStorageDestinations(msg.getStorageDestinations());

        TRANSFER_LOGGER.debug("SendDM: " + uploadInfo);
        //extract possible erroneous addresses:
        Vector<String> potentiallyErroneousRecipients = new Vector<String>();
        Vector<String> recipients = uploadInfo.currentDm.getTheDocument().recipientsStillToDeliver;
        for (String recipient : recipients) {
            // A recipient is counted as erroneous when it contains @, is not an external@ address,
            // and its server cannot be derived or has no entity profile. Recipients without @ are
            // never counted.
            if (recipient != null && recipient.contains("@") && !recipient.contains("external@")) { // recipient is a login
                String server = UserParam.getServerNameOfLogin(recipient);
                EntityList.getEntityIFromTmAddress(server);
                if (server == null || entityProfile.findProfile(server) == null) {
                    potentiallyErroneousRecipients.addElement(recipient);
                }
            }
        }
        // Example: recipients [a@X, b@Y] with both servers unknown give 2 of 2 erroneous, and the
        // upload is refused. With only one unknown, it goes on with a warning entry. An empty
        // recipient list also matches, since 0 equals 0, and is refused.
        if (potentiallyErroneousRecipients.size() == recipients.size()) {
            LOGGER.error("All recipients are erroneous: " + potentiallyErroneousRecipients);
            answer.put(new ErrorMessage("All recipients are erroneous: " + potentiallyErroneousRecipients));
            return answer;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Transfer {}: receiving [{}]", msg.getTransferKey(), ((uploadInfo.currentDm != null) ? uploadInfo.currentDm.getTheDocument() : "Dm is null !"));
        }
        Vector elementsIdsToTransfer = new Vector();
        DocMM existingDoc = null;
        try {
            // A database error while looking up the stored document is logged and treated as if no
            // document were stored.
            existingDoc = getStoredDm(uploadInfo.currentDm.getTheDocument().getId());
        } catch (LorratecDBException | NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
        }
        TRANSFER_LOGGER.debug("Existing doc = " + existingDoc);
        for (int i = 0; i < uploadInfo.currentDm.getTheDocument().getNumberElements(); i++) {
            basicElHeader currentBel = uploadInfo.currentDm.getTheDocument().getElementsVector().elementAt(i);
            basicElHeader existingBel = (existingDoc != null) ? existingDoc.getElement(currentBel.getId()) : null;
            // An element is requested only when it is new, or its stored copy has
            // noMoreCodedVersion set while the incoming one does not, and no file exists yet at
            // its default URL. For every element passing the first test, the URL is set to that
            // default path.
            if ((existingBel == null || existingBel.getNoMoreCodedVersion()) && !currentBel.getNoMoreCodedVersion()) {
                String url = currentBel.getDefaultUrl();
                currentBel.setUrl(url);
                if (!Storage.checkIfFileExists(url)) {
                    elementsIdsToTransfer.addElement(currentBel.getId());
                }
            }
        }
        TRANSFER_LOGGER.debug("Elements Ids to transfer = " + elementsIdsToTransfer
                + " for doc: " + (msg.getDoc() != null ? (msg.getDoc().getId() + ", seriesIUID: " + msg.getDoc().getFirstSeriesIUID() + ", studyIUID: " + msg.getDoc().getFirstStudyIUID()) : ""));
        // The first answer entry is the id list; a WarningMessage follows when some recipients
        // look wrong.
        answer.put(elementsIdsToTransfer);
        if (!potentiallyErroneousRecipients.isEmpty()) {
            LOGGER.error("SendDM (" + msg.getTransferKey() + ") : Following recipients are wrong. It will be impossible to forward to their server:" + potentiallyErroneousRecipients);
            answer.put(new WarningMessage("Following recipients are wrong. It will be impossible to forward to their server:" + potentiallyErroneousRecipients));
        }
        return answer;
    }

    /**
     * Retrieve the mode associated to an element Id if possible.
     */
    private Message retrieveEM(RetrieveEmMessage msg) throws RemoteException, MomoRMIException {
        Message message = new Message(sessionIdentifier);
        if (servState == 2) {
            LOGGER.warn("WARNING: MomoRMIImpl.retrieveEM: session closed");
            message.put(new ErrorMessage("Document can't be loaded by the server (session closed)"));
            return message;
        }

        String iden = msg.getElId();
        String server = msg.getServer();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.warn("momoRMIimpl.retrieveEM: el [" + iden + "] on server [" + server + "]");
        }
        if (isLocalServer(server)) {
            int mode = -1;
            // Local elements answer with the mode stored by retrieveDM. An element never prepared,
            // or already released by finishEm, throws MomoRMIException instead.
            if (modeFromElId.get(iden) != null) {
                mode = modeFromElId.get(iden);
            }
            if (mode != -1) {
                message.put(mode);
                message.setSecurityLevel(7);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.warn("momoRMIimpl.retrieveEM: local doc: returning mode " + mode);
                }
                return message;
            } else {
                throw new MomoRMIException("MomoRMIImpl.retrieveEM: invalid mode for element [" + iden + "]");
            }
        } else {
            try {
                boolean retried = false;
                while (true) {
                    momo m = getRemoteServerMomo(server);
                    // The remote request is rebuilt with that server's session id, and the answer
                    // is retagged with this session.
                    RetrieveEmMessage mess = new RetrieveEmMessage(m.getClientSession().getSessionIdentifier(), msg.getElId(), msg.getServer());
                    try {
                        Message res = m.sendMessage(mess);
                        res.setSession(sessionIdentifier);
                        return res;
                    } catch (RemoteException e) {
                        if (retried) {
                            throw e;
                        } else {
                            retried = true;
                            restartRemoteServerMomo(server);
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                message.put(new ErrorMessage("Error in MomoRMIimpl.retrieveEM(): " + e.toString()));
                message.setSecurityLevel(4);
            }
        }

        return message;
    }

	/**
	* Used to get a packet or small element from the data base (mode 0) or the remote distant
	* momo.
	*
	* @param msg The request, holding the identifier of the element to recover and the server where it should be found.
	* @return The message to send to the User.
	* @exception RemoteException if a fatal error occurred during the action.
	*/
	private Message getNextPacket(GetNextPacketMessage msg) throws RemoteException, MomoRMIException, DicomHeaderCorruptedException {

		Message message = new Message(sessionIdentifier);

		if (servState == 2) {
			LOGGER.warn("WARNING: MomoRMIImpl.getNextPacket: session closed");
			message.put(new ErrorMessage("Document can't be loaded by the server (session closed)"));
			return message;
		}

		// Local stuff, to prevent too many matrix copies in case of JPEG or JPEG2000.
		basicElHeader emCurrent = null;

		//Calculate the actual time between two return of sendNextPacket
		int kbitsPerS = 0;
		// Link speed from the last packet: e.g. 500008 bytes with 1000 ms elapsed since lastTouch
		// gives 8*500008/1000 = 4000 kbit/s. With no rate, no elapsed time or no previous packet
		// the value stays 0, and no sleep happens at the end.
		if (rateForThisDm > 0) {
			long bef = System.currentTimeMillis();
			long ratio = bef - lastTouch;
			if ((ratio != 0) & (lastLengthTransmitted != 0)) {
				kbitsPerS = (int) ((8 * lastLengthTransmitted) / ratio);
			}
		}

		//now, we process the getNextPacket for the mode 0, 1, .. 4
		byte[] bytes = null;
		String iden = msg.getElId();
		String server = msg.getServer();

		//Check for servers (not very elegant, should rather be done at controller level)
		if (!isLocalServer(server)) { // it is not this server, so try to get the image from the current server
			// Packets of other servers are relayed with the remote session id written into the
			// same message object. On failure the connection is restarted once before the message
			// is sent again.
			try {
				boolean retried = false;
				while (true) {
					momo m = this.getRemoteServerMomo(server);

					// indicate the session of the remote momo serveur which will be used in order to keep the momoRMI instance used and avoid a "no such object in table" exception.
					msg.setSession(m.getClientSession().getSessionIdentifier());

					try {
						Message res = m.sendMessage(msg);
						res.setSession(sessionIdentifier);
						return res;
					}
					catch (RemoteException e) {
						if (retried) {
							throw e;
						}
						else {
							retried = true;
						}
						restartRemoteServerMomo(server);
						LOGGER.error(e.getMessage(), e);
					}
				}
			}
			catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				message.put(new ErrorMessage("Error in MomoRMIimpl.getNextPacket(): " + e.toString()));
				message.setSecurityLevel(4);
				return message;
			}
		}

		//first get the retrieve mode, and check it
		int mode = -1;
		if (modeFromElId.get(iden) != null) {
			mode = modeFromElId.get(iden).intValue();
		}

		// A missing mode means retrieveDM never prepared the element or finishEm already cleared
		// it. The whole mode table is dumped to the log before failing.
		if (mode == -1) {
			LOGGER.error("MomoRMIImpl.getNextPacket [" + iden + "], server = [" + server + "]: retrieved mode = -1. Dumping modeFromElID:");
			Enumeration k = modeFromElId.keys();
			Enumeration el = modeFromElId.elements();
			Object o = null;
			String s = "";
			while (k.hasMoreElements()) {
				o = k.nextElement();
				if (o == null) {
					s += "null,";
				}
				else {
					s += o.toString() + ",";
				}
			}
			LOGGER.error("MomoRMIImpl.getNextPacket: modeFromElId keys = [" + s + "]");
			s = "";
			while (el.hasMoreElements()) {
				o = el.nextElement();
				if (o == null) {
					s += "null,";
				}
				else {
					s += o.toString() + ",";
				}
			}
			LOGGER.error("MomoRMIImpl.getNextPacket: modeFromElId elements = [" + s + "]");
			throw new MomoRMIException("MomoRMIImpl.getNextPacket: invalid mode for element [" + iden + "]");
		}

		//now, read the correst information (for j2k and resolution)
		// Value of -1000 is default to detect if a splitter has been stored
		// for the element because -1 is a valid value for all indexes (octave, slice)
		int sliceIndex = -1000;
		int octaveIndex = -1000;
		int nextSliceIndex = -1;
		java.util.Vector<Integer> listOfSliceIndexes = null;
		// The slice, octave and next-slice indexes and the slice list are read for modes 0, 1, 2
		// and 4. Mode 3 reads its own J2K request and keeps the -1000 sentinels.
		switch (mode) {
			case 2:
			case 4:
			case 1:
			case 0:
				sliceIndex = msg.getSliceIndex();

				octaveIndex = msg.getOctaveIndex();
				nextSliceIndex = msg.getNextSliceIndex();
				listOfSliceIndexes = msg.getListOfSliceIndex();
				break;
			default:
				break;
		}

		splitter mySplitter = null;
		long totLen = -1;


		byte[] tempByte = null; //for mode 0 and 2, when the length requested is inferior to the total length

		//get the correct element
		switch (mode) {
			case 0 :
				// Mode 0 sends raw bytes, in slices of at most PACKET_LENGTH, from the position
				// saved for the element.
				totLen = elLengthFromElId.get(iden).longValue();

                long positionInCoded = posInCodedFromElId.get(iden).longValue();

                // Security level is set before to avoid further treatments before sending
                // back a message is this is useless
                if (positionInCoded == 0) {
                    message.setSecurityLevel(2);
                } else {
                    message.setSecurityLevel(6);
                }

				//special treatment for mode 0
                if (currentStreamFromElId.get(iden) == null) {
                    //we take the classical way in Java - only if the size of the element is inferior to the memory limit (considering we are only about 4 threads)
                    emCurrent = EmFromElId.get(iden);

                    // Example with PACKET_LENGTH 500000 and a 1200000-byte element: positions 0,
                    // 500000 and 1000000 send 500000, 500000 and 200000 bytes. After that the
                    // position equals the length, and a further request is answered with an error.
                    if (positionInCoded >= totLen) {
                    	message.put(new ErrorMessage("Trying to retrieve bytes after the end of the element"));
                        return message;
                    }

                    int len = (int) Math.min(PACKET_LENGTH, totLen - positionInCoded);
                    tempByte = new byte[len];
                    // Copies from the in-memory byte array of the header that prepareElement
                    // registered for this element.
                    System.arraycopy(emCurrent.getByteArray(), (int) positionInCoded, tempByte, 0, len);
                } else {
					//VERY BIG ELEMENT -> the byte version doesn't exist
					//1- we check if the FileInputStream is finished
					int avail = -1;
					FileInputStream currentStream = null;
					try {
						//we check if we want to request bytes after the end of the stream
						//NOTE: the condition used in the next line is abnormal - need to verify that it is still useful
						currentStream = currentStreamFromElId.get(iden);
						avail = currentStream.available();
						if (avail <= 0) {
							message.put(new ErrorMessage("Array out of bounds"));
							return message;
						}
					}
					catch (IOException e) {
						LOGGER.error(e.getMessage(), e);
						message.put(new ErrorMessage("Can't read the file length"));
						return message;
					}

                    // The packet is the smaller of PACKET_LENGTH and the byte count the stream
                    // reports as available.
                    int len = Math.min(PACKET_LENGTH, avail);
                    tempByte = new byte[len];

					//then we read the file
					try {
						currentStream.read(tempByte);
						currentStream = null;
					}
					catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                        message.put(new ErrorMessage("Can't read from the file"));
                        return message;
					}
                }

                // The position advances by a full packet length and is capped at the element
                // length. The last packet therefore leaves it at exactly totLen, which finishEm
                // compares to decide that the download completed.
                positionInCoded += PACKET_LENGTH;

                if (positionInCoded > totLen) {
					//careful at the end
					positionInCoded = totLen;
				}

                posInCodedFromElId.put(iden, positionInCoded);

                // Mode 0 answer layout: the length as int, the new position as int, the bytes,
                // then the length and the position again as longs.
                message.put((int) totLen);

                // currentlySentBytes counts payload bytes for the monitoring report written by
                // finishEm.
                currentlySentBytes += tempByte.length;

                message.put(posInCodedFromElId.get(iden).intValue());
                message.put(tempByte);
                message.put(totLen);
                message.put(posInCodedFromElId.get(iden));

                // Eight bytes are added to the payload length for the throughput estimate of the
                // next call.
                lastLengthTransmitted = tempByte.length + 8;

				break;

			// Mode 1 sends one indexed slice per call from the splitter; slice -1 is also served
			// and gets its own security level.
			case 1 :

				mySplitter = SplitterFromElId.get(iden);

				if (sliceIndex > mySplitter.getElement().getNbSlices()) {
					message.put(new ErrorMessage("Array out of bounds"));
					lastLengthTransmitted = 8;
					return message;
				}

                if (mySplitter instanceof SplitterV7) {
                    // for slicer version < 7.0 we have to pass the header
                    bytes = ((SplitterV7) mySplitter).getV5VersionOfIndexedByte(sliceIndex);
				} else {
					bytes = mySplitter.getIndexedByte(sliceIndex); //retrieved data can be null in case of failure
				}

				// A null from the splitter means the slice could not be read, and is answered with
				// an error naming the packet number.
				if (bytes == null) {
					LOGGER.error("MomoRmiImpl .getNextPacket(#1: impossible to retrieve data) for " + mySplitter.getElement().getId() + " - packet # " + sliceIndex);
					message.put(new ErrorMessage("Packet #" + sliceIndex + ": error or impossible to retrieve from file (error or timeout)"));
					return message;
				}

				currentlySentBytes += bytes.length;
				message.put(bytes);

				if (sliceIndex == -1) {
					message.setSecurityLevel(6); //that's partially what is displayed for the user - the icon !
				} else {
					message.setSecurityLevel(7);
				}

				lastLengthTransmitted = bytes.length;

				mySplitter = null;
				break;

			// Mode 2 spreads one slice/octave block over several calls and keeps the offset inside
			// that block in posInCodedFromElId. On the last chunk the block is released and the
			// offset set back to 0 for the next block.
			case 2 :
				//need to take re-take the stuff

				int posInResolution = (posInCodedFromElId.get(iden)).intValue();

				mySplitter = SplitterFromElId.get(iden);

				bytes = ((splitterMRLL) mySplitter).getIndexedByte(sliceIndex, octaveIndex);

				if (bytes == null) {
					LOGGER.error("MomoRmiImpl .getNextPacket(#3: impossible to retrieve data) for " + mySplitter.getElement().getId() + " - packet # " + sliceIndex);
					message.put(new ErrorMessage("Packet #" + sliceIndex + ": error or impossible to retrieve from file (error or timeout)"));
					return message;
				}

				totLen = bytes.length;

				// The (-1, -1) block is sent whole in one answer and released at once.
				if (sliceIndex == -1 && octaveIndex == -1) {
					message.put(bytes); //junk at the time being
					message.setSecurityLevel(2);
					lastLengthTransmitted = bytes.length;
					((splitterMRLL) mySplitter).removeIndexedByte(sliceIndex, octaveIndex);

				}
				else {
					if (posInResolution >= totLen) {
						message.put(new ErrorMessage("Array out of bounds"));
						return message;
					}

					int len = (int) Math.min(PACKET_LENGTH, totLen - posInResolution);

					tempByte = new byte[len];
					System.arraycopy(bytes, posInResolution, tempByte, 0, len); //normal

					// Example with a 700000-byte block: the first call sends 500000 and stores
					// 500000. The second sends 200000; the offset then passes the end, is capped
					// to 700000 for the answer, and 0 is stored.
					posInResolution += PACKET_LENGTH;

                    if (posInResolution > totLen) {
						//careful at the end
						posInResolution = (int) totLen;
                        ((splitterMRLL) mySplitter).removeIndexedByte(sliceIndex, octaveIndex);
                        posInCodedFromElId.put(iden, 0L);
                    } else {
                        posInCodedFromElId.put(iden, Long.valueOf(posInResolution));
                    }

                    message.put((int) totLen);

                    currentlySentBytes += tempByte.length;

					message.put(posInResolution);
					message.put(tempByte);

					message.setSecurityLevel(6);
					lastLengthTransmitted = len;

				}

				mySplitter = null;

				break;

			// Mode 3 decodes the client's J2K request and fills the packet vector from the J2K
			// splitter. For image -1 it starts from an empty vector instead of the client's packet
			// list.
			case 3 :
				//JPEG2000 -> we received a J2KRequest

				J2KRequest request = new J2KRequest();
				java.util.Vector packets = null;

				try {
					request.readFromCoded(msg.getJ2KRequest(), 0);

					if (request.image != -1) {
						packets = msg.getPackets();
					}
					else {
						packets = new java.util.Vector();
					}
				}
				catch (Exception e) {
					throw new MomoRMIException("MomoRMIImpl.getNextPacket: element [" + iden + "] : error in getting J2KRequest : " + e.getMessage(), e);
				}
				mySplitter = SplitterFromElId.get(iden);

				if (request.image > mySplitter.getElement().getNbSlices()) {
					message.put(new ErrorMessage("Array out of bounds"));
					lastLengthTransmitted = 8;
					return message;
				}

				// A splitter failure is only logged, and the vector is then sent as it stands.
				try {
					((SplitterJ2K) mySplitter).getPackets(request, packets);
				}
				catch (Throwable e) {
					LOGGER.error(e.getMessage(), e);
				}

				if (packets == null) {
					message.put(new ErrorMessage("Image #" + request.image + ": error or impossible to retrieve after 1 minute timeout"));
					return message;
				}

				message.put(packets);

				if (request.image == -1) {
					message.setSecurityLevel(2);
				}
				else {
					message.setSecurityLevel(6);
				}
				mySplitter = null;

				break;

			// Mode 4 asks the V7 splitter for code streams: one per index of the slice list,
			// stopping at -1, or a single result for sliceIndex and nextSliceIndex. The slice
			// bound check is not applied to video.
			case 4 :
				// FIXME: special treatment for the j2k to rewrite properly

				// this is a special mode, with the new j2k images.

				Object returnedValue = null;

				mySplitter = SplitterFromElId.get(iden);
				boolean isVideo = DicomUtilities.isVideoPhotometricInterpretation(mySplitter.getElement());

				if (!isVideo && sliceIndex > mySplitter.getElement().getNbSlices()) {
					message.put(new ErrorMessage("Array out of bounds"));
					lastLengthTransmitted = 8;
					return message;
				}

				// Size of the packets sent
				long bytesSent = 0;

				// If the message has a list of slice index, we calculate each packet
				if (listOfSliceIndexes != null) {
					Vector<IndexedImageCodeStream> listOfPackets = new Vector<IndexedImageCodeStream>();

					for (Integer i : listOfSliceIndexes) {
						if (i == -1) {
							// Special case used for video, represents the end of the transfer. Code stream is null.
							listOfPackets.addElement(new IndexedImageCodeStream(-1, null));
							break;
						}
						else {
							listOfPackets.addElement(new IndexedImageCodeStream(i, (byte[]) ((SplitterV7) mySplitter).getPackets(i, -1)));
						}
						if (listOfPackets.lastElement() != null && listOfPackets.lastElement().getCodeStream() != null) {
							bytesSent += listOfPackets.lastElement().getCodeStream().length;
						}
					}
					returnedValue = listOfPackets;
				}
				// If the message has a slice index, we calculate one packet
				else {
					returnedValue = ((SplitterV7) mySplitter).getPackets(sliceIndex, nextSliceIndex);
					if (returnedValue == null) {
						LOGGER.error("MomoRmiImpl .getNextPacket(#2: impossible to retrieve data) for " + mySplitter.getElement().getId() + " - packet # " + sliceIndex);
						message.put(new ErrorMessage("Packet #" + sliceIndex + ": error or impossible to retrieve from file (error or timeout)"));
						return message;
					}
				}
				message.put(returnedValue);
				// Only the slice-list path counts bytes; on the single-slice path bytesSent stays
				// 0.
				currentlySentBytes += bytesSent;

				if (sliceIndex < 0 && listOfSliceIndexes == null) {
					// message, we consider that JPT data are protected (final)
					message.setSecurityLevel(6);
				}
				else {
					// Client understood. Security at the packet level anyway
					message.setSecurityLevel(7);
				}
				mySplitter = null;

				break;

			default :
				message.put(new ErrorMessage("Unknown mode"));
				lastLengthTransmitted = 8;
				return message;
		}

		// Throttle example: last packet 500008 bytes, measured 4000 kbit/s, target 2000 kbit/s.
		// The estimate is 1000 ms and the normal time 2000 ms, so the sleep grows by 1000 ms. The
		// sleep never drops below 0 and carries over to the next packet.
		if ((rateForThisDm > 0) && (kbitsPerS != 0)) {

			int est = (8 * lastLengthTransmitted) / kbitsPerS;
			int normTime = (8 * lastLengthTransmitted) / rateForThisDm;

			lastSleptTime += normTime - est;
			lastSleptTime = Math.max(0, lastSleptTime);

			//then, we sleep for X mili/sec to respect the rate of this DM
			try {
				Thread.sleep(lastSleptTime);
			}
			catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}

		}

		return message;
	}

	/**
	 * Receives one packet (or the whole content) of a document uploaded to the server, writes it
	 * to a temporary file and, once complete, moves the file to its destination.
	 *
	 * @param toSend The object to send to the server
	 * @return The message to send to the User.
	 * @exception RemoteException if a fatal error occurred during the action.
	 */
	private Message sendNextPacket(SendNextPacketMessage toSend) throws RemoteException {

		String id = toSend.getElId();
		boolean oneTime = toSend.isOnlyOnePacket();
		if (TRANSFER_LOGGER.isDebugEnabled()) {
			TRANSFER_LOGGER.debug("Send next packet elId = {}, total length = {}, only 1 packet = {}, last packet = {}, packet length = {}", id, toSend.getTotalLength(), oneTime, toSend.isLastPacket(), toSend.getPacket() != null ? toSend.getPacket().length : "No packet");
		}

		// The upload record is looked up by transfer key, then by session, which is the key sendDM
		// uses when none is given. Finding none means sendDM was never called or finishSend
		// already removed the record.
		UploadInfo uploadInfo = this.uploadInfos.get(toSend.getTransferKey());
		if (uploadInfo == null) {
			uploadInfo = uploadInfos.get(toSend.getSession());
			if (uploadInfo == null) {
				String s = "The transfer of the next packet for transaction key '" + toSend.getTransferKey() + "' hasn't been initialized or has been reset. Impossible to continue the transfer of this document";
				LOGGER.error(s);
				throw new RemoteException(s);
			}
		}
		uploadInfo.timeStamp = LocalTime.now();

		try {
			if (!oneTime) { // if the document has been sent as several steps

				// The temporary file is opened on the first packet only; later packets are written
				// through the same stream until the one marked last.
				boolean last = toSend.isLastPacket();
				toSend.getTotalLength();

				//We store the packet in a temporary file, then at completion rename the file and move it to the right directory
				if (uploadInfo.fileEmOutput == null) {
					//Create the target directory

					basicElHeader bel = ((uploadInfo.currentDm.getTheDocument().getElement(id)));

					// We need to check if we can write the file on the local disk. The target directory is extracted from the target file
					int ind = bel.getUrl().lastIndexOf(File.separatorChar);
					// The parent directory of the element URL is created when missing; a URL
					// without a separator skips this step.
					if (ind != -1) {
						File f = new File(bel.getUrl().substring(0, ind));
						if (!f.exists() && !f.mkdirs()) {
							LOGGER.error("Impossible to create directory [" + f + "] for file [" + bel.getUrl() + "]");
							throw new RemoteException("Impossible to create directory [" + f + "] for file [" + bel.getUrl() + "]");
						}
					}

					// A random suffix, e.g. name.42317.tmp, makes it unlikely that two uploads of
					// the same element share a temporary file.
					uploadInfo.fileEmOutputFile = StorageUtilities.getFileFromUrl(bel.getUrl() + "." + (int) (Math.random() * 100000) + ".tmp");

					TRANSFER_LOGGER.info("SendNextPacket(" + Thread.currentThread().getName() + " - " + toSend.getTransferKey() + "): new file = " + uploadInfo.fileEmOutputFile + " : exist = " + uploadInfo.fileEmOutputFile.exists() + " for doc " + id);

					uploadInfo.fileEmOutput = new FileOutputStream(uploadInfo.fileEmOutputFile);
				}

				// The payload of this packet is written as received.
				byte[] tempB = toSend.getPacket();

				try {
					uploadInfo.fileEmOutput.write(tempB);
					TRANSFER_LOGGER.info("SendNextPacket(" + Thread.currentThread().getName() + " - " + toSend.getTransferKey() + "): writing " + tempB.length + " bytes to " + uploadInfo.fileEmOutputFile + " for doc " + id);
				}
				catch (IOException ioe) {
					//	close & delete the file before passing the error to the socket layer
					try {
						uploadInfo.fileEmOutput.close();
					}
					catch (Throwable t) {
						LOGGER.error(t.getMessage(), t);
					}
					uploadInfo.fileEmOutput = null;

					basicElHeader bel = ((uploadInfo.currentDm.getTheDocument().getElement(id)));
					(uploadInfo.fileEmOutputFile).delete();
					// Also delete destination file, which has normally 0 size or contain nothing consistent
					StorageUtilities.getFileFromUrl(bel.getUrl()).delete();

					TRANSFER_LOGGER.info("SendNextPacket(" + Thread.currentThread().getName() + " - " + toSend.getTransferKey() + "): error in writing to " + uploadInfo.fileEmOutputFile + " for doc " + id + " : " + ioe);

					// Disk-full messages also mark the buffer disk as full, a flag getNewDocId
					// checks before issuing new doc ids.
					if (ioe.getMessage().contains("There is not enough space on the disk") || ioe.getMessage().contains("Write error")) {
						LOGGER.error("Impossible to store document at [" + bel.getUrl() + "]: DISK FULL !!", ioe);
						Storage.setBufferDiskFull(true);
					}

					throw ioe;
				}

				// On the last packet the stream is closed and cleared before the size check.
				if (last) { // if it's the last packet sent for this document

					uploadInfo.fileEmOutput.close();
					uploadInfo.fileEmOutput = null;

					// The finished file must match the size announced in sendDM; e.g. 1199000
					// bytes written against 1200000 announced fails the upload.
					if (uploadInfo.fileEmOutputFile.length() != uploadInfo.announcedFileSize) {
						String s = "Written file size " + uploadInfo.fileEmOutputFile.length() + " don't equal the announced file size " + uploadInfo.announcedFileSize + " for transfer " + toSend.getTransferKey();
						LOGGER.error(s);
						throw new IOException(s);
					}

					// Move the temporary file to its final destination
					basicElHeader bel = uploadInfo.currentDm.getTheDocument().getElement(id);
					// Moves the temporary file to the element's URL, unless the destination
					// already holds the same file or one still awaited by a forward.
					copyOrDeleteFile(uploadInfo, StorageUtilities.getFileFromUrl(bel.getUrl()), toSend.getTransferKey(), bel);
				}
			}
			else { // it is one time send for all the data (no multi-packet)
				// A single-packet upload writes the whole payload at once and skips the size
				// check.
				basicElHeader bel = ((uploadInfo.currentDm.getTheDocument().getElement(id)));

				uploadInfo.fileEmOutputFile = StorageUtilities.getFileFromUrl(bel.getUrl() + "." + (int) (Math.random() * 100000) + ".tmp");
				TRANSFER_LOGGER.debug("Only one packet. Written in file {}", uploadInfo.fileEmOutputFile);

				uploadInfo.fileEmOutput = new FileOutputStream(uploadInfo.fileEmOutputFile);
				uploadInfo.fileEmOutput.write(toSend.getPacket());

				// Now need to close the stream
				uploadInfo.fileEmOutput.close();
				// FIXME: Should be the responsability of copyOrDeleteFile and handled only once
				uploadInfo.fileEmOutput = null;

				TRANSFER_LOGGER.info("SendNextPacket 1! packet(" + Thread.currentThread().getName() + " - " + toSend.getTransferKey() + ") total size written = " + uploadInfo.fileEmOutputFile.length());
				copyOrDeleteFile(uploadInfo, StorageUtilities.getFileFromUrl(bel.getUrl()), toSend.getTransferKey(), bel);
			}

		}
		catch (Throwable e) {
			// Any failure reaches the client as a RemoteException after an attempt to close the
			// stream.
			LOGGER.error("Error  - " + toSend.getTransferKey() + " - " + e.getMessage(), e);
			try {
				uploadInfo.fileEmOutput.close();
			}
			catch (Exception ee) {
				LOGGER.error(ee.getMessage(), e);
			}
			throw new RemoteException("MomoRMIImpl.sendNextPacket: error " + e.toString());
		}

		return new Message(this.sessionIdentifier);

	}

    /**
     * Moves the received upload file to its destination, unless an identical file is already there
     * or the existing file is still awaited by a forward manager.
     */
    private void copyOrDeleteFile(UploadInfo uploadInfo, File destinationFile, String transferKey, basicElHeader bel)
            throws IOException, InterruptedException
    {
        boolean copyFile= false;
        TRANSFER_LOGGER.debug("About to move doc \"{}\" to \"{}\"", uploadInfo.fileEmOutputFile, destinationFile);
        if (uploadInfo.fileEmOutputFile != null && destinationFile != null && destinationFile.exists())
        {
            TRANSFER_LOGGER.debug("Destination file \"{}\" already exist", destinationFile);
            // An identical file already at the destination makes this upload redundant, so the new
            // temporary file is deleted.
            if (FileUtils.contentEquals(destinationFile, uploadInfo.fileEmOutputFile))
            {
                uploadInfo.fileEmOutputFile.delete();
                uploadInfo.fileEmOutputFile= null;
                TRANSFER_LOGGER.info("SendNextPacket(" + Thread.currentThread().getName() + " - " + transferKey
                        + "): file already exist and is the same ==> discarding the last file arrived");
            }
            else
            {
                // A different existing file is kept when routing still has the document in one of
                // its forward managers, and the new file is deleted instead. Otherwise the
                // existing file is deleted and replaced.
                boolean thereIsARimForThisDoc= uploadInfo.currentDm != null && uploadInfo.currentDm.theDocument != null
                        && routingDm.isDocumentInOneOfTheManagersForForward(uploadInfo.currentDm.theDocument.getId());
                if (thereIsARimForThisDoc)
                {
                    TRANSFER_LOGGER.info("SendNextPacket(" + Thread.currentThread().getName() + " - " + transferKey
                            + "): file already exist with different file size but there is a .rim for the existing file ==> deleting the file newly transfered and aborting the transfer");
                    uploadInfo.fileEmOutputFile.delete();
                    uploadInfo.fileEmOutputFile= null;
                }
                else
                {
                    TRANSFER_LOGGER.info("SendNextPacket(" + Thread.currentThread().getName() + " - " + transferKey
                            + "): file already exist with different file size but there is NO .rim for the existing file ==> deleting the existing file");
                    destinationFile.delete();
                    copyFile= true;
                }
            }
        }
        else
        {
            // A missing destination, or a null temporary or destination file, goes straight to the
            // move.
            copyFile= true;
        }
        if (copyFile)
        {
            try
            {
                TRANSFER_LOGGER.info("sendNextPacket (" + transferKey + "): locking files ["
                        + uploadInfo.fileEmOutputFile + "] and [" + destinationFile + "]");
                if (destinationFile.getParentFile() != null && !destinationFile.getParentFile().exists()
                        && !destinationFile.getParentFile().mkdirs())
                {
                    LOGGER.error("Impossible to create directory [" + destinationFile.getParentFile() + "] for file ["
                            + destinationFile + "]");
                    throw new RemoteException("Impossible to create directory [" + destinationFile.getParentFile()
                            + "] for file [" + destinationFile + "]");
                }
                // Both files are locked for the move, and unlocked in finally even when the move
                // fails.
                FileLock.getInstance().lockFile(uploadInfo.fileEmOutputFile);
                FileLock.getInstance().lockFile(destinationFile);
                if (!FileUtilities.moveFile(uploadInfo.fileEmOutputFile.getPath(), destinationFile.getPath(), true))
                {
                    throw new IOException("Impossible to rename [" + uploadInfo.fileEmOutputFile + "] to ["
                            + destinationFile + "]");
                }
                // Only logs the final size found at the element URL.
                File f= StorageUtilities.getFileFromUrl(bel.getUrl());
                if (f != null && f.exists())
                {
                    TRANSFER_LOGGER.info("sendNextPacket(" + Thread.currentThread().getName() + " - " + transferKey
                            + "): total size = " + f.length());
                }
                else
                {
                    TRANSFER_LOGGER.info("sendNextPacket(" + Thread.currentThread().getName() + " - " + transferKey
                            + "): no file received");
                }
            }
            finally
            {
                TRANSFER_LOGGER.info("sendNextPacket (last packet, " + transferKey + "): unlocking files ["
                        + uploadInfo.fileEmOutputFile + "] and [" + destinationFile + "] for doc " + bel.getId());
                FileLock.getInstance().unlockFile(uploadInfo.fileEmOutputFile);
                FileLock.getInstance().unlockFile(destinationFile);
            }
        }
    }

    /**
     * Closes an upload. It removes the UploadInfo, points elements at their default paths for
     * TMS-optimised senders, saves the document, decides the container and the hop sender for
     * community transfers, and hands the document to routing for forwarding.
     */
    private Message finishSend(final FinishSendMessage msg) throws Exception
    {
        int i;
        String url;
        boolean optimizeWithTms= msg.getOptimizeWithTms();
        UploadInfo uploadInfo= uploadInfos.get(msg.getTransferKey());
        PERF_LOGGER.info("End receive document"
            + (uploadInfo != null && uploadInfo.currentDm.theDocument != null
            ? uploadInfo.currentDm.theDocument.getId() + ", seriesIUID: "
            + uploadInfo.currentDm.theDocument.getFirstSeriesIUID() + ", studyIUID: "
            + uploadInfo.currentDm.theDocument.getFirstStudyIUID()
            : ""));
        // The record is removed before it is used, so a repeated finishSend for the same key fails
        // with RemoteException.
        uploadInfos.remove(msg.getTransferKey());
        if (uploadInfo == null)
        {
            //try to use session
            uploadInfo= uploadInfos.get(msg.getSession());
            uploadInfos.remove(msg.getSession());
            if (uploadInfo == null)
            {
                String s= "The transfer of the next packet for transaction key '" + msg.getTransferKey()
                        + "' hasn't been initialized or has been reset. Impossible to continue the transfer of this document";
                LOGGER.error(s);
                throw new RemoteException(s);
            }
        }
        uploadInfo.timeStamp= LocalTime.now();
        LOGGER.info("MomoRMIImpl.finishSend doc {} from {}",
            uploadInfo.currentDm != null
                    ? uploadInfo.currentDm.getTheDocument().getId() + ", seriesIUID: "
                        + uploadInfo.currentDm.theDocument.getFirstSeriesIUID() + ", studyIUID: "
                        + uploadInfo.currentDm.theDocument.getFirstStudyIUID() : "null)",
            (owner != null) ? owner.getLogin() : "null");
        // With optimizeWithTms the elements point at their default paths, which are expected to
        // exist already; a missing file is only logged.
        if (optimizeWithTms)
            for (i= 0; i < uploadInfo.currentDm.getTheDocument().getNumberElements(); i++)
            {
                basicElHeader bel= uploadInfo.currentDm.getTheDocument().getElementsVector().elementAt(i);
                url= bel.getDefaultUrl();
                if (new File(url).exists())
                {
                    bel.setUrl(url);
                }
                else
                {
                    LOGGER.error("momoRmiImpl.FinishSend: TMAA declared with optimised with TMS but file " + url + " does not exist. Verify TMAA property: localEmPath");
                }
            }
        Message message= new Message(sessionIdentifier);
        try
        {
            // A document for which checkURLandFileOnDisk reports more than 0 is saved in full,
            // unless the sender is TMS-optimised. Otherwise only the header is saved, after
            // copying the final blob size from any header already on disk.
            boolean hasCodedVersion= (uploadInfo.currentDm.getTheDocument().checkURLandFileOnDisk() > 0);
            if (hasCodedVersion && !optimizeWithTms)
            {
                uploadInfo.currentDm.getTheDocument().saveToDisk();
            }
            else
            {
                DocMM d= new DocMM();
                boolean ok= d.loadHeaderOnlyFromDisk(uploadInfo.currentDm.getTheDocument().getId());
                if (ok)
                {
                    uploadInfo.currentDm.getTheDocument().getFirstElement().setFinalBlobSize(d.getFirstElement().getFinalBlobSize());
                }
                uploadInfo.currentDm.getTheDocument().saveHeaderOnlyToDisk();
            }
        }
        catch (IOException ioe)
        {
            String s;
            // The failure is classified by free space: if the target volume still has more free
            // space than the announced size, the file size is blamed; otherwise a full disk is
            // assumed. Both cases end in MomoRMIException.
            if (uploadInfo.currentDm.getTheDocument().getFirstElement() != null
                    && uploadInfo.currentDm.getTheDocument().getFirstElement().getUrl() != null
                    && StorageUtilities.getFileFromUrl(uploadInfo.currentDm.getTheDocument().getFirstElement().getUrl()) != null
                    && StorageUtilities.getFileFromUrl(uploadInfo.currentDm.getTheDocument().getFirstElement().getUrl()).getFreeSpace() > uploadInfo.announcedFileSize)
            {
                s= "Invalid URL for " + uploadInfo.currentDm.getTheDocument().getId() + ": invalid file size on disk <> announced file size";
            }
            else
            {
                s= "Probably DISK FULL when storing " + uploadInfo.currentDm.getTheDocument().getId();
            }
            Exception e= new MomoRMIException(s);
            if (WatchdogManager.getInstance().isEnabled())
            {
                LOGGER.error(s);
                WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "routing_dm", "finish-send", s);
            }
            else
            {
                System_Out_Display.addEmergency(s);
            }
            throw e;
        }
        //if use IPIA and its a community and this Tms will outside of community then :container = this tms name
        Vector<String> allRecipients= uploadInfo.currentDm.getTheDocument().recipientsStillToDeliver;
        String defaultServer= thisLorratecApplication.getProperties("defaultServer");
        // Recipients containing 'external' in any case are the external ones. isReceiver marks a
        // document addressed to external@ followed by this server's defaultServer.
        List<String> externalRecipients= allRecipients.stream().filter(recipient -> StringUtils.containsIgnoreCase(recipient, "external")).collect(Collectors.toList());
        boolean isCloudServer= thisLorratecApplication.getBooleanProperty("tm.community.cloud.server", false);
        // from another serveur and the doc was received for the current serveur then don't change the container name
        boolean isReceiver= uploadInfo.currentDm.getTheDocument().recipientsStillToDeliver.contains("external@" + defaultServer);
        // A TMAA document created on this site and sent outside gets this server as container,
        // unless it already has a container, is a reception, or this is the community cloud
        // server.
        if (uploadInfo.currentDm.getTheDocument().getCreator().startsWith("TMAA")
                && uploadInfo.currentDm.getTheDocument().getCreator().contains(thisLorratecApplication.getLorratecSiteName())
                && uploadInfo.currentDm.getTheDocument().getContainerTms() == null // not to add if this is a reception
                && !isCloudServer
                && !isReceiver
                && !externalRecipients.isEmpty() // external outside
        )
        {
            uploadInfo.currentDm.getTheDocument().setContainerTms(thisLorratecApplication.getLorratecName());
        }
        // The hop sender from the message is replaced by defaultServer only for outgoing external
        // transfers that have none yet and whose container is not defaultServer.
        String forwardHopSender= msg.getForwardHopSender();
        //  send doc outside the community => update the hop host
        // or send doc to an external server via the community
        if (!isCloudServer
                // add hop to only on direction
                && StringUtils.isEmpty(forwardHopSender)
                //send doc to external not from external server
                && !defaultServer.equals(uploadInfo.currentDm.getTheDocument().getContainerTms())
                // send doc to an external from remote server
                && uploadInfo.forwardHopSender.isEmpty()

                && !externalRecipients.isEmpty()
                && !isReceiver)
            forwardHopSender= defaultServer;
        String sitename= thisLorratecApplication.getProperties("siteName", "not defined");
        //from local serveur to outside => send ack to community first then forward to outside
        if (defaultServer.equals(uploadInfo.currentDm.getTheDocument().getContainerTms())
                && !externalRecipients.isEmpty() // external outside
                && !isReceiver
                && !isCloudServer)
        {
            // Documents held under defaultServer and sent outside are first acknowledged to the
            // community as sent by tm-community, and forwarded with the via-community flag forced
            // true. All other documents use the flag from the message.
            AcknowledgementManager.getInstance().documentSent(uploadInfo.currentDm.getTheDocument(), sitename, externalRecipients, ServerUserInstancesManager.getInstance().getUserInstanceFromLogin("tm-community"));
            routingDm.getDefaultRoutingDm().forwardDm(uploadInfo.currentDm.getTheDocument(),
                    true,
                    msg.getIsNewDocument(),
                    uploadInfo.currentDm.getReplacedDocId(),
                    uploadInfo.currentDm.getStorageDestinations(),
                    true,
                    forwardHopSender);
        }
        else
        {
            routingDm.getDefaultRoutingDm().forwardDm(uploadInfo.currentDm.getTheDocument(),
                    true,
                    msg.getIsNewDocument(),
                    uploadInfo.currentDm.getReplacedDocId(),
                    uploadInfo.currentDm.getStorageDestinations(),
                    msg.isViaCommunity(),
                    forwardHopSender);
        }
        try
        {
            // An audit failure is logged and never fails the upload.
            AuditorBuilder auditorBuilder= AuditorBuilderHelper.generateServerSideBuilder(currentConnection, (ElMM) uploadInfo.currentDm.getTheDocument().getFirstElement(), owner)
                    .withSerieInstance(StringUtils.trim(((ElMM) uploadInfo.currentDm.getTheDocument().getFirstElement()).getSeriesInstanceUID()), uploadInfo.currentDm.getTheDocument().getId())
                    .withAuditorEventType(AuditorEventType.AUDIT_END_FORWARD);
            Auditor.audit(auditorBuilder);
        }
        catch (Exception e)
        {
            LOGGER.error("Impossible to construct the audit element", e);
        }
        //send ack to reception after retreive doc from community
        if (owner != null
                && msg.isViaCommunity() // comming from communoity
                && isReceiver)
        {
            // On a receiver reached through the community, an acknowledgement goes back over the
            // owner's connection, naming the first recipient of the message as the original
            // sender.
            String originalSender= (String) msg.getRecipients()
                    .stream()
                    .findFirst()
                    .orElse(null);
            AcknowledgementManager.getInstance().sendAcknowledgement(getRemoteServerMomo(owner.getLogin()),
                    msg.getElID(),
                    Collections.singletonList(uploadInfo.currentDm.getTheDocument().getContainerTms()),
                    originalSender,
                    forwardHopSender);
        }
        // Clears the document reference of the record, which is already out of the map.
        uploadInfo.currentDm= null;
        return message;
    }

    public int getStatus() throws RemoteException
    {
        return servState;
    }

    public String getStatusName()
    {
        String s;
        try
        {
            switch (this.getStatus())
            {
            case 0:
                s= "Idle";
                break;
            case 1:
                s= "Opened";
                break;
            case 2:
                s= "Closed";
                break;
            default:
                s= "Other";
            }
        }
        catch (RemoteException e)
        {
            s= "Internal Error";
            LOGGER.error(e.getMessage(), e);
        }
        return s;
    }

    /**
     * Only sets the state to 1 (Opened); nothing else is initialized here.
     */
    public void open() throws RemoteException, SecurityException
    {
        servState= 1;
    }


    public void close() throws RemoteException
    {
        // Normal close: the database connection is scheduled for closing only when it is idle.
        this.close(false);
    }

    /**
     * Releases what the session holds: its report listener, the database connection (after a
     * delay), open uploads and their temporary files, download streams and splitters, the element
     * tables, the RMI export and the wallet.
     */
    private void close(boolean forceClosingResources) throws RemoteException
    {
        Enumeration enumeration;

        if (this.servState != 2)
            LOGGER.info("Closing connection (force = " + forceClosingResources + "):" + owner.getLogin() + " from connection: " + currentConnection + ", current thread = " + Thread.currentThread());
        if (this.thisReportStatusListener != null)
            reportStatusListeners.removeListener(this.thisReportStatusListener);
        // The database connection is closed five minutes later on a Swing timer, only when forced
        // or idle, and only while the state is not yet 2, which is set below. The timer's listener
        // reads the field when it fires.
        if (this.servState != 2 && this.mLorratecSQL != null && (forceClosingResources || this.mLorratecSQL.isIdle()))
        {
            final ConnectionInfo connection= this.currentConnection;
            final String login= owner.getLogin();
            Timer timer= new Timer(5 * 60 * 1000, new ActionListener()
            {
                public void actionPerformed(ActionEvent arg0)
                {
                    LOGGER.info("Really Closing MySQL connection:" + login + " from connection: " + connection);
                    if (mLorratecSQL != null)
                        mLorratecSQL.closeDataBaseConnection();
                    mLorratecSQL= null;
                }
            });
            timer.setRepeats(false);
            timer.start();

            LOGGER.info("MySQL connection closing programmed (in 5 minutes) :" + login + " from connection: " + connection);
        }

        // Uploads still open are aborted: the stream is closed and the partial temporary file
        // deleted.
        for( UploadInfo uploadInfo : this.uploadInfos.values())
        {
            if (uploadInfo.fileEmOutput != null)
            {
                try
                {
                    uploadInfo.fileEmOutput.close();
                }
                catch (Exception e)
                {
                    LOGGER.error(e.getMessage(), e);
                }
                uploadInfo.fileEmOutput= null;
                if (uploadInfo.fileEmOutputFile != null && uploadInfo.fileEmOutputFile.exists())
                    uploadInfo.fileEmOutputFile.delete();
            }
        }
        this.uploadInfos.clear();

        // Download streams and splitters are released one by one, so a failure on one does not
        // stop the others; each table is then cleared and set to null.
        if (this.currentStreamFromElId != null)
        {
            try
            {
                enumeration= this.currentStreamFromElId.elements();
                if (enumeration != null)
                {
                    while (enumeration.hasMoreElements())
                    {
                        try
                        {
                            FileInputStream currentStream= (FileInputStream) enumeration.nextElement();
                            currentStream.close();
                        }
                        catch (Exception e)
                        {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
            }
            this.currentStreamFromElId.clear();
            this.currentStreamFromElId= null;
        }
        if (this.SplitterFromElId != null)
        {
            try
            {
                enumeration= this.SplitterFromElId.elements();
                if (enumeration != null)
                {
                    while (enumeration.hasMoreElements())
                    {
                        try
                        {
                            splitter mySplitter= (splitter) enumeration.nextElement();
                            mySplitter.abort();
                        }
                        catch (Exception e)
                        {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                LOGGER.error(e.getMessage(), e);
            }
            this.SplitterFromElId.clear();
            this.SplitterFromElId= null;
        }
        if (this.modeFromElId != null)
        {
            this.modeFromElId.clear();
            this.modeFromElId= null;
        }
        if (this.posInCodedFromElId != null)
        {
            this.posInCodedFromElId.clear();
            this.posInCodedFromElId= null;
        }
        if (this.EmFromElId != null)
        {
            this.EmFromElId.clear();
            this.EmFromElId= null;
        }
        if (this.elLengthFromElId != null)
        {
            this.elLengthFromElId.clear();
            this.elLengthFromElId= null;
        }
        if (this.servState != 2)
        {
            try
            {
                // Unexporting with force true drops the object even with calls still running. The
                // state check makes this happen once per instance.
                UnicastRemoteObject.unexportObject(this, true);
            }
            catch (NoSuchObjectException e)
            {
                LOGGER.error(e.getMessage(), e);
            }
            this.servState= 2;

        }
        this.momoWallet.closeAll();
        try
        {
            // Monitoring is told about the close; its runtime failures are only logged.
            MomoRmiImplOnlineInfo.getInstance().onClose(this);
        }
        catch (RuntimeException e)
        {
            LOGGER.error(e.getMessage(), e);
        }
    }

  /**
   * Opens the source for the mode chosen in retrieveDM: the in-memory header or a file stream for
   * mode 0, and a splitter for modes 1 to 4. Elements without a URL are skipped.
   */
  private void prepareElement(basicElHeader emCurrent) throws Exception {
    
    String id = emCurrent.getId();
    if (null == emCurrent.getUrl()) {
      return;
    }


    switch ( modeFromElId.get(id)) {

    case 0:
      // Mode 0 keeps the header itself when its bytes are in memory, and otherwise opens a
      // SentinelFileInputStream on the file. getNextPacket chooses its path by whether a stream is
      // registered.
      if (emCurrent.getByteArray() == null) {
        try {
          currentStreamFromElId.put(id, new SentinelFileInputStream(StorageUtilities.getFileFromUrl(emCurrent.getUrl())));
          break;
        } catch (java.io.IOException ioe) {
          throw new Exception("MomoRMIImpl.prepareElement: IO exception in opening codeStream : " + ioe.getMessage(), ioe);
        } catch (Exception e) {
          throw new Exception("MomoRMIImpl.prepareElement: " + e.getMessage(), e);
        }
      }
      EmFromElId.put(id, emCurrent);
      break;


    case 1:
      // Without a database the plain splitter is always used, even for image.Lorratec.7 content.
      if ( mLorratecSQL == null ) {
        SplitterFromElId.put( id, new splitter((dicomStudy)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl())) );
      }
      else {
        // With a database, only a dicomStudy whose compressor reports "image.Lorratec.7" gets the
        // V7 splitter; a null compressor falls back to the plain splitter.
        if ( (emCurrent instanceof dicomStudy) && (((dicomStudy)emCurrent).getCompressor() != null)
             && ("image.Lorratec.7".equals( ((dicomStudy)emCurrent).getCompressor().getVersionOfCoded() ))) {
          SplitterFromElId.put( id, new SplitterV7((dicomStudy)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl()), false) );
        }
        else {
          SplitterFromElId.put( id, new splitter((dicomStudy)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl())) );
        }
      }
      break;


    case 2:
      if ( mLorratecSQL == null ) {
        // Without a database the URL is used directly as a file path instead of going through
        // StorageUtilities.
        SplitterFromElId.put( id, new splitterMRLL((dicomStudy)emCurrent, new File(emCurrent.getUrl())) );
      }
      else {
        SplitterFromElId.put( id, new splitterMRLL((dicomStudy)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl())) );
      }
      break;


    case 3:
      if ( mLorratecSQL == null ) {
        SplitterFromElId.put( id, new SplitterJ2K((dicomStudy)emCurrent, new File(emCurrent.getUrl())) );
      }
      else {
        SplitterFromElId.put( id, new SplitterJ2K((dicomStudy)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl())) );
      }
      break;

       // creating a SplitterV7 for files with image.Lorratec.7 who are really image.Lorratec.5 (or less)
      // ===> we catch the InvalidDocumentFormatException exception and we switch to mode 1

    case 4:
      try {
        if ( emCurrent instanceof ElBundle ) {
          SplitterFromElId.put( id, new SplitterV7((ElBundle)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl()), false) );
        }
        else if ( emCurrent instanceof dicomStudy ) {
          SplitterFromElId.put( id, new SplitterV7((dicomStudy)emCurrent, StorageUtilities.getFileFromUrl(emCurrent.getUrl()), false) );
        }
        break;
      }
      catch ( CodecV7.InvalidDocumentFormatException e ) {
        LOGGER.info("MomoRMIImpl.prepareElement: doc [" + id
		    + "]: The document is in fact an Image.Lorratec.5 or lower document format ==> codec V7 is not available.");

        // The fallback rewrites the stored mode to 1 and recurses, so retrieveEM later reports 1
        // and the element is prepared as a mode 1 element.
        modeFromElId.put( id, 1 );
        prepareElement( emCurrent );
        break;
      }

    default:
      throw new Exception("MomoRMIImpl.prepareElement: invalid transmission mode: " + modeFromElId.get(id));

    }

    // Throttle state restarts for each prepared element.
    lastLengthTransmitted = 0;
    lastSleptTime = 0;
  }

  /**
   * Ends downloads. Local elements are tested for completion and, when complete, logged as read
   * and audited; their stream, splitter and table entries are then released. Elements of other
   * servers are grouped per server and finished there with one FinishEmMessage each.
   */
  private Message finishEm(FinishEmMessage msg) throws RemoteException {
    Message mes = new Message(sessionIdentifier);
    FinishEmMessage.EmIdentificationList ids = msg.getElIds();
    if (LOGGER.isDebugEnabled()) {
      String toString = "";
      for (int i = 0; i < ids.size(); i++) {
        FinishEmMessage.EmIdentification id = ids.elementAt(i);
        toString += "(ElId=[" + id.getElId() + "] on server [" + id.getServer() + "]),";
      }
      LOGGER.info("MomoRMIImpl.finishEm (" + toString + ")");
    }
    // Elements are split into local ids and a per-server table, in the same way
    // classifyDmIdentificationList splits documents.
    StringVector localElIds = new StringVector();
    Hashtable elIdsPerServer = new Hashtable();
    for (int k = 0; k < ids.size(); k++) {
      String docId = ids.elementAt(k).getElId();
      String server = ids.elementAt(k).getServer();
      if (isLocalServer(server)) {
        localElIds.addElement(docId);
      }
      else {
        StringVector serverElIds = (StringVector) elIdsPerServer.get(server);
        if (serverElIds == null) {
          serverElIds = new StringVector();
          elIdsPerServer.put(server, serverElIds);
        }
        serverElIds.addElement(docId);
      }
    }
    String iden = null;
    /**
      * first part, handling elements of the local Momo.
      **/

    for (int i = 0; i < localElIds.size(); i++) {
      FileInputStream currentStream = null;
      splitter mySplitter = null;
      try {
        iden = localElIds.elementAt(i);

        // getting current stream and current order

        currentStream = currentStreamFromElId.get(iden);
        boolean completed = false;
        Long totLenInteger = elLengthFromElId.get(iden);
        int totLen = -1;
        if (totLenInteger != null) {
          totLen = totLenInteger.intValue();
        }
        Integer emModeInteger = modeFromElId.get(iden);
        int emMode = 0;
        if (emModeInteger != null) {
          emMode = emModeInteger;
        }

        mySplitter = SplitterFromElId.get(iden);


        // Completion test: in mode 0 the saved position must equal the element length, and in the
        // other modes the splitter must report an empty vector. A missing mode counts as 0, and an
        // unknown length (-1) is never complete.
        if (emMode == 0 && posInCodedFromElId.get(iden) != null) { // simple mode
          if ((posInCodedFromElId.get(iden)).intValue() == totLen) {
            completed = true;
          }
        } else        // splitter mode
                              if ((mySplitter != null) && (mySplitter.getVectorSize() == 0)) {
          completed = true;
        }
        if (totLen == -1) // case of undefined value of totLen  
        {
          completed = false;
        }

        // updating access table

        if (completed) {
          // Only complete downloads are written to the access table as READ, with the last mailbox
          // user, and then audited as data accessed from a header reloaded as admin.
          if (mLorratecSQL != null && elIFromElId.get(iden) != null) {
            try {
              mLorratecSQL.updateAccessTable((elIFromElId.get(iden)).intValue(), owner, false, currentConnection, "READ", "User=" + lastRefreshUser);
            } catch (NoDBconnectionException e) {
		LOGGER.error(e.getMessage(), e);
              mes.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
              return mes;
            } catch (Throwable e) {
              LOGGER.error("iden = [" + iden + "] :" + e.getMessage(), e);
		LOGGER.error("MomoRMIImpl.finishEm (updateAccessTable): iden = [" + iden + "]", e);
            }
            try {
              DocMM doc = mLorratecSQL.getDocHeaders(DocMM.getDocIdFromElId(iden), UserIdentification.getAdminUserIdentification(), true, true);
              ElMM elMM = (ElMM) doc.getFirstElement();
	      AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(currentConnection, (ElMM) doc.getFirstElement(), owner)
                .withSerieInstance(StringUtils.trim(elMM.getSeriesInstanceUID()), doc.getId())
                .withAuditorEventType(AuditorEventType.AUDIT_DATA_ACCESSED);
              Auditor.audit(auditorBuilder);
            } catch (NoDBconnectionException e) {
		    LOGGER.error(e.getMessage(), e);
              mes.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
              return mes;
            } catch (Throwable e) {
              LOGGER.error("iden = [" + iden + "] :" + e.getMessage(), e);
		LOGGER.error("MomoRMIImpl.finishEm (updateAccessTable): iden = [" + iden + "]", e);
            }
          }
        }

      } catch (Throwable e) {
        if (iden != null) {
          LOGGER.error("first part : iden = [" + iden + "] : " + e.getMessage(), e);
        } else {
	  LOGGER.error("first part : trying to go on but ... : " + e.getMessage(), e);
      }
    }

    try {
      // Cleanup sits outside the inner try, so it runs whether the element completed, was
      // incomplete or failed.
      if (mySplitter != null) {
        mySplitter.abort();
        mySplitter = null;
        if (iden != null && SplitterFromElId != null) {
          SplitterFromElId.remove(iden);
        }
      }
    } catch (Throwable e) {
      if (iden != null) {
	  LOGGER.error("first part : iden = [" + iden + "] : " + e.getMessage(), e);
      } else {
	LOGGER.error("first part : trying to go on but ... : " + e.getMessage(), e);
      }
    }
    if (currentStream != null) {
      try {
        currentStream.close();
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }
    }
    if (iden != null) {
      try {
        currentStreamFromElId.remove(iden);
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }
      try {
        elIFromElId.remove(iden);
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }
      try {
        modeFromElId.remove(iden);
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }
      try {
        posInCodedFromElId.remove(iden);
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }
      try {
        EmFromElId.remove(iden);
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }
      try {
        elLengthFromElId.remove(iden);
      } catch (Exception ee) {
	  LOGGER.error(ee.getMessage(), ee);
      }

    }
  }
  
  // Monitoring receives the last local element id, the time elapsed since retrieveDM and the bytes
  // counted by getNextPacket.
  long totTime = 0L;
  if (downloadStartTime != 0L) {
    totTime = System.currentTimeMillis() - downloadStartTime;
  }
  TmsMonitoring.removeDownload(owner.getLogin(), this.currentConnection.getAddress().toString(), iden, totTime, currentlySentBytes);
  /**
   * second part, handling elements of the other momos.
   **/

  // element of other monos
  Enumeration enumeration = elIdsPerServer.keys();
  String server;
  StringVector elIds;
  while (enumeration.hasMoreElements()) {
    try {
      server = (String) enumeration.nextElement();
      elIds = (StringVector) elIdsPerServer.get(server);
      FinishEmMessage.EmIdentificationList list = new FinishEmMessage.EmIdentificationList();
      for (int j = 0; j < elIds.size(); j++) {
        String id = elIds.elementAt(j);
        list.addElement(new FinishEmMessage.EmIdentification(id, server));
      }
      boolean retried = false;
      while (true) {
        momo remoteMomo = getRemoteServerMomo(server);
        FinishEmMessage mess = new FinishEmMessage(remoteMomo.getClientSession().getSessionIdentifier(), list);
        try {
          Message result = remoteMomo.sendMessage(mess);
          // An error answer from a remote server is returned at once, and the servers not yet
          // visited are not finished.
          if (result.first() instanceof ErrorMessage) {
            return result;
          }
          break;
        } catch (java.rmi.RemoteException e) {
          if (retried) {
            throw e;
          }
          retried = true;
          restartRemoteServerMomo(server);
	  LOGGER.error(e.getMessage(), e);
        }
      }
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      Message message = new Message(sessionIdentifier);
      message.put(new ErrorMessage("Error in MomoRMIimpl.getHeader(): " + e.toString()));
      message.setSecurityLevel(4);
      return message;
    }
  }
  
  // The positive answer is a plain text entry.
  mes.put( "current me Finish" );
  
  return mes;
}



/**
 * Forwards a document to new recipients. A document held by another server is relayed there.
 * Otherwise the header is completed from the database and handed to routing, then logged, audited
 * and, for user callers, announced to other synchronized servers.
 */
private Message forward(ForwardMessage message) throws java.rmi.RemoteException, momo.momoInvalidAddressException, SQLException, NoDBconnectionException {

  DocMM docmm = message.getDocmm();
  // Community transfers of local documents are first recorded as sent. Server clients (tms or tmp
  // entities) are acknowledged as tm-community, other clients as their own user. The container
  // becomes this server unless this is the cloud server.
  if (message.isViaCommunity()  && isLocalServer(docmm.getContainerTms())){
    if(docmm != null && !thisLorratecApplication.getBooleanProperty("tm.community.cloud.server", false)) docmm.setContainerTms(thisLorratecApplication.getLorratecName());
    String sitename = thisLorratecApplication.getProperties("siteName", "not defined");
    List<String> externalRecipients = docmm.recipientsStillToDeliver.stream().filter(recipient -> StringUtils.containsIgnoreCase(recipient, "external")).collect(Collectors.toList());
    if (currentConnection.getClientEntity().startsWith("tms") || currentConnection.getClientEntity().startsWith("tmp")){
      AcknowledgementManager.getInstance().documentSent(docmm, sitename, externalRecipients, ServerUserInstancesManager.getInstance().getUserInstanceFromLogin("tm-community"));
    } else {
      AcknowledgementManager.getInstance().documentSent(docmm, sitename, externalRecipients, currentConnection.getUserInstance());      
    }
  } 


  if (servState == 2) {
    throw new java.rmi.RemoteException("Connection timed out by server");
  }
  Message answer = new Message(sessionIdentifier);
  if (servState == 2) {
    LOGGER.warn("WARNING: MomoRMIImpl.forward: session closed");
    answer.put(new ErrorMessage("Document can't be loaded by the server (session closed)"));
    return answer;
  }

  LOGGER.info("MomoRMIImpl.forward");


    /**
     * if not in the local momo, resending it to the appropriate server.
     **/
  if (!isLocalServer(docmm.getContainerTms())) {
    try {
      String server = docmm.getContainerTms();
      boolean retried = false;
      while (true) {
        momo remoteMomo = getRemoteServerMomo(server);
        // The message's own session is overwritten with the remote one before relaying.
        message.setSession(remoteMomo.getClientSession().getSessionIdentifier());
        try {
          Message serverAnswer = remoteMomo.sendMessage(message);
          serverAnswer.setSession(sessionIdentifier);
          return serverAnswer;
        } catch (java.rmi.RemoteException e) {
          if (retried) {
            throw e;
          }
          retried = true;
          restartRemoteServerMomo(server);
          LOGGER.error(e.getMessage(), e);
        }
      }
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      answer.put(new ErrorMessage("Error in MomoRMIimpl.forward(): " + e));
      answer.setSecurityLevel(4);
      return answer;
    }
  }

  String id = docmm.getId();
  dm dmToSend = null;
  // A request without elements is only checked against the database as admin: an unknown doc is an
  // error, and otherwise the request itself is copied into a new dm with its recipients.
  if (docmm.getNumberElements() == 0 && (mLorratecSQL != null)) {
    try {
      DocMM doc = mLorratecSQL.getDocHeaders(id, UserIdentification.getAdminUserIdentification(), false, true);
      if (doc == null) {
        answer.put(new ErrorMessage("MomoRMIimpl.forward: doc [" + id + "] doesn't exist in the DB"));
        answer.setSecurityLevel(4);
        return answer;
      }
      dmToSend = new dm();
      dmToSend.copyFrom(docmm);
      dmToSend.recipientsStillToDeliver = docmm.recipientsStillToDeliver;
    } catch (Throwable t) {
      LOGGER.error(t.getMessage(), t);
      answer.put(new ErrorMessage("Error in MomoRMIimpl.forward(): " + t));
      answer.setSecurityLevel(4);
      return answer;
    }

  }
  else {
    dmToSend = new dm(docmm);
    if ( mLorratecSQL != null ) {
      // we update the url value of the object (we need to know where the file is on the server)
      try {
        for(basicElHeader bel: dmToSend.getElementsVector()) {
          if(bel.getUrl() == null || bel.getUrl().isEmpty()) {
            String urlFromDB = mLorratecSQL.getUrl(bel.getId());
            if(urlFromDB != null && !urlFromDB.isEmpty()) {
              bel.setUrl(urlFromDB);

              // A database URL whose file is missing is cleared, and the loop ends with an
              // IOException. Only the header of that element is then forwarded, and later elements
              // keep their empty URLs.
              if (!StorageUtilities.getFileFromUrl(urlFromDB).exists()) {
                bel.setUrl(null);
                throw new IOException("document (" + dmToSend.getId() + "): url [" + urlFromDB
                        + "]: file doesn't exist. Forwarding only the header");
              }
            }
          }
        }
      } catch (Exception e) {
        LOGGER.error("impossible to get url for doc [" + docmm + "] : " + e.getMessage(), e);
      }
    }
  }

    // the default routing forwards the newly built DM
    Vector invalidAddresses = routingDm.getDefaultRoutingDm().forwardDm( dmToSend, false, false, null, null, message.isViaCommunity(), "" );
    
    if (mLorratecSQL != null) {
      try {
	  mLorratecSQL.updateAccessTable(-1, owner, false, currentConnection, "FORWARD", docmm.toString() + " - NEW RECIPIENTS = " + docmm.recipientsStillToDeliver);
      } catch (NoDBconnectionException e) {
	  LOGGER.error(e.getMessage(), e);
          answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
          return answer;
      } catch (Throwable e) {
	  LOGGER.error("iden = [" + id + "] :" + e.getMessage(), e);
      }

      try {            
	  AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(currentConnection, 
                                                                                         (ElMM) dmToSend.getFirstElement(), 
                                                                                         owner)
                  .withSerieInstance(StringUtils.trim(((ElMM) dmToSend.getFirstElement()).getSeriesInstanceUID()),
				     dmToSend.getId())
                  .withAuditorEventType(AuditorEventType.AUDIT_BEGIN_FORWARD);
          // Every recipient is added as an audit destination, together with this server's host
          // address.
          docmm.recipientsStillToDeliver.forEach(element -> {
                  auditorBuilder.withServerDestination(element, currentConnection.getServer().getHostAddress());
          });
          Auditor.audit(auditorBuilder);	    
      } catch (Throwable e) {
        LOGGER.error("Impossible to construct the audit element", e);
      }
    }


    // Invalid addresses are reported only to user callers, as momoInvalidAddressException; the
    // forward that already started is not undone.
    if (invalidAddresses != null && !invalidAddresses.isEmpty()) {
      if ((owner != null) && (owner instanceof userProfile)) {
        throw new momo.momoInvalidAddressException(invalidAddresses);
      }
    }

    
    if (owner != null && owner instanceof userProfile) {
      
      // Servers already concerned by the document but not among the new destinations are sent an
      // update notice, if they have synchronize enabled. Example: concerned [A,B,C] and
      // destinations [B] give [A,C], and C is dropped if it does not synchronize.
      List<String> concernedServers = docmm.getConcernedServers();
      List<String> destinationServers = DocMMHelper.getConcernedServers(docmm.recipientsStillToDeliver);
      
      @SuppressWarnings("unchecked")
      List<String> serversToNotify = (List<String>) CollectionUtils.subtract(concernedServers, destinationServers);
      // Filter the server to keep only the one who have syncroniye property activated
      final RemoteServersList remoteServers = RemoteServersList.getInstance();
      VectorUtilities.removeIf(serversToNotify, new Condition() {
        @Override
        public boolean test(Object server) {
          RemoteServer rs = remoteServers.get((String) server);
          return rs == null || !rs.isSynchronize();
        }});
      
      
      if (!serversToNotify.isEmpty()) {
        new dm(docmm).notifyUpdateToRemoteServers(serversToNotify);
      }
      // When this server is not among the destinations, the document is also synchronized locally.
      if (!destinationServers.contains(thisLorratecApplication.getProperties("lorratecName"))) {
        routingDm.getDefaultRoutingDm().synchronizeLocallyDm(new dm(docmm));
      }
    }
    answer.put("Forward in process");
    LOGGER.info("MomoRMIImpl.Forward " + id);
    answer.setSecurityLevel(4);
   
  return answer;

}

/**
 * When the instance is collected, close runs with force true. After an earlier close, the state
 * checks skip what was already released.
 */
@Override
public synchronized void finalize() throws Throwable {
  try {
    close(true);
  } catch (Throwable e) {
    LOGGER.error(e.getMessage(), e);
  }
  super.finalize();
}
    private Message getThumbnails(GetThumbnailMessage msg) throws RemoteException {
    	// Relays to another server, or reads icon URLs from the database and loads each icon. The
    	// answer starts with the icon count, followed by id and bytes pairs.
    	String server = msg.getServer();
		Message message = new Message(this.sessionIdentifier);
		message.setSecurityLevel(7);
    	if (!isLocalServer(server)) {
    		try {
    			boolean retried = false;
    			while (true) {
    				momo m = getRemoteServerMomo(server);
    				msg.setSession(m.getClientSession().getSessionIdentifier());
    				try {
    					Message answer = m.sendMessage(msg);
   					    answer.setSession(sessionIdentifier); 
	    				return answer;
    				} catch (RemoteException e) {
    					if (!retried) {
    						retried = true;
    						restartRemoteServerMomo(server);
    					} else throw e;
    					LOGGER.error(e.getMessage(), e);
    				}
    			}
    		} catch (Exception e) {
    			LOGGER.error(e.getMessage(), e);
    			message.put(new ErrorMessage("Error in MomoRMIimpl.getThumbnails(): " + e.toString()));
    			message.setSecurityLevel(4);
	   	    	return message;
    		}
    	}
    	if (mLorratecSQL == null) {
	    	message.put(new ErrorMessage("Server has lost connection to database"));
	    	return message;
    	}
    	Vector urls = null;
    	try {
    		urls = mLorratecSQL.getIconUrls(msg.getDocIds()); // pairs of elements: the id and the url path
    		if (urls == null) {
    			message.put(new ErrorMessage("Impossible to get thumbnails"));
    			return message;
    		}
    	} catch (NoDBconnectionException e) {
			LOGGER.error(e.getMessage(), e);
			// A lost database also invalidates the mailbox cache, so the next getMailbox searches
			// again.
			lastRefreshDate = null;
	    	message.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
	    	return message;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
    		message.put(new ErrorMessage("Impossible to get thumbnails: error message = [" + e.toString() + "]"));
	    	return message;
		}
		int nbThumbs = 0;
		String filesNotFound = "";
		// Example: urls [e1, u1, e2, "", e3, u3], where loading u3 throws FileNotFoundException,
		// give a count of 1, the pair (e1, icon1), and a log line for u3.
		for (int i=0; (urls != null) && (i<urls.size()); i+=2) {
			String url = (String) urls.elementAt(i+1);
			if ((url == null) || url.isEmpty())
				continue;
			try {
				byte[] icon = Storage.getIcon(url);
				if (icon != null)  {
					message.put(urls.elementAt(i)); // id
					message.put(icon); // byte[]
					nbThumbs++;
				}
			} catch (FileNotFoundException e) {
				LOGGER.error(e.getMessage(), e);
				filesNotFound += url + ",";
			} catch (Exception e) {
				LOGGER.error(url + " : " + e.getMessage(), e);
			}
		}
		if (!filesNotFound.isEmpty())
			LOGGER.error("Warning: MomoRMIImpl.getThumbnails: impossible to find the following urls: " + filesNotFound);
		// The count is inserted at the front after the loop, since only then is it known.
		message.insertAt(nbThumbs, 0); // to know how many icons arrive
		return message;
    }

    private Message getBackupPaths() throws RemoteException {
		Message message = new Message(sessionIdentifier);
		// Answers the distinct backup paths known to Storage.
		message.setSecurityLevel(6);
		message.put(Storage.getInstance().getUniqueBackupPaths());
		return message;
    }

    private Message backupElements(BackupElementMessage msg) throws RemoteException {
		Message message = new Message(sessionIdentifier);
		message.setSecurityLevel(6);
		BackupQueueElement bqe = null;
		try {
			// Each element is saved to disk before it is queued for backup. The first failure
			// stops the loop and leaves the earlier elements queued. A null first entry means
			// success.
			Vector bqes = msg.getBackupQueueElements();
			for (int i=0; i<bqes.size(); i++) {
				bqe = (BackupQueueElement)bqes.elementAt(i);
				bqe.saveToDisk();
				DBmaintenance.getInstance().backupElement(bqe); // queue this element for backup
	    	}
			message.put(null); // means OK
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			message.put(new ErrorMessage(e.toString()));
		}
		return message;
    }

    private Message getRemoteMailbox(RemoteSearchRequestMessage requestMessage) throws RemoteException {
   	    Message message = new Message(sessionIdentifier);
   	    
   	    // Runs the search on one configured remote search server, with the caller's search
   	    // restriction added and the user translated for that server.
   	    if (mLorratecSQL == null) {
   	    	message.put(new ErrorMessage("Server has lost connection to database"));
   	    	return message;
       	}
    
	    TmRequest request = requestMessage.getTmRequest();
       	String remoteServer = requestMessage.getSearchServer();
       	String queryId = requestMessage.getQueryId();
       	UserIdentification userIdentification = requestMessage.getUserIdentification();
       	
       	if (RemoteServersList.getInstance().getRemoteSearchServer(remoteServer) == null) {
   	    	message.put(new ErrorMessage("Remote search server is not defined : " + remoteServer));
   	    	return message;
       	}
      
      	Object searchRestriction = currentConnection.getUserProperty("search.restriction");
      	
      	if (searchRestriction != null)
      		request.addCriteria((TmRequestCriteria)searchRestriction); 
      	
   	    try {
   	        UserIdentification remoteUser = RemoteServersList.getInstance().computeRemoteServerUser(userIdentification, remoteServer);
  			boolean retried = false;
   	        while (true) {
      	        momo m = getRemoteServerMomo(remoteServer);
       	    	try {
			        // The remote result vector is sent back as the only entry.
			        Vector result = m.getMailbox(remoteUser, request, true, null, queryId);
			        message.put(result);
			        return message;
	   	        } catch (CancellationException e) {
	   	        	// A cancellation answers the query-cancelled error code followed by an empty
	   	        	// string, like getMailbox does.
	   	        	LOGGER.error(e.getMessage(), e);
	   	        	message = ErrorMessage.generateMessage(sessionIdentifier, GetMailboxMessage.ERROR_QUERY_CANCELLED, e.toString());
	   	        	message.put("");
	   	        	return message;
				} catch (Exception e) {
	   	    		// Here any exception other than cancellation, not just RemoteException, causes
	   	    		// one restart and retry.
	   	    		if (!retried) {
	   	    			retried = true;
	   	    			restartRemoteServerMomo(remoteServer);
	   	    		} else throw e;
	   				LOGGER.error(e.getMessage(), e);
	   	    	}
	   	    }
       	} catch (Exception e) {
       		LOGGER.error("Failed to contact remote search server : " + e.getMessage(), e);
       		message.put(new ErrorMessage("Failed to contact remote search server " + remoteServer));
       		return message;
       }
    }
   	      
   	/**
   	 * A null name means this server; otherwise the name is compared with this application's name,
   	 * ignoring case.
   	 */
   	public static boolean isLocalServer(String server) {
   		return (server == null) 
   			   || server.equalsIgnoreCase(thisLorratecApplication.getLorratecName()); // local server
	}
   	
   	// input: id, optional server
   	// output: server: 0-n docIds
   	private HashMap<String, List<String>> classifyDmIdentificationList(DmIdentificationList ids) {
   		// Local ids go under the empty key, which retrieveDM removes first. Example:
   		// [(d1,null),(d2,B),(d3,own name)] gives {"": [d1,d3], B: [d2]}.
   		HashMap<String, List<String>> docIdsPerServer = new HashMap<String, List<String>>();
   		for (int k=0; k<ids.size(); k++) {
   			String docId = ids.elementAt(k).getDocId();
   			String server = ids.elementAt(k).getServer();
   			if (isLocalServer(server))
   				server = "";
   			List<String> serverDocIds = docIdsPerServer.get(server);
   			if (serverDocIds == null) {
   				serverDocIds = new ArrayList<String>();
   				docIdsPerServer.put(server, serverDocIds);
   			}
   			serverDocIds.add(docId);
   		}
   		return docIdsPerServer;
   	}

   	public momo getRemoteServerMomo(String server) throws Exception {
   		// Returns the cached connection to the named server, as kept by the wallet.
   		return momoWallet.getRemoteServerMomo(server);	
   	}

   	public momo restartRemoteServerMomo(String server) throws Exception {
   		// Rebuilds the wallet's connection to the named server; callers then fetch it again
   		// through getRemoteServerMomo.
   		return momoWallet.restartRemoteServerMomo(server);
   	}

    private Message getRemoteSearchServers() throws RemoteException {
    	// Answers a vector of RemoteSearchServerInfo, one per configured remote search server,
    	// built from the server's name.
    	Vector servers = RemoteServersList.getInstance().getRemoteSearchServers();
        Vector result = VectorUtilities.transform(servers, new Operation() {
        	@Override
        	public Object perform(Object object) {
        		return RemoteSearchServerInfo.createFromProfile(((RemoteServer)object).getLorratecName());
        	}
        });

       	Message message = new Message(sessionIdentifier);
        message.put(result);
   	    return message;
    }
    
    private DocMM getStoredDm(String id) throws LorratecDBException, NoDBconnectionException {
    	// first check the elements waiting to be stored
    	dm toBeStoredDm = routingDm.getDefaultRoutingDm().getDmToBeStored(id);
		if (toBeStoredDm != null)
			return toBeStoredDm;
	   	if (mLorratecSQL == null)
	   		return null;
    	return mLorratecSQL.getDocHeaders(id, UserIdentification.getAdminUserIdentification(), false, true);
    }

    private Message addReportStatusListener(AddReportStatusListener message) {
    	// The listener is kept so close can unregister it. A second registration replaces the kept
    	// reference and leaves the first listener in the shared list.
    	thisReportStatusListener = message.getListener();
    	getReportStatusListenerList().addListener(message.getListener());
    	return null;
    }
    
    private Message linkElements(LinkElementsMessage msg) throws RemoteException {
    	LinkElementsInfo info = msg.getInfo();
    	boolean fromTmr = msg.getFromTmr();
    	LOGGER.info("momoRmi.linkElements : " + info);
        Message answer = new Message(sessionIdentifier);
		// Applies the link through routing with flag true, and a second time with false when the
		// request comes from TMR.
		routingDm.getDefaultRoutingDm().linkElements(info, true);
		if (fromTmr)
			routingDm.getDefaultRoutingDm().linkElements(info, false);
    	return answer;
    }

    private Message sendPMO(SendPMOMessage msg) throws RemoteException {
    	Message answer = new Message(sessionIdentifier);
    	
    	PatientModifObject pmo = msg.getPatientModifObject();
		// Marks the patient modification as relayed from the caller's key name before applying it
		// locally.
		pmo.setSource(PatientModifObject.Source.RELAYED, currentConnection.getKeyName());
		routingDm.getDefaultRoutingDm().usePatientModifLocally(pmo);

	   	return answer;
    }
    
    private Message createPMO(CreatePMOMessage msg) throws RemoteException {
    	Message answer = new Message(sessionIdentifier);

    	PatientModifObject pmo = msg.getPatientModifObject();
    	
		// A manual patient modification is applied in memory at once, as the connected user,
		// before the access table records it.
		pmo.setSource(PatientModifObject.Source.MANUAL); // manual modification
		pmo.setUserInstance(getConnectionInfo().getUserInstance());

	    // Add this modif in memory
		Vector pmos = new Vector();
		pmos.addElement(pmo);
		PatientModificationsDailyAction.applyNewPMOs(pmos); // immediate application
		
		// Add it in DB
	   	if (mLorratecSQL != null)
	        try {
	       		mLorratecSQL.updateAccessTable(-1, owner, false, currentConnection, "PATIENT_MODIF", pmo.toString());
	       	} catch (NoDBconnectionException e) {
	   			LOGGER.error(e.getMessage(), e);
	   			answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
	   			return answer;
	       	} catch (Throwable e) {
				LOGGER.error("(updateAccessTable): pmo = [" + pmo + "] : " + e.getMessage(), e);
	        }
    	
    	return answer;
    }
    
    private Message checkIfReportStatusUpdatable(CheckIfReportStatusUpdatableMessage msg) throws RemoteException, LorratecSQL.DocumentTooOldException {
    	// Runtime failures are logged and rethrown; the declared checked exceptions, such as
    	// DocumentTooOldException, reach the client as thrown.
    	UpdateReportStatusInfo info = msg.getInfo();
    	LOGGER.info("momoRmi.checkIfReportStatusUpdatable : " + info);
        Message answer = new Message(sessionIdentifier);

        try {
        	// No null check on mLorratecSQL here, unlike the other DB paths.
        	mLorratecSQL.checkIfReportStatusUpdatable(info);
		} catch (RuntimeException e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
        }

    	return answer;
    }

    private Message updateReportStatus(UpdateReportStatusMessage msg) throws RemoteException, LorratecSQL.DocumentTooOldException, LorratecSQL.IllegalReportStatusException {
        Message answer = new Message(sessionIdentifier);

        try {
	    	// TMR requests sent as CheckAndUpdateReportStatusMessage with status 3 take the
	    	// check-first path; all others update directly. Database errors become error entries,
	    	// and a lost database also invalidates the mailbox cache.
	    	if (msg.getFromTmr() 
	    			&&  (msg instanceof CheckAndUpdateReportStatusMessage)
	    			&&  (msg.getInfo().getStatus() == 3)) {
	    		answer = checkAndUpdateReportStatusMessage((CheckAndUpdateReportStatusMessage) msg);
	    	}
	    	else
	    		ReportStatusUpdater.updateReportStatus(msg, mLorratecSQL, currentConnection, owner);
			
		} catch (LorratecDBException e) {
			LOGGER.error(e.getMessage(), e);
    		answer.put(new ErrorMessage("DbException: error message = [" + e.toString() + "]"));
    	} catch (NoDBconnectionException e) {
			LOGGER.error(e.getMessage(), e);
			lastRefreshDate = null;
	    	answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
        }

	   	return answer;
    }

    private Message checkAndUpdateReportStatusMessage(CheckAndUpdateReportStatusMessage msg) throws RemoteException, LorratecSQL.DocumentTooOldException, LorratecSQL.IllegalReportStatusException {
    	CheckUpdateReportResultMessage answer = new CheckUpdateReportResultMessage(sessionIdentifier, null);

        try {
    		UpdateReportStatusInfo current = null;
    		// Unless the change is forced, the current status is read first. If one is returned,
    		// the update is skipped and that status is attached to the answer; otherwise the
    		// update is applied.
    		if (!msg.forceStatusChange())
    			current = ReportStatusUpdater.checkCurrentUpdateReportStatus(msg, mLorratecSQL);
    		if (current == null)
	    		ReportStatusUpdater.updateReportStatus(msg, mLorratecSQL, currentConnection, owner);
			else answer.setCurrentUpdateReportStatusInfo(current);
		} catch (LorratecDBException e) {
			LOGGER.error(e.getMessage(), e);
    		answer.put(new ErrorMessage("DbException: error message = [" + e.toString() + "]"));
    	} catch (NoDBconnectionException e) {
			LOGGER.error(e.getMessage(), e);
			lastRefreshDate = null;
	    	answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			throw e;
        }

	   	return answer;
    }
    
    private Message updateElementStatus(UpdateElementStatusMessage msg) throws RemoteException {
    	UpdateElementStatusInfo info = msg.getInfo();
    	boolean fromScheduler = msg.getfromScheduler();
    	LOGGER.info("momoRmi.updateElementStatus : " + info);
        Message answer = new Message(sessionIdentifier);
		// Passes the new medium status to the Scheduler with the fromScheduler flag; the answer is
		// always empty.
		Scheduler.notifyNewMediumStatus(info, fromScheduler);
    	return answer;
    }

	private Message updateExternalAccessCode(UpdateExternalAccessCodeMessage msg) throws RemoteException {
		String studyInstanceUID = msg.getStudyInstanceUID();
		String accessionNumber = msg.getAccessionNumber();
		String externalAccessCode = msg.getExternalAccessCode();
		boolean fromScheduler = msg.getFromScheduler();
		LOGGER.info("update of ExternalAccessCode : {studyInstanceUID='" + studyInstanceUID + "', accessionNumber='" + accessionNumber + "', externalAccessCode='" + externalAccessCode + "'}");
		Message answer = new Message(sessionIdentifier);
		int result;
		// Upsert: update first, insert when no row changed, and notify the Scheduler only when
		// either reports rows. E.g. update 0 then insert 1 notifies, while update 0 then insert 0
		// does not.
		result = ExternalAccessCodeDAO.getInstance().update(new ExternalAccessCodeElement(studyInstanceUID, accessionNumber, externalAccessCode));
		if (result == 0)
			result = ExternalAccessCodeDAO.getInstance().insert(new ExternalAccessCodeElement(studyInstanceUID, accessionNumber, externalAccessCode));
		if (result > 0) {
			Scheduler.notifyUpdateExternalAccessCode(studyInstanceUID, accessionNumber, externalAccessCode, fromScheduler);
		}
		return answer;
	}
    
    private Message updateElement(UpdateElementMessage msg) throws RemoteException {
    	UpdateElementInfo info = msg.getInfo();
    	boolean fromStorer = msg.getfromStorer();
        Message answer = new Message(sessionIdentifier);
		LOGGER.info("MomoRMIImpl.updateElement(" + info + ", fromStorer = " + fromStorer + ")");

		try {
			// A false result becomes an error entry, and any exception becomes a RemoteException.
			if (!mLorratecSQL.updateElement(info))
				answer.put(new ErrorMessage("Impossible to update the elements using " + info));
		} catch (Exception e) {
	    	LOGGER.error(e.getMessage(), e);
			throw new RemoteException(e.toString());
		}
		return answer;
    }

	/**
	 * This call updates the series locally and, when it comes from the
	 * creator, on the remote patient modification servers, then audits the
	 * modifications.
	 * <p>
	 * There is no returned object.
	 */
	private Message seriesUpdate(final SeriesUpdateMessage msg) throws RemoteException {
		// Copied into an ArrayList before use. The series are updated locally and, for requests
		// from the creator, on the patient modification servers; an audit then records the changes
		// per study.
		final ArrayList<SeriesUpdateObject> suos = new ArrayList<>(msg.getSeriesUpdateObjects());
		final boolean fromCreator = msg.getFromCreator();
		LOGGER.info("momoRmi.updateSeries : " + suos);
		final Message answer = new Message(sessionIdentifier);
		try {
			final List<String> docIds = suos.stream().map(SeriesUpdateObject::getDocId).collect(Collectors.toList());
			// Old headers are read before the update, so the event and the audit can compare the
			// before and after values.
			final List<DocMM> oldDocMMs = mLorratecSQL.getDocHeaders(docIds, UserIdentification.getAdminUserIdentification(), true, true);

			routingDm.getDefaultRoutingDm().seriesUpdateLocally(suos);
			// sending this update also to the rest of the lorratec network
			final boolean propagateToRemoteServers = fromCreator;
			if (propagateToRemoteServers) {
				final Vector receivers = RemoteServersList.getInstance().getRemotePatientModifServersAddresses();
				if (!receivers.isEmpty()) {
					routingDm.getDefaultRoutingDm().seriesUpdateRemotely(suos, receivers);
				}
				if (mLorratecSQL != null) {
					try {
						mLorratecSQL.updateAccessTable(-1, owner, false, currentConnection, "SERIES_UPDATE", suos.toString());
					} catch (final NoDBconnectionException e) {
						LOGGER.error(e.getMessage(), e);
						answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
						return answer;
					} catch (final Throwable e) {
						LOGGER.error("(updateAccessTable): iden = [" + suos + "] : " + e.getMessage(), e);
						LOGGER.error("MomoRMIImpl.seriesUpdate (updateAccessTable): iden = [" + suos + "]", e);
					}
				}
			}
			// The event carries both the update objects and the headers read before the update.
			LorratecSQL.getEventProducer().fireEvent(new SeriesUpdatedEvent(suos, mLorratecSQL, oldDocMMs));

			// Current headers are grouped by study. A header that fails to load is dropped rather
			// than failing the audit.
			final Map<ElMM.StudyIdentifier, List<DocMM>> docMMByStudyIdentifier = suos.stream().map(element -> {
				try {
					return mLorratecSQL.getDocHeaders(element.getDocId(), UserIdentification.getAdminUserIdentification(), true, true);
				} catch (LorratecDBException | NoDBconnectionException e1) {
					return null;
				}
			}).filter(e -> e != null).collect(Collectors.groupingBy(DocMM::getUniqueStudyIdentifier));

			for (final ElMM.StudyIdentifier studyIdentifier : docMMByStudyIdentifier.keySet()) {
				try {
					AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(currentConnection,
							(ElMM) docMMByStudyIdentifier.get(studyIdentifier).get(0).getFirstElement(), owner)
							.withAuditorEventType(AuditorEventType.AUDIT_UPDATE_SERIES);

					// For each updated element, old headers are scanned in order. Each
					// non-matching header met before the match adds the series with an empty text,
					// and the old header with the same first-element id adds the patient, study
					// and series differences and ends the scan.
					docMMByStudyIdentifier.get(studyIdentifier).stream().map(DocMM::getFirstElement).map(ElMM.class::cast).forEach(elMM -> {
						for (final DocMM doc : oldDocMMs) {
							try {
								StringBuilder modifications = new StringBuilder();

								if (!doc.getFirstElement().getId().equals(elMM.getId())) {
									auditorBuilder.withSerieInstance(StringUtils.trim(elMM.getSeriesInstanceUID()), elMM.getId(), modifications.toString());
									continue;
								}

								// Patient modifications
								modifications.append("Patient modifications: ");
								modifications.append(ObjectDifferencesUtils.getDifferences(((ElMM) doc.getFirstElement()).getPatient(), elMM.getPatient()));
								modifications.append(System.getProperty("line.separator"));
								// Study modifications
								modifications.append("Study modifications: ");
								modifications.append(ObjectDifferencesUtils.getDifferences(((ElMM) doc.getFirstElement()).getStudyInstanceUID(), elMM.getStudyInstanceUID()));
								modifications.append(System.getProperty("line.separator"));
								modifications.append(ObjectDifferencesUtils.getDifferences(((ElMM) doc.getFirstElement()).getStudyDescription(), elMM.getStudyDescription()));
								modifications.append(System.getProperty("line.separator"));
								// Serie modifications
								modifications.append("Serie modifications: ");
								modifications.append(ObjectDifferencesUtils.getDifferences(((ElMM) doc.getFirstElement()).getSeriesInstanceUID(), elMM.getSeriesInstanceUID()));
								modifications.append(System.getProperty("line.separator"));
								modifications.append(ObjectDifferencesUtils.getDifferences(((ElMM) doc.getFirstElement()).getSeriesDescription(), elMM.getSeriesDescription()));

								auditorBuilder.withSerieInstance(StringUtils.trim(elMM.getSeriesInstanceUID()), elMM.getId(), modifications.toString());
								break;
							} catch (final AuditException e) {
								LOGGER.error("Impossible to construct the audit element", e);
								continue;
							}
						}
					});
					Auditor.audit(auditorBuilder);
				} catch (final Exception e) {
					LOGGER.error("Impossible to construct the audit element", e);
				}
			}

			return answer;
		} catch (final Exception e) {
			LOGGER.error(e.getMessage(), e);
			throw new RemoteException(e.getMessage(), e);
		}
	}

	/**
	 * This call returns a message containing a first vector of parameters and
	 * the list of all parameter vectors found. Each vector holds:
	 * <p>
	 * - a vector describing the queue
	 * <p>
	 * - a vector of all the layout profile names in the TMPCManager 
	 * <p>
	 * - a vector of all the referring physician profile names in the TMPCManager 
	 * <p>
	 * - the TMP properties 
	 * <p>
	 * - the login and the name of the application profile
	 */
	private Message getTMPParameters(final GetTMPParametersMessage msg) throws RemoteException {
		try {
			final List<Vector> answers = new ArrayList<>();
			// Local parameters are built when layouts are requested or myTMPAddress is empty.
			// Otherwise each configured TMP address is asked remotely with retrieveLayout set, so
			// the remote server answers from its own TMPCManager.
			if (msg.isRetrieveLayout() || thisLorratecApplication.getProperties("myTMPAddress", "") == null || thisLorratecApplication.getProperties("myTMPAddress", "").isEmpty()) {
				final TMPCManager tmpcm = TMPCManager.getInstance();
				if (tmpcm == null) {
					final Message answer = new Message(sessionIdentifier);
					LOGGER.error("Impossible to get the TMPCManager");
					answer.put(new ErrorMessage(thisLorratecApplication.getProperties("lorratecName") + ": impossible to get the TMPCManager"));
					return answer;
				}
				final Vector result = new Vector();
				result.addElement(tmpcm.getQueueDescription());
				result.addElement(tmpcm.getLayoutLightsVector());
				result.addElement(tmpcm.getReferringPhysiciansVector());
				result.addElement(tmpcm.getProperties());
				result.addElement(thisLorratecApplication.getApplicationProfile().getLogin());
				result.addElement(thisLorratecApplication.getApplicationProfile().getName());
				answers.add(result);
			} else {
				final List<String> tmpAddresses = thisLorratecApplication.getListProperty("myTMPAddress");
				final List<String> errorMessages = new ArrayList<>();
				for (final String tmpAddress : tmpAddresses) {
					try {
						final String server = UserParam.getServerNameOfLogin(tmpAddress);
						if (server != null && !server.isEmpty()) {
							final momo m = getRemoteServerMomo(server);
							msg.setSession(m.getClientSession().getSessionIdentifier());
							msg.setRetrieveLayout(true);
							try {
								final Message serverAnswer = m.sendMessage(msg);
								if (serverAnswer.get(0) instanceof ErrorMessage) {
									LOGGER.error(((ErrorMessage) serverAnswer.get(0)).getMessage());
									continue;
								}
								final Collection<? extends Vector> data = (Collection<? extends Vector>) serverAnswer.get(1);
								for (final Vector vector : data) {
									// Index 4 of each remote vector, the application login, is
									// replaced by the TMP address the vector was obtained from.
									vector.set(4, tmpAddress);
									answers.add(vector);
								}
							} catch (final RemoteException e) {// restart the
																// server
								LOGGER.error(e.getMessage(), e);
								// A RemoteException restarts the connection and repeats the
								// request once; a second failure goes to the per-address handler.
								restartRemoteServerMomo(server);
								final momo m1 = getRemoteServerMomo(server);
								msg.setRetrieveLayout(true);
								msg.setSession(m1.getClientSession().getSessionIdentifier());
								final Message serverAnswer = m1.sendMessage(msg);
								if (serverAnswer.get(0) instanceof ErrorMessage) {
									LOGGER.error(((ErrorMessage) serverAnswer.get(0)).getMessage());
									continue;
								}
								final Collection<? extends Vector> data = (Collection<? extends Vector>) serverAnswer.get(1);
								for (final Vector vector : data) {
									vector.set(4, tmpAddress);
									answers.add(vector);
								}
							}
						} else {
							LOGGER.error("MomoRMIImpll.getTMPParameter: impossible to get the configuration variable [myTMPAddress]");
						}
					} catch (final Exception e) {
						LOGGER.error(e.getMessage(), e);
						errorMessages.add(e.toString());
					}
				}
				// The request fails only when every address failed; partial failures are only
				// logged.
				if (!tmpAddresses.isEmpty() && errorMessages.size() == tmpAddresses.size()) {
					final Message answer = new Message(sessionIdentifier);
					answer.put(new ErrorMessage("Error in MomoRMIimpl.getTMPParameters: " + StringUtilities.concatenateStrings(errorMessages, ", ")));
					answer.setSecurityLevel(4);
					return answer;
				}
			}
			if (answers.isEmpty()) {
				final Message answer = new Message(sessionIdentifier);
				answer.put(new ErrorMessage("Error in MomoRMIimpl.getTMPParameters: no valid TMP Parameter found"));
				answer.setSecurityLevel(4);
				return answer;
			}
			final Message answer = new Message(sessionIdentifier);
			// The first vector is sent on its own, ahead of the full list.
			answer.put(answers.get(0));
			answer.put(answers);
			return answer;
		} catch (final Throwable e) {
			LOGGER.error(e.getMessage(), e);
			final Message answer = new Message(sessionIdentifier);
			answer.put(new ErrorMessage("ERROR: " + e.toString()));
			return answer;
		}
	}

	/**
	 * This call sends a PrintMedia command to LORRATEC in order to create a new
	 * printed file.
	 * <p>
	 * When the TMP is managed by another server, the missing documents are
	 * first forwarded to the chosen TMP address, then the media are sent to be
	 * added to the queue and printed.
	 */
	@SuppressWarnings("unchecked")
	private Message newTMPMedium(final NewTMPMediumMessage msg) throws RemoteException {
		final Message answer = new Message(sessionIdentifier);
		String tmpAddress = msg.getTmpAddress();
		// A message without a TMP address uses myTMPAddress.
		if (tmpAddress == null) {
			tmpAddress = thisLorratecApplication.getProperties("myTMPAddress");
		}
		try {
			// The TMP is handled locally only when its login address maps to this server's name.
			// Otherwise the remote path first makes sure the TMP server has every document, then
			// sends the print commands.
			if (!thisLorratecApplication.getLorratecName().equalsIgnoreCase(entityProfile.getServerAddressFromLoginAddress(tmpAddress))) {
				{
					// search the server that manages the tmp and remotely
					// call print media

					try {
						final String server = UserParam.getServerNameOfLogin(tmpAddress);
						if (server != null && !server.isEmpty()) {
							// on a remote failure, restart the remote server
							// and try once more
							boolean retried = false;
							// At most two attempts: a RemoteException in the first restarts the
							// connection, and a second one is rethrown to the outer handler.
							for (int nbRetries = 0; nbRetries < 2; nbRetries++) {
								final momo m = getRemoteServerMomo(server);

								msg.setSession(m.getClientSession().getSessionIdentifier());
								try {

									// collect the doc ids of the elements of
									// all the media
									final Vector elIds = msg.getElIdsForEachMedium();
									final Vector docIds = new Vector();
									if (null != elIds && !elIds.isEmpty()) {
										for (int ii = 0; ii < elIds.size(); ii++) {
											final Vector elIds_oneMedium = (Vector) elIds.elementAt(ii);
											final Vector docIds_oneMedium = DocMM.getDocIdFromElId(elIds_oneMedium);
											VectorUtilities.addUniqueElements(docIds, docIds_oneMedium);
										}
									}
									// The TMP server answers with the doc ids it lacks; an error
									// answer is turned into a RemoteException and so counts as a
									// failed attempt.
									final Message missingDocuments = m
											.sendMessage(new CheckIfDocsPresentMessage(m.getClientSession().getSessionIdentifier(), docIds));
									if (missingDocuments.first() instanceof ErrorMessage) {
										throw new RemoteException(((ErrorMessage) missingDocuments.first()).getMessage());
									}

									final Vector missingDocIds = (Vector) missingDocuments.first();
									int numberOfRemoteDocs = 0;
									if (!missingDocIds.isEmpty()) {
										final Vector docMMs = this.mLorratecSQL.getDocHeaders(missingDocIds, UserIdentification.getAdminUserIdentification(), false, true);
										// Missing documents this database cannot supply are
										// forwarded from a remote server: the one named in the
										// container map, or else every search server. Each counts
										// as a remote doc and adds 10 to the delay passed to
										// printMedia.
										if (docMMs == null || docMMs.size() != missingDocIds.size()) {
											final Hashtable<String, String> containerTMSs = msg.getContainerTMSs();
											boolean allDocsSuccessfullyFoundOnRemoteServer = true;
											for (int i = 0; i < missingDocIds.size(); i++) {
												final String missingDocId = (String) missingDocIds.elementAt(i);
												boolean found = false;
												if (docMMs != null) {
													int j = 0;
													while (!found && j < docMMs.size()) {
														if (((DocMM) docMMs.elementAt(j)).getId().equals(missingDocId)) {
															found = true;
														}
														j++;
													}
												}
												if (!found) {
													allDocsSuccessfullyFoundOnRemoteServer &= tryToForwardDocFromAllRemoteServers((containerTMSs != null ? containerTMSs.get(missingDocId) : null), missingDocId, tmpAddress);
													numberOfRemoteDocs++;
												}
											}
											if (!allDocsSuccessfullyFoundOnRemoteServer) {
												answer.put(new ErrorMessage("TMP doesn't have all the documents (" + missingDocIds + "). Some of them impossible to load from my DB or from remote search servers"));
												answer.setSecurityLevel(4);
												return answer;
											}
										}
										if (docMMs != null) {
											for (int i = 0; i < docMMs.size(); i++) {
												// forward to the recipient
												final DocMM theDoc = (DocMM) docMMs.elementAt(i);
												// Prevent routingDm.forwardDm
												// from forwarding the document
												// to other remote servers ==>
												// REMOVE RECIPIENTS EXCEPT THE
												// TMP MANAGING SERVER
												theDoc.recipientsStillToDeliver = new Vector();
												theDoc.recipientsStillToDeliver.addElement(tmpAddress);
												boolean success = true;
												try {
													final Vector invalidAddresses = routingDm.getDefaultRoutingDm().forwardDm(new dm(theDoc), false, false, null, null);
													if (invalidAddresses != null && !invalidAddresses.isEmpty() && owner != null && owner instanceof userProfile) { throw new momo.momoInvalidAddressException(invalidAddresses); }
												} catch (final Throwable e) {
													LOGGER.error("during forward of [" + theDoc + "]", e);
													success = false;
												}
												if (!success) {
													answer.put(new ErrorMessage("Impossible to forward to the TMP (" + docMMs.elementAt(i)) + ")");
													answer.setSecurityLevel(4);
													return answer;
												}
											}
										}
									}
									try {
										final Vector recipients = new Vector();
										recipients.addElement(tmpAddress);

										for (int ii = 0; ii < elIds.size(); ii++) {
											final Vector elIds_oneMedium = (Vector) elIds.elementAt(ii);
											String mediaName = msg.getMediaName();
											// if there are more than one
											// medium to print, append (i/n) to
											// the medium name
											// i: current medium number, n :
											// total medium number
											if (elIds.size() > 1) {
												// Example: three media named Scan are sent as Scan
												// (1/3), Scan (2/3), Scan (3/3); a single medium
												// keeps its name.
												mediaName += " (" + (ii + 1) + "/" + elIds.size() + ")";
											}
											final MediumInCreationInfo mediumInCreation = new MediumInCreationInfo();
											mediumInCreation.setElIdsForThisMedium(elIds_oneMedium);
											mediumInCreation.setLayoutName(msg.getLayoutName());
											mediumInCreation.setReferring(msg.getReferring());
											mediumInCreation.setQueueName(msg.getQueueName());
											mediumInCreation.setMediaName(mediaName);
											mediumInCreation.setLanguage(msg.getLanguage());
											mediumInCreation.setNbCopies(msg.getNbCopies());
											mediumInCreation.setAnonymizationInfo(msg.getAnonymizationInfo());
											mediumInCreation.setContainerTmsForElements(msg.getContainerTMSs());
											// Audit info from the message wins; otherwise it is
											// built from the connected user's login, last login
											// address and entity. The local path below also
											// records the OS user.
											MediaAuditInfo auditInfo = new MediaAuditInfo();
											if (msg.getMediaAuditInfo() != null) {
												auditInfo = msg.getMediaAuditInfo();
											} else if (currentConnection != null && currentConnection.getUserInstance() != null && owner != null) {
												auditInfo.setUser(currentConnection.getUserInstance().getLogin());
												auditInfo.setUserIp(currentConnection.getUserInstance().getLastLoginAddress());
												auditInfo.setUserEntity(owner.getLogin());
											}
											mediumInCreation.setAuditInfo(auditInfo);
											// extra delay for the documents
											// forwarded from remote servers
											final Vector invalidAddresses = routingDm.getDefaultRoutingDm().printMedia(recipients, mediumInCreation, 10 * numberOfRemoteDocs);

											if (invalidAddresses != null && !invalidAddresses.isEmpty() && owner != null && owner instanceof userProfile) { throw new momo.momoInvalidAddressException(invalidAddresses); }
											// One empty vector is answered per medium queued.
											answer.put(new Vector());
										}
										if (mLorratecSQL != null) {
											try {
												mLorratecSQL.updateAccessTable(-1, owner, false, currentConnection, "NEW_TMP_MEDIUM", recipients.toString() + " - PARAMS = [" + msg.getParameters() + "]");
											} catch (final NoDBconnectionException e) {
												LOGGER.error(e.getMessage(), e);
												answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
												return answer;
											} catch (final Throwable e) {
												// A non-database failure of the access log still
												// returns the answer built so far.
												LOGGER.error("MomoRMIImpl.newTMPMedium (updateAccessTable): params = [" + msg.getParameters() + "]", e);
												return answer;
											}
										}
										return answer;
									} catch (final Throwable e) {
										LOGGER.error("during the printMedia command " + e.getMessage(), e);
										answer.put(new ErrorMessage("Error during the PrintMedia command: " + e.toString()));
										return answer;
									}
								} catch (final java.rmi.RemoteException e) {
									if (retried) { throw e; }
									retried = true;
									// restart the remote server before
									// trying again
									restartRemoteServerMomo(server);

									LOGGER.error(e.getMessage(), e);
								}
							}
						} else {
							LOGGER.error("Impossible to get the configuration variable [myTMPAddress]");
							answer.put(new ErrorMessage(thisLorratecApplication.getProperties("lorratecName") + ": impossible to get the configuration variable [myTMPAddress]"));
							return answer;
						}
					} catch (final Exception e) {
						LOGGER.error(e.getMessage(), e);
						answer.put(new ErrorMessage("Error in MomoRMIimpl.newTMPMedium: " + e.toString()));
						answer.setSecurityLevel(4);
						return answer;
					}
				}
				// we should never come here
				answer.put(new ErrorMessage("PrintMedia: error in the main loop."));
				return answer;
			} // main server of this TMP
			LOGGER.info("MomoRMIImpl.newTMPMedium");
			final Vector recipients = new Vector();
			recipients.addElement(tmpAddress);
			final Vector elIds = msg.getElIdsForEachMedium();
			if (elIds != null) {
				for (int ii = 0; ii < elIds.size(); ii++) {
					final Vector elIds_oneMedium = (Vector) elIds.elementAt(ii);
					String mediaName = msg.getMediaName();
					// if there are more than one medium to print, append (i/n)
					// to the medium name
					// i: current medium number, n : total medium number
					if (elIds.size() > 1) {
						// Same naming rule as the remote path, e.g. two media give suffixes (1/2)
						// and (2/2).
						mediaName += " (" + (ii + 1) + "/" + elIds.size() + ")";
					}

					final MediumInCreationInfo mediumInCreation = new MediumInCreationInfo();
					mediumInCreation.setElIdsForThisMedium(elIds_oneMedium);
					mediumInCreation.setLayoutName(msg.getLayoutName());
					mediumInCreation.setReferring(msg.getReferring());
					mediumInCreation.setQueueName(msg.getQueueName());
					mediumInCreation.setMediaName(mediaName);
					mediumInCreation.setLanguage(msg.getLanguage());
					mediumInCreation.setNbCopies(msg.getNbCopies());
					mediumInCreation.setAnonymizationInfo(msg.getAnonymizationInfo());
					mediumInCreation.setContainerTmsForElements(msg.getContainerTMSs());
					MediaAuditInfo auditInfo = new MediaAuditInfo();
					if (msg.getMediaAuditInfo() != null) {
						auditInfo = msg.getMediaAuditInfo();
					} else {
						if (currentConnection != null && currentConnection.getUserInstance() != null && owner != null) {
							auditInfo.setUser(currentConnection.getUserInstance().getLogin());
							auditInfo.setOsUser(currentConnection.getOSUser());
							auditInfo.setUserIp(currentConnection.getUserInstance().getLastLoginAddress());
							auditInfo.setUserEntity(owner.getLogin());
						}
					}

					mediumInCreation.setAuditInfo(auditInfo);

					// Media printed locally are queued with a delay of 0.
					final Vector invalidAddresses = routingDm.getDefaultRoutingDm().printMedia(recipients, mediumInCreation, 0);

					if (invalidAddresses != null && !invalidAddresses.isEmpty() && owner != null && owner instanceof userProfile) { throw new momo.momoInvalidAddressException(invalidAddresses); }
					answer.put(new Vector());
				}
			}
			return answer;
		} catch (final Throwable e) {
			LOGGER.error(e.getMessage(), e);
			answer.put(new ErrorMessage("ERROR: " + e.toString()));
			return answer;
		}
	}

    /**
     * Asks servers to forward a document they hold, by sending each one a header-only
     * ForwardMessage with that server as container and the destination as the only recipient.
     * forward then loads the header there and routes it. The first non-error answer counts as
     * success.
     */
    private boolean tryToForwardDocFromAllRemoteServers(String serverToTry, String docId, String destination) {
        try {
            Vector<String> serversToProbe = new Vector<>();
            if (serverToTry != null) {
                serversToProbe.addElement(serverToTry);
            }
            else {
                Vector servers = RemoteServersList.getInstance().getRemoteSearchServers();
                for (int i = 0; i < servers.size(); i++) {
                    serversToProbe.addElement(((RemoteServer) servers.elementAt(i)).getLorratecName());
                }
            }

            DocMM pseudoDocMM = new DocMM();
            pseudoDocMM.setId(docId);
            pseudoDocMM.setCreator(thisLorratecApplication.getName());
            pseudoDocMM.recipientsStillToDeliver = VectorUtilities.newVector(destination);
            for (int i = 0; i < serversToProbe.size(); i++) {
                boolean toRetry = true;
                boolean retried = false;
                while (toRetry) {
                    momo m = getRemoteServerMomo(serversToProbe.elementAt(i));
                    // A connection without a client session is restarted before use.
                    if (m.getClientSession() == null) {
                        m = restartRemoteServerMomo(serversToProbe.elementAt(i));
                    }

                    pseudoDocMM.setContainerTms(serversToProbe.elementAt(i));
                    ForwardMessage message = new ForwardMessage(m.getClientSession().getSessionIdentifier(), pseudoDocMM);
                    try {
                        Message serverAnswer = m.sendMessage(message);
                        serverAnswer.setSession(sessionIdentifier);
                        LOGGER.info("momoRMIImpl.tryToForwardDocFromAllRemoteServers(" + docId + "): server ["
                                + serversToProbe.elementAt(i) + "] returned [" + serverAnswer.first() + "]");

                        // not an error means succesful transfer
                        if (!(serverAnswer.first() instanceof ErrorMessage)) {
                            return true;
                        }
                        // error answer: test next server
                        toRetry = false;
                    }
                    catch (RemoteException e) {
                        // A second contact failure on the same server moves on to the next server.
                        if (retried) {
                            LOGGER.error( "trying to probe server [" + serversToProbe.elementAt(i) + "] for doc [" + docId+ "]", e);
                            toRetry = false;
                            continue;
                        }
                        // contact error: restart the remote session
                        retried = true;
                        restartRemoteServerMomo(serversToProbe.elementAt(i));
                    }
                } // while(retry)
            } // for(i)
            return false;
        } // try contact servers
        catch (Exception e) {
            LOGGER.error( "trying to probe servers for doc [" + docId + "]" + e.getMessage(), e);
            return false;
        }
    }

    /*
     * Returns the doc ID already known for the series (in the database or in the memory store),
     * otherwise generates a new one and keeps it in the memory store.
     */
    private Message getNewDocId(GetDocIdMessage msg) throws RemoteException {
        LOGGER.info("Processing of GetDocIdMessage started");
        if (servState == 2) {
            throw new RemoteException("Session is closed");
        }
        Message answer = new Message(sessionIdentifier);

        // Refuses when storage refuses new documents, or when a failed upload write marked the
        // buffer disk as full.
        if (Storage.isFull_RefuseNewDocs() || Storage.isBufferDiskFull()) {
            LOGGER.error("MomoRMIImpl.getNewDocId: system is full ==> refuses any incoming image");
            answer.put(new ErrorMessage("system is full ==> refuses any incoming image"));
            return answer;
        }

        try {
        	
            // Reuse is skipped when the message or the forceNewDocId property asks for a new id.
            if (!msg.getForceNew() && !thisLorratecApplication.getBooleanProperty("forceNewDocId", false)) {
                // first, check if we already have a docID for this seriesIUID
                String docID = mLorratecSQL.checkIfDocExistsInDB(msg.getSeriesIUID(), msg.getNumberOfImages(),
                        msg.getSopInstanceCRC(), msg.getCompressionType(), msg.getCompressionVersion());
                
                // if the docID is not in the database, check in the memory storage
                if((docID == null) && (msg.getSeriesIUID() != null) && (!msg.getSeriesIUID().isEmpty()) && (msg.getNumberOfImages() > 0)) {
                	// The memory store covers ids generated but not yet stored, so two requests
                	// for the same series before storage get the same id. Only series with a UID
                	// and at least one image are looked up.
                	docID = NewDocIdTemporaryStore.getInstance().getNewlyGeneratedDocId(new NewDocIdTemporaryStore.NewDocIdInfo(msg.getSeriesIUID(), msg.getNumberOfImages(), msg.getSopInstanceCRC(), msg.getCompressionType(), msg.getCompressionVersion()));
                }
                if (docID != null) {
                	// We found the doc ID either in database or in memory
                    LOGGER.info("MomoRMIImpl.getNewDocID(" + msg.getCreatorTmAddress() + "): IN [" + msg.getSeriesIUID()
                            + ", #" + msg.getNumberOfImages() + ", CRC=" + msg.getSopInstanceCRC() + ", compr="
                            + msg.getCompressionType() + "-" + msg.getCompressionVersion() + "] ==> OUT = existing [" + docID + "]");
                    
                    answer.put(docID);
                    LOGGER.info("Processing of GetDocIdMessage finished with  success message");
                    return answer;
                }
            }

            // Create a new docID
            int retryIndex = 0;
            // Up to 10 attempts: an IllegalArgumentException means the generated id was rejected
            // and another is tried, while any other failure ends with an error answer.
            while (retryIndex < 10) {
            	String docID = null;
                try {
                	docID = DocMM.createNewDocID(msg.getCreatorTmAddress(), thisLorratecApplication.getProperties("lorratecName"), mLorratecSQL);
                    LOGGER.info("MomoRMIImpl.getNewDocID(" + msg.getCreatorTmAddress() + "): IN [" + msg.getSeriesIUID()
                            + ", #" + msg.getNumberOfImages() + ", CRC=" + msg.getSopInstanceCRC() + ", compr="
                            + msg.getCompressionType() + "-" + msg.getCompressionVersion() + "] ==> OUT = new [" + docID + "]");
                	
                	// Persist in the memory store, not in the database
                	NewDocIdTemporaryStore.getInstance().storeNewlyGeneratedDocId(new NewDocIdTemporaryStore.NewDocIdInfo(msg.getSeriesIUID(), msg.getNumberOfImages(), msg.getSopInstanceCRC(), msg.getCompressionType(), msg.getCompressionVersion(), docID));
                	
                    answer.put(docID);
                    LOGGER.info("Processing of GetDocIdMessage finished with  success message");
                    return answer;
                }
                catch( IllegalArgumentException iae ) {
                	// generated docID rejected: try again
                	LOGGER.error("For generated docID = [" + docID + "] :" + iae.getMessage(), iae);
                	retryIndex ++;
                }
            }
            throw new Exception("Impossible to create a docID after 10 retries");
        }
        catch (Throwable e) {
            LOGGER.error( e.getMessage() , e);
            answer.put(new ErrorMessage("ERROR: " + e.toString()));
            LOGGER.info("Processing of GetDocIdMessage finshed with error message");
            return answer;
        }
    }

    /*
     * For given study, get modalities involved.
     */
    private Message getModalitiesInStudyV2(GetModalitiesInStudyV2Message msg) throws RemoteException {
        // Answers the distinct modalities of the study as a String array, or an ErrorMessage on
        // any failure.
        if (servState == 2) {
            throw new RemoteException("Session is closed");
        }

        Message answer = new Message(sessionIdentifier);

        try {
            Vector<String> result = new Vector<>();
            ElMM.StudyIdentifier studyIdentifier = msg.getStudyIdentifier();
            studyIdentifier.adaptPNandPID();
            String sql = StudyIdentifierDAO.generateSqlSelectForModalitiesOfStudy(studyIdentifier);
            ResultSet rs = mLorratecSQL.executeQuery(sql, "MomoRMIImpl.GetModalitiesInStudy", null);

            try {
                while (rs.next()) {
                    result.addElement(rs.getString("modality"));
                }
                answer.put(result.toArray(new String[result.size()]));
            }
            finally {
                if (rs != null) {
                    // recover/release connection
                    rs.getStatement().close();
                }
            }
        }
        catch (Throwable e) {
            LOGGER.error( e.getMessage() , e);
            answer.put(new ErrorMessage("ERROR: " + e.toString()));
        }
        return answer;
    }

    /*
     * get list of modalities for a given study UID
     */
    @Deprecated
    private Message getModalitiesInStudy(GetModalitiesInStudyMessage msg) throws RemoteException {
        if (servState == 2) {
            throw new RemoteException("Session is closed");
        }

        Message answer = new Message(sessionIdentifier);

        try {
            Vector<String> result = new Vector<>();
            String studyIUID = msg.getStudyInstanceUID();
            // The UID is embedded with backslashes doubled and single quotes doubled, e.g. a'b
            // becomes a''b.
            String sql = "SELECT DISTINCT modality FROM MMel WHERE studyIUID='" + String.valueOf(studyIUID).replace("\\", "\\\\").replace("'", "''") + "';";
            ResultSet rs = mLorratecSQL.executeQuery(sql, "MomoRMIImpl.GetModalitiesInStudy", null);

            try {
                while (rs.next()) {
                    result.addElement(rs.getString("modality"));
                }
                answer.put(result.toArray(new String[result.size()]));
            }
            finally {
                if (rs != null) {
                    // recover/release connection
                    rs.getStatement().close();
                }
            }
        }
        catch (Throwable e) {
            LOGGER.error( e.getMessage() , e);
            answer.put(new ErrorMessage("ERROR: " + e.toString()));
        }
        return answer;
    }

    /*
     * Finds the off-line media holding the requested documents (by doc id, exam index, study siuid or patient id)
     * and mails their list to the addresses configured in property offLineRetrievalPolicy
     */
    private Message requestOffLineDocs(OffLineDocumentMessage msg) throws RemoteException {
        Message answer = new Message(sessionIdentifier);

        String sql = "SELECT url, urlBackup FROM MMel";
        // Only the first non-null criterion is used, in the order doc id (as a prefix), exam
        // index, study UID, then patient hospital id. With none, the message is refused.
        if (msg.getDocID() != null) {
            sql = sql + " WHERE ElId LIKE '" + msg.getDocID().replace("\\", "\\\\").replace("'", "''") + "%'";
        }
        else if (msg.getExamIndex() != null) {
            sql += " WHERE examIndex" + LorratecSqlHelper.EqualLike(msg.getExamIndex(), false);
        }
        else if (msg.getStudyIUID() != null) {
            sql += " WHERE studyIUID" + LorratecSqlHelper.EqualLike(msg.getStudyIUID(), false);
        }
        else if (msg.getPatientID() != null) {
            // Recherche par patno
            sql += ",patient" + " WHERE patient.patientI=MMel.patientI"
                    + " AND patient.hospitalID" + LorratecSqlHelper.EqualLike(msg.getPatientID(), false);
        }
        else {
            answer.put(new ErrorMessage("ERROR: the OffLineDocumentMessage is empty"));
            return answer;
        }
        sql += ";";

        Hashtable urls = new Hashtable();  // Nom des fichiers recherches
        String urlList = "";
        Hashtable medias = new Hashtable(); // Medias sur lesquels ils se trouvent
        try {
            try {
                ResultSet rs = mLorratecSQL.executeQuery(sql, "MomoRMIImpl.RequestOffLineDocs", null);
                try {
                    while (rs.next()) {
                        // Chercher les fichiers (images)
                        String s = rs.getString("url");
                        if ((s != null) && (!s.isEmpty())) {
                            urls.put(s, s);
                        }
                        s = rs.getString("urlBackup");
                        if ((s != null) && (!s.isEmpty())) {
                            urls.put(s, s);
                        }
                    }
                }
                finally {
                    if (rs != null) {
                        // recover/release connection
                        rs.getStatement().close();
                    }
                }

                // Both url and urlBackup of each row are collected, de-duplicated through the
                // hashtable keys; no non-empty URL at all is an error.
                if (urls.isEmpty()) {
                    answer.put(new ErrorMessage("ERROR: no document correspond to the OffLineDocumentMessage"));
                    return answer;
                }

                Enumeration enumeration = urls.keys();
                while (enumeration.hasMoreElements()) {
                    String url = (String)enumeration.nextElement();
                    // URLs whose medium cannot be derived are left out of both the media and the
                    // file lists.
                    String mediumName = StorageUtilities.getMediaFromUrl(url);
                    if (mediumName != null) {
                        medias.put(mediumName, mediumName);
                        urlList += (urlList.isEmpty() ? "" : ",") + StorageUtilities.getFileNameFromUrl(url);
                    }
                }

                if (medias.isEmpty()) {
                    answer.put(new ErrorMessage("ERROR: impossible to find media for the elements of OffLineDocumentMessage"));
                    return answer;
                }

            }
            catch (Throwable t) {
                LOGGER.error( t.getMessage() , t);
                answer.put(new ErrorMessage("ERROR: " + t.toString()));
                return answer;
            }

            String mediaList = "";
            Enumeration enumeration = medias.keys();
            while (enumeration.hasMoreElements()) {
                mediaList += ((mediaList.isEmpty()) ? "" : ",") + enumeration.nextElement();
            }

            // Notify the addresses listed in property "offLineRetrievalPolicy" after its MANUAL_IT_GUY prefix
            if (MailProperties.isMailEnabled()) {
            	// The mail addresses are the policy text after the MANUAL_IT_GUY prefix and one
            	// separator character; e.g. MANUAL_IT_GUY:first,second gives first and second.
            	StringTokenizer st = new StringTokenizer(thisLorratecApplication.getProperties("offLineRetrievalPolicy").substring("MANUAL_IT_GUY".length() + 1), ",");
                try {
                    LOGGER.info("MomoRMIImpl.requestOffLineDocs: email addresses = ["
                        + thisLorratecApplication.getProperties("offLineRetrievalPolicy").substring("MANUAL_IT_GUY".length() + 1));
                    while (st.hasMoreTokens()) {
                        String nextAdd = st.nextToken();

                        if (MailProperties.isMailEnabled()) {
                            LOGGER.info("MomoRMIImpl.requestOffLineDocs: Sending to [" + nextAdd
                                    + "], requester = [" + msg.getCoordOfRequester()
                                    + "], Missing media index = [" + mediaList
                                    + "], Missing files are [" + urlList + "]");
                            MailSender.sendMailTo(nextAdd,
                                    thisLorratecApplication.getApplicationName() + " - Retrieve off-line medium",
                                    "Off-Line medium retrieval" + "\n"
                                    + "Query from [" + msg.getCoordOfRequester() + "]" + "\n"
                                    + "Missing media index = [" + mediaList + "]" + "\n"
                                    + "Missing files are [" + urlList + "]", null, "normal");
                        }
                    }
                    // A mail failure is only logged, and the answer then has no entry.
                    answer.put(Boolean.TRUE);
                }
                catch (Throwable t) {
                    LOGGER.error( t.getMessage() , t);
                }
            }
            else {
            	LOGGER.error("MomoRMIImpl.requestOffLineDocs: impossible to send Email: application is not MailEnabled");
                answer.put(Boolean.FALSE);
            }
        }
        catch (Throwable e) {
            LOGGER.error( e.getMessage() , e);
            answer.put(Boolean.FALSE);
        }
        return answer;
    }

    /*
     * Checks the URLs of the given documents; the doc IDs without any URL are returned as missing
     */
    private Message checkIfDocsPresent(CheckIfDocsPresentMessage msg) throws RemoteException {
        // A document counts as present when its first element has a URL or a backup URL, even if
        // the file itself is gone.
        Message answer = new Message(sessionIdentifier);
        Vector missing = new Vector();

        try {
            Vector docIds = msg.getDocIds();
            LOGGER.info("MomoRMIImpl.checkIfDocsPresent (" + docIds + ")");
            Vector docMMs = mLorratecSQL.getDocHeaders(docIds, UserIdentification.getAdminUserIdentification(), false, false);

            // A null header result marks every id as missing. Any exception keeps the ids found
            // missing so far.
            if (docMMs == null) {
                missing = docIds;
            }
            else {
                for (int i = 0; i < docIds.size(); i++) {
                    String id = (String)docIds.elementAt(i);
                    // Find document in list
                    DocMM doc = null;
                    for (int j = 0; (j < docMMs.size()) && (doc == null); j++) {
                        if (((DocMM)docMMs.elementAt(j)).getId().equals(id)) {
                            doc = (DocMM)docMMs.elementAt(j);
                        }
                    }

                    boolean goodUrl = false;
                    if (doc != null) {
                        // Find out if media for this doc is/was loaded
                        if ((doc.getFirstElement().getUrl() != null) && (!doc.getFirstElement().getUrl().isEmpty())) {
                            goodUrl = true;
                        }
                        else if ((doc.getFirstElement().getBackupURL() != null) && (!doc.getFirstElement().getBackupURL().isEmpty())) {
                            goodUrl = true;
                        }
                        LOGGER.info("MomoRMIImpl.checkIfDocsPresent: " + id + " : good url = " + goodUrl);
                    }
                    else {
                        LOGGER.info("MomoRMIImpl.checkIfDocsPresent: " + id + " not found");
                    }

                    if (!goodUrl) {
                        missing.addElement(id);
                    }
                }
            }
        }
        catch (Throwable e) {
            LOGGER.error( e.getMessage() , e);
        }
        answer.put(missing);
        LOGGER.info("MomoRMIImpl.checkIfDocsPresent: missing = [" + missing + "]");
        return answer;
    }

    /**
     * Besides the base activity stamp, informs the online info registry; its runtime failures are
     * logged so that a request never fails because of monitoring.
     */
    @Override
    public void touch() {
        super.touch();
        try {
            MomoRmiImplOnlineInfo.getInstance().onTouch(this);
        } catch (RuntimeException e) {
            LOGGER.error( e.getMessage() , e);
        }
    }
    
    /**
     * The base close is followed by the monitoring notice, whose runtime failures are only logged.
     */
    @Override
	public void closeFromServer() {
		super.closeFromServer();
		try {
            MomoRmiImplOnlineInfo.getInstance().onClose(this);
        } catch (RuntimeException e) {
            LOGGER.error( e.getMessage() , e);
        }
	}

    public ConnectionInfo getConnectionInfo() {
        return currentConnection;
    }

    private Message StorageCommitmentCheck(StorageCommitmentQueryMessage message) {
        Message answer = new Message(sessionIdentifier);

        Vector<couple> checksResult = new Vector<>();
        // Storage fills checksResult with the outcome of the requested checks, and the vector is
        // sent back as is.
        Storage.getInstance().checkStorageCommitment(checksResult, message.getTestsToPerform(), message.mustExist(), message.testFilePresence());

        answer.put(checksResult);
        LOGGER.info("MomoRMIImpl.StorageCommitmentCheck: errors = [" + checksResult + "]");
        return answer;
    }

    /**
     * get list of labels used in the application
     */
    private Message getLabelList(GetLabelListMessage message) {
        Message answer = new Message(sessionIdentifier);
        LabelList labelList;
        LabelUser user = message.getUser();
        // With a user, the user's labels are merged with those of the user's group login, if any;
        // a failure reading the group only loses the group labels. Without a user, the full label
        // list is returned.
        if (user != null) {
            labelList = ServerLabelManager.getInstance().getLabelList(user);
            try {
                // Add group labels
                UserInstance userInstanceFromLogin = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(user.getLogin());
                if (userInstanceFromLogin != null && userInstanceFromLogin.getGroupLogin() != null
                        && !userInstanceFromLogin.getGroupLogin().isEmpty()) {
                    LabelList labelListBis = ServerLabelManager.getInstance().getLabelList(new LabelUser(userInstanceFromLogin.getGroupLogin()));
                    labelList.addAll(labelListBis);
                }
            }
            catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        else {
            labelList = ServerLabelManager.getInstance().getLabelList();
        }
        answer.put(labelList);
        return answer;
    }

    /**
     * get distinct non-empty values of a database field
     */
    private Message getClosedList(GetClosedListMessage message) {
        String dbTable = message.getDbTable();
        String dbField = message.getDbField();
        // Example: table room and field name give select distinct `room`.`name` from `room` where
        // `room`.`name` is not null and `room`.`name` <> ''.
        String sql = "select distinct " + quoteIdentifier(dbTable) +"." + quoteIdentifier(dbField) + " from " + quoteIdentifier(dbTable) +" where " + quoteIdentifier(dbTable) + "." + quoteIdentifier(dbField) + " is not null and " + quoteIdentifier(dbTable) + "." + quoteIdentifier(dbField) + " <> ''";
        Message answer = new Message(sessionIdentifier);
        List<String> valueList = new ArrayList<>();
        try {
            ResultSet rs = mLorratecSQL.executeQuery(sql);
            while (rs.next()) {
                // Values are read back by the bare field name as column label.
                String value = rs.getString(dbField);
                valueList.add(value);
            }
        }
        catch (NoDBconnectionException e) {
            LOGGER.error( e.getMessage() , e);
            return ErrorMessage.generateMessage(sessionIdentifier, "Server has lost connection to database");
        }
        catch (Exception e) {
            LOGGER.error( e.getMessage() , e);
            return ErrorMessage.generateMessage(sessionIdentifier, "Impossible to get room list: error message = [" + e.toString() + "]");
        }
        answer.put(valueList);
        return answer;
    }

    /**
     * Give correspondant list of legit DICOM UIDs that exist in the database
     */
    private Message getDicomUidList(GetDicomUidListMessage originalMessage) {
        Message message = new Message(sessionIdentifier);
        message.setSecurityLevel(4);

        if (servState == 2) {
            LOGGER.info("WARNING: MomoRMIImpl.getDicomUidList: session closed");
            message.put(new ErrorMessage("Dicom UID list can't be loaded by the server (session closed)"));
            return message;
        }
        // see if DBMS is down
        if (mLorratecSQL == null) {
            message.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
            return message;
        }
        // query the database
        DicomUidList result = new DicomUidList();
        try {
            // Returns the DicomUidList produced by the database from the one sent; a null result
            // is treated as an error.
            result = mLorratecSQL.getDicomUidList(originalMessage.getDicomUidList());
            if (result == null) {
                message.put(new ErrorMessage("Error in MomoRMIimpl.getDicomUidList(): LorratecSQL.getDicomUidList() returned null"));
                message.setSecurityLevel(4);
                return message;
            }
        }
        catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            message.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
            return message;
        }
        catch (Exception e) {
            LOGGER.error( e.getMessage() , e);
            message.put(new ErrorMessage("Error in MomoRMIimpl.getDicomUidList(): " + e.toString()));
            message.setSecurityLevel(4);
            return message;
        }
        message.put(result);
        return message;
    }

    private Message addOrRemoveLabel(AddOrRemoveLabelMessage message) throws RemoteException {
        List<Label>       labelsToAdd    = message.getLabelsToAdd();
        List<Label>       labelsToRemove = message.getLabelsToRemove();
        DmIdentificationList documentIds = message.getDocumentIds();
        boolean           fromTmr        = message.isFromTmr();
        LabelUser         user           = message.getUser();

        // Labels sent without an id are resolved by name, first among the user's private labels
        // and then among public ones, taking the first match. Unmatched labels pass through
        // unchanged. The answer is true followed by the resolved lists.
        final LabelList  labels         = ServerLabelManager.getInstance().getLabelList();
        Operation<Label, Label> convertOperation  = new Operation<Label, Label>() {
            @Override
            public Label perform(Label label) {
                if (label.getId() == null || label.getId().isEmpty()) {
                    LabelList labelsFromName = labels.getPrivateLabels(user).getLabelsFromName(label.getName());
                    if (labelsFromName.isEmpty()) {
                        labelsFromName = labels.getPublicLabels().getLabelsFromName(label.getName());
                    }
                    if (!labelsFromName.isEmpty()) {
                        return labelsFromName.get(0);
                    }
                }
                return label;
            }
        };
        labelsToAdd    = VectorUtilities.collect(labelsToAdd   , convertOperation);
        labelsToRemove = VectorUtilities.collect(labelsToRemove, convertOperation);

        Message answer = new Message(sessionIdentifier);

        try {
            ServerLabelDAO labelDAO = new ServerLabelDAO(mLorratecSQL, new LorratecSQLLabelIdGenerator(mLorratecSQL));
            labelDAO.addAndRemoveLabels(labelsToAdd, labelsToRemove, documentIds, fromTmr, currentConnection, owner, user);
            answer.put(Boolean.TRUE);
            answer.put(labelsToAdd);
            answer.put(labelsToRemove);
            return answer;
        } catch (LorratecDBException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("DbException: error message = [" + e.toString() + "]"));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            lastRefreshDate = null;
            answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
            return answer;
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
    }

    private Message modifyLabel(LabelManagementMessage message) {
        String type = message.getType();
        Label label = message.getLabel();
        boolean fromTmr =message.isFromTmr();

        LOGGER.info("label management :" + type + " : " + label);

        Message answer = new Message(sessionIdentifier);

        try {
            boolean result = false;
                Label newLabel = null;

                // An unknown type leaves result false and newLabel null, and they are answered as
                // false and null. Successful changes are audited and, for TMR requests, relayed to
                // the synchronizable servers.
                ServerLabelDAO labelDAO = new ServerLabelDAO(mLorratecSQL, new LorratecSQLLabelIdGenerator(mLorratecSQL));

                switch (type) {
                    case "create":
                        newLabel = labelDAO.labelCreate(label);
                        result = newLabel != null;

                        break;

                    case "modify":
                        newLabel = labelDAO.labelModify(label);
                        result = newLabel != null;

                        break;

                    case "delete":
                        newLabel = labelDAO.labelDelete(label);
                        result = newLabel != null;

                        break;
                }

                if (result) {
                    try {
                        AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder(currentConnection, owner).withAuditorEventType(AuditorEventType.AUDIT_UPDATE_LABEL);
                        Auditor.audit(auditorBuilder);
                    } catch (Exception e) {
                        LOGGER.error("Impossible to construct the audit element", e);
                    }
                    // send the message to other remote servers...
                    if (fromTmr) {
                        Collection<RemoteServer> remoteServers = RemoteServersList.getInstance().getSynchronizableServers();

                        if (!remoteServers.isEmpty()) {
                            List<String> addresses = new ArrayList<String>();

                            for (RemoteServer srv : remoteServers) {
                                addresses.add(srv.getLorratecName());
                            }
                            routingDm.getDefaultRoutingDm().modifyLabesRemotely(addresses, type, newLabel);
                        }
                    }
                }

                answer.put(result);
                answer.put(newLabel);

                return answer;
        } catch (LorratecDBException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("DbException: error message = [" + e.toString() + "]"));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            lastRefreshDate = null;
            answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
            return answer;
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        }
      }

    private Message QueryUrlBackup(QueryUrlBackupMessage message) {
        List<String> listOfElIds = message.getListOfElIds();

        LOGGER.info("momoRMIImpl.QueryUrlBackup: received a request for "+(listOfElIds!=null?listOfElIds.size():" NULL ")+" urlBackups");
        Message answer = new Message(sessionIdentifier);

        List<couple> result = new ArrayList<couple>();

        try {
            if (mLorratecSQL == null) {
                answer.put(new ErrorMessage("No LorratecSQL"));
                return answer;
            }

            String elIds= "";
            // Ids are batched: a query runs whenever the quoted list passes 60000 characters and
            // at the last id. Backslashes and double quotes are escaped with a backslash inside
            // each quoted id.
            for (int i=0;i<listOfElIds.size();i++)  {
                // escape backslashes and quotes so the id stays inside its SQL string literal
                elIds += "\""+String.valueOf(listOfElIds.get(i)).replace("\\", "\\\\").replace("\"", "\\\"")+"\",";
                if (elIds.length()>60000 || i==listOfElIds.size()-1) {
                    String sql = "SELECT elId, url, urlBackup FROM MMel WHERE elId IN ("+elIds.substring(0,elIds.length()-1)+")";
                    if (message.getUrlPattern()!=null) {
                        String urlPattern = message.getUrlPattern().replace("\\", "\\\\").replace("\"", "\\\"");
                        // The pattern must be a prefix of either URL column.
                        sql += " AND (url LIKE \""+urlPattern+"%\" OR urlBackup LIKE \""+urlPattern+"%\")";
                    }
                    ResultSet rs = mLorratecSQL.executeQuery(sql+";");
                    // The quoted list starts empty again after each batch.
                    elIds = "";
                    while (rs.next()) {
                        // Each pair is (elId, urlBackup), or (elId, url) when urlBackup is empty;
                        // rows with neither are skipped.
                        String urlBackup = rs.getString("urlBackup");
                        if (urlBackup==null || urlBackup.isEmpty()) {
                            urlBackup = rs.getString("url");
                        }
                        if (urlBackup!=null && !urlBackup.isEmpty()) {
                            result.add(new couple(rs.getString("elId"),urlBackup));
                        }
                    }
                }
            }
            LOGGER.info("momoRMIImpl.QueryUrlBackup: found " + result.size() + " urlBackups");
            answer.put(result);
            return answer;

        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            lastRefreshDate = null;
            answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
            return answer;
        } catch (RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
            throw e;
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage(
                    "DbException: error message = [" + e.toString() + "]"));
            return answer;
        }
    }

    private Message sendSystemInformation(SendSystemInformationMessage message) {
        try {
            String zipFileName = message.getZipFileName();
            // The zip is saved under localTempPath with a unique name built from the sent name's
            // base and extension, and mailed only when mail is enabled. An IOException is logged
            // and answered with a message built from its text.
            File zipFile = FileUtilities.getUniqueFileName(
                    new File(thisLorratecApplication.getProperties("localTempPath")),
                    FileUtilities.getBaseFileName(zipFileName),
                    "." + FileUtilities.getExtension(zipFileName));
            LOGGER.info("Saving system information:" + zipFile.getPath() +", " + message.getComment()+ "to '"+message.getEmail()+"'");
            FileUtilities.saveBytes(message.getZipData(), zipFile);
            if (MailProperties.isMailEnabled()) {
                SendSystemInfoToHelpDeskAction.sendSystemInfo(zipFile, message.getComment(), message.getEmail());
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            return new Message("Unexpected error:"+e.getMessage());
        }
        return  new Message(sessionIdentifier);
    }

    private Message changePassword(ChangePasswordMessage input) {
        UserIdentification userIdentification = input.getUserIdentification();

        Message answer = new Message(sessionIdentifier);
        // Checks run in order: the identity must be a user instance rather than a private key,
        // must be the connected user, and must give the right old password. Each failure answers
        // an ErrorMessage followed by a ChangePasswordErrors code.
        if (userIdentification.getUserInstanceLogin()==null) {
            String msg = "ChangePassword: trying to change password of a user using a private key! "+userIdentification;
            LOGGER.error(msg);
            answer.put(new ErrorMessage("Unexpected error: trying to change password of a user using a private key!"));
            answer.put(ChangePasswordMessage.ChangePasswordErrors.UserUsingPrivateKey);
            return answer;
        }
        if (!userIdentification.getUserInstanceLogin().equals(getConnectionInfo().getUserInstance().getLogin())) {
            String msg = "ChangePassword: trying to change password of another user: Connected = "+
                    getConnectionInfo().getUserInstance().getLogin()+" and change required for "+
                    userIdentification.getUserInstanceLogin();
            LOGGER.error(msg);
            answer.put(new ErrorMessage("Unexpected error: trying to change password of another user!"));
            answer.put(ChangePasswordMessage.ChangePasswordErrors.NotUserLoggedIn);
            return answer;
        }
        if (!ServerUserInstancesManager.getInstance()
                .verifyPassword(userIdentification.getUserInstanceLogin(), input.getOldPassword())) {
            String msg = "ChangePassword: wrong password for "+userIdentification;
            LOGGER.error(msg);
            answer.put(new ErrorMessage("Wrong password!"));
            answer.put(ChangePasswordMessage.ChangePasswordErrors.WrongOldPassword);
            return answer;
        }

        try {
            // A false result from the manager is reported as an encryption error; database errors
            // are reported as DBException.
            if (!ServerUserInstancesManager.getInstance().changePassword(userIdentification, input.getNewPassword()) ) {
                answer.put(new ErrorMessage("Encryption exception"));
                answer.put(ChangePasswordMessage.ChangePasswordErrors.EncryptionException);
                return answer;
            }
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            answer.put(ChangePasswordMessage.ChangePasswordErrors.DBException);
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            answer.put(ChangePasswordMessage.ChangePasswordErrors.DBException);
            return answer;
        }

        return  answer;
    }
    private Message saveUserPropertiesOnServer(SaveUserPropertiesOnServerMessage input) {
        UserIdentification userIdentification = input.getUserIdentification();

        List<UserProperty> properties = input.getProperties();

        Message answer = new Message(sessionIdentifier);
        UserInstance userInstance = null;
        try {
            // An unknown login answers an error. Otherwise the properties are wrapped in a
            // UserPreferences and saved for the site given in the message.
            userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(userIdentification.getUserInstanceLogin());
            if (userInstance==null) {
                String msg = "saveUserPropertiesOnServer: unknown user: "+userIdentification.getUserInstanceLogin();
                LOGGER.error(msg);
                answer.put(new ErrorMessage(msg));
                return answer;
            }
            UserPreferences userPreferences = new UserPreferences();
            userPreferences.addProperties(properties);
            ServerUserInstancesManager.getInstance().saveUserPreferences(userInstance, userPreferences,
                    input.getSite(),
                    null);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        }

        return  answer;
    }
    private Message saveUserPresetDataOnServer(SaveUserPresetDataOnServerMessage input) {
        UserIdentification userIdentification = input.getUserIdentification();

        PresetData.PresetDataList presetData = input.getPresetData();

        Message answer = new Message(sessionIdentifier);
        UserInstance userInstance = null;
        try {
            // An unknown login answers an error; otherwise the whole preset list is saved for the
            // site given in the message.
            userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(userIdentification.getUserInstanceLogin());
            if (userInstance==null) {
                String msg = "saveUserPresetDataOnServer: unknown user: "+userIdentification.getUserInstanceLogin();
                LOGGER.error(msg);
                answer.put(new ErrorMessage(msg));
                return answer;
            }
            ServerPresetDataManager.getInstance().savePresetDataList(userInstance, presetData,
                    input.getSite(),
                    null);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        }

        return  answer;
    }
    private Message deleteUserPresetDataOnServer(DeleteUserPresetDataOnServerMessage input) {
        UserIdentification userIdentification = input.getUserIdentification();

        PresetData presetData = input.getPresetData();

        Message answer = new Message(sessionIdentifier);
        UserInstance userInstance = null;
        try {
            // An unknown login answers an error; otherwise the single preset is deleted for that
            // user.
            userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(userIdentification.getUserInstanceLogin());
            if (userInstance==null) {
                String msg = "deleteUserPresetDataOnServer: unknown user: "+userIdentification.getUserInstanceLogin();
                LOGGER.error(msg);
                answer.put(new ErrorMessage(msg));
                return answer;
            }
            ServerPresetDataManager.getInstance().deletePresetData(userInstance, presetData, null);

        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        }

        return  answer;
    }
    private Message getUserPresetDataFromServer(GetUserPresetDataFromServerMessage input) {
        UserIdentification userIdentification = input.getUserIdentification();

        String category = input.getCategory();

        Message message = new Message(sessionIdentifier);
        UserInstance userInstance = null;
        try {
            // An unknown login is only logged, and the list is still requested with a null user
            // instance.
            userInstance = ServerUserInstancesManager.getInstance().getUserInstanceFromLogin(userIdentification.getUserInstanceLogin());
            if (userInstance==null) {
                String msg = "getUserPresetDataFromServer: unknown user: "+userIdentification.getUserInstanceLogin();
                LOGGER.error(msg);
            }
            PresetData.PresetDataList presetData = ServerPresetDataManager.getInstance().
                    getPresetDataList(userInstance, category, input.getSite());
            message.put(presetData);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            message.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            message.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
        }

        return  message;
    }
    private Message updateUserTable(UserDBSynchronization.UserTableUpdateMessage input) {
        Message answer = new Message(sessionIdentifier);
        try {
            // Refused while a master synchronization is running; otherwise the synchronizer's own
            // answer is returned after retagging it with this session.
            UserDBSynchronization synchro =  UserDBSynchronization.getInstance();
            // A synchronization is busy
            if (synchro.isSynchronizing()) {
                String msg = "A master synchronization is busy. Abort the treatment of the updateUserTable message";
                LOGGER.info(msg);
                answer.put(new ErrorMessage(msg));
                return answer;
            }
            answer = synchro.updateAndSendTables(input);
            answer.setSession(sessionIdentifier);
            return answer;

        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        }
    }
    private Message overwriteUserTable(UserDBSynchronization.UserTableOverwriteMessage input) {
        Message answer = new Message(sessionIdentifier);
        try {
            UserDBSynchronization.getInstance().overwriteTables(input);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        }
        return  answer;
    }
    private Message sendUserTable(UserDBSynchronization.UserTableRequestMessage input) {
        Message answer = new Message(sessionIdentifier);

        // When the requester names a master, it must match this server's userDBMasterServer,
        // ignoring case, or the request is refused as a configuration error. The tables modified
        // since the given date are then returned.
        String masterLorratecName = input.getMasterLorratecName();
        Date modifiedSinceDate = input.getModifiedSinceDate();
        if (masterLorratecName != null) {
            String thisMasterDBServer = thisLorratecApplication.getProperties("userDBMasterServer");
            if (!masterLorratecName.equalsIgnoreCase(thisMasterDBServer)) {
                String msg = "Wrong configuration: in " + thisLorratecApplication.getProperties("lorratecName")
                        + "userDBMasterServer seems to be "
                        + masterLorratecName + " but is configured as "
                        + thisMasterDBServer;
                LOGGER.error(msg);
                answer.put(new ErrorMessage("Configuration error:" + msg));
                return answer;
            }
        }

        try {
            answer = UserDBSynchronization.getInstance().getTables(modifiedSinceDate);
            answer.setSession(sessionIdentifier);
            return answer;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        } catch (NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
            answer.put(new ErrorMessage("Unexpected error:" + e.getMessage()));
            return answer;
        }
    }

    /**
     * gets the lorratec sql object.
     *
     * @return the lorratecSQL
     */
    public LorratecDatabaseInterface getLorratecSQL() {
        return mLorratecSQL;
    }

    @Override
    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public Message logIntoAccessLogTable(String operation, String comment) {
        // Returns null on success or when no database is set, and an error message only when the
        // database connection is lost.
        if (mLorratecSQL != null) {
            // Prise en compte dans la table logAccess
            try {
                mLorratecSQL.updateAccessTable(-1,
                    owner,
                    false,
                    currentConnection,
                    operation, comment);
            } catch (NoDBconnectionException e) {
                LOGGER.error(e.getMessage(), e);
                Message answer = new Message(sessionIdentifier);
                answer.put(new ErrorMessage("NO_DB: Server has lost connection to database"));
                return answer;
            } catch (Throwable e) {
                LOGGER
                        .error(
                                "MomoRMIImpl.deleteDm (updateAccessTable): pmo = ["
                                        + operation + "," + comment
                                        + "] : " + e.getMessage(), e);
            }
        }
        return null;
    }

    public profile getOwner() {
        return owner;
    }

    public Message sendMessageAndRetryOnce(
            RemoteSearchServerInfo remoteServer,
            Object msg) throws RemoteException, Exception {
        // A null connection yields null. ServerException, the RemoteException that reports a
        // failure on the remote side, is rethrown without retry.
        try {
            momo remoteMomo = getRemoteServerMomo(remoteServer.getLogin());
            if (remoteMomo==null) {
                return null;
            }
            return remoteMomo.sendMessage(msg);
        } catch (ServerException re) {
            LOGGER.error("Failed to send message: local exception" + msg.getClass().getName()
                    + " : " + re.getMessage(), re);
            throw re;
        } catch (RemoteException re) {
            // Other RemoteExceptions restart the connection and send once more;
            // NoSuchObjectException is logged only when debug logging is enabled.
            if (re instanceof NoSuchObjectException) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.error(
                            "Failed to send message: local exception " + msg.getClass().getName()
                            + " : " + re.getMessage(), re);
                }
            } else {
                LOGGER.error("Failed to send message: local exception " + msg.getClass().getName()
                        + " : " + re.getMessage(), re);
            }
            // destroy remote object
            restartRemoteServerMomo(remoteServer.getLogin());

            // restore connection and retry
            momo remoteMomo = getRemoteServerMomo(remoteServer.getLogin());
            if (remoteMomo == null) {
                // Not connected
                return null;
            } else {
                // connected: send message again
                LOGGER.info("Send message again:" + msg.getClass().getName());
                return remoteMomo.sendMessage(msg);
            }
        }
    }
    
}
