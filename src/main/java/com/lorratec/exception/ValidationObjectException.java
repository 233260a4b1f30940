/*
 * Checked exception that passes its message and optional cause to Exception unchanged and adds no
 * prefix.
 */
package com.lorratec.exception;

@SuppressWarnings("serial")
public class ValidationObjectException extends Exception {

    public ValidationObjectException(final String msg) {

        super(msg);
    }

    public ValidationObjectException(final String msg, final Throwable cause) {

        super(msg, cause);
    }
}
