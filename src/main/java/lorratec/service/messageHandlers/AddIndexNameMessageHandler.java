/*
 * Writes a new index name for one element and replies with a one-value message holding either true
 * or an error message with the exception text.
 */
package lorratec.service.messageHandlers;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.AddIndexNameMessage;
import lorratec.util.LorratecDBException;

public class AddIndexNameMessageHandler implements MessageHandler<AddIndexNameMessage> {
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

    @Override
    public Message perform(AddIndexNameMessage message, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
        final Message answer = new Message();
        // Every failure, including the cast of the database interface to LorratecSQL, is caught
        // below, so the checked exceptions this method declares never leave it.
        try {
            final String newIndexname = message.getNewIndexName();
            final String elId = message.getElId();
            ((LorratecSQL) momoRMIImpl.getLorratecSQL()).updateIndexName(elId, newIndexname);
            answer.put(true);
        }
        catch (Exception e) {
            LOGGER.error("Problem while adding indexname", e);
            // The exception is both logged and sent back, so the caller can show the cause.
            answer.put(new ErrorMessage("error message = [" + e.toString() + "]"));
        }
        return answer;
    }

}
