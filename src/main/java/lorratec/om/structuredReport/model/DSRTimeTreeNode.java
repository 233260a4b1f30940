/*
 * Tree node for a time content item that keeps the raw DICOM time string as read and can also
 * render it in the default locale's date-time format.
 */
package lorratec.om.structuredReport.model;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import lorratec.db.util_2;
import lorratec.om.image.dicomHeader;
import lorratec.util.properties.IFunctionProperties;

/**
 * Time content item, value read from (0040,A122) Time.
 */
public class DSRTimeTreeNode extends DSRDocumentTreeNode implements IFunctionProperties {
	DSRStringValue value = new DSRStringValue();

	public DSRTimeTreeNode(int nodeType, String location) {
		super(nodeType, location);
	}

	@Override
	protected boolean readContentItem(dicomHeader header) {
		return value.read(header, 4235554);
	}

	@Override
	public String toString() {
		return super.toString() + " " + value;
	}

	public String getValue() {
		return value.getValue();
	}

	/**
	 * formats the DicomTime with local format
	 */
	public String getFormatedValue() {
		String str = value.getValue();
		// Null or empty values are returned unchanged instead of being parsed.
		if (str == null || str.isEmpty()) {
      return str;
    }
		Calendar cal = util_2.getCalendarFromDicomHour(str, 0);
		// The no-argument SimpleDateFormat uses the default locale's pattern, so the output
		// differs between machines with different locale settings.
		return new SimpleDateFormat().format(cal.getTime()); // Locale specific
																													// format mask
	}

	@Override
  public String getCategory() {
		return "TIME";
	}
}
