/*
 * Finds the image slices shown for the current hanging protocol and sorts them for mammography
 * tools. Viewers are resolved from the hanging protocol sequence's documents, and each contributes
 * only its first slice. The visible variants also require the viewer to be visible and on the
 * front of the display slot manager; the pair and single-or-pair methods keep that list only when
 * its size fits. getCoupleSlices matches the display slot manager's coupled viewers by incidence,
 * and the size check tests whether a visible pair covers the same physical area.
 */
package lorratec.om.image.mammo;

import java.util.ArrayList;
import java.util.List;

import lorratec.db.DocMM;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.displaySlot.CoupleViewers;
import lorratec.om.image.displaySlot.DisplaySlotManager;

public final class MammoViewerIdentifier {
    /**
     * Stateless singleton; every call reads the current viewers afresh.
     */
    private final static MammoViewerIdentifier INSTANCE = new MammoViewerIdentifier();

    private MammoViewerIdentifier() { }

    public static MammoViewerIdentifier getInstance() { return INSTANCE; }

    public List<ImageSlice> getSlicesForCurrentHp() {
        List<ImageSlice> result = new ArrayList<>();
        for (ImageSliceViewer viewer : getViewersForCurrentHp()) {
            // Takes only the first slice of each viewer and skips viewers without slices.
            if (viewer.getImageSlices() != null && !viewer.getImageSlices().isEmpty()) {
                result.add(viewer.getImageSlices().get(0));
            }
        }
        return result;
    }

    public List<ImageSlice> getVisibleSlices() {
        List<ImageSlice> result = new ArrayList<>();
        DisplaySlotManager displaySlotManager = DisplaySlotManager.getInstance();
        List<Viewer> viewersOnFront = displaySlotManager.getViewersOnFront();
        for (ImageSliceViewer viewer : getViewersForCurrentHp()) {
            if (    viewer.isVisible() &&
                    viewer.getImageSlices() != null &&
                    !viewer.getImageSlices().isEmpty() &&
                    viewersOnFront.contains(viewer)) {
                result.add(viewer.getImageSlices().get(0));
            }
        }
        return result;
    }

    /**
     * Documents without a viewer are skipped, and a viewer returned for several documents appears
     * once per document.
     */
    private List<ImageSliceViewer> getViewersForCurrentHp() {
        List<ImageSliceViewer> result = new ArrayList<>();
        HangingProtocolSequenceService hangingProtocolSequenceService = HangingProtocolSequenceService.getInstance();
        for (DocMM doc : hangingProtocolSequenceService.getAllDocsForCurrentHp()) {
            ImageSliceViewer viewer = hangingProtocolSequenceService.getViewer(doc);
            if(viewer != null)
                result.add(viewer);
        }
        return result;
    }

    public List<ImageSlice> getPairSlices() {
        List<ImageSlice> result = getVisibleSlices();
        // Exactly two visible slices are required; any other count, including one, gives an empty
        // list.
        if (result.size() != 2) {
            result.clear();
        }
        return result;
    }

    public List<ImageSlice> getSingleOrPairSlices() {
        List<ImageSlice> result = getVisibleSlices();
        // Zero, one or two slices are returned as found; three or more give an empty list.
        if (result.size() > 2) {
            result.clear();
        }
        return result;
    }

    /**
     * Coupled viewers with matching incidence become a couple of their first slices, while a
     * couple with different or unknown incidence sends both slices to rest. In either case both
     * viewers must have slices, otherwise neither is kept. Uncoupled viewers add their first slice
     * to rest.
     */
    public CoupleSlices getCoupleSlices() {
        CoupleSlices result = new CoupleSlices();
        CoupleViewers coupleViewers = DisplaySlotManager.getInstance().getCoupleViewers();
        // Each couple is expected to hold at least two viewers, as entries 0 and 1 are read
        // directly.
        for (List<ImageSliceViewer> coupleViewer : coupleViewers.getCouples()) {
            if (areSameIncidence(coupleViewer)) {
                if (coupleViewer.get(0).getImageSlices() != null &&
                        !coupleViewer.get(0).getImageSlices().isEmpty() &&
                        coupleViewer.get(1).getImageSlices() != null &&
                        !coupleViewer.get(1).getImageSlices().isEmpty()) {
                    List<ImageSlice> coupleSlice = new ArrayList<>();
                    coupleSlice.add(coupleViewer.get(0).getImageSlices().get(0));
                    coupleSlice.add(coupleViewer.get(1).getImageSlices().get(0));
                    result.addCouple(coupleSlice);
                }
            } else {
                if (coupleViewer.get(0).getImageSlices() != null &&
                        !coupleViewer.get(0).getImageSlices().isEmpty() &&
                        coupleViewer.get(1).getImageSlices() != null &&
                        !coupleViewer.get(1).getImageSlices().isEmpty()) {
                    result.addToRest(coupleViewer.get(0).getImageSlices().get(0));
                    result.addToRest(coupleViewer.get(1).getImageSlices().get(0));
                }
            }
        }
        for (ImageSliceViewer viewer : coupleViewers.getRest()) {
            if (viewer.getImageSlices() != null && !viewer.getImageSlices().isEmpty()) {
                result.addToRest(viewer.getImageSlices().get(0));
            }
        }
        return result;
    }

    private boolean areSameIncidence(List<ImageSliceViewer> coupleViewer) {
        String incidence1 = getIncidence(coupleViewer.get(0));
        String incidence2 = getIncidence(coupleViewer.get(1));
        return incidence1 != null && incidence2 != null && incidence1.equals(incidence2);
    }

    /**
     * The incidence is the document's index name with a leading R or L removed, e.g. RCC and LCC
     * both give CC, so those two viewers match. A hidden viewer, a viewer without slices, or a
     * document without an index name gives null, which never matches.
     */
    private String getIncidence(ImageSliceViewer viewer) {
        String incidence = null;
        if (viewer != null && viewer.isVisible() && viewer.getImageSlices() != null && !viewer.getImageSlices().isEmpty()) {
            DocMM doc = viewer.getDicomStudy().getDmRef();
            if (doc != null && doc.getIndexname() != null) {
                incidence = doc.getIndexname();
                if (incidence.charAt(0) == 'R' || incidence.charAt(0) == 'L') {
                    incidence = incidence.substring(1);
                }
            }
        }
        return incidence;
    }

    /**
     * Uses the visible pair; when there are not exactly two visible slices the check does not
     * apply and true is returned.
     */
    public boolean areImagesWithSameSizesAndResolutions(){
        List<ImageSlice> slices = getPairSlices();
        if(slices == null)
            return false;
        if (slices.size() == 2)
            return areImagesWithSameSizesAndResolutions(slices.get(0), slices.get(1));
        return true;
    }

    /**
     * Compares physical extents (final pixel width and height times pixel spacing) and accepts a
     * relative difference below 1% against the second image. Example: widths 24.0 and 24.2 give
     * 0.2 / 24.2 ≈ 0.008, which passes; 24.0 and 24.5 give about 0.020, which fails. A null slice
     * gives false.
     */
    public boolean areImagesWithSameSizesAndResolutions(ImageSlice firstImageSlice, ImageSlice secondImageSlice) {
        if(firstImageSlice == null || secondImageSlice == null)
            return false;
        dicomImage firstImage = firstImageSlice.getDicomImage();
        dicomImage secondImage = secondImageSlice.getDicomImage();
        float firstImageCmWidth = firstImage.getFinalWidth() * firstImage.getPixelSpacingX();
        float firstImageCmHeight = firstImage.getFinalHeight() * firstImage.getPixelSpacingY();
        float secondImageCmWidth = secondImage.getFinalWidth() * secondImage.getPixelSpacingX();
        float secondImageCmHeight = secondImage.getFinalHeight() * secondImage.getPixelSpacingY();
        return (Math.abs((firstImageCmWidth - secondImageCmWidth) / secondImageCmWidth) < 0.01) &&
                (Math.abs((firstImageCmHeight - secondImageCmHeight) / secondImageCmHeight) < 0.01);
    }
}
