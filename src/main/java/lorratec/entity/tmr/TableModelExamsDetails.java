/*
 * Row details whose stored element is exposed as an element id string.
 */
package lorratec.entity.tmr;

public class TableModelExamsDetails extends AbstractTableModelDetails
{

	TableModelExamsDetails()
	{
		super();
	}

	public String getElId(int row)
	{
		return (String) super.getElement(row);
	}

}
