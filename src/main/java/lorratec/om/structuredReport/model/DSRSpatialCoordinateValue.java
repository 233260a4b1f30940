package lorratec.om.structuredReport.model;

import java.util.Enumeration;

import lorratec.om.image.dicomHeader;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.System_Out_Display;

/**
 * Defines a set of geometric points or regions, such as circles, poly-lines and
 * so forth, within a two-dimensional coordinate system.
 */
public class DSRSpatialCoordinateValue {
	private int graphicType;
	private DSRGraphicDataList graphicDataList = new DSRGraphicDataList();

	public boolean read(dicomHeader header) {
		// (0070,0023) Graphic Type
		String graphicTypeString = Types.getStringValueFromDataSet(header,
				7340067);
		// An absent or empty Graphic Type returns true without reading graphic data, and
		// graphicType stays 0.
		if (graphicTypeString == null || graphicTypeString.isEmpty()) {
      return true; // optional, not always present
    }
		graphicType = Types.graphicTypes.getType(graphicTypeString);
		// An unknown type is only logged. It does not fail the read, and the graphic data is still
		// parsed.
		if (!Types.graphicTypes.isValid(graphicType)) {
			System_Out_Display.addSaveError("DSRSpatialCoodinateValue: invalid graphic type "
					+ graphicTypeString);
		}
		// Only a failure of the graphic data makes the node invalid.
		if (!graphicDataList.read(header)) {
			return false;
		}
		return true;
	}

	public String getGraphicTypeName() {
		return Types.graphicTypes.getName(graphicType);
	}

	public Enumeration getItems() {
		return graphicDataList.getItems();
	}
}
