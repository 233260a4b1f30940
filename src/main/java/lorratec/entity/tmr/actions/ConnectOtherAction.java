/*
 * Menu item that opens the connection dialog through doNetworkOpen; ConnectServerActionGroup adds
 * it last, with a separator above it and the submenu name New...
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.ActionGroupItem;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

public class ConnectOtherAction extends BorneGUIAction implements ActionGroupItem {
	public ConnectOtherAction(BorneGUI bg) {
		super(bg, "ConnectOther", Language.translate("Open connection")+" ...", 
				Language.translate("Connect other"), "connect_32.png");
	}

	public void actionPerformed(ActionEvent event) {
		getBrowser().doNetworkOpen();
	}

	public boolean isValid() {
		if (tmr.isStandAlone())
			return false;
			
		// Hidden in standalone mode, and when EPROnly is set unless EPRSearchGUIallowed is also
		// set; both properties default to false.
		return !thisLorratecApplication.getBooleanProperty("EPROnly", false) || thisLorratecApplication.getBooleanProperty("EPRSearchGUIallowed", false);
	}

	public boolean addSeparatorAfter() {
		return false;
	}

	public boolean addSeparatorBefore() {
		return true;
	}

	public String getSubmenuItemName() {
		return Language.translate("New")+"...";
	}
}
