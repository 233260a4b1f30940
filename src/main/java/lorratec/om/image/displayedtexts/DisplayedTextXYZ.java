/*
 * Defines an abstract displayed text that shows the viewer's focus point in patient coordinates,
 * in millimetres, with a translated tooltip that repeats it. It is valid only when the base class
 * allows it, the slice is not an ImageWindowSlice and the slice is not in special paint mode. Its
 * visibility follows the slice's text flag, and subclasses narrow these checks.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindowSlice;
import lorratec.om.image.actors.ISliceActorWithTooltip;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.geometry.PatientPosition3D;

public abstract class DisplayedTextXYZ extends DisplayedTextActor implements ISliceActorWithTooltip {

	public DisplayedTextXYZ(final ImageSlice imageSlice, final DisplayedTextList.Corner corner, final float priority) {
		super(imageSlice, corner, priority);
	}

	public Object getText() {

		final ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
		final PatientPosition3D focusPoint = imageSliceViewer.getFocusPoint();

		// Without a focus point no text is produced; the viewer itself is assumed non-null here.
		if (focusPoint != null)
			return "X= " + StringUtilities.formatNumber(focusPoint.getX(), 1) + " Y= " + StringUtilities.formatNumber(focusPoint.getY(), 1) + " Z=" + StringUtilities.formatNumber(focusPoint.getZ(), 1) + " mm";
		else
			return null;
	}

	@Override
	public boolean isValid() {
		if (!super.isValid())
			return false;

		if (getImageSlice() instanceof ImageWindowSlice)
			return false; // Gérer séparément

		return !getImageSlice().specialPaintMode;
	}

	@Override
	public boolean isVisible() {
		return getImageSlice().getSliceParam().isTextDisplayed();
	}

	@Override
	public Point getTooltipPosition(final MouseEvent mouseEvent) {
		final Rectangle bounds = getBounds();
		// Anchors the tooltip at the top-right corner of the text. Example: bounds (10, 20, 100,
		// 15) give (110, 20).
		return new Point(bounds.x + bounds.width, bounds.y);
	}

	@Override
	public String getTooltipText() {
		final ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
		// Unlike getText, the focus point is not null-checked here, so it must be set whenever the
		// tooltip is requested.
		final PatientPosition3D patientFocusPoint = imageSliceViewer.getFocusPoint();

		final String line1 = Language.translate("Position within patient (mm)") + " : " + "X= " + StringUtilities.formatNumber(patientFocusPoint.getX(), 1) + " Y= " + StringUtilities.formatNumber(patientFocusPoint.getY(), 1) + " Z = " + StringUtilities.formatNumber(patientFocusPoint.getZ(), 1);

		return line1;
	}
}
