/*
 * Shows the slice's horizontal zoom factor as a percentage and acts as its own mouse listener. A
 * double left click resets the zoom through the Zoom100 action, and a single left click turns on
 * the zoom tool. Visibility is gated on the image, slice size, navigation and the viewer's
 * display-text setting, and the corner passes through getCornerForMammo.
 */
package lorratec.om.image.displayedtexts;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ToggleAction;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.util.Language;

public class DisplayedTextZoom extends DisplayedTextActor implements MouseListener {

	public DisplayedTextZoom(final ImageSlice imageSlice, final DisplayedTextList.Corner corner, final float priority) {
		super(imageSlice, corner, priority);
	}

	public Object getText() {

		// Only the X zoom factor is shown, rounded to a whole percent. Example: 1.5 gives 150 and
		// 0.333 gives 33.
		final int currentZoom = Math.round(getImageSlice().getSliceParam().getCurrentZoomX() * 100);
		return Language.translate("Zoom") + " :" + currentZoom + " %";
	}

	@Override
	public boolean isValid() {
		if (!super.isValid())
			return false;

		// Special paint mode hides the zoom text even when the base class accepts it.
		return !getImageSlice().specialPaintMode;
	}

	@Override
	public boolean isVisible() {

		if (getImageSlice().getDicomImage() == null || getImageSlice().getDicomImage().isPseudo())
			return false;

		if (!isSliceLargeEnoughToDisplayText())
			return false;

		if (getImageSlice().isNavigating())
			return false;

		final ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();

		// A missing slice parameter object hides the text before getText could read its zoom.
		if (getImageSlice().getSliceParam() == null)
			return false;

		if (imageSliceViewer == null)
			return false;

		return imageSliceViewer.getImageWindowParam().getDisplayText();
	}

	public DisplayedTextList.Corner getCorner() {
		return this.getCornerForMammo(super.getCorner());
	}

	/** ---------- Gestion des evennements souris ---------- */

	@Override
	public MouseListener getMouseListener() {
		return this;
	}

	public void mouseClicked(final MouseEvent e) {
		if (!isCurrent())
			return;

		if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
			final Action action = getImageSlice().getImageSliceViewer().getActions().getAction("Zoom100");
			// A missing, invalid or disabled action leaves the zoom unchanged and the event
			// unconsumed.
			if (action != null && action.isValid() && action.isActionEnabled()) {
				action.actionPerformed(null);
				// The event is consumed only when the reset actually ran.
				e.consume(); // Ne pas retransmettre à ImageSlice
			}
		}
		// Because AWT delivers a count-1 click before a double click, the zoom tool is turned on
		// before the reset happens.
		if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1) {
			// Active l'outil de zoom
			final ToggleAction action = (ToggleAction) getImageSlice().getImageSliceViewer().getActions().getAction("zoomLeft");
			if (action != null && action.isValid() && action.isActionEnabled())
				action.setValue(Boolean.TRUE);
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
}
