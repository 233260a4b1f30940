package lorratec.om.image.layer;

/**
 * The parameters of a {@link ComplexObjectTelosDistance}.
 */
@SuppressWarnings("serial")
public class ComplexObjectTelosDistanceParams extends ComplexObjectParams {
	/**
	 * Tag name under which these parameters are serialised.
	 */
	static final String SERIAL_TAG_NAME = "ComplexObjectTelosDistanceParams";
	/**
	 * Changing this value makes instances serialised earlier impossible to read back.
	 */
	private static final long serialVersionUID = 20100401143254L;

	/**
	 * Create an instance of the parameters defined for the current class.
	 * The parameters are NOT initialized by this method.
	 * @return the created instance
	 */
	public ComplexObjectParams createNewComplexObjectParams() {
		// Returns a new empty instance; there are no specific fields to initialise.
		return new ComplexObjectTelosDistanceParams();
	}

	/**
	 * Not done yet
	 * @return null
	 */
	public ComplexObject generateNewComplexObject() {return null;}

	/**
	 * Not implemented.
	 * @return null
	 */
	public ComplexObject getMyComplexObjectFromOIS() {return null;}

	/**
	 * Gets the type of complex object params.
	 * @return <code>null</code>
	 */
	public ComplexObjectParamsFactory.ComplexObjectParamsType getType() {return null;}

	/**
	 * Does nothing: this class has no specific parameters to copy.
	 * @param params the parameters to copy
	 */
	public void copySubParams(ComplexObjectParams params) {}
}
