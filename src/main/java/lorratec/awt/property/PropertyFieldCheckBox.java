package lorratec.awt.property;

import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * The Class PropertyFieldCheckBox.
 */
public class PropertyFieldCheckBox extends AbstractPropertyField {
	
	/** The j value. */
	protected JCheckBox jValue = null;
	
	/**
	 * Instantiates a new property field check box.
	 *
	 * @param isChecked the set checked
	 */
	public PropertyFieldCheckBox(boolean isChecked) {
		jValue = new JCheckBox();
		jValue.setSelected(isChecked);
		// Default kept as the string "true" or "false", while getValue returns a Boolean.
		defaultValue = isChecked ? "true" : "false"; 
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	@Override
	public Object getValue() {
		return jValue.isSelected();
	}

	/**
	 * Sets the value.
	 *
	 * @param value the value
	 */
	@Override
	public void setValue(Object value) {
		if (value == null) {
			jValue.setSelected(false);
		} else {
			// Any string other than "true", ignoring case, unchecks the box.
			jValue.setSelected(Boolean.valueOf(value.toString()));
		}
	}

	/**
	 * Gets the component.
	 *
	 * @param owner the owner
	 * @return the component
	 */
	@Override
	public JComponent getComponent(Frame owner) {
		return jValue;
	}

	/**
	 * Sets the enabled.
	 *
	 * @param enabled enabled status
	 */
	@Override
	public void setEnabled(boolean enabled) {
		jValue.setEnabled(enabled);
	}

	/**
	 * Validate.
	 *
	 * @throws PropertyFieldValidationException the property field validation exception
	 */
	@Override
	public void validate() throws PropertyFieldValidationException {
	}

}
