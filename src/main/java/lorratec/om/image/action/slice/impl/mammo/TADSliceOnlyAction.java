/*
 * TAD action for code 0, labelled Current Slice; only its global form gets the Shift+L shortcut.
 */
package lorratec.om.image.action.slice.impl.mammo;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;

public class TADSliceOnlyAction extends TADAction {
	public static final String ID = "TADSliceOnly";
	
    public TADSliceOnlyAction(ImageSliceViewer iw, boolean global) {
        super(iw, 0, ID, "Current Slice", global);
        if(global) {
        	setDefaultAccelerator(KeyStroke.getKeyStroke('L', ActionEvent.SHIFT_MASK));
        }
    }
}
