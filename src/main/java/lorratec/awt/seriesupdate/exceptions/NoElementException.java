package lorratec.awt.seriesupdate.exceptions;

/**
 * Exception thrown when no Element is in the docMM.
 */
public class NoElementException extends RuntimeException {
}
