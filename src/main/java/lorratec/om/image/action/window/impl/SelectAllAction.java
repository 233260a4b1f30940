/*
 * Selects every image of the window by passing its full image list to selectAll, bound to the
 * platform menu-shortcut key plus A.
 */
package lorratec.om.image.action.window.impl;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Select all the images
 */
public class SelectAllAction extends ImageWindowAction {

	public SelectAllAction(ImageWindow iw) {
		super(iw, "SelectAll", Language.translate("Select all"),
				"select-all_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit
				.getDefaultToolkit().getMenuShortcutKeyMask()));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The true flag is passed straight to selectAll; its meaning is defined there.
		getImageWindow().selectAll(getImageWindow().getDicomImages(), true);
	}

	@Override
	public boolean isValid() {
		// Hidden in viewers that do not allow image selection, in addition to the base class
		// checks.
		return super.isValid()
				&& getImageSliceViewer().isImageSelectionAllowed();
	}
}
