package lorratec.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lorratec.db.NoDBconnectionException;
import lorratec.net.Message;
import lorratec.service.messageHandlers.MessageHandler;
import lorratec.service.messageHandlers.UnknownMessageHandlerException;
import lorratec.util.LorratecDBException;

/**
 * Registry of the handlers of the messages that MomoRMIImpl does not handle itself: the server
 * parts register one handler per message class, and a received message goes to the handler of
 * its class (or of its nearest registered superclass).
 */
public class MessageHandlerManager {

	private static final MessageHandlerManager INSTANCE = new MessageHandlerManager();

	/**
	 * ConcurrentHashMap lets registration and lookup run on different threads without a lock. It
	 * rejects null classes and null handlers.
	 */
	private final Map<Class<?>, MessageHandler<?>> handlers = new ConcurrentHashMap<>();

	private MessageHandlerManager() {
	}

	public static MessageHandlerManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers the handler of a message class; a second registration replaces the first.
	 */
	public <T extends Message> void registerMessageHandler(Class<T> messageClass, MessageHandler<? super T> handler) {
		handlers.put(messageClass, handler);
	}

	/**
	 * Hands the message to the handler of its class and returns the reply.
	 * 
	 * @throws UnknownMessageHandlerException if no handler is registered for the message class
	 */
	@SuppressWarnings("unchecked")
	public Message execute(Message message, MomoRMIImpl momoRMIImpl)
			throws UnknownMessageHandlerException, LorratecDBException, NoDBconnectionException {
		// Walks up the superclasses and stops at the first class that is not a Message. Interfaces
		// are never searched, so a handler registered on an interface is never found.
		for (Class<?> c = message.getClass(); c != null && Message.class.isAssignableFrom(c); c = c.getSuperclass()) {
			// Registration only pairs a class with a handler of that class or a supertype, so the
			// message, an instance of c, fits this cast.
			MessageHandler<Message> handler = (MessageHandler<Message>) handlers.get(c);
			if (handler != null) {
				return handler.perform(message, momoRMIImpl);
			}
		}
		// The name reported is the message's own class, not one of its superclasses.
		throw new UnknownMessageHandlerException(message.getClass().getName());
	}
}
