/*
 * Opens a forward dialog aimed at TM-Community and pre-filled with the browser's selected
 * documents. isValid requires a non-standalone installation and at least a sender role, read from
 * the permissions property. isActionEnabled additionally requires a network document to be
 * selected.
 */
package lorratec.entity.tmr.actions.community;

import java.awt.event.ActionEvent;

import lorratec.awt.forward.ForwardDialog;
import lorratec.awt.forward.ForwardToCommunityDialog;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.actions.BorneGUIAction;
import lorratec.entity.tmr.actions.community.enums.CommunityRole;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class CommunityAction extends BorneGUIAction {

	public static final String ID = "CommunityAction";
	/**
	 * Property key that holds the user's community role string; CommunityActionGroup and
	 * CommunityReconcileAction read the same key.
	 */
	public static final String TM_COMMUNITY_PERMISSIONS_PROPERTY = "tm.community.permissions";

	public CommunityAction(BorneGUI browser) {
		super(browser, ID, Language.translate("TM-Community"), "publish_32.png");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ForwardDialog fd = new ForwardToCommunityDialog(getBrowser().getDMManager(), getBrowser());
		// The headers are set before the dialog is shown, so it opens with the current selection.
		fd.setHeaders(getBrowser().getSelectedDocMMs());
		fd.setVisible(true);
	}

	@Override
	public boolean isValid() {
		// When the property is unset, the NONE role's string is used as the role.
		String role = thisLorratecApplication.getProperties(TM_COMMUNITY_PERMISSIONS_PROPERTY, CommunityRole.NONE.getRole());
		return !tmr.isStandAlone() && CommunityRole.hasAtLeastSenderRole(role);
	}
	
	@Override
	public boolean isActionEnabled() {
		return isNetworkDocumentSelected();
	}
}
