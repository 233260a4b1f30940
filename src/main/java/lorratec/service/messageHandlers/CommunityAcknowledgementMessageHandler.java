/*
 * Hands one element's acknowledgement data (recipients, sender, status and forward-hop sender) to
 * the acknowledgement manager. It replies with true, or with an error message if anything throws.
 */
package lorratec.service.messageHandlers;

import com.lorratec.log.factory.LoggerFactory;

import org.slf4j.Logger;

import lorratec.community.ack.AcknowledgementManager;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.CommunityAcknowledgementMessage;

public class CommunityAcknowledgementMessageHandler implements MessageHandler<CommunityAcknowledgementMessage> {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    @Override
    public Message perform(CommunityAcknowledgementMessage message, MomoRMIImpl momoRMIImpl){
        final Message answer = new Message();
        // Catching every Exception keeps failures inside the reply instead of letting them reach
        // the RMI layer.
        try {
            AcknowledgementManager.getInstance().manageAcknowledgement(message.getElID(), message.getRecipients(), message.getSender(), message.getStatus(), message.getForwardHopSender());
            answer.put(true);
        } catch (Exception e){
            LOGGER.error("Problem while sending Community acknowledgement", e);
            answer.put(new ErrorMessage("error message = [" + e.toString() + "]"));
        }
        return answer;
    }
}
