/*
 * Collects the DICOM fields named on SPECIFIC filter lines. Each valid hexadecimal group and
 * sub-group pair becomes a DicomField, kept in parse order and read back by index.
 */
package lorratec.entity.tmaa.filter;

import java.util.Vector;

public final class FilterSpecificParser extends AbstractFilterPropertyParser {

	private static final long serialVersionUID = -6754540445577543030L;
	
	/**
	 * Raw Vector of DicomField, appended to on each valid line and never cleared in this class.
	 */
	private final Vector dicomFields = new Vector();
	
	public int getNumberOfDicomFields() {
		return dicomFields.size();
	}

	public DicomField getDicomField(int index) {
		return (DicomField)dicomFields.elementAt(index);
	}
	
	@Override
	public String getProperty() {
		return "SPECIFIC";
	}

	@Override
	public int getMinimumNumberOfArguments() {
		return 2;
	}

	/**
	 * Arguments after the second are ignored. The validation applies the same 0x-prefix and
	 * Integer.decode test as stringToInt, and decode never yields a negative value from such a
	 * string, so the conversion below does not throw once it passes. For example, 0x0010 and
	 * 0x0020 become the field 16, 32.
	 */
	@Override
	protected String processArguments(String[] propertyArguments) {
		String result = null;
		
		String dicomGroup = propertyArguments[0];
		String dicomSubGroup = propertyArguments[1];
		
		if (areIllegalDicomGroupAndSubGroup(dicomGroup, dicomSubGroup)) {
			result = "Illegal DICOM tag: [" + dicomGroup + "," + dicomSubGroup + "]";
		} else {
			DicomField dicomField = new DicomField(DicomField.stringToInt(dicomGroup), DicomField.stringToInt(dicomSubGroup));
			dicomFields.addElement(dicomField);
		}
		
		return result;
	}

	private boolean areIllegalDicomGroupAndSubGroup(String dicomGroup, String dicomSubGroup) {
		return DicomProperty.isIllegalAsGroupOrSubGroup(dicomGroup)
		       || DicomProperty.isIllegalAsGroupOrSubGroup(dicomSubGroup);
	}
}
