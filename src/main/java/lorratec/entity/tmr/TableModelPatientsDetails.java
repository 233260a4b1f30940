/*
 * Details table model whose rows are returned as BrowserExam objects.
 */
package lorratec.entity.tmr;

public class TableModelPatientsDetails extends AbstractTableModelDetails
{
	TableModelPatientsDetails()
	{
		super();
	}

	public BrowserExam getExam(int row)
	{
		return (BrowserExam) super.getElement(row);
	}
	
}
