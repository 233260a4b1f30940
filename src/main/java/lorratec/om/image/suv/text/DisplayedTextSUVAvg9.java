/*
 * Produces the "9Max" SUV line from the data's max9 value, marking it with " *" when MAX_AVERAGE
 * is the selected computing type. It shows "9Max: N/A" when the data is missing or not correctly
 * initialized.
 */
package lorratec.om.image.suv.text;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.suv.SUVComputingType;
import lorratec.om.image.suv.measure.SUVData;

public class DisplayedTextSUVAvg9 extends DisplayedTextSUV
{

    public DisplayedTextSUVAvg9(final ImageSlice imageSlice,
                                final DisplayedTextList.Corner corner,
                                final float priority)
    {
        super(imageSlice, corner, priority);
    }

    @Override
    public Object getText()
    {
        final SUVData suvData = this.getCurrentSUVData();
        // The 9Max line is tied to the MAX_AVERAGE type, not to a type with a 9 in its name.
        final boolean isCurrentComputingType = this.getCurrentSUVComputingType() == SUVComputingType.MAX_AVERAGE;

        if ((suvData != null) && suvData.isCorrectlyInitialized())
        {
            final StringBuilder sb = new StringBuilder();
            // A max9 of 4.06 with MAX_AVERAGE selected gives "9Max: 4.1 SUV *"; with another type
            // selected it is "9Max: 4.1 SUV".
            sb.append("9Max: ").append(DisplayedTextSUV.formatNumber(suvData.getMax9())).append(" ")
                    .append(DisplayedTextSUV.SUV_UNIT);
            if (isCurrentComputingType)
                sb.append(" *"); // mark the selected computing type

            return sb.toString();
        }
        else
        {
            return "9Max: N/A";
        }

    }

}
