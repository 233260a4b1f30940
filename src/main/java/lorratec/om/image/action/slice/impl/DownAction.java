/*
 * Moves the viewer down one step by calling navigateDown. It is bound to the Down arrow key with
 * no modifiers.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class DownAction extends ImageSliceViewerAction {

	public DownAction(ImageSliceViewer imageWindow) {
		super(imageWindow, "NavigateDown", Language.translate("Down"));
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getImageSliceViewer().navigateDown();
	}
	
	/**
	 * The action is used only from the keyboard and is not offered on toolbars.
	 */
	@Override
	public boolean isToolbarable() {
		return false;
	}	
}
