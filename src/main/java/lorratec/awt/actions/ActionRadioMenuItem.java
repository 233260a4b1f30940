/*
 * Radio menu item built from a ToggleAction's name, accelerator and shared button model, so
 * selection follows that model.
 */
package lorratec.awt.actions;

import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
class ActionRadioMenuItem extends JRadioButtonMenuItem {

	/**
	 * Constructor
	 * @param theToggleAction
	 */
	public ActionRadioMenuItem(final ToggleAction theToggleAction) {
		super(theToggleAction.getName());
		KeyStroke key = theToggleAction.getAccelerator();
		if (key != null) {
			setAccelerator(key);
		}
		setModel(theToggleAction.getButtonModel());
	}
}
