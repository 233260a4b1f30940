/*
 * Fixed heading for the SUV text group; its text never changes. Whether it appears still follows
 * the inherited SUV validity and visibility checks.
 */
package lorratec.om.image.suv.text;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.displayedtexts.DisplayedTextList;

public class DisplayedTextSUVTitle extends DisplayedTextSUV
{

    public DisplayedTextSUVTitle(final ImageSlice imageSlice,
                                 final DisplayedTextList.Corner corner)
    {
        // Defaults the display priority to 0, matching the base class.
        this(imageSlice, corner, 0f);
    }

    public DisplayedTextSUVTitle(final ImageSlice imageSlice,
                                 final DisplayedTextList.Corner corner,
                                 final float priority)
    {
        super(imageSlice, corner, priority);
    }

    @Override
    public Object getText()
    {
        // Constant text, returned whether or not any SUV data exists.
        return "SUV 3D Sphere";
    }
}
