/*
 * Menu item for a single hanging protocol preset: running it passes the preset and the browser's
 * selected documents to HangingProtocolService.openStudy. Its id is built from the preset's name,
 * and its labels and submenu name come from the display name.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.awt.actions.ActionGroupItem;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.Action;
import lorratec.om.hangingprotocol.service.HangingProtocolService;
import lorratec.om.image.Info;
import lorratec.util.Language;

public class OpenWithHangingProtocolAction extends BorneGUIAction implements ActionGroupItem {
    private final HangingProtocolData hp;

    public OpenWithHangingProtocolAction(BorneGUI browser, Info info) {
    	super(browser, "openWithHangingProtocol" + info.getName(), Language.translateMessage("Open with {0}", info.getDisplayName()), info.getDisplayName(), "hanging-protocol_32.png");
        // The Info is cast to HangingProtocolData, so any other Info type fails here with a
        // ClassCastException.
        hp = (HangingProtocolData) info;
    }
    
    @Override
	public void actionPerformed(ActionEvent e) {
		HangingProtocolService.openStudy(hp, getBrowser().getSelectedDocMMs());
	}

	@Override
    public String getSubmenuItemName() {
        return hp.getDisplayName();
    }

    @Override
    public boolean addSeparatorBefore() {
        return false;
    }

    @Override
    public boolean addSeparatorAfter() {
        return false;
    }
     
    @Override
	public boolean isActionEnabled() {
    	if (getBrowser().getSelectedBrowserElements().isEmpty()) {
    		return false;
		}
    	
    	// One-click compare presets stay enabled only when the selection covers at most one
    	// patient and at most one study identifier. For example, two selected patients give size
    	// 2, so the action is disabled.
    	if (hp.getAction() == Action.ONE_CLICK_COMPARE) {
    		return getBrowser().getSelectedPatients().size() <= 1 && getBrowser().getSelectedStudyIdentifiers().size() <= 1;
    	}
    	
    	return true;
	}

    @Override
    public boolean isValid() {
    	boolean hpIsValid = true;
    	
    	// Valid only if every action the preset would perform is itself valid, and the loop stops
    	// at the first invalid one. A preset with no actions to perform counts as valid.
    	if (hp.hasActionsToPerform()) {
    		for (lorratec.awt.actions.Action action : hp.getActionsToPerform()) {
    			if (!action.isValid()) {
    				hpIsValid = false;
    				break;
    			}
    		}
    	}
    	
        return tmr.isTmrHE() && hpIsValid;
    }
}
