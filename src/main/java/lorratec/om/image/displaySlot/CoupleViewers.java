/*
 * Splits viewers into pairs plus a remainder. Callers fill the remainder with addAllToRest and
 * then call addCouple, which records a two-element list and takes both viewers out of the
 * remainder. That order matters: a viewer added to the rest after its couple stays in both.
 */
package lorratec.om.image.displaySlot;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.ImageSliceViewer;

/**
 * Groups viewers into couples; viewers not part of a couple remain in the rest list.
 */
public class CoupleViewers {
    List<List<ImageSliceViewer>> couples = new ArrayList<>();
    List<ImageSliceViewer> rest = new ArrayList<>();

    public CoupleViewers() {
    }

    public void addCouple(ImageSliceViewer viewer1, ImageSliceViewer viewer2) {
        List<ImageSliceViewer> coupleViewer = new ArrayList<>();
        coupleViewer.add(viewer1);
        coupleViewer.add(viewer2);
        couples.add(coupleViewer);
        // List.remove drops only the first equal occurrence and does nothing when the viewer is
        // absent, so a viewer added to the rest twice is still there once.
        rest.remove(viewer1);
        rest.remove(viewer2);
    }

    /**
     * Duplicates are kept; both getters hand out these same lists, so changes a caller makes show
     * up here.
     */
    public void addAllToRest(List<ImageSliceViewer> viewers) {
        rest.addAll(viewers);
    }

    public List<List<ImageSliceViewer>> getCouples() {
        return couples;
    }

    public List<ImageSliceViewer> getRest() {
        return rest;
    }
}
