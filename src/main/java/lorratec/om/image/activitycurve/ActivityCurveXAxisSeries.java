/*
 * Serves the image option of the frame's X-axis. It returns the same getGraphX values as the
 * seconds axis and differs only in its translated title "Image number", so whether X counts images
 * depends on the data the frame passes in, its second list entry.
 */
package lorratec.om.image.activitycurve;

import lorratec.om.image.IActivityCurveAxe;
import lorratec.util.Language;

public class ActivityCurveXAxisSeries implements IActivityCurveAxe {

	private ActivityCurveData mrad;

	public ActivityCurveXAxisSeries(final ActivityCurveData mrad) {
		this.mrad = mrad;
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
	public String getAxisTitleText() {
		return Language.translate("Image number");
	}

	@Override
	public double getValue(final int i) {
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
