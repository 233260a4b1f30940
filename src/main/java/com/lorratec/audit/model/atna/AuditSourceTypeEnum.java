/*
 * Maps each audit source type to a one-digit string code, "1" for END_USER_DISPLAY_DEVICE through
 * "9" for OTHER; adddAuditSource writes these as csd-code.
 */
package com.lorratec.audit.model.atna;

public enum AuditSourceTypeEnum {

    END_USER_DISPLAY_DEVICE("1"),
    DATA_ACQUISITION_DEVICE("2"),
    WEB_SERVER("3"),
    APPLICATION_SERVER("4"),
    DATABASE("5"),
    SECURITY_SERVER("6"),
    NETWORK_COMPONENT("7"),
    OS("8"),
    OTHER("9");

    private final String value;

    private AuditSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }


}
