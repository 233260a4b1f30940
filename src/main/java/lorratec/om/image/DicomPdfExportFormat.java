/*
 * Defines an export format, named by a constant, whose parameters are set once from a vector at
 * construction and whose property changes are always refused with an exception.
 */
package lorratec.om.image;

import java.util.Vector;

import lorratec.entity.tmpTool.ExportFormat;
import lorratec.util.LayoutParsingException;
import lorratec.util.properties.PropertiesException;

public class DicomPdfExportFormat extends ExportFormat {
	public static final String NAME = "DicomPdfFormat";

	public DicomPdfExportFormat(Vector params) throws LayoutParsingException {
		this.setParams(params);
	}

	@Override
	public void setPropertyValue(String propertyName, Object propertyValue) throws PropertiesException {
		// Properties cannot be modified on this format
		throw new PropertiesException(this, propertyName);
	}
}
