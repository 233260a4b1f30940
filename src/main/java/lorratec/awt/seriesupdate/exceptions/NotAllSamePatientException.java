package lorratec.awt.seriesupdate.exceptions;

/**
 * Exception thrown when the displayed WkObjects are not all of the same patient.
 */
public class NotAllSamePatientException extends RuntimeException {
}
