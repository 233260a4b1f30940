package lorratec.awt.actions;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * A flat button showing only the icon of an action, scaled to a given size; used inside lists and
 * cells where a full toolbar button would be too heavy. A click performs the action.
 */
public class LightActionButton extends JButton implements AbstractActionButton
{
	private final Action action;
	private final Dimension size;
	private boolean configurable = false;

	/**
	 * @param action the action performed on a click
	 * @param size the size of the icon and of the button
	 */
	public LightActionButton(Action action, Dimension size)
	{
		this.action = action;
		this.size = size;
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusable(false);
		setOpaque(false);
		// With no border, fill, focus or margin, only the icon is drawn, and the equal preferred,
		// minimum and maximum sizes keep the button at exactly the icon size.
		setMargin(new Insets(0, 0, 0, 0));
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		setToolTipText(action.getTooltip());
		refreshIcon();
		addActionListener(action);
		// Reads the same two flags as isActionEnabled, once, at construction; the button follows
		// later changes only when something sets its enabled state again.
		setEnabled(action.isValid() && action.isActionEnabled());
	}

	/**
	 * @return whether the action can be performed now
	 */
	public boolean isActionEnabled()
	{
		return action.isValid() && action.isActionEnabled();
	}

	@Override
	public boolean isConfigurable()
	{
		return configurable;
	}

	@Override
	public void setConfigurable(boolean configurable)
	{
		this.configurable = configurable;
	}

	@Override
	public Action getTheAction()
	{
		return action;
	}

	/**
	 * Shows the icon of the action at the button size, and its disabled look.
	 */
	@Override
	public void refreshIcon()
	{
		Icon icon = action.getIcon();
		// Only an ImageIcon can be rescaled; any other icon is shown at its own size and keeps the
		// default disabled look.
		if (icon instanceof ImageIcon)
		{
			// Scales from the action's icon on every refresh, so a changed action icon is picked
			// up at the button size.
			ImageIcon scaled = new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(size.width, size.height,
					Image.SCALE_SMOOTH));
			setIcon(scaled);
			setDisabledIcon(DisabledIconEffectFilter.getDisabledIcon(scaled));
		}
		else
		{
			setIcon(icon);
		}
	}
}
