/*
 * Shows the volume of the current SUV measurement in cubic centimetres, such as "Vol: 4.2 cm³".
 * Like the radius line, it does not require the data to be correctly initialized.
 */
package lorratec.om.image.suv.text;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.suv.measure.SUVData;

public class DisplayedTextSUVVolume extends DisplayedTextSUV
{

    public DisplayedTextSUVVolume(final ImageSlice imageSlice,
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
            return "Vol: " + DisplayedTextSUV.formatNumber(suvData.getVolume()) + " cm\u00b3";
        // With no SUV data it returns null instead of a placeholder text.
        return null;
    }

}
