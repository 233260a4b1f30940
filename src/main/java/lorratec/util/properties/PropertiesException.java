package lorratec.util.properties;

import java.util.Arrays;

/**
 * Thrown when a property asked of an object (by its path of codes or by its name) does not exist
 * or cannot be read.
 */
public class PropertiesException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param source the object (or the name of the object) asked for the property
	 * @param propertyDescription the path of codes of the property
	 */
	public PropertiesException(Object source, int[] propertyDescription) {
		// Arrays.toString writes a null path as "null" instead of failing.
		super("Property " + Arrays.toString(propertyDescription) + " not available for " + source);
	}

	/**
	 * @param source the object (or the name of the object) asked for the property
	 * @param propertyDescription the path of codes of the property
	 * @param position the position in the path of the code that cannot be read
	 */
	public PropertiesException(Object source, int[] propertyDescription, int position) {
		// The code is written only when the position points into the path; a null path, or a
		// position past its end, leaves it out.
		super("Property " + Arrays.toString(propertyDescription) + " not available for " + source + ": unknown code"
				+ ((propertyDescription != null && position >= 0 && position < propertyDescription.length) ? " " + propertyDescription[position] : "")
				+ " at position " + position);
	}

	/**
	 * @param source the object (or the name of the object) asked for the property
	 * @param property the name of the property
	 */
	public PropertiesException(Object source, String property) {
		super("Property '" + property + "' not available for " + source);
	}
}
