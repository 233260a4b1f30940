/*
 * Checked exception whose constructors both put "MeasureTracker - " in front of the given message,
 * the second also recording a cause.
 */
package com.lorratec.exception;

@SuppressWarnings("serial")
public class MeasureTrackerException extends Exception {

    public MeasureTrackerException(final String msg) {

        super("MeasureTracker - "+msg);
    }

    public MeasureTrackerException(final String msg, final Throwable t) {

        super("MeasureTracker - "+msg, t);
    }
}
