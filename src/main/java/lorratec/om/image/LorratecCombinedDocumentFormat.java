/*
 * Builds an export format by passing the layout element vector to the inherited setParams. It
 * rejects every property assignment by throwing PropertiesException.
 */
package lorratec.om.image;

import java.util.Vector;

import lorratec.entity.tmpTool.ExportFormat;
import lorratec.util.LayoutParsingException;
import lorratec.util.properties.PropertiesException;

public class LorratecCombinedDocumentFormat extends ExportFormat {

	public LorratecCombinedDocumentFormat(Vector o) throws LayoutParsingException {
		super();
		setParams(o);
	}


	/*
	 * No property can be set on this format.
	 */
	public void setPropertyValue(String name, Object value) throws PropertiesException {
		// Any name throws, so this format never stores a property value.
		throw new PropertiesException(this, name);
	}
}
