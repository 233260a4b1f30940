/*
 * Checked exception whose constructors both prefix the given message with "MeasureTrackerReport -
 * ", and one of them also records a cause.
 */
package com.lorratec.exception;

@SuppressWarnings("serial")
public class MeasureTrackerReportException extends Exception {

    public MeasureTrackerReportException(final String msg) {

        super("MeasureTrackerReport - "+msg);
    }

    public MeasureTrackerReportException(final String msg, final Throwable cause) {

        super("MeasureTrackerReport - "+msg, cause);
    }
}
