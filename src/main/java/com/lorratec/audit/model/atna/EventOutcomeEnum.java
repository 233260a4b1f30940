/*
 * Maps audit outcome severities to their numeric string codes and back.
 */
package com.lorratec.audit.model.atna;

public enum EventOutcomeEnum {

    SUCCESS("0"),
    MINOR_FAILURE("4"),
    SERIOUS_FAILURE("8"),
    MAJOR_FAILURE("12");

    private String value;

    EventOutcomeEnum(String value){
        this.value = value;
    }

    public String getValue(){
        return value;
    }

    /**
     * Any string other than "4", "8" or "12" yields SUCCESS, and a null argument throws
     * NullPointerException because switching on a null String does.
     */
    public static EventOutcomeEnum getCodeForString(String value){
        switch(value){
            case "4":
                return MINOR_FAILURE;
            case "8":
                return SERIOUS_FAILURE;
            case "12":
                return MAJOR_FAILURE;
            case "0":
            default:
                return SUCCESS;
        }
    }
}
