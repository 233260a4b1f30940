package com.lorratec.rsql.dictionary;

/**
 * The fields the annotation registry can be queried on, with their name in RSQL queries.
 */
public enum QueryField {
	/**
	 * The RSQL names must stay unique: getFieldByRsqlId returns the first constant whose name
	 * matches.
	 */
	ANNOTATION_URI("annotation.uri"),
	ANNOTATION_EXCLUDE_DELETED("annotation.excludeDeleted"),
	IMAGE_SOP_IUID("image.sopInstanceUid"),
	SERIES_ID_TM("series.internalId"),
	STUDY_IUID("study.instanceUid"),
	STUDY_ACCESSION_NB("study.accessionNumber"),
	PATIENT_ID_TM("patient.idTm"),
	PATIENT_URI("patient.uri");

	private final String rsqlId;

	private QueryField(String rsqlId) {
		this.rsqlId = rsqlId;
	}

	/**
	 * @return the name of the field in RSQL queries
	 */
	public String getRsqlId() {
		return rsqlId;
	}

	/**
	 * @return the field of the RSQL name, or null for an unknown name
	 */
	public static QueryField getFieldByRsqlId(String rsqlId) {
		for (QueryField field : values()) {
			// A null name matches no field, so null is returned.
			if (field.rsqlId.equals(rsqlId)) {
				return field;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// String concatenation writes the name used in queries.
		return rsqlId;
	}
}
