package lorratec.util.properties;

/**
 * An object whose properties can be set by their names, for example from a configuration file.
 */
public interface ISettableProperties {

	/**
	 * @param propertyName the name of the property
	 * @param propertyValue its new value
	 * @throws PropertiesException if the object has no such property or refuses the value
	 */
	void setPropertyValue(String propertyName, Object propertyValue) throws PropertiesException;
}
