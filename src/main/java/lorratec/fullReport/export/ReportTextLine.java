/*
 * Exposes one numbered line of report text to the properties template machinery under the category
 * "reportLines"; ReportTextLines creates these. getPropertyValue looks at the code at the given
 * position, and any code other than the two listed throws PropertiesException.
 */
package lorratec.fullReport.export;

import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

/**
 * One report text line exposed by properties
 */
public class ReportTextLine implements IProperties {

	private String line = null;
	/**
	 * Stays -1 only if never set; ReportTextLines passes indexes starting at 1.
	 */
	private int index = -1;

	public ReportTextLine(String line, int index) {
		super();
		this.line = line;
		this.index = index;
	}

	public String getCategory() {
		return "reportLines";
	}

	public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
		if (position > propertyDescription.length) {
			throw new PropertiesException(this, propertyDescription);
		}
		// 100: the line index, 192: the line text
		switch (propertyDescription[position]) {
		case 100:
			// The int index is returned autoboxed as an Integer.
			return index;
		case 192:
			return line;
		default :
			throw new PropertiesException(this, propertyDescription, position);
		}
	}

	public String toString() {
		return "ReportTextLine(" + index + "): [" + line + "]";
	}
}
