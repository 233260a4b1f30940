/*
 * A deprecated handler that looks up the community send statuses of one element for one recipient
 * and answers with the list, or with an ErrorMessage if the lookup throws.
 */
package lorratec.service.messageHandlers;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.community.db.dao.CommunitySendStatusDao;
import lorratec.community.db.entity.CommunitySendStatus;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.RetrieveCommunitySendStatusMessage;

@Deprecated(since = "The class is not used anymore for Manual Reconciliation, use CommunityReconciliationMessageHandler instead")
public class RetrieveCommunitySendStatusMessageHandler implements MessageHandler<RetrieveCommunitySendStatusMessage> {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    @Override
    public Message perform(RetrieveCommunitySendStatusMessage message, MomoRMIImpl momoRMIImpl) {
        Message answer = new Message();
        try {
            // The DAO result goes into the answer as returned, so an empty list reaches the caller
            // as a list, not as an error.
            List<CommunitySendStatus> results = CommunitySendStatusDao.getInstance().get(message.getElID(), message.getRecipient(), momoRMIImpl.getLorratecSQL());
            answer.put(results);
        } catch (Exception e) {
            LOGGER.error("Problem while retrieving Community send status", e);
            answer.put(new ErrorMessage("error message = [" + e.toString() + "]"));
        }
        return answer;
    }
}
