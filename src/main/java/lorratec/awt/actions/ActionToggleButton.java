package lorratec.awt.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

import lorratec.awt.JToggleButtonWithTooltip;

/**
 * An 'enhanced' JToggleButtonWithTooltip, used for the toolbar
 * 
 */
@SuppressWarnings("serial")
public class ActionToggleButton extends JToggleButtonWithTooltip implements AbstractActionButton, PropertyChangeListener {

	private ToggleAction action;
	private final ToggleAction attachedAction;
	private boolean isConfigurable = true;

	/**
	 * Constructor
	 * 
	 * @param theToggleAction
	 */
	public ActionToggleButton(final ToggleAction theToggleAction) {
		super(theToggleAction.getName());

		final Icon icon = theToggleAction.getIcon();
		if (icon != null) {
			setIcon(icon);
		}
		action = theToggleAction;
		attachedAction = theToggleAction;
		// Registered so that a "SmallIcon" property change on the action replaces this button's
		// icon.
		if (action != null) {
			action.addPropertyChangeListener(this);
		}
		setModel(theToggleAction.getButtonModel());

		// get notified of button model item state changes
		theToggleAction.getButtonModel().addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				updateButtonLayout();
			}
		});

		// handle the case in which the user simply clicks the button
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				updateButtonLayout();
			}
		});
		// Sets the initial icon, text and tooltip to match the action's current value.
		updateButtonLayout();
	}

	@Override
	public void addNotify() {
		action = attachedAction;
		super.addNotify();
		ActionsToolbar.changeSwingProperties(this, false);
	}

	/**
	 * Update the button icon, text and tooltip on action event.
	 */
	protected void updateButtonLayout() {
		if (action != null) {
			boolean status = action.getValue();
			if (status) {
				// The selected icon file being non-null is the signal that the icon swaps by
				// state; otherwise the icon is left alone, as are text and tooltip when their
				// selected values are null.
				if (action.getSelectedIconFile() != null) {
					setIcon(action.getSelectedIcon());
				}

				if (action.getSelectedText() != null) {
					setText(action.getSelectedText());
				}

				if (action.getSelectedTooltip() != null) {
					setToolTipText(action.getSelectedTooltip());
				}
			} else {
				if (action.getSelectedIconFile() != null) {
					setIcon(action.getIcon());
				}
				if (action.getSelectedText() != null) {
					setText(action.getName());
				}
				if (action.getSelectedTooltip() != null) {
					setToolTipText(action.getTooltip());
				}
			}
		}
	}

	@Override
	public String getToolTipText() {
		// The action's tooltip takes priority over one set by setToolTipText, so the selected
		// tooltip set in updateButtonLayout is not what this getter returns.
		if (action != null) {
			return action.getTooltip();
		} else {
			return super.getToolTipText();
		}
	}

	@Override
	public boolean isFocusTraversable() {
		return false;
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// clear the active action reference while the button is not displayed;
		// addNotify restores it when the button is added again.
		action = null;
	}

	@Override
	public boolean isConfigurable() {
		return isConfigurable;
	}

	@Override
	public void setConfigurable(final boolean isConfigurableToSet) {
		isConfigurable = isConfigurableToSet;
	}

	/**
	 * Get the Action attached to this button
	 * 
	 * @return
	 */
	@Override
	public Action getTheAction() {
		return action;
	}

	/**
	 * @see lorratec.awt.actions.AbstractActionButton#refreshIcon()
	 */
	@Override
	public void refreshIcon() {
		if (action != null) {
			setIcon(action.getIcon());
		}
	}

	/**
     * Updates the icon on change of the small icon value.
     * 
     * @param evt
     *            defining the property change
     */
	@Override
    public void propertyChange(final PropertyChangeEvent evt) {
        // Only the "SmallIcon" property is handled; other property changes are ignored.
        if (evt.getPropertyName().equals("SmallIcon")) {
            setIcon((Icon) evt.getNewValue());
        }
    }
}
