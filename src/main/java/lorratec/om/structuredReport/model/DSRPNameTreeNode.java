/*
 * Tree node for a person-name content item, read as a plain string and wrapped in a
 * DicomPersonName on request.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.dicomHeader;
import lorratec.om.structuredReport.types.DicomPersonName;
import lorratec.util.properties.IFunctionProperties;

public class DSRPNameTreeNode extends DSRDocumentTreeNode implements IFunctionProperties {
	DSRStringValue value = new DSRStringValue();

	public DSRPNameTreeNode(int nodeType, String location) {
		super(nodeType, location);
	}

	@Override
	protected boolean readContentItem(dicomHeader header) {
		// (0040,A123) Person Name, else (0040,A075) Verifying Observer Name
		if (!value.read(header, 4235555)
				&& !value.read(header, 4235381)) {
			// Reached only when both tags are missing; each failed DSRStringValue.read records an
			// error, so a hit on the fallback tag still leaves one logged miss.
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return super.toString() + " : " + value;
	}

	public DicomPersonName getValue() {
		return new DicomPersonName(value.getValue());
	}
	@Override
  public String getCategory() {
		return "PnameNode";
	}
}
