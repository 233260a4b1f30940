/*
 * Burns the selected documents on the local machine through the browser; the action shows only on
 * the HE edition and is enabled whenever something is selected.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.util.Language;

/**
 * Implementation of burning the document on CDROM using the default way.
 */
public class BurnCDAction extends BorneGUIAction {
	public BurnCDAction(BorneGUI bg) {
		super(bg, "BurnCD", Language.translate("Burn document(s) on this computer")+" ...", 
				Language.translate("Burn"), "burn_device.png");
	}

	public void actionPerformed(ActionEvent event) {
		// recordAction runs before the VIP access check, so the action is recorded even when
		// access is refused and nothing is burned.
		recordAction(null);
		if (BorneGUIActions.checkVipAccess(getBrowser()) )
			getBrowser().doDocumentBurnCD();
	}

	
	
	public boolean isValid() {
		return tmr.isTmrHE();
	}



	public boolean isActionEnabled() {
		return (!getBrowser().getSelectedBrowserElements().isEmpty());
	}
}
