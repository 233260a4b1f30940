/*
 * Wraps one report string so the properties template machinery can read it under the category
 * "report". getPropertyValue looks at the code at the given position and returns the stored text,
 * null included, only for code 192. Any other code throws PropertiesException.
 */
package lorratec.fullReport.export;

import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

/**
 * report text exposed by properties
 */
public class ReportText implements IProperties {

	private String reportText = null;

	public ReportText(String reportText) {
		super();
		this.reportText = reportText;
	}

	public String getCategory() {
		return "report";
	}

	public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
		if (position > propertyDescription.length) {
			throw new PropertiesException(this, propertyDescription);
		}
		// single value property: the report text
		switch (propertyDescription[position]) {
		case 192:
			return reportText;
		default :
			throw new PropertiesException(this, propertyDescription, position);
		}
	}
}
