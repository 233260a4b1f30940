/*
 * A deprecated handler that grants each listed group access to each listed element by inserting
 * one access row per pair, then answers true or an ErrorMessage.
 */
package lorratec.service.messageHandlers;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.community.db.dao.ElUserAccessDao;
import lorratec.db.UserParam;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.SetPermissionOnDocumentMessage;

@Deprecated(since = "The class is not used anymore for Manual Reconciliation, use CommunityReconciliationMessageHandler instead")
public class SetPermissionOnDocumentMessageHandler implements MessageHandler<SetPermissionOnDocumentMessage> {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    @Override
    public Message perform(SetPermissionOnDocumentMessage message, MomoRMIImpl momoRMIImpl) {
        Message answer = new Message();
        try {
            List<Integer> elIs = message.getElIs();
            List<UserParam> groups = message.getGroups();
            // With 2 elements and 3 groups this makes 6 inserts. An empty list on either side
            // inserts nothing and still answers true, while an exception stops the loop at the
            // failing pair.
            for (Integer elI : elIs) {
                for (UserParam group : groups) {
                    ElUserAccessDao.getInstance().insert(elI, group.getUserI(), momoRMIImpl.getLorratecSQL());
                }
            }
            answer.put(true);
        } catch (Exception e) {
            LOGGER.error("Problem while retrieving Community send status", e);
            answer.put(new ErrorMessage("error message = [" + e.toString() + "]"));
        }
        return answer;
    }
}
