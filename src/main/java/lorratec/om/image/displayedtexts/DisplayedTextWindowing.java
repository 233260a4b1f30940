/*
 * Shows the current window setting of the displayed image in one of three formats and reacts to
 * clicks on the text. getText picks the format from the viewer's filter flag and the study's
 * MinMax flag, and otherwise falls back to width and center. isValid and isVisible gate display on
 * the text settings, image presence, slice size and navigation. The corner passes through
 * getCornerForMammo, and the object returns itself as its own mouse listener.
 */
package lorratec.om.image.displayedtexts;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ToggleAction;
import lorratec.om.image.ContrasteAndLuminance;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;

public class DisplayedTextWindowing extends DisplayedTextActor implements MouseListener {


	public DisplayedTextWindowing(final ImageSlice imageSlice, final DisplayedTextList.Corner corner, final float priority) {
		super(imageSlice, corner, priority);
	}

	public Object getText() {

		// Si pas d'image displayede
		final DisplayedImage image = this.getImageSlice().getCurrentDisplayedImage();
		// With no displayed image there is nothing to describe, so no text is produced and the
		// image parameters are never read.
		if (image == null)
			return null;

		final ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
		final dicomImage dicomImage = image.getDicomImage();
		final DisplayedImageParam sliceParam = image.getParameters();
		final ContrasteAndLuminance contrasteAndLuminance = sliceParam.getContrasteAndLuminance();

		if (imageSliceViewer != null && imageSliceViewer.getImageWindowParam().displayFilter()) {
			// Low and high are contraste minus and plus half the luminance, as a percent of the
			// image maximum and truncated to int. Example: contraste 500, luminance 200 and max
			// 1000 give low 40 and high 60.
			return ("low % " + (int) ((contrasteAndLuminance.getContraste() - (contrasteAndLuminance.getLuminance() / 2f)) * 100F / dicomImage.getMax()) + " high % " + (int) ((contrasteAndLuminance.getContraste() + (contrasteAndLuminance.getLuminance() / 2f)) * 100F / dicomImage.getMax()));
		} else if (imageSliceViewer != null) {
			final DisplayedStudy currentDisplayedStudy = getImageSlice().getCurrentDisplayedStudy();
			// The MinMax branch is taken only when a study is displayed and its flag is set;
			// otherwise control falls through to the width and center text.
			if (currentDisplayedStudy != null && currentDisplayedStudy.getImageWindowParam().isMinMaxCB()) { // Display in MinMax
				final float min = contrasteAndLuminance.getContraste() - (contrasteAndLuminance.getLuminance() / 2f);
				final float max = contrasteAndLuminance.getContraste() + (contrasteAndLuminance.getLuminance() / 2f);
				final int range = dicomImage.getMax() - dicomImage.getMin();
				// Percentages are relative to the image's min..max range. Example: min 0, max
				// 1000, contraste 500 and luminance 200 give bounds 400 and 600, so the text reads
				// "Min : 40 % Max : 60 %".
				return "Min : " + (int) (((min - dicomImage.getMin())* 100F / range)) + " % Max : " + (int) (((max - dicomImage.getMin()) * 100F / range)) + " %";
			}
		}
		// This is the default for a missing viewer, a missing study or MinMax off. The dicom image
		// converts both values, which are then truncated to int.
		return "W : " + (int) (dicomImage.brightnessToWidth(contrasteAndLuminance.getLuminance())) + " C: " + (int) (dicomImage.contrastToCenter(contrasteAndLuminance.getContraste()));	
	}

	@Override
	public boolean isValid() {
		if (!super.isValid())
			return false;
		
		return getImageSlice().getSliceParam().isTextDisplayed();
	}

	@Override
	public boolean isVisible() {

		// The checks run in order, so a pseudo image, a slice too small for text or active
		// navigation hide the text before any viewer or parameter lookup.
		if (getImageSlice().getDicomImage() == null || getImageSlice().getDicomImage().isPseudo())
			return false;

		if (!isSliceLargeEnoughToDisplayText())
			return false;

		if (getImageSlice().isNavigating())
			return false;

		final ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();

		if (getImageSlice().getCurrentDisplayedImage() == null) {
			return false;
		}

		final DisplayedImageParam sliceParam = getImageSlice().getCurrentDisplayedImage().getParameters();
		if (sliceParam == null)
			return false;

		if (imageSliceViewer == null)
			return false;

		// After all the preconditions pass, the viewer's display-text setting decides.
		return imageSliceViewer.getImageWindowParam().getDisplayText();
	}

	public DisplayedTextList.Corner getCorner() {
		return this.getCornerForMammo(super.getCorner());
	}

	/** ---------- Gestion des évennements souris ---------- */

	public void mouseClicked(final MouseEvent e) {
		// Clicks on a slice that is not current are ignored.
		if (!isCurrent())
			return;
		// AWT delivers a count-1 click before the count-2 click, so a double click first turns on
		// the contrast tool and then opens the preset editor.
		if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1) {
			// Active la fenetre de selection du contraste
			final ToggleAction action = (ToggleAction) getImageSlice().getImageSliceViewer().getActions().getAction("contrastLeft");
			// The action is looked up by name and changed only if it exists, is valid and is
			// enabled.
			if (action != null && action.isValid() && action.isActionEnabled())
				action.setValue(Boolean.TRUE);

		}
		if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
			// Edite le preset contraste et luminosité
			final Action action = getImageSlice().getImageSliceViewer().getActions().getAction("EditCBPresets");
			if (action != null && action.isValid() && action.isActionEnabled())
				action.actionPerformed(null);
		}
	}

	public void mouseEntered(final MouseEvent e) {
	}

	public void mouseExited(final MouseEvent e) {
	}

	public void mousePressed(final MouseEvent e) {
	}

	public void mouseReleased(final MouseEvent e) {
	}

	@Override
	public MouseListener getMouseListener() {
		// Returning this routes mouse events over the text to mouseClicked above.
		return this;
	}

}
