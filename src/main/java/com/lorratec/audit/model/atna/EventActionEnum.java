/*
 * Maps event actions to the one-letter codes C, R, U, D and E, and back again through
 * getValueForString.
 */
package com.lorratec.audit.model.atna;

public enum EventActionEnum {

    CREATE("C"), READ("R"), UPDATE("U"), DELETE("D"), EXECUTE("E");

    private final String value;

    private EventActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static EventActionEnum getValueForString(String value) {
        // Matching is case-insensitive, so "r" gives READ; any other code throws
        // IllegalArgumentException, and a null value throws NullPointerException from toUpperCase.
        switch (value.toUpperCase()) {
            case "C":
                return CREATE;
            case "R":
                return READ;
            case "U":
                return UPDATE;
            case "D":
                return DELETE;
            case "E":
                return EXECUTE;
            default:
                throw new IllegalArgumentException("Unknown Event Action code: " + value);
        }
    }
}
