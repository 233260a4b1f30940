/*
 * Keeps the Referenced Sample Positions of a temporal coordinate as a vector and joins them with
 * commas for display.
 */
package lorratec.om.structuredReport.model;

import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.StringUtilities;

public class DSRReferencedSamplePositionList {
	private Vector items = new Vector();

	public DSRReferencedSamplePositionList() {

	}

	public boolean read(dicomHeader header) {
		// (0040,A132) Referenced Sample Positions
		dicomTLV tlv = header
				.findATLV(4235570);
		Vector v = Types.getValuesFromVR(tlv);
		// When getValuesFromVR yields null, items stays as it was; read returns true in every
		// case.
		if (v != null) {
			items = v;
		}
		return true;
	}

	public String getValueString() {
		return StringUtilities.concatenateStrings(items, ",");
	}
}
