package lorratec.om.image.layer;

/** Parameters of a horizontal or vertical line */
public class BasicObjectHorizontalOrVerticalLineParams extends BasicObjectLineParams {

	static final String SERIAL_TAG_NAME = "BasicObjectHorizontalOrVerticalLineParams";

	/** Serialization version of the horizontal or vertical line parameters */
	private static final long serialVersionUID = 20150206123033L;
	
	/* (non-Javadoc)
	 * @see lorratec.om.image.layer.BasicObjectLineParams#createNewBasicObjectParams()
	 */
	@Override
	public BasicObjectHorizontalOrVerticalLineParams createNewBasicObjectParams() {
		// Returns this subclass so copies made through the params factory keep the horizontal or
		// vertical type rather than falling back to a plain line.
		return new BasicObjectHorizontalOrVerticalLineParams();
	}

}
