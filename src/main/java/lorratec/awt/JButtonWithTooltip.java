/*
 * Button whose tooltip copies its text at construction and on each setText, and is placed at the
 * button's lower left corner.
 */
package lorratec.awt;

import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JToolTip;

public class JButtonWithTooltip extends JButton {

	public JButtonWithTooltip(String text) {
		super(text);
		setToolTipText(text);
	}

	@Override
	public JToolTip createToolTip() {
		return super.createToolTip();
	}

	@Override
	public Point getToolTipLocation(MouseEvent e) {
		Insets ins = getMargin();
		// With an icon the tooltip sits inside the bottom edge, offset by margin plus border
		// insets; otherwise it goes just below the button.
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
