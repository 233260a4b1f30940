package lorratec.awt.property;

import java.awt.Frame;

import javax.swing.JComponent;

/**
 * Component allowing the definition of a value According to a given model (date, numeric, ...)
 */
public interface IPropertyField {

	/**
	 * providing the corresponding UI component
	 * 
	 * @param owner the owner frame, may be null
	 * @return the UI component
	 */
	public JComponent getComponent(Frame owner);


	/**
	 * @return the defined object
	 */
	public Object getValue();

	/**
	 * @param value the object to be defined
	 */
	public void setValue(Object value);

	/**
	 * @param enable the new availability
	 */
	public void setEnabled(boolean enable);

	/**
	 * @throws PropertyFieldValidationException when validation fails
	 */
	public void validate() throws PropertyFieldValidationException;

	/**
	 * @return the unchanged value by user action
	 */
	public Object getDefaultValue();

	/** 
	 * the value may be changed or not accordind to default value
	 *  
	 */
	public Boolean isChanged();

}
