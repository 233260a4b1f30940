package lorratec.awt.search;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/**
 * A button painted in a chosen colour (the colour of a preset, a label, ...), its text in black
 * or white, whichever reads better on it. Without colour it is a plain button.
 */
public class ColoredButton extends JButton
{
	private Color color;

	/**
	 * @param text the text of the button
	 */
	public ColoredButton(String text)
	{
		super(text);
	}

	/**
	 * @return the colour of the button, null for none
	 */
	public Color getColor()
	{
		return color;
	}

	/**
	 * Paints the button in the colour; null gives back the plain button.
	 */
	public void setColor(Color color)
	{
		this.color = color;
		setContentAreaFilled(color == null);
		if (color != null)
		{
			double luminance = 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
			setForeground(luminance > 140 ? Color.BLACK : Color.WHITE);
		}
		else
		{
			setForeground(null);
		}
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		if (color != null)
		{
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Color fill = getModel().isPressed() ? color.darker() : getModel().isRollover() ? color.brighter() : color;
			g2.setColor(fill);
			g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
			g2.setColor(color.darker());
			g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
			g2.dispose();
		}
		super.paintComponent(g);
	}
}
