/*
 * Opens the ClutChooser dialog for the viewer to pick a color look-up table. It is bound to F2, is
 * not offered on toolbars, and is unavailable in the Lite edition.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ClutChooser;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class EditColorLookupAction extends ImageSliceViewerAction {

	/**
	 * Constructor
	 * 
	 * @param iw
	 */
	public EditColorLookupAction(ImageSliceViewer iw) {
		super(iw, "EditColorLookup", Language.translate("Color Look-Up Table"), "clut.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
	}

	/* (non-Javadoc)
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		ClutChooser clutChooser = new ClutChooser(getImageSliceViewer());
		clutChooser.setVisible(true);
	}
	@Override
	public boolean isValid() {
		// Valid in every edition except Lite.
		return ! tmr.isTmrLite();
	}

	@Override
	public boolean isToolbarable() {
		return false;
	}	
}
