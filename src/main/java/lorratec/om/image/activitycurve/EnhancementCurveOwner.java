/*
 * Declares a single no-argument callback for the owner of an enhancement curve.
 */
package lorratec.om.image.activitycurve;

public interface EnhancementCurveOwner {
	public void onCloseEnhancementCurve();
}
