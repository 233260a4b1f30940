/*
 * Re-runs the browser's header search and is bound to F5. It is hidden from GP and standalone
 * setups and follows the EPR-only properties.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.SearchModel;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

/*
 * Action pour rafraichir
 */
public class RefreshAction extends BorneGUIAction {
    public RefreshAction(BorneGUI bg) {
		super(bg, "refresh", Language.translate("Refresh Search"), Language.translate("Refresh"), "refresh_32.png" );
		setTooltip(Language.translate("Refresh the list"));
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
	}
    
    @Override
	public void actionPerformed(ActionEvent e) {
        getBrowser().searchHeaders();
	}

	@Override
	public boolean isValid () {
	    // Never valid when tmr.isTmrGP() or tmr.isStandAlone() holds.
	    if (tmr.isTmrGP() || tmr.isStandAlone()) {
	        return false;
	    }
	    // Otherwise valid unless EPROnly is true, and EPRSearchGUIallowed=true overrides EPROnly.
	    return !thisLorratecApplication.getBooleanProperty("EPROnly", false) || thisLorratecApplication.getBooleanProperty("EPRSearchGUIallowed", false);
	}

	@Override
    public boolean isActionEnabled() {
	    boolean ret =  true;
	    // Before any search the model is null and refresh stays enabled. After a search, the last
	    // model's isRefreshAuthorized decides.
	    SearchModel smodel = browser.getLastSearchModel();
	    if (smodel!=null) {
	        ret = smodel.isRefreshAuthorized();
	    }
	    return ret;
    }
}
