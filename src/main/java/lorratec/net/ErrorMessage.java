package lorratec.net;

import java.io.Serializable;

/**
 * Wraps an error text so that it can be told apart from normal payloads in a Message.
 * generateMessage puts the ErrorMessage first and an int code second. The static readers check for
 * that layout.
 */
public class ErrorMessage implements Serializable
{
	private static final long	serialVersionUID	= 6444336990422045808L;
	private String msg;
	public ErrorMessage(String message)
	{ msg=message; }
	public String getMessage()
	{ return msg; }
	public String toString()
	{ return this.getClass().getName()+": "+msg; }
	
	/**
	 * Uses code 0, the same value getErrorMessageCode returns when no code is found.
	 */
	public static Message generateMessage(String sessionId, String message) {
		return generateMessage(sessionId, 0, message);
	}
	
	/**
	 * The order of the put calls sets the layout the readers expect: the ErrorMessage at index 0
	 * and the code at index 1.
	 */
	public static Message generateMessage(String sessionId, int code, String message) {
		Message msg = new Message(sessionId);
		msg.put(new ErrorMessage(message));
		msg.put(code);
		return msg;
	}
	
	public static boolean isErrorMessage(Message message) {
		if (message == null) return false;
		else {
			if (message.first() instanceof ErrorMessage) return true;
			else return false;
		}
	}
	
	public static String getErrorMessageString(Message message) {
		if (isErrorMessage(message)) {
			return ((ErrorMessage)message.first()).getMessage();
		}
		return null;		
	}
	
	/**
	 * Returns 0 when the message is not an error, has no second element, or that element is not an
	 * Integer.
	 */
	public static int getErrorMessageCode(Message message) {
		if (isErrorMessage(message) && message.size() > 1) {
			Object o = message.get(1);
			if (o instanceof Integer) {
				// valid code
				return ((Integer)o).intValue();
			}			
		}
		return 0;
	}
}
