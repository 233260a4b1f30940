/*
 * Reads a temporal coordinate: a range type string, mapped to an int through Types.temporalRanges,
 * followed by three optional value lists. The lists are read only when the range type is present;
 * otherwise they stay empty. read returns true on every path, so callers never see a failure from
 * it.
 */
package lorratec.om.structuredReport.model;

import lorratec.om.image.dicomHeader;
import lorratec.om.structuredReport.types.Types;
import lorratec.util.System_Out_Display;

/**
 * Temporal coordinates: range type with sample positions, time offsets and
 * date times
 */
public class DSRTemporalCoordinatesValue {
	/**
	 * Zero until a read finds a range type; getTemporalRangeTypeName passes whatever it holds to
	 * Types.temporalRanges.getName.
	 */
	private int temporalRangeType;
	private DSRReferencedSamplePositionList SamplePositionList = new DSRReferencedSamplePositionList();
	private DSRReferencedTimeOffsetList TimeOffsetList = new DSRReferencedTimeOffsetList();
	private DSRReferencedDatetimeList DatetimeList = new DSRReferencedDatetimeList();

	public DSRTemporalCoordinatesValue() {

	}

	public boolean read(dicomHeader header) {
		// (0040,A130) Temporal Range Type
		String typeString = Types.getStringValueFromDataSet(header,
				4235568);
		if (typeString == null) { // optional
			return true;
		}
		temporalRangeType = Types.temporalRanges.getType(typeString);
		// An unrecognized type is only logged as a message, and the three lists are still read.
		if (!Types.temporalRanges.isValid(temporalRangeType)) {
			System_Out_Display.addSaveMsg("DSRTemporalCoordinatesValue: invalid TemporalRangeType"
					+ typeString);
		}
		SamplePositionList.read(header);
		TimeOffsetList.read(header);
		DatetimeList.read(header);

		return true;
	}

	public String getTemporalRangeTypeName() {
		return Types.temporalRanges.getName(temporalRangeType);
	}

	public String getSamplePositionListString() {
		return SamplePositionList.getValueString();
	}

	public String getTimeOffsetListString() {
		return TimeOffsetList.getValueString();
	}

	public String getDateTimeListString() {
		return DatetimeList.getValueString();
	}
}
