/*
 * Checked exception whose constructors both prefix the message with
 * "MeasureTrackerThumbnailManager - ", and the second also records the throwable as its cause.
 */
package com.lorratec.exception;

@SuppressWarnings("serial")
public class ThumbnailManagerException extends Exception {

    public ThumbnailManagerException(final String msg) {

        super("MeasureTrackerThumbnailManager - "+msg);
    }

    public ThumbnailManagerException(final String msg, final Throwable t) {

        super("MeasureTrackerThumbnailManager - "+msg, t);
    }
}
