package lorratec.util.log;

/**
 * Receives the messages of System_Out_Display (see System_Out_Display.addLogger), to keep or send
 * them.
 */
public interface System_Out_Display_Logger {

	/**
	 * @param type the kind of the message
	 * @param text the message
	 * @param exception the exception reported with it, may be null
	 * @param id the identifier of an emergency (to clear it later), may be null
	 * @param completeMsgText the message with its date, thread, kind and stack trace
	 */
	void log(ErrorType type, String text, Throwable exception, String id, String completeMsgText);

	/**
	 * @return the name of the logger, for the messages about it
	 */
	String getLoggerName();
}
