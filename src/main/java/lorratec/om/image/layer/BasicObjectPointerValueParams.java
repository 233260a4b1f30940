package lorratec.om.image.layer;

/**
 * Parameters of a pointer value: those of its label, whose text is the value read at the point.
 */
public class BasicObjectPointerValueParams extends BasicObjectLabelParams {

	private static final long serialVersionUID = 20100401162010L;

	@Override
	public BasicObjectPointerValueParams createNewBasicObjectParams() {
		return new BasicObjectPointerValueParams();
	}

	/**
	 * This only narrows the return type; all the copying is left to the label params.
	 */
	@Override
	protected BasicObjectPointerValueParams getCopy(ComplexObject objectOverlay) {
		return (BasicObjectPointerValueParams) super.getCopy(objectOverlay);
	}
}
