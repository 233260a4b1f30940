/*
 * Mammo-mode action that makes the image window show the previous study. It is bound to the menu
 * shortcut key plus keypad minus.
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

public class PreviousStudyAction extends ImageWindowAction {

	public PreviousStudyAction(ImageWindow iw) {
		super(iw, "PreviousStudy", Language.translate("Previous Study"), "previous-study_32.png");
		// Keypad minus alone shrinks the matrix, and adding Shift moves to the previous patient,
		// so the modifiers decide which of these three actions runs.
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

	}

	public void actionPerformed(ActionEvent arg0) {
		getImageWindow().displayPreviousStudy();
	}

	@Override
	public boolean isValid() {
		return getImageSliceViewer().getImageWindowParam() != null && getImageSliceViewer().getImageWindowParam().getMode() == ViewerMode.MAMMO;
	}
}
