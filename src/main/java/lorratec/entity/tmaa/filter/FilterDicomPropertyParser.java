/*
 * Collects DICOM entries from DICOM filter lines. Each successful parse appends one DicomProperty
 * built from a hexadecimal group, a sub-group and the remaining arguments, and callers read the
 * entries back by index in parse order.
 */
package lorratec.entity.tmaa.filter;

import java.util.Vector;

public final class FilterDicomPropertyParser extends AbstractFilterPropertyParser {
	private static final long serialVersionUID = -4400968978672020748L;
	
	public int getNumberOfDicomProperties() {
		return parsedProperties.size();
	}

	public DicomProperty getDicomProperty(int index) {
		return (DicomProperty)parsedProperties.elementAt(index);
	}

	@Override
	public String getProperty() {
		return "DICOM";
	}

	@Override
	protected int getMinimumNumberOfArguments() {
		return 3;
	}

	/**
	 * The base class guarantees at least three arguments, so the value array gets one or more
	 * entries. Example: 0x0008, 0x0060, CT, MR stores the values CT and MR. A bad tag returns an
	 * error and adds nothing.
	 */
	@Override
	protected String processArguments(String[] propertyArguments) {
		String result = null;

		String dicomGroup = propertyArguments[0];
		String dicomSubGroup = propertyArguments[1];

		if (areIllegalGroupAndSubgroup(dicomGroup, dicomSubGroup)) {
			result = "Illegal DICOM tag [" + dicomGroup + "," + dicomSubGroup + "]";
		} else {
			int numberOfRemainingArgument = propertyArguments.length - 2;
			String[] values = new String[numberOfRemainingArgument];
			for (int i = 0; i < values.length; i++) {
				values[i] = propertyArguments[i + 2];
			}

			parsedProperties.addElement(new DicomProperty(dicomGroup, dicomSubGroup, values));
		}

		return result;
	}
		
	private boolean areIllegalGroupAndSubgroup(String dicomGroup, String dicomSubGroup) {
		return DicomProperty.isIllegalAsGroupOrSubGroup(dicomGroup)
		       || DicomProperty.isIllegalAsGroupOrSubGroup(dicomSubGroup);
	}
	
	/**
	 * Grows with every successful parse and is never cleared in this class, so one instance
	 * accumulates all DICOM lines given to it.
	 */
	private final Vector parsedProperties = new Vector();
}
