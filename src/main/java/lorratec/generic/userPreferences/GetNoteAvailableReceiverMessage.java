package lorratec.generic.userPreferences;

import lorratec.net.Message;

/**
 * Request for all available message recipients.
 */
public class GetNoteAvailableReceiverMessage extends Message {

	/**
	 * This message carries no payload; the handler takes the requester from the connection.
	 */
	private static final long serialVersionUID = 23011984L;
}
