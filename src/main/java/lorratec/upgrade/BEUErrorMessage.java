package lorratec.upgrade;

/** This class is used to inform the front end that an error occurred. */
public class BEUErrorMessage
   extends BEUMessage
{
	private static final long serialVersionUID = -1506570237777912126L;
	
	/**
	 * Single element at index 0. Any reply of this class makes the client abort the current step.
	 */
	public BEUErrorMessage(String message)
	{
		addElement(message);
	}

	public String getMessage()
	{
		if (size() >= 1)
			return (((String) firstElement()));
		else
			return (null);
	}
}
