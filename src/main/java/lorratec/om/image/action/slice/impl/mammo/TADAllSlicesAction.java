/*
 * TAD action for code 2, labelled All Slices; only its global form gets the Alt+Shift+L shortcut.
 */
package lorratec.om.image.action.slice.impl.mammo;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;

public class TADAllSlicesAction extends TADAction {
    public static final String ID = "TADAllSlices";

    public TADAllSlicesAction(ImageSliceViewer iw, boolean global) {
        super(iw, 2, ID, "All Slices", global);
        if (global) {
            setDefaultAccelerator(KeyStroke.getKeyStroke('L', (ActionEvent.ALT_MASK | ActionEvent.SHIFT_MASK)));
        }
    }
}
