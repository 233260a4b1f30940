/*
 * Queues an incoming message for the local server and for the synchronizable remote servers, both
 * through the default routing component. A subclass decides how the message is wrapped into a
 * receiver vector for each server list.
 */
package lorratec.service.messageHandlers;

import java.util.Vector;

import lorratec.net.Message;
import lorratec.om.routingDm.AbstractHopLimitedMessageReceiverVector;
import lorratec.om.routingDm.routingDm;
import lorratec.service.MomoRMIImpl;

public abstract class AbstractHopLimitedMessageHandler implements MessageHandler<Message> {

    /**
     * Called twice per message, once for each server list, so it should build a fresh vector on
     * each call.
     */
    protected abstract AbstractHopLimitedMessageReceiverVector getHopLimitedMessageReceiverVector(Message msg, Vector<String> servers);

    @Override
    public Message perform(Message msg, MomoRMIImpl momoRMIImpl) {

        // Send message to local server to be processed
        routingDm.getDefaultRoutingDm().queueReceiverVector(getHopLimitedMessageReceiverVector(msg, routingDm.getDefaultRoutingDm().getLocalServer()));

        // Send message to all synchronizable remote servers
        routingDm.getDefaultRoutingDm().queueReceiverVector(getHopLimitedMessageReceiverVector(msg,
                routingDm.getDefaultRoutingDm().getSynchronizableRemoteServers()));

        // The caller gets true as soon as both vectors are queued, before any server has handled
        // the message.
        return momoRMIImpl.createTrueMessage();
    }

}
