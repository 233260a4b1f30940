package lorratec.net;

/** Exception is thrown when some network failure occur. */
public class NetworkException extends Exception
{

	//======================
	// constructor(s)

	public NetworkException()
	{
		// Thrown for network failures, as distinct from SessionException for refusals at the
		// application level.
		super();
	}
	
	public NetworkException(String msg)
	{
		super(msg);
	}

}
