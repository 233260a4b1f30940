/*
 * Sets the window to use maximal space with its offset at the origin, then asks it to optimize its
 * layout across the screens. It is bound to F11 and kept off the toolbar.
 */
package lorratec.om.image.action.window.impl;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class OptimizeDisplayOnScreenAction
	extends ImageWindowAction
{
	public OptimizeDisplayOnScreenAction(ImageWindow iw) {
		super(iw, "optimizeonscreen", Language.translate("Optimize display on screen") + " ...");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Both parameters are set before the optimize call, so that call runs with maximal space
		// and a zero offset.
		getImageWindow().getImageWindowParam().setMaximalSpaceUse(true);
		// Resets the offset to the point (0, 0).
		getImageWindow().getImageWindowParam().setOffSetWindow(new Point(0, 0));
		getImageWindow().optimizeDisplayOnScreens();
	}

	@Override
	public boolean isToolbarable() {
		// Reachable only through the menu and the F11 shortcut.
		return false;
	}
}
