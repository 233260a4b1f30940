/*
 * Tree node for a text content item, storing its text through a DSRStringValue that logs an error
 * when the tag is missing.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.dicomHeader;
import lorratec.util.properties.IFunctionProperties;

public class DSRTextTreeNode extends DSRDocumentTreeNode implements IFunctionProperties {
	private DSRStringValue value = new DSRStringValue();

	public DSRTextTreeNode(int nodeType, String location) {
		super(nodeType, location);
	}

	@Override
	protected boolean readContentItem(dicomHeader header) {
			// (0040,A160) Text Value
			return value.read(header, 4235616);
	}

	@Override
	public String toString() {
		return super.toString() + " " + value;
	}

	/**
	 * Null when the text tag was missing from the item.
	 */
	public String getValue() {
		return value.getValue();
	}
	@Override
  public String getCategory() {
		return "nodetext";
	}
}
