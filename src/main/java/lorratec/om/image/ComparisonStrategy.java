package lorratec.om.image;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Strategy for comparison which define comparison for all viewers of a comparison group
 *
 */
public abstract class ComparisonStrategy {

    /**
     * The compared group and the reference group; either may be null, and the UID getters then
     * return an empty string.
     */
    protected ComparisonViewerGroup viewerGroup = null;
    protected ComparisonViewerGroup referenceViewerGroup = null;

    /**
     * Only viewers already present as keys can have their state changed. The enable and disable
     * methods never add new keys.
     */
    protected Map<ImageSliceViewer, Boolean> enabledViewers = new HashMap<>();

    /**
     * 
     * @param compToApply Viewer group to apply comparison
     * @param refViewerGroup Image viewer group used for reference in case of no reference
     */
    public ComparisonStrategy(ComparisonViewerGroup refViewerGroup, ComparisonViewerGroup compToApply) {
        this.referenceViewerGroup = refViewerGroup;
        this.viewerGroup = compToApply;
    }
    
    public String getReferenceFrameOfReferenceUID() {
        if(referenceViewerGroup != null)
            return referenceViewerGroup.getFrameOfReferenceUID();
        
        return "";
    }

    public String getModelFrameOfReferenceUID() {
        if(viewerGroup != null)
            return viewerGroup.getFrameOfReferenceUID();
        
        return "";
    }
    
    public abstract boolean applyComparisonToAllViewers();

    /**
     * Compute comparison data and apply them
     * @return True if comparison is done without error
     */
    public abstract boolean compare();

    /**
     * Enable comparison on a viewer: this viewer will be compared
     * @param isv viewer to enable comparison
     * @return True if viewer has been enabled
     */
    public boolean enableCompareOnViewer(ImageSliceViewer isv) {
        // A viewer not yet in the map is ignored and false is returned.
        if(enabledViewers.containsKey(isv)) {

            enabledViewers.put(isv, true);
            return true;
        }
        return false;
    }

    /**
     * Disable comparison on a viewer: this viewer will not be compared
     * @param isv viewer to disable comparison
     * @return Always true
     */
    public boolean disableCompareOnViewer(ImageSliceViewer isv) {
        // The method returns true whether or not the viewer was known.
        if(enabledViewers.containsKey(isv)) {
            enabledViewers.put(isv, false);
            return true;
        }

        return true;
    }

    /**
     * Return enable state of compare for viewer in this comparison group
     * @param isv Image Slice viewer test
     * @return True if viewer is enable for compare
     */
    public boolean isCompareEnableOnViewer(ImageSliceViewer isv) {
        // Unknown viewers count as disabled.
        if(enabledViewers.containsKey(isv))
            return enabledViewers.get(isv);
        return  false;
    }

    /**
     * Return viewers to compare in this comparison group
     * @return set of ImageSliceViewer
     */
    public Set<ImageSliceViewer> getCompareViewersWithEnableOn() {
        // Returns a new set each call, so changing it does not affect the map.
        Set<ImageSliceViewer> viewersToCompare = new HashSet<>();
        enabledViewers.forEach((isv,enabled)->{
            if(enabled) {
                viewersToCompare.add(isv);
            }
        });
        return viewersToCompare;
    }

    private String getFrameOfReferenceUID(ImageSliceViewer viewer) {
        String imageFrameOfReferenceUID = "";
        List<dicomImage> images = viewer.getDicomImages();
        // An empty image list gives an empty UID. Otherwise only the first image's Frame of
        // Reference UID element is read, with surrounding whitespace trimmed.
        if(images.size() > 0) {
            imageFrameOfReferenceUID = images.get(0).dh.getTLV(0x00200052).getValueAsString().trim();
        }
        
        return imageFrameOfReferenceUID;
    }
}
