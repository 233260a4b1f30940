/*
 * Checked exception with no message or state of its own.
 */
package lorratec.om.image.activitycurve.exceptions;

public class EnhancementCurveException extends Exception {

}
