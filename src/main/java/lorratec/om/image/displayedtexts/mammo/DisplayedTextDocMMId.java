/*
 * Supplies a mammography overlay text, at one and a half times the base font size, naming the id
 * reached through the displayed image's study via getElMM().getDmRef(). When a hanging protocol is
 * current, the text is suffixed with that protocol's display name. It is valid only for MAMMO-mode
 * viewers outside a tomo context. It is visible only in dev mode with text display on, a slice
 * param present and no navigation in progress, and its corner goes through getCornerForMammo.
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
import lorratec.util.DicomUtilities;

public class DisplayedTextDocMMId extends DisplayedText {

    public DisplayedTextDocMMId(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
        setPainter(new DisplayedTextBasicPainter(this) {
            @Override
            public int getFontSize() {
                // This applies the same scaling with truncation as the other mammo texts, so a
                // base size of 12 becomes 18.
                return (int) (super.getFontSize() * 1.5);
            }
        });
    }

    @Override
    public Object getText() {
        dicomImage dicomImage = getImageSlice().getDicomImage();
        if (dicomImage == null || dicomImage.getDicomStudy() == null) {
            return null;
        }
        // With no current hanging protocol the id is returned alone, so the " hp : " suffix
        // appears only while a protocol is active.
        if (HangingProtocolSequenceService.getInstance().getCurrentHp() == null) {
            return getImageSlice().getCurrentlyDisplayedDicomImage().getDicomStudy().getElMM().getDmRef().getId();
        }
        // For example, an id X with a protocol displayed as Y produces "X hp : Y".
        return getImageSlice().getCurrentlyDisplayedDicomImage().getDicomStudy().getElMM().getDmRef().getId()
                + " hp : " + HangingProtocolSequenceService.getInstance().getCurrentHp().getDisplayName();
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) return false;

        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
        if (imageSliceViewer == null) return false;
        // Tomo studies are rejected even in MAMMO mode, which is the reverse of
        // DisplayedTextIndex, where MAMMO mode keeps the text only for tomo studies.
        if (DicomUtilities.isTomoContext(imageSliceViewer.getDicomStudy())) {
            return false;
        }
        return imageSliceViewer.getImageWindowParam().getMode() == ViewerMode.MAMMO;
    }

    @Override
    public boolean isVisible() {
        if (getImageSlice().isNavigating()) return false;

        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();

        if (getImageSlice().getSliceParam() == null) return false;

        if (imageSliceViewer == null) return false;

        // Because dev mode is required, this text is never visible when dev mode is off, whatever
        // the window settings are.
        return (thisLorratecApplication.isDevModeEnabled()
                && imageSliceViewer.getImageWindowParam().getDisplayText());
    }


    @Override
    public DisplayedTextList.Corner getCorner() {
        return getCornerForMammo(super.getCorner());
    }
}
