/*
 * Supplies a mammography-mode overlay text drawn at one and a half times the base font size. While
 * no hanging protocol is current it shows the id reached through the displayed image's study via
 * getElMM().getDmRef(). While one is current it shows a warning only when the displayed image's
 * pixel padding threshold is -1, and otherwise no text. The text is valid only in MAMMO mode, is
 * visible only in dev mode with the window's text display on, and has its corner remapped through
 * getCornerForMammo.
 */
package lorratec.om.image.displayedtexts.mammo;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.displayedtexts.DisplayedText;
import lorratec.om.image.displayedtexts.DisplayedTextBasicPainter;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.enums.ViewerMode;

public class DisplayedTextBreastOulineInformation extends DisplayedText {

    public DisplayedTextBreastOulineInformation(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
        setPainter(new DisplayedTextBasicPainter(this) {
            @Override
            public int getFontSize() {
                // The cast truncates, so a base size of 11 becomes 16 rather than 16.5.
                return (int) (super.getFontSize() * 1.5);
            }
        });
    }

    @Override
    public Object getText() {
        dicomImage dicomImage = getImageSlice().getDicomImage();
        // Null is the no-text value, returned when there is no image or study to read from.
        if (dicomImage == null || dicomImage.getDicomStudy() == null) {
            return null;
        }
        if (HangingProtocolSequenceService.getInstance().getCurrentHp() == null) {
            return getImageSlice().getCurrentlyDisplayedDicomImage().getDicomStudy().getElMM().getDmRef().getId();
        }

        Integer paddingTreshold = getImageSlice().getCurrentlyDisplayedDicomImage().getPixelPaddingTreshold();

        // -1 is the threshold value that selects the warning; any other threshold returns null, so
        // with a hanging protocol active the text appears only in that case.
        if (paddingTreshold == -1) {
            return "NO PADDING CANNOT ALIGN CORRECTLY";
        }
        return null;
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) return false;

        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
        if (imageSliceViewer == null) return false;
        // The base-class check and the null viewer check run first, so getImageWindowParam is only
        // reached on a non-null viewer.
        return imageSliceViewer.getImageWindowParam().getMode() == ViewerMode.MAMMO;
    }

    @Override
    public boolean isVisible() {
        // A navigating slice hides the text before any other lookup is made.
        if (getImageSlice().isNavigating()) return false;

        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();

        if (getImageSlice().getSliceParam() == null) return false;

        if (imageSliceViewer == null) return false;

        // Both dev mode and the window's display-text flag must be on; the checks above ensure
        // that the slice param and the viewer exist first.
        return (thisLorratecApplication.isDevModeEnabled()
                && imageSliceViewer.getImageWindowParam().getDisplayText());
    }


    @Override
    public DisplayedTextList.Corner getCorner() {
        return getCornerForMammo(super.getCorner());
    }
}
