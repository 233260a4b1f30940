/*
 * Opens a new scan-and-import window on each use. The action is valid when tmr.isTmrHE() holds and
 * importPermission is true (default true). It is enabled only when the scanner manager reports a
 * TWAIN source.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.scanner.ScannerManager;
import lorratec.util.scanner.gui.OrderScanningUI;

/*
 * Action pour ouvrir un scanner.
 */
public class OrderScanning extends BorneGUIAction {
    public OrderScanning(BorneGUI bg) {
		super(bg, "orderScanning", Language.translate("Scan and import"), Language.translate("Scan and import"),"import-scanner_32.png");
	}
    
    @Override
	public void actionPerformed(ActionEvent e) {
        OrderScanningUI orderScanningUI = new OrderScanningUI();
        orderScanningUI.setVisible(true);
	}

	@Override
	public boolean isValid() {
	    return tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty("importPermission", true); 
	}

	@Override
	public boolean isActionEnabled() {
	    try {
			// Any Throwable from obtaining the manager or querying it, Errors included, yields
			// false instead of propagating.
			ScannerManager.getInstance();
			return ScannerManager.isTwainSource();
		} catch (Throwable e) {
			return false;
		}		
	}
	
	@Override
    public String getToolbarButtonName() {
        // The toolbar uses the shorter "Scan" label instead of the menu text.
        return Language.translate("Scan");
    }
}
