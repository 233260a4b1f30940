/*
 * Draws a volume label on one slice. It first lets the volume recompute the slice-specific label
 * position and arrow, then writes the formatted measure into the label text and leaves the rest of
 * the drawing to the label actor. Display needs both the inherited check and the volume's own
 * visibility for this slice.
 */
package lorratec.om.image.layer;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.util.MathTools;

/**
 * Actor for arrow in volume.
 */
public class BasicObjectVolumeActor extends BasicObjectLabelActor {
	private final BasicObjectVolume relatedVolume;

	/**
	 * Constructor.
	 *
	 * @param relatedVolume
	 * @param imageSlice
	 */
	public BasicObjectVolumeActor(BasicObjectVolume relatedVolume, ImageSlice imageSlice) {
		super(relatedVolume, imageSlice);
		this.relatedVolume = relatedVolume;
	}

	@Override
	public void paint(Graphics g, IRenderingStrategy s) {
		if (relatedVolume.getParams().isDisplayed() && displayedOnThisSlice()) {
			// Done on every paint so position and arrow match this slice before drawing; it also
			// sets the volume's current drawn slice.
			relatedVolume.adaptLabelPosition(getImageSlice());
			// A copy of the graphics is used so the hint, color and stroke set here do not carry
			// over to later drawing on g.
			Graphics2D g2 = (Graphics2D) g.create();

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(relatedVolume.getComplexObject().getColor());

			g2.setStroke(new BasicStroke(getWidthWithoutFocusDrawing()));
			// Draws the arrow
			if (relatedVolume.getParams().isDisplayedArrow()) {
				relatedVolume.setFirstArrowExtremity(relatedVolume.getParams().getArrowLineExtremity());
			}
			// Sets the label text to the measure value.
			if (relatedVolume.getParams().isCalibration()) {
				// The value is cast to float and limited to two decimals, followed by the
				// overlay's display unit and, when calibration is on, a calibration marker.
				relatedVolume.getParams().setLabelText(new String[] { MathTools
						.limitDecimals((float) relatedVolume.getMeasureValue(), 2)
						+ " " + relatedVolume.getComplexObject().getObjectOverlayParams().getMeasureDisplayUnit()
						+ "(calib.)" });
			} else {
				relatedVolume.getParams().setLabelText(new String[] { MathTools
						.limitDecimals((float) relatedVolume.getMeasureValue(), 2)
						+ " " + relatedVolume.getComplexObject().getObjectOverlayParams().getMeasureDisplayUnit() });
			}
			super.paint(g2, s);
		}
	}

	@Override
	public boolean displayedOnThisSlice() {
		boolean display = super.displayedOnThisSlice();

		display &= relatedBasicObject.isSliceToDisplay(this.imageSlice);

		return display;
	}

	@Override
	public double getScopePriority(MouseEvent e) {
		if (noPriority(e, relatedLabel)) {
			return 0.0;
		} else {
			// Only the rectangle stored for this actor's slice counts; a missing or empty one, or
			// a point outside it, gives priority 0, and a point inside gives 1.
			Rectangle rect = this.relatedVolume.getLabelRectangle(this.imageSlice);
			if (rect != null && !rect.isEmpty()) {
				if (rect.contains(e.getPoint())) {
					return 1.0;
				} else {
					return 0.0;
				}
			} else {
				return 0.0;
			}
		}
	}

}
