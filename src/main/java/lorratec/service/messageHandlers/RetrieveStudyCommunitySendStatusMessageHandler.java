/*
 * Collects the distinct community send statuses of every element in a study and answers with that
 * set, or with an ErrorMessage if the lookup throws.
 */
package lorratec.service.messageHandlers;

import com.lorratec.log.factory.LoggerFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import lorratec.community.db.dao.CommunitySendStatusDao;
import lorratec.community.db.entity.CommunitySendStatus;
import lorratec.community.enums.CommunityStatus;
import lorratec.db.LorratecSQL;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.RetrieveStudyCommunitySendStatusMessage;

public class RetrieveStudyCommunitySendStatusMessageHandler implements MessageHandler<RetrieveStudyCommunitySendStatusMessage> {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    @Override
    public Message perform(RetrieveStudyCommunitySendStatusMessage message, MomoRMIImpl momoRMIImpl) {
        Message answer = new Message();
        try {
            // This is a HashSet, so a status shared by several elements appears once: if one
            // element has statuses X and X and another has X and Y, the answer holds X and Y.
            Collection<CommunityStatus> statuses = new HashSet<>();

            // The interface is cast to LorratecSQL because the study lookup is only called on that
            // type; any other implementation throws here and yields an error answer.
            List<String> results = ((LorratecSQL) momoRMIImpl.getLorratecSQL()).getElIDFromStudyIdentifier(message.getStudyIdentifier());
            for (String elID : results) {
                // Unlike the single-element handler, this passes null for the recipient.
                List<CommunitySendStatus> communitySendStatuses = CommunitySendStatusDao.getInstance().get(elID, null, momoRMIImpl.getLorratecSQL());
                statuses.addAll(communitySendStatuses.stream().map(communitySendStatus -> communitySendStatus.getStatus()).collect(Collectors.toSet()));
            }

            // A study with no elements gives an empty set, not an error.
            answer.put(statuses);
        } catch (Exception e) {
            LOGGER.error("Problem while retrieving Community send status", e);
            answer.put(new ErrorMessage("error message = [" + e.toString() + "]"));
        }
        return answer;
    }
}
