/*
 * Label parameters for the statistics of a circular region. They add no fields and only narrow the
 * types returned for new instances and copies.
 */
package lorratec.om.image.layer;

/**
 * Parameters of the statistics label of a circular region.
 */
public class BasicObjectCircleROIParams extends BasicObjectLabelParams {

	private static final long serialVersionUID = 20100401180120L;

	@Override
	public BasicObjectCircleROIParams createNewBasicObjectParams() {
		return new BasicObjectCircleROIParams();
	}

	@Override
	protected BasicObjectCircleROIParams getCopy(ComplexObject objectOverlay) {
		return (BasicObjectCircleROIParams) super.getCopy(objectOverlay);
	}
}
