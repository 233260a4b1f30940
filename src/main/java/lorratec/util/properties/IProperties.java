package lorratec.util.properties;

/**
 * An object whose properties are read by their path of numeric codes (the codes of the property
 * names, see CorrespondanciesCommon). At the end of the path the object itself is the value; a
 * code naming a sub-object hands the rest of the path to it.
 */
public interface IProperties extends IPropertyObject {

	/**
	 * @param propertyDescription the path of codes
	 * @param position the position in the path of the first code this object reads
	 * @return the value of the property
	 * @throws PropertiesException if the object has no such property
	 */
	Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException;
}
