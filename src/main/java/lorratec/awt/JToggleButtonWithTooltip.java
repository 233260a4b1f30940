/*
 * Toggle button whose tooltip copies its text when it is built with text and on each setText, and
 * is placed at its lower left corner like the plain tooltip button.
 */
package lorratec.awt;

import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.JToolTip;

public class JToggleButtonWithTooltip extends JToggleButton {

	public JToggleButtonWithTooltip() {
	}

	/**
	 * Icon-only construction sets no tooltip until setText is called.
	 */
	public JToggleButtonWithTooltip(Icon icon) {
		super(icon);
	}

	public JToggleButtonWithTooltip(String text) {
		super(text);
		setToolTipText(text);

	}

	public JToggleButtonWithTooltip(String text, Icon icon) {
		super(text, icon);
		setToolTipText(text);
	}

	@Override
	public JToolTip createToolTip() {
		return super.createToolTip();
	}

	@Override
	public Point getToolTipLocation(MouseEvent e) {
		Insets ins = getMargin();
		// With an icon the point is inside the bottom edge, offset by margin plus border insets.
		if (getIcon() != null) {
			Insets ins2 = getBorder().getBorderInsets(this);
			return new Point(ins2.left + ins.left, getHeight() - ins.bottom - ins2.bottom);
		}
		return new Point(ins.left, getHeight());
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		setToolTipText(text);
	}
}
