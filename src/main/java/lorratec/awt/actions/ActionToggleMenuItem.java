package lorratec.awt.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

public class ActionToggleMenuItem extends JCheckBoxMenuItem implements ActionComponent {

	private final ToggleAction action;

	/**
	 * Constructor
	 * 
	 * @param theToggleAction
	 */
	public ActionToggleMenuItem(final ToggleAction theToggleAction) {
		super(theToggleAction.getName());
		action = theToggleAction;
		KeyStroke key = theToggleAction.getAccelerator();
		if (key != null) {
			setAccelerator(key);
		}
		setModel(theToggleAction.getButtonModel());
		// Catches state changes made through other components sharing this model, such as a
		// toolbar button.
		getModel().addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				updateMenuText(theToggleAction);
			}
		});

		// handle the case in which the user simply clicks the menu item
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				updateMenuText(theToggleAction);
			}
		});

		// Sets the initial text from the action's current value.
		updateMenuText(theToggleAction);
	}

	/**
	 * Update the Menu text on action event.
	 */
	protected void updateMenuText(final ToggleAction actionToUpdate) {
		final boolean status = actionToUpdate.getValue();
		// The text changes only when the action defines a selected text; otherwise the name set by
		// the constructor stays.
		if (status) {
			if (actionToUpdate.getSelectedText() != null) {
				setText(actionToUpdate.getSelectedText());
			}
		} else {
			if (actionToUpdate.getSelectedText() != null) {
				setText(actionToUpdate.getName());
			}
		}
	}

	/**
	 * Get the Action attached to this menu item
	 * 
	 * @return
	 */
	@Override
	public Action getTheAction() {
		return action;
	}
}
