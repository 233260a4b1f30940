/*
 * Tree node for a spatial coordinate content item; reading, the graphic type name and the point
 * items all come from an embedded DSRSpatialCoordinateValue.
 */
package lorratec.om.structuredReport.model;

import java.util.Enumeration;

import lorratec.om.image.dicomHeader;
import lorratec.util.properties.IFunctionProperties;

public class DSRSCoordTreeNode extends DSRDocumentTreeNode implements IFunctionProperties {
	private DSRSpatialCoordinateValue value = new DSRSpatialCoordinateValue();

	public DSRSCoordTreeNode(int nodeType, String location) {
		super(nodeType, location);
	}

	@Override
	protected boolean readContentItem(dicomHeader header) {
		// The node's read succeeds or fails exactly as the spatial value's read does.
		return value.read(header);
	}

	@Override
  public String getCategory() {
		return "SCoord";
	}

	public String getGraphicTypeName() {
		return value.getGraphicTypeName();
	}

	public Enumeration getItems() {
		return value.getItems();
	}
}
