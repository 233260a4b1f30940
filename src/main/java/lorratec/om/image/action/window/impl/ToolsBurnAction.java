/*
 * Burns the objects on the window into the displayed study by calling doToolsBurnObjects.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Burn the objects in the current displayed study.
 * 
 * @see ImageWindow#doToolsBurnObjects()
 */
public class ToolsBurnAction extends ImageWindowAction {

	public ToolsBurnAction(ImageWindow iw) {
		super(iw, "ToolsBurn", Language.translate("Burn objects in study"),
				"burn_32.png");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getImageWindow().doToolsBurnObjects();
	}

	@Override
	public boolean isValid() {
		// Hidden for tmr.isTmrLite() and for ortho windows.
		return !tmr.isTmrLite() & !getImageWindow().isOrthoWindow();
	}

	@Override
	public boolean isActionEnabled() {
		// Enabled only when the window holds at least one object to burn.
		return getImageWindow().isAtLeastOneObject();
	}

}
