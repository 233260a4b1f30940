package lorratec.momo;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.List;
import lorratec.awt.ViewerManager;
import lorratec.db.ReportDoctor;
import lorratec.db.LorratecSQL;
import lorratec.entity.tmp.MediaInCreationInfo;
import lorratec.entity.tmr.BrowserInterface;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.MailboxDisplayer;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelManagementCommand;
import lorratec.om.label.LabelUser;
import lorratec.om.routingDm.LinkElementsInfo;
import lorratec.om.routingDm.UpdateElementInfo;
import lorratec.om.routingDm.UpdateElementStatusInfo;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.patientModifications.PatientModifObject;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.service.interfaces.AddOrRemoveLabelMessage;
import lorratec.service.interfaces.CheckAndUpdateReportStatusMessage;
import lorratec.service.interfaces.CreatePMOMessage;
import lorratec.service.interfaces.DmIdentificationList;
import lorratec.service.interfaces.GetClosedListMessage;
import lorratec.service.interfaces.GetDocIdMessage;
import lorratec.service.interfaces.GetLabelListMessage;
import lorratec.service.interfaces.GetReportDoctorsMessage;
import lorratec.service.interfaces.GetTMPParametersMessage;
import lorratec.service.interfaces.LabelManagementMessage;
import lorratec.service.interfaces.LinkElementsMessage;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.NewTMPMediumMessage;
import lorratec.service.interfaces.SendPMOMessage;
import lorratec.service.interfaces.SeriesUpdateMessage;
import lorratec.service.interfaces.UpdateElementMessage;
import lorratec.service.interfaces.UpdateElementStatusMessage;
import lorratec.service.interfaces.UpdateExternalAccessCodeMessage;
import lorratec.service.interfaces.UpdateReportStatusMessage;
import lorratec.util.Controlable;
import lorratec.util.Language;
import lorratec.util.StringUtilities;

import telvetro.entity.tmaa.messages.MPPSDoseMessage;

/**
 * Client-side module in charge of the communications between the client
 * application and the TMS through its RMI proxy.
 */
public class momo  {

    private MomoRMI mRmi;
    private ClientSession thisSession;
    private static final org.slf4j.Logger LOGGER = com.lorratec.log.factory.LoggerFactory.getInstance().getDefaultLogger();

    public static class momoException extends Exception {

        public momoException() {
            super();
        }

        public momoException(String message) {
            super(message);
        }

        public momoException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class momoInternalErrorException extends momoException {

        public momoInternalErrorException() {
        }

        public momoInternalErrorException(String message) {
            super(message);
        }

        public momoInternalErrorException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class momoNetworkException extends momoException {

        public momoNetworkException() {
        }

        public momoNetworkException(String message) {
            super(message);
        }

        public momoNetworkException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * This is the only exception here that carries data. Its message is built on each call from
     * the stored address list, not from the super constructor.
     */
    public static class momoInvalidAddressException extends momoNonRetryableException {

        private List invalidAddresses;

        public momoInvalidAddressException(List invalidAddresses) {
            super();
            this.invalidAddresses = invalidAddresses;
        }

        @Override
        public String getMessage() {
            return Language.translate("Invalid address") + " : "
                    + StringUtilities.concatenateStrings(invalidAddresses, ", ");
        }
    }

    /**
     * Sends the report status update to the server; when the status check is not
     * supported by the server, retries once without it.
     */
    private Message updateReportStatusMessage(UpdateReportStatusInfo updateReportStatusInfo, boolean fromTmr, boolean checkReportStatus, boolean retry) throws
            java.rmi.RemoteException, LorratecSQL.IllegalReportStatusException, LorratecSQL.DocumentTooOldException {
        Message message = null;
        // The combined check-and-update message is built only for status 3 and only when a check
        // was asked for. Every other status always goes out as a plain update, so the fallback
        // below never applies to them.
        if (checkReportStatus && updateReportStatusInfo.getStatus() == 3) {
            message = new CheckAndUpdateReportStatusMessage(thisSession.getSessionIdentifier(), updateReportStatusInfo, fromTmr, false);
        } else {
            message = new UpdateReportStatusMessage(thisSession.getSessionIdentifier(), updateReportStatusInfo, fromTmr);
        }

        Message answer = null;
        try {
            answer = mRmi.execute(message);
            // The answer is checked for null and emptiness before first() is read. A null or empty
            // answer is returned to the caller as is.
            if (answer != null && !answer.isEmpty() && answer.first() instanceof ErrorMessage) {
                String msg = ((ErrorMessage) answer.first()).getMessage();
                LOGGER.error(msg);
                throw new momoInternalErrorException(msg);
            }
            return answer;
        } catch (java.rmi.RemoteException | LorratecSQL.IllegalReportStatusException | LorratecSQL.DocumentTooOldException re) {
            // Falls back only when three things hold together: a retry is still allowed, the
            // server answered with a ServerException, and the status check was in use. The
            // recursive call passes retry = false, so there is at most one fallback. The fallback
            // sends a plain UpdateReportStatusMessage, and any failure from it is rethrown.
            if (retry && re instanceof ServerException && message instanceof CheckAndUpdateReportStatusMessage) {
                LOGGER.debug("Unable to check the status of the exam, this feature is only available with a server in version 4.97");
                return updateReportStatusMessage(updateReportStatusInfo, fromTmr, false, false);
            } else {
                throw re;
            }
        } catch (Throwable t) {
            LOGGER.error(t.getMessage(), t);
            throw new RemoteException(t.toString(), t);
        }
    }

    private void modifyReportStatusForOldServer(UpdateReportStatusInfo updateReportStatusInfo) {
        // When "identification.study.key" is absent it reads as the literal "Not implemented", and
        // the adjustments below run. Any real value returns at once and leaves the info untouched.
        if (!("Not implemented".equals(thisLorratecApplication.getProperties("identification.study.key", "Not implemented")))) {//server up to date, nothing to change
            return;
        }

        // The flag defaults to true, so the study UID is kept unless the property explicitly says
        // false.
        if (!thisLorratecApplication.getBooleanProperty("isStudyUidDiscriminator", true)) { //filter on study level on client side, send only Accession Number
            updateReportStatusInfo.setStudyInstanceUid(null);
        }



    }

    /**
     *insert a new dose of type MppsDose in the database.
     *@param mppsDoseMessage the doses to save.
     *@throws java.rmi.RemoteException If failed to send the MPPSDoseMessage to server.
     *@throws momoInternalErrorException If an error occured during the insertion into the database.
     */
    public void insertMppsDoseMessage(MPPSDoseMessage mppsDoseMessage) throws java.rmi.RemoteException,
            momoInternalErrorException {

        Message answer = null;
        try {
            LOGGER.info("Sending MPPSDoseMessage -  " + thisSession.getServerName());
            answer = sendMessage(mppsDoseMessage);
        } catch (java.rmi.RemoteException re) {
            LOGGER.error("Failed to send MPPSDoseMessage to " + thisSession.getServerName(), re);
            throw re;
        } catch (Exception e) {
            LOGGER.error("Failed to send MPPSDoseMessage to " + thisSession.getServerName(), e);
            throw new java.rmi.RemoteException(e.toString(), e);
        }

        // The null and empty checks matter because sendMessage may return nothing on success. Only
        // an ErrorMessage in first position counts as a failure.
        if (answer != null && !answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error("MPPSDoseMessage processing failed at server side: " + msg);
            throw new momoInternalErrorException(msg);
        }

        LOGGER.info("Sending MPPSDoseMessage was successful");
    }

    /**
     * Adds or removes labels to/from a list of elements.
     * On success, both lists are replaced by the label lists returned by the server.
     * @param labelsToAdd LabelList containing the labels to add
     * @param labelsToRemove LabelList containing the labels to remove
     * @param docIds DmIdentificationList containing the dmIdentification
     * of the dm to update.
     * @return true if some labels were added or removed. False otherwise.
     * @throws java.rmi.RemoteException If failed to send the AddOrRemoveLabelMessage to server.
     * @throws momoInternalErrorException If an error occured during the add or the remove of labels
     */
    public boolean addOrRemoveLabel(LabelList labelsToAdd, LabelList labelsToRemove,
                                    DmIdentificationList docIds, boolean fromTmr) throws java.rmi.RemoteException,
            momoInternalErrorException {
        AddOrRemoveLabelMessage message = new AddOrRemoveLabelMessage(thisSession.getSessionIdentifier(),
                                                      labelsToAdd, labelsToRemove, docIds, fromTmr);
        Message answer = null;
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }

        // Unlike updateReportStatusMessage, there is no null check here, so a null answer from
        // execute ends in a NullPointerException.
        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
        // Element 0 is a success flag. On true, elements 1 and 2 must be lists; they replace the
        // caller's lists in place, so the caller sees the server's version. On false, both lists
        // keep what the caller passed in.
        if (answer.get(0) instanceof Boolean) {
            Boolean result = (Boolean) answer.get(0);
            if (result) {
                labelsToAdd.clear();
                labelsToAdd.addAll((List) answer.get(1));
                labelsToRemove.clear();
                labelsToRemove.addAll((List) answer.get(2));
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Adds, removes or modifies a label.
     * @param commandType LabelManagementCommandType.Type defining the command to run on the label
     * @param label Label that will be sent to the server in order to add, modifies or remove it.
     * @return the label returned by the server if the command succeeded, null otherwise.
     * @throws java.rmi.RemoteException If failed to send the LabelManagementMessage to server.
     * @throws momoInternalErrorException If an error occured during the add, remove or modification of a labels
     */
    public Label modifyLabel(LabelManagementCommand.LabelManagementCommandType commandType, Label label, boolean fromTmr)
            throws java.rmi.RemoteException, momoInternalErrorException {
        LabelManagementMessage message = new LabelManagementMessage(thisSession.getSessionIdentifier(), commandType, label, fromTmr);
        Message answer = null;
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }
        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
        // The reply has the layout [Boolean success, Label]. A reply without a leading Boolean is
        // treated like a failure and yields null.
        if (answer.get(0) instanceof Boolean) {
            Boolean success = (Boolean) answer.get(0);
            if (success) {
                return (Label) answer.get(1);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * call the updateElementStatus service on the server
     */
    public void updateElementStatus(UpdateElementStatusInfo updateElementStatusInfo,
                                    Controlable control, boolean fromScheduler) throws java.rmi.RemoteException,
            momoInternalErrorException {
        UpdateElementStatusMessage message = new UpdateElementStatusMessage(thisSession.getSessionIdentifier(), updateElementStatusInfo, fromScheduler);
        Message answer = null;
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }
        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
    }

    /**
     * Sends the external access code of a study to the server.
     */
    public void updateExternalAccessCode(String studyInstanceUID,String accessionNumber, String externalAccessCode, boolean fromScheduler) throws java.rmi.RemoteException,
            momoInternalErrorException {
        UpdateExternalAccessCodeMessage uecm = new UpdateExternalAccessCodeMessage(thisSession.getSessionIdentifier(), studyInstanceUID, accessionNumber,externalAccessCode, fromScheduler);
        Message answer;
        try {
            answer = mRmi.execute(uecm);
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }
        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
    }

    /**
     * call the updateElement service on the server
     */
    public void updateElement(UpdateElementInfo updateElementInfo,
                              Controlable control, boolean fromStorer) throws java.rmi.RemoteException,
            momoInternalErrorException {
        UpdateElementMessage message = new UpdateElementMessage(thisSession.getSessionIdentifier(), updateElementInfo, fromStorer);
        Message answer = null;
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }
        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
    }

    /**
     * Sends the series updates to the server.
     * @param seriesUpdateObjects
     * @throws java.rmi.RemoteException
     * @throws momoInternalErrorException
     */
    public void seriesUpdate(java.util.List<SeriesUpdateObject> seriesUpdateObjects, boolean fromCreator) throws java.rmi.RemoteException,
            momoInternalErrorException {
        SeriesUpdateMessage message = new SeriesUpdateMessage(thisSession.getSessionIdentifier(), seriesUpdateObjects, fromCreator);
        Message answer = null;
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }
        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
    }

    public void linkElements(LinkElementsInfo linkElementsInfo, Controlable control, boolean fromTmr)
            throws java.rmi.RemoteException, LorratecSQL.DocumentTooOldException,
            LorratecSQL.IllegalReportStatusException, momoInternalErrorException {
        LinkElementsMessage message = new LinkElementsMessage(thisSession.getSessionIdentifier(), linkElementsInfo, fromTmr);
        Message answer = null;
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException | LorratecSQL.IllegalReportStatusException | LorratecSQL.DocumentTooOldException re) {
            throw re;
        } catch (Throwable t) {
            throw new java.rmi.RemoteException(t.toString(), t);
        }
        if (!answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String msg = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error(msg);
            throw new momoInternalErrorException(msg);
        }
    }

    /**
     * Only a reference browser that is a MailboxDisplayer is notified. With no browser, or any
     * other kind, the call does nothing.
     */
    void onReportStatusChanged(UpdateReportStatusInfo reportInfo) {
        BrowserInterface browser = ViewerManager.getReferenceBrowser();
        if (browser != null) {
            if (browser instanceof MailboxDisplayer) {
                ((MailboxDisplayer) browser).onReportStatusChanged(reportInfo);
            }
        }
    }

    public boolean sendPatientModifObject(PatientModifObject pmo) throws momoException, java.rmi.RemoteException {
        try {
            // The session is created lazily. If creation still leaves no session, the caller gets
            // momoNetworkException instead of a NullPointerException.
            if (thisSession == null) {
                createSession();
                if (thisSession == null) {
                    throw new momoNetworkException();
                }
            }
            SendPMOMessage msg = new SendPMOMessage(thisSession.getSessionIdentifier(), pmo);
            // The server's reply is ignored. Success is reported as soon as execute returns
            // without throwing.
            mRmi.execute(msg);
            return true;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception re) {
            LOGGER.error("There's been a network error: " + re.getMessage(), re);
            throw new momoNetworkException(re.getMessage(), re);
        }
    }

    public boolean createPatientModifObject(PatientModifObject pmo) throws momoException, java.rmi.RemoteException {
        try {
            if (thisSession == null) {
                createSession();
                if (thisSession == null) {
                    throw new momoNetworkException();
                }
            }
            CreatePMOMessage msg = new CreatePMOMessage(thisSession.getSessionIdentifier(), pmo);
            mRmi.execute(msg);
            return true;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception re) {
            LOGGER.error("There's been a network error: " + re.getMessage(), re);
            throw new momoNetworkException(re.getMessage(), re);
        }
    }

    public java.util.List<GetTMPParametersMessage.TMPParameter> getTMPParameters() throws Exception {
        // check session
        if (thisSession == null) {
            createSession();
            if (thisSession == null) {
                return null;
            }
        }
        GetTMPParametersMessage message = new GetTMPParametersMessage(thisSession.getSessionIdentifier());
        Message answer = null;
        // execute command
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException e) { // network issue
            LOGGER.error("there's been a network error. " + e.getMessage(), e);
            throw e;
        } catch (momoInvalidAddressException e) { // invalid address
            LOGGER.error("invalid addresses. " + e.getMessage(), e);
            throw e;
        } catch (Throwable e) {
            LOGGER.error("error in forward document " + e.getMessage(), e);
            return null;
        }

        // check error
        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            return null;
        }

        // get list of tmp parameters
        java.util.List<GetTMPParametersMessage.TMPParameter> result = new java.util.ArrayList<>();
        // A reply of at least two elements carries a list of parameter sets in element 1. Each set
        // is a vector laid out as [0: list, 1: layouts, 3: String[][], 4: name, 5: name]. A
        // shorter reply holds a single set in element 0, which gets empty names.
        if (answer.size() >= 2) { // the answer holds a list of parameter sets
            java.util.List<java.util.Vector> paramsVectors = ((java.util.List<java.util.Vector>) answer.get(1));
            for (java.util.List vector : paramsVectors) { // iterate on parameter vectors
                java.util.List<lorratec.entity.tmpTool.LayoutLight> layouts = (java.util.List<lorratec.entity.tmpTool.LayoutLight>) vector.get(1);
                result.add(new GetTMPParametersMessage.TMPParameter((String) vector.get(4), (String) vector.get(5), (java.util.List) vector.get(0), layouts, (String[][]) vector.get(3)));
            }
        } else {
            java.util.List vector = (java.util.List) answer.get(0);
            // Element 2 of the vector is never read in either layout.
            result.add(new GetTMPParametersMessage.TMPParameter("", "", (java.util.List) vector.get(0), (java.util.List) vector.get(1), (String[][]) vector.get(3)));  // the answer holds a single parameter set
        }
        // return list
        return result;
    }

    public java.util.List getLabelList(LabelUser labelUser) throws Exception {
        // No lazy session creation here, so a null session throws a NullPointerException. The same
        // holds for getClosedList and getReportDoctors.
        GetLabelListMessage message = new GetLabelListMessage(thisSession.getSessionIdentifier(), labelUser);
        Message answer = null;
        // execute command
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException e) { // network issue
            LOGGER.error("there's been a network error. " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("there's been an internal error. " + e.getMessage(), e);
            throw e;
        }

        // check error
        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            return null;
        } else {
            if (answer.first() instanceof java.util.List) {
                return (java.util.List) answer.first();
            }
            return null;
        }
    }

    public java.util.List<String> getClosedList(String table, String field) throws Exception {
        GetClosedListMessage message = new GetClosedListMessage(thisSession.getSessionIdentifier(), table, field);
        Message answer = null;
        // execute command
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException e) { // network issue
            LOGGER.error("there's been a network error. " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("there's been an internal error. " + e.getMessage(), e);
            throw e;
        }
        // check error
        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            return null;
        } else {
            if (answer.first() instanceof java.util.List) {
                return (java.util.List) answer.first();
            }
            return null;
        }
    }

    public java.util.Collection<? extends ReportDoctor> getReportDoctors() throws Exception {
        GetReportDoctorsMessage message = new GetReportDoctorsMessage(thisSession.getSessionIdentifier());
        Message answer = null;
        // execute command
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException e) { // network issue
            LOGGER.error("there's been a network error. " + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("there's been an internal error. " + e.getMessage(), e);
            throw e;
        }
        // check error
        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            throw new java.rmi.RemoteException(((ErrorMessage) answer.first()).getMessage());
        } else {
            if (answer.first() instanceof java.util.Collection) {
                return (java.util.Collection) answer.first();
            }
            return null;
        }
    }

    public java.util.Vector newTMPMedium(MediaInCreationInfo mediaInCreationInfo, String tmpAddress) throws Exception {
        if (thisSession == null) {
            createSession();
            if (thisSession == null) {
                return null;
            }
        }
        // The parameter order must match the NewTMPMediumMessage constructor. Only tmpAddress
        // comes from outside mediaInCreationInfo.
        NewTMPMediumMessage message = new NewTMPMediumMessage(thisSession.getSessionIdentifier(), mediaInCreationInfo.getElIdsForEachMedium(),
                                                  mediaInCreationInfo.getLayoutName(),          // layout name
                                                  mediaInCreationInfo.getReferring(), // referring
                                                  mediaInCreationInfo.getQueueName(),           // queue name
                                                  mediaInCreationInfo.getMediaName(), // media name
                                                  mediaInCreationInfo.getLanguage(), // language
                                                  mediaInCreationInfo.getNbCopies(), // number of copies
                                                  mediaInCreationInfo.getAnonymizationInfo(),
                                                  mediaInCreationInfo.getContainerTms(),
                                                  tmpAddress, mediaInCreationInfo.getAuditInfo());

        Message answer = null;
        // execute command
        try {
            answer = mRmi.execute(message);
        } catch (java.rmi.RemoteException e) { // network issue
            LOGGER.error("there's been a network error. " + e.getMessage(), e);
            throw e;
        } catch (momoInvalidAddressException e) { // invalid address
            LOGGER.error("invalid addresses. " + e.getMessage(), e);
            throw e;
        } catch (Throwable e) {
            LOGGER.error("error in forward document " + e.getMessage(), e);
            return null;
        }

        // check error
        if (answer.first() instanceof ErrorMessage) {
            LOGGER.error(((ErrorMessage) answer.first()).getMessage());
            return null;
        }
        // return
        if (answer.first() instanceof java.util.Vector) {
            return (java.util.Vector) answer.first();
        }
        return null;
    }
    
    public String getNewDocId(String seriesIUID, int nbInstance, long checksum, boolean forceGeneration, int compressionType, int compressionVersion) throws Exception {
        LOGGER.info("Getting a new DOC Id with current session : {}", thisSession == null ? null : thisSession.getSessionIdentifier());
        if (thisSession == null) {
            createSession();
            LOGGER.info("A new session has been created: {}", thisSession == null ? null : thisSession.getSessionIdentifier());
            if (thisSession == null) {
                LOGGER.error("Failed to create a new session");
                return null;
            }
        }

        GetDocIdMessage message = new GetDocIdMessage(
		    thisSession.getSessionIdentifier(), 
		    forceGeneration,
                    thisLorratecApplication.getApplicationProfile().getLogin(), 
                    seriesIUID, 
                    nbInstance,
                    checksum,
                    compressionType,
                    compressionVersion);
        
        Message answer = null;
        // execute command
        try {
            answer = mRmi.execute(message);
        } catch (java.net.SocketTimeoutException e) { // network issue
            LOGGER.error("Failed to get new DocID.  Network problem.", e);
            onSocketTimeout();
            throw e;
        } catch (java.rmi.RemoteException e) { // network issue
            // The stack trace is logged only at debug level. Otherwise only the session identifier
            // is logged.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.error("Failed to get new DocID.  Network problem with the sessionIdentifier = {}, the session could be already removed in the server side", thisSession.getSessionIdentifier(), e );
            } else {
                LOGGER.error("Failed to get new DocID.  Network problem with the sessionIdentifier = {}, the session could be already removed in the server side", thisSession.getSessionIdentifier());
            }

            if (e.getCause() != null && e.getCause() instanceof java.net.SocketTimeoutException) {
                onSocketTimeout();
                throw (java.net.SocketTimeoutException) e.getCause();
            } else {
                throw e;
            }
        } catch (momoInvalidAddressException e) { // invalid address
            LOGGER.error("Failed to get new DocID. Invalid address", e);
            throw e;
        } catch (Throwable e) {
            LOGGER.error("Failed to get new DocID.", e);
            return null;
        }

        // check error
        if (answer.first() instanceof ErrorMessage) {
            String errorMessage = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error("Server error when getting new DocID: " + errorMessage);
            // This specific server error is rethrown as SocketTimeoutException, without calling
            // onSocketTimeout, so callers handle it like a timeout. Other server errors yield
            // null.
            if (errorMessage != null && errorMessage.contains("Impossible to check the creatorTmAddress")) {
                throw new java.net.SocketTimeoutException(errorMessage);
            }
            return null;
        } else {
            // Only a String reply is a valid id. Any other reply type falls through to the error
            // log and null.
            if (answer.first() instanceof java.lang.String) {
                LOGGER.info("Received the new DOC Id: " + (String) answer.first());
                return (String) answer.first();
            }
        }
        LOGGER.error("Failed to get DOC Id.  Unexpected reply message type.");
        return null;
    }
}
