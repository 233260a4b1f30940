/*
 * Maps each data life-cycle stage to a numeric code held as a string, "1" through "15"; getValue
 * returns that string, and no reverse lookup is offered.
 */
package com.lorratec.audit.model.atna;

public enum ParticipantObjectDataLifeCycleEnum {

	ORIGINATION("1"),
	IMPORT("2"),
	AMENDMENT("3"),
	VERIFICATION("4"),
	TRANSLATION("5"),
	ACCESS("6"),
	DEIDENTIFICATION("7"),
	AGGREGATION("8"),
	REPORT("9"),
	EXPORT("10"),
	DISCLOSURE("11"),
	RECEIPT_OF_DISCLOSURE("12"),
	ARCHIVING("13"),
	LOGICAL_DELETION("14"),
	PERMANENT_ERASURE("15"),;

	private String value;

	private ParticipantObjectDataLifeCycleEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
}
