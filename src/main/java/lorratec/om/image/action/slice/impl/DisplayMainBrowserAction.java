/*
 * Brings the main browser back into view from an image viewer. When a MinimizedEntity exists and
 * small EPR windows are enabled, that entity is restored. Otherwise the application's reference
 * frame is restored and raised. The action stays out of toolbars.
 */
package lorratec.om.image.action.slice.impl;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.KeyStroke;

import lorratec.awt.MinimizedEntity;
import lorratec.entity.tmr.TMRCommander;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class DisplayMainBrowserAction extends ImageSliceViewerAction {

	public DisplayMainBrowserAction(ImageSliceViewer iw) {
		super(iw,"DisplayMainBrowser", Language.translate("Display Main Browser"),"display-browser_32.png");
		// The shortcut is Alt+F8 on macOS and plain F12 on every other platform.
		if (thisLorratecApplication.isMacOsX()) {
			setDefaultAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_F8, KeyEvent.ALT_MASK));
		} else {
			setDefaultAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_F12, 0));
		}
	}
	/* (non-Javadoc)
	 * @see lorratec.awt.actions.Action#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent arg0) {
		if (MinimizedEntity.getInstance() != null 
				&& TMRCommander.showSmallEPRWindows()) {
			MinimizedEntity.getInstance().setMinimized(false);
		} 
		else {
			final JFrame referenceFrame = thisLorratecApplication.getReferenceFrame();
			// Setting the state to NORMAL restores the frame if it was iconified, before it is
			// raised.
			referenceFrame.setState (Frame.NORMAL);
			referenceFrame.toFront();
			// Setting always-on-top around the repaint pushes the frame above other windows, and
			// clearing it straight after stops the frame from staying pinned there.
			referenceFrame.setAlwaysOnTop(true);
			referenceFrame.repaint();
			referenceFrame.setAlwaysOnTop(false);
		}
	}

	@Override
	public boolean isToolbarable() {
		return false;
	}	
}
