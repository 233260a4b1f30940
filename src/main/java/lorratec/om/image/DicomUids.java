/*
 * Maps a DICOM storage SOP class UID to the modality code of the objects it stores, using a lookup
 * table that is built once in a static initializer and then wrapped as read-only. The single
 * public method trims its argument and looks it up. It returns null for a null UID and for any UID
 * that is not a key, and the class is never instantiated.
 */
package lorratec.om.image;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Standard DICOM storage SOP class UIDs (DICOM PS3.4 annex B) and the modality of the objects
 * each one stores.
 */
public final class DicomUids {

	/**
	 * Lookup is by exact string match, so a UID with an extra suffix is not resolved through its
	 * parent. For example "1.2.840.10008.5.1.4.1.1.2.1" gives CT only because it has its own
	 * entry.
	 */
	private static final Map<String, String> MODALITY_BY_SOP_CLASS_UID;
	static {
		// A second put with the same key would silently replace the earlier modality, so each UID
		// should appear only once in this block.
		Map<String, String> map = new HashMap<>();
		// Computed and digital radiography, mammography, intra-oral
		map.put("1.2.840.10008.5.1.4.1.1.1", "CR");
		map.put("1.2.840.10008.5.1.4.1.1.1.1", "DX");
		map.put("1.2.840.10008.5.1.4.1.1.1.1.1", "DX");
		map.put("1.2.840.10008.5.1.4.1.1.1.2", "MG");
		map.put("1.2.840.10008.5.1.4.1.1.1.2.1", "MG");
		map.put("1.2.840.10008.5.1.4.1.1.1.3", "IO");
		map.put("1.2.840.10008.5.1.4.1.1.1.3.1", "IO");
		// The 13.1.x family lands on XA, DX or MG, one entry at a time, so modality cannot be
		// inferred from a shared UID prefix.
		map.put("1.2.840.10008.5.1.4.1.1.13.1.1", "XA");
		map.put("1.2.840.10008.5.1.4.1.1.13.1.2", "DX");
		map.put("1.2.840.10008.5.1.4.1.1.13.1.3", "MG");
		map.put("1.2.840.10008.5.1.4.1.1.13.1.4", "MG");
		map.put("1.2.840.10008.5.1.4.1.1.13.1.5", "MG");
		// CT
		map.put("1.2.840.10008.5.1.4.1.1.2", "CT");
		map.put("1.2.840.10008.5.1.4.1.1.2.1", "CT");
		map.put("1.2.840.10008.5.1.4.1.1.2.2", "CT");
		// Ultrasound
		map.put("1.2.840.10008.5.1.4.1.1.3", "US");
		map.put("1.2.840.10008.5.1.4.1.1.3.1", "US");
		map.put("1.2.840.10008.5.1.4.1.1.6", "US");
		map.put("1.2.840.10008.5.1.4.1.1.6.1", "US");
		map.put("1.2.840.10008.5.1.4.1.1.6.2", "US");
		// MR
		map.put("1.2.840.10008.5.1.4.1.1.4", "MR");
		map.put("1.2.840.10008.5.1.4.1.1.4.1", "MR");
		map.put("1.2.840.10008.5.1.4.1.1.4.2", "MR");
		map.put("1.2.840.10008.5.1.4.1.1.4.3", "MR");
		map.put("1.2.840.10008.5.1.4.1.1.4.4", "MR");
		// Nuclear medicine and PET
		map.put("1.2.840.10008.5.1.4.1.1.5", "NM");
		map.put("1.2.840.10008.5.1.4.1.1.20", "NM");
		map.put("1.2.840.10008.5.1.4.1.1.128", "PT");
		map.put("1.2.840.10008.5.1.4.1.1.128.1", "PT");
		map.put("1.2.840.10008.5.1.4.1.1.130", "PT");
		// Secondary capture
		map.put("1.2.840.10008.5.1.4.1.1.7", "OT");
		map.put("1.2.840.10008.5.1.4.1.1.7.1", "OT");
		map.put("1.2.840.10008.5.1.4.1.1.7.2", "OT");
		map.put("1.2.840.10008.5.1.4.1.1.7.3", "OT");
		map.put("1.2.840.10008.5.1.4.1.1.7.4", "OT");
		// Presentation states
		map.put("1.2.840.10008.5.1.4.1.1.11.1", "PR");
		map.put("1.2.840.10008.5.1.4.1.1.11.2", "PR");
		map.put("1.2.840.10008.5.1.4.1.1.11.3", "PR");
		map.put("1.2.840.10008.5.1.4.1.1.11.4", "PR");
		// X-ray angiography and fluoroscopy
		map.put("1.2.840.10008.5.1.4.1.1.12.1", "XA");
		map.put("1.2.840.10008.5.1.4.1.1.12.1.1", "XA");
		map.put("1.2.840.10008.5.1.4.1.1.12.2", "RF");
		map.put("1.2.840.10008.5.1.4.1.1.12.2.1", "RF");
		map.put("1.2.840.10008.5.1.4.1.1.12.3", "XA");
		// Visible light
		map.put("1.2.840.10008.5.1.4.1.1.77.1.1", "ES");
		map.put("1.2.840.10008.5.1.4.1.1.77.1.1.1", "ES");
		map.put("1.2.840.10008.5.1.4.1.1.77.1.2", "GM");
		map.put("1.2.840.10008.5.1.4.1.1.77.1.2.1", "GM");
		map.put("1.2.840.10008.5.1.4.1.1.77.1.3", "SM");
		map.put("1.2.840.10008.5.1.4.1.1.77.1.4", "XC");
		map.put("1.2.840.10008.5.1.4.1.1.77.1.4.1", "XC");
		map.put("1.2.840.10008.5.1.4.1.1.77.1.5.1", "OP");
		map.put("1.2.840.10008.5.1.4.1.1.77.1.5.2", "OP");
		map.put("1.2.840.10008.5.1.4.1.1.77.1.5.4", "OPT");
		map.put("1.2.840.10008.5.1.4.1.1.77.1.6", "SM");
		// Structured reports and key objects
		map.put("1.2.840.10008.5.1.4.1.1.88.11", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.22", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.33", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.34", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.35", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.40", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.50", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.59", "KO");
		map.put("1.2.840.10008.5.1.4.1.1.88.65", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.67", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.68", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.69", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.70", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.71", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.72", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.73", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.74", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.75", "SR");
		map.put("1.2.840.10008.5.1.4.1.1.88.76", "SR");
		// Segmentation, registration, encapsulated documents
		map.put("1.2.840.10008.5.1.4.1.1.66", "OT");
		map.put("1.2.840.10008.5.1.4.1.1.66.1", "REG");
		map.put("1.2.840.10008.5.1.4.1.1.66.3", "REG");
		map.put("1.2.840.10008.5.1.4.1.1.66.4", "SEG");
		map.put("1.2.840.10008.5.1.4.1.1.104.1", "DOC");
		map.put("1.2.840.10008.5.1.4.1.1.104.2", "DOC");
		// Radiotherapy
		map.put("1.2.840.10008.5.1.4.1.1.481.1", "RTIMAGE");
		// Modality values are not fixed two-letter codes, as RTDOSE here and OPT above show, so
		// callers should not assume a length.
		map.put("1.2.840.10008.5.1.4.1.1.481.2", "RTDOSE");
		map.put("1.2.840.10008.5.1.4.1.1.481.3", "RTSTRUCT");
		map.put("1.2.840.10008.5.1.4.1.1.481.4", "RTRECORD");
		map.put("1.2.840.10008.5.1.4.1.1.481.5", "RTPLAN");
		map.put("1.2.840.10008.5.1.4.1.1.481.6", "RTRECORD");
		map.put("1.2.840.10008.5.1.4.1.1.481.7", "RTRECORD");
		map.put("1.2.840.10008.5.1.4.1.1.481.8", "RTPLAN");
		map.put("1.2.840.10008.5.1.4.1.1.481.9", "RTRECORD");
		// Java class initialization finishes before any call can read the field, so the shared map
		// is complete when it is first used. The read-only wrapper rejects later puts.
		MODALITY_BY_SOP_CLASS_UID = Collections.unmodifiableMap(map);
	}

	/**
	 * A private constructor keeps the class static-only.
	 */
	private DicomUids() {
	}

	/**
	 * @param sopClassUid a storage SOP class UID, for example "1.2.840.10008.5.1.4.1.1.2"
	 * @return the modality of the objects of that class, for example "CT", or null for a null or
	 *         unknown class
	 */
	public static String getModalityFromSopClassUid(String sopClassUid) {
		// This check is needed because calling trim on null would throw a NullPointerException.
		if (sopClassUid == null) {
			return null;
		}
		// String.trim strips leading and trailing characters up to U+0020, including NUL padding.
		// For example, " 1.2.840.10008.5.1.4.1.1.2\0" becomes "1.2.840.10008.5.1.4.1.1.2", which
		// gives CT.
		return MODALITY_BY_SOP_CLASS_UID.get(sopClassUid.trim());
	}
}
