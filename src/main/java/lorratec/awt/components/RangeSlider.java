package lorratec.awt.components;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A horizontal slider with two thumbs choosing a range: the value is the lower end and the value
 * plus the extent the upper end. Both thumbs are dragged with the mouse; dragging between them
 * moves the whole range. The tooltip tells the lower end, the upper end or the range, after the
 * part under the mouse.
 */
public class RangeSlider extends JSlider
{
	private Color rangeColor = Color.GRAY;

	/**
	 * @param min the smallest value
	 * @param max the greatest value
	 */
	public RangeSlider(int min, int max)
	{
		super(SwingConstants.HORIZONTAL, min, max, min);
		setExtent(max - min);
		setToolTipText("");
	}

	@Override
	public void updateUI()
	{
		setUI(new RangeSliderUI(this));
		updateLabelUIs();
	}

	public int getLowerValue()
	{
		return getValue();
	}

	/**
	 * Moves the lower end, keeping the upper one.
	 */
	public void setLowerValue(int value)
	{
		int upper = getUpperValue();
		int lower = Math.max(getMinimum(), Math.min(value, upper));
		getModel().setRangeProperties(lower, upper - lower, getMinimum(), getMaximum(), getValueIsAdjusting());
	}

	public int getUpperValue()
	{
		return getValue() + getExtent();
	}

	/**
	 * Moves the upper end, keeping the lower one.
	 */
	public void setUpperValue(int value)
	{
		int lower = getValue();
		int upper = Math.min(getMaximum(), Math.max(value, lower));
		getModel().setRangeProperties(lower, upper - lower, getMinimum(), getMaximum(), getValueIsAdjusting());
	}

	public Color getRangeColor()
	{
		return rangeColor;
	}

	/**
	 * @param rangeColor the colour of the track between the thumbs
	 */
	public void setRangeColor(Color rangeColor)
	{
		this.rangeColor = rangeColor;
		repaint();
	}

	/**
	 * @return the tooltip over the lower thumb
	 */
	public String getLowerToolTip()
	{
		return Integer.toString(getLowerValue());
	}

	/**
	 * @return the tooltip over the upper thumb
	 */
	public String getUpperToolTip()
	{
		return Integer.toString(getUpperValue());
	}

	/**
	 * @return the tooltip over the rest of the slider
	 */
	public String getRangeToolTip()
	{
		return getLowerValue() + " - " + getUpperValue();
	}

	@Override
	public String getToolTipText(MouseEvent event)
	{
		RangeSliderUI ui = (RangeSliderUI) getUI();
		if (ui.getLowerThumb().contains(event.getPoint()))
		{
			return getLowerToolTip();
		}
		if (ui.getUpperThumb().contains(event.getPoint()))
		{
			return getUpperToolTip();
		}
		return getRangeToolTip();
	}

	/**
	 * Paints and drags the two thumbs.
	 */
	private static final class RangeSliderUI extends BasicSliderUI
	{
		private static final int NONE = 0, LOWER = 1, UPPER = 2, RANGE = 3;

		private final Rectangle upperThumbRect = new Rectangle();
		private int dragging = NONE;
		private int dragOffset;

		private RangeSliderUI(RangeSlider slider)
		{
			super(slider);
		}

		private RangeSlider range()
		{
			return (RangeSlider) slider;
		}

		Rectangle getLowerThumb()
		{
			return new Rectangle(thumbRect);
		}

		Rectangle getUpperThumb()
		{
			return new Rectangle(upperThumbRect);
		}

		@Override
		protected void calculateThumbSize()
		{
			super.calculateThumbSize();
			upperThumbRect.setSize(thumbRect.width, thumbRect.height);
		}

		@Override
		protected void calculateThumbLocation()
		{
			super.calculateThumbLocation();
			int x = xPositionForValue(range().getUpperValue()) - upperThumbRect.width / 2;
			upperThumbRect.setLocation(x, thumbRect.y);
		}

		@Override
		protected TrackListener createTrackListener(JSlider slider)
		{
			return new RangeTrackListener();
		}

		@Override
		public void paintTrack(Graphics g)
		{
			super.paintTrack(g);
			int left = thumbRect.x + thumbRect.width / 2;
			int right = upperThumbRect.x + upperThumbRect.width / 2;
			int middle = trackRect.y + trackRect.height / 2;
			g.setColor(range().getRangeColor());
			g.fillRect(left, middle - 2, Math.max(0, right - left), 5);
		}

		@Override
		public void paint(Graphics g, javax.swing.JComponent c)
		{
			super.paint(g, c);
			Rectangle clip = g.getClipBounds();
			if (clip == null || clip.intersects(upperThumbRect))
			{
				Rectangle lower = new Rectangle(thumbRect);
				thumbRect.setBounds(upperThumbRect);
				paintThumb(g);
				thumbRect.setBounds(lower);
			}
		}

		private final class RangeTrackListener extends TrackListener
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (!slider.isEnabled())
				{
					return;
				}
				currentMouseX = e.getX();
				slider.requestFocusInWindow();
				if (upperThumbRect.contains(e.getPoint()) && (!thumbRect.contains(e.getPoint())
						|| range().getUpperValue() <= slider.getMinimum()))
				{
					dragging = UPPER;
					dragOffset = e.getX() - upperThumbRect.x;
				}
				else if (thumbRect.contains(e.getPoint()))
				{
					dragging = LOWER;
					dragOffset = e.getX() - thumbRect.x;
				}
				else if (e.getX() > thumbRect.x && e.getX() < upperThumbRect.x + upperThumbRect.width)
				{
					dragging = RANGE;
					dragOffset = e.getX() - thumbRect.x;
				}
				else
				{
					dragging = NONE;
					return;
				}
				slider.setValueIsAdjusting(true);
			}

			@Override
			public void mouseDragged(MouseEvent e)
			{
				if (dragging == NONE)
				{
					return;
				}
				int value = valueForXPosition(e.getX() - dragOffset + thumbRect.width / 2);
				switch (dragging)
				{
					case LOWER:
						range().setLowerValue(value);
						break;
					case UPPER:
						range().setUpperValue(value);
						break;
					default:
						int extent = slider.getExtent();
						int lower = Math.max(slider.getMinimum(), Math.min(value, slider.getMaximum() - extent));
						slider.getModel().setRangeProperties(lower, extent, slider.getMinimum(), slider.getMaximum(),
								true);
						break;
				}
				calculateThumbLocation();
				slider.repaint();
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				if (dragging != NONE)
				{
					dragging = NONE;
					slider.setValueIsAdjusting(false);
				}
				slider.repaint();
			}

			@Override
			public boolean shouldScroll(int direction)
			{
				return false;
			}
		}
	}
}
