package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.media.jai.operator.TransposeType;

import org.slf4j.Logger;

import lorratec.generic.Capabilities;
import lorratec.om.hangingprotocol.HangingProtocolComposition;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.anatomicalcomparison.v3.registration.RegistrationManager;
import lorratec.om.image.dicomImage.PostProcessingType;
import lorratec.om.image.events.ClutNameParamEvent;
import lorratec.om.image.events.ColorInvertedParamEvent;
import lorratec.om.image.events.ContrasteAndLuminanceParamEvent;
import lorratec.om.image.events.FilteringParamEvent;
import lorratec.om.image.events.HorizontalFlipForComparisonInMammoParamEvent;
import lorratec.om.image.events.HorizontalFlipOriginalParamEvent;
import lorratec.om.image.events.InterpoleParamEvent;
import lorratec.om.image.events.LastRatioParamEvent;
import lorratec.om.image.events.OffsetParamEvent;
import lorratec.om.image.events.PostProcessingsParamEvent;
import lorratec.om.image.events.RecomputeForGlobalZoomParamEvent;
import lorratec.om.image.events.Rotate180OriginalParamEvent;
import lorratec.om.image.events.SliceNumberParamEvent;
import lorratec.om.image.events.TextDisplayedParamEvent;
import lorratec.om.image.events.ZoomInsideDefaultParamEvent;
import lorratec.om.image.events.ZoomInsideMinimumParamEvent;
import lorratec.om.image.events.ZoomParamEvent;
import lorratec.om.image.mammo.partialView.PartialView;
import lorratec.om.image.mammo.partialView.PartialViewErrorType;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;

/**
 * This class manages all parameters of {@link ImageSlice} like zoom, rotation, flipping, clut, color inversion, filter, offset, etc.
 */
public class DisplayedImageParam implements Cloneable {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /** Number of the slice for which the parameters are set */
    private int sliceNumber;
    /** Contrast and luminance displayed */
    private ContrasteAndLuminance contrasteAndLuminance = new ContrasteAndLuminance(0f, 0f);
    /** The interpole feature */
    private boolean interpole = true;
    /** Offset of the displayed image */
    private Offset offset = new Offset(0, 0);
    /** Displayed zoom */
    private float zoomInside;
    /** The last ratio */
    private int lastRatio;
    /** Minimum zoom inside */
    protected int zoomInsideMinimum = 100;
    /** Default zoom inside */
    protected int zoomInsideDefault = 100;
    /**
     * Recompute for global zoom state, -1 by default
     */
    private int recomputeForGlobalZoom = -1;
    /**
     * Indicates if the text is displayed on the displayed slice
     */
    private boolean isTextDisplayed = true;
    /**
     * Name on the CLUT used to reconstruct the displayed image
     */
    private String clutName = sliceParam.DEFAULT_CLUT;
    /**
     * Indicates if color is inverted
     */
    private boolean invertColors;
    /**
     * Post processings applied manually
     */
    private List<PostProcessingType> manualPostProcessings = new ArrayList<PostProcessingType>();
    /***
     * Name of the filtering kernel to apply
     */
    private String filteringKernelName = "";
    /**
     * True to set Horizontal Flip Original to an image, False if else
     */
    private boolean horizontalFlipOriginal;
    /**
     * True to set Rotate180 Original to an image, False if else
     */
    private boolean rotate180Original;
    /**
     * Indicates if the image is horizontally flipped for comparison in mammo
     */
    private Boolean isHorizontalFlipForComparisonInMammo;
    /**
     * Indicates if there is a contrast and luminance adjustment
     */
    private boolean isContrasteAndLumincanceAdjusting;
    /**
     * Indicates if there is an offset adjustment
     */
    private boolean isOffsetAdjusting;
    /**
     * Indicates if there is an zoom inside adjustment
     */
    private boolean isZoomInsideAdjusting;
    /**
     * Indicates which algorithm has to use for anatomical comparison
     */
    private RegistrationManager.AnatomicalComparisonVersion registrationAlgorithm = RegistrationManager.AnatomicalComparisonVersion.V2;
    /**
     * Event producer to manage listeners
     */
    private DefaultEventProducer eventProducer = new DefaultEventProducer();

    /**
     * Default constructor
     */
    public DisplayedImageParam() {

    }

    /**
     * Constructs a new instance of {@link DisplayedImageParam} from a {@link sliceParam}.
     *
     * @param source
     *            The source of the DisplayedImageParam object
     */
    public DisplayedImageParam(final sliceParam source) {
        // Each value goes through its setter, so every field that differs from the defaults fires
        // its own event during construction. No listener can be registered at that point, though.
        this.copyFrom(source);
    }

    /**
     * @return the rotate180Original
     */
    public boolean isRotate180Original() {
        return this.rotate180Original;
    }

    /**
     * @param rotate180Original
     *            the rotate180Original to set
     */
    public void setRotate180Original(final boolean rotate180Original) {
        if (this.rotate180Original != rotate180Original) {
            try {
                // Every setter follows this order: snapshot the state before the change, assign
                // the field, then fire an event carrying both the snapshot and this instance, so
                // listeners can compare old and new values. A setter called with the current value
                // fires nothing.
                DisplayedImageParam paramsBefore = this.clone();
                this.rotate180Original = rotate180Original;
                this.getEventProducer().fireEvent(new Rotate180OriginalParamEvent(this, paramsBefore));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while rotating 180 original", e);
            }
        }
    }

    /**
     * Copy property of a  {@link sliceParam} into this
     *
     * @param source
     *            the slice param source
     */
    public void copyFrom(final sliceParam source) {
        this.setSliceNumber(source.getSliceNumber());
        this.setContrasteAndLuminance(new ContrasteAndLuminance(source.getContraste(), source.getLuminance()));
        this.setInterpole(source.isInterpole());
        this.setZoomInside(source.getZoomInside());
        this.setLastRatio(source.getLastRatio());
        this.setRecomputeForGlobalZoom(source.getRecomputeForGlobalZoom());
        this.setOffset(source.getOffsetX(), source.getOffsetY());
        this.setTextDisplayed(source.isTextDisplayed());
        this.setClutName(source.getClutName());
        this.setColorInverted(source.isColorInverted());
        // A null list from the source leaves the current post-processings unchanged, where an
        // empty list would clear them.
        if (source.getManualPostProcessings() != null) {
            this.setManualPostProcessings(new ArrayList<PostProcessingType>(source.getManualPostProcessings()));
        }
        this.setHorizontalFlipOriginal(source.isHorizontalFlipOriginal());
        this.setRotate180Original(source.isRotate180Original());
        this.setFilteringKernelName(source.getFilteringKernelName());
        this.setRegistrationAlgorithm(source.getRegistrationAlgorithm());
    }


    @Override
    public String toString() {
        return "sliceNumber " + this.getSliceNumber() + " " + this.getContrasteAndLuminance().getContraste() + " "
                + this.getContrasteAndLuminance().getLuminance() + " " + this.getOffset().x + " " + this.getOffset().y
                + " " + this.getZoomInside() + " " + this.getLastRatio();
    }

    @Override
    public DisplayedImageParam clone() throws CloneNotSupportedException {

        // The new instance gets its own event producer, so listeners on this instance are not
        // notified by changes to the copy.
        final DisplayedImageParam sp = (DisplayedImageParam) super.clone();
        sp.eventProducer = new DefaultEventProducer();

        sp.sliceNumber = this.getSliceNumber();
        // Contrast/luminance, offset and the post-processing list are copied rather than shared,
        // so later changes to this instance do not alter a snapshot taken before a change.
        sp.contrasteAndLuminance = this.contrasteAndLuminance.clone();
        sp.offset = new Offset(this.getOffset());
        sp.zoomInside = this.getZoomInside();
        sp.lastRatio = this.getLastRatio();
        sp.zoomInsideMinimum = this.getMinimumZoomInside();
        sp.zoomInsideDefault = this.getZoomInsideDefault();
        sp.recomputeForGlobalZoom = this.getRecomputeForGlobalZoom();
        sp.isTextDisplayed = this.isTextDisplayed();
        // Strings, enums and the Boolean are immutable, so sharing them between the copy and this
        // instance is harmless.
        sp.clutName = this.getClutName();
        sp.invertColors = this.isColorInverted();
        sp.manualPostProcessings = new ArrayList<PostProcessingType>(this.getManualPostProcessings());
        sp.horizontalFlipOriginal = this.isHorizontalFlipOriginal();
        sp.rotate180Original = this.isRotate180Original();
        sp.isHorizontalFlipForComparisonInMammo = this.isHorizontalFlipForComparisonInMammo();
        sp.filteringKernelName = this.getFilteringKernelName();
        sp.registrationAlgorithm = this.registrationAlgorithm;

        return sp;
    }

    /**
     * Copy the state of this object into the target param.
     *
     * @param sp
     *            the target param
     */
    public void copyTo(final DisplayedImageParam sp) {
        sp.setSliceNumber(this.getSliceNumber());
        // Unlike the offset and the list, the contrast/luminance object is passed as is, so the
        // target shares the same instance as this one.
        sp.setContrasteAndLuminance(this.contrasteAndLuminance);
        sp.setInterpole(this.isInterpole());
        sp.setOffset(new Offset(this.getOffset()));
        sp.setZoomInside(this.getZoomInside());
        sp.setLastRatio(this.lastRatio);
        sp.setMinimumZoomInside(this.zoomInsideMinimum);
        sp.setZoomInsideDefault(this.zoomInsideDefault);
        sp.setRecomputeForGlobalZoom(this.recomputeForGlobalZoom);
        sp.setTextDisplayed(this.isTextDisplayed);
        sp.setClutName(this.getClutName());
        sp.setColorInverted(this.invertColors);
        sp.setManualPostProcessings(new ArrayList<PostProcessingType>(this.getManualPostProcessings()));
        sp.setHorizontalFlipOriginal(this.isHorizontalFlipOriginal());
        sp.setRotate180Original(this.isRotate180Original());
        // The mammo comparison flip is copied to another DisplayedImageParam, but sliceParam has
        // no field for it, so copyTo(sliceParam) leaves it out.
        sp.setHorizontalFlipForComparisonInMammo(this.isHorizontalFlipForComparisonInMammo());
        sp.setFilteringKernelName(filteringKernelName);
        sp.setRegistrationAlgorithm(this.registrationAlgorithm);
    }

    /**
     * Fill a sliceParam from this displayed image param
     *
     * @param target
     *            the slice param to fill
     */
    public void copyTo(final sliceParam target) {
        target.setSliceNumber(this.getSliceNumber());
        // Contrast and luminance are floats here, but sliceParam stores ints, so the fraction is
        // truncated toward zero; for example 12.9 is stored as 12.
        target.setContraste((int) this.contrasteAndLuminance.getContraste());
        target.setLuminance((int) this.contrasteAndLuminance.getLuminance());
        target.setInterpole(this.isInterpole());
        target.setOffsetX(this.getOffset().x);
        target.setOffsetY(this.getOffset().y);
        target.setZoomInside(this.getZoomInside());
        target.setLastRatio(this.lastRatio);
        target.setRecomputeForGlobalZoom(this.recomputeForGlobalZoom);
        target.setTextDisplayed(this.isTextDisplayed);
        target.setClutName(this.getClutName());
        target.setColorInverted(this.invertColors);
        target.setManualPostProcessings(new ArrayList<PostProcessingType>(this.getManualPostProcessings()));
        target.setHorizontalFlipOriginal(this.isHorizontalFlipOriginal());
        target.setRotate180Original(this.isRotate180Original());
        target.setFilteringKernelName(filteringKernelName);
        target.setRegistrationAlgorithm(this.registrationAlgorithm);
    }

    /**
     * Get the current zoom level of this DisplayedImageParam
     *
     * @param slice
     *            the slice that source the transformation
     *
     * @return the zoom in a floating format
     */
    public float getCurrentZoomX(final ImageSlice slice) {
        // lastRatio and zoomInside are both percentages, so their product is divided by 10000 to
        // give a plain factor; for example 50 * 200 / 10000 gives 1.0. The int product widens to
        // float before the division, so no integer truncation happens.
        final float f = this.getLastRatio() * this.getZoomInside() / 10000;

        if (Capabilities.isMammo()) {
            boolean isFromDisplayedText = false;
            if (slice != null) {
                final Dimension sizeOfImage = slice.getSize();
                final Dimension sizeOfOriginalImage = new Dimension(slice.getDicomImage().getFinalWidth(), slice
                        .getDicomImage().getFinalHeight());
                // A slice whose displayed size is under a tenth of the original image in both
                // directions is treated as a text-sized thumbnail, so the partial-view override
                // below does not apply to it.
                isFromDisplayedText = (sizeOfImage.getWidth() < sizeOfOriginalImage.getWidth() / 10.0)
                        && (sizeOfImage.getHeight() < sizeOfOriginalImage.getHeight() / 10.0);
            }

            final PartialView.PartType partType = HangingProtocolComposition.getInstance().getTypeOfView();
            // In mammo, while a hanging protocol shows a partial view without error, the reported
            // zoom is pinned to 1 regardless of the stored ratio and zoom inside.
            if ((HangingProtocolSequenceService.getInstance() != null)
                    && (HangingProtocolSequenceService.getInstance().getCurrentHp() != null)
                    && (partType != PartialView.PartType.WHOLE)
                    && (HangingProtocolComposition.getInstance().getErrorType() == PartialViewErrorType.NONE)
                    && !isFromDisplayedText) {
                return 1f;
            }
            else {
                // we round the zoom
                return Math.round(f * 100f) / 100f;
            }
        }
        else {
            return f;
        }
    }

    /**
     * Get the current zoom level of this DisplayedImageParam
     *
     * @return the zoom in a float format
     */
    public float getCurrentZoomX() {
        return this.getCurrentZoomX(null);
    }

    /**
     * Get the current zoom level of this DisplayedImageParam
     *
     * @param slice
     *            the slice that source the transformation
     *
     * @return the zoom in a floating format
     */
    public float getCurrentZoomY(final ImageSlice slice) {
        // The X and Y zoom are always equal; both axes share the same ratio and zoom inside.
        return this.getCurrentZoomX(slice);
    }

    /**
     * Get the current zoom level of this DisplayedImageParam
     *
     * @return the zoom in a float format
     */
    public float getCurrentZoomY() {
        return this.getCurrentZoomX();
    }

    /**
     * Gets the minimum zoom inside
     *
     * @return the minimum zoom inside
     */
    public int getMinimumZoomInside() {
        // A zero minimum is read as 100, so a value of zero never reaches callers. The raw field,
        // zero included, is what copyTo passes on.
        if (this.zoomInsideMinimum == 0) {
            return 100;
        }
        return this.zoomInsideMinimum;
    }

    /**
     * Sets the minimum zoom inside
     *
     * @param minZoomInside
     *            the minimum zoom inside
     */
    public void setMinimumZoomInside(final int minZoomInside) {
        if (this.zoomInsideMinimum != minZoomInside) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                this.zoomInsideMinimum = minZoomInside;
                this.getEventProducer().fireEvent(new ZoomInsideMinimumParamEvent(this, paramsBefore));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the minimum zoom inside", e);
            }
        }
    }

    /**
     * Gets the zoom inside default
     *
     * @return the zoom inside default
     */
    public int getZoomInsideDefault() {
        // As with the minimum, a zero default is reported as 100.
        if (this.zoomInsideDefault == 0) {
            return 100;
        }
        return this.zoomInsideDefault;
    }

    /**
     * Sets the zoom inside default
     *
     * @param zoomInsideDefault
     *            the new default zoom inside value
     */
    public void setZoomInsideDefault(final int zoomInsideDefault) {
        if (this.zoomInsideDefault != zoomInsideDefault) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                this.zoomInsideDefault = zoomInsideDefault;
                this.getEventProducer().fireEvent(new ZoomInsideDefaultParamEvent(this, paramsBefore));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the zoom inside default", e);
            }
        }
    }

    /**
     * Gets the recompute for global zoom
     *
     * @return the recompute for global zoom
     */
    public int getRecomputeForGlobalZoom() {
        return this.recomputeForGlobalZoom;
    }

    /**
     * Sets the recompute for global zoom
     *
     * @param recomputeForGlobalZoom
     *            the new recompute for global zoom
     */
    public void setRecomputeForGlobalZoom(final int recomputeForGlobalZoom) {
        if (this.recomputeForGlobalZoom != recomputeForGlobalZoom) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                this.recomputeForGlobalZoom = recomputeForGlobalZoom;
                this.getEventProducer().fireEvent(new RecomputeForGlobalZoomParamEvent(this, paramsBefore));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while recomputing for global zoom", e);
            }
        }
    }

    /**
     * Gets if the text is displayed on the slice
     *
     * @return true, if the text is displayed on the slice
     */
    public boolean isTextDisplayed() {
        return this.isTextDisplayed;
    }

    /**
     * Sets if the text is displayed on the slice
     *
     * @param isTextDisplayed
     *            true, if the text is displayed on the slice
     */
    public void setTextDisplayed(final boolean isTextDisplayed) {
        if (this.isTextDisplayed != isTextDisplayed) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                this.isTextDisplayed = isTextDisplayed;
                this.getEventProducer().fireEvent(new TextDisplayedParamEvent(this, paramsBefore));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while displaying text", e);
            }
        }
    }

    /**
     * Gets the name of the CLUT used to display the image
     *
     * @return the name of the CLUT used to display the image
     */
    public String getClutName() {
        return this.clutName;
    }

    /**
     * Sets the name of the CLUT used to display the image
     *
     * @param clutName
     *            the name of the CLUT used to display the image
     */
    public void setClutName(final String clutName) {
        // A null or empty name is ignored, so the CLUT name keeps its last non-empty value, which
        // starts as the sliceParam default.
        if ((clutName != null) && !clutName.isEmpty() && !this.clutName.equals(clutName)) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                this.clutName = clutName;
                this.getEventProducer().fireEvent(new ClutNameParamEvent(this, paramsBefore));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the CLUT name", e);
            }
        }
    }

    /**
     * Inverted colors.
     */
    public void invertColor() {
        this.setColorInverted(!this.isColorInverted());
    }

    /**
     * Check if the color is inverted
     *
     * @return true if the color is color is inverted
     */
    public boolean isColorInverted() {
        return this.invertColors;
    }

    /**
     * Sets if the color is inverted
     *
     * @param invertColors
     *            true if the color is color is inverted
     */
    public void setColorInverted(final boolean invertColors) {
        if (this.invertColors != invertColors) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                this.invertColors = invertColors;
                this.getEventProducer().fireEvent(new ColorInvertedParamEvent(this, paramsBefore));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the color inverted", e);
            }
        }
    }

    /**
     * Gets the image post processings on this slice
     *
     * @return the Image post processings
     */
    public List<PostProcessingType> getManualPostProcessings() {
        // Callers get a read-only view. Changes must go through postProcess or
        // setManualPostProcessings so that the change event fires.
        return Collections.unmodifiableList(this.manualPostProcessings);
    }

    /**
     * Add a manual post processings to this slice param
     *
     * @param type
     *            manual post processing
     */
    public void postProcess(final PostProcessingType type) {
        final List<PostProcessingType> manualPostProcessings = new ArrayList<PostProcessingType>(
                this.getManualPostProcessings());

        // A new operation that is the opposite of the last one cancels it instead of being
        // appended. For example, a flip followed by the same flip leaves the list as it was
        // before.
        if (!manualPostProcessings.isEmpty()
                && (manualPostProcessings.get(manualPostProcessings.size() - 1) == type.getOppositeType())) {
            manualPostProcessings.remove(manualPostProcessings.size() - 1);
        }
        else {
            manualPostProcessings.add(type);
        }

        this.setManualPostProcessings(manualPostProcessings);
    }

    /**
     * Set a manual post processings to this slice param
     *
     * @param manualPostProcessings
     *            list of manual post processing
     */
    public void setManualPostProcessings(final List<PostProcessingType> manualPostProcessings) {
        if (!VectorUtilities.equals(manualPostProcessings, this.manualPostProcessings,
                new VectorUtilities.EqualComparator())) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                // The list is copied on the way in, so later changes to the caller's list do not
                // reach this instance.
                this.manualPostProcessings = new ArrayList<PostProcessingType>(manualPostProcessings);
                this.getEventProducer().fireEvent(new PostProcessingsParamEvent(this, paramsBefore));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the manual post processings", e);
            }
        }
    }

    /**
     * Gets the horizontal flip original if it has been set or not to this Displayed Image Param
     *
     * @return true if the horizontal flip original has been set to this Displayed Image Param, false in the other case
     */
    public boolean isHorizontalFlipOriginal() {
        return this.horizontalFlipOriginal;

    }

    /**
     * Sets to this Displayed Image Param the horizontalFlipOriginal param
     *
     * @param horizontalFlipOriginal
     *            true if the image is mirrored horizontally, false else
     */
    public void setHorizontalFlipOriginal(final boolean horizontalFlipOriginal) {
        if (this.horizontalFlipOriginal != horizontalFlipOriginal) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                this.horizontalFlipOriginal = horizontalFlipOriginal;
                this.getEventProducer().fireEvent(new HorizontalFlipOriginalParamEvent(this, paramsBefore));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the horizontal flip original", e);
            }
        }
    }

    /**
     * Get all post processings
     *
     * @return the post processing types
     */
    public List<PostProcessingType> getAllPostProcessings() {
        // The order matters to the transpose list: the original flip and 180 rotation come first,
        // then the manual operations in the order applied, then the mammo comparison flip last.
        final List<PostProcessingType> types = new ArrayList<PostProcessingType>();

        if (this.isHorizontalFlipOriginal()) {
            types.add(PostProcessingType.FLIP_HORIZONTAL);
        }
        if (this.isRotate180Original()) {
            types.add(PostProcessingType.ROTATE_180);
        }

        final List<PostProcessingType> postProcessings = new ArrayList<PostProcessingType>(
                this.getManualPostProcessings());
        types.addAll(postProcessings);

        // A null value for the mammo comparison flip is treated the same as false.
        if ((this.isHorizontalFlipForComparisonInMammo != null) && this.isHorizontalFlipForComparisonInMammo) {
            types.add(PostProcessingType.FLIP_HORIZONTAL);
        }
        return types;
    }

    /**
     * Return the transpose type choose for each post processing type
     *
     * @return list of transpose types for the post processing types of displayed image param
     */
    public List<TransposeType> getTransposeTypes() {
        List<TransposeType> result = new ArrayList<TransposeType>();
        List<PostProcessingType> postProcessings = this.getAllPostProcessings();
        for (PostProcessingType type : postProcessings) {
            result.add(type.getTransposeType());
        }
        return result;
    }

    /**
     * Reset the zoom the offset and the recompute.
     */
    public void resetZoom() {
        this.setZoomInside(100f);
        this.setLastRatio(100);
        this.setOffset(0, 0);
        // -1 matches the field's initial value.
        this.setRecomputeForGlobalZoom(-1);
    }

    /**
     * Calculate if the dimension of the image after transformation is rotated. e.g. 4160x3328, rotated of 90 -->
     * 3328x4160
     *
     * @return true if the dimension is rotated by 90 or 270 degrees
     */
    public boolean isDimensionRotated() {
        int nbAngles = 0;
        for (PostProcessingType type : this.getAllPostProcessings()) {
            if ((type == PostProcessingType.ROTATE_90) || (type == PostProcessingType.ROTATE_270)) {
                nbAngles++;
            }
        }
        // Each 90 or 270 rotation swaps width and height, so only an odd count of them leaves the
        // dimensions swapped. A 180 rotation or a flip never swaps them.
        return (nbAngles % 2) != 0;
    }

    /**
     * Compute the rotation angle
     *
     * @return the computed rotation angle
     */
    public int computeRotationAngle() {
        final List<PostProcessingType> postProcessings = this.getAllPostProcessings();

        int angle = 0;
        for (PostProcessingType type : postProcessings) {
            switch (type) {
            case ROTATE_90:
                angle += 90;
                break;
            case ROTATE_180:
                angle += 180;
                break;
            case ROTATE_270:
                angle += 270;
                break;
            default:
                break;
            }
        }

        // The angle is a plain sum and is not reduced modulo 360; for example, four 90 rotations
        // return 360.
        return angle;
    }

    /**
     * Sets the displayed zoom
     *
     * @param zoomInside
     *            the displayed zoom
     */
    public void setZoomInside(final float zoomInside) {
        this.setZoomInside(zoomInside, false);
    }

    /**
     * Sets the displayed zoom
     *
     * @param zoomInside
     *            the displayed zoom
     * @param isAdjusting
     *            true, if there is a zoom inside adjustment, false otherwise
     */
    public void setZoomInside(final float zoomInside, final boolean isAdjusting) {
        // A change in the adjusting flag alone also fires an event, so listeners see the end of a
        // drag even when the final value equals the last one sent while dragging.
        if ((this.zoomInside != zoomInside) || (this.isZoomInsideAdjusting != isAdjusting)) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                this.zoomInside = zoomInside;
                this.isZoomInsideAdjusting = isAdjusting;
                this.getEventProducer().fireEvent(new ZoomParamEvent(this, paramsBefore, isAdjusting));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the zoom inside", e);
            }
        }
    }

    /**
     * Gets the displayed zoom
     *
     * @return the displayed zoom
     */
    public float getZoomInside() {
        return this.zoomInside;
    }

    /**
     * Sets the slice number
     *
     * @param sliceNumber
     *            the slice number
     */
    public void setSliceNumber(final int sliceNumber) {
        if (this.sliceNumber != sliceNumber) {
            try {
                final DisplayedImageParam paramsBefore = this.clone();
                this.sliceNumber = sliceNumber;
                this.getEventProducer().fireEvent(new SliceNumberParamEvent(this, paramsBefore));
            } catch (final CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the slice number", e);
            }
        }
    }

    /**
     * Gets the slice number
     *
     * @return the slice number
     */
    public int getSliceNumber() {
        return this.sliceNumber;
    }

    /**
     * Gets the contrast and luminance
     *
     * @return the contrast and luminance
     */
    public ContrasteAndLuminance getContrasteAndLuminance() {
        return this.contrasteAndLuminance;
    }

    /**
     * Sets the contrast and luminance
     *
     * @param contrasteAndLuminance
     *            the new contrast and luminance
     */
    public void setContrasteAndLuminance(final ContrasteAndLuminance contrasteAndLuminance) {
        this.setContrasteAndLuminance(contrasteAndLuminance, false);
    }

    /**
     * Sets the contrast and luminance
     *
     * @param contrasteAndLuminance
     *            the new contrast and luminance
     * @param isAdjusting
     *            true, if there is a contrast and luminance adjustment, false otherwise
     */
    public void setContrasteAndLuminance(final ContrasteAndLuminance contrasteAndLuminance, final boolean isAdjusting) {
        // The equality check handles repeated values, and a change in the adjusting flag alone
        // fires an event too. A null argument would be stored without complaint and would make the
        // next call fail here.
        if (!this.contrasteAndLuminance.equals(contrasteAndLuminance)
                || (this.isContrasteAndLumincanceAdjusting != isAdjusting)) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                this.contrasteAndLuminance = contrasteAndLuminance;
                this.isContrasteAndLumincanceAdjusting = isAdjusting;
                this.getEventProducer().fireEvent(
                        new ContrasteAndLuminanceParamEvent(this, paramsBefore, isAdjusting));
            } catch (final CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the contrast and luminance", e);
            }
        }
    }

    /**
     * Sets the interpole
     *
     * @param interpole
     *            true to display the slice image with the interpolation
     */
    public void setInterpole(final boolean interpole) {
        if (this.interpole != interpole) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                this.interpole = interpole;
                this.getEventProducer().fireEvent(new InterpoleParamEvent(this, paramsBefore));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the interpole", e);
            }
        }
    }

    /**
     * Gets the interpole
     *
     * @return true to display the slice image with the interpolation
     */
    public boolean isInterpole() {
        return this.interpole;
    }

    /**
     * Sets the offset
     *
     * @param offsetX
     *            the offset on the x axe
     * @param offsetY
     *            the offset on the y axe
     */
    public void setOffset(final int offsetX, final int offsetY) {
        this.setOffset(new Offset(offsetX, offsetY));
    }

    /**
     * Sets the offset
     *
     * @param offsetX
     *            the offset on the x axe
     * @param offsetY
     *            the offset on the y axe
     * @param isAdjusting
     *            true if there is an offset adjustment, false otherwise
     */
    public void setOffset(final int offsetX, final int offsetY, final boolean isAdjusting) {
        this.setOffset(new Offset(offsetX, offsetY), isAdjusting);
    }

    /**
     * Sets the offset
     *
     * @param offset
     *            the offset
     */
    public void setOffset(final Offset offset) {
        this.setOffset(offset, false);
    }

    /**
     * Sets the offset
     *
     * @param offset
     *            the offset
     * @param isAdjusting
     *            true if there is an offset adjustment, false otherwise
     */
    public void setOffset(final Offset offset, final boolean isAdjusting) {
        // Null is rejected, because clone, isImageCentered and copyTo all read the offset without
        // checking.
        if (offset == null) {
            throw new IllegalArgumentException("offset cannot be null");
        }
        if (!offset.equals(this.offset) || (this.isOffsetAdjusting != isAdjusting)) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                // The offset is stored as a copy, so the caller's instance can change without
                // affecting this one. The getter, however, hands out the stored instance.
                this.offset = new Offset(offset);
                this.isOffsetAdjusting = isAdjusting;
                this.getEventProducer().fireEvent(new OffsetParamEvent(this, paramsBefore, isAdjusting));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the offset", e);
            }
        }
    }

    /**
     * Gets the offset
     *
     * @return the offset
     */
    public Offset getOffset() {
        return this.offset;
    }

    /**
     * Sets the last ratio
     *
     * @param lastRatio
     *            the last ratio
     */
    public void setLastRatio(final int lastRatio) {
        if (lastRatio != this.lastRatio) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                this.lastRatio = lastRatio;
                this.getEventProducer().fireEvent(new LastRatioParamEvent(this, paramsBefore));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the last ratio", e);
            }
        }
    }

    /**
     * Gets the last ratio
     *
     * @return the last ratio
     */
    public int getLastRatio() {
        return this.lastRatio;
    }

    /**
     * Gets the event producer of this displayed image param
     *
     * @return the event producer
     */
    public DefaultEventProducer getEventProducer() {
        return this.eventProducer;
    }

    /**
     * Determines if the image is horizontaly flipped manually (simple HF and combined HF)
     *
     * @return true if the image is horizontaly flipped manually, false otherwise
     */
    public boolean isHorizontalFlippedManually() {
        int flip = VectorUtilities.count(this.getManualPostProcessings(), PostProcessingType.FLIP_HORIZONTAL);
        // The comparison is by reference against Boolean.TRUE, so it holds only for that cached
        // instance or an autoboxed true; a null value counts as no flip.
        if (this.isHorizontalFlipForComparisonInMammo == Boolean.TRUE) {
            flip++;
        }
        // Flips in pairs cancel out, so only an odd total counts as flipped.
        return (flip % 2) != 0;
    }

    /**
     * Determines if the image is vertically flipped manually (simple VF and combined VF)
     *
     * @return true if the image is vertically flipped manually, false otherwise
     */
    public boolean isVerticalFlippedManually() {
        int flip = VectorUtilities.count(this.getManualPostProcessings(), PostProcessingType.FLIP_VERTICAL);
        return (flip % 2) != 0;
    }

    /**
     * @return the isContrasteAndLumincanceAdjusting
     */
    public boolean isContrasteAndLumincanceAdjusting() {
        return this.isContrasteAndLumincanceAdjusting;
    }

    /**
     * @return the isOffsetAdjusting
     */
    public boolean isOffsetAdjusting() {
        return this.isOffsetAdjusting;
    }

    /**
     * @return the isZoomInsideAdjusting
     */
    public boolean isZoomInsideAdjusting() {
        return this.isZoomInsideAdjusting;
    }

    /**
     * @return the isHorizontalFlipForComparisonInMammo
     */
    public Boolean isHorizontalFlipForComparisonInMammo() {
        return this.isHorizontalFlipForComparisonInMammo;
    }

    /**
     * @param isHorizontalFlipForComparisonInMammo
     *            the isHorizontalFlipForComparisonInMammo to set
     */
    public void setHorizontalFlipForComparisonInMammo(final Boolean isHorizontalFlipForComparisonInMammo) {
        // Boolean values are compared by reference here, so the event depends on object identity
        // and not only on the value. Null is a valid third state that getAllPostProcessings treats
        // as false.
        if (this.isHorizontalFlipForComparisonInMammo != isHorizontalFlipForComparisonInMammo) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                this.isHorizontalFlipForComparisonInMammo = isHorizontalFlipForComparisonInMammo;
                this.getEventProducer().fireEvent(
                        new HorizontalFlipForComparisonInMammoParamEvent(this, paramsBefore));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the horizontal flip for comparison in mammo", e);
            }
        }
    }

    /**
     * @return the filteringKernelName
     */
    public String getFilteringKernelName() {
        return this.filteringKernelName;
    }

    /**
     * @param filteringKernelName
     *            the filteringKernelName to set
     */
    public void setFilteringKernelName(final String filteringKernelName) {
        // Null is ignored, while an empty name is accepted and fires the filtering event.
        if ((filteringKernelName != null) && !filteringKernelName.equals(this.filteringKernelName)) {
            try {
                DisplayedImageParam paramsBefore = this.clone();
                this.filteringKernelName = filteringKernelName;
                this.getEventProducer().fireEvent(new FilteringParamEvent(this, paramsBefore));
            } catch (CloneNotSupportedException e) {
                LOGGER.error("Problem while setting the filtering kernel name", e);
            }
        }
    }

    /**
     * Indicates whether the image is centered or not
     *
     * @return true if the image is centered, false otherwise
     */
    public boolean isImageCentered() {
        return (this.offset.getX() == 0) && (this.offset.getY() == 0);
    }

    /**
     * Gets the registration algorithm for anatomical comparison
     *
     * @return the registration algorithm
     */
    public RegistrationManager.AnatomicalComparisonVersion getRegistrationAlgorithm() {
        return this.registrationAlgorithm;
    }

    /**
     * Sets the registration algorithm for anatomical comparison
     *
     * @param registrationAlgorithm
     *            the registration algorithm to set
     */
    public void setRegistrationAlgorithm(
            final RegistrationManager.AnatomicalComparisonVersion registrationAlgorithm) {
        // This is the only setter that fires no event, so listeners are not told when the
        // registration algorithm changes.
        this.registrationAlgorithm = registrationAlgorithm;
    }


}
