/*
 * Menu item that takes its label, accelerator and button model from an Action; sharing that model
 * keeps its state in step with other components on the same model, and addNotify re-reads the
 * action's accelerator whenever the item is added to a container.
 */
package lorratec.awt.actions;

import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class ActionMenuItem extends JMenuItem implements ActionComponent {

	private Action action;

	/**
	 * Constructor
	 * 
	 * @param theAction
	 */
	public ActionMenuItem(final Action theAction) {
		super(theAction.getName());

		action = theAction;

		KeyStroke key = theAction.getAccelerator();
		if (key != null) {
			setAccelerator(key);
		}
		setModel(theAction.getButtonModel());
	}

	@Override
	public void addNotify() {
		super.addNotify();
		updateAcceleratorFromAction();
	}

	/**
	 * Get the Action attached to this menu item
	 * 
	 * @return action
	 */
	@Override
	public Action getTheAction() {
		return action;
	}

	/**
	 * update the accelerator
	 */
	private void updateAcceleratorFromAction() {
		KeyStroke acceleratorFromAction = action.getAccelerator();
		// Replaces the accelerator when exactly one side is null or the key codes differ;
		// modifiers are not compared, so Ctrl+S versus Alt+S keeps the current one.
		if (getAccelerator() == null
				&& acceleratorFromAction != null
				|| getAccelerator() != null
				&& acceleratorFromAction == null
				|| getAccelerator() != null
				&& acceleratorFromAction != null
				&& getAccelerator().getKeyCode() != acceleratorFromAction.getKeyCode()) {
			setAccelerator(acceleratorFromAction);
		}
	}
}
