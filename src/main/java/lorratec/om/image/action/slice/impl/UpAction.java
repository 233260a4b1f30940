/*
 * Navigates the viewer up, from the plain Up arrow key or the menu, by delegating entirely to
 * navigateUp. The action never appears on the toolbar.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class UpAction extends ImageSliceViewerAction {

    public UpAction(ImageSliceViewer imageWindow) {
        super(imageWindow, "NavigateUp", Language.translate("Up"));
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0));
    }

    public void actionPerformed(ActionEvent ev) {
        getImageSliceViewer().navigateUp();
    }

    public boolean isToolbarable() {
        return false;
    }
}
