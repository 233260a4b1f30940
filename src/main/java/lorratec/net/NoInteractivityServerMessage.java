package lorratec.net;

import java.io.Serializable;

/**
 * Error notice put in a {@link Message} to report an error during the processing.
 * The constructed {@link Message} contains first the NoInteractivityServerMessage and then an error code.
 * 
 * */
public class NoInteractivityServerMessage implements Serializable{
	
	private static final long serialVersionUID = 6444336990422045808L;
	
	/** Error explanation */
	private String msg;

	/** Messaging construction */
	public NoInteractivityServerMessage(final String message){
		this.msg=message;
	}
	
	/** Get the error explanation */
	public String getMessage(){
		return msg;
	}
	
	/** Get a description of the current instance intended to inform user or storage in logs. */
	@Override
	public String toString(){
		return getClass().getName()+": "+msg;
	}
	
	// ///////////////////////////////////////////
	// Convenient static methods
	// //////////////////////////////////////////
	
	public static Message generateMessage( final String sessionId, final String msg)
	{
		// Uses the code 0, which is also what getErrorMessageCode returns when no code is present.
		return( generateMessage( sessionId, 0, msg ) );
	}
	
	public static Message generateMessage( final String sessionId, final int code, final String msg)
	{
		// Layout: element 0 is the notice and element 1 is the Integer code that
		// getErrorMessageCode reads.
		Message message = new Message(sessionId);
		message.put(new NoInteractivityServerMessage(msg));
		message.put(code);
		
		return( message );
	}

	/** 
	 * Operate against an ongoing incoming message and decide if this is a NoInteractivityServerMessage or not.
	 * @return true if the message contains an error.
	 * */
	public static boolean isErrorMessage( final Message message)
	{
		// A null message is treated as not an error.
		if( message == null)
			return( false );
		else
			return( message.first() instanceof NoInteractivityServerMessage);
	}

	/** 
	 * @return the string error (when {@link #isErrorMessage} is true) or null otherwise.
	 * */
	public static String getErrorMessageString( final Message message)
	{
		if( isErrorMessage(message) )
			return( ((NoInteractivityServerMessage)message.first()).getMessage() );
		else
			return( null );
	}

	/** 
	 * @return the error code (when {@link #isErrorMessage} is true and a code is present) or 0 otherwise.
	 * */
	public static int getErrorMessageCode( final Message message )
	{
		if( isErrorMessage(message) )
		{
			// A code is returned only when element 1 exists and is an Integer; in every other case
			// the result is 0.
			if (message.size() > 1) {
				Object javaLoseng = message.get(1);
				if (javaLoseng instanceof Integer) {
					return ((Integer) javaLoseng).intValue();
				}
			}
		}
			
		return( 0 );
	}


}
