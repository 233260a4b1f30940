/*
 * Tree node for a temporal coordinate content item; reading, the range type name and the
 * comma-joined sample position, time offset and datetime lists all come from an embedded
 * DSRTemporalCoordinatesValue.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.dicomHeader;
import lorratec.util.properties.IFunctionProperties;

public class DSRTCoordTreeNode extends DSRDocumentTreeNode implements IFunctionProperties {
	DSRTemporalCoordinatesValue value = new DSRTemporalCoordinatesValue();

	public DSRTCoordTreeNode(int nodeType, String location) {
		super(nodeType, location);
	}

	@Override
	protected boolean readContentItem(dicomHeader header) {
		// This read cannot fail, since DSRTemporalCoordinatesValue.read returns true on every
		// path.
		return value.read(header);
	}

	@Override
  public String getCategory() {
		return "TCOORD";
	}

	public String getDateTimeListString() {
		return value.getDateTimeListString();
	}

	public String getSamplePositionListString() {
		return value.getSamplePositionListString();
	}

	public String getTemporalRangeTypeName() {
		return value.getTemporalRangeTypeName();
	}

	public String getTimeOffsetListString() {
		return value.getTimeOffsetListString();
	}
}
