/*
 * Draws, over a mammography slice in mammo mode, a vertical ruler of history dates with a pointer
 * on the date the viewer is showing and an "index/total" counter for the images of that date, plus
 * buttons that raise or lift the history limit. paint first calls computeVariables, which fills
 * the shared layout fields (tick count, spacing, top position, side) that drawNavigationBar and
 * drawButton then read. drawButton also stores the button rectangles that the mouse listener added
 * in the constructor tests on each click. A button click changes the limit held by
 * MammoCompareWithHistory, and relaunchHistory then finishes the history viewers, reloads the
 * history studies and returns to the current hanging protocol.
 */
package lorratec.om.image.displayedtexts.mammo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIManager;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.hangingprotocol.service.HangingProtocolService;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.mammo.MammoCompareWithHistory;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;

public class DisplayedTextMammoHistoryNavigator extends AbstractDisplayedTextNavigator {

    /**
     * Bounds of the "All History" button from the last paint; null until that button has been
     * drawn, so earlier clicks are ignored.
     */
    private Rectangle allClickableArea;
    private static final String TEXT_BUTTON = Language.translate("All History");
    /**
     * Bounds of the "+ n" button; written only when paint draws that button, otherwise it keeps
     * the last drawn position.
     */
    private Rectangle moreClickableArea;
    /**
     * Layout values recomputed by computeVariables at the start of every paint and shared by the
     * drawing methods.
     */
    private int nbrOfTicks;
    private int spaceBetweenTicks;
    private int topLeft;
    /**
     * True when the mammo corner is on the left; the bar and buttons are then drawn near the left
     * edge instead of the right.
     */
    private boolean rightLaterality;

    /**
     * Counter values rewritten by computeNumberOfImages on each bar draw; 0 means unknown or none.
     */
    private int totalNumberOfImages = 0;
    private int currentImageIndex = 0;

    public DisplayedTextMammoHistoryNavigator(final ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
        // Hit tests use rectangles from the most recent paint, so they follow the last drawn
        // layout, not the current one.
        imageSlice.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                if (null != allClickableArea && allClickableArea.contains(e.getX(), e.getY())) {
                    MammoCompareWithHistory.setIgnoreLimit(true);
                    relaunchHistory();
                } else if (null != moreClickableArea && moreClickableArea.contains(e.getX(), e.getY())) {
                    // Raises the limit to the second entry of the limits list, the same value the
                    // "+ n" label is computed from.
                    MammoCompareWithHistory.setHistoryLimit(MammoCompareWithHistory.getHistoryLimitsList()[1]);
                    relaunchHistory();
                }
            }
        });
    }

    /**
     * Finishes every open viewer whose study is a mammo history, rebuilds the history studies from
     * the named preset, then navigates back to the hanging protocol that was current before the
     * reload.
     */
    private void relaunchHistory() {
        for (ImageSliceViewer viewer : ViewerManager.getImageSliceViewerList()) {
            if (DicomUtilities.isMammoHistory(viewer.getDicomStudy())) {
                viewer.forceFinish();
            }
        }
        HangingProtocolSequenceService hpSequenceService = HangingProtocolSequenceService.getInstance();
        // Captured before reloadHistory so the sequence can return to this protocol afterwards.
        HangingProtocolData currentHp = hpSequenceService.getCurrentHp();
        reloadHistory(hpSequenceService,
                (HangingProtocolData) HangingProtocolManager.getInstance().getPreset("Mammo Horizontal History Unstandard"));
        hpSequenceService.goToHp(currentHp, new HangingProtocolSequenceService.HangingProtocolSequenceCallback() {

            @Override
            public void execute(HangingProtocolData hp) {
                HangingProtocolManager.getInstance().goToHangingProtocol(hp);
            }
        });

    }

    /**
     * The second parameter receives the preset, not the sequence's current protocol; a null or
     * empty history list leaves the sequence's history studies unchanged.
     */
    private void reloadHistory(HangingProtocolSequenceService hpSequenceService, HangingProtocolData currentHp) {
        List<DocMM> historyDocs = HangingProtocolService.getHistory(currentHp, hpSequenceService.getCurrentStudy(),
                thisLorratecApplication.getReferenceFrame());
        if (historyDocs != null && !historyDocs.isEmpty()) {
            hpSequenceService.updateHistoryStudies(historyDocs);
        }
    }

    @Override
    public void paint(Graphics g) {
        if (isValid()) {
            computeVariables();
            // High-resolution mode scales the font by 1.5, e.g. 12 pt becomes 18 pt, before
            // anything is drawn.
            if (UIManager.getBoolean("Lorratec.HighResolution")) {
                g.setFont(g.getFont().deriveFont((float) (g.getFont().getSize() * 1.5)));
            }
            if (isVisible()) {
                // draw navigation bar
                drawNavigationBar(g);
            }
            if (isButtonVisible()) {
                // Buttons start just below the last tick: topLeft plus one spacing per date.
                int posY = topLeft + nbrOfTicks * spaceBetweenTicks;
                // The "+ n" button appears only while the limit is below the second list entry; n
                // is the second entry minus the first.
                if (MammoCompareWithHistory.getHistoryLimit() < MammoCompareWithHistory.getHistoryLimitsList()[1]) {
                    drawButton(g,
                            "+ " + String.valueOf(MammoCompareWithHistory.getHistoryLimitsList()[1] - MammoCompareWithHistory.getHistoryLimitsList()[0]),
                            posY, true);
                }
                // The "All History" button sits one font height plus 20 px below the "+ n"
                // position.
                drawButton(g, TEXT_BUTTON, posY + g.getFontMetrics().getHeight() + 20, false);
            }
        }

    }

    /**
     * Spreads one sixth of the slice height over the dates, centred vertically. Example: height
     * 600 and 4 dates give spacing 100 / 4 = 25 and topLeft = 300 - 50 + 12 = 262, so ticks fall
     * at 262, 287, 312 and 337. With no dates, topLeft is simply height / 2.
     */
    private void computeVariables() {
        nbrOfTicks = MammoCompareWithHistory.getHistoryDates() != null ? MammoCompareWithHistory.getHistoryDates().size() : 0;
        spaceBetweenTicks = getImageSlice().getHeight() / 6;
        topLeft = getImageSlice().getHeight() / 2 - spaceBetweenTicks / 2 + spaceBetweenTicks / 2;
        if (nbrOfTicks > 0) {
            spaceBetweenTicks = spaceBetweenTicks / nbrOfTicks;
            topLeft = getImageSlice().getHeight() / 2 - (nbrOfTicks * spaceBetweenTicks) / 2 + spaceBetweenTicks / 2;
        }

        DisplayedTextList.Corner corner = getCornerForMammo(getCorner());
        rightLaterality = corner.isLeft();
    }

    private void drawNavigationBar(Graphics g) {
        if (nbrOfTicks > 0) {
            // The bar is placed 50 px in from the right edge, or 50 px from the left edge when
            // rightLaterality is set.
            int posX = !rightLaterality ? getImageSlice().getWidth() - 50 : 50;
            int posY = 0;
            g.setColor(new Color(255, 255, 255, 255));
            // Outside high-resolution mode the dates use a fixed 15 pt font.
            if (!UIManager.getBoolean("Lorratec.HighResolution")) {
                Font smallFont = getImageSlice().getTextFont(getImageSlice().getDefaultFontSize()).deriveFont(15f);
                g.setFont(smallFont);
            }
            int j = 0;
            int currentPosition = 0;
            List<String> dates = MammoCompareWithHistory.computeSortedDates();
            for (String date : dates) {
                posY = topLeft + j * spaceBetweenTicks;
                // ruler
                if (!rightLaterality) {
                    // On the right-hand side the tick sits right of posX and the date label is
                    // right-aligned so that it ends at posX.
                    g.drawLine(posX + 5, posY - 5, posX + 10, posY - 5);
                    g.drawString(date, posX - g.getFontMetrics().stringWidth(date), posY - 5 + 4);
                } else {
                    g.drawLine(posX, posY - 5, posX + 5, posY - 5);
                    g.drawString(date, posX + 10, posY - 5 + 4);
                }

                // Remembers the row whose date matches the viewer's current history date; if none
                // matches, the pointer stays on the first row.
                if (getImageSlice().getImageSliceViewer().sameDateAsCurrentHistoryDate(date)) {
                    currentPosition = j;
                }
                j++;
            }

            // vertical bar + scroll indicator
            int pointerPosition = currentPosition * spaceBetweenTicks;
            // After the loop posY holds the last tick's y, so the vertical line runs from the
            // first tick to the last.
            g.drawLine(posX + (rightLaterality ? 0 : 10), topLeft - 5, posX + (!rightLaterality ? 10 : 0), posY - 5);
            drawPointer(g, pointerPosition, topLeft, posX, !rightLaterality);

            // draw total number of images and current image
            computeNumberOfImages();
            // The counter is drawn only when the current date has at least two images, level with
            // the pointer.
            if (totalNumberOfImages > 1) {
                if (rightLaterality) {
                    g.drawString(currentImageIndex + "/" + totalNumberOfImages, posX - 20 - 15, topLeft + pointerPosition);
                } else {
                    g.drawString(currentImageIndex + "/" + totalNumberOfImages, posX + 20 + 5, topLeft + pointerPosition);
                }
            }
        }
    }

    private void drawButton(Graphics g, String button, int posY, boolean restricted) {
        // The box is the text size plus 10 px padding; gap keeps it 10 px from the right edge.
        // Example: text width 80 gives a 90 px box at x = slice width - 100.
        int height = g.getFontMetrics().getHeight() + 10;
        int width = g.getFontMetrics().stringWidth(button) + 10;
        int gap = width + 10;
        int posX = !rightLaterality ? getImageSlice().getWidth() - gap : 10;
        // clickable area
        if (restricted) {
            this.moreClickableArea = new Rectangle(posX, posY, width, height);
        } else {
            this.allClickableArea = new Rectangle(posX, posY, width, height);
        }
        g.drawRect(posX, posY, width, height);
        g.drawString(button, posX + 5, posY + height - 10);
    }

    /**
     * Check if history button should be displayed
     */
    private boolean isButtonVisible() {
        // Shown only for a study recognised as mammo history by name while the history is limited.
        return DicomUtilities.isMammoHistoryByName(imageSlice.getImageSliceViewer().getDicomStudy())
                && MammoCompareWithHistory.isHistoryLimited();
    }

    /**
     * compute the total of images for the current history date and the index of the displayed one
     */
    private void computeNumberOfImages() {
        // Reset first so that any missing study, document or date match leaves no counter drawn.
        totalNumberOfImages = 0;
        currentImageIndex = 0;
        if (getImageSlice() != null && getImageSlice().getDicomImage() != null) {
            dicomStudy study = getImageSlice().getDicomImage().getDicomStudy();
            if (study != null && study.getJoinedDocuments() != null) {
                List<ElMM> currentDateImages = new ArrayList<>();
                for (DocMM docMM : study.getJoinedDocuments()) {
                    // Each joined document is represented only by its first element.
                    ElMM currentDoc = (ElMM) docMM.getFirstElement();
                    if (getImageSlice().getImageSliceViewer()
                            .sameDateAsCurrentHistoryDate(currentDoc.getAcquisitionDateAsDicomString())) {
                        currentDateImages.add(currentDoc);
                    }
                }
                this.totalNumberOfImages = currentDateImages.size();

                // The index is the 1-based position of the element whose first image equals the
                // viewer's first displayed image; it stays 0 when none matches.
                currentDateImages.forEach(elMM -> {
                     if (((dicomStudy) elMM).getDicomImage(0).equals(this.getImageSlice().getImageSliceViewer().getDisplayedImages().get(0).getDicomImage())) {
                         currentImageIndex = currentDateImages.indexOf(elMM) + 1;
                     }
                 });

            } else if (study != null) {
                // only one doc in study
                ElMM currentDoc = (ElMM) study.getDmRef().getFirstElement();
                // A study without joined documents counts as one image, and only when its date
                // matches the current history date.
                if (getImageSlice().getImageSliceViewer()
                        .sameDateAsCurrentHistoryDate(currentDoc.getAcquisitionDateAsDicomString())) {
                    this.totalNumberOfImages++;
                    currentImageIndex = 1;
                }
            }
        }
    }

    @Override
    public boolean isVisible() {
        // Every link from slice to document name must be non-null before the name-based history
        // check runs.
        if (super.isVisible() && getImageSlice() != null && getImageSlice().getImageSliceViewer() != null
                && getImageSlice().getImageSliceViewer().getDicomStudy() != null
                && getImageSlice().getImageSliceViewer().getDicomStudy().getDmRef() != null
                && getImageSlice().getImageSliceViewer().getDicomStudy().getDmRef().getName() != null
                && DicomUtilities.isMammoHistoryByName(getImageSlice().getImageSliceViewer().getDicomStudy())) {
            return true;
        }
        return false;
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

        // After tomo studies are excluded, only the mammo viewer mode qualifies.
        if (imageSliceViewer.getImageWindowParam().getMode() == ViewerMode.MAMMO) {
            return true;
        }

        return false;

    }
}
