package lorratec.awt.chart2D;

import java.text.NumberFormat;

/**
 * The properties of the data labels of a chart.
 */
public class Chart2DProperties
{
	private int chartDataLabelsPrecision = 2;

	public int getChartDataLabelsPrecision()
	{
		return chartDataLabelsPrecision;
	}

	/**
	 * @param precision the number of decimals of the data labels; a negative value gives whole
	 *        numbers
	 */
	public void setChartDataLabelsPrecision(int precision)
	{
		this.chartDataLabelsPrecision = precision;
	}

	/**
	 * @return the format of the data labels
	 */
	public NumberFormat getLabelsFormat()
	{
		// A new format is built on each call, in the default locale.
		NumberFormat format = NumberFormat.getNumberInstance();
		// A negative precision is clamped to 0, so -1 gives whole numbers, such as 3.7 shown as 4.
		int decimals = Math.max(0, chartDataLabelsPrecision);
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		return format;
	}
}
