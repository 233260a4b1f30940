/*
 * Server-side handler for UpdateUserMessage that saves the carried UserInstance through
 * ServerUserInstancesManager and replies with a new UpdateUserMessage holding the saved result. An
 * exception from the save is logged and not rethrown. The incoming message is then returned with
 * an ErrorMessage appended, so the client receives the error as an extra element rather than as an
 * exception.
 */
package lorratec.tmstore;

import com.lorratec.log.factory.LoggerFactory;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.util.LorratecDBException;

public class UpdateUserMessageHandler implements MessageHandler<UpdateUserMessage> {

    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    @Override
    public Message perform(UpdateUserMessage msg, MomoRMIImpl momoRMIImpl)
            throws LorratecDBException, NoDBconnectionException {
        UserInstance userInstance = msg.getUserInstance();
        // The request itself is the default reply, so the error path appends to it instead of
        // building a new message.
        Message answer = msg;
        try {
            UserInstance result = ServerUserInstancesManager.getInstance().saveUserInstance(
                    userInstance,
                    null,
                    null,
                    null,
                    userInstance,
                    true);
            answer = new UpdateUserMessage(result);
            LOGGER.info("Updating userInstance [{}]", userInstance);
        } catch (Exception e) {
            LOGGER.error("Error during the update of the userInstanceInformation [{}]", userInstance, e);
            answer.put(new ErrorMessage(e.getMessage()));
        }
        return answer;
    }

}
