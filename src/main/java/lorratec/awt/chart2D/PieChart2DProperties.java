package lorratec.awt.chart2D;

/**
 * The properties of a pie chart: what the labels of the sectors tell.
 */
public class PieChart2DProperties
{
	/** The labels tell the values. */
	public static final int RAW = 0;
	/** The labels tell the share of the whole, in percent. */
	public static final int PERCENT = 1;
	/** The labels tell both. */
	public static final int RAW_AND_PERCENT = 2;

	private int pieLabelsType = RAW;

	public int getPieLabelsType()
	{
		return pieLabelsType;
	}

	/**
	 * @param type RAW, PERCENT or RAW_AND_PERCENT
	 */
	public void setPieLabelsType(int type)
	{
		// Any int is accepted; values other than the three constants show the raw value.
		this.pieLabelsType = type;
	}
}
