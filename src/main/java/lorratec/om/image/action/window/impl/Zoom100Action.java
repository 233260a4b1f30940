/*
 * Resets the image window to 100% zoom, with a default shortcut that depends on the configured
 * mammo keypad driver.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class Zoom100Action extends ImageWindowAction {
	
	public static final String ZOOM100 = "Zoom100";

	public Zoom100Action(ImageWindow iw) {
		super(iw, ZOOM100, Language.translate("Zoom 100%"), "zoom100_32.png");
		// The property may be absent. "macroworks2".equalsIgnoreCase(null) is false, so a missing
		// value falls through to the keypad divide key. Only "macroworks2", in any letter case,
		// selects K.
		final String mammoDrivers = thisLorratecApplication.getProperties("mammoKeypadDriver");
		if (!"macroworks2".equalsIgnoreCase(mammoDrivers)) {
			this.setDefaultAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_DIVIDE,0) );
		} else {
			this.setDefaultAccelerator( KeyStroke.getKeyStroke(KeyEvent.VK_K,0) );
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		getImageWindow().doZoom100();
	}
	
}
