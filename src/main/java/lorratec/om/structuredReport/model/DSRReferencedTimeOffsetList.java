/*
 * Keeps the Referenced Time Offsets of a temporal coordinate as a vector, read from the header and
 * joined with commas for display.
 */
package lorratec.om.structuredReport.model;

import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.StringUtilities;

public class DSRReferencedTimeOffsetList {
	private Vector items = new Vector();

	public DSRReferencedTimeOffsetList() {

	}

	public boolean read(dicomHeader header) {
		// (0040,A138) Referenced Time Offsets
		dicomTLV tlv = header
				.findATLV(4235576);
		Vector v = Types.getValuesFromVR(tlv);
		// A null from getValuesFromVR keeps the current items; read always returns true.
		if (v != null) {
			items = v;
		}
		return true;
	}

	public String getValueString() {
		return StringUtilities.concatenateStrings(items, ",");
	}
}
