/*
 * Selects the images of the current study lying between given extremities by calling the window's
 * doEditSelectMargins.
 */
package lorratec.om.image.action.window.impl;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.tmr;
import lorratec.om.image.ImageWindow;
import lorratec.util.Language;

/**
 * Select the images of current study between given extremeties
 * 
 * @see ImageWindow#doEditSelectMargins()
 */
public class SelectMarginsAction extends ImageWindowAction {

	public SelectMarginsAction(ImageWindow iw) {
		super(iw, "SelectMargins", Language
				.translate("Select between extremeties"),
				"select-margin_32.png");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getImageWindow().doEditSelectMargins();
	}

	@Override
	public boolean isValid() {
		// Needs tmr.isTmrHE(), a non-ortho window and a viewer that allows image selection.
		return tmr.isTmrHE() && !getImageWindow().isOrthoWindow()
				&& getImageSliceViewer().isImageSelectionAllowed();
	}

	@Override
	public boolean isActionEnabled() {
		// At least two images must already be selected, one per end; with 0 or 1 selected the
		// action is greyed out.
		return getImageWindow().getDicomStudy().getSelectedImages().size() >= 2;
	}
}
