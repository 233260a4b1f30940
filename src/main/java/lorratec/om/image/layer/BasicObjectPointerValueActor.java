package lorratec.om.image.layer;

import java.awt.Graphics;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;

/**
 * Actor of a pointer value: before the label is drawn, its text is set to the value read at the
 * value point, whenever that point has moved or the label has no text yet.
 */
public abstract class BasicObjectPointerValueActor extends BasicObjectLabelActor {

	protected final BasicObjectPointerValue basicObjectPointerValue;

	/** position of the value point when the value was last computed */
	private ImagePoint lastComputedPosition = null;

	public BasicObjectPointerValueActor(BasicObjectPointerValue basicObjectPointerValue, ImageSlice imageSlice) {
		super(basicObjectPointerValue, imageSlice);
		this.basicObjectPointerValue = basicObjectPointerValue;
		// A loaded pointer keeps its stored text until its point is moved.
		if (basicObjectPointerValue.getValuePoint() != null) {
			lastComputedPosition = new ImagePoint(basicObjectPointerValue.getValuePoint().getParams().getImagePoint());
		}
	}

	/**
	 * @param xa x of the point, in image pixels
	 * @param ya y of the point, in image pixels
	 * @return the text of the value at that point
	 */
	public abstract String computeValue(float xa, float ya);

	@Override
	public void paint(Graphics g, IRenderingStrategy s) {
		BasicObjectPoint valuePoint = basicObjectPointerValue.getValuePoint();
		if (valuePoint != null && displayedOnThisSlice()) {
			ImagePoint position = valuePoint.getParams().getImagePoint();
			String[] text = basicObjectPointerValue.getParams().getLabelText();
			// Missing, empty and blank-first-line texts all count as no text.
			boolean noText = text == null || text.length == 0 || text[0] == null || text[0].isEmpty();
			// The value is recomputed when there is no text, when no value has been computed yet,
			// or when the point has moved beyond equalsApprox.
			if (noText || lastComputedPosition == null || !lastComputedPosition.equalsApprox(position)) {
				try {
					basicObjectPointerValue.getParams().setLabelText(new String[] { computeValue((float) position.getX(), (float) position.getY()) });
					// The position is stored only after a successful computation. After a failure
					// the text is empty, so the next paint tries again.
					lastComputedPosition = new ImagePoint(position);
				} catch (ArrayIndexOutOfBoundsException e) {
					// the point is outside the pixels of the image: no value
					basicObjectPointerValue.getParams().setLabelText(new String[] { "" });
				}
			}
		}
		// The label is painted even with no value point or when hidden on this slice; the parent
		// decides.
		super.paint(g, s);
	}
}
