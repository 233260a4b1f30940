package lorratec.net;

/** To be thrown when a user key can't be found on the server via its session identifier. 
 * The user must restart its session. */
public class KeySessionException extends Exception
{
	private static final long serialVersionUID = -8356083073824247989L;

	/**
	 * Kept so the caller can tell which session has to be restarted.
	 */
	private final String currentSession;

	public KeySessionException(String sessionId, String messageClassName)
	{
		super("Impossible to find the Key for the session ["+sessionId+"]. Must restart the session "+"("+messageClassName+").");
		this.currentSession = sessionId;
	}

	public String getCurrentSession()
	{
		return currentSession;
	}
}
