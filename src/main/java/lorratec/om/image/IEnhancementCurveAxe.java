/*
 * Holds several EnhancementCurveData items, added one at a time, with a title and values read per
 * context UID, whole or by index.
 */
package lorratec.om.image;

import java.util.Collection;

import lorratec.om.image.activitycurve.EnhancementCurveData;

public interface IEnhancementCurveAxe {

    public String getAxisTitleText();

    public double[] getValues(String contextUID);

    public double getValue(String contextUID,int index);


    public void addData(EnhancementCurveData data);


    public Collection<EnhancementCurveData> getDatas();

}
