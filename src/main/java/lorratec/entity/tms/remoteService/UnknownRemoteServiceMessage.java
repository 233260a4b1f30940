package lorratec.entity.tms.remoteService;

/**
 * Thrown when a remote service receives a message for which no handler is registered.
 */
public class UnknownRemoteServiceMessage extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * messageClassName goes into the text as given; a null name reads as "null".
	 */
	public UnknownRemoteServiceMessage(String messageClassName) {
		super("Unknown remote service message: " + messageClassName);
	}
}
