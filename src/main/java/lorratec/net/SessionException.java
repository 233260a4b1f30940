package lorratec.net;

/**
 * To refuse launching a session for a reason that depend of the common application (not a network error).
 * On the contrary, the reason is an incompatible version, a host-based access denied, ...
 * */
public class SessionException extends Exception
{

	//======================
	// constructor(s)

	public SessionException()
	{
		super();
	}
	
	/**
	 * The message gives the refusal reason, such as an incompatible version or access denied for
	 * the host.
	 */
	public SessionException(String msg)
	{
		super(msg);
	}

}
