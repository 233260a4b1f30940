/*
 * Contract for handling one message type: take the message and the RMI service, and return a reply
 * message.
 */
package lorratec.service.messageHandlers;

import lorratec.db.NoDBconnectionException;
import lorratec.net.Message;
import lorratec.service.MomoRMIImpl;
import lorratec.util.LorratecDBException;

public interface MessageHandler<T extends Message> {

    Message perform(T message, MomoRMIImpl momoRMIImpl) throws LorratecDBException, NoDBconnectionException;

}
