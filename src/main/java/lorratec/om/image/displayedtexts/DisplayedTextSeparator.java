/*
 * Adds a blank line of one space on every slice while text display is on for the window. Its
 * corner passes through getCornerForMammo each time it is asked for.
 */
package lorratec.om.image.displayedtexts;

import lorratec.om.image.ImageSlice;

public class DisplayedTextSeparator extends DisplayedText {

    public DisplayedTextSeparator (ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority)
    {
        super(imageSlice, corner, priority);
    }

    public Object getText() {
        return " ";
    }

    @Override
    public boolean isVisible() {
        return getImageSlice().getImageSliceViewer().getImageWindowParam().getDisplayText();
    }


    @Override
    public DisplayedTextList.Corner getCorner() {
        // The base corner is passed through the inherited getCornerForMammo on every call, not
        // stored.
        return getCornerForMammo(super.getCorner());
    }

    /**
     * The 'separator' is displayed on all slices.
     */
    @Override
    protected boolean isDisplayOnAllSlices() {
        return true;
    }
}
