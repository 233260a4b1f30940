/*
 * Serves the time option of the frame's X-axis: each value is the data's graph X at that index,
 * under the fixed title "Sec.". setData swaps the data in place, so later getValue calls read the
 * new curve; indexes run from 0 to below getNbValues.
 */
package lorratec.om.image.activitycurve;

import lorratec.om.image.IActivityCurveAxe;

public class ActivityCurveXAxisSeconds implements IActivityCurveAxe {

	private ActivityCurveData mrad;

	public ActivityCurveXAxisSeconds(final ActivityCurveData mrad) {
		this.mrad = mrad;
	}

	@Override
	public String getAxisTitleText() {
		return "Sec.";
	}

	@Override
	public double[] getValues() {
		final double[] xValues = new double[mrad.getNbValues()];
		// Collects the X values.
		for (int i = 0; i < mrad.getNbValues(); i++) {
			xValues[i] = mrad.getGraphX(i);
		}
		return xValues;
	}

	@Override
	public double getValue(int i) {
		return mrad.getGraphX(i);
	}

	@Override
	public void setData(ActivityCurveData activityCurve) {
		this.mrad = activityCurve;
	}

	@Override
	public ActivityCurveData getData() {
		return this.mrad;
	}

}
