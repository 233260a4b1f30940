package lorratec.awt.chart2D;

import java.awt.Color;

import javax.swing.UIManager;

/**
 * The properties of the area of a chart: its background colour and the room around the chart.
 */
public class Object2DProperties
{
	/**
	 * Taken from the look and feel at creation; when it is null the chart paints no background.
	 */
	private Color backgroundColor = UIManager.getColor("Panel.background");
	private int gap = 10;

	public Color getObjectBackgroundColor()
	{
		return backgroundColor;
	}

	public void setObjectBackgroundColor(Color color)
	{
		this.backgroundColor = color;
	}

	/**
	 * @return the room between the border of the area and the chart
	 */
	public int getObjectGap()
	{
		return gap;
	}

	public void setObjectGap(int gap)
	{
		this.gap = gap;
	}
}
