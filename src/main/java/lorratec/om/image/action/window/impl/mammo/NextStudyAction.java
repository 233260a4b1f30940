/*
 * Shows the next study in the image window, valid only in mammo viewer mode, with the platform
 * menu key plus keypad plus as its shortcut.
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

public class NextStudyAction extends ImageWindowAction {

    public NextStudyAction(final ImageWindow iw) {
        super(iw, "NextStudy", Language.translate("Next Study"), "next-study_32.png");
        // Adding Shift to this same key gives NextPatientAction's default, so the two bindings
        // differ only by Shift.
        this.setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    public void actionPerformed(final ActionEvent e) {
        getImageWindow().displayNextStudy();
    }

    @Override
    public boolean isValid() {
        // Same check as the other mammo navigation actions. Missing viewer parameters make the
        // action invalid.
        return getImageSliceViewer().getImageWindowParam() != null && getImageSliceViewer().getImageWindowParam().getMode() == ViewerMode.MAMMO;
    }

}
