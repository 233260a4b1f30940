/*
 * Fixed set of three priorities, LOW, MEDIUM and HIGH, each pairing a caption with a rank of 0, 1
 * or 2; the private constructor means these constants are the only instances created here.
 */
package lorratec.entity.tmaa;

import java.io.Serializable;

public final class FilterPriority implements Serializable
{
	public boolean isHigherThan(FilterPriority that)
	{
		// Any priority counts as higher than a missing one.
		if (that == null)
			return true;
		return (this.numericalValue > that.numericalValue);
	}
	
	public int getOrdinal()
	{
		return numericalValue;
	}

	public String toString()
	{
		return stringValue;
	}
	
	private String	stringValue;	
	private int		numericalValue;
	private static final long serialVersionUID = -2561305566430844964L;

	public final static FilterPriority	LOW		= new FilterPriority("LOW", 0);
	public final static FilterPriority	MEDIUM	= new FilterPriority("MEDIUM", 1);
	public final static FilterPriority	HIGH	= new FilterPriority("HIGH", 2);

	private FilterPriority(String string, int value)
	{
		this.stringValue = string;
		this.numericalValue = value;
	}

	public int getIndex()
	{
		return numericalValue;
	}
	
	public String getCaption()
	{
		return stringValue;
	}
}
