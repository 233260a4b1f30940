package lorratec.util.properties;

import java.util.Arrays;
import java.util.List;

/**
 * Gives the properties of a text: "xmlCData" for the text made safe for an XML CDATA section.
 */
public class StringPropertiesAdapter implements IStringProperties {

	/**
	 * Matched without regard to case, in both isProperty and getPropertyValue, so "XMLCDATA" also
	 * works.
	 */
	private static final String XML_CDATA = "xmlcdata";

	private final String string;

	/**
	 * @param string the text, null for an empty one
	 */
	public StringPropertiesAdapter(String string) {
		// A null text is stored as "", so no other method has to test for null.
		this.string = string == null ? "" : string;
	}

	/**
	 * @return true if the name is a property of the texts
	 */
	static boolean isProperty(String name) {
		return XML_CDATA.equalsIgnoreCase(name);
	}

	@Override
	public String getCategory() {
		return "string";
	}

	@Override
	public List<String> getAvailablePropertyNames() {
		return Arrays.asList(XML_CDATA);
	}

	@Override
	public Object getPropertyValue(String property) throws PropertiesException {
		if (XML_CDATA.equalsIgnoreCase(property)) {
			// "]]>" would close the section: it is split over two sections
			return string.replace("]]>", "]]]]><![CDATA[>");
		}
		throw new PropertiesException(this, property);
	}

	/**
	 * Part of the text between limits: one limit n gives the first n characters, two limits a and b
	 * the characters from index a (included) to index b (excluded). Limits past the end of the text
	 * are brought back to it, so the result may be empty.
	 *
	 * @param limits one or two numbers
	 * @return the part of the text
	 * @throws NumberFormatException if a limit is not a number
	 */
	public String getSubString(String[] limits) {
		int begin = 0;
		int end;
		if (limits.length >= 2) {
			begin = Integer.parseInt(limits[0].trim());
			end = Integer.parseInt(limits[1].trim());
		} else {
			end = Integer.parseInt(limits[0].trim());
		}
		// Limits are clamped into the text. For "abcde" with limits "1" and "10", begin is 1 and
		// end is 5, giving "bcde". A negative begin becomes 0, and an end before begin gives "".
		// At least one limit must be given.
		begin = Math.max(0, Math.min(begin, string.length()));
		end = Math.max(begin, Math.min(end, string.length()));
		return string.substring(begin, end);
	}

	@Override
	public String toString() {
		return string;
	}
}
