package lorratec.awt;

import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button showing only its icon: no border, no background, a hand cursor.
 */
public class UndecoratedButton extends JButton
{

	/**
	 * @param icon the icon of the button
	 */
	public UndecoratedButton(Icon icon)
	{
		super(icon);
		setBorderPainted(false);
		// Without fill and opacity, the parent's background shows around the icon.
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		// A zero margin keeps the button the size of its icon.
		setMargin(new Insets(0, 0, 0, 0));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
