package lorratec.service.interfaces;

import java.util.Hashtable;

import lorratec.net.WorklistDbMessage;

/**
 * This message is sent back from TM to Client - when inserting or updating an array of worklist items, it will return 
 * information about which entries have failed and what the error was.
 */

public class AddWorklistReturnMessage extends WorklistDbMessage 
{

	private static final long serialVersionUID = -1506570237777912126L;
	/**
	 * Field 0 holds the overall batch result, field 1 a table from file name to error message.
	 */
	public AddWorklistReturnMessage(boolean batchIsOK, Hashtable<String, String> errorMessagesForEachFileName)
	{
		super();
		add(new Boolean(batchIsOK));
		add(errorMessagesForEachFileName);
	} // end of public AddWorklistReturnMessage

	/**
	 * Stores the single error under the key "General error", which callers of getErrors can look
	 * for.
	 */
	public AddWorklistReturnMessage(boolean batchIsOK, String generalErrorMessage)
	{
		super();
		add(new Boolean(batchIsOK));

		Hashtable<String, String> errors = new Hashtable<String, String>();
		errors.put("General error", generalErrorMessage);

		add(errors);
	}

	/**
	 * @return true if saving out the worklists was successful and false if not
	 */
	public boolean isEverythingOkWithMyWorklists()
	{
		if (size() >= 1)
			return ((Boolean) firstElement()).booleanValue();
		else
			return false;
	}

	/**
	 * @return - keys -> file name (or "General error"), value -> the error message
	 */
	@SuppressWarnings("unchecked" )
	public Hashtable<String, String> getErrors()
	{
		if (size() >= 2)
		{
			return (Hashtable<String, String>) get(1);
		}
		else
			return null;
	}
} // end of class AddWorklistReturnMessage
