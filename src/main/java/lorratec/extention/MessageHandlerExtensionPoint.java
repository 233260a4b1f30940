/*
 * Supplies a map from a Class key to the MessageHandler for that message type.
 */
package lorratec.extention;

import java.util.Map;

import lorratec.net.Message;
import lorratec.service.messageHandlers.MessageHandler;

public interface MessageHandlerExtensionPoint {

    Map<Class, MessageHandler<? extends Message>> getMessageHandlers();

}
