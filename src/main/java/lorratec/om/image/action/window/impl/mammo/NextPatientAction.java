/*
 * Shows the next patient in the image window, valid only in mammo viewer mode. The shortcut uses
 * Shift plus the platform menu key, with the key chosen by the mammo keypad driver property.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.Language;

public class NextPatientAction extends ImageWindowAction {

	public NextPatientAction(final ImageWindow iw) {
		super(iw, "NextPatient", Language.translate("Next Patient"), "next-patient_32.png");
		// A missing property makes the comparison false, which selects the keypad plus key. Only
		// "macroworks2", in any letter case, selects K.
		final String mammoDrivers = thisLorratecApplication.getProperties("mammoKeypadDriver");
		if (!"macroworks2".equalsIgnoreCase(mammoDrivers)) {
			// getMenuShortcutKeyMask gives Ctrl on most platforms and Command on macOS. The
			// binding is Shift plus that modifier plus the key.
			this.setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, KeyEvent.SHIFT_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		} else {
			this.setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_K, KeyEvent.SHIFT_MASK | Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}
	}

	public void actionPerformed(final ActionEvent e) {
		getImageWindow().displayNextPatient();
	}

	@Override
	public boolean isValid() {
		// The parameters are null-checked first, so a viewer without them is invalid.
		return getImageSliceViewer().getImageWindowParam() != null && getImageSliceViewer().getImageWindowParam().getMode() == ViewerMode.MAMMO;
	}

}
