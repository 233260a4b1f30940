/*
 * Models one screen position (screen id, column, row) that stacks several study entries, kept in
 * ViewerComparator order, with one entry at the front. addStudy creates an entry for a study; for
 * a joined study it first drops entries whose documents overlap the join. addViewer later attaches
 * the matching viewer and decides whether it is visible. showNextViewer and showViewer move the
 * front and reapply visibility: in OPTIMIZE_SLOT_STACK mode only the front viewer stays visible,
 * while other modes show them all. getViewers lists viewers starting from the front and wrapping
 * round; equality and hashing use the position alone.
 */
package lorratec.om.image.displaySlot;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.ImageWindowSlice;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.enums.DisplayOptimisationSlotMode;
import lorratec.om.image.mammo.heightSynchronization.MammoImageHeightSynchronization;
import lorratec.util.Archivable;
import lorratec.util.DicomUtilities;

public class DisplaySlot {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private int screenId;
    private int column;
    private int row;
    private final DisplayOptimisationSlotMode slotMode;
    /**
     * A TreeSet treats entries that ViewerComparator reports as equal as the same, so adding such
     * an entry leaves the set unchanged.
     */
    private TreeSet<DisplaySlotViewer> slotViewers;
    /**
     * Stays null until the first addStudy; addStudy and swapSlotViewers reset it to the first
     * entry in comparator order.
     */
    private DisplaySlotViewer viewerOnFront;
    private final Archivable check;

    public DisplaySlot(int aScreenId, int aColumn, int aRow, DisplayOptimisationSlotMode aSlotMode, Archivable check) {
        screenId = aScreenId;
        column = aColumn;
        row = aRow;
        slotMode = aSlotMode;
        slotViewers = new TreeSet<>(new ViewerComparator());
        this.check = check;
    }

    public void setScreenId(int aScreenId) {
        screenId = aScreenId;
    }

    public int getScreenId() {
        return screenId;
    }

    public void setColumn(int aColumn) {
        column = aColumn;
    }

    public int getColumn() {
        return column;
    }

    public void setRow(int aRow) {
        row = aRow;
    }

    public int getRow() {
        return row;
    }

    public boolean hasViewers() {
        return !slotViewers.isEmpty();
    }

    public DisplayOptimisationSlotMode getSlotMode() {
        return slotMode;
    }

    /**
     * Does nothing when an entry with the same study id already exists, so repeated calls for one
     * study add a single entry.
     */
    public void addStudy(DisplayedStudy displayedStudy) {
        if (getSlotViewer(displayedStudy) == null) {
            DisplaySlotViewer newSlotViewer = new DisplaySlotViewer();
            newSlotViewer.setStudy(displayedStudy);

            // Example: for a join of documents A and B, an existing plain entry for A is removed,
            // and so is an existing join of B and C, because their id lists share B.
            if (displayedStudy.getDicomStudy().isJoinedDocument()) {
                List<String> docIdsInTheJoin = getListOfDocIdsFromJoin(displayedStudy.getDicomStudy());
                Iterator<DisplaySlotViewer> iter = slotViewers.iterator();
                while (iter.hasNext()) {
                    DisplaySlotViewer displaySlotViewer = iter.next();
                    dicomStudy ds = displaySlotViewer.getStudy().getDicomStudy();
                    if ((!ds.isJoinedDocument() && docIdsInTheJoin.contains(ds.getDmRef().getId()))
                            || (ds.isJoinedDocument()
                            && CollectionUtils.containsAny(getListOfDocIdsFromJoin(ds), docIdsInTheJoin))) {
                        // Removing through the iterator is what allows deletion while the set is
                        // being walked; calling slotViewers.remove here would fail the next
                        // iteration.
                        iter.remove();
                    }
                }
            }

            slotViewers.add(newSlotViewer);
            // The front becomes the first entry in comparator order, which is not necessarily the
            // entry just added.
            viewerOnFront = slotViewers.first();
            LOGGER.info("M:" + this + ".addStudy(" + displayedStudy.getDicomStudy().getId() + "): "
                    + "viewerOnFront = " + viewerOnFront);
        }
    }

    /**
     * Returns an empty list for null or non-joined studies, so callers can run contains and
     * containsAny on it without checks.
     */
    private List<String> getListOfDocIdsFromJoin(dicomStudy dicomStudy) {
        List<String> list = new ArrayList<>();
        if (dicomStudy != null && dicomStudy.isJoinedDocument()) {
            for (DocMM doc : dicomStudy.getJoinedDocuments()) {
                list.add(doc.getId());
            }
        }
        return list;
    }

    /**
     * Returns false when no entry matches the viewer's study, in which case the viewer is neither
     * stored nor has its visibility changed.
     */
    public boolean addViewer(DicomStudyViewer aViewer) {
        DisplaySlotViewer slotViewer = getSlotViewer(aViewer);

        if (slotViewer != null) {
            slotViewer.setViewer(aViewer);
            boolean isViewerVisible = HangingProtocolSequenceService.getInstance().isViewerVisible(aViewer);
            LoggerFactory.getInstance().getDefaultLogger()
                    .info("M:DisplaySlot.addViewer({}): should be visible = {}, " +
                                    "slotMode = {}, slotViewer = {}, viewerOnFront = {}, isMammoHByName = {}, " +
                                    "viewerOnFront.getViewer() = {}",
                            aViewer.getDicomStudy().getId(),
                            isViewerVisible,
                            slotMode,
                            slotViewer,
                            viewerOnFront,
                            DicomUtilities.isMammoHistoryByName(aViewer.getDicomStudy()),
                            viewerOnFront.getViewer()
                    );
            // Because && binds tighter than ||, the last three conditions form one alternative.
            // Example: in stack mode, for an entry that is not in front, the viewer shows only if
            // it is a mammo history and the front entry has no viewer yet.
            aViewer.setVisible(isViewerVisible && (slotMode != DisplayOptimisationSlotMode.OPTIMIZE_SLOT_STACK
                    || slotViewer == viewerOnFront
                    || DicomUtilities.isMammoHistoryByName(aViewer.getDicomStudy())
                    && viewerOnFront != null && viewerOnFront.getViewer() == null));
            return true;
        }

        return false;
    }

    /**
     * With zero or one entry the front does not move; the method still returns the front's viewer,
     * which may be null.
     */
    public DicomStudyViewer showNextViewer() {

        if (slotViewers.size() > 1) {
            // higher gives the next entry in comparator order and null after the last. Example:
            // with entries E1, E2, E3 and E3 in front, it yields null, and the front wraps to E1.
            viewerOnFront = slotViewers.higher(viewerOnFront);
            LOGGER.info("M:" + this + ".showNextViewer(): viewerOnFront = " + viewerOnFront);
            if (viewerOnFront == null) {
                viewerOnFront = slotViewers.first();
                LOGGER.info("M:" + this + ".showNextViewer() --> first: viewerOnFront = " + viewerOnFront);
            }

            // Skips slot viewers whose viewer is not attached yet by recursing, as long as some
            // slot viewer in the slot has a viewer.
            if (viewerOnFront.getViewer() == null && hasAttachedViewer()) {
                showNextViewer();
            }

            // After a recursive skip, this runs visibility and height synchronization again on the
            // front entry that the inner call has already handled.
            setVisible(viewerOnFront);
            mammoHeightSynchronization(viewerOnFront.getViewer());
        }

        // Null when the front entry has no viewer attached, which can only happen here if no entry
        // in the slot has one.
        return viewerOnFront.getViewer();
    }

    private boolean hasAttachedViewer() {
        for (DisplaySlotViewer slotViewer : slotViewers) {
            if (slotViewer.getViewer() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by reference identity; when nothing matches it returns false and leaves the front
     * and visibility untouched.
     */
    public boolean showViewer(DicomStudyViewer viewerToShow) {
        for (DisplaySlotViewer slotViewer : slotViewers) {
            if (slotViewer.getViewer() == viewerToShow) {
                viewerOnFront = slotViewer;
                LOGGER.info("M:" + this + ".showViewer(" + viewerToShow.getDicomStudy().getId() + "): viewerOnFront = " +
                        viewerOnFront);
                setVisible(viewerOnFront);
                mammoHeightSynchronization(viewerOnFront.getViewer());
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on ImageWindow viewers, and instanceof is false for null; the last clicked slice
     * is cast to ImageWindowSlice, so it must be one.
     */
    private void mammoHeightSynchronization(DicomStudyViewer viewer) {
        if (viewer instanceof ImageWindow) {
            ImageWindowSlice slice = (ImageWindowSlice) ((ImageWindow) viewer).getLastClickedImageSlice();
            if (DicomUtilities.isMammoContext(slice.getDicomImage().getDicomStudy())) {
                MammoImageHeightSynchronization.getInstance().performOnViewers(slice);
            }
        }
    }

    /**
     * Compares the same three coordinates as equals, but accepts any DisplaySlot and ignores its
     * contents.
     */
    public boolean hasSamePosition(DisplaySlot aSlot) {
        return this.getScreenId() == aSlot.getScreenId()
                && this.getColumn() == aSlot.getColumn()
                && this.getRow() == aSlot.getRow();
    }

    /**
     * Studies are matched by dicomStudy id, not by DisplayedStudy identity.
     */
    public boolean hasStudy(DisplayedStudy aDisplayedStudy) {
        for (DisplaySlotViewer viewer : slotViewers) {
            if (viewer.getStudy().getDicomStudy().getId().equals(aDisplayedStudy.getDicomStudy().getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rotates the comparator order so the front comes first: tailSet includes the front and
     * headSet excludes it. Example: with E1, E2, E3 and E2 in front, the result is E2, E3, E1.
     * Entries without a viewer contribute null elements.
     */
    public List<DicomStudyViewer> getViewers() {
        List<DicomStudyViewer> result = new ArrayList<>();

        if (!slotViewers.isEmpty()) {
            // first viewerOnFront, followed by all those with a higher ordering
            for (DisplaySlotViewer viewer : slotViewers.tailSet(viewerOnFront)) {
                result.add(viewer.getViewer());
            }

            // then, all in lower (lower ordering) than viewerOnFront
            for (DisplaySlotViewer viewer : slotViewers.headSet(viewerOnFront)) {
                result.add(viewer.getViewer());
            }
        }

        return Collections.unmodifiableList(result);
    }

    public List<DisplayedStudy> getStudies() {
        List<DisplayedStudy> result = new ArrayList<>();

        if (!slotViewers.isEmpty()) {
            // first viewerOnFront, followed by all those with a higher ordering
            for (DisplaySlotViewer viewer : slotViewers.tailSet(viewerOnFront)) {
                result.add(viewer.getStudy());
            }

            // then, all in lower (lower ordering) than viewerOnFront
            for (DisplaySlotViewer viewer : slotViewers.headSet(viewerOnFront)) {
                result.add(viewer.getStudy());
            }

            // This sort throws away the front-first rotation built above, ordering by mammo
            // classification value, then acquisition date, then study id.
            result.sort(new Comparator<DisplayedStudy>() {
                            @Override
                            public int compare(DisplayedStudy o1, DisplayedStudy o2) {
                                int result = o1.getDicomStudy().getMammoClassification().getValue().compareTo(o2.getDicomStudy().getMammoClassification().getValue());
                                if (result == 0) {
                                    result = o1.getDicomStudy().getAcquisitionDate().compareTo(o2.getDicomStudy().getAcquisitionDate());
                                }
                                if (result == 0) {
                                    result = o1.getDicomStudy().getId().compareTo(o2.getDicomStudy().getId());
                                }
                                return result;
                            }
                        }
            );
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * The index counts in plain comparator order, ignoring the front; the method returns -1 when
     * no entry has the study's id.
     */
    public int getViewerIndex(DisplayedStudy aDisplayedStudy) {
        int index = 0;

        for (DisplaySlotViewer slotViewer : slotViewers) {
            if (slotViewer.getStudy().getDicomStudy().getId().equals(aDisplayedStudy.getDicomStudy().getId())) {
                return index;
            }

            ++index;
        }

        return -1;
    }

    /**
     * Two slots at the same screen, column and row are equal even when they hold different
     * viewers, which matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DisplaySlot slot = (DisplaySlot) o;

        if (screenId != slot.screenId) return false;
        if (column != slot.column) return false;
        return row == slot.row;
    }

    @Override
    public int hashCode() {
        // Example: screen 1, column 2, row 3 gives (1*31+2)*31+3 = 1026.
        int result = screenId;
        result = 31 * result + column;
        result = 31 * result + row;
        return result;
    }

    @Override
    public String toString() {
        return "DisplaySlot{" +
                "column=" + column +
                ", screenId=" + screenId +
                ", row=" + row +
                ", slotViewers=" + slotViewers +
                '}';
    }

    /**
     * Public lookup by study id; returns null when no entry matches, and addStudy relies on that
     * to avoid duplicates.
     */
    public DisplaySlotViewer getSlotViewer(DisplayedStudy aDisplayedStudy) {
        for (DisplaySlotViewer slotViewer : slotViewers) {
            if (slotViewer.getStudy().getDicomStudy().getId().equals(aDisplayedStudy.getDicomStudy().getId())) {
                return slotViewer;
            }
        }

        return null;
    }

    /**
     * Matches first on equal document references. Otherwise it matches when both studies' first
     * elements carry equal, non-null joined-document lists; the viewer side's first element is
     * treated as a dicomStudy.
     */
    private DisplaySlotViewer getSlotViewer(DicomStudyViewer aViewer) {
        DocMM viewerDocMM = aViewer.getDicomStudy().getDmRef();

        for (DisplaySlotViewer slotViewer : slotViewers) {
            if (slotViewer.getStudy().getDicomStudy().getDmRef().equals(aViewer.getDicomStudy().getDmRef())) {
                return slotViewer;
            }
            // For joined studies
            DocMM sloDocMM = slotViewer.getStudy().getDicomStudy().getDmRef();
            if (sloDocMM != null
                    && sloDocMM.getFirstElement() != null
                    && sloDocMM.getFirstElement() instanceof dicomStudy
                    && ((dicomStudy) sloDocMM.getFirstElement()).getJoinedDocuments() != null
                    && ((dicomStudy) viewerDocMM.getFirstElement()).getJoinedDocuments() != null
                    && ((dicomStudy) sloDocMM.getFirstElement()).getJoinedDocuments()
                    .equals(((dicomStudy) viewerDocMM.getFirstElement()).getJoinedDocuments())) {
                return slotViewer;
            }
        }

        return null;
    }

    /**
     * The first pass shows and repaints the target viewer; the second pass hides the others in
     * stack mode and keeps them visible in every other mode. Entries without a viewer are skipped
     * in both passes.
     */
    private void setVisible(DisplaySlotViewer viewerToShow) {
        for (DisplaySlotViewer slotViewer : slotViewers) {
            if (slotViewer != null
                    && slotViewer.getViewer() != null
                    && slotViewer == viewerToShow) {
                slotViewer.getViewer().setVisible(true);
                slotViewer.getViewer().repaint();
            }
        }

        for (DisplaySlotViewer slotViewer : slotViewers) {
            if (slotViewer != null
                    && slotViewer.getViewer() != null
                    && slotViewer != viewerToShow) {
                slotViewer.getViewer().setVisible(slotMode != DisplayOptimisationSlotMode.OPTIMIZE_SLOT_STACK);
            }
        }
    }

    public Archivable getCheck() {
        return check;
    }

    /**
     * Exchanges the whole entry sets between two slots while each keeps its own position and mode;
     * each slot's front moves to the first entry of its new set only when that set is non-empty.
     */
    public void swapSlotViewers(DisplaySlot slot) {
        TreeSet<DisplaySlotViewer> tempSlotViewers = slotViewers;
        slotViewers = slot.slotViewers;
        slot.slotViewers = tempSlotViewers;
        if (slotViewers.size() > 0) {
            viewerOnFront = slotViewers.first();
            LOGGER.info("M:" + this + ".swapSlotViewers(): viewerOnFront = " + viewerOnFront);
        }

        if (slot.slotViewers.size() > 0) {
            slot.viewerOnFront = slot.slotViewers.first();
            LOGGER.info("M:" + slot + ".swapSlotViewers(): viewerOnFront = " + slot.viewerOnFront);
        }
    }

    /**
     * Null before any study has been added.
     */
    public DisplaySlotViewer getViewerOnFront() {
        return viewerOnFront;
    }
}
