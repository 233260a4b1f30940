/*
 * Holds four integers set once in the constructor, and toString joins them with spaces after a
 * fixed label.
 */
package lorratec.om.cti;

public class DictEntry
{
	int identifier;
	int recordNumber;
	int lastNumber;
	int status;
	
	public DictEntry(int identifier, int recordNumber, int lastNumber, int status)
	{
		this.identifier = identifier;
		this.recordNumber = recordNumber;
		this.lastNumber = lastNumber;
		this.status = status;
	}

	public String toString()
	{
		return 
		
		"dictEntry : "
		+ identifier + " "
		+ recordNumber + " "
		+ lastNumber + " "
		+ status;
	}
}
