/*
 * Checked exception thrown by both QueryRetrieveProvider commands when a query or retrieve fails,
 * carrying a message and optional cause.
 */
package lorratec.dicom.qr;

/**
 * Exception throws from {@link QueryRetrieveProvider}
 * 
 *
 */

public class QueryRetrieveProviderException extends Exception {

    private static final long serialVersionUID = -7015345420225992009L;

    public QueryRetrieveProviderException(String message) {
	super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace stays attached.
     */
    public QueryRetrieveProviderException(String message, Throwable cause) {
	super(message, cause);
    }
}
