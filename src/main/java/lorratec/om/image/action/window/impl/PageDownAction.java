/*
 * Keyboard-only action that moves the image window one page down when Page Down is pressed with no
 * modifier, by forwarding to the window's navigatePageDown.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class PageDownAction extends ImageWindowAction {

	public PageDownAction(ImageWindow imageWindow) {
		super(imageWindow, "PageDown", Language.translate("Page Down"));
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0));
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getImageWindow().navigatePageDown();
	}
	
	@Override
	public boolean isToolbarable() {
		// Returning false keeps this action off the toolbar, so it is reached through its
		// accelerator.
		return false;
	}
}
