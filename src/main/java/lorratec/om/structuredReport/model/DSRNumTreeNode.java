/*
 * Tree node for a numeric content item that hands reading to a DSRNumericMeasurementValue and
 * exposes its number, unit and qualifier; readContentItem returns exactly that value's
 * readSequence result.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.dicomHeader;
import lorratec.util.properties.IFunctionProperties;

/**
 * Content item providing a numeric measurement with a coded unit and an
 * optional value qualifier.
 * 
 * 
 */
public class DSRNumTreeNode extends DSRDocumentTreeNode implements IFunctionProperties {
	DSRNumericMeasurementValue value = new DSRNumericMeasurementValue();

	public DSRNumTreeNode(int nodeType, String location) {
		super(nodeType, location);
	}

	@Override
	protected boolean readContentItem(dicomHeader header) {
		return value.readSequence(header);
	}

	@Override
	public String toString() {
		return super.toString() + " " + value;
	}

	public DSRCodedEntryValue getMeasurementUnit() {
		return value.getMeasurementUnit();
	}

	/**
	 * The number comes back as the string stored in the dataset, not parsed.
	 */
	public String getNumericValue() {
		return value.getNumericValue();
	}

	public DSRCodedEntryValue getValueQualifier() {
		return value.getValueQualifier();
	}

	@Override
  public String getCategory() {
		return "NumNode";
	}

}
