/*
 * A checked exception whose message names a message class that has no known handler.
 */
package lorratec.service.messageHandlers;

public class UnknownMessageHandlerException extends Exception {

    public UnknownMessageHandlerException(String className) {
        super("Unknown Message class :" + className);
    }
}
