package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;
import lorratec.util.geometry.ImagePoint;

/**
 * Cobb angle: the angle between two lines that need not meet, labelled between them with an
 * arrow to the middle of each line.
 */
public class BasicObjectCobbAngle extends BasicObjectAngle {

	public BasicObjectCobbAngle(ComplexObject objectOverlay) {
		// Both lines start empty and are placed by the user afterwards.
		this(new BasicObjectLine(objectOverlay), new BasicObjectLine(objectOverlay), objectOverlay);
	}

	public BasicObjectCobbAngle(BasicObjectLine firstLine, BasicObjectLine secondLine, ComplexObject objectOverlay) {
		super(firstLine, secondLine, objectOverlay);
	}

	@Override
	protected BasicObjectLabelParams initialiseParams() {
		return new BasicObjectCobbAngleParams();
	}

	/**
	 * Creates the arrows of the label, pointing at the middles of the lines.
	 */
	public void initLabelAndArrows() {
		// The arrow extremities are new points at the current middles, not points of the lines.
		// updateArrows must move them whenever a line changes.
		setFirstArrowExtremity(new BasicObjectPoint(middle(firstLine), getComplexObject()));
		setSecondArrowExtremity(new BasicObjectPoint(middle(secondLine), getComplexObject()));
	}

	private static ImagePoint middle(BasicObjectLine line) {
		return line.getImageLine().getMiddlePoint();
	}

	/**
	 * Moves the arrow extremities to the middles of the lines.
	 */
	public void updateArrows() {
		// Both arrows stay null until initLabelAndArrows, so either may still be missing here.
		if (getParams().getFirstArrowExtremity() != null) {
			getParams().getFirstArrowExtremity().getParams().setImagePoint(middle(firstLine));
		}
		if (getParams().getSecondArrowExtremity() != null) {
			getParams().getSecondArrowExtremity().getParams().setImagePoint(middle(secondLine));
		}
	}

	/**
	 * Completes the angle once both lines are placed: fixes the arrows and places the label.
	 */
	public void finishCobb() {
		// The first finish creates the arrows. Later finishes only move and fix them.
		if (getParams().getFirstArrowExtremity() == null) {
			initLabelAndArrows();
		}
		updateArrows();
		// The first arrow cannot be null here, because it is created above when missing.
		getParams().getFirstArrowExtremity().getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		if (getParams().getSecondArrowExtremity() != null) {
			getParams().getSecondArrowExtremity().getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		}
		// The label is placed last, once the arrows are at their final middles.
		computeLabelPosition();
	}

	@Override
	public BasicObjectAngleActor createBasicObjectActor(ImageSlice imageSlice) {
		return new BasicObjectAngleActor(this, imageSlice) {
			@Override
			protected void updateGeometry() {
				// The arrows are moved before the parent geometry, so the drawing follows lines
				// moved since the last update.
				updateArrows();
				super.updateGeometry();
			}
		};
	}

	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		// The lines are copied without a slice. The arrows are rebuilt on the copied lines instead
		// of being copied.
		BasicObjectCobbAngle copy = new BasicObjectCobbAngle((BasicObjectLine) firstLine.getObjectCopy(objectOverlay, null),
				(BasicObjectLine) secondLine.getObjectCopy(objectOverlay, null), objectOverlay);
		copy.initLabelAndArrows();
		return copyLabel(copy, objectOverlay);
	}

	@Override
	public BasicObjectCobbAngleParams getParams() {
		return (BasicObjectCobbAngleParams) super.getParams();
	}

	@Override
	public void setParams(BasicObjectParams basicObjectParams) {
		if (basicObjectParams instanceof BasicObjectCobbAngleParams) {
			super.setParams(basicObjectParams);
		}
	}
}
