package lorratec.awt.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

import lorratec.awt.ImageIconManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

/**
 * An action holding an on/off state, shown as a toggle button in toolbars and as a check box item
 * in menus. Subclasses tell the state through {@link #getValue()} and change it in
 * {@link #setValue(boolean)}; the shared button model follows the state through
 * {@link #onValueChanged()}.<br>
 * The selected look can be configured in the application properties: <i>&lt;id&gt;SelectedIcon</i>,
 * <i>&lt;id&gt;SelectedText</i> and <i>&lt;id&gt;SelectedTooltip</i>.
 */
public abstract class ToggleAction extends Action
{

	/** The icon shown while the action is on, loaded on first need. */
	private Icon selectedIcon;

	public ToggleAction()
	{
		super();
	}

	public ToggleAction(String id)
	{
		super(id);
	}

	public ToggleAction(String id, String name)
	{
		super(id, name);
	}

	public ToggleAction(String id, String name, String iconFile)
	{
		super(id, name, iconFile);
	}

	public ToggleAction(ActionIdentity identity)
	{
		super(identity);
	}

	/**
	 * @return the current state of the action
	 */
	public abstract boolean getValue();

	/**
	 * Changes the state of the action.
	 *
	 * @param newValue the new state
	 */
	public abstract void setValue(boolean newValue);

	/**
	 * A click on a button or menu item has already flipped the selection of the shared model: the
	 * action takes that state. Any other trigger (a keyboard shortcut, ...) switches the value. The
	 * model is then brought back to the state the action really has (a subclass may refuse the
	 * change).
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		boolean fromModel = e != null && e.getSource() == getButtonModel();
		setValue(fromModel ? getButtonModel().isSelected() : !getValue());
		onValueChanged();
	}

	/**
	 * Brings the selection of the shared button model to the value of {@link #getValue()}, so that
	 * every button and menu item showing this action follows a change made elsewhere.
	 */
	public void onValueChanged()
	{
		boolean value = getValue();
		ButtonModel model = getButtonModel();
		if (model.isSelected() != value)
		{
			model.setSelected(value);
		}
	}

	/**
	 * A toggle model, listened to by this action.
	 */
	@Override
	protected ButtonModel buttonModelFactory()
	{
		ButtonModel model = new JToggleButton.ToggleButtonModel();
		model.addActionListener(this);
		return model;
	}

	/**
	 * @return a toggle button showing this action, or null if invalid or not "toolbarable"
	 */
	@Override
	public AbstractButton getToolbarButton()
	{
		if (isValid() && isToolbarable())
		{
			setIcon();
			onValueChanged();
			ActionToggleButton b = new ActionToggleButton(this);
			b.setText(getToolbarButtonName());
			b.setToolTipText(getLongName());
			return b;
		}
		else
		{
			return null;
		}
	}

	/**
	 * @return a check box menu item showing this action, or null if invalid
	 */
	@Override
	public JMenuItem getMenuItem()
	{
		if (isValid())
		{
			onValueChanged();
			return new ActionToggleMenuItem(this);
		}
		else
		{
			return null;
		}
	}

	/**
	 * @return the icon file shown while the action is on, null if none is configured
	 */
	public String getSelectedIconFile()
	{
		return getConfigured("SelectedIcon");
	}

	/**
	 * @return the icon shown while the action is on, or the plain icon if none is configured
	 */
	public Icon getSelectedIcon()
	{
		if (selectedIcon == null)
		{
			String file = getSelectedIconFile();
			if (file != null)
			{
				selectedIcon = ImageIconManager.getInstance().retrieveDefaultIcon(file);
			}
		}
		return selectedIcon != null ? selectedIcon : getIcon();
	}

	/**
	 * @return the name shown while the action is on, null if none is configured
	 */
	public String getSelectedText()
	{
		String text = getConfigured("SelectedText");
		return text == null ? null : Language.translate(text);
	}

	/**
	 * @return the tooltip shown while the action is on, the plain tooltip if none is configured
	 */
	public String getSelectedTooltip()
	{
		String text = getConfigured("SelectedTooltip");
		return text == null ? getTooltip() : Language.translate(text);
	}

	/**
	 * @param suffix the suffix added to the action id to make the property name
	 * @return the property value, null when the property is not set
	 */
	private String getConfigured(String suffix)
	{
		String value = thisLorratecApplication.getProperties(getId() + suffix);
		return value == null || value.isEmpty() ? null : value;
	}
}
