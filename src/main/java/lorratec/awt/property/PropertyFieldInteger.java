package lorratec.awt.property;

/**
 * The Class PropertyFieldInteger.
 */
public class PropertyFieldInteger extends PropertyFieldText {
	
	/**
	 * Instantiates a new property field integer.
	 *
	 * @param value the value
	 */
	public PropertyFieldInteger(String value) {
		super(value);
	}

	/**
	 * Validate.
	 *
	 * @throws PropertyFieldValidationException the property field validation exception
	 */
	@Override
	public void validate() throws PropertyFieldValidationException {
		// Text checks run first, then the value must parse as an int; values beyond int range
		// fail.
		super.validate();

		try {
			Integer.parseInt((String) getValue());
		} catch (NumberFormatException ex) {
			throw new PropertyFieldValidationException(ex.getMessage());
		}

	}

}
