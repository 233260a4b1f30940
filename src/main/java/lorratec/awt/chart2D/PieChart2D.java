/*
 * Paints a pie chart from a Dataset: the background, then one sector per data set whose angle is
 * the set's share of the sum of all set totals, a label outside each non-empty sector, and a
 * legend column at the right. Each setter replaces a properties object or the data and repaints. A
 * negative set total counts as zero. Sectors start at the top, 90 degrees, and run clockwise
 * because their extents are negative.
 */
package lorratec.awt.chart2D;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;

import javax.swing.JComponent;

/**
 * A pie chart: one sector per data set, sized by the total of the set, labelled with its value or
 * share, and a legend at the right.
 */
public class PieChart2D extends JComponent
{
	private Object2DProperties object2DProperties = new Object2DProperties();
	private Chart2DProperties chart2DProperties = new Chart2DProperties();
	private PieChart2DProperties pieChart2DProperties = new PieChart2DProperties();
	private LegendProperties legendProperties = new LegendProperties();
	private MultiColorsProperties multiColorsProperties = new MultiColorsProperties();
	private Dataset dataset;

	public void setObject2DProperties(Object2DProperties properties)
	{
		this.object2DProperties = properties;
		repaint();
	}

	public void setChart2DProperties(Chart2DProperties properties)
	{
		this.chart2DProperties = properties;
		repaint();
	}

	public void setPieChart2DProperties(PieChart2DProperties properties)
	{
		this.pieChart2DProperties = properties;
		repaint();
	}

	public void setLegendProperties(LegendProperties properties)
	{
		this.legendProperties = properties;
		repaint();
	}

	public void setMultiColorsProperties(MultiColorsProperties properties)
	{
		this.multiColorsProperties = properties;
		repaint();
	}

	public void setDataset(Dataset dataset)
	{
		this.dataset = dataset;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// A copy of the graphics keeps the antialiasing hint and colours from reaching the caller;
		// it is disposed in the finally block, early returns included.
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Color background = object2DProperties.getObjectBackgroundColor();
			if (background != null)
			{
				g2.setColor(background);
				g2.fillRect(0, 0, getWidth(), getHeight());
			}
			if (dataset == null || dataset.getNumSets() == 0)
			{
				return;
			}
			int gap = object2DProperties.getObjectGap();
			FontMetrics metrics = g2.getFontMetrics();
			String[] legend = legendProperties.getLegendLabelsTexts();
			int legendWidth = 0;
			for (String text : legend)
			{
				legendWidth = Math.max(legendWidth, metrics.stringWidth(text));
			}
			// Room for the colour box and the gaps is added only when some legend text has width,
			// so an empty legend leaves the whole width to the pie.
			if (legendWidth > 0)
			{
				legendWidth += metrics.getHeight() + 2 * gap;
			}
			// Labels sit one line height outside the circle, so two line heights are kept free on
			// each side.
			int labelRoom = metrics.getHeight() * 2;
			// With a 400 by 300 area, gap 10, line height 15 and no legend, labelRoom is 30, the
			// width allows 320 and the height 220, giving a diameter of 220, centred vertically.
			int diameter = Math.min(getWidth() - legendWidth - 2 * gap - 2 * labelRoom,
					getHeight() - 2 * gap - 2 * labelRoom);
			if (diameter <= 0)
			{
				return;
			}
			int x = gap + labelRoom;
			int y = (getHeight() - diameter) / 2;

			float total = 0;
			for (int set = 0; set < dataset.getNumSets(); set++)
			{
				total += Math.max(0, dataset.getSetTotal(set));
			}
			double start = 90;
			// Checking total stops the loop when every set is zero or negative, so no share is
			// divided by zero.
			for (int set = 0; set < dataset.getNumSets() && total > 0; set++)
			{
				float value = Math.max(0, dataset.getSetTotal(set));
				double extent = -360.0 * value / total;
				g2.setColor(multiColorsProperties.getColor(set));
				g2.fill(new Arc2D.Double(x, y, diameter, diameter, start, extent, Arc2D.PIE));
				if (value > 0)
				{
					double middle = Math.toRadians(start + extent / 2);
					double radius = diameter / 2.0 + metrics.getHeight();
					String label = label(value, total);
					// The label is centred on a point along the middle of the sector; the sine is
					// subtracted because screen y grows downward.
					int lx = (int) (x + diameter / 2.0 + Math.cos(middle) * radius) - metrics.stringWidth(label) / 2;
					int ly = (int) (y + diameter / 2.0 - Math.sin(middle) * radius) + metrics.getAscent() / 2;
					g2.setColor(getForeground());
					g2.drawString(label, lx, ly);
				}
				start += extent;
			}

			// Legend rows are matched to sectors by index through the same colours, one row per
			// text, each row a line height plus 4 below the last.
			int legendX = getWidth() - legendWidth + gap;
			int legendY = y;
			int box = metrics.getAscent();
			for (int i = 0; i < legend.length; i++)
			{
				g2.setColor(multiColorsProperties.getColor(i));
				g2.fillRect(legendX, legendY, box, box);
				g2.setColor(getForeground());
				g2.drawString(legend[i], legendX + box + 5, legendY + metrics.getAscent());
				legendY += metrics.getHeight() + 4;
			}
		}
		finally
		{
			g2.dispose();
		}
	}

	private String label(float value, float total)
	{
		String raw = chart2DProperties.getLabelsFormat().format(value);
		// The share is rounded to whole percents, so one of three equal sets reads 33 % and the
		// labels need not add up to 100.
		String percent = Math.round(100.0 * value / total) + " %";
		switch (pieChart2DProperties.getPieLabelsType())
		{
			case PieChart2DProperties.PERCENT:
				return percent;
			case PieChart2DProperties.RAW_AND_PERCENT:
				return raw + " (" + percent + ")";
			// RAW and any unknown type show the formatted value.
			default:
				return raw;
		}
	}
}
