/*
 * Maps participant object roles to codes "1" to "26", plus UNKNOWN as "9999"; getValue gives the
 * code and fromCode maps a code back.
 */
package com.lorratec.audit.model.atna;

public enum ParticipantObjectTypeRoleEnum {
	PATIENT("1"),
	LOCATION("2"),
	REPORT("3"),
	RESOURCE("4"),
	MASTER_FILE("5"),
	USER("6"),
	LIST("7"),
	DOCTOR("8"),
	SUBSCRIBER("9"),
	GUARANTOR("10"),
	SECURITY_USER_ENTITY("11"),
	SECURITY_USER_GROUP("12"),
	SECURITY_RESOURCE("13"),
	SECURITY_GRANULARITY_DEFINITION("14"),
	PROVIDER("15"),
	DATA_DESTINATION("16"),
	DATA_REPOSITORY("17"),
	SCHEDULE("18"),
	CUSTOMER("19"),
	JOB("20"),
	JOB_STREAM("21"),
	TABLE("22"),
	ROUTING_CRITERIA("23"),
	QUERY("24"),
	DATA_SOURCE("25"),
	PROCESSING_ELEMENT("26"),
	UNKNOWN("9999"),;


	private String value;

	private ParticipantObjectTypeRoleEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Never returns null: an unmatched or null code falls back to UNKNOWN, so fromCode("27")
	 * yields UNKNOWN.
	 */
	public static ParticipantObjectTypeRoleEnum fromCode(String code) {
		for (ParticipantObjectTypeRoleEnum e : ParticipantObjectTypeRoleEnum.values()) {
			if(e.value.equals(code)) {
				return e;
			}
		}
		return UNKNOWN;
	}
	

}
