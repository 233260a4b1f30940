package lorratec.om.structuredReport.types;

import java.util.Calendar;
import java.util.Vector;

import lorratec.db.util_2;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.VectorUtilities;

/**
 * Model of image management related types.
 */
public final class Types {

	/**
	 * Document types
	 */
	public static final DocumentTypes documentTypes = new DocumentTypes();

	/**
	 * Document Completion flags Types
	 */
	public static final DocumentCompletions completionFlags = new DocumentCompletions();

	/**
	 * Value types
	 */
	public static final ValueTypes valueTypes = new ValueTypes();

	/**
	 * Relationship types
	 */
	public static final RelationShipTypes relationshipTypes = new RelationShipTypes();

	/**
	 * Continuity of contents types
	 */
	public static final ContinuityOfContents continuityOfContents = new ContinuityOfContents();

	/**
	 * Graphic types
	 */
	public static final GraphicTypes graphicTypes = new GraphicTypes();

	/**
	 * Temporal Types
	 */
	public static final TemporalRanges temporalRanges = new TemporalRanges();

	/**
	 * Document Verification flags Types
	 */
	public static final DocumentVerifications documentVerifications = new DocumentVerifications();

	/**
	 * Shared map instances; the constructors are protected, so code outside this package reads
	 * these fields instead of creating maps.
	 */
	public static final CharacterSets characterSets = new CharacterSets();

	/**
	 * Get string content from given tag in corresponding dicom header.
	 * 
	 * @param header
	 * @param tagKey
	 * @return string content (null if not existing).
	 */
	public static String getStringValueFromDataSet(dicomHeader header, int tagKey) {
		// The header must not be null; only a missing tag yields null.
		dicomTLV valueTlv = header.findATLV(tagKey);
		return valueTlv == null ? null : valueTlv.getString();
	}

	/**
	 * Get sequence from given tag in corresponding dicom header.
	 * 
	 * @param header
	 * @param tagKey
	 * @return sequence (null if not existing).
	 */
	public static Vector getSequenceFromDataset(dicomHeader header, int tagKey) {
		dicomTLV valueTlv = header.findATLV(tagKey);
		return valueTlv == null ? null : valueTlv.getItems();
	}

	/**
	 * Get values (V)alue from TLV (part of VR). A single value is wrapped in a
	 * Vector.
	 * 
	 * @param tlv
	 *            TLV with VR set.
	 * @return all values from the VR extracted from the TLV, or null if the
	 *         TLV or its value is missing.
	 */
	public static Vector getValuesFromVR(dicomTLV tlv) {
		if (tlv == null)
			return null;

		Object val = tlv.getValueFromVR();
		if (val == null)
			return null;

		// A multi-valued element comes back as the Vector from the TLV itself. Any single value is
		// wrapped, so a caller always gets a Vector or null.
		if (val instanceof Vector) {
			Vector vals = (Vector) val;
			return vals;
		} else {
			return VectorUtilities.newVector(val);
		}
	}

	/**
	 * Format a dicom formatted string in IVR_LEb representation.
	 * 
	 * @param dicomFormatedDate
	 *            dicom formatted date/time string.
	 * @return formated date/time in normal local representation.
	 */
	public static String formatDicomDate(String dicomFormatedDate) {
		// The date and time variants do not check for null or empty input, unlike
		// formatDicomDateAndTime.
		Calendar c = util_2.getCalendarFromDicomString(dicomFormatedDate, 0);
		return util_2.getStringFromDateCalendar(c, 0);
	}

	/**
	 * Format a dicom formatted string in IVR_LEb representation.
	 * 
	 * @param dicomFormatedTime
	 *            dicom formatted date/time string.
	 * @return formated date/time in normal local representation.
	 */
	public static String formatDicomTime(String dicomFormatedTime) {
		Calendar c = util_2.getCalendarFromDicomHour(dicomFormatedTime, 0);
		return util_2.getStringFromTimeCalendar(c);
	}

	/**
	 * Format a dicom formatted string in IVR_LEb representation.
	 * 
	 * @param dicomFormatedDateAndTime
	 *            dicom formatted date/time string.
	 * @return formated date/time in normal local representation.
	 */
	public static String formatDicomDateAndTime(String dicomFormatedDateAndTime) {
		// Null and empty input give null before any parsing.
		if (dicomFormatedDateAndTime == null
				|| dicomFormatedDateAndTime.isEmpty()) {
			return null;
		}
		Calendar c = util_2.getCalendarFromDicomDateTime(dicomFormatedDateAndTime);
		return util_2.getStringFromCalendar(c, 0);
	}

	/**
	 * Format a dicom person name in its normal representation.
	 * 
	 * @param dicomPersonName
	 * @return formatted person name.
	 */
	public static String formatPersonName(String dicomPersonName) {
		// A null name yields an object with no components, which is passed to the string
		// concatenation helper as an empty vector.
		DicomPersonName pn = new DicomPersonName(dicomPersonName);
		return pn.getFormatedName();
	}

}
