/*
 * Draws a framed row of labels, one per study in the current display slot that has a viewer, with
 * the current study highlighted; a click inside the frame asks MammoImageSwapper to swap the
 * current displayed study. paint stores clickableArea, which the mouse listener added in the
 * constructor tests together with isVisible and isValid. The row shows only while the slice is not
 * navigating, the view is whole, and a stack-optimised slot holds more than one non-null viewer.
 * getDisplayTextWidth walks the slot's studies the same way paint does, so the frame width matches
 * the labels it holds.
 */
package lorratec.om.image.displayedtexts.mammo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Collectors;

import lorratec.om.hangingprotocol.HangingProtocolComposition;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displaySlot.DisplaySlot;
import lorratec.om.image.displaySlot.DisplaySlotManager;
import lorratec.om.image.displayedtexts.DisplayedText;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.displayedtexts.DisplayedTextPainter;
import lorratec.om.image.enums.DisplayOptimisationSlotMode;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.mammo.helper.MammoImageSwapper;
import lorratec.om.image.mammo.partialView.PartialView;

/**
 *
 * Display the texts that swap the images of the studies displayed in the stack of the slot
 */
public class DisplayedTextSwapMammoTomoImages extends DisplayedText implements DisplayedTextPainter {

    private static final int DEFAULT_DISPLAY_MARGIN = 20;
    private Rectangle clickableArea;
    private static final int DEFAULT_GAP_BETWEEN_BUTTON = 10;

    public DisplayedTextSwapMammoTomoImages(final ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
        super(imageSlice, corner, priority);
        // Registers this object as its own painter, so drawing goes through the five-argument
        // paint below.
        setPainter(this);

        imageSlice.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Visibility and validity are checked again at click time because clickableArea
                // keeps the rectangle from an earlier paint.
                if (null != clickableArea && isVisible() && isValid() && clickableArea.contains(e.getX(), e.getY())) {
                    MammoImageSwapper.getInstance().swap(getImageSlice().getCurrentDisplayedStudy());
                }
            }
        });
    }

    @Override
    public Rectangle paint(Graphics graphics, Color textColor, DisplayedTextList.Corner corner, Point position, Object text) {
        if (isVisible() && isValid()) {
            Font boldFont = getImageSlice().getTextFont(getImageSlice().getDefaultFontSize()).deriveFont(Font.BOLD).deriveFont(20f);
            graphics.setFont(boldFont);

            // The corner arrives already mapped by getCorner, so a left corner puts the row at the
            // left margin.
            boolean rightLaterality = corner.isLeft();
            // On the right side the row ends at the edge. Example: labels 30 and 50 px wide give
            // 30 + 10 + 50 + 10 = 100, so on an 800 px slice posX is 700.
            int posX = !rightLaterality ? imageSlice.getWidth() - getDisplayTextWidth(graphics) : DEFAULT_DISPLAY_MARGIN;
            int height = graphics.getFontMetrics().getHeight();

            // The hit area starts 5 px left of posX, like the frame, but is 10 px narrower than
            // the drawn frame.
            clickableArea = new Rectangle(posX - 5, position.y, getDisplayTextWidth(graphics) - 10, height + 9);
            graphics.drawRect(posX - 5, position.y, getDisplayTextWidth(graphics), height + 9);

            DisplaySlot slotForStudy = getSlotForStudy();
            if (null != slotForStudy && null != slotForStudy.getStudies() && !slotForStudy.getStudies().isEmpty()) {
                List<DisplayedStudy> studies = slotForStudy.getStudies();
                for (DisplayedStudy study : studies) {
                    if (slotForStudy.getSlotViewer(study).getViewer() != null) {
                        graphics.setColor(Color.WHITE);
                        String modalityName = this.getModalityName(study.getDicomStudy());
                        int width = graphics.getFontMetrics().stringWidth(modalityName);
                        // The current study is matched by id and drawn as black text on a raised
                        // filled box.
                        if (study.getDicomStudy().getId().equals(imageSlice.getCurrentDisplayedStudy().getDicomStudy().getId())) {
                            graphics.fill3DRect(posX - 2, position.y + 4, width + 4, height + 2, true);
                            graphics.setColor(Color.BLACK);
                        }
                        graphics.drawString(modalityName, posX, position.y + height);

                        // Each label advances posX by its width plus the 10 px gap, matching
                        // getDisplayTextWidth.
                        posX = posX + width + DEFAULT_GAP_BETWEEN_BUTTON;
                    }

                }

            }
        }

        // Returns the area from the most recent visible paint, or null if none has happened.
        return clickableArea;
    }

    private int getDisplayTextWidth(Graphics graphics) {
        DisplaySlot slotForStudy = getSlotForStudy();
        int displayTextWidth = 0;
        if (null != slotForStudy && null != slotForStudy.getStudies() && !slotForStudy.getStudies().isEmpty()) {
            List<DisplayedStudy> studies = slotForStudy.getStudies();
            for (DisplayedStudy study : studies) {
                if (null != study && slotForStudy.getSlotViewer(study).getViewer() != null) {
                    String modalityName = this.getModalityName(study.getDicomStudy());
                    int width = graphics.getFontMetrics().stringWidth(modalityName);
                    displayTextWidth = displayTextWidth + width + DEFAULT_GAP_BETWEEN_BUTTON;
                }
            }
        }

        return displayTextWidth;
    }

    @Override
    public Object getText() {
        return "";
    }

    /**
     * The Text is valid only in mammo mode and when the slice texts are displayed
     */
    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }
        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
        if (imageSliceViewer == null) {
            return false;
        }
        if (imageSliceViewer.getImageWindowParam().getMode() == ViewerMode.MAMMO) {
            // In mammo mode it also requires the slice's text display to be switched on.
            return getImageSlice().getSliceParam().isTextDisplayed();
        }
        return false;
    }

    @Override
    public boolean isVisible() {
        // hidden while navigating
        if (getImageSlice().isNavigating()) {
            return false;
        }

        PartialView.PartType partType = HangingProtocolComposition.getInstance().getTypeOfView();
        // Partial views hide the row; only the whole view shows it.
        if (partType != PartialView.PartType.WHOLE) {
            return false;
        }

        DisplaySlot slotForStudy = getSlotForStudy();
        if (slotForStudy == null) {
            return false;
        }
        // Null viewer entries are dropped before counting.
        List<DicomStudyViewer> result = slotForStudy.getViewers().stream().filter(viewer -> (viewer != null))
                 .collect(Collectors.toList());

        // Should have at least two viewers
        return result.size() > 1 && slotForStudy.getSlotMode() == DisplayOptimisationSlotMode.OPTIMIZE_SLOT_STACK;
    }

    @Override
    public DisplayedTextList.Corner getCorner() {
        return getCornerForMammo(super.getCorner());
    }

    private DisplaySlot getSlotForStudy() {
        DisplayedStudy currentDisplayedStudy = getImageSlice().getCurrentDisplayedStudy();
        DisplaySlotManager slotManager = DisplaySlotManager.getInstance();
        // Null when there is no current study or no slot manager, which hides the row.
        if (currentDisplayedStudy == null || slotManager == null) {
            return null;
        }
        return slotManager.getSlotForStudy(currentDisplayedStudy);
    }

    private String getModalityName(dicomStudy study) {
        if (study != null) {
            // A mammo classification takes precedence; otherwise the modality is used, and MG or
            // CT with more than one slice is shown as "Tomo" (e.g. MG with 60 slices gives "Tomo",
            // single-slice MG gives "MG"). A null study yields "".
            if (study.getMammoClassification() != null) {
                return study.getMammoClassification().getValue();
            } else {
                String modality = study.getModality();
                if (("MG".equals(modality) || "CT".equals(modality)) && study.getNbSlices() > 1) {
                    modality = "Tomo";

                }
                return modality;
            }
        }

        return "";
    }

}
