/*
 * Recalibrates the real-world size of image pixels by delegating to the window's
 * doRecalibrateRealSize.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Recalibrate the real world size of image pixels
 * 
 * @see ImageWindow#doRecalibrateRealSize()
 */
public class RecalibrateRealSizeAction extends ImageWindowAction {

	public RecalibrateRealSizeAction(ImageWindow iw) {
		super(iw, "RecalibrateRealSize", Language
				.translate("Recalibrate real size"), "recalibrate_real_size.gif");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getImageWindow().doRecalibrateRealSize();
	}

	@Override
	public boolean isValid() {
		// No permission property is read; tmr.isTmrHE() alone decides whether the action is
		// offered.
		return tmr.isTmrHE();
	}
}
