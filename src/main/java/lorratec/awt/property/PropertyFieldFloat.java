package lorratec.awt.property;

/**
 * The Class PropertyFieldFloat.
 */
public class PropertyFieldFloat extends PropertyFieldText {
	
	/**
	 * Instantiates a new property field float.
	 *
	 * @param value the value
	 */
	public PropertyFieldFloat(String value) {
		super(value);
	}

	/**
	 * Validate.
	 *
	 * @throws PropertyFieldValidationException the property field validation exception
	 */
	@Override
	public void validate() throws PropertyFieldValidationException {
		// Text checks run first, then the value must parse as a float.
		super.validate();

		try {
			Float.parseFloat((String) getValue());
		} catch (NumberFormatException ex) {
			throw new PropertyFieldValidationException(ex.getMessage());
		}
	}
}
