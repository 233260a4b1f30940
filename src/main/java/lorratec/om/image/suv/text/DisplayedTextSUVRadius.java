/*
 * Shows the radius of the SUV measurement sphere in millimetres, such as "Rad: 10.0 mm". It reads
 * the current SUV data without checking that the data is correctly initialized.
 */
package lorratec.om.image.suv.text;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.suv.measure.SUVData;

public class DisplayedTextSUVRadius extends DisplayedTextSUV
{

    public DisplayedTextSUVRadius(final ImageSlice imageSlice,
                                  final DisplayedTextList.Corner corner,
                                  final float priority)
    {
        super(imageSlice, corner, priority);
    }

    @Override
    public Object getText()
    {
        final SUVData suvData = this.getCurrentSUVData();
        if (suvData != null)
            return "Rad: " + DisplayedTextSUV.formatNumber(suvData.getSphereRadiusMM()) + " mm";
        // With no SUV data it returns null rather than an N/A string, unlike the average and
        // maximum lines.
        return null;
    }
}
