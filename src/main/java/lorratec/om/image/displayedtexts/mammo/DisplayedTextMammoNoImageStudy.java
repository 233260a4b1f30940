/*
 * Covers a mammography history viewer with black and a centred, translated "No image for this
 * study" message when the image shown is not from the viewer's current history date. isValid
 * restricts it to non-tomo studies recognised as mammo history by name in mammo mode. isVisible
 * compares the first displayed image's study date with the current history date, and paint draws
 * only when both checks pass.
 */
package lorratec.om.image.displayedtexts.mammo;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.UIManager;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;

/**
 * displays a black screen with the message: "No image for this study"
 */
public class DisplayedTextMammoNoImageStudy extends DisplayedTextActor {
    private static final String TEXT = Language.translate("No image for this study");

    public DisplayedTextMammoNoImageStudy(final ImageSlice imageSlice, DisplayedTextList.Corner corner, int priority) {
        super(imageSlice, corner, priority);
    }

    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
        if (imageSliceViewer == null) {
            return false;
        }

        // pas 2D
        if (DicomUtilities.isTomoContext(imageSliceViewer.getDicomStudy())) {
            return false;
        }
        return DicomUtilities.isMammoHistoryByName(imageSlice.getImageSliceViewer().getDicomStudy())
                && imageSliceViewer.getImageWindowParam().getMode() == ViewerMode.MAMMO;

    }

    @Override
    public boolean isVisible() {
        // Only ImageWindow viewers can show the message; other viewers never do.
        if (getImageSlice().getImageSliceViewer() instanceof ImageWindow) {
            // Only the first displayed image's study date is compared.
            String date = ((ImageWindow) getImageSlice().getImageSliceViewer()).getDisplayedImages().get(0).getDicomImage().getDicomHeader().getStudyDateAsString();
            return !getImageSlice().getImageSliceViewer().sameDateAsCurrentHistoryDate(date);
        }
        return false;
    }

    @Override
    public Object getText() {
        return "";
    }

    @Override
    public void paint(Graphics g) {
        if (isValid() && isVisible()) {
            int viewerWidth = getImageSlice().getImageSliceViewer().getWidth();
            int viewerHeight = getImageSlice().getImageSliceViewer().getHeight();
            // The font is always enlarged by 1.5 and again in high-resolution mode, e.g. 12 pt
            // becomes 18 pt and then 27 pt.
            g.setFont(g.getFont().deriveFont((float) (g.getFont().getSize() * 1.5)));
            if (UIManager.getBoolean("Lorratec.HighResolution")) {
                g.setFont(g.getFont().deriveFont((float) (g.getFont().getSize() * 1.5)));
            }
            // black background
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, viewerWidth, viewerHeight);
            // text
            g.setColor(Color.WHITE);
            // Centred horizontally; y is the text baseline at half the viewer height.
            final int x = viewerWidth / 2 - g.getFontMetrics().stringWidth(TEXT) / 2;
            final int y = viewerHeight / 2;
            g.drawString(TEXT, x, y);
        }
    }
}
