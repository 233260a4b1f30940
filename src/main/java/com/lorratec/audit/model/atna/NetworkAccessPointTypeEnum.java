/*
 * Maps network access point kinds to the numeric string codes "1" to "5" that getValue returns.
 */
package com.lorratec.audit.model.atna;

public enum NetworkAccessPointTypeEnum {

    MACHINE_NAME("1"),
    IP_ADDRESS("2"),
    TELEPHONE_NUMBER("3"),
    EMAIL_ADDRESS("4"),
    URI("5");

    private final String value;

    NetworkAccessPointTypeEnum(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }

}
