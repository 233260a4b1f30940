package lorratec.util.properties;

import java.util.List;

/**
 * An object whose properties are read by their names.
 */
public interface IStringProperties extends IPropertyObject {

	/**
	 * @return the names of the properties the object has
	 */
	List<String> getAvailablePropertyNames();

	/**
	 * @param property the name of the property
	 * @return its value
	 * @throws PropertiesException if the object has no such property
	 */
	Object getPropertyValue(String property) throws PropertiesException;
}
