package lorratec.db;

import lorratec.util.LorratecDBException;

/**
 * Same constructors as LorratecDBException; only the type is added.
 */
public class LorratecDBFatalException extends LorratecDBException
{

	public LorratecDBFatalException()
	{
		super();
	}

	public LorratecDBFatalException(String msg)
	{
		super(msg);
	}
}
