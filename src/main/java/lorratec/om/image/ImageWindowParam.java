/*
 * Holds the display settings of one image viewer window and derives grid layouts from a study's
 * slice count and image shape. The settings cover the grid of image cells, window size and
 * position, screen, zoom, sharing flags, CLUT and contrast options, MPR/MIP options, corner
 * overlay text and the mapping of cells to slices. Corner text comes from configuration strings:
 * ImageComments splits them into ImageComment entries by level, store parses each entry, and
 * toString(dicomHeader) renders it against an image header. The highest comment level bounds
 * displayTextLevel. continuousViewerIndex shifts slice numbering by one full grid per viewer, and
 * convertContinuousIndex places a cell in that shared sequence. cloneParamsTo makes a full copy
 * into another instance, while copyPropagationParamsTo copies only a narrower set of layout,
 * contrast and slice settings.
 */
package lorratec.om.image;

import com.lorratec.core.string.PatternUtils;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.db.util_2;
import lorratec.extention.AbstractImageWindowExtension;
import lorratec.generic.Capabilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;
import lorratec.om.image.display.specific4d.DisplayedSequenceCondition;
import lorratec.om.image.enums.DecorateOption;
import lorratec.om.image.enums.ImageFlip;
import lorratec.om.image.enums.ImageRotation;
import lorratec.om.image.enums.ScreenPortionType;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.suv.SUVContrastParameters;
import lorratec.om.image.viewer.ViewerType;
import lorratec.util.DateUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesObjects;

/**
 * Fields start at the values a fresh instance gets, and both cloneMe and findDefaultParameters
 * build on a fresh instance. Changing an initializer therefore changes what they produce for every
 * field they do not set explicitly.
 */
public class ImageWindowParam extends DicomStudyViewerParam {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Lies inside the 0..255 range that setTransparency enforces on later values.
     */
    private static final int DEFAULT_TRANSPARENCY = 96;
    /**
     * Number of decimals kept for the Organ Dose mantissa in ImageComment.toSpecialString.
     */
    private static final int ORGAN_DOSE_DECIMALS = 4;
    /**
     * Returned by getMatrixDimension while matrixDim is unset. Every such caller gets this same
     * static instance, so mutating the returned Dimension would change the default for all
     * instances. Width counts columns and height counts rows, as convertContinuousIndex shows.
     */
    private static Dimension defaultMatrixDim = new Dimension(3, 2);
    //******* variables
    private Dimension matrixDim;
    private Dimension windowDim = new Dimension(680, 490);
    private boolean useWindowDim = true;
    private int zoomFactorToSetWindowDim = -1;
    private int zoomFactor = -1;
    private Dimension zoomOffset;
    private Point offset = new Point(0, 0);
    /**
     * Stores a CineModes display name, not its file value: isDynamicViewerType and
     * isSpecialDynamicViewerType compare against getName().
     */
    private String dynamicViewerType = CineModes.NONE.getName();
    private int screenNumber = -1;
    private boolean useMaximalSpace;
    private boolean useAllScreens = true;

    /**
     * Zero makes getDisplayText() false. Positive values run up to the highest ImageComment
     * display level and are stepped by incrementDisplayTextLevel.
     */
    private int displayTextLevel = 1;
    private boolean shareCB = true;
    private boolean shareZoom = true;
    private boolean shareNavigation = true;
    private boolean shareHistory = true;
    private boolean displayClut;
    private ViewerType viewerType = ViewerType.VIEWER_2D;
    private String clutName;
    private boolean alreadyDisplay;
    private int toolsApplicationDomain = 2;
    /**
     * setTool stores null for "default", so a side can be present as a key whose value is null.
     */
    private Map<MouseToolsManager.ToolSides, String> tools = new HashMap<>();
    private float calibration = -1;
    private boolean isAbsoluteCoordinate;
    private ImageComments imageCommentTL;
    private ImageComments imageCommentTR;
    private ImageComments imageCommentBL;
    private ImageComments imageCommentBR;

    private LorratecTypes viewerTitle;
    private boolean menuDisplayed = true;
    private boolean toolbarDisplayed = true;
    private String displayTools;
    public static final String DEF_FILTERING_KERNEL = "";
    private String filteringKernelName = DEF_FILTERING_KERNEL;

    private ViewerMode mode = ViewerMode.GENERIC;
    private boolean colorInverted;

    private String originalDisplayLayoutName;
    private String originalDisplayLayoutFileName;
    private String originalPresetGroup;

    /**
     * Read from the application property when the instance is created, with false as the fallback
     * argument.
     */
    private boolean displayRefLinesEverywhere = thisLorratecApplication.getBooleanProperty("autoReferenceLinesEverywhere", false);

    private boolean autoContrast;
    private boolean playbackCardview = true;

    private boolean isFilterDisplay;
    private boolean isLabelsDisplayed;
    private boolean isSelectedOnly;
    private boolean imageEnhanced;

    private boolean optimizeMatrixDim;
    /**
     * Maps viewer cells to slice numbers. It starts as an integer index at 0 and is replaced by
     * setSliceIndex, setSliceIndexes, resetIndex or a copy taken from another instance.
     */
    private SliceIndex sliceIndexes = new SliceIndex.IntegerSliceIndex(0);
    private boolean mirrorFlip;

    /**
     * Position of this viewer among continuous viewers. Each step shifts slice numbering by one
     * full grid of cells, width times height.
     */
    private int continuousViewerIndex;

    private DecorateOption decorateOption = DecorateOption.YES;
    private String contextMenuActions;
    private SUVContrastParameters suvContrast;
    private String vrtClutName;

    private String vrtClutParameters;
    private Dimension originalMatrixDimension;
    private int transparency = DEFAULT_TRANSPARENCY;
    public static final String DEFAULT_DISPLAY_IMAGE_OLDNESS_MINIMUM = "1 day";
    private String displayImageOldnessMinimum = DEFAULT_DISPLAY_IMAGE_OLDNESS_MINIMUM;
    private boolean saturationComputingUsed;

    private boolean onlineSUV;

    private boolean minMaxCB;

    private boolean minMaxSUV = true;

    /**
     * Read from the application property with true as the fallback. setMode rereads it with false
     * as the fallback when MAMMO is chosen.
     */
    private boolean interpolateImages = thisLorratecApplication.getBooleanProperty("interpolateImages", true);

    private MipMethod mprMipMethod = MipMethod.MIP_NONE;

    private double mprMipSize = -1.0;

    /**
     * Boxed so it can stay null while unset; cloneParamsTo passes the null through unchanged.
     */
    private Boolean mprMipBackgroundComputation;

    private boolean mprMipWholeBody;

    private boolean mprScrollBar;

    private boolean mprHideToolbar;

    private boolean displayReferenceGrid;

    private boolean useHPBooking = false;

    private JAIRenderedImage.Operator lastRenderingOperation;

    /**
     * This list and the two below are handed to clones and propagation targets by reference, so
     * changing one in place affects every instance that holds it.
     */
    private List<DisplayedSequenceCondition> selectedSequenceNumber = new ArrayList<>();

    private List<String> additionalDicomFieldSplit = new ArrayList<>();

    private List<String> sliceIDs = new ArrayList<>();

    private ImageRotation imageRotation = ImageRotation.NONE;

    private ImageFlip imageFlip = ImageFlip.NONE;

    private RegistrationManager.AnatomicalComparisonVersion registrationAlgorithm = null;

    private boolean viewerMustBeLastUserNavigated = false;

    /**
     * One overlay entry. store turns a comma-separated spec into params, whose entries are literal
     * Strings, single Integer tags or Vector<Integer> tag paths. toString(dicomHeader) then
     * renders those entries in order. displayLevel is the text level that ImageComments.setValue
     * assigns.
     */
    public static class ImageComment implements Serializable {
        /**
         * Raw Vector that mixes the three kinds of entries. store and toString(dicomHeader) both
         * lock on it, so a parse and a render on the same comment do not interleave.
         */
        Vector params = new Vector();
        /**
         * Loop counter of toString(dicomHeader), used under the same lock on params.
         */
        int i;
        private int displayLevel = 1;

        public ImageComment(int displayLevel) {
            this.displayLevel = displayLevel;
        }

        /**
         * Splits on commas, so a quoted label cannot contain a comma: "\"a,b\"" becomes the tokens
         * "\"a" and "b\"", and the second one fails as a tag. Returns true when any token failed,
         * not on success. Entries parsed before and after a failure are still kept.
         */
        public boolean store(String value) {
            synchronized (params) {
                StringTokenizer st = new StringTokenizer(value, ",");
                String token;
                boolean errors = false;
                while (st.hasMoreTokens()) {
                    // Trimming happens before the quote checks, so spaces inside the quotes
                    // survive, as in "\" \"", while spaces around them are dropped.
                    token = st.nextToken().trim();
                    // A token must open and close with the same quote kind. A lone quote character
                    // matches both tests, and then yields an empty string.
                    if ((token.startsWith("\"") && token.endsWith("\""))
                            || (token.startsWith("'") && token.endsWith("'"))) {
                        // String !
                        params.addElement(token.length() > 1 ? token.substring(1, token.length() - 1) : "");
                    } else if (token.length() == 10) {
                        // Number !
                        try {
                            // Integer.decode reads the 0x prefix as hex, so "0x00080070" becomes
                            // one Integer. A ten-digit decimal is also accepted. A value above
                            // Integer.MAX_VALUE, such as "0xFFFFFFFF", throws and is logged as an
                            // error.
                            params.addElement(Integer.decode(token));
                        } catch (Exception e) {
                            LOGGER.error("store(" + value + "): incorrect value when decoding the token", e);
                            errors = true;
                        }
                    } else {
                        // Tag or numbers !
                        StringTokenizer stTags = new StringTokenizer(token, ".");
                        String tag;
                        // Path for a nested lookup: every dot-separated part must be exactly ten
                        // characters long, so two such parts joined by a dot give a two-element
                        // path.
                        Vector<Integer> tags = new Vector<>();
                        while (stTags.hasMoreTokens()) {
                            tag = stTags.nextToken().trim();
                            if (tag.length() == 10) {
                                try {
                                    tags.add(Integer.decode(tag));
                                } catch (Throwable e) {
                                    errors = true;
                                    LOGGER.error("store(" + value + "): incorrect value when decoding the tag " + tag, e);
                                }
                            } else {
                                // A part of the wrong length ends the path early. The partial,
                                // possibly empty, Vector is still added below, so a token such as
                                // "abc" leaves an empty path in params and the comment counts as
                                // non-empty.
                                errors = true;
                                LOGGER.error("store(" + value + "): incorrect tag lenght " + tag);
                                break;
                            }
                        }
                        params.addElement(tags);
                    }
                }
                return errors;
            }
        }

        /**
         * Builds the text by walking the entries in order. Literals are appended as they are.
         * Integer tags are found with getTLVRecursive and Vector paths with findASubTLV. Tags with
         * a known definition are formatted by their value representation; unknown ones fall back
         * to the raw string. An exception is logged, and the text built up to that point is then
         * used.
         */
        public String toString(dicomHeader header) {
            synchronized (params) {
                StringBuilder stringBuilder = new StringBuilder();
                if (params == null) {
                    return null;
                }
                boolean atLeastOneField = false;
                boolean atLeastOneNotEmptyField = false;
                try {
                    dicomTLV tlv;
                    int dicom;
                    DicomTlvTags.DicomTlvDefinition def;
                    String valueRepr, value;
                    Float f;
                    for (i = 0; i < params.size(); i++) {
                        Object obj = params.elementAt(i);
                        if (obj instanceof String) {
                            stringBuilder.append((String) obj);
                        } else {
                            atLeastOneField = true;
                            tlv = null;
                            if (obj instanceof Integer) {
                                tlv = header.getTLVRecursive(((Integer) obj).intValue());
                            } else if (obj instanceof Vector) {
                                tlv = header.findASubTLV((List) obj);
                            }
                            // A tag missing from the header adds no text, but it still counts as a
                            // field for the null rule at the end.
                            if (tlv != null) {
                                dicom = tlv.getTag();
                                def = DicomTlvTags.getDefinition(dicom);
                                if (def != null) {
                                    valueRepr = def.getValueRepresentation();
                                    value = "";
                                    // Any dashes in the date text are stripped before it is parsed
                                    // into a calendar and reformatted with the application's date
                                    // format.
                                    if ("DA".equals(valueRepr)) {
                                        value = tlv.toDate();
                                        value = DateUtilities.formatDate(util_2.getCalendarFromDicomString(value.replace("-", ""), 0));
                                    } else if ("TM".equals(valueRepr)) {
                                        value = tlv.toHour();
                                    } else if (dicom == 0x201041 || dicom == 0x180050) {
                                        // Slice location and slice thickness are shown with 3 decimals
                                        f = tlv.getDecimalFloat(3);
                                        if (f != null) {
                                            value = f.toString();
                                        }
                                    } else {
                                        value = tlv.getValueAsString();
                                    }
                                    // A value that exists but formats to an empty string adds
                                    // nothing and does not count as content.
                                    if (!value.isEmpty()) {
                                        value = toSpecialString(def, value);
                                        atLeastOneNotEmptyField = true;
                                        stringBuilder.append(value);
                                    }

                                } else {
                                    // With no definition, the raw value is cut to 30 characters
                                    // plus "...": a 40-character value shows its first 30
                                    // characters followed by the dots.
                                    value = tlv.getValueAsString();
                                    if (value != null) {
                                        if (value.length() > 30) {
                                            value = value.substring(0, 30) + "...";
                                        }
                                        atLeastOneNotEmptyField = true;
                                        stringBuilder.append(value);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    LOGGER.error("Problem while toString", e);
                }
                // A comment that refers to fields but found none with content is dropped entirely,
                // labels included. For "\"SL :\"" followed by a tag the header lacks, the result
                // is null rather than "SL :". A comment made only of literals has no fields, so
                // its text is always returned.
                if (atLeastOneField && !atLeastOneNotEmptyField) {
                    return null;
                } else {
                    return stringBuilder.toString();
                }
            }
        }

        /**
         * True when any single-Integer entry equals 0x100020. Tags inside Vector paths are not
         * examined.
         */
        public boolean containsLocalId() {
            return params.stream().filter(
                    i -> {
                        if (i instanceof Integer) {
                            return (((Integer) i).intValue() == 0x100020);
                        }
                        return false;
                    }
            ).count() >= 1;
        }

        /**
         * Applies only to definitions named "Organ Dose". For "1.23456789e-3", the mantissa
         * "1.23456789" goes through limitDecimals with 4 decimals and "e-3" is appended again. A
         * capital E is not split off, so the whole number goes to parseDouble. Any parse failure
         * returns the value unchanged.
         */
        private String toSpecialString(DicomTlvTags.DicomTlvDefinition def, String value) {
            String specialString = value;
            String fieldName = def.getName();
            if ("Organ Dose".equals(fieldName)) {
                try {
                    String[] splittedSpecialString = specialString.split("e");
                    String num = splittedSpecialString[0];
                    String exp = "";
                    if (splittedSpecialString.length > 1) {
                        exp = splittedSpecialString[1];
                    }
                    Float floatNum = StringUtilities.limitDecimals(Double.parseDouble(num), ORGAN_DOSE_DECIMALS);
                    specialString = floatNum.toString();
                    if (!exp.isEmpty()) {
                        specialString += "e" + exp;
                    }
                } catch (Exception e) {
                    LOGGER.warn("impossible to reduce the number of decimals of ORGAN DOSE", e);
                    return value;
                }
            }
            return specialString;
        }

        @Override
        public String toString() {
            return "IMAGE_COMMENT:" + params.toString();
        }

        public boolean isEmpty() {
            return params.isEmpty();
        }

        public int getDisplayLevel() {
            return displayLevel;
        }

        /**
         * Read-only view over the live params vector, so entries added by later store calls show
         * through it.
         */
        public Collection getParams() {
            return Collections.unmodifiableCollection(params);
        }

    }

    /**
     * The comments for one corner, built from a configuration string. In that string '/' separates
     * level groups, ';' separates comments and ',' separates the parts of one comment. The text as
     * given is kept for getConfigurationString.
     */
    public static class ImageComments extends java.util.Vector<ImageComment> {

        private String stringVersion;

        /**
         * A null value gives an empty list and a null configuration string; this is how the empty
         * corners and the MAMMO defaults are built.
         */
        public ImageComments(String value) {
            super();
            if (value == null) {
                return;
            }
            stringVersion = value;
            setValue(value);
        }

        /**
         * The stored text gains ";" plus the new text. setValue numbers the new comments from
         * level 1 again, not on from the existing ones.
         */
        public void addImageComments(String value) {
            if (stringVersion == null) {
                stringVersion = value;
            } else {
                stringVersion = stringVersion + ";" + value;
            }
            setValue(value);
        }

        /**
         * Take "A;B/C" as an example. Outside mammo all three comments get level 1. With
         * Capabilities.isMammo(), A and B get level 1 and C gets level 2, and a leading '/' makes
         * the first group start at level 2. StringTokenizer skips empty groups, so "A//C" also
         * puts C at level 2.
         */
        private void setValue(String value) {
            StringTokenizer stLevel = new StringTokenizer(value, "/");
            int level = 1;
            if (value.startsWith("/") && Capabilities.isMammo()) {
                level++;
            }
            while (stLevel.hasMoreTokens()) {
                String levelKey = stLevel.nextToken();
                StringTokenizer st = new StringTokenizer(levelKey, ";");
                while (st.hasMoreTokens()) {
                    ImageComment ic = new ImageComment(level);
                    ic.store(st.nextToken());
                    // A spec that yields no entries, such as one made only of commas, is dropped
                    // and so never raises the maximum display level.
                    if (!ic.isEmpty()) {
                        super.addElement(ic);
                    }
                }
                if (Capabilities.isMammo()) {
                    level++;
                }
            }
        }

        public String getConfigurationString() {
            return stringVersion;
        }

    }

    /**
     * Recipe for the viewer title. loadFromString turns a property-list string into items, each an
     * int[] path. resolve reads those paths from an IProperties object and joins the values.
     */
    public static class LorratecTypes {

        /**
         * Null until a load has run. Each element is cast to int[] and passed to getPropertyValue
         * with 0.
         */
        private Vector items;
        private String stringItems;

        public void loadFromString(String string) throws IllegalArgumentException {
            loadFromString(string, 1);
        }

        /**
         * stringItems is stored before validation. After an IllegalArgumentException,
         * getConfigurationString still returns the rejected text, items is null and resolve
         * returns null.
         */
        public void loadFromString(String string, int startingLevel) throws IllegalArgumentException {
            stringItems = string;
            items = PropertiesObjects.getPropertiesFromList(string, startingLevel);
            if (items == null) {
                throw new IllegalArgumentException("Illegal LorratecTypes string [" + string + "]");
            }
        }

        /**
         * Joins each item's value with the separator, or "-" when it is null: two items valued "A"
         * and "B" give "A-B". Returns null when nothing was loaded, and also when any lookup
         * throws, so a partial title is never returned.
         */
        public String resolve(IProperties object, String separator) {
            if (separator == null) {
                separator = "-";
            }
            if (items == null || items.isEmpty()) {
                return null;
            }
            StringBuilder result = new StringBuilder();
            try {
                for (int i = 0; i < items.size(); i++) {
                    if (i > 0) {
                        result.append(separator);
                    }
                    result.append(object.getPropertyValue((int[]) items.elementAt(i), 0));
                }
                return result.toString();
            } catch (Throwable t) {
                LOGGER.error("for [" + stringItems + "] on object " + object, t);
                return null;
            }
        }

        public String getConfigurationString() {
            return stringItems;
        }

        @Override
        public String toString() {
            return getConfigurationString();
        }
    }

    /**
     * Each mode carries a value for configuration files and a display name. getName returns the
     * display name, and that is what dynamicViewerType holds.
     */
    public enum CineModes {
        NONE("No", "None"),
        STANDARD("Yes", "Standard");

        private final String filePropertyValue;
        private final String name;

        CineModes(String filePropertyValue, String guiPropertyValue) {
            this.filePropertyValue = filePropertyValue;
            this.name = guiPropertyValue;
        }

        public String getFilePropertyValue() {
            return filePropertyValue;
        }

        public String getName() {
            return name;
        }
    }

    public boolean setNumberOfFirstSlice(int slice) {
        return setNumberOfFirstSlice(slice, false);
    }

    /**
     * Unless absolute is set, the slice is first moved back by one full grid per continuous-viewer
     * step, the inverse of getNumberOfFirstSlice. With a 3×2 grid and continuousViewerIndex 2,
     * slice 15 is stored as 3. Reads matrixDim directly, so the grid must be set first. Without a
     * slice index it returns false.
     */
    public boolean setNumberOfFirstSlice(int slice, boolean absolute) {
        if (sliceIndexes == null) {
            return false;
        }
        if (!absolute) {
            slice -= matrixDim.width * matrixDim.height * continuousViewerIndex;
        }
        return sliceIndexes.setNumberOfFirstSlice(slice);
    }

    //******* set methods
    public void setMatrixDimension(Dimension dim) {
        matrixDim = dim;
    }

    public void setWindowDimension(Dimension dim) {
        windowDim = dim;
    }

    public void setUseAllScreens(boolean useAll) {
        useAllScreens = useAll;
    }

    public boolean getUseAllScreens() {
        return useAllScreens;
    }

    public void setUseWindowDimension(boolean use) {
        useWindowDim = use;
    }

    public void setZoomFactor(int factor) {
        zoomFactor = factor;
    }

    public void setZoomFactorToSetWindowDim(int factor) {
        zoomFactorToSetWindowDim = factor;
    }

    public void setOffSetWindow(Point position) {
        offset = position;
    }

    public void setNumberOfTheScreen(int screen) {
        screenNumber = screen;
    }

    public void setToolsApplicationDomain(int domain) {
        toolsApplicationDomain = domain;
    }

    /**
     * A case-insensitive "default" clears the side by storing null under its key; it does not
     * remove the key.
     */
    public void setTool(MouseToolsManager.ToolSides side, String tool) {
        if ("default".equalsIgnoreCase(tool)) {
            tool = null;
        }
        tools.put(side, tool);
    }

    public void setMenuDisplayed(boolean displayed) {
        menuDisplayed = displayed;
    }

    public void setToolbarDisplayed(boolean displayed) {
        toolbarDisplayed = displayed;
    }

    public void setDisplayTools(String tools) {
        displayTools = tools;
    }

    public void setMaximalSpaceUse(boolean use) {
        useMaximalSpace = use;
    }

    public boolean isMaximalSpaceUsed() {
        return useMaximalSpace;
    }

    //******* get methods
    public Dimension getMatrixDimension() {
        // Falls back to the shared default, so this never returns null. Methods that read
        // matrixDim directly do not get this fallback.
        if (matrixDim == null) {
            return defaultMatrixDim;
        } else {
            return matrixDim;
        }
    }

    public Dimension getWindowDimension() {
        return windowDim;
    }

    public boolean isWindowDimensionUsed() {
        return useWindowDim;
    }

    public int getZoomFactor() {
        return zoomFactor;
    }

    public int getZoomFactorToSetWindowDim() {
        return zoomFactorToSetWindowDim;
    }

    public Point getOffsetPosition() {
        return offset;
    }

    public int getToolsApplicationDomain() {
        return toolsApplicationDomain;
    }

    public String getTool(MouseToolsManager.ToolSides side) {
        return tools.get(side);
    }

    public int getScreenNumber() {
        return screenNumber;
    }

    /**
     * Acts only when a screen would hold at most two slices. Slices are spread over all screens
     * unless a single viewer is forced or useAllScreens is off, so 3 slices on 2 screens give 2
     * per screen. One per screen gives a 1×1 grid. Two per screen give an oriented pair, but only
     * if the current grid, repeated per screen, already holds every slice. Both cases turn matrix
     * optimization off, and larger counts leave the grid as it is.
     */
    public void optimizeCurrentParameters(dicomStudy ds, boolean forceSingleViewer) {
        int numberPerScreen;
        int numberOfScreen = 1;
        if (!forceSingleViewer && getUseAllScreens()) {
            numberOfScreen = ScreenUtilities.getNumberOfScreen();
        }
        // The float cast keeps the division fractional so ceil can round up; integer division
        // would turn 3 / 2 into 1.
        numberPerScreen = (int) Math.ceil(((float) getNumberOfDisplayableSlices(ds) / numberOfScreen));
        if (numberPerScreen <= 1) {
            setMatrixDimension(new Dimension(1, 1));
            setOptimizeMatrixDim(false);
        } else if (numberPerScreen == 2) {
            int numberPerScreenInIWP = getMatrixDimension().width * getMatrixDimension().height;
            if (getNumberOfDisplayableSlices(ds) <= numberPerScreenInIWP * numberOfScreen) {
                // getOptimalDimension2 picks side-by-side or stacked from the study's x/y size and
                // the usable screen portion.
                setMatrixDimension(getOptimalDimension2(new Dimension(ds.getXSize(), ds.getYSize()), DisplayOptimizer.getUsablePortionOfScreen(1, false, ScreenPortionType.ALL).getSize()));
                setOptimizeMatrixDim(false);
            }
        }
    }

    /**
     * Builds a fresh instance with a grid sized for the study and viewer count, maximal space and
     * a 700×500 window. The instance is still in GENERIC mode when the corner defaults are set, so
     * the top corners get the non-mammo specs.
     */
    public static ImageWindowParam findDefaultParameters(dicomStudy ds, int nbViewers) {
        ImageWindowParam iwp = new ImageWindowParam();
        iwp.setMatrixDimension(iwp.findDefaultMatrix(ds, nbViewers));
        iwp.setMaximalSpaceUse(true);
        iwp.setUseWindowDimension(true);
        iwp.setWindowDimension(new Dimension(700, 500));
        iwp.setDefaultImageCommentTL();
        iwp.setDefaultImageCommentTR();
        iwp.setDefaultImageCommentBL();
        iwp.setDefaultImageCommentBR();
        iwp.setClutName(null);
        return iwp;
    }

    public Dimension findDefaultMatrix(dicomStudy ds, int nbViewers) {
        return findDefaultMatrix(ds, nbViewers, true);
    }

    /**
     * Divides the slices among the viewers, rounding up. MAMMO mode takes the first mammo grid
     * with enough cells, and a mammo history study is held to one image per viewer. Otherwise the
     * sizes are: 1 gives 1×1, 2 gives an oriented pair, up to 4 gives 2×2, and up to 6, or any
     * count while limitTo6 is set, gives 3×2.
     */
    public Dimension findDefaultMatrix(dicomStudy study, int nbViewers, boolean limitTo6) {
        int nbSlices;
        Dimension viewerDim;
        nbSlices = getNumberOfDisplayableSlices(study);
        // Seven slices over two viewers give ceil(3.5) = 4 per viewer.
        int numberPerScreen = (int) Math.ceil((float) nbSlices / nbViewers);

        if ((mode == ViewerMode.MAMMO) && DicomUtilities.isMammoHistory(study)) {
            numberPerScreen = 1;
        }
        if (mode == ViewerMode.MAMMO) {
            List<Dimension> matrixesForMammo = getMatrixesForMammo();
            // With more than six per viewer no mammo grid fits, so the generic rules below apply.
            for (Dimension dim : matrixesForMammo) {
                if (numberPerScreen <= (dim.width * dim.height)) {
                    return dim;
                }
            }
        }
        viewerDim = DisplayOptimizer.getUsablePortionOfScreen(1, true, ScreenPortionType.ALL).getSize();
        if (numberPerScreen <= 1) {
            return new Dimension(1, 1);
        } else if (numberPerScreen == 2) {
            return getOptimalDimension2(new Dimension(study.getXSize(), study.getYSize()), viewerDim);
        } else if (numberPerScreen <= 4) {
            return new Dimension(2, 2);
        } else if (numberPerScreen <= 6 || limitTo6) {
            return new Dimension(3, 2);
        } else {
            // Sizes the grid for all slices, not per viewer, to match the screen shape. A 16:9
            // area with 20 slices gives a ratio near 1.78, ceil(sqrt(35.6)) = 6 columns and
            // ceil(20 / 6) = 4 rows, so 6×4.
            float ratio = (float) viewerDim.width / (float) viewerDim.height;
            int nbViewersX = (int) Math.ceil(Math.sqrt(ratio * nbSlices));
            int nbViewersY = (int) Math.ceil((float) nbSlices / (float) nbViewersX);
            return new Dimension(nbViewersX, nbViewersY);
        }
    }

    /**
     * If copying throws, the error is logged and a fresh instance holding only default values is
     * returned instead of a partly filled copy.
     */
    public ImageWindowParam cloneMe() {
        try {
            ImageWindowParam iwwp = new ImageWindowParam();
            cloneParamsTo(iwwp);
            return iwwp;
        } catch (Exception e) {
            LOGGER.error("WARNING: ImageWindowParam.cloneMe: (name=[" + getClutName() + "] : " + e.toString(), e);
            return new ImageWindowParam();
        }
    }

    /**
     * Only the matrix dimensions and the SUV contrast get new objects here; the CB preset goes
     * through its own cloneMe. Other objects are passed by reference and shared with the source:
     * the offset Point, window Dimension, zoom offset, image comments, viewer title and lists. The
     * filter-display, labels, selected-only, image-enhanced, HP-booking and last-navigated flags
     * are not set.
     */
    public void cloneParamsTo(ImageWindowParam iwwp) {
        iwwp.setAlreadyDisplay(alreadyDisplay);
        iwwp.setClutName(getClutName());
        iwwp.setDisplayTextLevel(getDisplayTextLevel());
        iwwp.setShareCB(getShareCB());
        iwwp.setShareZoom(getShareZoom());
        iwwp.setShareNavigation(getShareNavigation());
        iwwp.setShareHistory(getShareHistory());
        iwwp.setDisplayClut(isDisplayClut());
        iwwp.setDisplayReferenceGrid(isDisplayReferenceGrid());
        iwwp.setDynamicViewerType(getDynamicViewerType());
        
        // getMatrixDimension never returns null, so an unset source grid arrives in the
        // destination as an explicit copy of the default grid.
        if (getMatrixDimension() != null) {
            iwwp.setMatrixDimension(new Dimension(getMatrixDimension().width, getMatrixDimension().height));
        }
        
        if(getOriginalMatrixDimension() != null) {
            iwwp.setOriginalMatrixDimension(new Dimension(getOriginalMatrixDimension().width, getOriginalMatrixDimension().height));
        }
        
        iwwp.setMaximalSpaceUse(isMaximalSpaceUsed());
        iwwp.setNumberOfTheScreen(getScreenNumber());
        iwwp.setOffSetWindow(getOffsetPosition());
        iwwp.setUseAllScreens(useAllScreens);
        iwwp.setUseWindowDimension(useWindowDim);
        iwwp.setViewerType(getViewerType());
        iwwp.setViewerLayout(getViewerLayout());
        iwwp.setWindowDimension(getWindowDimension());
        iwwp.setZoomFactor(getZoomFactor());
        iwwp.setZoomFactorToSetWindowDim(getZoomFactorToSetWindowDim());
        iwwp.setZoomOffset(getZoomOffset());

        iwwp.setToolsApplicationDomain(getToolsApplicationDomain());
        for (MouseToolsManager.ToolSides next : tools.keySet()) {
            iwwp.setTool(next, tools.get(next));
        }

        // Calibration passes through text and back: the float is formatted as a string and then
        // parsed by setCalibration.
        iwwp.setCalibration("" + calibration);
        // CB Preset
        if (getCBPreset() != null) {
            iwwp.setCBPreset(getCBPreset().cloneMe());
        }
        iwwp.setCenterIncrement(getCenterIncrement());
        iwwp.setWidthFactor(getWidthFactor());
        iwwp.setAbsoluteCoordinatesXY(isAbsoluteCoordinatesXY());
        // These calls pick the ImageComments overloads, so the corners are shared with the source.
        // Each one also resets a non-zero text level to the highest comment level, replacing the
        // level copied earlier.
        iwwp.setImageCommentTL(getImageCommentTL());
        iwwp.setImageCommentTR(getImageCommentTR());
        iwwp.setImageCommentBL(getImageCommentBL());
        iwwp.setImageCommentBR(getImageCommentBR());
        if (getViewerTitle() != null) {
            iwwp.setViewerTitle(getViewerTitle());
        }
        iwwp.setToolbarDisplayed(getToolbarDisplayed());
        iwwp.setMenuDisplayed(getMenuDisplayed());
        iwwp.setDisplayTools(getDisplayTools());
        iwwp.setMode(getMode());
        iwwp.setFilteringKernelName(getFilteringKernelName());
        iwwp.setColorInverted(isColorInverted());
        iwwp.setOriginalDisplayLayoutName(getOriginalDisplayLayoutName());
        iwwp.setOriginalDisplayLayoutFileName(getOriginalDisplayLayoutFileName());
        iwwp.setOriginalPresetGroup(getOriginalPresetGroup());
        iwwp.setDisplayRefLinesEverywhere(displayRefLinesEverywhere);
        iwwp.setAutoContrast(getAutoContrast());
        iwwp.setPlaybackCardview(isPlaybackCardview());
        iwwp.setOptimizeMatrixDim(isOptimizeMatrixDim());
        iwwp.sliceIndexes = sliceIndexes.copy();
        iwwp.setMirrorFlip(this.isMirrorFlip());
        iwwp.setTransparency(transparency);
        iwwp.setContinuousViewerIndex(getContinuousViewerIndex());
        iwwp.setDecorateOption(decorateOption);
        iwwp.setDisplayImageOldnessMinimum(getDisplayImageOldnessMinimum());
        iwwp.setContextMenuActions(this.getContextMenuActions());
        iwwp.setSaturationComputingUsed(this.isSaturationComputingUsed());
        iwwp.setMinMaxCB(this.isMinMaxCB());
        iwwp.setMinMaxSUV(this.isMinMaxSUV());
        iwwp.setOnlineSUV(this.isOnlineSUV());
        iwwp.setMprMipMethod(this.getMprMipMethod());
        iwwp.setMprMipSize(this.getMprMipSize());
        iwwp.setMprMipWholeBody(this.isMprMipWholeBody());
        iwwp.setMprMipBackgroundComputation(this.isMprMipBackgroundComputation());
        iwwp.setInterpolateImages(this.isInterpolateImages());
        iwwp.setLastRenderingOperation(this.getLastRenderingOperation());
        iwwp.setSUVContrast(suvContrast != null ? new SUVContrastParameters(suvContrast.getMin(), suvContrast.getMax()) : null);
        iwwp.setSliceIDs(this.getSliceIDs());
        iwwp.setVrtClutName(this.getVrtClutName());
        iwwp.setVrtClutParameters(this.getVrtClutParameters());
        iwwp.setSelectedSequenceNumber(this.getSelectedSequenceNumber());
        iwwp.setAdditionalDicomFieldSplit(this.getAdditionalDicomFieldSplit());
        iwwp.setMprScrollBar(this.isMprScrollBar());
        iwwp.setMprHideToolbar(this.isMprHideToolbar());
        iwwp.setImageRotation(this.getImageRotation());
        iwwp.setImageFlip(this.getImageFlip());
        iwwp.setRegistrationAlgorithm(this.getRegistrationAlgorithm());
    }

    /**
     * Copies the settings that follow from one viewer to another. Unlike cloneParamsTo, the CB
     * preset, SUV contrast, zoom offset and matrix dimensions are handed over by reference. With
     * continuous set, the CLUT name and color inversion are copied as well. Hanging protocol names
     * are copied only when both objects are HangingProtocolParam.
     */
    public void copyPropagationParamsTo(ImageWindowParam destination, boolean continuous) {
        destination.setMatrixDimension(getMatrixDimension());
        destination.setOriginalMatrixDimension(getOriginalMatrixDimension());
        if (continuous) {
            destination.setClutName(this.getClutName());
            destination.setColorInverted(this.isColorInverted());
        }
        if (destination instanceof HangingProtocolParam && this instanceof HangingProtocolParam) {
            ((HangingProtocolParam) destination).setOriginalHangingProtocolName(((HangingProtocolParam) this).getOriginalHangingProtocolName());
            ((HangingProtocolParam) destination).setOriginalHangingProtocolFileName(((HangingProtocolParam) this).getOriginalHangingProtocolFileName());
        }
        destination.setZoomFactor(getZoomFactor());
        destination.setCBPreset(getCBPreset());
        destination.setSUVContrast(getSUVContrast());
        destination.setCenterIncrement(getCenterIncrement());
        destination.setWidthFactor(getWidthFactor());
        destination.setZoomOffset(getZoomOffset());
        destination.sliceIndexes = sliceIndexes.copy();
        destination.setTransparency(transparency);
        destination.setMirrorFlip(isMirrorFlip());
        destination.setDisplayTextLevel(this.getDisplayTextLevel());
    }

    /**
     * Copies only the window size and the decoration option; offset and screen stay as the
     * destination has them.
     */
    public void copyViewerDimTo(ImageWindowParam destination) {
        destination.setWindowDimension(getWindowDimension());
        destination.setDecorateOption(getDecorateOption());
    }

    protected void adaptOffsetPositionForContinuous(ImageWindowParam imageWindowParam) {

    }

    //******* viewer's type
    public void setViewerType(ViewerType type) {
        viewerType = type;
    }

    public ViewerType getViewerType() {
        return viewerType;
    }

    public void setClutName(String name) {
        clutName = name;
    }

    public String getClutName() {
        return clutName;
    }

    public boolean getDisplayText() {
        return (displayTextLevel > 0);
    }

    public boolean getShareCB() {
        return shareCB;
    }

    public boolean getShareZoom() {
        return shareZoom;
    }

    public boolean getShareNavigation() {
        return shareNavigation;
    }

    public boolean getShareHistory() {
        return shareHistory;
    }

    public boolean getMenuDisplayed() {
        return menuDisplayed;
    }

    public boolean getToolbarDisplayed() {
        return toolbarDisplayed;
    }

    public String getDisplayTools() {
        return displayTools;
    }

    /**
     * Turning text on restores the highest level used by any corner comment, at least 1, and
     * turning it off stores 0. The corner setters call this with the current state to refresh the
     * level after a corner changes.
     */
    public void setDisplayText(boolean display) {
        displayTextLevel = (display ? Math.max(getMaxDisplayTextLevel(), 1) : 0);
    }

    public void setShareCB(boolean share) {
        shareCB = share;
    }

    public void setShareZoom(boolean shareZoom) {
        this.shareZoom = shareZoom;
    }

    public void setShareNavigation(boolean shareNavigation) {
        this.shareNavigation = shareNavigation;
    }

    public void setShareHistory(boolean shareHistory) {
        this.shareHistory = shareHistory;
    }

    public boolean isAlreadyDisplayed() {
        return alreadyDisplay;
    }

    public void setAlreadyDisplay(boolean displayed) {
        alreadyDisplay = displayed;
    }

    /**
     * Prints matrixDim itself, so an unset grid shows as null even though getMatrixDimension would
     * return the default.
     */
    @Override
    public String toString() {
        String tt = "";
        tt += "viewer " + getViewerType() + " off " + offset + " screenNumber " + screenNumber + " matrix " + matrixDim + " useMaxSpace " + isMaximalSpaceUsed() + " windowdim " + windowDim + " dynamic ? " + getDynamicViewerType() + " " + isAlreadyDisplayed() + " " + isWindowDimensionUsed();
        return tt;
    }

    /**
     * Parses with Float's constructor. Null or non-numeric text is logged and the previous
     * calibration is kept.
     */
    public void setCalibration(String value) {
        try {
            calibration = (new Float(value));
        } catch (Exception e) {
            LOGGER.error("setCalib exception \"+g+\" \"+e.toString()", e);
        }
    }

    public float getCalibration() {
        return calibration;
    }

    public boolean isDisplayClut() {
        return displayClut;
    }

    public void setDisplayClut(boolean displayClut) {
        this.displayClut = displayClut;
    }

    public boolean isAbsoluteCoordinatesXY() {
        return isAbsoluteCoordinate;
    }

    public void setAbsoluteCoordinatesXY(boolean absolute) {
        isAbsoluteCoordinate = absolute;
    }

    /**
     * A leading '>' keeps the default top-left comments and appends the rest, so ">X" gives the
     * defaults followed by X. Any other non-null text replaces the corner. Null leaves an existing
     * corner unchanged and only fills an unset one with the default.
     */
    public void setImageCommentTL(String value) {
        if (value != null) {
            if (value.startsWith(">")) {
                setDefaultImageCommentTL();
                imageCommentTL.addImageComments(value.substring(1));
            } else {
                setImageCommentTL(new ImageComments(value));
            }
        }
        if (imageCommentTL == null) {
            setDefaultImageCommentTL();
        }
    }

    /**
     * MAMMO mode leaves this corner empty; otherwise a fixed labelled spec is used. The result
     * depends on the mode at the time of the call, and setMode does not apply it again.
     */
    public void setDefaultImageCommentTL() {
        if (mode == ViewerMode.MAMMO) {
            setImageCommentTL(new ImageComments(null));
            return;
        }
        setImageCommentTL(new ImageComments("0x00080070;\"SL :\",0x00201041;\"ST :\",0x00180050;\"SE :\",0x00200011;\"IM :\",0x00200013;0x00180015;0x00185101"));
    }

    protected void setImageCommentTL(ImageComments ics) {
        imageCommentTL = ics;
        setDisplayText(getDisplayText());
    }

    /**
     * Same rules as the top-left setter: '>' appends to the defaults, other text replaces the
     * corner, and null only fills an unset corner.
     */
    public void setImageCommentTR(String value) {
        if (value != null) {
            if (value.startsWith(">")) {
                setDefaultImageCommentTR();
                imageCommentTR.addImageComments(value.substring(1));
            } else {
                setImageCommentTR(new ImageComments(value));
            }
        }
        if (imageCommentTR == null) {
            setDefaultImageCommentTR();
        }
    }

    public void setDefaultImageCommentTR() {
        // Like the top-left default, MAMMO mode gives an empty corner here.
        if (mode == ViewerMode.MAMMO) {
            setImageCommentTR(new ImageComments(null));
            return;
        }
        setImageCommentTR(new ImageComments("0x00080080;0x00100010;0x00100040,\" \",0x00101010,\" \",0x00100020;0x00080023,\" \",0x00080033;0x00204000"));
    }

    protected void setImageCommentTR(ImageComments ics) {
        imageCommentTR = ics;
        setDisplayText(getDisplayText());
    }

    /**
     * Same '>' and null rules as the top corners, but the default here is always an empty corner.
     */
    public void setImageCommentBL(String value) {
        if (value != null) {
            if (value.startsWith(">")) {
                setDefaultImageCommentBL();
                imageCommentBL.addImageComments(value.substring(1));
            } else {
                setImageCommentBL(new ImageComments(value));
            }
        }
        if (imageCommentBL == null) {
            setDefaultImageCommentBL();
        }
    }

    public void setDefaultImageCommentBL() {
        setImageCommentBL(new ImageComments(null));
    }

    void setImageCommentBL(ImageComments ics) {
        imageCommentBL = ics;
        setDisplayText(getDisplayText());
    }

    /**
     * Same rules as the bottom-left setter, including the empty default.
     */
    public void setImageCommentBR(String value) {
        if (value != null) {
            if (value.startsWith(">")) {
                setDefaultImageCommentBR();
                imageCommentBR.addImageComments(value.substring(1));
            } else {
                setImageCommentBR(new ImageComments(value));
            }
        }
        if (imageCommentBR == null) {
            setDefaultImageCommentBR();
        }
    }

    public void setDefaultImageCommentBR() {
        setImageCommentBR(new ImageComments(null));
    }

    void setImageCommentBR(ImageComments ics) {
        imageCommentBR = ics;
        setDisplayText(getDisplayText());
    }

    public ImageComments getImageCommentTL() {
        return imageCommentTL;
    }

    public ImageComments getImageCommentTR() {
        return imageCommentTR;
    }

    public ImageComments getImageCommentBL() {
        return imageCommentBL;
    }

    public ImageComments getImageCommentBR() {
        return imageCommentBR;
    }

    public void setViewerTitle(String instructions) {
        viewerTitle = new LorratecTypes();
        try {
            viewerTitle.loadFromString(instructions);
        } catch (Throwable t) {
            LOGGER.error("Problem while setting ViewerTitle(" + instructions + ")", t);
        }
    }

    public void setViewerTitle(LorratecTypes instructions) {
        viewerTitle = instructions;
    }

    public LorratecTypes getViewerTitle() {
        return viewerTitle;
    }

    public String getFilteringKernelName() {
        return filteringKernelName;
    }

    public void setFilteringKernelName(String filteringKernelName) {
        this.filteringKernelName = filteringKernelName;
    }

    /**
     * Only a two-cell grid is reoriented; any other grid, including the default 3×2, is left as it
     * is.
     */
    public void optimizeViewerOrientation(Dimension studyDim, Dimension viewerDim) {
        if (getMatrixDimension().equals(new Dimension(1, 2)) || getMatrixDimension().equals(new Dimension(2, 1))) {
            setMatrixDimension(getOptimalDimension2(studyDim, viewerDim));
            setOptimizeMatrixDim(false);
        }
    }

    /**
     * Two columns and one row when side by side fits, otherwise one column and two rows.
     */
    private static Dimension getOptimalDimension2(Dimension studyDim, Dimension viewerDim) {
        if (isHorizOptimal(studyDim, viewerDim)) {
            return new Dimension(2, 1);
        }
        return new Dimension(1, 2);
    }

    /**
     * Compares aspect ratios. 512×512 images on a 1600×900 area give 1.78 / 1.0 = 1.78, which is
     * above 0.8, so they go side by side; the same images on 900×1600 give 0.56, so they are
     * stacked. The float casts keep both ratios fractional.
     */
    private static boolean isHorizOptimal(Dimension studyDim, Dimension viewerDim) {
        double studyRatio = studyDim.width / (float) studyDim.height;
        double viewerRatio = viewerDim.width / (float) viewerDim.height;
        return viewerRatio / studyRatio > 0.8;
    }

    public ViewerMode getMode() {
        return mode;
    }

    void setMode(ViewerMode mode) {
        this.mode = mode;
    }

    /**
     * Matches each mode's name, ignoring case, and unknown text leaves the mode unchanged.
     * Choosing MAMMO rereads the interpolation property with false as the fallback, overwriting
     * any value set earlier. Leaving MAMMO later does not restore the previous value.
     */
    public void setMode(String modeString) {
        for (ViewerMode mode : ViewerMode.values()) {
            if (StringUtils.equalsIgnoreCase(modeString, mode.getName())) {
                this.mode = mode;
                if (mode == ViewerMode.MAMMO) {
                    interpolateImages = thisLorratecApplication.getBooleanProperty("interpolateImages", false);
                }
            }
        }
    }

    public Dimension getZoomOffset() {
        return zoomOffset;
    }

    public void setZoomOffset(Dimension zoomOffset) {
        this.zoomOffset = zoomOffset;
    }

    public boolean isColorInverted() {
        return colorInverted;
    }

    public void setColorInverted(boolean colorInverted) {
        this.colorInverted = colorInverted;
    }

    public String getOriginalDisplayLayoutName() {
        return originalDisplayLayoutName;
    }

    public void setOriginalDisplayLayoutName(String originalDisplayLayoutName) {
        this.originalDisplayLayoutName = originalDisplayLayoutName;
    }

    public String getOriginalDisplayLayoutFileName() {
        return originalDisplayLayoutFileName;
    }

    public void setOriginalDisplayLayoutFileName(String originalDisplayLayoutFileName) {
        this.originalDisplayLayoutFileName = originalDisplayLayoutFileName;
    }

    public void setViewerBounds(Rectangle viewerBounds) {
        this.setWindowDimension(viewerBounds.getSize());
        this.setOffSetWindow(viewerBounds.getLocation());
        this.setAbsoluteCoordinatesXY(true);
    }

    public boolean getDisplayRefLinesEverywhere() {
        return displayRefLinesEverywhere;
    }

    public void setDisplayRefLinesEverywhere(boolean displayRefLinesEverywhere) {
        this.displayRefLinesEverywhere = displayRefLinesEverywhere;
    }

    public boolean getAutoContrast() {
        return autoContrast;
    }

    public void setAutoContrast(boolean autoContrast) {
        this.autoContrast = autoContrast;
    }

    public boolean isPlaybackCardview() {
        return playbackCardview;
    }

    public void setPlaybackCardview(boolean playbackCardview) {
        this.playbackCardview = playbackCardview;
    }

    public boolean displayFilter() {
        return isFilterDisplay;
    }

    public void setFilterDisplay(boolean newValue) {
        this.isFilterDisplay = newValue;
    }

    public boolean isLabelsDisplayed() {
        return isLabelsDisplayed;
    }

    public void setLabelsDisplayed(boolean isLabelsDisplayed) {
        this.isLabelsDisplayed = isLabelsDisplayed;
    }

    public void setSelectedOnly(boolean isSelectedOnly) {
        this.isSelectedOnly = isSelectedOnly;
    }

    public boolean isSelectedOnly() {
        return isSelectedOnly;
    }

    public boolean isImageEnhanced() {
        return imageEnhanced;
    }

    /**
     * 3×3 convolution kernels in row order. The enhanced kernel is five times the centre minus its
     * four neighbours, with weights summing to 1 so flat areas keep their value. The other kernel
     * is the identity.
     */
    public float[] getFilteringKernelValues() {
        return isImageEnhanced() ?
                new float[]{0f, -1f, 0f, -1f, 5f, -1f, 0f, -1f, 0f}
                : new float[]{0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f};
    }

    /**
     * True when no usable grid is set, meaning it is unset or has a zero side, or when
     * optimization was requested. The default from getMatrixDimension does not count as set here.
     */
    public boolean doOptimizeMatrix() {
        return matrixDim == null || matrixDim.width == 0 || matrixDim.height == 0 || isOptimizeMatrixDim();
    }

    public boolean isOptimizeMatrixDim() {
        return optimizeMatrixDim;
    }

    public void setOptimizeMatrixDim(boolean optimizeMatrixDim) {
        this.optimizeMatrixDim = optimizeMatrixDim;
    }

    public List<String> getIndexNames() {
        return sliceIndexes.getIndexNames();
    }

    /**
     * Adds one full grid per continuous-viewer step to the index's first slice; a 3×2 grid at
     * continuousViewerIndex 2 adds 12. Needs matrixDim to be set.
     */
    public int getNumberOfFirstSlice(dicomStudy ds) {
        int numberOfFirstSlice = sliceIndexes.getNumberOfFirstSlice(ds);
        numberOfFirstSlice += matrixDim.width * matrixDim.height * continuousViewerIndex;
        return numberOfFirstSlice;
    }

    /**
     * Maps this viewer's cell to its place across all continuous viewers before asking the slice
     * index for the image. Without a slice index it returns null.
     */
    public DicomImageAndParam getImageAtSliceIndex(DisplayedStudy displayedStudy, int index, int nbContinuousViewers) {
        if (sliceIndexes == null) {
            return null;
        }
        return sliceIndexes.getImageAtSliceIndex(convertContinuousIndex(index, nbContinuousViewers), displayedStudy, isSelectedOnly());
    }

    /**
     * Only integer slice indexes remap positions. Other kinds, or no index at all, return the
     * index unchanged, without the continuous conversion.
     */
    public int getConvertedIndex(int index, int nbContinuousViewers) {
        if (sliceIndexes == null) {
            return index;
        }
        if (!(sliceIndexes instanceof SliceIndex.IntegerSliceIndex)) {
            return index;
        }
        index = convertContinuousIndex(index, nbContinuousViewers);
        return ((SliceIndex.IntegerSliceIndex) sliceIndexes).getConvertedIndex(index);
    }

    /**
     * Splits the cell index into column x and row y, then numbers it across the continuous
     * viewers. In the default block layout, a 3×2 grid at continuousViewerIndex 1 turns cell 4 (x
     * 1, y 1) into 6 + 1 + 3 = 10. In the vertical layout rows interleave across viewers, so with
     * 3 viewers the same cell becomes 9 + 3 + 1 = 13.
     */
    private int convertContinuousIndex(int index, int nbContinuousViewers) {
        int y = index / matrixDim.width;
        int x = index - y * matrixDim.width;
        if (switchToVerticalMatrix(matrixDim)) {
            index = nbContinuousViewers * matrixDim.width * y + continuousViewerIndex * matrixDim.width + x;
        } else {
            index = continuousViewerIndex * matrixDim.width * matrixDim.height + x + matrixDim.width * y;
        }
        return index;
    }

    public void copySliceIndex(ImageWindowParam to) {
        to.sliceIndexes = sliceIndexes.copy();
    }

    /**
     * Both overloads ask the slice index for its range and pass the selected-only flag.
     */
    public int getNumberOfDisplayableSlices(DisplayedStudy ds) {
        return sliceIndexes.getSliceRange(ds, isSelectedOnly);
    }

    protected int getNumberOfDisplayableSlices(dicomStudy ds) {
        return sliceIndexes.getSliceRange(ds, isSelectedOnly);
    }

    /**
     * Returns to the plain integer index starting at 0.
     */
    public void resetIndex() {
        sliceIndexes = new SliceIndex.IntegerSliceIndex(0);
    }

    public void setSliceIndex(String indexString) {
        sliceIndexes = SliceIndex.createSliceIndex(indexString);
    }

    public SliceIndex getSliceIndexes() {
        return sliceIndexes;
    }

    public void setSliceIndexes(SliceIndex sliceIndexes) {
        this.sliceIndexes = sliceIndexes;
    }

    public boolean optimizeIndex(List<ImageWindow> viewers) {
        return SliceIndex.optimizeIndex(viewers, this);
    }

    public void convertOldIndex(InstanceDisplayLayout idl, String docId) {
        sliceIndexes.convertOldIndex(this, idl, docId);
    }

    public Dimension getOriginalMatrixDimension() {
        return originalMatrixDimension;
    }

    public void setOriginalMatrixDimension(Dimension originalMatrixDimension) {
        this.originalMatrixDimension = originalMatrixDimension;
    }

    public int getTransparency() {
        return transparency;
    }

    public void setTransparency(int transparency) {
        // Clamps to 0..255: 300 becomes 255 and -5 becomes 0.
        this.transparency = Math.min(255, Math.max(0, transparency));
    }

    public int getContinuousViewerIndex() {
        return continuousViewerIndex;
    }

    public void setContinuousViewerIndex(int continuousViewerIndex) {
        this.continuousViewerIndex = continuousViewerIndex;
    }

    public boolean isMirrorFlip() {
        return mirrorFlip;
    }

    public void setMirrorFlip(boolean compareMirror) {
        this.mirrorFlip = compareMirror;
    }

    public DecorateOption getDecorateOption() {
        return decorateOption;
    }

    public void setDecorateOption(DecorateOption decorateOption) {
        this.decorateOption = decorateOption;
    }

    public String getDisplayImageOldnessMinimum() {
        return displayImageOldnessMinimum;
    }

    public void setDisplayImageOldnessMinimum(String pastDurationLowerLimit) {
        this.displayImageOldnessMinimum = pastDurationLowerLimit;
    }

    public String getContextMenuActions() {
        return contextMenuActions;
    }

    public void setContextMenuActions(String contextMenuActions) {
        this.contextMenuActions = contextMenuActions;
    }

    public boolean isSaturationComputingUsed() {
        return saturationComputingUsed;
    }

    public void setSaturationComputingUsed(boolean saturationComputingUsed) {
        this.saturationComputingUsed = saturationComputingUsed;
    }

    public boolean isOnlineSUV() {
        return onlineSUV;
    }

    public void setOnlineSUV(boolean onlineSUV) {
        this.onlineSUV = onlineSUV;
    }

    public boolean isMinMaxCB() {
        return minMaxCB;
    }

    public void setMinMaxCB(boolean minMaxCB) {
        this.minMaxCB = minMaxCB;
    }

    public boolean isMinMaxSUV() {
        return minMaxSUV;
    }

    public void setMinMaxSUV(boolean minMaxSUV) {
        this.minMaxSUV = minMaxSUV;
    }

    public boolean isInterpolateImages() {
        return interpolateImages;
    }

    public void setInterpolateImages(boolean interpolateImages) {
        this.interpolateImages = interpolateImages;
    }

    public String getOriginalPresetGroup() {
        return originalPresetGroup;
    }

    public void setOriginalPresetGroup(String originalPresetGroup) {
        this.originalPresetGroup = originalPresetGroup;
    }

    public void setRegistrationAlgorithm(RegistrationManager.AnatomicalComparisonVersion registrationAlgorithm) {
        this.registrationAlgorithm = registrationAlgorithm;
    }

    public RegistrationManager.AnatomicalComparisonVersion getRegistrationAlgorithm() {
        return registrationAlgorithm;
    }

    /**
     * Candidate grids in rising cell count (1, 2, 4, 6), which findDefaultMatrix scans for the
     * first one that fits. The 2×1 pair becomes 1×2 when switchToVerticalMatrix says so. A new
     * list is built on every call.
     */
    public List<Dimension> getMatrixesForMammo() {
        Dimension[] DIM_MAMMO = new Dimension[]{new Dimension(1, 1), new Dimension(2, 1), new Dimension(2, 2), new Dimension(2, 3)};
        final List<Dimension> result = new ArrayList<>();
        Arrays.asList(DIM_MAMMO).stream().forEach(
                dim -> {
                    if (switchToVerticalMatrix(dim) && dim.equals(new Dimension(2, 1))) {
                        result.add(new Dimension(1, 2));
                    } else {
                        result.add(dim);
                    }
                }
        );
        return result;
    }

    /**
     * Always false in this class, so the mammo pair stays 2×1 and continuous indexes use the block
     * layout. It is protected, so a subclass can override it.
     */
    protected boolean switchToVerticalMatrix(Dimension dim) {
        return false;
    }

    /**
     * Never returns null. The setter ignores null, so a method once set cannot be cleared back to
     * null through it.
     */
    public MipMethod getMprMipMethod() {
        return mprMipMethod != null ? mprMipMethod : MipMethod.MIP_NONE;
    }

    public void setMprMipMethod(MipMethod mprMipMethod) {
        if (mprMipMethod != null) {
            this.mprMipMethod = mprMipMethod;
        }
    }

    public double getMprMipSize() {
        return mprMipSize;
    }

    public void setMprMipSize(double mprMipSize) {
        this.mprMipSize = mprMipSize;
    }

    public boolean isMprMipWholeBody() {
        return mprMipWholeBody;
    }

    public void setMprMipWholeBody(boolean mprMipWholeBody) {
        this.mprMipWholeBody = mprMipWholeBody;
    }

    public String getDynamicViewerType() {
        return dynamicViewerType;
    }

    public void setDynamicViewerType(String dynamicViewerType) {
        this.dynamicViewerType = dynamicViewerType;
    }

    /**
     * True only for a type other than Standard or None, compared without case, that also has a
     * registered image window extension under that name.
     */
    public boolean isSpecialDynamicViewerType() {
        return !(dynamicViewerType.equalsIgnoreCase(CineModes.STANDARD.getName()) ||
                dynamicViewerType.equalsIgnoreCase(CineModes.NONE.getName())) &&
                (AbstractImageWindowExtension.getExtensions().get(dynamicViewerType) != null);
    }

    /**
     * Any value other than None counts as dynamic, including a name with no registered extension.
     */
    public boolean isDynamicViewerType() {
        return !dynamicViewerType.equalsIgnoreCase(CineModes.NONE.getName());
    }

    public int getDisplayTextLevel() {
        return displayTextLevel;
    }

    public void setDisplayTextLevel(int level) {
        displayTextLevel = level;
    }

    /**
     * Cycles 0, 1 and so on up to the highest comment level, then back to 0. With level-2 comments
     * present, the call at level 2 goes to 0 and the next one to 1.
     */
    public void incrementDisplayTextLevel() {
        displayTextLevel++;
        if (displayTextLevel > getMaxDisplayTextLevel()) {
            displayTextLevel = 0;
        }
    }

    /**
     * Highest display level over the comments of all four corners; it is 1 when no corner has
     * comments.
     */
    private int getMaxDisplayTextLevel() {
        int max = 1;
        ImageComments[] commentsArray = new ImageComments[]{imageCommentTL, imageCommentTR, imageCommentBL, imageCommentBR};
        for (ImageComments comments : commentsArray) {
            if (comments != null) {
                for (ImageComment comment : comments) {
                    max = Math.max(comment.getDisplayLevel(), max);
                }
            }
        }
        return max;
    }

    public boolean isDisplayReferenceGrid() {
        return displayReferenceGrid;
    }

    public void setDisplayReferenceGrid(boolean displayReferenceGrid) {
        this.displayReferenceGrid = displayReferenceGrid;
    }

    public void updateFromWindowBounds(Rectangle bounds) {
        setOffSetWindow(bounds.getLocation());
        setAbsoluteCoordinatesXY(true);
        setWindowDimension(bounds.getSize());
    }


    public Boolean isMprMipBackgroundComputation() {
        return mprMipBackgroundComputation;
    }

    public void setMprMipBackgroundComputation(Boolean mprMipBackgroundComputation) {
        this.mprMipBackgroundComputation = mprMipBackgroundComputation;
    }

    public JAIRenderedImage.Operator getLastRenderingOperation() {
        return lastRenderingOperation;
    }

    public void setLastRenderingOperation(JAIRenderedImage.Operator lastRenderingOperation) {
        this.lastRenderingOperation = lastRenderingOperation;
    }

    public SUVContrastParameters getSUVContrast() {
        return suvContrast;
    }

    public void setSUVContrast(SUVContrastParameters suvContrast) {
        this.suvContrast = suvContrast;
    }

    public List<String> getSliceIDs() {
        // Returns the live list, so changes made through it affect this instance and any clone
        // that shares it.
        return sliceIDs;
    }

    /**
     * Each stored ID is converted by PatternUtils.convertSimplifiedRegex and then matched against
     * the whole sliceId with String.matches; the first match returns true. A null sliceId never
     * matches.
     */
    public boolean isSliceIDContained(String sliceId) {
        if (sliceId == null) {
            return false;
        }
        for (String slice : sliceIDs) {
            if (sliceId.matches(PatternUtils.convertSimplifiedRegex(slice))) {
                return true;
            }
        }
        return false;
    }

    public List<DisplayedSequenceCondition> getSelectedSequenceNumber() {
        return selectedSequenceNumber;
    }

    /**
     * Joins the conditions as "tag=value" separated by ';', the format the string setter reads
     * back. An empty list gives "".
     */
    public String getSelectedSequenceNumberAsString() {
        StringBuilder sb = new StringBuilder();
        for (DisplayedSequenceCondition seqenceNumber : getSelectedSequenceNumber()) {
            sb.append(seqenceNumber.getTagDicomField());
            sb.append("=");
            sb.append(seqenceNumber.getValue());
            sb.append(";");
        }
        if (sb.length() == 0) {
            return "";
        }
        return sb.toString().substring(0, sb.length() - 1);
    }

    public void setSelectedSequenceNumber(List<DisplayedSequenceCondition> selectedSequenceNumber) {
        this.selectedSequenceNumber = selectedSequenceNumber;
    }

    /**
     * Every ';' part must contain '=': "A=1;B=2" gives two conditions. A part without '=' throws
     * ArrayIndexOutOfBoundsException, and an empty string throws too, since it splits into one
     * empty part. Anything after a second '=' in a part is dropped.
     */
    public void setSelectedSequenceNumber(String selectedSequenceNumber) {
        List<DisplayedSequenceCondition> sequenceNumbers = new ArrayList<>();
        String[] splittedSequenceNumber = selectedSequenceNumber.split(";");
        for (String sequenceNumber : splittedSequenceNumber) {
            String[] splittedValue = sequenceNumber.split("=");
            DisplayedSequenceCondition condition = new DisplayedSequenceCondition(splittedValue[0], splittedValue[1]);
            sequenceNumbers.add(condition);
        }
        setSelectedSequenceNumber(sequenceNumbers);
    }

    public List<String> getAdditionalDicomFieldSplit() {
        return additionalDicomFieldSplit;
    }

    public void setAdditionalDicomFieldSplit(List<String> additionalDicomFieldSplit) {
        this.additionalDicomFieldSplit = additionalDicomFieldSplit;
    }

    /**
     * Arrays.asList returns a fixed-size list, so later attempts to add to the stored list throw
     * UnsupportedOperationException. split drops trailing empty parts.
     */
    public void setAdditionalDicomFieldSplit(String additionalDicomFieldSplit) {
        setAdditionalDicomFieldSplit(Arrays.asList(additionalDicomFieldSplit.split(";")));
    }

    /**
     * Inverse of the string setter: joins the entries with ';' and removes the last separator.
     */
    public String getAdditionalDicomFieldSplitAsString() {
        StringBuilder sb = new StringBuilder();
        for (String sequenceNumber : getAdditionalDicomFieldSplit()) {
            sb.append(sequenceNumber);
            sb.append(";");
        }
        if (sb.length() == 0) {
            return "";
        }
        return sb.toString().substring(0, sb.length() - 1);
    }

    public void setSliceIDs(List<String> sliceIDs) {
        this.sliceIDs = sliceIDs;
    }

    public boolean isMprScrollBar() {
        return mprScrollBar;
    }

    public void setMprScrollBar(boolean mprScrollBar) {
        this.mprScrollBar = mprScrollBar;
    }

    public String getVrtClutName() {
        return vrtClutName;
    }

    public void setVrtClutName(String vrtClutName) {
        this.vrtClutName = vrtClutName;
    }

    public String getVrtClutParameters() {
        return vrtClutParameters;
    }

    public void setVrtClutParameters(String vrtClutParameters) {
        this.vrtClutParameters = vrtClutParameters;
    }

    public boolean isMprHideToolbar() {
        return mprHideToolbar;
    }

    public void setMprHideToolbar(boolean mprHideToolbar) {
        this.mprHideToolbar = mprHideToolbar;
    }

    public ImageRotation getImageRotation() {
        return imageRotation;
    }

    public void setImageRotation(ImageRotation imageRotation) {
        this.imageRotation = imageRotation;
    }

    public ImageFlip getImageFlip() {
        return imageFlip;
    }

    public void setImageFlip(ImageFlip imageFlip) {
        this.imageFlip = imageFlip;
    }

    public boolean useHPBooking() {
        return useHPBooking;
    }

    public void setUseHPBooking(boolean useHPBooking) {
        this.useHPBooking = useHPBooking;
    }

    public void setViewerMustBeLastUserNavigated(boolean viewerMustBeLastUserNavigated) {
        this.viewerMustBeLastUserNavigated = viewerMustBeLastUserNavigated;
    }

    public boolean isViewerMustBeLastUserNavigated() {
        return this.viewerMustBeLastUserNavigated;
    }
}
