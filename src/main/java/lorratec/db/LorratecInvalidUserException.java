/*
 * Carries the tmAddress of the rejected user, with an optional message, so a handler can read it
 * back through getTmAddress.
 */
package lorratec.db;

import lorratec.util.LorratecDBException;

public class LorratecInvalidUserException extends LorratecDBException
{
	private String tmAddress = null;

	public LorratecInvalidUserException(String _tmAddress)
	{
		super();
		tmAddress = _tmAddress;
	}

	public LorratecInvalidUserException(String _tmAddress, String message)
	{
		super(message);
		tmAddress = _tmAddress;
	}

	public String getTmAddress()
	{
		return tmAddress;
	}
}
