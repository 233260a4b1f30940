package lorratec.awt.property;

/**
 * Base for property fields that keep their original value as a string, so that changes can be detected.
 */
public abstract class AbstractPropertyField implements IPropertyField {

	//original value
	protected String defaultValue = null;

	/**
	 * @return default value
	 */
	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Whether the current value is different from the original value
	 * 
	 * @return null if the current value is null
	 */
	@Override
	public Boolean isChanged() {
		// Any non-empty value counts as a change when there is no original; this is checked before
		// the null test, so a null value with no original yields null rather than false.
		if (defaultValue == null && getValue() != null && !((String) getValue()).isEmpty()) {
			return true;
		}
		if (getValue() == null) {
			return null;
		}
		if (defaultValue == null) {
			return false;
		}
		// Compares the stored string with the field value via equals, so a value of another type
		// never matches.
		return !defaultValue.equals(getValue());
	}

}
