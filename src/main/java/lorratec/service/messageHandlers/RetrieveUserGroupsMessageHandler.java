/*
 * Initializes the user data from the database and answers with the user parameters, or with an
 * ErrorMessage if that throws.
 */
package lorratec.service.messageHandlers;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.db.Users;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.RetrieveUserGroupsMessage;

public class RetrieveUserGroupsMessageHandler implements MessageHandler<RetrieveUserGroupsMessage> {
    /**
     * Errors go to the measure logger category rather than the default logger used by the
     * community handlers.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

    @Override
    public Message perform(RetrieveUserGroupsMessage message, MomoRMIImpl momoRMIImpl) {
        Message answer = new Message();
        try {
            // Initialize runs on every call, before getUsersParams is read.
            Users.initialize(momoRMIImpl.getLorratecSQL(), false);
            answer.put(Users.getUsersParams());
        } catch (Exception e) {
            LOGGER.error("Problem while retrieving Community send status", e);
            answer.put(new ErrorMessage("error message = [" + e.toString() + "]"));
        }
        return answer;
    }
}
