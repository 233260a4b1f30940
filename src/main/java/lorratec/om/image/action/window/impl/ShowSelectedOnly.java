/*
 * Toggle, bound to F8 with no modifiers, that limits the window to its selected images; its value
 * is read from ImageWindowParam but written through the window's setSelectedOnly.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Display only the selected images.
 * 
 * @see ImageWindow#setSelectedOnly(boolean)
 */
public class ShowSelectedOnly extends ImageWindowToggleAction {

	public ShowSelectedOnly(ImageWindow iw) {
		super(iw, "ShowSelectedOnly", Language.translate("Selected Only"));
		KeyStroke selected = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
		setDefaultAccelerator(selected);
	}

	@Override
	public boolean getValue() {
		return getImageWindow().getImageWindowParam().isSelectedOnly();
	}

	@Override
	public void setValue(boolean newValue) {
		// Writes go through the window rather than straight to the parameter object that getValue
		// reads.
		getImageWindow().setSelectedOnly(newValue);
	}

	@Override
	public boolean isValid() {
		// Offered only where images can be selected, and not in ortho windows.
		return !getImageWindow().isOrthoWindow()
				&& getImageSliceViewer().isImageSelectionAllowed();
	}

	@Override
	public boolean isToolbarable() {
		// Returning false keeps this toggle off the toolbar.
		return false;
	}
}
