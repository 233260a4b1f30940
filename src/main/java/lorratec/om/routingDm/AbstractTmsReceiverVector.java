/*
 * Base for routing messages that are delivered by handing an AbstractSuccessStateManagerCommand to
 * a DMManager instead of moving a document. Subclasses supply the remote and local work and the
 * serial type. This class fixes the name and rejects the document and patient accessors. In
 * sendToTms it runs the held command at low priority and reports the command's success flag. The
 * command comes from the command constructor, which also targets the single destination
 * TmsDestinationManager, or later from setCommand, and it must be set before sendToTms is called.
 */
package lorratec.om.routingDm;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.LorratecSQL;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.AbstractSuccessStateManagerCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tms.RemoteServer;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.profile.entityProfile;
import lorratec.util.System_Out_Display;
import lorratec.util.receiverArray;

/**
 * Message for the routing dm.
 */
public abstract class AbstractTmsReceiverVector extends AbstractReceiverVector implements TmsAbstractReceiverVector {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    /**
     * Command run by sendToTms; it stays null after the Vector constructor until setCommand is
     * called, and its success flag is the result of sendToTms.
     */
    private AbstractSuccessStateManagerCommand command;

    /**
     * Always targets the one destination named TmsDestinationManager, whatever the command is.
     */
    public AbstractTmsReceiverVector(AbstractSuccessStateManagerCommand command) {
        super(Arrays.asList("TmsDestinationManager"));
        setCommand(command);
    }

    /**
     * Leaves the command unset, so a subclass has to call setCommand before sendToTms is used.
     */
    public AbstractTmsReceiverVector(Vector<String> destinationServers) {
        super(destinationServers);
    }

    @Override
    public String getName() {
        return "TmsReceiverVector";
    }

    /**
     * This routine does the actual work, and returns true if the message was delivered.
     */
    @Override
    public abstract boolean performRemotely(LorratecSQL remoteLorratecSQL, RemoteServer remoteServer,
            receiverArray remoteReceiverArray, momo remoteMomo, entityProfile sourceServerProfile) throws RemoteException, Exception;

    /**
     * This message carries a command and not a document, so callers may not ask it for a dm, a
     * document id or a patient; each of these three accessors throws
     * UnsupportedOperationException.
     */
    @Override
    public dm getDm() throws lorratec.om.routingDm.AbstractReceiverVector.DocDeletedException {
        throw new UnsupportedOperationException("TmsReceiverVector.getDm - this operation is not supported");
    }

    @Override
    public String getDmId() {
        throw new UnsupportedOperationException("TmsReceiverVector.getDmId - this operation is not supported");
    }

    @Override
    public Patient getPatient() {
        throw new UnsupportedOperationException("TmsReceiverVector.getPatient - this operation is not supported");
    }

    @Override
    protected abstract String getSerialType();

    @Override
    public abstract boolean performLocally(LorratecSQL remoteLorratecSQL, receiverArray remoteReceiverArray)
            throws NoDBconnectionException, Exception;

    /**
     * trace that the file has not been delivered to destination
     */
    @Override
    protected void traceNotDelivered(String serverName) {
        LOGGER.error("(" + serverName + ") - Failed to send to " + this);
    }
    
    /** 
     * Sends the command to the DM manager and waits for it.
     * @throws momo.momoException 
     */
    @Override
    public boolean sendToTms(DMManager dmManager) throws momo.momoException {

        try {
            // With no DM manager the command is never run. The failure goes to the watchdog when
            // the watchdog is enabled, otherwise to the emergency display, and the method still
            // returns whatever success flag the command already holds.
            if (dmManager == null) {
                String error = "AbstractTmsReceiverVector.sendToTms - attempting to send MPPS through but DM Manager DOWN. Please Restart TMS/TMP. Thanks";
                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "routing_dm", 
                            "send-mmps", error);
                }
                else {
                    System_Out_Display.addEmergency(error);
                }
                
            }
            else {
                // Waits until the manager has handled the command, queued at low priority, so the
                // success check below sees its outcome.
                dmManager.setCommandAndWait(getCommand(), CommandPriority.PRIORITY_LOW);
            }
        }
        catch (InterruptedException ie) {
            // An interrupt during the wait becomes a momoException that keeps only the interrupt's
            // message.
            throw new momo.momoException("TmsReceiverVector.sendToTms - interrupted: " + ie.getMessage());
        }
        return getCommand().hasSucceeded();
    }

    
    protected void setCommand(AbstractSuccessStateManagerCommand command) {
        this.command = command;
    }
    
    protected AbstractSuccessStateManagerCommand getCommand() {
        return command;
    }

}
