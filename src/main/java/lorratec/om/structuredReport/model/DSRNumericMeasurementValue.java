package lorratec.om.structuredReport.model;

import java.util.Vector;

import lorratec.om.image.dicomHeader;
import lorratec.om.structuredReport.types.Types;

public class DSRNumericMeasurementValue {
	/**
	 * number as string
	 */
	private String numericValue;
	private DSRCodedEntryValue measurementUnit = new DSRCodedEntryValue();
	/**
	 * CID 42 - Numeric Value Qualifier, optional
	 */
	private DSRCodedEntryValue valueQualifier = new DSRCodedEntryValue();

	/**
	 * @return false KO
	 */
	public boolean readSequence(dicomHeader header) {
		// (0040,A300) Measured Value Sequence
		Vector items = Types.getSequenceFromDataset(header, 4236032);
		// A missing or empty sequence fails the whole node. Only the first item is read; any
		// further items are ignored.
		if (items == null || items.isEmpty()) {
			return false;
		}

		dicomHeader itemHeader = (dicomHeader) items.firstElement();
		if (!readItem(itemHeader)) {
			return false;
		}

		// (0040,A301) Numeric Value Qualifier Code Sequence
		valueQualifier.readSequence(header, 4236033); // optional
		return true;
	}

	private boolean readItem(dicomHeader header) {
		// 0040.A30A -> String
		numericValue = Types.getStringValueFromDataSet(header, 4236042);
		// The unit is checked only after the value is found. When either is missing, the
		// measurement is rejected.
		if (numericValue == null) {
			return false;
		}

		// (0040,08EA) Measurement Units Code Sequence
		if (!measurementUnit.readSequence(header, 4196586)) {
			return false;
		}

		// Measurement qualifier optional. Might be used by DICOM-compliant report
		// writers to represent values between thresholds or derived functions such
		// as normal, max or min.

		return true;
	}

	@Override
  public String toString() {
		return numericValue + " (unit:" + measurementUnit + ", qual:" + valueQualifier
				+ ")";
	}

	public DSRCodedEntryValue getMeasurementUnit() {
		return measurementUnit;
	}

	public String getNumericValue() {
		return numericValue;
	}

	public DSRCodedEntryValue getValueQualifier() {
		return valueQualifier;
	}

}
