/*
 * Tree node for a UID reference content item, storing the UID string through a DSRStringValue.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.dicomHeader;
import lorratec.util.properties.IFunctionProperties;

public class DSRUIDRefTreeNode extends DSRDocumentTreeNode implements IFunctionProperties {
	DSRStringValue value = new DSRStringValue();

	public DSRUIDRefTreeNode(int nodeType, String location) {
		super(nodeType, location);
	}

	@Override
	protected boolean readContentItem(dicomHeader header) {
		// (0040,A124) UID
		return value.read(header, 4235556);
	}

	/**
	 * Null if the UID tag was missing, in which case readContentItem returned false.
	 */
	public String getValue() {
		return value.getValue();
	}
	@Override
  public String getCategory() {
		return "UIDRefNode";
	}
}
