/*
 * Gives the Y values of the frame's "Means" choice by reading getGraphYMean at each index, under
 * the untranslated title "Means". The frame builds a new instance around the current data whenever
 * the Y choice switches to means.
 */
package lorratec.om.image.activitycurve;

import lorratec.om.image.IActivityCurveAxe;

public class ActivityCurveYAxisMeans implements IActivityCurveAxe {

	private ActivityCurveData mrad;

	public ActivityCurveYAxisMeans(final ActivityCurveData mrad) {
		this.mrad = mrad;
	}

	@Override
	public String getAxisTitleText() {
		return "Means";
	}

	@Override
	public double[] getValues() {
		final double[] yValues = new double[mrad.getNbValues()];
		for (int i = 0; i < mrad.getNbValues(); i++) {
			yValues[i] = mrad.getGraphYMean(i);
		}
		return yValues;
	}

	@Override
	public double getValue(final int i) {
		return mrad.getGraphYMean(i);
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
