/*
 * Takes a list of element IDs off community status by clearing their community-inbox mark and
 * removing their external-group access, then answers true or an ErrorMessage.
 */
package lorratec.service.messageHandlers;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.community.db.dao.ElUserAccessDao;
import lorratec.community.db.dao.MmelDao;
import lorratec.db.LorratecDatabaseInterface;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.RemoveCommunityFromStatusMessage;

public class RemoveCommunityFromStatusMessageHandler implements MessageHandler<RemoveCommunityFromStatusMessage> {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    @Override
    public Message perform(RemoveCommunityFromStatusMessage message, MomoRMIImpl momoRMIImpl) {
        Message answer = new Message();
        try {
            List<String> elIDs = message.getElIDs();
            LorratecDatabaseInterface lorratecSQL = momoRMIImpl.getLorratecSQL();
            // Both updates share one database interface and the same ID list, with the inbox mark
            // cleared first. An exception from either skips the true answer, and the exception
            // text becomes the error.
            MmelDao.getInstance().unmarkElementsAsTmCommunityInbox(elIDs, lorratecSQL);
            ElUserAccessDao.getInstance().removeExternalGroup(elIDs, lorratecSQL);
            answer.put(true);
        } catch (Exception e) {
            LOGGER.error("Problem while adding newMammoClassification", e);
            answer.put(new ErrorMessage("error message = [" + e.toString() + "]"));
        }
        return answer;
    }
}
