/*
 * Produces the average SUV line, such as "Avg: 2.3 SUV". A trailing " *" is added when AVERAGE is
 * the selected computing type. When there is no data, or the data is not correctly initialized,
 * the line reads "Avg: N/A".
 */
package lorratec.om.image.suv.text;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.suv.SUVComputingType;
import lorratec.om.image.suv.measure.SUVData;

public class DisplayedTextSUVAvg extends DisplayedTextSUV
{

    public DisplayedTextSUVAvg(final ImageSlice imageSlice,
                               final DisplayedTextList.Corner corner,
                               final float priority)
    {
        super(imageSlice, corner, priority);
    }

    @Override
    public Object getText()
    {
        final SUVData suvData = this.getCurrentSUVData();
        // Computed before the data check, but only used when a value is shown; the N/A text never
        // carries the mark.
        final boolean isCurrentComputingType = this.getCurrentSUVComputingType() == SUVComputingType.AVERAGE;

        if ((suvData != null) && suvData.isCorrectlyInitialized())
        {
            final StringBuilder sb = new StringBuilder();
            // An average of 2.345 with AVERAGE selected gives "Avg: 2.3 SUV *".
            sb.append("Avg: ").append(DisplayedTextSUV.formatNumber(suvData.getAverage())).append(" ")
                    .append(DisplayedTextSUV.SUV_UNIT);
            if (isCurrentComputingType)
                sb.append(" *"); // mark the selected computing type

            return sb.toString();
        }
        else
        {
            return "Avg: N/A";
        }
    }
}
