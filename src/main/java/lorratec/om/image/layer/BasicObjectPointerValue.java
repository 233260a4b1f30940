package lorratec.om.image.layer;

import lorratec.util.geometry.ImagePoint;

/**
 * A label showing a value read in the image at a point (a Houndsfield value, a dose...), with an
 * arrow from the label to the point. Subclasses create the value point; their actor computes the
 * value.
 */
public abstract class BasicObjectPointerValue extends BasicObjectLabel {

	/** position of the label relative to the value point, in image pixels */
	public static final ImagePoint VALUE_POSITION = new ImagePoint(20d, -20d);

	/** the point where the value is read */
	protected BasicObjectPoint valuePoint;

	/**
	 * @param firstArrowExtremity the point the arrow of the label points at
	 */
	public BasicObjectPointerValue(BasicObjectPoint firstArrowExtremity, ComplexObject objectOverlay) {
		// The label starts offset from the pointed point. A point at (100, 50) puts the label at
		// (120, 30), above and to the right, since image y points down. valuePoint is left to the
		// subclass.
		super(new BasicObjectPoint(firstArrowExtremity.getParams().getImagePoint().plus(VALUE_POSITION), objectOverlay),
				firstArrowExtremity, new String[] { "" }, objectOverlay);
	}

	public BasicObjectPoint getValuePoint() {
		return valuePoint;
	}

	/**
	 * Fixes the value point and makes the arrow point at it.
	 */
	public void finishPointerValue() {
		// valuePoint must have been set by the subclass before this is called.
		valuePoint.getParams().setStatus(BasicObjectPointParams.BasicObjectPointStatus.FIXED);
		setFirstArrowExtremity(valuePoint);
	}

	@Override
	public BasicObjectPointerValueParams getParams() {
		return (BasicObjectPointerValueParams) super.getParams();
	}

	@Override
	public void setParams(BasicObjectParams basicObjectParams) {
		// Params of any other type are ignored without error.
		if (basicObjectParams instanceof BasicObjectPointerValueParams) {
			super.setParams(basicObjectParams);
		}
	}
}
