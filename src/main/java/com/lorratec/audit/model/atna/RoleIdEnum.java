/*
 * Lists DICOM role identifiers, each bound when the class loads to a RoleIDCode that the nested
 * builder makes from code system "DCM", a code and a text. getValue returns that shared object,
 * and fromCode maps one back.
 */
package com.lorratec.audit.model.atna;

public enum RoleIdEnum {

	DCM_APP(RoleIdBuilder.buildEventType("DCM","110150","Application")),
	DCM_APP_LAUNCHER(RoleIdBuilder.buildEventType("DCM","110151","Application Launcher")),
	DCM_SOURCE_ROLE_ID(RoleIdBuilder.buildEventType("DCM","110153","Source Role ID")),
	DCM_DESTINATION_ID(RoleIdBuilder.buildEventType("DCM","110152","Destination Role ID")),
	DCM_DESTINATION_MEDIA(RoleIdBuilder.buildEventType("DCM","110154","Destination Media")),
	DCM_SOURCE_MEDIA(RoleIdBuilder.buildEventType("DCM","110155","Source Media"));

	RoleIDCode roleIdCode;

	private RoleIdEnum(RoleIDCode roleIdCode) {
		this.roleIdCode = roleIdCode;
	}

	public RoleIDCode getValue() {
		return roleIdCode;
	}

	/**
	 * Matches through RoleIDCode's own equals on the whole object rather than on the code alone;
	 * returns null when no constant matches or the argument is null.
	 */
	public static RoleIdEnum fromCode(RoleIDCode code) {
		for (RoleIdEnum e : RoleIdEnum.values()) {
			if(e.roleIdCode.equals(code)) {
				return e;
			}
		}
		return null;
	}
	
	static class RoleIdBuilder {
		private RoleIdBuilder() {}

		static RoleIDCode buildEventType(String codeSystemName, String csd, String originalText) {
			RoleIDCode roleIdCode = new RoleIDCode();
			roleIdCode.setCsdCode(csd);
			roleIdCode.setCodeSystemName(codeSystemName);
			roleIdCode.setOriginalText(originalText);
			return roleIdCode;
		}
	}

}
