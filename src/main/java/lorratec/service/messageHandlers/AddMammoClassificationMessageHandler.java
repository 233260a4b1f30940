/*
 * Writes a new mammo classification for one element and replies with a one-value message holding
 * either true or an error message with the exception text.
 */
package lorratec.service.messageHandlers;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.LorratecSQL;
import lorratec.net.ErrorMessage;
import lorratec.net.Message;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.service.MomoRMIImpl;
import lorratec.service.interfaces.AddMammoClassificationMessage;
import lorratec.util.LorratecDBException;

public class AddMammoClassificationMessageHandler implements MessageHandler<AddMammoClassificationMessage> {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

    @Override
    public Message perform(AddMammoClassificationMessage message, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException {
        final Message answer = new Message();
        // Any exception from the lookup, the cast to LorratecSQL or the update is caught below, so
        // the declared checked exceptions do not leave this method.
        try {
            final String newMammoClassification = message.getNewMammoClassification();
            final String elId = message.getElId();
            ((LorratecSQL) momoRMIImpl.getLorratecSQL()).updateMammoClassification(elId, MammoModality.getFromDisplayName(newMammoClassification));
            answer.put(true);
        }
        catch (Exception e) {
            LOGGER.error("Problem while adding newMammoClassification", e);
            // On failure nothing is rethrown; the error travels back inside the reply instead.
            answer.put(new ErrorMessage("error message = [" + e.toString() + "]"));
        }
        return answer;
    }

}
