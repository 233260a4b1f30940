/*
 * Contract for a curve component that holds ActivityCurveData and gives a title text plus its
 * values, whole or by index.
 */
package lorratec.om.image;

import lorratec.om.image.activitycurve.ActivityCurveData;

public interface IActivityCurveAxe {

    public String getAxisTitleText();

    public double[] getValues();

    public double getValue(int index);


    public void setData(ActivityCurveData data);


    public ActivityCurveData getData();

}
