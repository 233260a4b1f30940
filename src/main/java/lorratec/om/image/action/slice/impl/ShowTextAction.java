/*
 * Steps the on-screen text level up by one each time it is triggered, from the menu or by the bare
 * F3 key. It is a plain action rather than a toggle, so it has no selected state, and it stays off
 * the toolbar.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class ShowTextAction extends ImageSliceViewerAction {

    public ShowTextAction(ImageSliceViewer imageSliceViewer) {
        super(imageSliceViewer, "ShowText", Language.translate("Text On Screen"));
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
    }

    public void actionPerformed(ActionEvent ev) {
        getImageSliceViewer().incrementDisplayTextLevel();
    }

    public boolean isToolbarable() {
        return false;
    }
}
