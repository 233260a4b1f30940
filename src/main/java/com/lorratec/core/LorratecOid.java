package com.lorratec.core;

/**
 * The object identifiers (OIDs) of the suite, under the root of the "lorratec.oid.root" system
 * property. Without that setting, the root is 2.25, the arc of identifiers built from UUIDs.
 */
public enum LorratecOid {
	/** Identifies the program itself (e.g. as DICOM Instance Creator UID, followed by the version). */
	TM_MEDICAL("1"),
	/** Root of the DICOM UIDs (studies, series, instances) that the suite creates. */
	DICOM_STUDY("2");

	private static final String ROOT_PROPERTY = "lorratec.oid.root";

	private static final String DEFAULT_ROOT = "2.25";

	private final String arc;

	LorratecOid(final String arc) {
		this.arc = arc;
	}

	/**
	 * @return the full OID, e.g. "2.25.2".
	 */
	@Override
	public String toString() {
		// The property is read on each call, so a root set later changes the OIDs given
		// afterwards; the root must have no trailing dot.
		return System.getProperty(ROOT_PROPERTY, DEFAULT_ROOT) + "." + arc;
	}
}
