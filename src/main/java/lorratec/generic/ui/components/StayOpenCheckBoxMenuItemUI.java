package lorratec.generic.ui.components;

import javax.swing.MenuSelectionManager;
import javax.swing.plaf.basic.BasicCheckBoxMenuItemUI;

/**
 * Permet à un menu de ne pas se refermer lorsqu'on change l'état du bouton.
 *
 */
public class StayOpenCheckBoxMenuItemUI extends BasicCheckBoxMenuItemUI {

	/**
	 * Permet to keep menu open after changing the state of the checkbox.
	 */
	@Override
	protected void doClick(MenuSelectionManager msm) {
		// Clicking the item directly, without clearing the selection path through the manager,
		// toggles the checkbox while the popup stays open.
		menuItem.doClick(0);
	}

}
