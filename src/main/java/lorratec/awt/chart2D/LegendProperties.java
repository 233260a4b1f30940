package lorratec.awt.chart2D;

/**
 * The texts of the legend of a chart, one per data set.
 */
public class LegendProperties
{
	private String[] legendLabelsTexts = new String[0];

	public String[] getLegendLabelsTexts()
	{
		return legendLabelsTexts;
	}

	public void setLegendLabelsTexts(String[] texts)
	{
		// null is stored as an empty array, so the getter never returns null.
		this.legendLabelsTexts = texts == null ? new String[0] : texts;
	}
}
