/*
 * Base for routing requests whose payload is a hop-stoppable message rather than a document: it
 * carries no document, document id or patient, so those three getters return null. The main
 * constructor stores the message and an error text, then saves the request to disk through the
 * parent class. performRemotely sends a copy of the message through momo, with stopHopping called
 * on it, and turns an ErrorMessage reply into an exception. Subclasses supply the name, serial
 * type, local action and the reading and writing of their own file lines.
 */
package lorratec.om.routingDm;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.rmi.RemoteException;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.net.ErrorMessage;
import lorratec.net.HopStoppableMessage;
import lorratec.net.Message;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.util.receiverArray;

public abstract class AbstractHopLimitedMessageReceiverVector extends AbstractReceiverVector {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Message sent by performRemotely; its mustStopHopping flag decides whether anything is sent
     * at all.
     */
    private HopStoppableMessage hopLimitedMessage;
    /**
     * Text logged in front of the address when a destination cannot be reached.
     */
    private String undeliveredMessage;

    /**
     * Leaves both fields null until the setters are called.
     */
    public AbstractHopLimitedMessageReceiverVector() {
        // nothing to do
    }

    public AbstractHopLimitedMessageReceiverVector(HopStoppableMessage message, Vector<String> destinationServers, String undeliveredMessage) {
        super(destinationServers);

        // Both setters run before saveToDisk so that the subclass writer, called from saveToDisk,
        // can read these values.
        setHopLimitedMessage(message);
        setUndeliveredMessage(undeliveredMessage);

        saveToDisk();
    }

    //=========================================================================================================
    // AbstractReceiverVector methods
    //=========================================================================================================

    @Override
    public dm getDm() throws DocDeletedException {
        return null;
    }

    @Override
    public String getDmId() {
        return null;
    }

    @Override
    public abstract String getName();

    @Override
    public Patient getPatient() {
        return null;
    }

    @Override
    protected abstract String getSerialType();

    @Override
    public abstract boolean performLocally(LorratecSQL lorratecSql, receiverArray rcvArray) throws NoDBconnectionException, Exception;

    @Override
    public boolean performRemotely(LorratecSQL lorratecSql, RemoteServer remoteServer, receiverArray rcvArray
            , momo currentMomo, entityProfile destProfile) throws RemoteException, Exception {
        // A message already marked to stop hopping is not sent again, and the method still reports
        // success.
        if (getHopLimitedMessage().mustStopHopping()) {
            return true;
        }
        
        // stopHopping is called on the object returned by createClone, not on the stored message,
        // and only that object is passed to sendMessage.
        HopStoppableMessage hopLimitedMessageClone = getHopLimitedMessage().createClone();
        hopLimitedMessageClone.stopHopping();
        Message answer = currentMomo.sendMessage(hopLimitedMessageClone);
        // Only a non-empty answer whose first element is an ErrorMessage counts as a failure; a
        // null or empty answer falls through to success.
        if (answer != null && !answer.isEmpty() && answer.first() instanceof ErrorMessage) {
            String message = ((ErrorMessage) answer.first()).getMessage();
            LOGGER.error("momo.sendMessage with:" + message);
            // The ErrorMessage text is both logged and carried in the exception, so the caller
            // sees the same reason as the log.
            throw new momo.momoInternalErrorException(message);
        }
        return true;
    }

    @Override
    protected abstract void readFromFile(BufferedReader reader, int fileFormatVersion) throws Exception;

    @Override
    protected abstract void saveToDisk(DataOutputStream outputStream) throws Exception;

    @Override
    protected void traceNotDelivered(String address) {
        // The message is the stored text, then " to ", then the address, e.g. "X" and "srv" give
        // "X to srv".
        LOGGER.error(getUndeliveredMessage() + " to " + address);
    }

    //=========================================================================================================
    // Added methods
    //=========================================================================================================

    protected void setHopLimitedMessage(HopStoppableMessage hopLimitedMessage) {
        this.hopLimitedMessage = hopLimitedMessage;
    }

    protected HopStoppableMessage getHopLimitedMessage() {
        return hopLimitedMessage;
    }

    protected void setUndeliveredMessage(String undeliveredMessage) {
        this.undeliveredMessage = undeliveredMessage;
    }

    protected String getUndeliveredMessage() {
        return undeliveredMessage;
    }

}
