package lorratec.service;
import com.lorratec.log.factory.LoggerFactory;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Storage;
import lorratec.db.StudyIdentifierDAO;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.UserIdentification;
import lorratec.entity.tms.RemoteServer;
import lorratec.entity.tms.RemoteServersList;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.momo.momo;
import lorratec.net.ConnectionInfo;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.image.DicomUidList;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelUser;
import lorratec.om.label.ServerLabelManager;
import lorratec.service.interfaces.CheckIfDocsPresentMessage;
import lorratec.service.interfaces.ForwardMessage;
import lorratec.service.interfaces.GetClosedListMessage;
import lorratec.service.interfaces.GetDicomUidListMessage;
import lorratec.service.interfaces.GetDocIdMessage;
import lorratec.service.interfaces.GetLabelListMessage;
import lorratec.service.interfaces.GetModalitiesInStudyMessage;
import lorratec.service.interfaces.GetModalitiesInStudyV2Message;
import lorratec.service.interfaces.MomoRMI;
import lorratec.service.interfaces.OffLineDocumentMessage;
import lorratec.service.interfaces.StorageCommitmentQueryMessage;
import lorratec.util.MailSender;
import lorratec.util.StorageUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.couple;
import lorratec.util.mail.MailProperties;

public class MomoRMIImpl extends ServiceImpl implements MomoRMI {

    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private LorratecSQL mLorratecSQL;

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
                while (toRetry) {
                    momo m = getRemoteServerMomo(serversToProbe.elementAt(i));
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
                        if (!toRetry) {
                            LOGGER.error( "trying to probe server [" + serversToProbe.elementAt(i) + "] for doc [" + docId+ "]", e);
                            continue;
                        }
                        // contact error: restart the remote session
                        toRetry = false;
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

        if (Storage.isFull_RefuseNewDocs() || Storage.isBufferDiskFull()) {
            LOGGER.error("MomoRMIImpl.getNewDocId: system is full ==> refuses any incoming image");
            answer.put(new ErrorMessage("system is full ==> refuses any incoming image"));
            return answer;
        }

        try {
        	
            if (!msg.getForceNew() && !thisLorratecApplication.getBooleanProperty("forceNewDocId", false)) {
                // first, check if we already have a docID for this seriesIUID
                String docID = mLorratecSQL.checkIfDocExistsInDB(msg.getSeriesIUID(), msg.getNumberOfImages(),
                        msg.getSopInstanceCRC(), msg.getCompressionType(), msg.getCompressionVersion());
                
                // if the docID is not in the database, check in the memory storage
                if((docID == null) && (msg.getSeriesIUID() != null) && (!msg.getSeriesIUID().isEmpty()) && (msg.getNumberOfImages() > 0)) {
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
            String sql = "SELECT DISTINCT modality FROM MMel WHERE studyIUID='" + String.valueOf(studyIUID).replace("'", "''") + "';";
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
        if (msg.getDocID() != null) {
            sql = sql + " WHERE ElId LIKE '" + msg.getDocID().replace("'", "''") + "%'";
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

                if (urls.isEmpty()) {
                    answer.put(new ErrorMessage("ERROR: no document correspond to the OffLineDocumentMessage"));
                    return answer;
                }

                Enumeration enumeration = urls.keys();
                while (enumeration.hasMoreElements()) {
                    String url = (String)enumeration.nextElement();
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
        Message answer = new Message(sessionIdentifier);
        Vector missing = new Vector();

        try {
            Vector docIds = msg.getDocIds();
            LOGGER.info("MomoRMIImpl.checkIfDocsPresent (" + docIds + ")");
            Vector docMMs = mLorratecSQL.getDocHeaders(docIds, UserIdentification.getAdminUserIdentification(), false, false);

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

    @Override
    public void touch() {
        super.touch();
        try {
            MomoRmiImplOnlineInfo.getInstance().onTouch(this);
        } catch (RuntimeException e) {
            LOGGER.error( e.getMessage() , e);
        }
    }
    
    @Override
	public void closeFromServer() {
		super.closeFromServer();
		try {
            MomoRmiImplOnlineInfo.getInstance().onClose(this);
        } catch (RuntimeException e) {
            LOGGER.error( e.getMessage() , e);
        }
	}

    private ConnectionInfo currentConnection;

    public ConnectionInfo getConnectionInfo() {
        return currentConnection;
    }

    private Message StorageCommitmentCheck(StorageCommitmentQueryMessage message) {
        Message answer = new Message(sessionIdentifier);

        Vector<couple> checksResult = new Vector<>();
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
        String sql = "select distinct " + dbTable +"." + dbField + " from " + dbTable +" where " + dbTable + "." + dbField + " is not null and " + dbTable + "." + dbField + " <> ''";
        Message answer = new Message(sessionIdentifier);
        List<String> valueList = new ArrayList<>();
        try {
            ResultSet rs = mLorratecSQL.executeQuery(sql);
            while (rs.next()) {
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
}
