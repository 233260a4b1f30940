package lorratec.om.image.layer;

import lorratec.om.image.ImageSlice;
import lorratec.util.event.Event;
import lorratec.util.geometry.ImagePoint;

/**
 * A right angle drawn from its two extremities: the corner is the point that makes a right
 * angle with them, on the side where it was created, so moving an extremity turns and resizes
 * the angle around the other one.
 */
public class BasicObjectRightAngle extends BasicObjectAngle {

	private final BasicObjectPoint firstExtremity;
	private final BasicObjectPoint secondExtremity;

	public BasicObjectRightAngle(BasicObjectPoint firstExtremity, BasicObjectPoint secondExtremity, ComplexObject objectOverlay) {
		// The corner is computed from the extremities before super exists, which is why
		// computeCorner is static.
		this(firstExtremity, secondExtremity, new BasicObjectPoint(computeCorner(firstExtremity, secondExtremity), objectOverlay), objectOverlay);
	}

	private BasicObjectRightAngle(BasicObjectPoint firstExtremity, BasicObjectPoint secondExtremity, BasicObjectPoint corner, ComplexObject objectOverlay) {
		super(firstExtremity, corner, secondExtremity, objectOverlay);
		this.firstExtremity = firstExtremity;
		this.secondExtremity = secondExtremity;
		getParams().setDisplayLines(true);
		// The corner is neither painted nor enabled, so the user cannot drag it; only updateCorner
		// places it.
		corner.getParams().setPainted(false);
		corner.setEnabled(false);
	}

	/**
	 * The corner C of the right isosceles triangle on AB: C = M + rot90(A - M), with M the middle
	 * of AB. For A = (10,0) and B = (0,-10) this gives C = (0,0).
	 */
	static ImagePoint computeCorner(BasicObjectPoint first, BasicObjectPoint second) {
		ImagePoint a = first.getParams().getImagePoint();
		ImagePoint b = second.getParams().getImagePoint();
		ImagePoint middle = a.plus(b).divide(2d);
		ImagePoint half = a.minus(middle);
		// Swapping A and B puts C on the other side: B = (10,0) and A = (0,-10) give C = (10,-10).
		return middle.plus(new ImagePoint(-half.getY(), half.getX()));
	}

	/**
	 * Moves the corner to its place for the current extremities.
	 */
	public void updateCorner() {
		// Only the position of the existing point changes; the point object is kept.
		getFirstLine().getFirstExtremity().getParams().setImagePoint(computeCorner(firstExtremity, secondExtremity));
	}

	@Override
	public void finishAngle() {
		// The corner is placed first so the angle is finished on the final positions.
		updateCorner();
		super.finishAngle();
	}

	/**
	 * The right angle moves with its extremities, the corner follows.
	 */
	@Override
	public void moveMe(Event e, ImagePoint displacement, BasicObject basicObjectSource) {
		// A move event already applied is ignored, so shared points are not moved twice.
		if (e == lastMoveEvent) {
			return;
		}
		// The extremities are moved explicitly. The corner is then recomputed instead of shifted,
		// so the angle stays right even if a move reached only one extremity.
		firstExtremity.moveMe(e, displacement, basicObjectSource);
		secondExtremity.moveMe(e, displacement, basicObjectSource);
		super.moveMe(e, displacement, basicObjectSource);
		updateCorner();
	}

	@Override
	public BasicObjectAngleActor createBasicObjectActor(ImageSlice imageSlice) {
		return new BasicObjectAngleActor(this, imageSlice) {
			@Override
			protected void updateGeometry() {
				// The corner is recomputed before the geometry is rebuilt, so the drawing after an
				// extremity drag shows a right angle.
				updateCorner();
				super.updateGeometry();
			}
		};
	}

	@Override
	public BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		// Only the extremities are copied; the constructor recomputes the corner from them.
		BasicObjectRightAngle copy = new BasicObjectRightAngle((BasicObjectPoint) firstExtremity.getObjectCopy(objectOverlay, null),
				(BasicObjectPoint) secondExtremity.getObjectCopy(objectOverlay, null), objectOverlay);
		return copyLabel(copy, objectOverlay);
	}
}
