package lorratec.awt.chart2D;

import java.awt.Color;

/**
 * The colours of the data sets of a chart: the given ones when customized, else a default
 * palette.
 */
public class MultiColorsProperties
{
	private static final Color[] DEFAULT_COLORS = { new Color(77, 114, 178), new Color(221, 132, 82),
			new Color(85, 168, 104), new Color(196, 78, 82), new Color(129, 114, 179), new Color(147, 120, 96),
			new Color(218, 139, 195), new Color(140, 140, 140) };

	private boolean colorsCustomize = false;
	private Color[] colorsCustom = new Color[0];

	public void setColorsCustomize(boolean customize)
	{
		this.colorsCustomize = customize;
	}

	public void setColorsCustom(Color[] colors)
	{
		this.colorsCustom = colors == null ? new Color[0] : colors;
	}

	/**
	 * @param index the data set
	 * @return its colour; the colours are used again in turn when there are more sets
	 */
	public Color getColor(int index)
	{
		// Customizing with an empty array falls back to the default palette.
		Color[] colors = colorsCustomize && colorsCustom.length > 0 ? colorsCustom : DEFAULT_COLORS;
		// Colours wrap around, so with the 8 defaults set 9 gets colour 1; the index must not be
		// negative.
		return colors[index % colors.length];
	}
}
