/*
 * Reads one string-valued tag from a dicom header into a single field that many node types share;
 * a failed read records an error naming the tag.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomHeader;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.System_Out_Display;

/**
 * basis for many Nodes
 */
public class DSRStringValue {
	private String value;

	public DSRStringValue() {

	}

	public boolean read(dicomHeader header, int tagKey) {
		value = Types.getStringValueFromDataSet(header, tagKey);
		if (value == null) {
			System_Out_Display.addSaveError("DSRTypes: no tag found in node:" + DicomTlvTags.getName(tagKey));
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Returns null until a read finds the tag, and null again after a read that misses it.
		return value;
	}

	public String getValue() {
		return value;
	}
}
