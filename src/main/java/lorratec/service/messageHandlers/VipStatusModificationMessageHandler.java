/*
 * Queues a VIP status change for routing to the local server and to the synchronizable remote
 * servers, records it in the access log under VIP_STATUS, and answers true.
 */
package lorratec.service.messageHandlers;

import java.util.Vector;

import lorratec.net.Message;
import lorratec.om.routingDm.VipStatusModificationMessageReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.VipStatusModificationMessage;

public class VipStatusModificationMessageHandler implements MessageHandler<VipStatusModificationMessage> {

    /**
     * A protected factory for the receiver vector of one destination set, which subclasses can
     * override.
     */
    protected VipStatusModificationMessageReceiverVector getVipStatusModificationMessageReceiverVector(VipStatusModificationMessage msg, Vector<String> destinationServers) {
        return new VipStatusModificationMessageReceiverVector(msg, destinationServers);
    }

    @Override
    public Message perform(VipStatusModificationMessage msg, MomoRMIImpl momoRMIImpl) {
        routingDm.getDefaultRoutingDm().queueReceiverVector(getVipStatusModificationMessageReceiverVector(msg, routingDm.getDefaultRoutingDm().getLocalServer()));
        routingDm.getDefaultRoutingDm().queueReceiverVector(getVipStatusModificationMessageReceiverVector(msg, routingDm.getDefaultRoutingDm().getSynchronizableRemoteServers()));

        // The access log entry is written after both vectors are queued, with its text taken from
        // the message by the receiver vector class.
        momoRMIImpl.logIntoAccessLogTable("VIP_STATUS", VipStatusModificationMessageReceiverVector.getLogFromMessage(msg));
        return momoRMIImpl.createTrueMessage();
    }
}
