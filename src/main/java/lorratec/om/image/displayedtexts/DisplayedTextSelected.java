/*
 * Builds a red status line that joins up to three parts with " & ". "Current" appears when this
 * slice was the last one clicked among several slices. "Selected" appears when the displayed image
 * is selected, and "Filtered" when the window has a filtering kernel; these two also need the
 * slice to be large enough for text. isVisible always returns true, so the text is blank only when
 * none of the parts applies. isValid excludes mammography mode and special paint mode.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Color;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.Language;

public class DisplayedTextSelected extends DisplayedText {

    /**
     * Translated once, when the actor is created, not on each getText call.
     */
    private String currentTextString = Language.translate("Current");

    public DisplayedTextSelected (ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority)
    {
        super(imageSlice, corner, priority);


        // Fixed red colour, returned by the anonymous painter in place of the default colour.
        final Color textColor = Color.red;

        setPainter(
            new DisplayedTextBasicPainter(this){
                public Color getColor() {
                    return textColor;
                }
            }
        );
    }

    @Override
    public Object getText() {

        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();

        String selectedTxt = "";

        // -- Add "Current" bloc
        if (imageSliceViewer != null &&
                imageSliceViewer.getLastClickedImageSlice() == getImageSlice() &&
                imageSliceViewer.getImageSlices().size() > 1)
        {
            // With a single slice in the viewer no "Current" part is added.
            selectedTxt += currentTextString;
        }

        // -- Add "Selected" bloc
        dicomImage curImage = getImageSlice().getCurrentlyDisplayedDicomImage();
        boolean isSliceLargeEnoughToDisplayText = isSliceLargeEnoughToDisplayText();
        if (isSliceLargeEnoughToDisplayText && curImage != null && curImage.isSelected() ) {

            // The separator is added only after an earlier part. With all three parts the result
            // is "Current & Selected & Filtered", in translated form.
            if (!selectedTxt.isEmpty()) {
                selectedTxt += " & ";
            }

            selectedTxt += Language.translate("Selected");
        }

        // -- Add "Filtered" bloc
        if (isSliceLargeEnoughToDisplayText && imageSliceViewer != null) {
            String kernelName = imageSliceViewer.getImageWindowParam().getFilteringKernelName();
            // An empty kernel name means no filtering, so no "Filtered" part is added.
            if (!kernelName.isEmpty()) {
                if (!selectedTxt.isEmpty()) {
                    selectedTxt += " & ";
                }

                selectedTxt += Language.translate("Filtered");
            }
        }

        return selectedTxt;
    }


    @Override
    public boolean isValid() {
        //
        //  Check parent
        //
        if (!super.isValid()) return false;

        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
        if ((imageSliceViewer != null)
                && ( imageSliceViewer.getImageWindowParam() != null )
                && ( imageSliceViewer.getImageWindowParam().getMode() == ViewerMode.MAMMO )
                ) return false;

        // Also disabled while the slice is in special paint mode.
        return !getImageSlice().specialPaintMode;
    }

    @Override
    public boolean isVisible() {

        return true;
    }

}
