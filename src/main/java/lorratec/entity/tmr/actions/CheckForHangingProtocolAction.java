package lorratec.entity.tmr.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.awt.ViewerManager;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.protocolingpresetsgroup.ProtocolingPresetsGroupManager;
import lorratec.util.Language;

class CheckForHangingProtocolAction extends BorneGUIAction {
	/**
	 * Constructor
	 */
	CheckForHangingProtocolAction(BorneGUI bg) {
		super(	bg, 
				"hangingprotocol",  //$NON-NLS-1$
				Language.translate("Open with Hanging Protocol"), //$NON-NLS-1$
				Language.translate("Hanging Pr."), //$NON-NLS-1$
				"hanging-protocol_32.png");  //$NON-NLS-1$
		// Uses the platform menu shortcut key plus H.
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H,  Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	}
	
	

	/**
	 * Open the selected documents with the hanging protocol
	 */
	public void actionPerformed(ActionEvent event) {
		//Ask to close all document before opening new document
		if(ViewerManager.closeAllDocuments()) {
			getBrowser().openWithHangingProtocol();
		}
	}



	/**
	 * {@inheritDoc} 
	 * Activate this action only if some elements are selected.
	 */
	public boolean isActionEnabled() {
		//Check if no documents are selected
		if (getBrowser().getSelectedBrowserElements().isEmpty())
			return false;
		//Verify if hangingprotocol is useable (Is a list of preset available) or if there is any protocoling presets
		return (HangingProtocolManager.getInstance().getNumberOfPreset()>0 || !ProtocolingPresetsGroupManager.getInstance().isEmpty());
	}

	/**
	 * {@inheritDoc} 
	 */
	public boolean isValid() {
		// Available only on the TmrHE variant.
		return tmr.isTmrHE();
	}
}
