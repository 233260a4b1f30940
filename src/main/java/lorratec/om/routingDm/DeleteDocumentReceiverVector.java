/*
 * Routing message that asks each destination server to delete one document on behalf of a user.
 * The document id, the user and the patient name are saved to disk on construction and read back
 * in the same order. Delivery happens only remotely through momo.sendDeleteMessage. Local
 * execution does nothing and reports success. A network failure reports the message as
 * undelivered; other failures are thrown as non-retryable.
 */
package lorratec.om.routingDm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.rmi.RemoteException;
import java.util.List;

import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.db.UserIdentification;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

/**
 * This class implements the message to send the deletion
 * of a remote Document
 */
public class DeleteDocumentReceiverVector extends AbstractReceiverVector {
    /**
     * Lorratec serialization 
     */
    public static String serialType = "deleteDoc"; 
    /**
     * the document to delete
     */
    private String documentId = null;
    
    /**
     * who wants to delete the document
     */
    private UserIdentification user = null;
    
    /**
     * the name of the patient
     */
    private String patientName = null;
    
    /**
     * empty constructor.
     */
    protected DeleteDocumentReceiverVector() {
        // The fields stay null until readFromFile fills them.
        super();
        reloadPriority = 1;
        setDirectory();
    }

    /**
     * constructor
     * @param documentId the document to delete
     * @param user who wants to delete the document
     */
    public DeleteDocumentReceiverVector(String documentId, UserIdentification user, List<String> destinationServers, String patientName) {
        super(destinationServers);
        this.documentId = documentId;
        this.user = user;
        this.patientName = patientName;
        reloadPriority = 1;
        // Saves only after all three fields are set, so the file holds them.
        saveToDisk();
    }

    @Override
    protected void readFromFile(BufferedReader refFile, int version) throws Exception {

        // Same order as saveToDisk: a document id line, the user block written by
        // UserIdentification, then a patient name line.
        documentId = refFile.readLine();
        user = UserIdentification.readFromFile(refFile);
        patientName = refFile.readLine();
    }

    @Override
    protected String getSerialType() {
        return DeleteDocumentReceiverVector.serialType;
    }

    @Override
    protected void saveToDisk(DataOutputStream refFile) throws Exception {

        // writeBytes keeps only the low eight bits of each char, while the patient name below is
        // encoded with the platform default charset.
        refFile.writeBytes(documentId + "\n");
        user.writeToFile(refFile);
        refFile.write((patientName + "\n").getBytes());
    }

    @Override
    public String getName() {
        return "deleteDoc_" + documentId;
    }

    @Override
    public Patient getPatient() {
        return null;
    }

    @Override
    public dm getDm() {
        return null;
    }

    @Override
    public String getDmId() {
        return null;
    }
    
    @Override
    public boolean performLocally(LorratecSQL remoteLorratecSQL, receiverArray remoteReceiverArray) throws Exception {
        return true;
    }
    
    @Override
    public boolean performRemotely(LorratecSQL remoteLorratecSQL, RemoteServer remoteServer, receiverArray remoteReceiverArray, momo remoteMomo, entityProfile sourceServerProfile)
            throws Exception {
        System_Out_Display.addSaveMsg("DeleteDocReceiverVector.performRemotely");
        try {
        	// With no remote momo nothing is sent, and the message still counts as delivered.
        	if (remoteMomo != null)
        		remoteMomo.sendDeleteMessage(documentId, sourceServerProfile.getLogin(), remoteServer.computeRemoteUser(user),false, patientName);
            return true;
        }
        catch (momo.momoNetworkException ex) {
            // A network failure returns false, which marks this message as not delivered for that
            // server.
            return false;
        }
        catch (momo.momoNonRetryableException | RemoteException e) {
            throw e;
        }
        catch (Exception e) {
            // Any other exception is rethrown as non-retryable and keeps only its message.
            throw new momo.momoNonRetryableException(e.getMessage());
        }
    }
    
    @Override
    protected void traceNotDelivered(String serverName) {
        System_Out_Display.addSaveError("DeleteDocReceiverVector.traceNotDelivered for " + documentId);
    }
}
