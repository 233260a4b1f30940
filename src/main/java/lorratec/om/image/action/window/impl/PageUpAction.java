/*
 * Keyboard-only action that moves the image window one page up when Page Up is pressed with no
 * modifier, by forwarding to the window's navigatePageUp.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class PageUpAction extends ImageWindowAction {

	public PageUpAction(ImageWindow imageWindow) {
		super(imageWindow, "PageUp", Language.translate("Page Up"));
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0));
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getImageWindow().navigatePageUp();
	}
	
	@Override
	public boolean isToolbarable() {
		// Returning false keeps this action off the toolbar, so it is reached through its
		// accelerator.
		return false;
	}
}
