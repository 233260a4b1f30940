package lorratec.service.interfaces;

import lorratec.net.Message;

/**
 * A Ping <code>Service</code> side message.
 *
 * It's an empty one.
 *
 */
public class PingMessage extends Message {
	private static final long serialVersionUID = 1558968005829932526L;

	/**
	 * Constructor taking a string
	 *
	 * @param sessionIdentifier
	 */
	public PingMessage(String sessionIdentifier) {
		// Carries only the session identifier.
		super(sessionIdentifier);
	}

}
