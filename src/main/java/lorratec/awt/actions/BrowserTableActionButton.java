package lorratec.awt.actions;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * The small button of a {@link BrowserTableAction} in a browser table cell: lit when the state
 * action is enabled, dim otherwise, and performing the action on a click.
 */
public class BrowserTableActionButton extends JButton implements ActionComponent
{
	/** The size of every button of a browser table cell. */
	public static final Dimension BUTTON_SIZE = new Dimension(16, 16);

	private final BrowserTableAction action;

	/**
	 * @param action the action of the button
	 */
	public BrowserTableActionButton(BrowserTableAction action)
	{
		this.action = action;
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusable(false);
		setOpaque(false);
		setMargin(new Insets(0, 0, 0, 0));
		// Preferred, minimum and maximum are all 16x16, so no layout stretches or shrinks the
		// button.
		setPreferredSize(BUTTON_SIZE);
		setMinimumSize(BUTTON_SIZE);
		setMaximumSize(BUTTON_SIZE);
		addActionListener(action);
		updateActionState();
	}

	@Override
	public Action getTheAction()
	{
		return action;
	}

	/**
	 * Brings the icon, tooltip and enabled state to those of the action.
	 */
	public void updateActionState()
	{
		Icon icon = action.getIcon();
		if (icon instanceof ImageIcon)
		{
			// Only an ImageIcon is scaled to 16x16 and dimmed. Other icons are used as they are.
			ImageIcon scaled = new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(BUTTON_SIZE.width,
					BUTTON_SIZE.height, Image.SCALE_SMOOTH));
			// Dimness shows the state, not the enabled flag, since a dim button may still be
			// clickable.
			setIcon(action.isStateEnabled() ? scaled : DisabledIconEffectFilter.getDisabledIcon(scaled));
		}
		else
		{
			setIcon(icon);
		}
		setToolTipText(action.getTooltip());
		setEnabled(action.isActionEnabled());
	}
}
