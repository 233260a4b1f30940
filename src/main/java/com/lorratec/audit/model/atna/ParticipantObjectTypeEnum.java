/*
 * Maps participant object types to codes "1" to "4"; fromCode returns the constant whose code
 * equals the given string, or null for an unknown or null code.
 */
package com.lorratec.audit.model.atna;

public enum ParticipantObjectTypeEnum {
	PERSON("1"),
	SYSTEM("2"),
	ORGANIZATION("3"),
	OTHER("4");

	private String value;

	private ParticipantObjectTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
	
	public static ParticipantObjectTypeEnum fromCode(String code){
		for (ParticipantObjectTypeEnum e : ParticipantObjectTypeEnum.values()) {
			if(e.value.equals(code)) {
				return e;
			}
		}
		return null;
	}
}
