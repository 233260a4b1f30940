package com.lorratec.gui;

import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;

/**
 * A button group in which at most one button is selected, and in which selecting the selected
 * button again unselects it, so that the group can go back to no selection.
 */
public class NoneSelectedButtonGroup extends ButtonGroup {
	private static final long serialVersionUID = 1L;

	@Override
	public void setSelected(ButtonModel model, boolean selected) {
		// ButtonGroup itself ignores a request to unselect. Here it clears the whole group,
		// whichever model asked, so clicking the selected button again leaves nothing selected.
		if (selected) {
			super.setSelected(model, true);
		} else {
			clearSelection();
		}
	}
}
