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
	/** The name and tooltip shown while the action is on, when set by {@link #setSelectedLayout} */
	private String selectedText;
	private String selectedTooltip;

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
		// Only an event fired by this action's own model means a click has already flipped the
		// selection; a null event or any other source is treated as a plain toggle.
		boolean fromModel = e != null && e.getSource() == getButtonModel();
		// E.g. a click leaves the model selected, giving setValue(true); a shortcut while
		// getValue() is true gives setValue(false).
		setValue(fromModel ? getButtonModel().isSelected() : !getValue());
		// Resyncs the model after setValue, since a subclass may refuse or alter the change.
		onValueChanged();
	}

	/**
	 * Brings the selection of the shared button model to the value of {@link #getValue()}, so that
	 * every button and menu item showing this action follows a change made elsewhere.
	 */
	public void onValueChanged()
	{
		setSelected(getButtonModel(), getValue());
	}

	/**
	 * Selects or unselects the button model, when it is not already in that state.
	 */
	protected void setSelected(ButtonModel model, boolean selected)
	{
		if (model.isSelected() != selected)
		{
			model.setSelected(selected);
		}
	}

	/**
	 * @return true when this action is one choice among exclusive ones (shown as a radio item in
	 * menus); false here
	 */
	protected boolean isRadio()
	{
		return false;
	}

	/**
	 * A toggle model, listened to by this action.
	 */
	@Override
	protected ButtonModel buttonModelFactory()
	{
		ButtonModel model = new JToggleButton.ToggleButtonModel();
		// The action listens to its own model, so a click on any button or menu item sharing that
		// model arrives here with the model as source, which is what actionPerformed tests for.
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
			// The icon and the model state are set before the button is made, so a new button
			// starts with the current state.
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
			// The model is synced first, so the item opens checked or unchecked as the value is
			// now.
			onValueChanged();
			return isRadio() ? new ActionRadioMenuItem(this) : new ActionToggleMenuItem(this);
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
		// The loaded icon is kept; a later change of the property is not picked up. With no file
		// configured, the property is read again on every call.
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
		// The property prevails over setSelectedLayout; only the property text is translated,
		// since the other is passed in already translated.
		return text == null ? selectedText : Language.translate(text);
	}

	/**
	 * @return the tooltip shown while the action is on, the plain tooltip if none is configured
	 */
	public String getSelectedTooltip()
	{
		String text = getConfigured("SelectedTooltip");
		if (text == null)
		{
			return selectedTooltip != null ? selectedTooltip : getTooltip();
		}
		return Language.translate(text);
	}

	/**
	 * Sets the name and the tooltip shown while the action is on (the application properties
	 * <i>&lt;id&gt;SelectedText</i> and <i>&lt;id&gt;SelectedTooltip</i> still prevail).
	 *
	 * @param text the name shown while on, already translated
	 * @param tooltip the tooltip shown while on, already translated
	 */
	public void setSelectedLayout(String text, String tooltip)
	{
		this.selectedText = text;
		this.selectedTooltip = tooltip;
	}

	/**
	 * @param suffix the suffix added to the action id to make the property name
	 * @return the property value, null when the property is not set
	 */
	private String getConfigured(String suffix)
	{
		String value = thisLorratecApplication.getProperties(getId() + suffix);
		// An empty value counts as unset, so "<id>SelectedText=" falls back like a missing
		// property.
		return value == null || value.isEmpty() ? null : value;
	}
}
