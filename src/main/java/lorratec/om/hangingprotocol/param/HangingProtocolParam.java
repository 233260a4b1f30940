/*
 * Holds the extra settings a hanging protocol attaches to an image window: forced display names,
 * multi-display study rules, force flags, the originating protocol and sequence names, and a
 * compare layout. The force flags decide which of this object's values forceParamsTo pushes onto
 * another ImageWindowParam. cloneParamsTo, cloneMe and the copy constructor carry these extras on
 * top of the superclass copy. copyPropagationParamsTo passes on the compare layout and, for
 * continuous propagation, has the destination reposition itself next to this window. The compare
 * layout also decides when switchToVerticalMatrix reports a vertical split.
 */
package lorratec.om.hangingprotocol.param;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.om.hangingprotocol.MultiDisplayStudy;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.toolbar.SingleToolbarArrangement;
import lorratec.om.image.toolbar.SingleToolbarManager;

public class HangingProtocolParam extends ImageWindowParam {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Display preset names; HangingProtocolParamUtils fills this from the protocol's forced
     * displays.
     */
    private List<String> forcedDisplayName;
    private List<MultiDisplayStudy> multiDisplayStudies;

    /**
     * Each of these flags only marks a value as forced. forceParamsTo acts on the ref-line, bounds
     * and title flags. The two slot flags are only stored and cloned here.
     */
    private boolean forceDisplayRefLines;
    private boolean forceViewerBounds;
    private boolean forceViewerBoundsSlot;
    private boolean forceViewerLayoutSlot;
    private boolean forceViewerTitle;

    /**
     * Names of the protocol and sequence this param was built from, set by
     * HangingProtocolParamUtils.
     */
    private String originalHangingProtocolName;
    private String originalHangingProtocolFileName;
    private String originalSequenceName;

    public HangingProtocolParam() {
    }

    /**
     * Copies every parameter of iwp into this object through iwp's own cloneParamsTo, so the
     * hanging-protocol extras come along when iwp is itself a HangingProtocolParam.
     */
    public HangingProtocolParam(ImageWindowParam iwp) {
        iwp.cloneParamsTo(this);
    }

    @Override
    public String toString() {
        // Segments are joined with no separator. Bounds appear only when a window dimension is set
        // and the title only when it is non-null, so a bare param prints just "REF LINES =
        // [false]" or "REF LINES = [true]".
        String result = "";
        if (getWindowDimension() != null) {
            result += "BOUNDS = [" + this.getOffsetPosition() + " " + this.getWindowDimension() + "]";
        }
        result += "REF LINES = [" + this.getDisplayRefLinesEverywhere() + "]";
        if (getViewerTitle() != null) {
            result += "TITLE = [" + this.getViewerTitle() + "]";
        }
        return result;
    }

    /**
     * Returns true only if a title or bounds were written. A null target returns false, and a
     * forced ref-line setting alone also returns false even though it was applied.
     */
    public boolean forceParamsTo(ImageWindowParam param) {
        boolean changedInner = false;
        if (param == null) {
            return changedInner;
        }
        if (isForceDisplayRefLines()) {
            param.setDisplayRefLinesEverywhere(getDisplayRefLinesEverywhere());
        }
        if (isForceViewerTitle()) {
            // A forced but null title is skipped, so the target keeps its own title and the result
            // stays unchanged.
            if (getViewerTitle() != null) {
                param.setViewerTitle(getViewerTitle());
                changedInner = true;
            }
        }
        // Dimension, offset and absolute-coordinate flag are copied together, so the offset keeps
        // the coordinate mode it was set in.
        if (isForceViewerBounds()) {
            param.setWindowDimension(getWindowDimension());
            param.setOffSetWindow(getOffsetPosition());
            param.setAbsoluteCoordinatesXY(isAbsoluteCoordinatesXY());
            changedInner = true;
        }
        return changedInner;
    }

    public List<String> getForcedDisplayName() {
        return forcedDisplayName;
    }

    public void setForcedDisplayName(List<String> forcedDisplayName) {
        this.forcedDisplayName = forcedDisplayName;
    }

    public List<MultiDisplayStudy> getMultiDisplayStudies() {
        return multiDisplayStudies;
    }

    public void setMultiDisplayStudies(List<MultiDisplayStudy> multiDisplayStudies) {
        this.multiDisplayStudies = multiDisplayStudies;
    }

    public boolean isForceDisplayRefLines() {
        return forceDisplayRefLines;
    }

    public void setForceDisplayRefLines(boolean forceDisplayRefLines) {
        this.forceDisplayRefLines = forceDisplayRefLines;
    }

    public boolean isForceViewerBounds() {
        return forceViewerBounds;
    }

    public void setForceViewerBounds(boolean forceViewerBounds) {
        this.forceViewerBounds = forceViewerBounds;
    }

    public boolean isForceViewerBoundsToAPreviewDispositionSlot() {
        return forceViewerBoundsSlot;
    }

    public void setForceViewerBoundsToAPreviewDispositionSlot(boolean forceViewerBoundsSlot) {
        this.forceViewerBoundsSlot = forceViewerBoundsSlot;
    }

    public boolean isForceViewerLayoutToAPreviewDispositionSlot() {
        return forceViewerLayoutSlot;
    }

    public void setForceViewerLayoutToAPreviewDispositionSlot(boolean forceViewerLayoutSlot) {
        this.forceViewerLayoutSlot = forceViewerLayoutSlot;
    }

    public boolean isForceViewerTitle() {
        return forceViewerTitle;
    }

    public void setForceViewerTitle(boolean forceViewerTitle) {
        this.forceViewerTitle = forceViewerTitle;
    }

    /**
     * Explicit bounds mark themselves as forced and switch the window to its own dimension,
     * leaving all-screens and maximal-space modes. The superclass call runs first, so these
     * settings win over anything it sets.
     */
    @Override
    public void setViewerBounds(Rectangle viewerBounds) {
        super.setViewerBounds(viewerBounds);
        setForceViewerBounds(true);
        setUseWindowDimension(true);
        setUseAllScreens(false);
        setMaximalSpaceUse(false);
    }

    public String getOriginalHangingProtocolName() {
        return this.originalHangingProtocolName;
    }

    public void setOriginalHangingProtocolName(String originalHangingProtocolName) {
        this.originalHangingProtocolName = originalHangingProtocolName;
    }

    public String getOriginalHangingProtocolFileName() {
        return originalHangingProtocolFileName;
    }

    public void setOriginalHangingProtocolFileName(String originalHangingProtocolFileName) {
        this.originalHangingProtocolFileName = originalHangingProtocolFileName;
    }

    /**
     * Superclass fields are copied first. The extras are copied only when the target is a
     * HangingProtocolParam and are dropped for a plain ImageWindowParam. The setters assign
     * directly, so both objects share the same list instances.
     */
    @Override
    public void cloneParamsTo(ImageWindowParam iwwp) {
        super.cloneParamsTo(iwwp);
        if (iwwp instanceof HangingProtocolParam) {
            HangingProtocolParam hpp = (HangingProtocolParam) iwwp;
            hpp.setForcedDisplayName(getForcedDisplayName());
            hpp.setMultiDisplayStudies(getMultiDisplayStudies());
            hpp.setOriginalHangingProtocolName(getOriginalHangingProtocolName());
            hpp.setOriginalHangingProtocolFileName(getOriginalHangingProtocolFileName());
            hpp.setForceDisplayRefLines(isForceDisplayRefLines());
            hpp.setForceViewerBounds(isForceViewerBounds());
            hpp.setForceViewerBoundsToAPreviewDispositionSlot(isForceViewerBoundsToAPreviewDispositionSlot());
            hpp.setForceViewerLayoutToAPreviewDispositionSlot(isForceViewerLayoutToAPreviewDispositionSlot());
            hpp.setForceViewerTitle(isForceViewerTitle());
            hpp.setCompareLayout(getCompareLayout());
            hpp.setOriginalSequenceName(getOriginalSequenceName());
        }
    }

    /**
     * The destination's adaptOffsetPositionForContinuous is called with this object as the
     * reference, so the destination places itself relative to this window.
     */
    @Override
    public void copyPropagationParamsTo(ImageWindowParam destination, boolean continuous) {
        super.copyPropagationParamsTo(destination, continuous);
        if (destination instanceof HangingProtocolParam) {
            HangingProtocolParam param = (HangingProtocolParam) destination;
            param.setCompareLayout(getCompareLayout());
            if (continuous) {
                param.adaptOffsetPositionForContinuous(this);
            }
        }
    }

    /**
     * If copying throws, the error is logged and a default HangingProtocolParam is returned
     * instead of a partial copy.
     */
    @Override
    public ImageWindowParam cloneMe() {
        try {
            HangingProtocolParam iwwp = new HangingProtocolParam();
            cloneParamsTo(iwwp);
            return iwwp;
        } catch (Exception e) {
            LOGGER.error("(name=[" + getClutName() + "] : " + e.getMessage(), e);
            return new HangingProtocolParam();
        }
    }

    public enum CompareLayout {

        HORIZONTAL("HORIZONTAL"), VERTICAL("VERTICAL"), ARRANGE("ARRANGE");

        private final String name;

        private CompareLayout(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        /**
         * The lookup ignores case because the input is upper-cased first, so "vertical" gives
         * VERTICAL. Any name that is not listed, such as "diagonal", falls back to
         * DEFAULT_COMPARE_LAYOUT. A null name throws.
         */
        public static CompareLayout getCompareLayout(String layoutName) {
            layoutName = layoutName.toUpperCase();
            for (CompareLayout layout : CompareLayout.values()) {
                if (layout.getName().equals(layoutName)) {
                    return layout;
                }
            }
            return DEFAULT_COMPARE_LAYOUT;
        }
    }

    public static CompareLayout DEFAULT_COMPARE_LAYOUT = CompareLayout.ARRANGE;
    /**
     * Every new instance starts with the default layout, ARRANGE, until a protocol sets one.
     */
    private CompareLayout compareLayout = DEFAULT_COMPARE_LAYOUT;

    public CompareLayout getCompareLayout() {
        return this.compareLayout;
    }

    public void setCompareLayout(CompareLayout compareLayout) {
        this.compareLayout = compareLayout;
    }

    /**
     * Places this window next to ref in screen-relative coordinates. An absolute ref offset is
     * first made screen-relative. For example, an offset of (2020, 50) on a screen whose corner is
     * (1920, 0) becomes (100, 50).
     */
    @Override
    protected void adaptOffsetPositionForContinuous(ImageWindowParam ref) {
        Point refOffset = ref.getOffsetPosition();
        if (ref.isAbsoluteCoordinatesXY()) {
            Point screenLeftCorner = ScreenUtilities.getScreenLeftCorner(ref.getScreenNumber());
            Point offsetPosition = ref.getOffsetPosition();
            refOffset = new Point(offsetPosition.x - screenLeftCorner.x, offsetPosition.y - screenLeftCorner.y);
        }

        int newXPos = refOffset.x;
        // init x calculation
        if (SingleToolbarManager.getInstance().isSingleToolbarEnable() && SingleToolbarManager.getInstance().getSingleToolbarArrangement().getStrategy() == SingleToolbarArrangement.SingleToolbarStrategy.EXTREMITY) {
            if (getScreenNumber() >= ref.getScreenNumber()) {
                newXPos -= SingleToolbarManager.getInstance().getSingleToolbarWidth();
            } else {
                newXPos += SingleToolbarManager.getInstance().getSingleToolbarWidth();
            }

        }

        // VERTICAL replaces the x computed above, including any toolbar shift, with the screen
        // width minus ref's right edge. For example, 1920 - (100 + 800) = 1020.
        if (this.getCompareLayout() == CompareLayout.VERTICAL) {
            int xPos = refOffset.x + ref.getWindowDimension().width;
            newXPos = (ScreenUtilities.getOneScreenSize().width - xPos);
        }

        // The y position is always taken unchanged from ref.
        setOffSetWindow(new Point(newXPos, refOffset.y));
        // reset flag
        setAlreadyDisplay(false);
        setUseWindowDimension(true);
        // The offset computed here is screen-relative, so absolute mode is cleared to match.
        setAbsoluteCoordinatesXY(false);
    }

    public String getOriginalSequenceName() {
        return this.originalSequenceName;
    }

    public void setOriginalSequenceName(String originalSequenceName) {
        this.originalSequenceName = originalSequenceName;
    }

    /**
     * True only in VERTICAL layout with a 1x2 or 2x1 matrix. ARRANGE with 1x2 gives false, and so
     * does VERTICAL with 2x2.
     */
    @Override
    protected boolean switchToVerticalMatrix(Dimension dim) {
        return this.getCompareLayout() == CompareLayout.VERTICAL && (dim.equals(new java.awt.Dimension(1, 2)) || dim.equals(new java.awt.Dimension(2, 1)));
    }
}
