package lorratec.service;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.model.core.resources.AnnotationResource;
import java.io.File;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.apache.commons.lang3.StringUtils;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.DBmaintenance;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.EntityList;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Storage;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.db.UserParam;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.measure.tms.service.MeasureService;
import lorratec.momo.MomoRMIException;
import lorratec.momo.momo;
import lorratec.net.ConnectionInfo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.net.WarningMessage;
import lorratec.om.dm;
import lorratec.om.routingDm.routingDm;
import lorratec.profile.entityProfile;
import lorratec.profile.profile;
import lorratec.service.events.DocumentsDeletedEvent;
import lorratec.service.interfaces.DeleteMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.RetrieveEmMessage;
import lorratec.service.interfaces.SendDMMessage;
import lorratec.service.interfaces.SynchronizeDMMessage;
import lorratec.util.LorratecDBException;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;

public class MomoRMIImpl extends ServiceImpl implements MomoRMI {

    private static final org.slf4j.Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final org.slf4j.Logger TRANSFER_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_TRANSFER);
    private static final org.slf4j.Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);
    private static final org.slf4j.Logger DELETE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DELETE);

    private HashMap<String, UploadInfo> uploadInfos;
    protected profile owner;

    private ConnectionInfo currentConnection;

    private LorratecSQL mLorratecSQL;

    private Hashtable<String, Integer> modeFromElId;

    /**
    * Processes a "deleteDm" Msg.
    * @param msg the Msg that contains DocMM Id.
    * @return the answer Msg with a positive ack if the deletion has been correctly done
    */
    private Message deleteDM(DeleteMessage msg) throws RemoteException, IllegalAccessException {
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
        userIdentification = userIdentification.getNormalized(mLorratecSQL.getTmsAddress());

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
                throw e;
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                ans.put(new ErrorMessage("Error in MomoRMIimpl.forward(): " + e.toString()));
                ans.setSecurityLevel(4);
                return ans;
            }
        }

        try {
            DocMM theDoc = mLorratecSQL.getDocHeaders(id, userIdentification, true, true);
            mLorratecSQL.deleteDoc(VectorUtilities.newVector(id), userIdentification);
            if (theDoc != null && theDoc.getFirstElement() instanceof ElMM) {
                List<AnnotationResource> measures = MeasureService.getInstance().getMeasuresFromElId(theDoc.getFirstElement().getId());
                for (AnnotationResource annotationResource : measures) {
                    annotationResource.getAnnotation().setDeletedTime(LocalDateTime.now());
                }
                LOGGER.info("MomoRMIImpl.deleteDmroutingDM : Removing measures for " + theDoc.getFirstElement());
                MeasureService.getInstance().saveMeasures(measures);
            }
            if (theDoc != null) {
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
                ans.put("Document to delete doesn't exist on this server ...");
                DELETE_LOGGER.info(util_2.getStringFromCalendar(Calendar.getInstance(), 1)
                    + ": DOCUMENT DOESN'T EXIST: (IP " + currentConnection.getAddress() + ") document [" + id + "] of patient [" + patientName 
                    + "] NOT deleted by user [" + userIdentification + "] allServers [" + deleteOnAllServers + "] from [" + fromLorratecName + "]");
            }

            //remove from commands Queue
            DBmaintenance.getInstance().removeDocumentFromCommandQueue(id);

            if (mLorratecSQL != null && theDoc != null) {
                try {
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
        PERF_LOGGER.info("Start receive document: " + (msg.getDoc() != null ? (msg.getDoc().getId() + ", seriesIUID: " + msg.getDoc().getFirstSeriesIUID() + ", studyIUID: " + msg.getDoc().getFirstStudyIUID()) : ""));
        Message answer = new Message(sessionIdentifier);
        if (Storage.isFull_RefuseNewDocs()) {
            LOGGER.error("System is full ==> refuses any incoming image");
            answer.put(new ErrorMessage("system is full ==> refuses any incoming image"));
            return answer;
        }
        if (msg.getTransferKey() == null) {
            msg.setTransferKey(msg.getDoc() != null ? msg.getSession() : null);
        }
        UploadInfo uploadInfo = uploadInfos.get(msg.getTransferKey());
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

        uploadInfo.timeStamp = LocalTime.now();

        uploadInfo.currentDm = new dmInfo(msg.getDoc());
        if (msg.getDoc() != null && msg.getDoc().getFirstElement() != null) {
            uploadInfo.announcedFileSize = msg.getDoc().getFirstElement().getFinalBlobSize();
        }
        uploadInfo.currentDm.setReplacedDocId(msg.getReplacedDocId());
        uploadInfo.currentDm.setStorageDestinations(msg.getStorageDestinations());

        TRANSFER_LOGGER.debug("SendDM: " + uploadInfo);
        //extract possible erroneous addresses:
        Vector<String> potentiallyErroneousRecipients = new Vector<String>();
        Vector<String> recipients = uploadInfo.currentDm.getTheDocument().recipientsStillToDeliver;
        for (String recipient : recipients) {
            if (recipient != null && recipient.contains("@") && !recipient.contains("external@")) { // recipient is a login
                String server = UserParam.getServerNameOfLogin(recipient);
                EntityList.getEntityIFromTmAddress(server);
                if (server == null || entityProfile.findProfile(server) == null) {
                    potentiallyErroneousRecipients.addElement(recipient);
                }
            }
        }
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
            existingDoc = getStoredDm(uploadInfo.currentDm.getTheDocument().getId());
        } catch (LorratecDBException | NoDBconnectionException e) {
            LOGGER.error(e.getMessage(), e);
        }
        TRANSFER_LOGGER.debug("Existing doc = " + existingDoc);
        for (int i = 0; i < uploadInfo.currentDm.getTheDocument().getNumberElements(); i++) {
            basicElHeader currentBel = (basicElHeader) uploadInfo.currentDm.getTheDocument().getElementsVector().elementAt(i);
            basicElHeader existingBel = (existingDoc != null) ? existingDoc.getElement(currentBel.getId()) : null;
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
            if (modeFromElId.get(iden) != null) {
                mode = (Integer) modeFromElId.get(iden);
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
     * This is an internal structure used to store some information on a dm during transfert.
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
            return (theDocument == null ? "NO DOC" : theDocument.getId()) + ", replaceDocId = " + replacedDocId + ", storageDest = " + storageDestinations;
        }
    }

    /**
     * Small structure used to store all the information related to the upload of a document.
     */
    private static class UploadInfo {

        private FileOutputStream fileEmOutput;
        private File fileEmOutputFile;
        private dmInfo currentDm;
        private long announcedFileSize = -1;
        private LocalTime timeStamp;
        private String forwardHopSender = "";

        @Override
        public String toString() {
            return "UploadInfo: file = " + fileEmOutputFile
                    + ", announcedFileSize = " + announcedFileSize
                    + ", " + currentDm;
        }
    }

}
