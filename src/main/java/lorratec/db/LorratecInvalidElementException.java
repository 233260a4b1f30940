/*
 * Signals a problem with one element, joining the element id and the description with a colon,
 * e.g. "E7" and "bad date" give "E7:bad date".
 */
package lorratec.db;

import lorratec.util.LorratecDBException;

public class LorratecInvalidElementException extends LorratecDBException
{

	public LorratecInvalidElementException(String elId, String describeProblem)
	{
		super(elId + ":" + describeProblem);
	}

}
