/*
 * Starts the window's layer saving through saveLayers; the " ..." suffix on the label marks that
 * further input follows.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Save the layers of the image window
 * 
 * @see ImageWindow#saveLayers()
 */
public class SaveLayersAction extends ImageWindowAction {

	public SaveLayersAction(ImageWindow iw) {
		super(iw, "SaveLayers", Language.translate("Save layers")
				+ " ...", "save_32.png");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getImageWindow().saveLayers();
	}

	@Override
	public boolean isValid() {
		// Requires tmr.isTmrHE() and linkPermission, which counts as false when absent.
		return tmr.isTmrHE()
				&& thisLorratecApplication.getBooleanProperty("linkPermission",
						false);
	}
}
