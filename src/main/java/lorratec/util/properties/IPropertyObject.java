package lorratec.util.properties;

/**
 * An object whose properties can be read by templates and expressions (through
 * {@link PropertiesObjects}).
 */
public interface IPropertyObject {

	/**
	 * @return the name under which the object is usually put in a {@link PropertiesObjects}
	 */
	String getCategory();
}
