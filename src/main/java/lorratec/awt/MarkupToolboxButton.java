/*
 * An icon-only button for a markup action, sized to a 32-pixel square, borderless and not opaque,
 * with a fixed tooltip.
 */
package lorratec.awt;

import javax.swing.JButton;

import lorratec.awt.actions.Action;

public class MarkupToolboxButton extends JButton {
	
	public static final int ICON_SQUARE_SIDE_LENGTH = 32;
	private static final long serialVersionUID = 4877944021878185367L;

	public MarkupToolboxButton(Action action) {
		super(action);
		
		setIcon(action.getIcon());
		
		setSize(ICON_SQUARE_SIDE_LENGTH, ICON_SQUARE_SIDE_LENGTH);
		// Clearing the text drops any label taken from the action, so only the icon shows.
		setText(null);
		setToolTipText("Annotate");
		setOpaque(false);
		setBorderPainted(false);		
	}

}
