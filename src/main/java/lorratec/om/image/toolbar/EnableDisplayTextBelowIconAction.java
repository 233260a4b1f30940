/*
 * Toggles whether toolbar buttons show their text below the icon, keeping the setting in
 * SingleToolbarManager and warning with a dialog that it applies when the viewers are reopened.
 */
package lorratec.om.image.toolbar;

import lorratec.awt.actions.ToggleAction;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class EnableDisplayTextBelowIconAction extends ToggleAction {

	public EnableDisplayTextBelowIconAction() {
		super("EnableDisplayTextBelowIconAction",Language.translate("Display text below the buttons"));	//NOCHK
	}

	@Override
	public boolean getValue() {
		return SingleToolbarManager.getInstance().getSingleToolbarNextApplicableTextDisplay();
	}

	@Override
	public void setValue(boolean yesno) {
		// Only a real change is stored and announced; setting the value already pending shows no
		// dialog.
		if(yesno != SingleToolbarManager.getInstance().getSingleToolbarNextApplicableTextDisplay()) {
			SingleToolbarManager.getInstance().setSingleToolbarTextDisplay(yesno);
			String title		= Language.translate("Information");				//NOCHK
			String text			= Language.translate("Your change will be take into account at the reopening of the viewers");			//NOCHK
			String button   = Language.translate("Close");									//NOCHK
			LorratecDialog.dialog(title, text, button, null, null, LorratecDialog.ICON_INFORMATION);
		}
	}
}	//EnableDisplayTextBelowIconAction
