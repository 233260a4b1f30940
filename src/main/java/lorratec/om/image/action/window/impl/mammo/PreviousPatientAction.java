/*
 * Mammo-mode action that makes the image window show the previous patient. It is bound to the menu
 * shortcut key plus Shift and the numeric keypad minus.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.Language;

public class PreviousPatientAction extends ImageWindowAction {

	public PreviousPatientAction(ImageWindow iw) {
		super(iw, "PreviousPatient", Language.translate("Previous Patient"), "previous-patient_32.png");
		// Adding Shift separates this binding from the previous-study action, which uses the same
		// keypad minus with only the menu shortcut modifier.
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));

	}

	public void actionPerformed(ActionEvent arg0) {
		getImageWindow().displayPreviousPatient();
	}

	@Override
	public boolean isValid() {
		// The null check on the window parameters comes first, so getMode is never called on a
		// missing parameter object.
		return getImageSliceViewer().getImageWindowParam() != null && getImageSliceViewer().getImageWindowParam().getMode() == ViewerMode.MAMMO;
	}
}
