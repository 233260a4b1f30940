/*
 * Opens a new viewer from the image window and is hidden in the lite edition. It gets F5 on macOS
 * or F9 elsewhere, unless the "prototype" property is true.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

public class NewViewerAction
	extends ImageWindowAction
{
	public NewViewerAction(ImageWindow iw) {
		super(iw, "NewViewer", Language.translate("New Viewer"), "viewer-contrast_32.png");
		
		// A missing "prototype" property counts as false, so the shortcut is set by default.
		if (!thisLorratecApplication.getBooleanProperty("prototype", false))
		{ 
			// F5 on macOS, F9 on other systems, with no modifier keys.
			if (thisLorratecApplication.isMacOsX())
				this.setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
			else
				this.setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0));
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		getImageWindow().doDisplayNewViewer();
	}

	@Override
	public boolean isValid() {
		return !tmr.isTmrLite();
	}
}
