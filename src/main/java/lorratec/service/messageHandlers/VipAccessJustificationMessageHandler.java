/*
 * Queues a VIP access justification for routing to the local server and to the synchronizable
 * remote servers, then answers true once both are queued.
 */
package lorratec.service.messageHandlers;

import java.util.Vector;

import lorratec.net.Message;
import lorratec.om.routingDm.VipAccessJustificationMessageReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.VipAccessJustificationMessage;

public class VipAccessJustificationMessageHandler implements MessageHandler<VipAccessJustificationMessage> {

    /**
     * Builds the receiver vector for one set of destination servers; because it is protected, a
     * subclass can supply a different one.
     */
    protected VipAccessJustificationMessageReceiverVector getVipAccessJustificationMessageReceiverVector(VipAccessJustificationMessage msg, Vector<String> destinationServers) {
        return new VipAccessJustificationMessageReceiverVector(msg, destinationServers);
    }

    @Override
    public Message perform(VipAccessJustificationMessage msg, MomoRMIImpl momoRMIImpl) {
        // Two separate vectors are queued, the local server's first.
        routingDm.getDefaultRoutingDm().queueReceiverVector(getVipAccessJustificationMessageReceiverVector(msg, routingDm.getDefaultRoutingDm().getLocalServer()));
        routingDm.getDefaultRoutingDm().queueReceiverVector(getVipAccessJustificationMessageReceiverVector(msg, routingDm.getDefaultRoutingDm().getSynchronizableRemoteServers()));
        return momoRMIImpl.createTrueMessage();
    }
}
