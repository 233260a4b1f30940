/*
 * Gives the Y values of the frame's default "%" choice by reading getGraphY at each index. The
 * frame builds one per data list at start and rebuilds it from the old data whenever the Y choice
 * returns to percent.
 */
package lorratec.om.image.activitycurve;

import lorratec.om.image.IActivityCurveAxe;

public class ActivityCurveYAxisPercents implements IActivityCurveAxe {

	private ActivityCurveData mrad;

	public ActivityCurveYAxisPercents(final ActivityCurveData mrad) {
		this.mrad = mrad;
	}

	@Override
	public String getAxisTitleText() {
		return "%";
	}

	@Override
	public double[] getValues() {
		final double[] yValues = new double[mrad.getNbValues()];
		for (int i = 0; i < mrad.getNbValues(); i++) {
			yValues[i] = mrad.getGraphY(i);
		}
		return yValues;
	}

	@Override
	public double getValue(final int i) {
		return mrad.getGraphY(i);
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
