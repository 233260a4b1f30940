/*
 * A label showing a crosshair icon that follows the position passed to setPoint and is hidden when
 * given null. The icon size is read once in the constructor and used to centre the label on the
 * point. The parent is repainted after each change.
 */
package lorratec.interactivity.gui;

import java.awt.Container;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import lorratec.awt.ImageIconManager;

public class InteractiveCursorTrackerComponent extends JLabel implements IInteractiveCursorTracker
{
	public static final ImageIcon	INTERACTIVE_CROSSHAIR	= ImageIconManager.getInstance().retrieveIcon("icons/interactive_crosshair.gif");
	private	int		imageWidth;
	private	int		imageHeight;
	private	Point	point;

	public InteractiveCursorTrackerComponent(Container contentPane)
	{
		super();

		// If the icon did not load, width and height stay 0 and the label keeps its default look.
		if (INTERACTIVE_CROSSHAIR != null)
		{
			imageWidth	= INTERACTIVE_CROSSHAIR.getIconWidth();
			imageHeight	= INTERACTIVE_CROSSHAIR.getIconHeight();

			setVisible(false);
			setBorder(BorderFactory.createEmptyBorder());
			setIcon(INTERACTIVE_CROSSHAIR);
		}
	}

	/**
	 * Positions this component to given point and this component repaints to its parent.
	 * <p>Parameter can be <code>null</code> to hide the cursor tracker.</p>
	 */
	public void setPoint(Point p)
	{
		// Acts only when the point appears, disappears or moves, so a repeated identical point
		// causes no relayout or repaint.
		if ((p != null && point == null) || (p == null && point != null) || (p != null && point != null && (p.x != point.x || p.y != point.y)))
		{
			point = p;
			if (p != null)
			{
				setVisible(true);
				// Centres the icon on the point: a 16x16 icon at (100, 50) gets bounds (92, 42,
				// 16, 16).
				setBounds(point.x-(imageWidth/2), point.y-(imageHeight/2), imageWidth, imageHeight);
			}
			else
				setVisible(false);

			Container parent = getParent();
			if (parent != null)
				parent.repaint();
		}
	}
}
