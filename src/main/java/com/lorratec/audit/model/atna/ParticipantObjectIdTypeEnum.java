/*
 * Lists the identifier types a participant object can carry. Each constant is bound, when the
 * class loads, to a ParticipantObjectIDTypeCode that the nested builder makes from a code system
 * name, a code and a display text. The codes come from RFC-3881, DCM, TM and an IHE transaction.
 * getValue exposes the built code object, and fromCode turns a code back into its constant by
 * comparing code values only.
 */
package com.lorratec.audit.model.atna;

/**
 * Reference :RFC-3881
 */
public enum ParticipantObjectIdTypeEnum {

	/**
	 * Each constant gets its own code object, built once as the enum initialises. The code values
	 * differ across all four systems, so the code alone picks out one constant.
	 */
	MEDICAL_RECORD_NB(ObjectIdTypeBuilder.buildEventType("RFC-3881","1","Medical Record Number")),
	PATIENT_NB(ObjectIdTypeBuilder.buildEventType("RFC-3881","2","Patient Number")),
	ENCOUNTER_NB(ObjectIdTypeBuilder.buildEventType("RFC-3881","3","Encounter Nuumber")),
	ENROLEE_NB(ObjectIdTypeBuilder.buildEventType("RFC-3881","4","Enrollee Number")),
	SOCIAL_SECURITY_NB(ObjectIdTypeBuilder.buildEventType("RFC-3881","5","Social Security Number")),
	ACCOUNT_NB(ObjectIdTypeBuilder.buildEventType("RFC-3881","6","Account Number")),	
	GUARANTOR_NB(ObjectIdTypeBuilder.buildEventType("RFC-3881","7","Guarantor Number")),
	REPORT_NAME(ObjectIdTypeBuilder.buildEventType("RFC-3881","8","Report Name")),
	REPORT_NB(ObjectIdTypeBuilder.buildEventType("RFC-3881","9","Report Number")),	
	SEARCH_CRITERIA(ObjectIdTypeBuilder.buildEventType("RFC-3881","10","Search Criteria")),
	USER_ID(ObjectIdTypeBuilder.buildEventType("RFC-3881","11","User Identifier")),
	URI(ObjectIdTypeBuilder.buildEventType("RFC-3881","12","URI")),
	DCM_STUDY_INSTANCE(ObjectIdTypeBuilder.buildEventType("DCM","110180","Study Instance UID")),	
	DCM_SOP_CLASS(ObjectIdTypeBuilder.buildEventType("DCM","110181","SOP Class UID")),
	DCM_NODE_ID(ObjectIdTypeBuilder.buildEventType("DCM","110182","Node ID")),	
	TM_DOCUMENT_ID(ObjectIdTypeBuilder.buildEventType("TM","42300","Document ID")),
	TM_USER_ROLE_ID(ObjectIdTypeBuilder.buildEventType("TM","42301","User role ID")),
	TM_USER_PROPERTY_ID(ObjectIdTypeBuilder.buildEventType("TM","42302","User property ID")),
	TM_USER_PRESET_ID(ObjectIdTypeBuilder.buildEventType("TM","42303","User preset ID")),
	TM_USER_PREFERENCES_ID(ObjectIdTypeBuilder.buildEventType("TM","42304","User preferences ID")),
	TM_USER_GROUP(ObjectIdTypeBuilder.buildEventType("TM","42305","User Group")),
	TM_MEASURE_ID(ObjectIdTypeBuilder.buildEventType("TM","42306","Measure ID")),
	TM_LABEL(ObjectIdTypeBuilder.buildEventType("TM","42307","Label")),
	TM_TASK(ObjectIdTypeBuilder.buildEventType("TM","42308","Scheduled Task")),
	TM_JOB(ObjectIdTypeBuilder.buildEventType("TM","42309","Job")),
	IHE_PIX_QUERY(ObjectIdTypeBuilder.buildEventType("IHE Transactions","ITI-9","PIX Query"));



	/**
	 * getValue returns this same object on every call, so calling a setter on it changes this
	 * constant's code for every later user.
	 */
	final ParticipantObjectIDTypeCode objectIdType;

	private ParticipantObjectIdTypeEnum(ParticipantObjectIDTypeCode objectIdType) {
		this.objectIdType = objectIdType;
	}

	public ParticipantObjectIDTypeCode getValue() {
		return objectIdType;
	}

	/**
	 * Returns the first constant whose code equals the argument's code, ignoring the code system
	 * name and the text; for example, a code "110181" yields DCM_SOP_CLASS. Returns null when
	 * nothing matches, and a null argument throws NullPointerException.
	 */
	public static ParticipantObjectIdTypeEnum fromCode(ParticipantObjectIDTypeCode code) {
		for (ParticipantObjectIdTypeEnum e : ParticipantObjectIdTypeEnum.values()) {
			if(e.objectIdType.getCsdCode().equals(code.getCsdCode())) {
				return e;
			}
		}
		return null;
	}
	
	static class ObjectIdTypeBuilder {
		private ObjectIdTypeBuilder() {}
		static ParticipantObjectIDTypeCode buildEventType(String codeSystemName, String csd, String originalText) {
			ParticipantObjectIDTypeCode objectIdType = new ParticipantObjectIDTypeCode();
			objectIdType.setCsdCode(csd);
			objectIdType.setCodeSystemName(codeSystemName);
			objectIdType.setOriginalText(originalText);
			return objectIdType;
		}
	}
}
