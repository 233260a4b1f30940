/*
 * Produces the maximum SUV line, such as "Max: 5.0 SUV". A trailing " *" is added when MAX is the
 * selected computing type. When the data is missing or not correctly initialized, the line reads
 * "Max: N/A".
 */
package lorratec.om.image.suv.text;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.suv.SUVComputingType;
import lorratec.om.image.suv.measure.SUVData;

public class DisplayedTextSUVMax extends DisplayedTextSUV
{

    public DisplayedTextSUVMax(final ImageSlice imageSlice,
                               final DisplayedTextList.Corner corner,
                               final float priority)
    {
        super(imageSlice, corner, priority);
    }

    @Override
    public Object getText()
    {
        final SUVData suvData = this.getCurrentSUVData();
        // Only the MAX type marks this line; each sibling line compares against its own type, so
        // at most one of these three lines is marked.
        final boolean isCurrentComputingType = this.getCurrentSUVComputingType() == SUVComputingType.MAX;

        if ((suvData != null) && suvData.isCorrectlyInitialized())
        {
            final StringBuilder sb = new StringBuilder();
            // A maximum of 4.96 gives "Max: 5.0" because of the one-decimal format.
            sb.append("Max: ").append(DisplayedTextSUV.formatNumber(suvData.getMax())).append(" ")
                    .append(DisplayedTextSUV.SUV_UNIT);
            if (isCurrentComputingType)
                sb.append(" *"); // mark the selected computing type

            return sb.toString();
        }
        else
        {
            return "Max: N/A";
        }
    }
}
