package lorratec.om.image.layer;

/**
 * Parameters of a ratio label: which value is divided by which.
 */
public class BasicObjectRatioParams extends BasicObjectLabelParams {

	/** FIRST_ON_SECOND divides the first value by the second, SECOND_ON_FIRST the other way. */
	public enum RatioOrder {
		FIRST_ON_SECOND,
		SECOND_ON_FIRST
	}

	private static final long serialVersionUID = 20100401190311L;

	/**
	 * By default the first value is divided by the second.
	 */
	private RatioOrder order = RatioOrder.FIRST_ON_SECOND;

	@Override
	public BasicObjectRatioParams createNewBasicObjectParams() {
		return new BasicObjectRatioParams();
	}

	@Override
	protected BasicObjectRatioParams getCopy(ComplexObject objectOverlay) {
		BasicObjectRatioParams copy = (BasicObjectRatioParams) super.getCopy(objectOverlay);
		// setOrder also marks the copy as changed.
		copy.setOrder(order);
		return copy;
	}

	public RatioOrder getOrder() {
		return order;
	}

	public void setOrder(RatioOrder order) {
		this.order = order;
		setChanged(true);
	}
}
