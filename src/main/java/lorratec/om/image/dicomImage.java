/*
 * Models one DICOM image slice: a PixelRaster of stored values, its header, display settings in a
 * sliceParam, overlay layers and the geometry that maps pixels to patient space. setDim,
 * initPixelSpacing and getCLUTInfo read size, spacing and the display window from the header, and
 * forceInitializeParam copies that window into slicepar. getSlope and getShift link stored and
 * physical values, and unifySlope, checkNegativeValue and limitRescaleIntercept rewrite pixels and
 * header so that link holds. Flip and rotation steps are replayed on points, rectangles,
 * orientation and laterality, and PatientAxesCache rebuilds axes only when spacing, orientation or
 * position change.
 */
package lorratec.om.image;

import com.lorratec.annotation.repository.converter.model.VoxelSpacingModelConverter;
import com.lorratec.core.measure.model.PixelSpacingModel;
import com.lorratec.core.measure.model.SerieModel;
import com.lorratec.core.measure.model.SliceModel;
import com.lorratec.core.measure.model.StudyModel;
import com.lorratec.core.measure.model.VoxelSpacingModel;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.entity.tmpTool.DicomStudyPrintFormat;
import lorratec.entity.tmpTool.ExportFormat;
import lorratec.entity.tmpTool.IExportableToFile;
import lorratec.entity.tmpTool.PublisherException;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.anatomicalcomparison.v2.AnatomicComparisonProvider;
import lorratec.om.image.enums.Side;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.export.ExportOverlay;
import lorratec.om.image.export.ExportOverlayDictionary;
import lorratec.om.image.export.ExportOverlayElement;
import lorratec.om.image.export.ExportRectangleOverlayElement;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ImageLayerList;
import lorratec.om.image.layer.ImageLayerObjects;
import lorratec.om.image.layer.ImageLayerPlane;
import lorratec.om.image.layer.ObjectOverlay;
import lorratec.om.image.layer.ObjectReferences;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.om.image.mammo.factory.ImageSliceFactory;
import lorratec.om.image.mammo.heightSynchronization.MammoImageInformations;
import lorratec.om.structuredReport.StructuredReport;
import lorratec.util.ArrayUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.FileTemplateException;
import lorratec.util.Language;
import lorratec.util.Print;
import lorratec.util.Unit;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.IEventProducer;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.Matrix;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.SpacePosition2D;
import lorratec.util.geometry.VoxelPosition3D;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;

/**
 * A class to extend the structure element. It describe a Dicom Image (Mammogram
 * object for example)
 */
public class dicomImage extends DicomInstance implements Serializable, IExportableToFile,
        DicomUtilities.DicomSortElementProvider, DicomUtilities.IMprImagesSortObject, SliceIndex.SliceIndexElement {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final long serialVersionUID = 1L; //NOSONAR
    /**
     * Width the header declares for the full image, filled by setDim; getShutterClip clamps
     * rectangle shutters to finalWidth - 1, so shutters read before setDim start from a right edge
     * of -1.
     */
    private int finalWidth;
    /*
     * The final width of the image. For example, if finalWidth=800 then
     * ZoomInside=0.5 means that the final image width has to be 400 pixels wide.
     *
     * This variable is also used to compute the ratio between the final image
     * (the size that we want the image to be in pixels) and the current image
     * width (the size of the image slice that we are going to display on
     * screen).
     */
    int finalHeight;

    /**
     * Set only by equalisePixelSpacings when it resamples the raster to square pixels, and read
     * through isRescaled; being transient, it is left out of serialized state.
     */
    private transient boolean hasBeenRescaled;

    /**
     * Flip and rotation steps recorded in sliceParam lists; each constant carries the JAI
     * transpose to apply and the name of the constant that undoes it, which
     * getUnPostProcessedPoint uses to reverse a list of steps.
     */
    public enum PostProcessingType {
        FLIP_HORIZONTAL(TransposeDescriptor.FLIP_HORIZONTAL, "FLIP_HORIZONTAL"),

        FLIP_VERTICAL(TransposeDescriptor.FLIP_VERTICAL, "FLIP_VERTICAL"),

        // the opposite of ROTATE_90 is ROTATE_270
        ROTATE_90(TransposeDescriptor.ROTATE_90, "ROTATE_270"),

        // the element for ROTATE_180 is the inverse of itself
        ROTATE_180(TransposeDescriptor.ROTATE_180, "ROTATE_180"),

        // the opposite of ROTATE_270 is ROTATE_90
        ROTATE_270(TransposeDescriptor.ROTATE_270, "ROTATE_90");

        private final TransposeType transposeType;
        /**
         * Kept as a name rather than a constant because a constant declared later cannot be
         * referenced while earlier constants are being built; getOppositeType resolves it on
         * demand.
         */
        private final String oppositeType;

        PostProcessingType(TransposeType transposeType, String oppositeType) {
            this.transposeType = transposeType;
            this.oppositeType = oppositeType;
        }

        public TransposeType getTransposeType() {
            return transposeType;
        }

        /**
         * Resolved with valueOf on each call; ROTATE_90 gives ROTATE_270 and the reverse, while
         * both flips and ROTATE_180 give themselves.
         */
        public PostProcessingType getOppositeType() {
            return valueOf(oppositeType);
        }
    }

    /**
     * Per-region pixel counts filled by precomputeAnatomicalData; being transient, it is left out
     * of serialized state.
     */
    private transient AnatomicHistoData anatomicHistoData = new AnatomicHistoData();
    private String unit;
    /**
     * Cache built on the first getShutterClip call; once created it is kept, even when a later
     * shape fails to parse.
     */
    private List<Shape> shutterClip;
    private StructuredReport keyObjectNotes;

    /**
     * Read lazily from the header by getLateralityWithoutPostProcessing unless setLaterality
     * supplied one; clone and createNewDicomImageResolutionFromCurrent copy it.
     */
    private Laterality laterality;
    private final DefaultEventProducer eventProducer = new DefaultEventProducer();

    /**
     * Window width in stored pixel units (brightnessToWidth multiplies it by the slope to get the
     * physical width); filled by getWidthCenter, getCLUTInfo or betterContrast and copied into
     * slicepar by forceInitializeParam.
     */
    public int luminance;
    /**
     * Window center in stored pixel units; contrastToCenter maps it to the physical center with
     * slope and shift.
     */
    public int contrast;
    /**
     * Pixel storage for the slice; its width and height can differ from finalWidth and finalHeight
     * after downsampling or rescaling.
     */
    private PixelRaster myPixels;

    // this is the parameters of the image effect. When a
    // modification of a parameter for a slice is made on the image, the
    // parameter is stored for other similar slice.
    // For example, if the luminance of slice 3 is modified to luminance=1000
    // all slice
    // between 3 and max slice will have the luminance =1000
    public sliceParam slicepar = new sliceParam();

    /**
     * Overlay layers bound to this image; getObjects and setObjects go through its current object
     * layer.
     */
    private ImageLayerList myImageLayers;

    /**
     * Study this image currently belongs to; setDicomStudy also seeds the photometric
     * interpretation from it when none is set yet.
     */
    private dicomStudy myDicomStudy;
    private dicomStudy originalDicomStudy;

    // set once the image position and dimensions have been read
    private boolean coordSystemInit;
    /*
     * The position of the upper-left corner of the image (in mm)
     */
    private float[] imagePosition = new float[3];

    // these two variables are the pixel spacing of the image in mm
    float pixelSpacingX = 1;
    /**
     * Both spacings default to 1 until initPixelSpacing, setPixelSpacing, a calibration or
     * updateFromImageWindowParam changes them; PatientAxesCache compares them with its snapshot to
     * know when to rebuild.
     */
    float pixelSpacingY = 1;
    /**
     * Cache for getSliceSpacing; it stays null, and the search repeats on each call, while no
     * spacing can be derived.
     */
    private Float sliceSpacing;

    // These factors are the ratio between the original full image (zoom=1) and
    // the
    // current redisplayed slice (current dimension).
    private float factorXfullImageCurrentImageSizes = 1;
    private float factorYfullImageCurrentImageSizes = 1;
    /**
     * True once the header, or every US region calibration module, provides a spacing;
     * initPixelSpacing sets it and setDim reads it.
     */
    private boolean pixelSpacingAvailable = false;

    // true when the pixel spacing was read from the dicom header
    public boolean isInMillimeters;

    /**
     * The last resolution the image was displayed at
     */
    Object lastResolution;

    /**
     * Count of resolution levels; below 1, getMultiresState reports 0, which
     * isDecompressionFinished accepts.
     */
    private int numberOfResolutions;
    /**
     * Index of the loaded resolution level, -1 before any is loaded; getMultiresState turns it
     * into a fraction.
     */
    private int currentResolution = -1;

    /*
     * DICOM tag derivated storage property
     */
    private Side side = Side.UNKNOWN;

    // pixel values in image with a value below pixelPaddingTreshold are
    // artefact
    // should not be displayed
    private int pixelPaddingTreshold = -1;

    /**
     * Offsets applied to the window parameters; invertColorPixels moves its CB center along with
     * the contrast, and clone copies it with cloneMe.
     */
    private ImageParamOffsets paramOffsets = new ImageParamOffsets();

    /**
     * Set by correctAspect once aspect handling has run, and carried over by copyPostProcessingTo.
     */
    private boolean corrected;

    // Image fused with "this"
    private dicomImage fusionImage;

    /**
     * Null until initMammoImageInformations is called.
     */
    private MammoImageInformations mammoImageInformations;

    /**
     * Per-image cache of patient axes; getPatientAxes and the patient/voxel conversions go through
     * it.
     */
    private PatientAxesCache patientAxesCache = new PatientAxesCache();

    private boolean isReconstructed;

    /**
     * Per-image calibration flag set by calibrateDicomImage; the study keeps its own flag, set in
     * calibrateImage.
     */
    private boolean calibrated;

    /**
     * Cache for getOriginalLuminanceOverContrastRatio, computed once from the first header window.
     */
    private transient Float originalLuminanceOverContrastRatio;

    /**
     * Set on the clone made by exportAsJpeg after betterContrast, so the recursive export does not
     * improve contrast a second time.
     */
    private transient boolean contrastImprovedForExport;

    /**
     * When set, isMonochrome1 reads this image's header instead of the study; setDicomStudy fills
     * it from the study only while it is still null.
     */
    private PhotometricInterpretation elementPhotometricInterpretation;

    private File videoFile;
    private RandomAccessFile dicomMPEGFile;

    /**
     * Lazily computes and caches the PatientAxes of the enclosing image. It keeps a snapshot of
     * the spacing, units, orientation and position it used, so getPatientAxes rebuilds only when
     * one of these differs from the image's current values.
     */
    public class PatientAxesCache {
        /**
         * Null means stale; recompute sets it so, and the next getPatientAxes rebuilds.
         */
        private PatientAxes patientAxes;
        private float[] orientation;
        private float[] position;
        private float pixelSpacingX, pixelSpacingY;
        private String physicalUnitX, physicalUnitY;
        /**
         * Optional US region module whose spacing replaces the image spacing in
         * buildPixelSpacingModel; null means the image's own spacing is used.
         */
        private USRegionCalibrationModule rcm;

        /**
         * Forces a rebuild on the next getPatientAxes; needed when an input outside the snapshot
         * changes, such as the study's gap between slices used for the Z axis.
         */
        public void recompute() {
            this.patientAxes = null;
        }

        /**
         * Builds axes from the header direction vectors or identity directions, sets the origin to
         * the image position, scales X and Y by pixel spacing and Z by the study's slice gap, then
         * records the snapshot that isCacheValid compares.
         */
        private void computeAxes() {
            PatientAxes patientAxes = DicomUtilities.getPatientAxes(dicomImage.this);
            // Without header orientation, the row and column directions default to patient X and
            // Y, and the normal is their cross product, (0, 0, 1).
            if (patientAxes == null) {
                patientAxes = new PatientAxes();
                patientAxes.setXAxe(new PatientPosition3D(1, 0, 0));
                patientAxes.setYAxe(new PatientPosition3D(0, 1, 0));
                patientAxes.setZAxe(
                        (patientAxes.getXAxe()).crossProduct(patientAxes.getYAxe()));
            }
            float[] position = getImagePosition();
            if (position == null) {
                // This is worse but still better than nothing, apply to
                // incorrect DICOM files missing imagePostition
                if (getDicomHeader().findATLV(2097202) == null) {
                    // A zero position tag is added only long enough to read a position through
                    // getImagePosition, and it is removed in finally, so the header ends as it was
                    // even if the read throws.
                    try {
                        dicomTLV dTLV = new dicomTLV();
                        dTLV.createFromString(2097202, "0.0\\0.0\\0.0");
                        getDicomHeader().addATLV(dTLV);
                        position = getImagePosition();
                    } finally {
                        getDicomHeader().removeTLV(2097202);
                    }
                }
            }
            // Reached when a position tag exists but yields no position, or when the fallback read
            // also failed; without an origin the axes cannot be built.
            if (position == null) {
                throw new IllegalStateException("No image position in the dicom image");
            }
            patientAxes.setOrigin(new PatientPosition3D(position[0], position[1], position[2]));
            PixelSpacingModel pixelSpacingModel = computePixelSpacing();
            // Scaling by spacing makes one voxel step move one pixel spacing in patient space; a
            // spacing of 0.5 turns direction (1, 0, 0) into (0.5, 0, 0).
            patientAxes.setXAxe(patientAxes.getXAxe().multiply(pixelSpacingModel.getX()));
            patientAxes.setYAxe(patientAxes.getYAxe().multiply(pixelSpacingModel.getY()));
            // Z is scaled only when the study supplies a gap; otherwise the normal keeps unit
            // length.
            if (dicomImage.this.getDicomStudy() != null) {
                Float pixelSpacingZ = dicomImage.this.getDicomStudy().getGapBetweenSlices();
                if (pixelSpacingZ != null) {
                    patientAxes.setZAxe(patientAxes.getZAxe().multiply(pixelSpacingZ));
                }
            }
            // The snapshot is taken after the fallback tag was removed, so in that case position
            // is stored as null, and it matches later null reads in isCacheValid.
            orientation = getImageOrientation();
            this.position = getImagePosition();
            this.patientAxes = patientAxes;
            pixelSpacingX = (float) pixelSpacingModel.getX();
            pixelSpacingY = (float) pixelSpacingModel.getY();
            physicalUnitX = pixelSpacingModel.getPhysicalUnitX();
            physicalUnitY = pixelSpacingModel.getPhysicalUnitY();
        }

        public PatientAxes getPatientAxes() {
            if (!isCacheValid()) {
                computeAxes();
            }
            return patientAxes;
        }

        /**
         * Exact comparisons of spacing, units, orientation and position against the snapshot; any
         * difference, or a missing cache, makes getPatientAxes call computeAxes. Two nulls count
         * as equal for orientation and position.
         */
        private boolean isCacheValid() {
            if (patientAxes == null) {
                return false;
            }
            PixelSpacingModel pixelSpacingModel = computePixelSpacing();
            if (pixelSpacingModel.getX() != pixelSpacingX) {
                return false;
            }
            if (pixelSpacingModel.getY() != pixelSpacingY) {
                return false;
            }
            if (!StringUtils.equals(pixelSpacingModel.getPhysicalUnitX(), this.physicalUnitX)) {
                return false;
            }
            if (!StringUtils.equals(pixelSpacingModel.getPhysicalUnitY(), this.physicalUnitY)) {
                return false;
            }
            float[] currentOrientation = getImageOrientation();
            if ((currentOrientation == null && orientation == null) || ArrayUtilities.equals(currentOrientation, orientation)) {
                float[] currentImagePosition = getImagePosition();
                return (currentImagePosition == null && position == null) || ArrayUtilities.equals(currentImagePosition, position);
            }
            return false;
        }

        /**
         * Uses the module set by setUSRegionCalibrationModule when it defines spacing, and the
         * image spacing otherwise; see buildPixelSpacingModel.
         */
        private PixelSpacingModel computePixelSpacing() {
            return dicomImage.buildPixelSpacingModel(dicomImage.this, this.rcm);
        }

        public float getPixelSpacingX() {
            return pixelSpacingX;
        }

        public float getPixelSpacingY() {
            return pixelSpacingY;
        }

        /**
         * Changing the module does not clear the cache; isCacheValid notices only if the resulting
         * spacing or units differ.
         */
        public void setUSRegionCalibrationModule(USRegionCalibrationModule rcm) {
            this.rcm = rcm;
        }
    };

    /**
     * The two-argument form builds an 8-bit image.
     */
    public dicomImage(int w, int h) {
        this(w, h, 8);
    }

    /**
     * Full reset including post-processing.
     */
    public synchronized void forceInitializeParam() {
        forceInitializeParam(true);
    }

    /**
     * Function forceInitializeParam.
     */
    public synchronized void forceInitializeParam(boolean postpro) {
        // Reset the zoom of the Image slice and, if requested, the
        // post-processings
        resetZoom();
        // When postpro is false, the inversion and manual flips or rotations in slicepar survive
        // the reset.
        if (postpro) {
            restorePostProcessing();
        }

        // getCLUTInfo recomputes luminance and contrast from the header before they are copied
        // into slicepar, so these steps must stay in this order.
        getCLUTInfo(); // 16 bits support
        slicepar.setLuminance(luminance);
        slicepar.setContraste(contrast);
    }

    public void resetZoom() {
        slicepar.resetZoom();
    }

    /**
     * Function initializeParam
     */
    synchronized void initializeParam() {
        // A zoom of 0 marks a slicepar that was never initialized; an initialized one is left
        // alone, unlike with forceInitializeParam.
        if (slicepar.getZoomInside() == 0) {
            forceInitializeParam();
        }
    }

    /**
     * A constructor to give dimensions
     */
    public dicomImage(int w, int h, int d) {
        // 16-bit images start with a 500-wide window centered at 250; other depths start at 0
        // until getWidthCenter or betterContrast sets them.
        if (d == 16) {
            // default luminance and contrast for 16 bits images
            luminance = 500;
            contrast = 250;
        }
        myPixels = PixelRaster.createImagePixels(w, h, d);
        // Layers are bound to this instance, so each image has its own list.
        myImageLayers = new ImageLayerList(this);
    }

    /**
     * Initializes the parameters and updates the dimensions from the Dicom
     * header
     */
    public void fix() {
        // initializeParam may read the header through getCLUTInfo; setDim then derives the final
        // size and spacing from the header.
        initializeParam();
        setDim();
    }

    /**
     * Method overidden to provide data dependant informations
     */
    @Override
    public String toString() {
        // State 1 leaves out min and max; any other state reports them, and pseudo images in state
        // 2 show the fixed 255 and 0 from getMax and getMin.
        String d = " (" + (myPixels != null
                ? myPixels.getWidth() + "x" + myPixels.getHeight() + "x" + myPixels.getDepth() + "bpp), "
                + (this.getState() == 1 ? "" : "max=" + getMax() + ", min=" + getMin())
                : "No image defined")
                + " " + super.toString();

        // Reports the array length of the last resolution buffer; other object types are reported
        // as a null last resolution.
        if (this.lastResolution != null) {
            if (lastResolution instanceof byte[]) {
                d += " " + ((byte[]) lastResolution).length;
            } else if (lastResolution instanceof short[]) {
                d += " " + ((short[]) lastResolution).length;
            } else if (lastResolution instanceof int[]) {
                d += " " + ((int[]) lastResolution).length;
            } else {
                d += " null last resolution";
            }
        }

        return d;
    }

    /**
     * Function downsample.
     */
    public void downsample(int fact) {
        // 24-bit images are returned unchanged; other depths are rescaled by 2 on both axes
        // through PixelRaster.rescale, whatever fact was passed.
        if (this.getDepth() == 24) {
            return; // method not implemented for 24 bits image
        }
        // Currently downsample factor is always 2 irrespective s actual
        // downsample factor of the image
        fact = 2;

        myPixels.rescale(fact, fact);
    }

    /**
     * Function invertColorPixels.
     */
    public void invertColorPixels() {
        // Mirrors every pixel within [min, max] with v -> max - v + min, then mirrors the window
        // center and padding threshold in the same way, so the displayed range still covers the
        // same pixels.
        if (this.getDepth() == 24) {
            return; // method not implemented for 24 bits image
        }

        int width = myPixels.getWidth(), height = myPixels.getHeight();

        // Read once before the loop so every pixel uses the same bounds; for min 0 and max 4095, a
        // pixel of 100 becomes 3995.
        int max = getMax();
        int min = getMin();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                myPixels.setPixel(x, y, max - myPixels.getPixel(x, y) + min);

            }
        }

        // norm is the distance between the contrast and the CB center offset, and the new offset
        // keeps that distance after the contrast is mirrored. Contrast 1000 with offset 900 in a
        // 0..4095 image gives contrast 3095 and offset 2995.
        int contrastOr = slicepar.getContraste();
        int norm = contrastOr - getParamOffsets().getCbCenter();

        // inverting contrast also
        int contrastNew = max - contrastOr + min;
        slicepar.setContraste(contrastNew);

        getParamOffsets().setCbCenter(contrastNew - norm);

        // inverting pixel padding value if native dicom header has been stored
        // for preview call setDicomHeader() before inverting
        int padding = this.getPixelPaddingTreshold();
        // A negative threshold means no padding, so it is left as is.
        if (padding >= 0) {
            padding = max - padding + min;
            pixelPaddingTreshold = padding;
        }

    }

    /**
     * Function getColorModel.
     */
    public ColorModel getColorModel() {
        return myPixels.getColorModel();
    }

    /**
     * Set new ColorModel
     */
    public void setColorModel(final ColorModel cm) {
        myPixels.setColorModel(cm);
    }

    /**
     * Function getShift.
     */
    public int getShift() {
        // Header intercept truncated to an int; color rasters always get 0, and an empty value
        // also gives 0. An intercept of -1024.7 returns -1024.
        String val = dh.getTLV(2625618).getValueAsString();
        if (!"".equals(val)) {
            if (getPixelRaster() == null || !getPixelRaster().isColor()) {
                try {
                    return (new Float(val)).intValue();
                } catch (Throwable t) {
                    return 1;
                }
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Function getSlope.
     */
    public float getSlope() {
        // Rescale slope from the header; color rasters, an empty value and an unparsable value all
        // fall back to 1.
        String val = dh.getTLV(2625619).getValueAsString().trim();
        if (!"".equals(val)) {
            if (getPixelRaster() == null || !getPixelRaster().isColor()) {
                try {
                    return Float.parseFloat(val);
                } catch (Throwable e) {
                    LOGGER.warn("Could not parse slope value {}, using 1 ", val);
                }
            }
        }
        return 1;
    }

    /**
     * Set the real Dimension/resolution size of the current slices (size after
     * all resizing of each images)
     */
    public void setDim() {
        // Without a raster nothing changes; without a header the raster size becomes the final
        // size, both ratios become 1 and the spacing is marked as not in millimeters.
        if (this.myPixels == null) {
            return;
        }

        if (this.dh == null) {
            this.finalWidth = myPixels.getWidth();
            this.finalHeight = myPixels.getHeight();
            factorXfullImageCurrentImageSizes = 1;
            factorYfullImageCurrentImageSizes = 1;
            this.isInMillimeters = false;
            return;
        }

        // Header width and height are read as shorts and passed to setFinalDimension, which also
        // reads the pixel spacing.
        short w = dh.getTLV(2621457).getShort();
        short h = dh.getTLV(2621456).getShort();
        this.setFinalDimension(w, h);
        if (!this.pixelSpacingAvailable) {
            this.isInMillimeters = false;
        }
    }

    /**
     * Stores the header size and derives its ratio to the raster size; a 2000-pixel-wide header
     * with a 500-pixel raster gives an X ratio of 4.0. Needs a raster and a header, since
     * initPixelSpacing reads dh.
     */
    public void setFinalDimension(short w, short h) {
        this.finalWidth = w;
        this.finalHeight = h;

        // Warning, the Picture can be falsed deformed by the different rescaled
        // (ex, doubled in x and tripled in Y" ?
        this.factorXfullImageCurrentImageSizes = (float) (this.finalWidth) / myPixels.getWidth();
        this.factorYfullImageCurrentImageSizes = (float) (this.finalHeight) / myPixels.getHeight();

        initPixelSpacing();
    }

    /**
     * Header spacing takes priority; without it, availability depends on every US region module
     * defining spacing, and with neither source the availability flag keeps its earlier value.
     * isInMillimeters is true only for header spacing.
     */
    public void initPixelSpacing() {
        Point2D.Float pixelSpacing = dh.getPixelSpacing(this.number);

        List<USRegionCalibrationModule> usRegionCalibrationModules = this.getUSRegionCalibrationModules();
        if (pixelSpacing != null) {
            this.pixelSpacingAvailable = true;
            this.pixelSpacingX = pixelSpacing.x;
            this.pixelSpacingY = pixelSpacing.y;
        } else if (!usRegionCalibrationModules.isEmpty()) {
            this.pixelSpacingAvailable = usRegionCalibrationModules.stream().allMatch(usRegionCalibrationModule -> usRegionCalibrationModule.isPixelSpacingDefined());
        }
        this.isInMillimeters = pixelSpacing != null;
    }

    /**
     * Returns the parameters of the actual image.
     *
     * @return param
     */
    public sliceParam getSliceParam() {
        return slicepar;
    }

    /**
     * Sets the paramaters to the image slice.
     *
     * @param s
     */
    public void setSliceParam(sliceParam s) {
        slicepar = s;
    }

    /**
     * Function finish.
     */
    @Override
    public void finish() {
        // Releases the raster and slice parameters; afterwards, methods that read slicepar or
        // myPixels, such as getCBWidth, cannot be used.
        setPixelRaster(null);
        slicepar = null;
        myImageLayers.finish();
    }

    /**
     * Physical window width: luminance times slope.
     */
    public float getCBWidth() {
        return brightnessToWidth(slicepar.getLuminance());
    }

    /**
     * Physical window center; with slope 2 and shift -1024, a contrast of 600 gives 176.
     */
    public float getCBCenter() {
        return contrastToCenter(slicepar.getContraste());
    }

    public float brightnessToWidth(float lum) {
        return lum * getSlope();
    }

    public float contrastToCenter(float contr) {
        return contr * getSlope() + getShift();
    }

    /**
     * widthToBrightness and centerToContrast invert the two conversions above;
     * centerToContrast(176) with slope 2 and shift -1024 returns 600.
     */
    public float widthToBrightness(float width) {
        return width / getSlope();

    }

    public float centerToContrast(float center) {
        return (center - getShift()) / getSlope();
    }

    /**
     * Center and width are physical values; the result holds contrast and luminance in stored
     * units.
     */
    public ContrasteAndLuminance toContrasteAndLuminance(float center, float width) {
        return new ContrasteAndLuminance(centerToContrast(center), widthToBrightness(width));
    }

    /**
     * Get Width and Center value
     */
    // WARNING: Function initialize param is currently not called by default for
    // shortChannel
    // Therefore LUMINANCE and CONTRAST is not calculated by default for
    // shortChannel
    protected void getCLUTInfo() {
        // Fills luminance and contrast from the header, then lets a VOI LUT override them and
        // installs a 16-bit palette color model when the header has one. Video headers are
        // skipped, and any failure is only logged.
        if (DicomUtilities.isVideoHeader(dh)) {
            return;
        }
        try {
            getWidthCenter();
            VoiLut lut = dicomFileManager.extractVOILutColorModel16bits(this.getDicomHeader());
            if (lut != null) {
                myPixels.setVoiLut(lut);
                // The LUT's own initial window replaces the one getWidthCenter chose.
                CBPreset.CBCenterWidth preset = lut.getInitialCenterAndWidth();
                this.luminance = (short) preset.getCbWidth();
                this.contrast = (short) preset.getCbCenter();
            }
            // palette color model for 16 bits images
            if ((this.getPixelRaster() != null) && (this.getPixelRaster().getBitsPerPixel() == 16)) {
                // A palette found for a 16-bit raster switches the raster to color mode.
                ColorModel cm = dicomFileManager.extractPaletteColorModel(this.getDicomHeader(), 16);

                if (cm != null) {
                    this.getPixelRaster().setColorModel(cm);
                    this.getPixelRaster().setColor(true);
                }
            }

        } catch (Throwable e) {
            LOGGER.error("Impossible to initialize CLUT", e);
        }

    }

    /**
     * Picks the display window: the first header preset, or else a full-range window from min and
     * max, converted to stored units and clamped to the range luminance allows. Returns {contrast,
     * luminance} as shorts, or null after an exception, in which case the full-range fallback at
     * the end sets the fields.
     */
    public short[] getWidthCenter() { //NOSONAR
        try {
            if (dh != null) {
                CBPreset.CBCenterWidth cb = getCBPresetFromHeader(null);
                // No header preset, or a non-positive width: the whole stored range is used,
                // converted to physical units so that the shared conversion below turns it back.
                if (cb == null || cb.getCbWidth() <= 0.0F) {
                    // fall on Width = max - min and center = (max + min) / 2
                    float lum = brightnessToWidth(getMax() - getMin() + 1);
                    float cont = contrastToCenter((getMax() + getMin()) / 2);
                    cb = new CBPreset.CBCenterWidth(lum, cont);
                }
                if (cb != null && cb.getCbWidth() > 0.0F) {
                    float lum = widthToBrightness(cb.getCbWidth());
                    float contr = centerToContrast(cb.getCbCenter());

                    // The clamp depends on bits stored: 16 or more allows the int range, while
                    // fewer caps luminance at 32767 and casts both values to short.
                    Integer bitsStored = (Integer) dh.getTlvValue(2621697);
                    if (bitsStored != null && bitsStored >= 16) {
                        // can go higher to 65535...but some code uses
                        // luminance, which is a signed int for now
                        // prevent from overflowing to negative values
                        if (lum > 2147483647) {
                            luminance = 2147483647;
                        } else {
                            luminance = (int) lum;
                        }
                        contrast = (int) contr;
                    } else {
                        if (lum > 32767) {
                            luminance = 32767;
                        } else {
                            luminance = (short) lum;
                        }
                        contrast = (short) contr;
                    }
                    // For 16-bit NM images, a window whose lower edge (center - width / 2) lies
                    // below 0 is narrowed and moved up so the edge lands at 0. Contrast 100 with
                    // luminance 300 gives an edge of -50, so contrast becomes 125 and luminance
                    // 250.
                    if (this.getDepth() == 16) {
                        String mod = (String) this.getDicomHeader().getTlvValue(524384);
                        if ("NM".equals(mod)) {
                            float smaller = (contrast - (luminance / 2.0f));
                            if (smaller < 0) {
                                contrast -= smaller / 2;
                                luminance += smaller;
                            }
                        }
                    }

                    return new short[] {(short) this.contrast, (short) this.luminance};
                }
            }
        } catch (Exception | Error e) {
            LOGGER.error("Failed to get Width and Center", e);
        }

        // fall on Width = max - min and center = (max + min) / 2
        this.luminance = (short) (getMax() - getMin() + 1);
        // Full-range fallback: for min 0 and max 4095 the width is 4096, and the center rounds
        // 2047.5 up to 2048.
        this.contrast = (short) Math.round(((float) getMax() + getMin()) / 2);
        return null;
    }

    /**
     * Only named header windows become study presets; unnamed ones are skipped.
     */
    public List<CBPreset.StudyCBPreset> getCBPresetsFromHeader() {
        List<CBPreset.StudyCBPreset> presetsStudy = new Vector<>();

        List<colorInfo> presetsImage = getColorInfoPresetsFromHeader();
        for (colorInfo info : presetsImage) {
            if (!info.getName().isEmpty()) {
                presetsStudy.add(new CBPreset.StudyCBPreset(info.getName()));
            }
        }

        return presetsStudy;
    }

    /**
     * Parses the header's window widths, centers and explanation names into colorInfo entries,
     * pairing them by position. Missing widths or centers are looked up in the first item of the
     * shared sequence's nested LUT sequence, then in this frame's item of the per-frame sequence.
     * A parse failure skips one entry; any other failure returns what was collected so far.
     */
    private List<colorInfo> getColorInfoPresetsFromHeader() {
        List<colorInfo> results = new Vector<>();

        try {
            String dicomPresets = dh.getTLVString(2625621);
            String widths = dh.getTLVString(2625617);
            String centers = dh.getTLVString(2625616);

            if (widths.isEmpty() || centers.isEmpty()) {
                dicomTLV shared = dh.findATLV(1375769129);
                if (shared != null && shared.getRelatedTLV() != null && !shared.getRelatedTLV().isEmpty()) {
                    List<dicomTLV> sharedItems = shared.getRelatedTLV().get(0);
                    dicomTLV lut = dicomHeader.findTLVInVector(2658610, (Vector) sharedItems);
                    if (lut != null && lut.getRelatedTLV() != null && !lut.getRelatedTLV().isEmpty()) {
                        List<dicomTLV> lutItems = lut.getRelatedTLV().get(0);
                        dicomTLV widthTlv = dicomHeader.findTLVInVector(2625617, (Vector) lutItems);
                        dicomTLV centerTlv = dicomHeader.findTLVInVector(2625616, (Vector) lutItems);
                        if (widthTlv != null && centerTlv != null && !widthTlv.getString().isEmpty() && !centerTlv.getString().isEmpty()) {
                            widths = widthTlv.getString();
                            centers = centerTlv.getString();
                        }
                    }
                }
            }

            // Values are backslash-separated; names are optional, so a missing name leaves the
            // entry with an empty name.
            StringTokenizer stPresets = new StringTokenizer(dicomPresets, "\\");
            StringTokenizer stWidths = new StringTokenizer(widths, "\\");
            StringTokenizer stCenters = new StringTokenizer(centers, "\\");
            String manufacturer = dh.getTLVString(524400);
            String softwareVersion = dh.getTLVString(1576992);
            String photometric = dh.getTLVString(2621444);
            // Iteration follows the widths; a width without a matching center throws inside the
            // try, and only that entry is skipped.
            while (stWidths.hasMoreElements()) {
                try {
                    String name = "";
                    if (stPresets.hasMoreElements()) {
                        name = stPresets.nextToken();
                    }
                    float width = Float.parseFloat(stWidths.nextToken());
                    float center = Float.parseFloat(stCenters.nextToken());

                    // some older software versions stored RGB presets with a width of 127
                    // instead of 255: set it back to 255
                    if (manufacturer != null && manufacturer.toLowerCase().startsWith("lorratec")
                            && softwareVersion != null && softwareVersion.toLowerCase().startsWith("tmrhe")) {
                        // For headers matching the manufacturer and software prefixes above, the
                        // release is the text between the first and second dots and the version is
                        // the text after the second, the first dot being at index 5 or later.
                        // Parts 3 and 90 give release 3 and version 90.0, which meets the check
                        // below.
                        int i = softwareVersion.indexOf(".");
                        int release = -1;
                        double version = -1;
                        if (i >= 5) {
                            int j = softwareVersion.indexOf(".", i + 1);
                            if (j > i) {
                                try {
                                    release = Integer.parseInt(softwareVersion.substring(i + 1, j));
                                    version = Double.parseDouble(softwareVersion.substring(j + 1));
                                } catch (Throwable e) {
                                    // ignore
                                }
                            }
                        }
                        // Only release 3 or later with version at most 91.0, RGB photometric
                        // interpretation and a 127/127 window get the width raised to 255.
                        if (release >= 3 && version <= 91.0) {
                            if (photometric != null && "RGB".equalsIgnoreCase(photometric)) {
                                if (width == 127 && center == 127) {
                                    width = 255;
                                }
                            }
                        }
                    }

                    // For 32-bit RGB color rasters, a window outside 0..255 is replaced by width
                    // 255 and center 127.
                    if (getPixelRaster() != null && getPixelRaster().isColor() && (width < 0 || width > 255 || center < 0 || center > 255)) {
                        if (getPixelRaster().getBitsPerPixel() == 32 && photometric != null && "RGB".equalsIgnoreCase(photometric)) {
                            width = 255;
                            center = 127;
                        }
                    }

                    colorInfo color = new colorInfo(center, width, name);
                    results.add(color);
                } catch (Throwable e) {
                    LOGGER.warn("Failed to get color info presets from header", e);
                }
            }

            // fall back to the per-frame functional group sequence elements
            if (widths.isEmpty() || centers.isEmpty()) {
                // The per-frame lookup runs only when widths or centers are still empty after the
                // shared lookup; getNumber selects the frame's item, and names, widths and centers
                // must all be present.
                dicomTLV perFrame = dh.findATLV(1375769136);
                if (perFrame != null && perFrame.getRelatedTLV() != null && perFrame.getRelatedTLV().size() > this.getNumber()) {
                    dicomTLV voiLutSeq = dicomHeader.findTLVInVector(2658610, perFrame.getRelatedTLV().get(this.getNumber()));
                    if (voiLutSeq != null && voiLutSeq.getRelatedTLV() != null && !voiLutSeq.getRelatedTLV().isEmpty()) {
                        Vector voiLut = voiLutSeq.getRelatedTLV().get(0);
                        dicomTLV explanation = dicomHeader.findTLVInVector(2625621, voiLut);
                        dicomTLV width = dicomHeader.findTLVInVector(2625617, voiLut);
                        dicomTLV center = dicomHeader.findTLVInVector(2625616, voiLut);
                        if (explanation != null && width != null && center != null && !explanation.getString().isEmpty() && !width.getString().isEmpty() && !center.getString().isEmpty()) {
                            // split takes a regular expression, so the four backslashes match one
                            // literal backslash; entries are paired by index over the names list.
                            List<String> names = Arrays.asList(explanation.getString().split("\\\\"));
                            List<String> brightnesses = Arrays.asList(width.getString().split("\\\\"));
                            List<String> contrasts = Arrays.asList(center.getString().split("\\\\"));
                            for (int i = 0; i < names.size(); i++) {
                                colorInfo color = new colorInfo(Float.parseFloat(contrasts.get(i)), Float.parseFloat(brightnesses.get(i)), names.get(i));
                                results.add(color);
                            }
                        }
                    }
                }

            }

        } catch (Throwable e) {
            LOGGER.warn("Failed to get color info presets from header", e);
        }

        return results;
    }

    /**
     * With a name, its comma-separated alternatives are tried in order, and the first that matches
     * a preset name, ignoring case and surrounding spaces, wins. Without a name, the first header
     * preset is used. With no name and no presets, or with no match, the result is null.
     */
    public CBPreset.CBCenterWidth getCBPresetFromHeader(String name) {
        List<colorInfo> presets = getColorInfoPresetsFromHeader();
        CBPreset.CBCenterWidth result = null;
        if (name != null || presets.isEmpty()) {
            List<String> presetNames = new ArrayList<>();
            if (name != null) {
                presetNames = Arrays.asList(name.split(","));
            }
            for (String presetName : presetNames) {
                for (colorInfo ci : presets) {
                    if (ci.getName().trim().equalsIgnoreCase(presetName.trim())) {
                        result = new CBPreset.CBCenterWidth(ci.cbWidth, ci.cbCenter);
                        break;
                    }
                }
                if (result != null) {
                    break;
                }
            }
        } else {
            result = presets.get(0).getCenterWidth(this);
        }
        // For color, width and center are color related
        if (result != null && getPixelRaster() != null && getPixelRaster().isColor()) {
            // 32-bit color windows are capped at 255 for both width and center.
            if (getPixelRaster().getBitsPerPixel() == 32) {
                result = new CBPreset.CBCenterWidth(Math.min(255, result.getCbWidth()), Math.min(255, result.getCbCenter()));
            }
        }
        return result;
    }

    /**
     * Pseudo images in state 2 and images without a raster report 255 here and 0 from getMin;
     * otherwise the raster computes the value with the header passed in.
     */
    public int getMax() {
        if ((myPixels != null) && (getState() != 2)) {
            return myPixels.getMaximumPixelValue(getDicomHeader());
        }
        return 255;
    }

    public int getMin() {
        if ((myPixels != null) && (getState() != 2)) {
            return myPixels.getMinimumPixelValue(getDicomHeader());
        }
        return 0;
    }

    /**
     * Return the byte pixel array if the dicomImage was created with a depth of
     * 8 bits per pixel
     */
    public byte[] getPixelsByte() {
        // Returns null unless the raster stores 8 bits per pixel; getPixelsShort and getPixelsInt
        // likewise check the depth and return null on a mismatch.
        if (myPixels.getBitsPerPixel() == 8) {
            return (byte[]) myPixels.getArrayOfPixels();
        }
        return null;
    }

    /**
     * Return the short pixel array if the dicomImage was created with a depth
     * of 16 bits per pixel
     */
    public short[] getPixelsShort() {
        if (myPixels.getDepth() == 16) {
            return (short[]) myPixels.getArrayOfPixels();
        }
        return null;
    }

    /**
     * Return the int pixel array if the dicomImage was created with a depth of
     * 24 or 32 bits per pixel
     */
    public int[] getPixelsInt() {
        if (myPixels.getDepth() == 32 || myPixels.getDepth() == 24) {
            return (int[]) myPixels.getArrayOfPixels();
        }
        return null;
    }

    /**
     * Function getXratioFullImageCurrentImage.
     */
    public float getXratioFullImageCurrentImage() {
        return factorXfullImageCurrentImageSizes;
    }

    /**
     * Function getYratioFullImageCurrentImage.
     */
    public float getYratioFullImageCurrentImage() {
        return factorYfullImageCurrentImageSizes;
    }

    public boolean isDicomColor() {
        // TODO: refactor this, photometric interpretation seem to be
        // available via PhotometricInterpretation class
        boolean isMonochromePicture = true;
        // An empty photometric interpretation counts as monochrome; any non-empty value not
        // starting with MONOCHROME, such as RGB, counts as color.
        dicomTLV t = dh.getTLV(2621444);
        if (t.getLength() != 0) {
            String value = t.getString().trim();
            if (!value.startsWith("MONOCHROME")) {
                isMonochromePicture = false;
            }
        }
        return !isMonochromePicture;
    }

    void restorePostProcessing() {
        // Clears the inversion and the manual flip/rotation list; the original flip and rotation
        // flags are kept.
        getSliceParam().setColorInverted(false);
        getSliceParam().setManualPostProcessings(new ArrayList<>());
    }

    public float getMultiresState() {
        // Fraction of resolutions loaded, (current + 1) / (count + 1); with 3 levels and level 2
        // loaded it is 0.75, and it reaches 1 when current equals the count.
        if (numberOfResolutions < 1) {
            return 0;
        }
        return ((float) currentResolution + 1) / (numberOfResolutions + 1);
    }

    /**
     * Function setNumberOfResolutions.
     */
    public void setNumberOfResolutions(int nb) {
        this.numberOfResolutions = nb;
    }

    /**
     * Function getNumberOfResolutions.
     */
    public int getNumberOfResolutions() {
        return numberOfResolutions;
    }

    /**
     * Function setCurrentResolution.
     */
    public void setCurrentResolution(int res) {
        this.currentResolution = res;
    }

    /**
     * Function getCurrentResolution.
     */
    public int getCurrentResolution() {
        return currentResolution;
    }

    /**
     * Function betterContrast
     */
    public void betterContrast() {
        // Without limits or area: limits come from properties and the histogram covers the whole
        // image.
        betterContrast(-1, -1, null);
    }

    /**
     * Function betterContrast
     */
    public void betterContrast(Rectangle area) {
        betterContrast(-1, -1, area);
    }

    /**
     * @see #betterContrast()
     */
    public void betterContrast(int limitDown, int limitUp, Rectangle area) {
        // Sets the window to span the stored values between two histogram cut points; limitDown
        // and limitUp are per-mill shares of pixels dropped at the low and high end, -1 meaning
        // read them from properties.
        if (this.myPixels.getDepth() == 24) {
            return; // method not implemented for 24 bits image
        }
        int min = this.getMin();
        int max = this.getMax();

        // For images other than MONOCHROME1, values at or below the padding threshold are excluded
        // from the range; for MONOCHROME1 the threshold becomes the upper bound.
        if (pixelPaddingTreshold >= 0) {
            if (!isMonochrome1()) {
                min = pixelPaddingTreshold + 1;
            } else {
                max = pixelPaddingTreshold;
            }
        }
        int start = -1, end = -1;
        // A missing or unparsable property falls back to limit 0 and an end of max + 1; with limit
        // 0 the search below still runs and takes the first non-empty bin, keeping max + 1 only
        // when it finds none.
        if (limitUp == -1) {
            // limit up value in per mill
            try {
                limitUp = Integer.valueOf(thisLorratecApplication.getProperties("autoContrastUp"));
            } catch (Throwable e) {
                limitUp = 0;
                end = max + 1;
            }
        }
        // Same fallback for the low limit, with start defaulting to min.
        if (limitDown == -1) {
            try {
                // limit down value in per mill
                limitDown = Integer.valueOf(thisLorratecApplication.getProperties("autoContrastDown"));
            } catch (Throwable e) {
                limitDown = 0;
                start = min;
            }
        }

        if (limitDown >= 0 || limitUp >= 0) {
            // We got the Histogram of the images
            int histoMin = this.getMin();
            // Bins span getMin to getMax, not the padding-trimmed range, so indexes are offset by
            // histoMin.
            int[] histogr = new int[this.getMax() + 1 - histoMin];

            // reset
            for (int i = 0; i < histogr.length; i++) {
                histogr[i] = 0;
            }

            // The histogram needs bits stored; without it the window is left unchanged.
            if (dh.getTlvValue(2621697) == null) {
                LOGGER.error("Could not find a better contrast: DICOM header bit stored not present");
                return;
            }
            int nbBits = (Integer) dh.getTlvValue(2621697);
            long total = getPixelRaster().getHistogram(area, histogr, nbBits, getMin());
            long count;
            // Walks up from min until the cumulative count exceeds limitDown per mill of the
            // total; with 100000 pixels and limitDown 5, it stops at the first value where more
            // than 500 pixels have been counted.
            if (limitDown >= 0) {
                count = 0;
                for (int i = min; i < max; i++) {
                    count += histogr[i - histoMin];
                    if (1000 * count > limitDown * total) {
                        start = i;
                        break;
                    }
                }
            }

            // Same walk downward from max - 1 for the upper cut.
            if (limitUp >= 0) {
                count = 0;
                for (int i = max - 1; i >= min; i--) {
                    count += histogr[i - histoMin];
                    if (1000 * count > limitUp * total) {
                        end = i;
                        break;
                    }
                }
            }
        }
        // Width is end - start and center their integer midpoint; start 100 and end 3000 give 2900
        // and 1550. Both go into the fields and into slicepar.
        this.luminance = end - start;
        this.contrast = (end + start) / 2;
        slicepar.setContraste(contrast);
        slicepar.setLuminance(luminance);
    }

    @Override
    public int getWidth() {
        // Note the getWidth methods is also used to calculate
        // the width of the whole document for scrolling like in
        // dicomstudyPanel (getWidth)
        // Thus, make sure you want that before using data.getWidth, data can be
        // zoomed
        // and its zoom width can be different that the initial width of the
        // document
        if (myPixels != null) {
            return myPixels.getWidth();
        }
        return -1;
    }

    @Override
    public int getHeight() {
        if (myPixels != null) {
            return myPixels.getHeight();
        }
        return -1;
    }

    /**
     * Function getFinalWidth
     *
     * @return int
     */
    public int getFinalWidth() {
        return this.finalWidth;
    }

    public int getFinalHeight() {
        return this.finalHeight;
    }

    public void setLaterality(Laterality laterality) {
        this.laterality = laterality;
    }

    /**
     * Laterality after applying the original and manual post-processings to
     * {@link #getLateralityWithoutPostProcessing()}
     */
    public final Laterality getLateralityWithPostProcessing() {
        // Starts from the header laterality, applies the original horizontal flip and 180
        // rotation, then each manual step in list order, matching the transforms of
        // getImageOrientationWithPostProcessing.
        Laterality lat = getLateralityWithoutPostProcessing();
        if (slicepar.isHorizontalFlipOriginal()) {
            lat = lat.getHorizontalFlipped();
        }
        // A 180 rotation is applied as both flips.
        if (slicepar.isRotate180Original()) {
            lat = lat.getHorizontalFlipped();
            lat = lat.getVerticalFlipped();
        }
        List<PostProcessingType> postProcessings = slicepar.getManualPostProcessings();
        for (PostProcessingType type : postProcessings) {
            switch (type) {
                case FLIP_HORIZONTAL:
                    lat = lat.getHorizontalFlipped();
                    break;
                case FLIP_VERTICAL:
                    lat = lat.getVerticalFlipped();
                    break;
                case ROTATE_90:
                    lat = lat.rotateClockwise();
                    break;
                case ROTATE_270:
                    lat = lat.rotateCounterClockwise();
                    break;
                case ROTATE_180:
                    lat = lat.rotateClockwise();
                    lat = lat.rotateClockwise();
                    break;
                default: // no op
                    break;
            }

        }

        return lat;
    }

    /**
     * @return the orientation of the image with all orientation +
     * SliceParam.postProcessedTransformation Note that the
     * sliceParam.postProcessedTransformation doesn't precisely correspond to
     * the real pixels post processings
     */
    public float[] getImageOrientationWithPostProcessing() {
        // Builds a 3x3 matrix whose rows are the row direction, column direction and their cross
        // product, left-multiplies it by one matrix per flip or rotation in the same order as the
        // laterality version, and returns the first two rows as a new orientation.
        float[] tempIo = getImageOrientation();
        double[] ioX = new double[] {tempIo[0], tempIo[1], tempIo[2]};
        double[] ioY = new double[] {tempIo[3], tempIo[4], tempIo[5]};
        PatientPosition3D ppX = new PatientPosition3D(tempIo[0], tempIo[1], tempIo[2]);
        PatientPosition3D ppY = new PatientPosition3D(tempIo[3], tempIo[4], tempIo[5]);
        PatientPosition3D ppZ = ppX.crossProduct(ppY);
        Matrix io = new Matrix(new double[][] {ppX.getArray(), ppY.getArray(), ppZ.getArray()});
        if (slicepar.isHorizontalFlipOriginal()) {
            io = horizontalFlip(io);
        }
        if (slicepar.isRotate180Original()) {
            io = rotate180(io);
        }
        List<PostProcessingType> postProcessings = slicepar.getManualPostProcessings();
        for (PostProcessingType type : postProcessings) {
            switch (type) {
                case FLIP_HORIZONTAL:
                    io = horizontalFlip(io);
                    break;
                case FLIP_VERTICAL:
                    io = verticalFlip(io);
                    break;
                case ROTATE_90:
                    io = rotate90(io);
                    break;
                case ROTATE_270:
                    io = rotate270(io);
                    break;
                case ROTATE_180:
                    io = rotate180(io);
                    break;
                default: // no op
                    break;
            }

        }
        double[][] ar = io.getArrayReference();
        float[] ioWithPost = new float[] {(float) ar[0][0], (float) ar[0][1], (float) ar[0][2],
                (float) ar[1][0], (float) ar[1][1], (float) ar[1][2]};
        return ioWithPost;
    }

    protected static Matrix horizontalFlip(Matrix io) {
        // Each helper left-multiplies and so recombines rows: a horizontal flip negates the row
        // direction, a vertical flip negates the column direction.
        Matrix flip = new Matrix(new double[][] {{-1, 0, 0}, {0, 1, 0}, {0, 0, 1}});
        return flip.times(io);
    }

    protected static Matrix verticalFlip(Matrix io) {
        Matrix flip = new Matrix(new double[][] {{1, 0, 0}, {0, -1, 0}, {0, 0, 1}});
        return flip.times(io);
    }

    protected static Matrix rotate90(Matrix io) {
        // After a 90 rotation, the new row direction is minus the old column direction and the new
        // column direction is the old row direction; rotate270 uses the transposed matrix, and
        // rotate180 negates both.
        Matrix rot = new Matrix(new double[][] {{0, -1, 0}, {1, 0, 0}, {0, 0, 1}});
        return rot.times(io);
    }

    protected static Matrix rotate180(Matrix io) {
        Matrix rot = new Matrix(new double[][] {{-1, 0, 0}, {0, -1, 0}, {0, 0, 1}});
        return rot.times(io);
    }

    protected static Matrix rotate270(Matrix io) {
        Matrix rot = new Matrix(new double[][] {{0, 1, 0}, {-1, 0, 0}, {0, 0, 1}});
        return rot.times(io);
    }

    /**
     * Get laterality of data (image). Take a look at ENUM LEFT_RIGHT
     */
    public Laterality getLateralityWithoutPostProcessing() {
        // Read from the header once and cached; setLaterality can replace it.
        if (laterality == null) {
            laterality = Laterality.findLaterality(dh);
        }
        return laterality;
    }

    public Image createPreview(int maxSize) {
        try {
            // needs to be scaled
            int width = myPixels.getWidth(), height = myPixels.getHeight();
            // Scale factor in percent from the tighter side, with no cap, so small images are
            // enlarged; a 2000x1000 image with maxSize 200 gives 10% and 200x100. Any failure
            // returns null.
            float factor = (float) Math.min(100.0 * maxSize / width, 100.0 * maxSize / height);
            int fx = (int) (width * factor / 100);
            int fy = (int) (height * factor / 100);

            return ImageUtilities.createSizedImage(this, fx, fy);
        } catch (Throwable t) {
            LOGGER.error("Could not create the preview", t);
            return null;
        }
    }

    public Image createPreview(int maxWidth, int maxHeight) {
        try {
            // needs to be scaled
            int width = myPixels.getWidth(), height = myPixels.getHeight();

            // -1 leaves a side unconstrained, and each constrained side caps the factor at 1. For
            // 2000x1000 with maxWidth 500 and maxHeight -1 the factor is 0.25 and the preview is
            // 500x250.
            float factorY = Integer.MAX_VALUE;

            if (maxWidth != -1) {
                factorY = Math.min(1.0f, (float) maxWidth / width);
            }
            float factorX = Integer.MAX_VALUE;

            if (maxHeight != -1) {
                factorX = Math.min(1.0f, (float) maxHeight / height);
            }

            float scaleFactor = Math.min(factorY, factorX);

            return ImageUtilities.createSizedImage(this, (int) (width * scaleFactor), (int) (height * scaleFactor));
        } catch (Throwable t) {
            LOGGER.error("Could not create the preview", t);
            return null;
        }
    }

    @Override
    public String getCategory() {
        return "image";
    }

    @Override
    public Object getPropertyValue(int propertyDescription[], int position) throws PropertiesException {
        // The property path is consumed when position equals its length, so the image itself is
        // the value; the three codes handled here give width, height and the larger of the two,
        // and all others go to the parent class.
        if (position == propertyDescription.length) {
            return this;
        }

        switch (propertyDescription[position]) {
            case 403:
                return this.getWidth();
            case 404:
                return this.getHeight();
            case 405:
                return Math.max(this.getWidth(), this.getHeight());
            default:
                break;
        }

        return super.getPropertyValue(propertyDescription, position);
    }

    @Override
    public void endOfExport() {
    }

    @Override
    public Vector<String> export(File targetFile, ExportFormat exportFormat, Hashtable context)
            throws PublisherException, IOException {
        List<String> result = new Vector<>();
        // Only JPEG is supported at image level; DICOM and unknown formats throw
        // PublisherException.
        if (exportFormat instanceof JpegExportFormat) {
            exportAsJpeg(targetFile, (JpegExportFormat) exportFormat);
            result.add(targetFile.getAbsolutePath());
            return null;
        } else if (exportFormat instanceof DicomFileExportFormat) {
            throw new PublisherException("dicomImage.export", "Dicom export format not supported for image level");
        } else {
            throw new PublisherException("dicomImage.export",
                    "Unknown export format " + exportFormat.getClass());
        }
    }

    private boolean isAutoContrastNeeded() {
        // Auto contrast applies only when the header carries neither window tag and the study
        // modality is CR, DR or DX; a study must be set when both tags are absent, since its
        // modality is read.
        if (getDicomHeader().findATLV(2625616) != null || getDicomHeader().findATLV(2625617) != null) {
            // do not do anything if Window Center or Window Width are present in the dicom header
            return false;
        }
        // do autocontrast for CR, DR and DX modalities only
        if ("CR".equalsIgnoreCase(myDicomStudy.getModality()) || "DR".equalsIgnoreCase(myDicomStudy.getModality()) || "DX".equalsIgnoreCase(myDicomStudy.getModality())) {
            return true;
        }
        return false;
    }

    private void exportAsJpeg(File targetFile, JpegExportFormat format) throws PublisherException {
        // Writes a JPEG. MONOCHROME1 images, and images that need contrast improvement, are first
        // copied with clone, fixed on the copy and exported by a recursive call, so these fixes
        // leave this image's pixels alone.
        if (format == null) {
            throw new PublisherException("dicomImage.exportAsJpeg", "null JpegExportFormat");
        }
        if (!targetFile.getPath().toLowerCase().endsWith(".jpg")) {
            throw new PublisherException("dicomImage.exportAsJpeg", "extension for Jpeg images must be '.jpg'");
        }

        // you may want to set the modality via properties
        // to trigger autocontrast even if the measurements
        // are provided
        String propValue = thisLorratecApplication.getProperties("modalitiesWithJpegAutoContrast");
        // Improvement is requested by the format or by the study modality appearing in the
        // property's list, and is skipped for color images and for a clone already improved.
        boolean isImproveContrast = !contrastImprovedForExport && !isDicomColor() && (format.getImproveContrast() || (
                propValue != null && !propValue.isEmpty() && this.getDicomStudy() != null && this.getDicomStudy().getModality() != null && !this.getDicomStudy().getModality().isEmpty() && propValue.toLowerCase()
                        .contains(this.getDicomStudy().getModality().toLowerCase())));
        // This adjusts the window of this image, not a copy, before either branch runs.
        if (isAutoContrastNeeded()) {
            this.betterContrast();
        }
        if (!isMonochrome1() && !isImproveContrast) {
            try {
                ImageExportParam options = new ImageExportParam();
                if (format.getQuality() >= 0) {
                    options.setQuality(format.getQuality() / 100.0f);
                }

                int width = getWidth(), height = getHeight();
                int size = -1;
                // minSize enlarges when the longer side is smaller, maxSize shrinks when it is
                // larger, and an explicit size wins over both; the chosen value becomes the longer
                // side. A 3000x2000 image with maxSize 1500 exports at 1500x1000.
                if (format.getMinSize() >= 0 && format.getMinSize() > Math.max(getWidth(), getHeight())) {
                    size = format.getMinSize();
                }
                if (format.getMaxSize() >= 0 && format.getMaxSize() < Math.max(getWidth(), getHeight())) {
                    size = format.getMaxSize();
                }
                if (format.getSize() >= 0) {
                    size = format.getSize();
                }
                if (size >= 0) {
                    double resizeFactor = (double) size / Math.max(getWidth(), getHeight());
                    width = (int) (getWidth() * resizeFactor);
                    height = (int) (getHeight() * resizeFactor);
                }
                BufferedImage image = ImageUtilities.createSizedImage(this, width, height);

                try {
                    ExportOverlayDictionary overlayDictionary = format.getOverlayDictionary();
                    if (overlayDictionary != null) {
                        processExportOverlay(image, overlayDictionary);
                    }
                } catch (Throwable t) {
                    LOGGER.error("Failed to check overlays in dicomImage [" + this + "] of dicomStudy [" + this.getDicomStudy() + "]", t);
                }
                options.setFormat("JPG");
                options.setFileName(targetFile.getAbsolutePath());
                float pixelSpacingX = this.getPixelSpacingX();
                float pixelSpacingY = this.getPixelSpacingY();
                // Pixels per inch are 25.4 mm over the spacing, scaled by the resize; a 0.1 mm
                // spacing at half size gives 254 * 0.5 = 127.
                if (this.isInMillimeters && pixelSpacingX != 0 && pixelSpacingY != 0) {
                    options.setResolutionUnit(ImageExportParam.ResolutionUnit.PixelPerInch);
                    double oneInch = 2.54;
                    Dimension resolution = new Dimension();
                    // 25.4 mm per inch
                    resolution.setSize(25.4 / pixelSpacingX * width / getWidth(),
                            25.4 / pixelSpacingY * height / getHeight());
                    options.setResolution(resolution);
                }
                ImageUtilities.exportImage(image, options);
            } catch (Throwable o) {
                throw new PublisherException(o, "dicomImage.exportAsJpeg", "unsupported options" + format);
            }
        } else {
            // The clone is switched to MONOCHROME2 in both its element interpretation and its
            // header, so isMonochrome1 is false during the recursive call.
            dicomImage img = this.clone();
            if (isMonochrome1()) {
                // need to put the image to Monochrome2
                img.invertColorPixels();
                img.setElementPhotometricInterpretation(PhotometricInterpretation.MONOCHROME2);
                // we need also to modify the value in the related
                // dicom image tag
                img.getDicomHeader().addTextTLV(2621444, PhotometricInterpretation.MONOCHROME2.getValue());
            }
            // Marking the clone keeps the recursive call from improving contrast again.
            if (isImproveContrast) {
                img.betterContrast();
                img.contrastImprovedForExport = true;
            }
            try {
                // The property is cleared during the recursive call so the modality list cannot
                // request improvement again, and it is restored in finally even if the export
                // fails.
                thisLorratecApplication.setProperty("modalitiesWithJpegAutoContrast", "");
                img.exportAsJpeg(targetFile, format);
            } finally {
                thisLorratecApplication.setProperty("modalitiesWithJpegAutoContrast", propValue);
            }
        }
    }

    private void processExportOverlay(Image image, ExportOverlayDictionary overlayDictionary) {
        // Does nothing without an image, a dictionary or a matching overlay; only rectangle
        // elements are drawn, as filled rectangles sized by getAdjustedRect for the target size,
        // and other element types are ignored.
        if (image == null) {
            return;
        }
        if (overlayDictionary == null) {
            return;
        }
        ExportOverlay overlay = overlayDictionary.findOverlay(this);
        if (overlay == null) {
            return;
        }
        Graphics g = image.getGraphics();
        int width = image.getWidth(null);
        int height = image.getHeight(null);

        for (int i = 0; i < overlay.getOverlayElements().size(); i++) {
            ExportOverlayElement element = (ExportOverlayElement) overlay.getOverlayElements().elementAt(i);
            if (element instanceof ExportRectangleOverlayElement) {
                ExportRectangleOverlayElement rElement = (ExportRectangleOverlayElement) element;
                Rectangle r = rElement.getAdjustedRect(width, height);
                g.setColor(rElement.getColor());
                g.fillRect(r.x, r.y, r.width, r.height);
            }
        }
    }

    public void processExportOverlay(ExportOverlayDictionary overlayDictionary) {
        // Draws onto the raster's own image instead of a resized export image.
        this.processExportOverlay(myPixels.getImage(), overlayDictionary);
    }

    /**
     * Exports the image, resized to the given dimensions, as a JPG
     */
    public boolean createJPG(int width, int height, ImageExportParam options) {
        // Replaces any format already set in options.
        options.setFormat("JPG");
        return ImageUtilities.exportImage(ImageUtilities.createSizedImage(this, width, height), options);
    }

    @Override
    public List getSubElements() {
        // Images have no sub-elements; a new empty list is returned each time.
        return new Vector();
    }

    /**
     * Override this method particularly in document where iterator etc* needs o
     * be updated. This method is called before any loading or publishing of
     * data
     */
    @Override
    public void startOfExport() throws PublisherException {
        // Binary overlays are initialized before any export reads the layers.
        getImageLayers().initBinaryOverlays();
    }

    /**
     * Some CT scans are saved with different slope & intercept values in the
     * same scan. Here we uniformize the file. This will change all slope &
     * intercept values so that each image will be using the new values provided
     * in arguments. The slope & intercept contained in the images are ignored.
     * this works for 16Bits pixel, with modality being monochrome1/monochrome2.
     */
    public void unifySlope(float newSlope, float newShift) {
        // Rewrites stored pixels so they keep their physical value under the new slope and
        // intercept: v' = (v * oldSlope + oldShift - newShift) / newSlope, truncated to int; only
        // monochrome 16- or 32-bit rasters change. With slope 1, old shift -1024 and new shift
        // -2048, a pixel of 1000 becomes 2024 and still means -24.
        if (myPixels.getBitsPerPixel() != 16 && myPixels.getBitsPerPixel() != 32) {
            return;
        }
        // Division by 0 cannot work
        if (newSlope == 0) {
            return;
        }
        PhotometricInterpretation photo = getPhotometricInterpretation();
        if (!DicomUtilities.isMonochrome(photo)) {
            return;
        }

        // The old values must be read before the new header tags are written, since getSlope and
        // getShift read the header.
        float oldSlope = getSlope();
        float oldShift = getShift();

        if (oldSlope == newSlope && oldShift == newShift) {
            return;
        }

        int width = myPixels.getWidth(), height = myPixels.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = (int) ((myPixels.getPixel(x, y) * oldSlope + oldShift - newShift) / newSlope);
                myPixels.setPixel(x, y, value);
            }
        }

        // The header gets the new slope and intercept so getSlope and getShift match the rewritten
        // pixels.
        dicomTLV slopeTLV = new dicomTLV();
        slopeTLV.createFromString(2625619, String.valueOf(newSlope));
        dh.addATLV(slopeTLV);

        dicomTLV shiftTLV = new dicomTLV();
        shiftTLV.createFromString(2625618, String.valueOf(newShift));
        dh.addATLV(shiftTLV);
    }

    /**
     * Prints the dicomImage parts into the Graphics
     * context "g" using the print format fields and the dicomImageHeader informations
     *
     * @throws PublisherException
     */
    public void printInGraphics(final Graphics g, final Dimension dimension,
                                final int resolution, final DicomStudyPrintFormat format, final PropertiesObjects context)
            throws PublisherException {
        try {
            // Paints the image through a temporary ImageSlice into imageRect and an HTML info
            // template into infoRect, both computed from the print format; when borders are
            // requested, info, image and whole area are outlined in blue, red and green.
            PropertiesObjects imageContext = new PropertiesObjects(context);
            imageContext.put(getCategory(), this);
            // for self scoping
            imageContext.put("", this);

            final Rectangle surroundingRect = new Rectangle(dimension);

            // computes the Information Rectangle and the Image Rectangle
            final Rectangle imageRect = new Rectangle();
            final Rectangle infoRect = new Rectangle();
            computeImageAndInfoPrintPositions(dimension, resolution, format, imageRect, infoRect);

            // sets the paint parameters of the image slice
            final ImageSlice sv2 = ImageSliceFactory.getInstance().getImageSlice(null, true, false);
            sv2.setSize(imageRect.width, imageRect.height);
            sv2.specialPaintMode = true;
            sv2.setBackgroundColor(Color.black);
            sv2.getColors().setDisplayClut(false);
            sv2.setDisplayedImage(new DisplayedImage(this));

            // paints the image on the Graphics2D at the right position
            g.translate(imageRect.x, imageRect.y);
            // The translation is undone right after painting so the info and border drawing use
            // page coordinates again.
            sv2.paint(g);
            g.translate(-imageRect.x, -imageRect.y);

            // paints the HTML render info to the Graphics
            if (infoRect.width != 0) {
                // An info width of 0 means the format has no info file.
                g.translate(infoRect.x, infoRect.y);
                // sets the CLIP to the right rectangle
                g.setClip(0, 0, infoRect.width, infoRect.height);

                // paints the HTML To the Graphics2D at the right position
                Print.printHtmlTemplate(g, new Dimension(infoRect.width, infoRect.height),
                        format.getInfoFile(), imageContext, resolution);

                g.translate(-infoRect.x, -infoRect.y);
            }

            // prints the borders
            if (format.getPrintBorders()) {
                // sets the CLIP to the right rectangle
                g.setClip(surroundingRect.x, surroundingRect.y, surroundingRect.width, surroundingRect.height);

                // draws border around the objects
                if (infoRect != null) {
                    g.setColor(Color.blue);
                    g.drawRect(infoRect.x, infoRect.y, infoRect.width, infoRect.height);
                }

                g.setColor(Color.red);
                g.drawRect(imageRect.x, imageRect.y, imageRect.width, imageRect.height);

                g.setColor(Color.green);
                g.drawRect(surroundingRect.x, surroundingRect.y, surroundingRect.width, surroundingRect.height);
            }
        } catch (FileTemplateException e) {
            throw new PublisherException("DicomImage.PrintInGraphics", e);
        }
    }

    //
    // computes the Image and Information Rectangle position inside
    // the Print Graphics using the template and the image size
    //
    void computeImageAndInfoPrintPositions(final Dimension printAreaDimension,
                                           final int resolution, final DicomStudyPrintFormat format,
                                           final Rectangle imageRect, final Rectangle infoRect) {
        // Uses the raster size, which may differ from finalWidth and finalHeight.
        computeImageAndInfoPrintPositions(printAreaDimension, resolution,
                new Dimension(this.getWidth(), this.getHeight()), format, imageRect, infoRect);
    }

    private static void computeImageAndInfoPrintPositions(final Dimension printAreaDimension,
                                                          final int resolution, final Dimension imageDimension,
                                                          final DicomStudyPrintFormat format, final Rectangle imageRect, final Rectangle infoRect) {
        // Fits the image into the print area keeping its width/height ratio, after removing the
        // info band for its position (0 top, 1 bottom, 2 left, others right). Without an info
        // file, a 2000x1000 image on a 1000x800 area gets width min(1600, 1000) = 1000 and height
        // min(500, 800) = 500, centered at y = 150.
        final double imageWidthHeightFactor = (double) imageDimension.width / imageDimension.height;

        if (format.getInfoFile() == null) {
            // no info file : the IMAGE is printed
            // in a ratio-based scaled rectange in the print page
            // centered from the middle
            imageRect.width = Math.min((int) (printAreaDimension.height * imageWidthHeightFactor),
                    printAreaDimension.width);
            imageRect.height = Math.min((int) (printAreaDimension.width / imageWidthHeightFactor),
                    printAreaDimension.height);
            imageRect.x = (printAreaDimension.width - imageRect.width) / 2;
            imageRect.y = (printAreaDimension.height - imageRect.height) / 2;

            infoRect.x = 0;
            infoRect.y = 0;
            infoRect.width = 0;
            infoRect.height = 0;
        } else {
            // converts the image info to pixels in the Graphics2D Context
            final int infoWidth = (int) (Unit.mmToInch(format.getInfoWidth()) * resolution);
            // Info size is given in millimeters and converted to device pixels at the given
            // resolution; a width or height of 0 makes the band span the page in that direction.
            final int infoHeight = (int) (Unit.mmToInch(format.getInfoHeight()) * resolution);

            // initialisation Rectangle available for image
            final Rectangle imageArea = new Rectangle();
            // computes the position of the Image and Info Rectangle
            // depending in the Position information
            final int vertBorder, horizBorder;

            // 0 = top, 1 = bottom, 2 = left, other = right
            if ((format.getInfoPosition() == 0)
                    || (format.getInfoPosition() == 1)) {
                infoRect.height = infoHeight;
                infoRect.width = (infoWidth > 0) ? infoWidth : printAreaDimension.width;

                infoRect.x = (printAreaDimension.width - infoRect.width) / 2;

                // The image area is the page minus the band height; the image is centered
                // horizontally, and the vertical border is split so the band sits directly above
                // or below the image.
                imageArea.height = printAreaDimension.height - infoRect.height;
                imageArea.width = printAreaDimension.width;
                imageArea.x = 0;

                // with the new imageArea.height and width, recompute the size
                // of the new Image Rectangle
                imageRect.width = Math.min((int) (imageArea.height * imageWidthHeightFactor), imageArea.width);
                imageRect.height = Math.min((int) (imageArea.width / imageWidthHeightFactor), imageArea.height);
                // the border will be one the vertical and the other
                // the horizontal part
                vertBorder = (imageArea.height - imageRect.height) / 2;
                horizBorder = (imageArea.width - imageRect.width) / 2;

                // image is centerd just in function of the width
                imageRect.x = horizBorder;

                if (format.getInfoPosition() == 0) {
                    infoRect.y = vertBorder;
                    imageArea.y = infoRect.height;
                    imageRect.y = vertBorder + infoRect.height;
                } else {
                    infoRect.y = imageRect.height + vertBorder;
                    imageArea.y = 0;
                    imageRect.y = vertBorder;
                }
            } else { // left or right
                // The left/right case mirrors the above: the band width is removed, the image is
                // centered vertically and the band sits directly beside it.
                infoRect.width = infoWidth;
                infoRect.height = (infoHeight > 0) ? infoHeight : printAreaDimension.height;
                infoRect.y = (printAreaDimension.height - infoRect.height) / 2;

                imageArea.height = printAreaDimension.height;
                imageArea.width = printAreaDimension.width - infoRect.width;
                imageArea.y = 0;

                // with the new imageArea.height and width, recompute the size
                // of the new Image Rectangle
                imageRect.width = Math.min((int) (imageArea.height * imageWidthHeightFactor), imageArea.width);
                imageRect.height = Math.min((int) (imageArea.width / imageWidthHeightFactor), imageArea.height);

                // the border will be one the vertical and the other
                // the horizontal part
                vertBorder = (imageArea.height - imageRect.height) / 2;
                horizBorder = (imageArea.width - imageRect.width) / 2;

                // image is centered just in function of the height
                imageRect.y = vertBorder;

                if (format.getInfoPosition() == 2) {
                    infoRect.x = horizBorder;
                    imageArea.x = infoRect.width;
                    imageRect.x = horizBorder + infoRect.width;
                } else {
                    infoRect.x = horizBorder + imageRect.width;
                    imageArea.x = 0;
                    imageRect.x = horizBorder;
                }
            }
        }
    }

    /*
     * By default printInGraphics scales the image so that it fills the whole page. Using this function we can calculate what the resolution would be.
     */
    public static int computeOptimalPrintResolution(Dimension printAreaDimension, Dimension imageDimension,
                                                    DicomStudyPrintFormat format) {
        // initialisation Rectangle available for image
        Rectangle imageRect = new Rectangle();
        // Lays out at 72 dpi and returns the dpi at which one image pixel maps to one device
        // pixel; a 2000-pixel-wide image fitted to 500 points gives 2000 * 72 / 500 = 288.
        computeImageAndInfoPrintPositions(printAreaDimension, 72, imageDimension, format, imageRect,
                new Rectangle());
        return ((imageDimension.width * 72) / imageRect.width);
    }

    public String getUnit() {
        return unit;
    }

    public int getDepth() {
        if (this.myPixels != null) {
            return myPixels.getDepth();
        }
        return -1;
    }

    public dicomImage createNewDicomImageResolutionFromCurrent(dicomStudy ds, int width, int height) {
        // The new image receives this image's sliceParam object itself, since setSliceParam stores
        // the reference, so display changes on one affect the other.
        dicomImage newDi = DicomImageFactory.getInstance().getDicomImage(width, height, myPixels.getDepth());
        newDi.setDicomHeader(this.dh);
        newDi.setSliceParam(this.slicepar);
        newDi.isInMillimeters = this.isInMillimeters;
        newDi.pixelSpacingX = this.pixelSpacingX;
        newDi.pixelSpacingY = this.pixelSpacingY;
        newDi.setNumberOfResolutions(this.getNumberOfResolutions());
        // Each current overlay object is re-pointed at the new image, while the new image's own
        // list starts empty.
        if (getObjects() != null) {
            newDi.setObjects(new Vector());
            for (int i = 0; i < getObjects().size(); i++) {
                ObjectOverlay oo = getObjects().get(i);
                oo.setReference(new ObjectReferences(newDi), oo.getMultiSliceObject());
            }
        }
        copyPostProcessingTo(newDi);
        newDi.setColorModel(this.getColorModel());
        newDi.setIndexingName(this.getIndexingName());
        newDi.setDim();
        return newDi;
    }

    /**
     * Burn draw overlay objects on the dicomImage
     *
     * @param iw
     *        a ImageWindow (canvas) where the objects are currently
     *        drawn
     * @param onlyBurnObjects
     *        true = only overlay objects are burned on the
     *        dicomImage
     */
    protected void burnObjects(ImageWindow iw, boolean onlyBurnObjects) {
        // Burns into this image's own pixels.
        burnObjectsTo(this, iw, null, onlyBurnObjects);
    }

    /**
     * Burn the given objects on the dicomImage
     *
     * @param imageSlice
     *        a ImageSliceViewer (canvas) where the objects are currently
     *        drawn
     * @param objects
     *        the list of objects to be burned
     */
    public void burnObjects(ImageSliceViewer imageSlice, List<ObjectOverlay> objects) {
        burnObjectsTo(this, imageSlice, objects, true);
    }

    /**
     * Copy the current dicomImage with the burned objects
     *
     * @param imageSlice
     *        a ImageWindow (canvas) where the objects are currently
     *        drawn
     * @param objects
     *        the list of objects to be burned
     * @param onlyBurnObjects
     *        true = only overlay objects are burned on the
     *        dicomImage
     */
    public dicomImage createBurnedImage(ImageWindow imageSlice, List<ObjectOverlay> objects,
                                        boolean onlyBurnObjects) {
        // Burns into a clone, so this image's pixels stay unchanged.
        dicomImage diClone = this.clone();
        burnObjectsTo(diClone, imageSlice, objects, onlyBurnObjects);
        return diClone;
    }

    private void burnObjectsTo(dicomImage di, ImageSliceViewer isv, List<ObjectOverlay> objects,
                               boolean onlyBurnObjects) {
        // When the target is another image it must match this image's size; otherwise nothing is
        // burned.
        if (di != this) {
            if (di.getWidth() != this.getWidth() || di.getHeight() != this.getHeight()) {
                return;
            }
        }

        // max is read from this image before burning and is the value given to bright overlay
        // pixels in the second pass.
        int max = this.getMax();
        PixelRaster diPixels = di.getPixelRaster();

        List<PostProcessingType> postProcessings = di.getSliceParam().getAllPostProcessings();
        // First rendering: each raster pixel is mapped through getPostProcessedPoint to the
        // rendered image, and where the rendered pixel differs from the corner pixel at (0, 0),
        // the raster pixel is set to the sum of the corner's channels.
        BufferedImage image = ImageUtilities.getBurnedObjectsImage(this, isv, objects, onlyBurnObjects, true);
        if (image != null) {
            Raster data = image.getData();
            // compare with corner color
            int[] backgroundColorPixel = data.getPixel(0, 0, (int[]) null);
            int backgroundColor = ArrayUtilities.sum(backgroundColorPixel);

            for (int y = 0; y < this.getHeight(); y++) {
                for (int x = 0; x < this.getWidth(); x++) {
                    // filter on color pixels only
                    Point2D.Double transposedPixel = getPostProcessedPoint(new Point2D.Double(x, y), postProcessings);

                    int[] pixel = data.getPixel((int) transposedPixel.x, (int) transposedPixel.y, (int[]) null);
                    if (!ArrayUtilities.equals(pixel, backgroundColorPixel)) {
                        diPixels.setPixel(x, y, backgroundColor);
                    }
                }
            }
        }

        // Second rendering: differing pixels darker than the corner by channel sum become 0 and
        // the others become max; with a black corner every drawn pixel has a larger sum and
        // becomes max.
        image = ImageUtilities.getBurnedObjectsImage(this, isv, objects, onlyBurnObjects, false);
        if (image == null) {
            return;
        }
        Raster data = image.getData();
        // compare with corner color
        int[] backgroundColorPixel = data.getPixel(0, 0, (int[]) null);
        int backgroundColor = ArrayUtilities.sum(backgroundColorPixel);

        diPixels = di.getPixelRaster();

        for (int y = 0; y < this.getHeight(); y++) {
            for (int x = 0; x < this.getWidth(); x++) {
                // filter on color pixels only
                Point2D.Double transposedPixel = getPostProcessedPoint(new Point2D.Double(x, y), postProcessings);

                int[] pixel = data.getPixel((int) transposedPixel.x, (int) transposedPixel.y, (int[]) null);
                if (!ArrayUtilities.equals(pixel, backgroundColorPixel)) {
                    // darker than the background: black, otherwise the maximum value
                    int sum = ArrayUtilities.sum(pixel);
                    if (sum < backgroundColor) {
                        diPixels.setPixel(x, y, 0);
                    } else {
                        diPixels.setPixel(x, y, max);
                    }
                }
            }
        }

    }

    public List<ObjectOverlay> getObjects() {
        // Without a current object layer a fresh empty list is returned, so adding to it reaches
        // no layer.
        ImageLayerObjects il = getImageLayers().getCurrentLayerObjects();
        if (il != null) {
            return il.getObjects();
        }
        return new Vector<>();
    }

    /**
     * Default already existing layer in case of Layers are not needed in the
     * future
     */
    void setObjects(List<ObjectOverlay> objects) {
        // Ignored when there is no current object layer.
        ImageLayerObjects il = getImageLayers().getCurrentLayerObjects();
        if (il != null) {
            il.setObjects(objects);
        }
    }

    public void deleteAllObjects() {
        this.getImageLayers().deleteAllObjects();
    }

    /**
     * Return the mother study of this dicom Image
     */
    public dicomStudy getDicomStudy() {
        return myDicomStudy;
    }

    /**
     * Return the mother study of this dicom Image. Origin is used if this one
     * is a extension study
     */
    public dicomStudy getRealDicomStudy() {
        // For a study with joined documents, returns the joined study whose data list contains
        // this image; otherwise, or when none contains it, the current study.
        dicomStudy study = getDicomStudy();
        if (study == null) {
            return null;
        }
        List<DocMM> joinedDocuments = study.getJoinedDocuments();
        if (joinedDocuments == null || joinedDocuments.isEmpty()) {
            // if there is no joined document, this means that the dicom study
            // contains
            // all the original dicom images so the study is the "real" dicom
            // study
            return study;
        } else {
            for (DocMM docMM : joinedDocuments) {
                if (docMM.getFirstElement() instanceof dicomStudy) {
                    dicomStudy s = (dicomStudy) docMM.getFirstElement();
                    List images = s.getData();
                    if (images != null && images.contains(this)) {
                        return s;
                    }
                }
            }
        }
        return study; // we did not find any dicomStudy that contains the image
        // this is because this dicom image is a filler image, ie an image that
        // do not exist in database
    }

    public void setDicomStudy(dicomStudy myDicomStudy) {
        this.myDicomStudy = myDicomStudy;
        // The photometric interpretation is copied from the study only if the image has none yet.
        setPhotometricInterpretation(myDicomStudy);
    }

    public void setPhotometricInterpretation(El2D ds) {
        if (ds != null && getElementPhotometricInterpretation() == null) {
            setElementPhotometricInterpretation(ds.getPhotometricInterpretation());
        }
    }

    /**
     * Function setCoordinateSystem.
     */
    private void setCoordinateSystem() {
        // Runs once: takes the header position when available, keeping the zero default otherwise,
        // and calls setDim for spacing; forceImagePosition sets the same flag, so a forced
        // position is not replaced later.
        if (coordSystemInit) {
            return;
        }
        float[] pos = this.getImagePosition();
        if (pos != null) {
            imagePosition = pos;
        }

        // retrieve and set the pixel spacing
        this.setDim();

        coordSystemInit = true;
    }

    void forceImagePosition(float[] position) {
        imagePosition = position;
        // retrieve and set the pixel spacing
        this.setDim();

        coordSystemInit = true;
    }

    /**
     * Compute the position in pixel of a point (SpacePosition2D) expressed in mm
     * relatively to the current image.
     */
    @Deprecated
    public ImagePoint convertMmToPixels(SpacePosition2D spacePos) {
        // Inverse of convertPixelsToMm in the image plane: with an origin x of 10 mm and spacing
        // 0.5, 15 mm maps to pixel 10. Errors are logged and give null.
        try {
            setCoordinateSystem();
            double x = (spacePos.getX() - imagePosition[0]) / pixelSpacingX;
            double y = (spacePos.getY() - imagePosition[1]) / pixelSpacingY;

            return new ImagePoint(x, y);
        } catch (Throwable e) {
            LOGGER.error("Problem while converting Mm to pixels", e);
        }
        return null;
    }

    /**
     * Compute the position in mm relatively to the current image of a point
     * (SpacePosition2D) expressed in pixels.
     */
    @Deprecated
    public SpacePosition2D convertPixelsToMm(ImagePoint imPoint) {
        setCoordinateSystem();

        // Only the X and Y of the image position are used, so orientation plays no part.
        double x = imPoint.getX() * pixelSpacingX + imagePosition[0];
        double y = imPoint.getY() * pixelSpacingY + imagePosition[1];

        return new SpacePosition2D(x, y);
    }

    /**
     * Function getImageLayers.
     */
    public ImageLayerList getImageLayers() {
        return myImageLayers;
    }

    public float getPixelSpacingX() {
        return pixelSpacingX;
    }

    public float getPixelSpacingY() {
        return pixelSpacingY;
    }

    public float getImagePositionX() {
        // Each of the three position getters triggers the lazy coordinate setup first.
        setCoordinateSystem();
        return imagePosition[0];
    }

    public float getImagePositionY() {
        setCoordinateSystem();
        return imagePosition[1];
    }

    public float getImagePositionZ() {
        setCoordinateSystem();
        return imagePosition[2];
    }

    public void setPixelSpacing(float pixelSpacingX, float pixelSpacingY, String u) {
        // Updates the fields and any spacing tags already present; when the imager spacing tag
        // exists it gets the same values, and the tag read as magnificationFactor in
        // isIncoherenceBetweenPixelSpacingAndImagerPixelSpacing, or else both tags read there as
        // dsd and dsp, are set to 1.
        unit = u;
        this.pixelSpacingX = pixelSpacingX;
        this.pixelSpacingY = pixelSpacingY;
        if (dh != null) {
            if (dh.findATLV(1577316) != null) {
                dh.modifyTLV(1577316, pixelSpacingX + "\\" + pixelSpacingY);

                if (dh.findATLV(1577236) != null) {
                    dh.modifyTLV(1577236, "1");
                } else if (dh.findATLV(1577233) != null
                        && dh.findATLV(1577232) != null) {
                    dh.modifyTLV(1577233, "1");
                    dh.modifyTLV(1577232, "1");
                }
            }
            if (dh.findATLV(2621488) != null) {
                dh.modifyTLV(2621488, pixelSpacingX + "\\" + pixelSpacingY);
            }
        }
    }

    /**
     * Function getSliceSpacing. if the slice spacing is changed, returns the
     * "new" slice spacing
     **/

    public Float getSliceSpacing() {
        // Computed once: from the header spacing tag, or else for a study image as the mean
        // absolute Z distance to the previous and next images of the same series, skipping
        // neighbors whose checked header text contains LOCALIZER.
        if (sliceSpacing == null) {
            dicomTLV t = dh.getTLV(1573000);
            // Only an entry carrying the requested tag is used.
            if (t.getTag() == 1573000) {
                sliceSpacing = new Float(t.getString());
            } else {
                if (getDicomStudy() != null && getDicomStudy().data != null) { // image 3D
                    float myZ = getImagePositionZ();
                    String mySeries = getDicomHeader().getTLV(2097166).getString();
                    float prevSpace = 0;
                    float nextSpace = 0;
                    int divider = 0;

                    // Neighbors are found by this image's number as an index into the study data;
                    // a previous Z of 10, own Z of 12 and next Z of 15 give (2 + 3) / 2 = 2.5.
                    if (getNumber() > 0) {
                        dicomImage prev = getDicomStudy().data.get(getNumber() - 1);
                        if (!prev.getDicomHeader().getTLV(524296).getString().contains("LOCALIZER")) {
                            String prevSeries = prev.getDicomHeader().getTLV(2097166).getString();
                            if (mySeries.equals(prevSeries)) {
                                float prevZ = prev.getImagePositionZ();
                                prevSpace = Math.abs(myZ - prevZ);
                                divider++;
                            }
                        }
                    }
                    if (getNumber() < getDicomStudy().data.size() - 1) {
                        dicomImage next = getDicomStudy().data.get(getNumber() + 1);
                        if (!next.getDicomHeader().getTLV(524296).getString().contains("LOCALIZER")) {
                            String prevSeries = next.getDicomHeader().getTLV(2097166).getString();
                            if (mySeries.equals(prevSeries)) {
                                float nextZ = next.getImagePositionZ();
                                nextSpace = Math.abs(myZ - nextZ);
                                divider++;
                            }
                        }
                    }

                    // With no usable neighbor the cache stays null and the search repeats on the
                    // next call.
                    if (divider != 0) {
                        float spacing = (prevSpace + nextSpace) / divider;
                        sliceSpacing = spacing;
                    }
                }
            }

        }
        if (sliceSpacing == null) {
            return null;
        } else {
            return sliceSpacing;
        }

    }

    /**
     * Function clone.
     */
    @Override
    public dicomImage clone() {
        // Builds a copy with a new raster of the same size and depth, cloned sliceParam, copied
        // pixels, padding, offsets and post-processing state, and a recursively cloned fusion
        // image; the study itself is shared.
        dicomImage newDi = DicomImageFactory.getInstance().getDicomImage(myPixels.getWidth(), myPixels.getHeight(),
                myPixels.getDepth());
        super.clone(newDi);
        newDi.setSliceParam((sliceParam) slicepar.clone());
        newDi.setDicomStudy(this.getDicomStudy());
        newDi.isInMillimeters = this.isInMillimeters;
        newDi.pixelSpacingX = this.pixelSpacingX;
        newDi.pixelSpacingY = this.pixelSpacingY;
        copyPostProcessingTo(newDi);
        newDi.setNumberOfResolutions(this.getNumberOfResolutions());
        newDi.setColorModel(this.getColorModel());
        // setDim runs on the factory raster before the copied pixels replace it; both have the
        // same size, so the ratios come out the same.
        newDi.setDim();
        newDi.myPixels = this.myPixels.copy();
        newDi.pixelPaddingTreshold = pixelPaddingTreshold;
        newDi.setSelected(this.isSelected());
        newDi.elementPhotometricInterpretation = this.elementPhotometricInterpretation;
        newDi.paramOffsets = this.paramOffsets.cloneMe();
        if (this.fusionImage != null) {
            newDi.setFusionImage(this.getFusionImage().clone());
        }

        return newDi;
    }

    private void copyPostProcessingTo(dicomImage newDi) {
        // Only the corrected flag and a copy of the laterality move here; the flip and rotation
        // flags live in sliceParam.
        newDi.corrected = this.corrected;
        if (laterality != null) {
            newDi.laterality = laterality.copy();
        }
    }

    void applyCB(CBPreset preset) {
        // Converts the preset's physical window into stored units for slicepar, truncating to int;
        // a null preset, a null window or a non-positive width leaves slicepar unchanged.
        if (preset == null) {
            return;
        }
        CBPreset.CBCenterWidth cb = preset.getCenterWidth(this);
        if (slicepar != null && cb != null && cb.getCbWidth() > 0) {
            slicepar.setLuminance((int) widthToBrightness(cb.getCbWidth()));
            slicepar.setContraste((int) centerToContrast(cb.getCbCenter()));
        }
    }

    /**
     * Function getPixels.
     */
    public PixelRaster getPixelRaster() {
        return myPixels;
    }

    public void setPixelRaster(PixelRaster pixels) {
        myPixels = pixels;
    }

    /**
     * Get the physical value of a pixel located at (x,y) in the dicom image.
     *
     * @param x
     * @param y
     * @return
     */
    public float getPhysicalValue(int x, int y) {
        if (this.myPixels != null) {
            // Physical value = pixel * slope + shift; with slope 1 and shift -1024, a pixel of
            // 1000 gives -24. Throws when no raster is loaded.
            int pixelValue = this.myPixels.getPixel(x, y);
            return convertPixelToPhysicalValue(pixelValue);
        } else {
            throw new IllegalArgumentException("The pixel raster is not available to get the image information at the location (" + x + ";" + y + ")");
        }
    }

    public float convertPixelToPhysicalValue(final int pixelValue) {
        return (pixelValue * getSlope() + getShift());
    }

    public float convertPixelToPhysicalValue(final float pixelValue) {
        return (pixelValue * getSlope() + getShift());
    }

    public float convertPhysicalToPixelValue(float physicalValue) {
        // Inverse of convertPixelToPhysicalValue; -24 with the same slope and shift gives 1000.
        return (physicalValue - getShift()) / getSlope();
    }

    public void precomputeAnatomicalData() {
        // Counts are computed once per image, and only for rasters deeper than 1 bit.
        if (myPixels != null) {
            if (!anatomicHistoData.isComputed() && myPixels.getDepth() > 1) {
                anatomicHistoData.compute(this);
            }
        }
    }

    public long getAnatomicalHistoPartialData(IAnatomicRegions region) {
        // -1 means the region was not counted.
        return anatomicHistoData.getValue(region);
    }

    public Side getLeftRight() {
        // The side is only stored here; it is separate from the laterality read from the header.
        return side;
    }

    public void setLeftRight(Side side) {
        this.side = side;
    }

    public int getPixelPaddingTreshold() {
        return pixelPaddingTreshold;
    }

    /**
     * Holds, for each anatomic region from AnatomicComparisonProvider, the number of pixels whose
     * stored value lies strictly between the region's Hounsfield bounds converted to stored units.
     */
    private static class AnatomicHistoData {

        // store the number of pixels for each anatomic region
        private Map<IAnatomicRegions, Long> nbPointsForEachAnatomicRegion = new HashMap<>();

        public boolean isComputed() {
            // Computed means at least one region was counted, so an empty region list leaves it
            // uncomputed and compute runs again on the next request.
            return !nbPointsForEachAnatomicRegion.isEmpty();
        }

        public void compute(dicomImage di) {
            PixelRaster raster = di.getPixelRaster();
            for (final IAnatomicRegions region : AnatomicComparisonProvider.getAllRegionValues()) {
                // Bounds convert from physical to stored units with the image's shift and slope
                // and are truncated; a bound of -100 with shift -1024 and slope 1 becomes 924.
                final int minValue = (int) (((float) region.getMinHounsfield() - di.getShift()) / di.getSlope());
                final int maxValue = (int) (((float) region.getMaxHounsfield() - di.getShift()) / di.getSlope());

                long counter = raster.countPixels(new PixelRaster.ConditionOnPixel() {

                    @Override
                    public boolean test(int value) {
                        // Both bounds are exclusive.
                        return value > minValue && value < maxValue;
                    }
                }, 2);
                nbPointsForEachAnatomicRegion.put(region, counter);
            }
        }

        public long getValue(IAnatomicRegions region) {
            Long value = nbPointsForEachAnatomicRegion.get(region);
            if (value != null) {
                return value.longValue();
            } else {
                return -1;
            }
        }

    }

    public Float computeDefaultZSpacing() {
        // Requires a header.
        dicomHeader refDh = this.getDicomHeader();
        return refDh.computeDefaultZSpacing();
    }

    public Float getThickness() {
        // Null when there is no header.
        Float thickness = null;
        dicomHeader refDh = this.getDicomHeader();
        if (refDh != null) {
            thickness = refDh.getThickness();
        }
        return thickness;
    }

    public PhotometricInterpretation getElementPhotometricInterpretation() {
        return elementPhotometricInterpretation;
    }

    public void setElementPhotometricInterpretation(PhotometricInterpretation elementPhotometricInterpretation) {
        this.elementPhotometricInterpretation = elementPhotometricInterpretation;
    }

    public PhotometricInterpretation getPhotometricInterpretation() {
        // Reads the header value on each call; null without a header.
        if (this.getDicomHeader() == null) {
            return null;
        }
        return PhotometricInterpretation.fromString((String) this.getDicomHeader().getTlvValue(2621444));
    }

    public boolean isMonochrome1() {
        // when the image has its own photometric interpretation, check its
        // header, otherwise check the dicom study
        if (getElementPhotometricInterpretation() != null) {
            // When the element has its own interpretation set, the header value decides; otherwise
            // the study's interpretation does.
            if (getPhotometricInterpretation() == PhotometricInterpretation.MONOCHROME1) {
                return true;
            }
        } else if (getDicomStudy() != null && getDicomStudy().getPhotometricInterpretation() == PhotometricInterpretation.MONOCHROME1) {
            return true;
        }
        return false;
    }

    /**
     * Indicates whether this image was taken from the frames of an origin
     * multi-frame object
     *
     * @return boolean
     */
    public boolean isMultiFrameOrigin() {
        return this.getDicomHeader().isMultiFrameOrigin();
    }

    /**
     * Returns a specific DicomSaver to save the related element into a
     * filespace as DICOM
     *
     * @return DicomSaver object
     */
    @Override
    public DicomInstanceSaver getDicomSaver() {
        return new DicomImageSaver(this);
    }

    public static dicomImage createFillerDicomImage(int num) {
        // Filler images are pseudo images labeled with a translated remark; the video-buffering
        // variant differs only in the remark.
        dicomImage di = createPseudoDicomImage(num);
        di.setRemark(Language.translate("Out of range"));
        return di;
    }

    public static dicomImage createFillerDicomImageForVideoBuffering(int num) {
        dicomImage di = createPseudoDicomImage(num);
        di.setRemark(Language.translate("Waiting for video buffering"));
        return di;
    }

    public static dicomImage createPseudoDicomImage(int num) {
        // A 10x10 placeholder in state 2, which getMax, getMin, isPseudo and
        // isImagePositionDefined recognize, with num stored as both its number and its slice
        // number.
        dicomImage di = DicomImageFactory.getInstance().getDicomImage(10, 10);
        di.setState(2);
        di.setSliceParam(new sliceParam());
        di.number = num;
        di.slicepar.setSliceNumber(num);
        return di;
    }

    public ImageParamOffsets getParamOffsets() {
        return paramOffsets;
    }

    /**
     * Corrects the aspect and set the laterality depending the manufacturer
     * specificities
     */
    public void correctAspect(float resizeFactor) {
        // For mammography headers, sets the original flip and 180-rotation flags in slicepar from
        // the laterality side and orientation labels; then, for images without a last resolution,
        // syncs the header size with the raster, applies the resize factor and makes the pixels
        // square.
        if (this.dh != null && dh.isMammoImage()) {
            Side laterality = this.getDicomHeader().getLeftRight();
            boolean corrected = false;
            String manufacturer = dh.getTLVString(524400);
            // For the manufacturer matched by name, rules use the side and the right and bottom
            // labels of the header laterality: right side with P on the right and bottom H, R, HL
            // or HR gets rotation and flip; left side gets rotation for bottom L, H, HL or HR, and
            // a flip for F, R, FR or FL.
            if (manufacturer != null && manufacturer.toUpperCase().contains("HOLOGIC")) {
                Laterality lateralityWithoutPost = getLateralityWithoutPostProcessing();
                if (laterality == Side.RIGHT) {
                    if (lateralityWithoutPost != null && "P".equals(lateralityWithoutPost.getRight())) {
                        if ("H".equals(lateralityWithoutPost.getBottom())
                                || "R".equals(lateralityWithoutPost.getBottom())
                                || "HL".equals(lateralityWithoutPost.getBottom())
                                || "HR".equals(lateralityWithoutPost.getBottom())) {
                            getSliceParam().setRotate180Original(true);
                            getSliceParam().setHorizontalFlipOriginal(true);
                            corrected = true;
                        }

                    }
                }

                if (laterality == Side.LEFT) {
                    if (lateralityWithoutPost != null && "P".equals(lateralityWithoutPost.getRight())) {
                        if ("L".equals(lateralityWithoutPost.getBottom())
                                || "H".equals(lateralityWithoutPost.getBottom())
                                || "HL".equals(lateralityWithoutPost.getBottom())
                                || "HR".equals(lateralityWithoutPost.getBottom())) {
                            getSliceParam().setRotate180Original(true);
                            corrected = true;
                        }

                    }
                }

                if (laterality == Side.LEFT) {
                    if (lateralityWithoutPost != null && "P".equals(lateralityWithoutPost.getRight())) {
                        if ("F".equals(lateralityWithoutPost.getBottom())
                                || "R".equals(lateralityWithoutPost.getBottom())
                                || "FR".equals(lateralityWithoutPost.getBottom())
                                || "FL".equals(lateralityWithoutPost.getBottom())) {
                            getSliceParam().setHorizontalFlipOriginal(true);
                            corrected = true;
                        }

                    }
                }
            }

            // Fallback: a left image whose orientation value starts with P, or a right one
            // starting with A, is flipped horizontally.
            if (!corrected) {
                String orientation = (String) this.getDicomHeader().getTlvValue(2097184);
                if (laterality != null && orientation != null && ((laterality == Side.LEFT && orientation.startsWith("P")) ||
                        (laterality == Side.RIGHT && orientation.startsWith("A"))) && myPixels != null) {

                    getSliceParam().setHorizontalFlipOriginal(true);
                }
            }

        }

        // Only without a last resolution: if the raster size differs from the header rows and
        // columns, the header is updated and fix recomputes the parameters before rescaling.
        if (lastResolution == null) {
            short height = (short) this.getHeight();
            short width = (short) this.getWidth();
            Integer rows = (Integer) dh.getTlvValue(2621456);
            Integer columns = (Integer) dh.getTlvValue(2621457);
            // if the image dimensions differ from the header values, the image
            // was resized before: update the header values from the image
            if (rows.intValue() != height || columns.intValue() != width) {
                dh.modifyTLV(2621456, height);
                dh.modifyTLV(2621457, width);
                this.fix();
            }
            // Resizing comes before equalising, so the spacing seen by equalisePixelSpacings
            // already reflects the factor.
            adaptToTargetSize(resizeFactor);
            equalisePixelSpacings();
        }
        corrected = true;
    }

    private void adaptToTargetSize(float factor) {
        // A factor of 0 or less leaves the image unchanged; otherwise the raster is rescaled, the
        // header size updated and the spacing divided by the factor, so 0.1 mm at factor 0.5
        // becomes 0.2 mm.
        if (factor > 0.0f) {
            myPixels.rescale(factor, factor);
            // update dicom tag (nema 2)
            this.getDicomHeader().modifyTLV(2621456, (short) this.getHeight());
            this.getDicomHeader().modifyTLV(2621457, (short) this.getWidth());
            this.setPixelSpacing(this.getPixelSpacingX() / factor, this.getPixelSpacingY() / factor,
                    this.getUnit());
        }
    }

    private void equalisePixelSpacings() {
        // On success the header size and both spacings are set to the new square spacing; without
        // a pixel spacing tag, the header's integer aspect-ratio pair is passed to the helper,
        // which may resample the raster.
        float spacingX = this.getPixelSpacingX();
        float spacingY = this.getPixelSpacingY();

        float newSpacing = equalisePixelSpacings(spacingX, spacingY);
        if (newSpacing > 0) {
            this.getDicomHeader().modifyTLV(2621456, (short) myPixels.getHeight());
            this.getDicomHeader().modifyTLV(2621457, (short) myPixels.getWidth());
            this.setPixelSpacing(newSpacing, newSpacing, this.getUnit());
        } else if (this.getDicomHeader().findATLV(2621488) == null) {
            Object aspectRatio = this.getDicomHeader().getTlvValue(2621492);
            if (aspectRatio instanceof Vector) {
                Vector aspectRatioV = (Vector) aspectRatio;
                if (aspectRatioV.size() == 2 && aspectRatioV.get(0) instanceof Integer && aspectRatioV.get(1) instanceof Integer) {
                    int spaceX = (Integer) aspectRatioV.get(0);
                    int spaceY = (Integer) aspectRatioV.get(1);
                    equalisePixelSpacings(spaceY, spaceX);
                }
            }
        }
    }

    private float equalisePixelSpacings(float spacingX, float spacingY) {
        // Spacings within 0.1% of each other count as equal and return -1, meaning no resampling;
        // otherwise the smaller spacing is kept and the other axis upsampled, so 0.1 by 0.2
        // rescales Y by 2 and returns 0.1.
        if (spacingX == spacingY) {
            return -1;
        }
        if (spacingX != 0 && Math.abs(1 - (spacingY / spacingX)) < 0.001) {
            return -1;
        }

        if (spacingY != 0 && Math.abs(1 - (spacingX / spacingY)) < 0.001) {
            return -1;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("dicomImage.equalisePixelSpacings: x=" + spacingX + " y=" + spacingY);
        }
        float newSpacing;
        if (spacingX < spacingY) {
            // up sample in y
            newSpacing = spacingX;
            myPixels.rescale(1, spacingY / spacingX);
        } else {
            // up sample in x
            newSpacing = spacingY;
            myPixels.rescale(spacingX / spacingY, 1);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Rescaling the image");
        }
        // Marks the raster as resampled for isRescaled and refreshes the final size and ratios.
        hasBeenRescaled = true;

        this.setFinalDimension((short) myPixels.getWidth(), (short) myPixels.getHeight());
        return newSpacing;
    }

    boolean isRescaled() {
        return hasBeenRescaled;
    }

    @Override
    public boolean isDecompressionFinished() {
        // Also requires the multi-resolution state to be exactly 0 or 1.
        return super.isDecompressionFinished() && (getMultiresState() == 0 || getMultiresState() == 1);
    }

    @Override
    public int getInstanceNumber() {
        // A missing instance number reads as 0; isInstanceNumberDefined tells that apart from a
        // real 0.
        Integer instanceNumber = dicomFileManager.getInstanceNumber(this.dh);
        return instanceNumber != null ? instanceNumber.intValue() : 0;
    }

    @Override
    public boolean isInstanceNumberDefined() {
        Integer instanceNumber = dicomFileManager.getInstanceNumber(this.dh);
        return instanceNumber != null;
    }

    @Override
    public String getSeriesInstanceUID() {
        return this.dh.getTLVString(2097166);
    }

    @Override
    public float getSliceLocation() {
        // A missing slice location reads as 0; isSliceLocationDefined tells that apart from a real
        // 0.
        Float sliceLocation = dicomFileManager.getSliceLocation(this.dh);
        return sliceLocation != null ? sliceLocation.floatValue() : 0;
    }

    @Override
    public boolean isSliceLocationDefined() {
        Float sliceLocation = dicomFileManager.getSliceLocation(this.dh);
        return sliceLocation != null;
    }

    /**
     * Returns the image position. For PET studies acquired before 2009 the
     * slice number in the series is used.
     *
     * @return
     */
    @Override
    public float[] getImagePosition() {
        // PET studies before the acquisition year checked here first try the header position for
        // this slice number, then build (0, 0, sliceNumber * zSpacing) when the header has no
        // position tag and a Z spacing exists; other images look the position up by instance
        // number.
        if (this.getDicomStudy() != null && this.getDicomStudy().getModality() != null
                && "PET".equalsIgnoreCase(this.getDicomStudy().getModality())
                && this.getDicomStudy().getAcquisitionDate().get(Calendar.YEAR) < 2009) {
            float[] imagePositionMultiFrame = this.dh.getImagePosition(this.getSliceParam().getSliceNumber());
            if (imagePositionMultiFrame != null) {
                return imagePositionMultiFrame;
            }
            // fall back to the reconstructing using z spacing and slice number
            Float zSpacing = computeDefaultZSpacing();
            // Slice number 4 with Z spacing 2.5 gives the position (0, 0, 10).
            if (this.getDicomHeader().findATLV(2097202) == null && zSpacing != null) {
                // the slice number used is the slice number in the series
                return new float[] {0, 0, this.getSliceParam().getSliceNumber() * zSpacing};
            } else {
                return this.dh.getImagePosition(this.getSliceParam().getSliceNumber());
            }
        }
        return this.dh.getImagePosition(getInstanceNumber());
    }

    @Override
    public boolean isImagePositionDefined() {
        // Pseudo images have no position; this check uses the instance-number lookup only.
        if (getState() == 2) {
            return false;
        }

        float[] imagePosition = this.dh.getImagePosition(getInstanceNumber());
        return imagePosition != null;
    }

    @Override
    public float[] getImageOrientation() {
        return this.dh.getImageOrientation();
    }

    @Override
    public boolean isImageOrientationDefined() {
        float[] imagePosition = this.dh.getImageOrientation();
        return imagePosition != null;
    }

    public List<Shape> getShutterClip() {
        // Parses rectangular and circular shutters into clip shapes once and caches the list; a
        // null or empty header returns null without caching, and a missing shape value gives an
        // empty list.
        if (shutterClip != null) {
            return shutterClip;
        }
        if (dh == null || dh.isEmpty()) {
            // the dicom header can be empty for example for thumb nail images
            return null;
        } else {
            shutterClip = new Vector<>();
        }
        String shutterShape = null;
        try {
            dicomTLV tlvShapes = dh.getTLV(1578496);
            if (tlvShapes == null || tlvShapes.getString() == null
                    || tlvShapes.getString().isEmpty()) {
                return shutterClip;
            }
            // Shapes are backslash-separated, so one header may hold both a rectangle and a
            // circle.
            StringTokenizer st = new StringTokenizer(tlvShapes.getString(), "\\");
            while (st.hasMoreTokens()) {
                shutterShape = st.nextToken();

                if ("RECTANGULAR".equalsIgnoreCase(shutterShape)) {
                    dicomTLV tLeft = dh.getTLV(1578498);
                    dicomTLV tRight = dh.getTLV(1578500);
                    dicomTLV tTop = dh.getTLV(1578502);
                    dicomTLV tBottom = dh.getTLV(1578504);

                    // A rectangle needs all four edges; otherwise it is skipped with an error.
                    if (tLeft == null || tRight == null || tTop == null
                            || tBottom == null || tLeft.getString().isEmpty()
                            || tRight.getString().isEmpty() || tTop.getString().isEmpty()
                            || tBottom.getString().isEmpty()) {
                        LOGGER.error("One of the rectangular shutter coordinate is not present");
                        continue;
                    }

                    // Edges are clamped to the final image: a left edge of -5 stays 0 and a right
                    // edge of 1200 in a 1000-wide image becomes 999, giving a width of right -
                    // left + 1.
                    int left = 0;
                    int right = finalWidth - 1;
                    int top = 0;
                    int bottom = finalHeight - 1;

                    try {
                        if (tLeft.getInt() > left) {
                            left = tLeft.getInt();
                        }
                        if (tRight.getInt() < right) {
                            right = tRight.getInt();
                        }
                        if (tTop.getInt() > top) {
                            top = tTop.getInt();
                        }
                        if (tBottom.getInt() < bottom) {
                            bottom = tBottom.getInt();
                        }
                    } catch (Throwable tt) {
                        LOGGER.error("One of the rectangular coordinate is incorrect : " + "left = " + left
                                + ", " + "right = " + right + ", " + "top = " + top + ", "
                                + "bottom = " + bottom);
                        // Rethrown to the outer catch, which logs and returns the shapes gathered
                        // so far; that partial list stays cached.
                        throw tt;
                    }
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Image {}: shutter = L {}, T {}, W {}, H {}", new Object[] {this, left, top,
                                (right - left + 1), (bottom - top + 1)});
                    }
                    shutterClip.add(new Rectangle(left, top, right - left + 1, bottom - top + 1));
                } else if ("CIRCULAR".equalsIgnoreCase(shutterShape)) {
                    // A circle becomes the ellipse whose bounding box starts at center minus
                    // radius with side 2 * radius; center (100, 80) and radius 20 give a 40x40 box
                    // at (80, 60).
                    dicomTLV tCenter = dh.getTLV(1578512);
                    dicomTLV tRadius = dh.getTLV(1578514);
                    if (tCenter == null || tRadius == null || tCenter.getString() == null
                            || tRadius.getString() == null) {
                        LOGGER.error("One of the circular shutter coordinate is not present");
                        continue;
                    }

                    int centerX = Integer.MIN_VALUE;
                    int centerY = Integer.MIN_VALUE;
                    int radius = 0;
                    try {
                        // coordinates are always ordered by "X"
                        List<Integer> centerST = tCenter.getIntsThrowing();
                        // The center needs exactly two numbers.
                        if (centerST.size() != 2) {
                            LOGGER.error("The circular coordinates are inconsistent : " + tCenter.getString());
                            continue;
                        }
                        centerX = centerST.get(0);
                        centerY = centerST.get(1);
                        radius = tRadius.getInt();
                    } catch (Throwable tt) {
                        LOGGER.error("One of the circular coordinate is incorrect : " + "centerX = "
                                + centerX + ", " + "centerY = " + centerY + ", " + "radius = " + radius);
                        throw tt;
                    }
                    shutterClip.add(new Ellipse2D.Float(centerX - radius, centerY - radius, 2 * radius,
                            2 * radius));
                }
            }
        } catch (Throwable t) {
            LOGGER.error("for dicomHeader " + dh, t);
        }

        return shutterClip;
    }

    /**
     * Function getLayerImage.
     */
    public dicomImage getLayerImage(StudyLayer sl) {
        // No layer means this image; otherwise the plane layer's origin image, or null when the
        // layer is missing.
        if (sl != null) {
            ImageLayerPlane ilp = (ImageLayerPlane) this.getImageLayers().getImageLayer(sl);

            if (ilp != null) {
                return ilp.getOrigin();
            } else {
                return null;
            }
        }

        return this;
    }

    // correct the pixels value and some dicom header value for a serie of
    // modality
    // including CR,DX,MG
    // return a value if some pixel correction was done.
    public int checkNegativeValue() {
        // Makes stored pixels non-negative for signed data: pixels are shifted by -min and
        // clamped, the intercept is adjusted so physical values stay the same, and the original
        // intercept, pixel representation and shift are kept in private tags for
        // limitRescaleIntercept. Returns the shift applied, or 0.
        if (myPixels instanceof JpegImagePixelRaster) { // no negative values for jpeg
            return 0;
        }
        if (this.getDepth() < 16) {
            return 0;
        }

        String modality = (String) this.getDicomHeader().getTlvValue(524384);
        if (modality == null) {
            modality = "";
        } else {
            modality = modality.trim();
        }

        if ("RTDOSE".equals(modality)) {
            return 0;
        }

        // CR, MG and DX images whose high-bit value is 14 or more are marked with state 0 and
        // returned without shifting.
        dicomTLV highBit = this.getDicomHeader().findATLV(2621698);
        // 14 bits image

        if (("CR".equals(modality) || "MG".equals(modality) || "DX".equals(modality)) && highBit != null && highBit.getShort() >= 14) {
            // if its 14 bits mamo or CR no need to shift negative values
            setState(0);
            return 0;
        }

        // Fix unsigned/signed issue
        if (this.getDicomHeader().isSigned() || !this.getDicomHeader().keepUnsigned()) {
            // TODO: optimize use dicomImage information instead of the DICOM
            // header !
            PixelRaster pixels = this.getPixelRaster();
            int imWidth = pixels.getWidth();
            int imHeight = pixels.getHeight();

            int minimum = getMin();
            if (minimum < 0) {
                // The clamp limit is 32767, or 65535 when bits stored is 16.
                int maxValue = Short.MAX_VALUE;
                if ((Integer) dh.getTlvValue(2621697) == 16) {
                    maxValue = (1 << 16) - 1;
                }

                // For min -1024, a pixel of -1024 becomes 0 and a pixel of 0 becomes 1024.
                for (int y = 0; y < imHeight; y++) {
                    for (int x = 0; x < imWidth; x++) {
                        // shift the values so that they become positive
                        pixels.setPixel(x, y, Math.max(0, Math.min(pixels.getPixel(x, y) - minimum, maxValue)));
                    }
                }

            }
            // In all cases TAG_PIXEL_REPRESENTATION has to update, even if
            // minVal is positive
            // because if pixel representation is true, and min value of image is
            // positive, dicom must
            // have instead value 16 (because image will always be unsigned)
            // -> use setSigned instead of setSignedPixelRepresentation (which
            // can only be used for 16 bits pixel raster)
            pixels.setSigned(false);

            // State 0 is set whether or not a shift was needed.
            setState(0);

            // New intercept = old intercept + min * slope, so (v - min) * slope + new intercept
            // equals v * slope + old intercept; with intercept 0, slope 1 and min -1024 the new
            // intercept is -1024.
            if (minimum < 0) {
                dicomTLV tlvRI = dh.getTLV(2625618);
                float originalRIValue;
                try {
                    originalRIValue = new Float(tlvRI.getValueAsString());
                } catch (Exception e) {
                    originalRIValue = 0;
                }
                dicomTLV tlvRS = dh.getTLV(2625619);
                float originalRSValue;
                try {
                    originalRSValue = new Float(tlvRS.getValueAsString());
                } catch (Exception e) {
                    originalRSValue = 1;
                }

                if (tlvRI.getLength() != 0) {
                    dh.removeTLV(tlvRI);
                }

                tlvRI = new dicomTLV();
                // OK whatever may the original slope be, we now use this slope
                // to make all the pixel array going positive
                tlvRI.createFromString(2625618,
                        String.valueOf(originalRIValue + minimum * originalRSValue));
                dh.addATLV(tlvRI);

                // storing the original TLVs in private tags
                dicomTLV oriTLVri = new dicomTLV();
                // These private tags let limitRescaleIntercept undo the shift: the original
                // intercept, the original pixel representation when present, and the shift itself.
                oriTLVri.createFromString(2686977, String.valueOf(originalRIValue),
                        DicomTlvTags.getDicomTlvDefinitionForPrivate(2686977).getValueRepresentation());
                dh.addAPrivateTLV(oriTLVri);

                dicomTLV pr = dh.getTLV(2621699);
                if (pr != null && pr.getValue().length > 0) {
                    dicomTLV oriTLVpr = new dicomTLV();
                    oriTLVpr.createFromShort(2686978,
                            Short.parseShort(pr.getValueAsString()), DicomTlvTags.getDicomTlvDefinitionForPrivate(2686978).getValueRepresentation());
                    dh.addAPrivateTLV(oriTLVpr);
                }

                // Pixel representation becomes 0 to match the raster now marked unsigned.
                dicomTLV pixelRepr = new dicomTLV();
                pixelRepr.createFromShort(2621699, (short) 0);
                dh.addATLV(pixelRepr);

                dicomTLV tlvPixelsShift = new dicomTLV();
                tlvPixelsShift.createFromShort(2686979, (short) (-minimum),
                        DicomTlvTags.getDicomTlvDefinitionForPrivate(2686979).getValueRepresentation());
                dh.addAPrivateTLV(tlvPixelsShift);

                // Returns 1024 in the example above.
                return -minimum;
            }
        } else {
            // already unsigned
            setState(0);
            return 0;
        }
        return 0;
    }

    // recover the original pixels value for a serie of modality
    // return max value equals numeric limit if no limit was done.
    // otherwise return the limit.
    public int limitRescaleIntercept() {
        // TODO optim: check tag exists only once (maybe new dicomFile manager
        // API)
        // TODO move all private tags management to DicomUtilities (recover
        // original intercept slope)
        int shift = 0;
        // Undoes checkNegativeValue when its private tags exist: pixels are shifted back, the
        // original intercept and pixel representation restored and the private tags removed.
        // Otherwise, with the forcing property on, CT images of the manufacturer prefix checked
        // below get their intercept moved to -1024. Returns the negated shift, or
        // Integer.MAX_VALUE when nothing changed.
        float newRescaleInterceptValue = 1;
        int newPixelRepresentationValue = -1;
        if (this.getDicomHeader().getLorratecPrivateTLV(2686977) != null) {
            float originalRescaleIntercept = Float
                    .parseFloat(dh.getLorratecPrivateTLV(2686977).getString());
            // The original pixel representation tag is read without a null check, so it must exist
            // whenever the original intercept tag does.
            newPixelRepresentationValue = dh.getLorratecPrivateTLV(2686978).getShort();
            dicomTLV privatePixelShiftTlv = this.getDicomHeader().getLorratecPrivateTLV(2686979);
            if (privatePixelShiftTlv != null) {
                shift = privatePixelShiftTlv.getShort();
            } else {
                // Without the stored shift, it is rebuilt from the intercept difference: original
                // 0, current -1024 and slope 1 give 1024.
                float currentRescaleIntercept = Float.parseFloat(dh.getTLV(2625618).getString());
                dicomTLV tlvRS = dh.getTLV(2625619);
                float rescaleSlope;
                try {
                    rescaleSlope = new Float(tlvRS.getValueAsString());
                } catch (Exception e) {
                    rescaleSlope = 1;
                }
                // recompute shift because the private pixel shift tag is not present
                shift = (int) ((originalRescaleIntercept - currentRescaleIntercept) / rescaleSlope);
                LOGGER.warn("The privatePixelShift dicom field is not present while privatEOriginalRescaleIntercept is present. The image could be badly exported");
            }
            // removing the private tag
            dicomTLV toBeRemoved = new dicomTLV();
            toBeRemoved.createFromShort(2686977, (short) 0);
            this.getDicomHeader().removeTMPrivateBlockElements(toBeRemoved.getGroup());
            toBeRemoved.createFromShort(2686978, (short) 0);
            this.getDicomHeader().removeTMPrivateBlockElements(toBeRemoved.getGroup());
            toBeRemoved.createFromShort(2686979, (short) 0);
            this.getDicomHeader().removeTMPrivateBlockElements(toBeRemoved.getGroup());
            newRescaleInterceptValue = originalRescaleIntercept;
        } else if (thisLorratecApplication.getBooleanProperty("forceRescaleInterceptToMinus1024", false)) {
            // keep negative pixel values but limit the rescale intercept
            // value to -1024 (GE CT images only)
            String modality = "";
            if (this.getDicomHeader().getTlvValue(524384) != null) {
                modality = ((String) this.getDicomHeader().getTlvValue(524384)).trim();
            }
            String manufacturer = "";
            if (this.getDicomHeader().getTLVString(524400) != null) {
                manufacturer = this.getDicomHeader().getTLVString(524400);
            }
            if (!(manufacturer.startsWith("GE MEDICAL SYSTEMS") && "CT".equals(modality))) {
                return Integer.MAX_VALUE;
            }

            // A current intercept of -2048 gives shift -(-2048 + 1024) = 1024, so pixels drop by
            // 1024 while the intercept rises to -1024, keeping each physical value.
            int currentRescaleIntercept = (int) Float.parseFloat(dh.getTLV(2625618).getValueAsString());
            newRescaleInterceptValue = -1024.0f;
            shift = -(int) (currentRescaleIntercept - newRescaleInterceptValue);
        } else {
            return Integer.MAX_VALUE;
        }
        if (shift != 0) {
            PixelRaster pixels = this.getPixelRaster();
            int imWidth = pixels.getWidth();
            int imHeight = pixels.getHeight();

            // Subtracting the shift reverses checkNegativeValue's addition: with shift 1024 a
            // stored 0 returns to -1024.
            for (int y = 0; y < imHeight; y++) {
                for (int x = 0; x < imWidth; x++) {
                    pixels.setPixel(x, y, pixels.getPixel(x, y) - shift);
                }
            }
            dicomTLV tlvRS = dh.getTLV(2625619);
            boolean rescaleSlopePresent;
            try {
                new Float(tlvRS.getValueAsString());
                rescaleSlopePresent = true;
            } catch (Exception e) {
                rescaleSlopePresent = false;
            }

            // With no slope in the header and an intercept of 0, the intercept tag is removed
            // instead of written.
            if (!rescaleSlopePresent && newRescaleInterceptValue == 0.0) {
                // removing the tag if rescaleslope not present in header, and
                // particularly if new RI value equals 0
                dh.removeTLV(2625618);
            } else {
                dicomTLV newRescaleIntercept = new dicomTLV();
                newRescaleIntercept.createFromString(2625618,
                        String.valueOf(newRescaleInterceptValue));
                dicomTLV tlv = dh.getTLV(2625618);
                if (tlv != null && tlv.getValueAsString() != null) {
                    dh.removeTLV(2625618);
                }
                dh.addATLV(newRescaleIntercept);
            }
            // Restores the original pixel representation and sets the raster's signed flag to
            // match.
            if (newPixelRepresentationValue != -1) {
                dicomTLV newPR = new dicomTLV();
                newPR.createFromShort(2621699, (short) newPixelRepresentationValue);
                dh.addATLV(newPR);
                // -> use setSigned instead of setSignedPixelRepresentation
                // (which can only be used for 16 bits pixel raster)
                this.getPixelRaster().setSigned(newPixelRepresentationValue == 1);
            }
            // A shift of 1024 returns -1024; a zero shift returns Integer.MAX_VALUE instead.
            return -shift;
        }
        return Integer.MAX_VALUE;

    }

    /**
     * Get the displayed dimension
     *
     * @return
     */
    public Dimension getDisplayedDimension() {
        // Width and height are swapped when slicepar reports a rotated dimension.
        if (this.getSliceParam().isDimensionRotated()) {
            return new Dimension(this.getHeight(), this.getWidth());
        } else {
            return new Dimension(this.getWidth(), this.getHeight());
        }
    }

    /**
     * Updates rotation/flip/CB of the image based on currently selected image
     * window param
     */
    public void updateFromImageWindowParam(ImageWindowParam param) {
        // Copies the viewer's settings into slicepar: mammo mode first resets the parameters, then
        // the window preset, zoom, offset, CLUT names, inversion, filter and registration are set,
        // one flip and one rotation are applied, and a positive calibration replaces both
        // spacings.
        sliceParam sp = getSliceParam();
        if (sp != null) {
            if (param.getMode() == ViewerMode.MAMMO) {
                this.forceInitializeParam();
            }
            CBPreset preset = param.getCBPreset();
            this.applyCB(preset);
            sp.setRecomputeForGlobalZoom(param.getZoomFactor());
            if (param.getZoomOffset() != null) {
                int offsetX = param.getZoomOffset().width;
                sp.setOffsetX(offsetX);
                sp.setOffsetY(param.getZoomOffset().height);
            }

        }

        getSliceParam().setClutName(param.getClutName());
        getSliceParam().setColorInverted(param.isColorInverted());
        getSliceParam().setFilteringKernelName(param.getFilteringKernelName());
        getSliceParam().setVrtClutName(param.getVrtClutName());
        getSliceParam().setVrtClutParameters(param.getVrtClutParameters());
        getSliceParam().setRegistrationAlgorithm(param.getRegistrationAlgorithm());
        PostProcessingType ppt = null;
        switch (param.getImageFlip()) {
            case FLIP_HORIZONTAL:
                ppt = PostProcessingType.FLIP_HORIZONTAL;
                break;
            case FLIP_VERTICAL:
                ppt = PostProcessingType.FLIP_VERTICAL;
                break;
            default:
                break;

        }
        // The flip is applied before the rotation.
        if (ppt != null) {
            getSliceParam().postProcess(ppt);
        }

        ppt = null;
        switch (param.getImageRotation()) {
            case ROTATION_90:
                ppt = PostProcessingType.ROTATE_90;
                break;
            case ROTATION_180:
                ppt = PostProcessingType.ROTATE_180;
                break;
            case ROTATION_270:
                ppt = PostProcessingType.ROTATE_270;
                break;
            default:
                break;

        }
        if (ppt != null) {
            getSliceParam().postProcess(ppt);
        }

        // only use calibration factor if it was defined
        if (param.getCalibration() > 0) {
            // The spacing fields are set directly, without touching header tags; PatientAxesCache
            // notices the change because its snapshot compares spacing.
            pixelSpacingX = param.getCalibration();
            pixelSpacingY = param.getCalibration();
        }
    }

    /**
     * Return a point that has been rotated/flipped & zoom
     */
    public Point2D.Double getPostProcessedPoint(Point2D.Double p, List<PostProcessingType> types) {
        // Maps a pixel through each step in order on the full-size frame (raster size times
        // ratio), swapping width and height after 90 and 270 rotations. In a 100x50 frame,
        // ROTATE_90 takes (10, 5) to (44, 10) and the frame becomes 50x100.
        Dimension dim = new Dimension((int) (this.getWidth() * this.getXratioFullImageCurrentImage()),
                (int) (this.getHeight() * this.getYratioFullImageCurrentImage()));
        for (PostProcessingType type : types) {
            switch (type) {
                case FLIP_HORIZONTAL:
                    // (dim.with - 1) because we are starting to count from 0
                    p = new Point2D.Double(dim.width - 1 - p.x, p.y);
                    break;
                case FLIP_VERTICAL:
                    // (dim.height - 1) because we are starting to count from 0
                    p = new Point2D.Double(p.x, dim.height - 1 - p.y);
                    break;
                case ROTATE_90:
                    p = new Point2D.Double(dim.height - p.y - 1, p.x);
                    dim = new Dimension(dim.height, dim.width);
                    break;
                case ROTATE_180:
                    p = new Point2D.Double(dim.width - 1 - p.x, dim.height - 1 - p.y);
                    break;
                case ROTATE_270:
                    p = new Point2D.Double(p.y, dim.width - p.x - 1);
                    dim = new Dimension(dim.height, dim.width);
                    break;
                default:
                    break;

            }
        }

        return p;
    }

    /**
     * Return a point with the given rotations/flips undone
     */
    public Point2D.Double getUnPostProcessedPoint(Point2D.Double p, List<PostProcessingType> types) { //NOSONAR
        // First replays the rotations to get the frame size after all steps, then applies each
        // step's opposite in reverse order; in the 50x100 frame, (44, 10) goes back through
        // ROTATE_270 to (10, 5).
        Dimension dim = new Dimension((int) (this.getWidth() * this.getXratioFullImageCurrentImage()),
                (int) (this.getHeight() * this.getYratioFullImageCurrentImage()));
        for (PostProcessingType type : types) {
            switch (type) {
                case ROTATE_90:
                case ROTATE_270:
                    dim = new Dimension(dim.height, dim.width);
                    break;
                default:
                    break;

            }
        }

        // Collections.reverse reorders the given list in place, so the caller's list is left
        // reversed after the call.
        Collections.reverse(types);
        for (PostProcessingType type : types) {
            switch (type.getOppositeType()) {
                case FLIP_HORIZONTAL:
                    // (dim.with - 1) because we are starting to count from 0
                    p = new Point2D.Double(dim.width - 1 - p.x, p.y);
                    break;
                case FLIP_VERTICAL:
                    // (dim.height - 1) because we are starting to count from 0
                    p = new Point2D.Double(p.x, dim.height - 1 - p.y);
                    break;
                case ROTATE_90:
                    p = new Point2D.Double(dim.height - p.y - 1, p.x);
                    dim = new Dimension(dim.height, dim.width);
                    break;
                case ROTATE_180:
                    p = new Point2D.Double(dim.width - 1 - p.x, dim.height - 1 - p.y);
                    break;
                case ROTATE_270:
                    p = new Point2D.Double(p.y, dim.width - p.x - 1);
                    dim = new Dimension(dim.height, dim.width);
                    break;
                default:
                    break;

            }
        }

        return p;
    }

    /**
     * Compute the voxel position relative to the dicom image based on a patient
     * position.
     *
     * @param patientPosition
     *            a position in the patient coordinate system
     * @param rcm
     *            can be null, if defined, use it to compute the
     *            VoxelPosition3D. It may change the PatientAxes currently
     *            attached to this dicomImage.
     * @return the voxel position in the dicom image. It doesn't contain any
     *         information on the pixel spacing dimensions of the image.
     * @throws IllegalStateException
     */
    public VoxelPosition3D computeImageVoxelPosition(PatientPosition3D patientPosition,
            USRegionCalibrationModule rcm) throws IllegalStateException {
        // A given US region module supplies its own axes, otherwise this image's cached ones are
        // used; throws IllegalStateException when no position is available.
        PatientAxes patientAxes = rcm != null ? rcm.getPatientAxes() : getPatientAxes();
        return patientAxes.computeVoxelPosition3D(patientPosition);
    }

    /**
     * Compute the voxel position relative to the dicom image based on a patient
     * position.
     *
     * @param patientPosition
     *            a position in the patient coordinate system
     * @return the voxel position in the dicom image. It doesn't contain any
     *         information on the pixel spacing dimensions of the image.
     * @throws IllegalStateException
     */
    public VoxelPosition3D computeImageVoxelPosition(PatientPosition3D patientPosition)
            throws IllegalStateException {
        return computeImageVoxelPosition(patientPosition, null);
    }

    /**
     * Compute the patient position of a point within an image.
     *
     * @param voxelPosition3D
     *            will be interpreted as
     *            (voxelPosition3D.x*pixelsize.x,voxelPosition3D.y*pixelsize.y,voxelPosition3D.z*pixelsize.z).
     *            Semantically, it makes sense if voxelPosition3D.z equals 0(dicom image is a 2D object).
     * @return
     */
    public PatientPosition3D computePatientPosition(VoxelPosition3D voxelPosition3D) {
        // The cached axes already include pixel spacing, so voxel (1, 0, 0) lies one pixel spacing
        // from the origin along the row direction.
        PatientAxes patientAxes = getPatientAxes();
        return patientAxes.computePatientPosition(voxelPosition3D);
    }

    /**
     * Compute the patient position of a point within an image. Calibrated image
     * must have been recomputed before and recomputePatientAxes must have been
     * called.
     *
     * @param imPoint
     * @return the patient position calibrated in mm of the point. Note that if
     *         the image has been calibrated, this method should return exactly
     *         the calibrated coordinates.
     */
    public PatientPosition3D computePatientPosition(ImagePoint imPoint) {
        return computePatientPosition(imPoint, null);
    }

    /**
     * Compute the patient position of a point within an image. Calibrated image
     * must have been recomputed before and recomputePatientAxes must have been
     * called.
     *
     * @param imPoint
     * @param rcm
     *            can be null, if defined, use it to compute the
     *            PatientPosition. It may change the PatientAxes currently
     *            attached to this dicomImage.
     * @return the patient position calibrated in mm of the point. Note that if
     *         the image has been calibrated, this method should return exactly
     *         the calibrated coordinates.
     */
    public PatientPosition3D computePatientPosition(ImagePoint imPoint, USRegionCalibrationModule rcm) {
        // The image point is treated as a voxel with Z 0.
        PatientAxes patientAxes = rcm != null ? rcm.getPatientAxes() : getPatientAxes();
        return patientAxes.computePatientPosition(new VoxelPosition3D(imPoint.getX(), imPoint.getY(), 0));
    }

    /**
     * @return get Cached patient axes
     */
    public PatientAxes getPatientAxes() {
        return patientAxesCache.getPatientAxes();
    }

    public int computeBitsStored() {
        // Returns the header's bits stored when min and max fit it, else the raster depth; signed
        // 12-bit data must lie in -2048..2047 and unsigned in 0..4095, so a maximum of 5000 falls
        // back to the depth.
        int min = this.getMin();
        int max = this.getMax();
        boolean signed = myPixels.isSigned();
        Object tlvValue = dh.getTlvValue(2621697);
        if (tlvValue != null) {
            int nbbits = (Integer) tlvValue;
            if (signed) {
                if (min >= -Math.pow(2, nbbits - 1) && max < Math.pow(2, nbbits - 1)) {
                    return nbbits;
                }
            } else {
                if (min >= 0 && max < Math.pow(2, nbbits)) {
                    return nbbits;
                }
            }
        }
        return getDepth();
    }

    public StructuredReport getKeyObjectNotes() {
        return keyObjectNotes;
    }

    public void setKeyObjectNotes(StructuredReport keyObjectNotes) {
        this.keyObjectNotes = keyObjectNotes;
    }

    public dicomImage getFusionImage() {
        return fusionImage;
    }

    public void setFusionImage(dicomImage fusionImage) {
        // Rejects only a direct self-reference; clone copies the fusion image recursively.
        if (this == fusionImage) {
            throw new IllegalArgumentException("Fusion image cannot be the image itself");
        }
        this.fusionImage = fusionImage;
    }

    /**
     * Rotate 2D rectangle. It is used for example for the crop rectangle of a
     * rotated image.
     *
     * @param r
     * @param processings
     * @return
     */
    public Rectangle getPostProcessedRectangle(Rectangle r, List<PostProcessingType> processings) {
        // Maps the minimum and maximum corners and takes their bounding box, so the result stays
        // axis-aligned whatever the rotation; the maximum corner is mapped as if it were a pixel
        // index.
        Point2D.Double start = getPostProcessedPoint(new Point2D.Double(r.getMinX(), r.getMinY()), processings);
        Point2D.Double end = getPostProcessedPoint(new Point2D.Double(r.getMaxX(), r.getMaxY()), processings);
        Rectangle newRect = new Rectangle(new Point((int) start.getX(), (int) start.getY()));
        newRect.add(end);
        return newRect;
    }

    public dicomStudy getOriginalDicomStudy() {
        return originalDicomStudy;
    }

    public void setOriginalDicomStudy(dicomStudy originalDicomStudy) {
        this.originalDicomStudy = originalDicomStudy;
    }

    public void setVideoFile(File file) {
        this.videoFile = file;
    }

    public File getVideoFile() {
        return videoFile;
    }

    public void setDicomMPEGFile(RandomAccessFile file) {
        this.dicomMPEGFile = file;
    }

    public RandomAccessFile getDicomMPEGFile() {
        return dicomMPEGFile;
    }

    /**
     * -1 until a frame count is set.
     */
    private int videoFrameCount = -1;

    public void setVideoFrameCount(int numberOfInternalImages) {
        this.videoFrameCount = numberOfInternalImages;
    }

    public int getVideoFrameCount() {
        return videoFrameCount;
    }

    public void calibrateImage(final float pixelSpacingX, final float pixelSpacingY, boolean forAllImagesOfStudy) {
        // Calibration is in millimeters: for the whole study, every image of the real study is
        // calibrated and the study marked calibrated; for one image, the study is marked
        // uncalibrated. Each calibrated image then updates its overlay objects.
        String unit = "mm";
        final dicomStudy realDicomStudy = getRealDicomStudy();
        if (forAllImagesOfStudy) {
            realDicomStudy.setCalibrated(true);
            // Get all images which belong to the original dicom study
            List<dicomImage> images = getRealDicomStudy().data;
            for (dicomImage di : images) {
                calibrateDicomImage(di, pixelSpacingX, pixelSpacingY, unit);
            }
        } else {
            // only change the pixelSpacing of the current image
            // Set the study to uncalibrated as one image of the study is not
            // calibrated.
            realDicomStudy.setCalibrated(false);
            calibrateDicomImage(this, pixelSpacingX, pixelSpacingY, unit);
        }
    }

    public void calibrateImage(final float factor, boolean forAllImagesOfStudy) {
        // Multiplies the current spacings, so 0.2 mm with factor 1.5 becomes 0.3 mm.
        this.calibrateImage(getPixelSpacingX() * factor, getPixelSpacingY() * factor, forAllImagesOfStudy);
    }

    private static void calibrateImageObjects(dicomImage di) {

        // Updates every overlay object with the new axes, orientation and unit; each object must
        // be a ComplexObject, since it is cast for the refresh.
        List<ObjectOverlay> ob = di.getObjects();
        if (ob != null) {
            for (int j = 0; j < ob.size(); j++) {
                // getPatientAxes picks up the new spacing here because the cache compares spacing.
                ob.get(j).getObjectOverlayParams().getObjectReferences().setAxes(di.getPatientAxes());
                ob.get(j).getObjectOverlayParams().getObjectReferences().setImageOrientation(di.getImageOrientation());
                ob.get(j).getObjectOverlayParams().setMeasureDisplayUnit(di.getUnit());
                ((ComplexObject) ob.get(j)).refreshDataModelCalibrationInfo();
            }
        }
    }

    public void initMammoImageInformations() {
        // Built from the current image state; getMammoImageInformations returns null before this
        // call.
        mammoImageInformations = new MammoImageInformations(this);
    }

    public MammoImageInformations getMammoImageInformations() {
        return mammoImageInformations;
    }

    public IEventProducer getEventProducer() {
        return eventProducer;
    }

    public void recomputePatientAxes() {
        patientAxesCache.recompute();
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    public void setCalibrated(boolean calibrated) {
        this.calibrated = calibrated;

    }

    /**
     * Calibrate the current dicom image with the given pixel spacings
     *
     * @param di
     * @param pixelSpacingX
     * @param pixelSpacingY
     * @param unit
     */
    private void calibrateDicomImage(dicomImage di, float pixelSpacingX, float pixelSpacingY,
                                     String unit) {
        // Set the single image to calibrated
        di.setCalibrated(true);
        // Spacing is set before the objects are updated, so the axes they receive use the new
        // spacing.
        di.setPixelSpacing(pixelSpacingX, pixelSpacingY, unit);
        // Calibrating the objects (adapting their values according to the image
        // pixel spacing
        calibrateImageObjects(di);
    }

    /**
     * @return if this image is a pseudo image (state 2)
     */
    public boolean isPseudo() {
        return this.getState() == 2;
    }

    public boolean isReconstructed() {
        return isReconstructed;
    }

    public void setReconstructed(boolean isReconstructed) {
        this.isReconstructed = isReconstructed;
    }

    /**
     * Builds the list of USRegionCalibration from the dicom header
     *
     * @return a list of USRegionCalibration
     */
    public List<USRegionCalibrationModule> getUSRegionCalibrationModules() {
        // Builds one module per item of the header's US region sequence, indexed 0, 1, ... in
        // order, each with its own PatientAxesCache bound to this image; an absent sequence gives
        // an empty list.
        List<USRegionCalibrationModule> result = new ArrayList<>();
        dicomTLV USseq = getDicomHeader().getTLV(1597457);
        if (USseq.getItems() != null) {
            int index = 0;
            for (Object obj : USseq.getItems()) {
                USRegionCalibrationModule rcm = new USRegionCalibrationModule(new PatientAxesCache());
                dicomHeader dh = (dicomHeader) obj;
                rcm.setIndex(index++);
                rcm.setRegionFormat(dh.getTLV(1597458).getInt());
                rcm.setRegionDataType(dh.getTLV(1597460).getInt());
                rcm.setRegionLocationMinX0(dh.getTLV(1597464).getInt());
                rcm.setRegionLocationMinY0(dh.getTLV(1597466).getInt());
                rcm.setRegionLocationMaxX1(dh.getTLV(1597468).getInt());
                rcm.setRegionLocationMaxY1(dh.getTLV(1597470).getInt());
                rcm.setReferencePixelX0(dh.getTLV(1597472).getLong());
                rcm.setReferencePixelY0(dh.getTLV(1597474).getLong());
                rcm.setPhysicalDeltaX(dh.getTLV(1597484).getDecimalFloat(4).floatValue());
                rcm.setPhysicalDeltaY(dh.getTLV(1597486).getDecimalFloat(4).floatValue());
                rcm.setPhysicalUnitXDirection(dh.getTLV(1597476).getInt());
                rcm.setPhysicalUnitYDirection(dh.getTLV(1597478).getInt());
                result.add(rcm);
            }
        }
        return result;
    }

    public boolean isIncoherenceBetweenPixelSpacingAndImagerPixelSpacing() {
        // True when the magnification implied by imager spacing over pixel spacing differs by more
        // than 2% on either axis from the magnification factor or from dsd / dsp. Imager 0.1 over
        // pixel 0.08 gives 1.25; a factor of 1.2 differs by 0.05, above 0.025, so it returns true.
        Point2D.Float pixelSpacing = this.getDicomHeader().getPixelSpacing(this.getDicomHeader().findATLV(2621488));
        Point2D.Float imagerPixelSpacing = this.getDicomHeader().getPixelSpacing(this.getDicomHeader().findATLV(1577316));
        if (pixelSpacing != null && imagerPixelSpacing != null) {
            float magnificationFactorFromPixelSpacingX = imagerPixelSpacing.x / pixelSpacing.x;
            float magnificationFactorFromPixelSpacingY = imagerPixelSpacing.y / pixelSpacing.y;
            // 2% difference is probably due to precision error
            Float magnificationFactor = (Float) this.getDicomHeader().getTlvValue(1577236);
            if (magnificationFactor != null) {
                if (Math.abs(magnificationFactorFromPixelSpacingX - magnificationFactor) > magnificationFactorFromPixelSpacingX * 0.02f
                        || Math.abs(magnificationFactorFromPixelSpacingY - magnificationFactor) > magnificationFactorFromPixelSpacingY * 0.02f) {
                    return true;
                }
            }
            Float dsd = (Float) this.getDicomHeader().getTlvValue(1577232);
            Float dsp = (Float) this.getDicomHeader().getTlvValue(1577233);
            if (dsd != null && dsp != null) {// 2% difference is probably due to precision error
                float magnificationFactorFromDistanceSource = dsd / dsp;
                if (Math.abs(magnificationFactorFromPixelSpacingX - magnificationFactorFromDistanceSource) > magnificationFactorFromPixelSpacingX * 0.02f
                        || Math.abs(magnificationFactorFromPixelSpacingY - magnificationFactorFromDistanceSource) > magnificationFactorFromPixelSpacingY * 0.02f) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isPixelSpacingAndImagerPixelSpacingDifferent() {
        Point2D.Float pixelSpacing = this.getDicomHeader().getPixelSpacing(this.getDicomHeader().findATLV(2621488));
        Point2D.Float imagerPixelSpacing = this.getDicomHeader().getPixelSpacing(this.getDicomHeader().findATLV(1577316));
        if (pixelSpacing != null && imagerPixelSpacing != null) {
            // Both axes must differ; a difference on one axis only returns false.
            return (pixelSpacing.x != imagerPixelSpacing.x && pixelSpacing.y != imagerPixelSpacing.y);
        }
        return false;
    }

    public float getOriginalLuminanceOverContrastRatio() {
        // Computed once from the first window width and center in the header, converted to stored
        // units; the default 2 stays when the tags are missing, the contrast is 0 or parsing
        // fails. Width 400 and center 40 with slope 1 and shift 0 give 10.
        if (originalLuminanceOverContrastRatio == null) {
            float ratio = 2;
            try {
                if (this.getDicomHeader() != null) {
                    dicomHeader dh = this.getDicomHeader();
                    String tlvW = dh.getTLV(2625617).getValueAsString();
                    String tlvC = dh.getTLV(2625616).getValueAsString();
                    if (!StringUtils.isEmpty(tlvW) && !StringUtils.isEmpty(tlvC)) {
                        // there may be several values (delimited with backslash), use the first one
                        StringTokenizer stWidths = new StringTokenizer(tlvW, "\\");
                        float width;
                        if (stWidths.hasMoreTokens()) {
                            width = Float.parseFloat(stWidths.nextToken());
                        } else {
                            width = Float.parseFloat(tlvW);
                        }
                        StringTokenizer stCenters = new StringTokenizer(tlvC, "\\");
                        float center;
                        if (stCenters.hasMoreTokens()) {
                            center = Float.parseFloat(stCenters.nextToken());
                        } else {
                            center = Float.parseFloat(tlvC);
                        }
                        ContrasteAndLuminance contrasteAndLuminance = toContrasteAndLuminance(center, width);
                        if (contrasteAndLuminance.getContraste() != 0) {
                            ratio = contrasteAndLuminance.getLuminance() / contrasteAndLuminance.getContraste();
                        }
                    }
                }
            } catch (Throwable e) {
                LOGGER.error("Impossible to extract Window Width and Center from image {}: {}", this, e);
            }
            originalLuminanceOverContrastRatio = ratio;
        }
        return originalLuminanceOverContrastRatio;
    }

    public void setPixelPaddingTreshold(int pixelPaddingTreshold) {
        this.pixelPaddingTreshold = pixelPaddingTreshold;
    }

    public boolean isPixelSpacingAvailable() {
        return pixelSpacingAvailable;
    }

    public SliceModel buildSliceModel(String currentElId, PatientPosition3D currentPixelSize,
                                      USRegionCalibrationModule usRegionCalibrationModule) throws Exception {
        // Describes this slice for annotation storage: finds the element id of the study that
        // holds it, marks it annotated when that id equals currentElId, and then adds pixel and
        // voxel spacing. Throws when no joined study contains the SOP.
        String seriesUID = this.getSeriesInstanceUID();
        String seriesDescription = this.getRealDicomStudy().getSeriesDescription();
        VoxelSpacingModel voxelSpacingModel = null;
        boolean seriesCalibrated = this.getRealDicomStudy().isCalibrated();
        String studyUID = this.getRealDicomStudy().getStudyInstanceUID();
        String sliceElId = null;
        String sliceSop = null;
        PixelSpacingModel pixelSpacingModel = null;
        boolean sliceCalibrated = this.isCalibrated();

        sliceSop = this.getDicomHeader().getSOPInstanceUID();
        // Frames of a multi-frame object share a SOP, so the frame index is appended: SOP abc at
        // index 3 becomes abc|3.
        if (this.getDicomHeader().isMultiFrameOrigin()) {
            int indexInMultiframe = this.getDicomHeader().getIndexInMultiFrame();
            if (indexInMultiframe > -1) {
                // use | in multiframe SOP to differentiate many
                // slices with the same SOP
                sliceSop = sliceSop + "|" + indexInMultiframe;
            }
        }

        // The first joined study that finds this SOP supplies the series UID and element id.
        List<DocMM> joinedDoc = this.getRealDicomStudy().getJoinedDocuments();
        if (joinedDoc != null && !joinedDoc.isEmpty()) {
            for (DocMM doc : joinedDoc) {
                if (doc.getFirstElement() instanceof dicomStudy) {
                    dicomStudy ds = (dicomStudy) doc.getFirstElement();
                    // sliceSop was assigned above.
                    int sliceIndex = ds.getSlicePositionFromSop(sliceSop);
                    if (sliceIndex >= 0) {
                        seriesUID = ds.getSeriesInstanceUID();
                        sliceElId = ds.getId();
                        break;
                    }
                }
            }
        } else {
            // without joined documents the elId is the one of the study
            sliceElId = this.getRealDicomStudy().getId();
        }

        if (sliceElId == null) { // Could not find the slice in any of the joined studies
            throw new Exception((new StringBuilder()).append("Unable to find elId for this series instance UID: ").append(seriesUID).append(" / SOP instance UID: ").append(sliceSop).toString());
        }

        // Spacing is included only for the annotated slice; voxel spacing also needs
        // currentPixelSize.
        boolean sliceAnnotated = sliceElId.equals(currentElId);
        if (sliceAnnotated) {
            pixelSpacingModel = buildPixelSpacingModel(usRegionCalibrationModule);
            if (currentPixelSize != null) {
                voxelSpacingModel = VoxelSpacingModelConverter.getInstance().convert(currentPixelSize);
            }
        }
        SerieModel seriesModel = new SerieModel();
        seriesModel.setSerieUID(seriesUID);
        seriesModel.setSerieDescription(seriesDescription);
        seriesModel.setVoxelSpacing(voxelSpacingModel);
        seriesModel.setCalibrated(seriesCalibrated);
        seriesModel.setStudy(new StudyModel(studyUID));

        SliceModel sliceModel = new SliceModel();
        sliceModel.setSerie(seriesModel);
        sliceModel.setElId(sliceElId);
        sliceModel.setSOP(sliceSop);
        sliceModel.setAnnotated(sliceAnnotated);
        sliceModel.setPixelSpacing(pixelSpacingModel);
        sliceModel.setCalibrated(sliceCalibrated);
        return sliceModel;
    }

    /**
     * Uses the US region module when it defines spacing, converting spatial regions from
     * centimeters to millimeters (0.01 cm gives 0.1 mm) and otherwise taking the module's unit
     * names; if either spacing is still undefined, the image spacing in mm is used.
     */
    private static PixelSpacingModel buildPixelSpacingModel(dicomImage di,
                                                            USRegionCalibrationModule usRegionCalibrationModule) {
        // -1 means the spacing is not defined yet
        double spacingX = -1, spacingY = -1;
        String physicalUnitX = null, physicalUnitY = null;
        if (usRegionCalibrationModule != null && usRegionCalibrationModule.isPixelSpacingDefined()) {
            if (usRegionCalibrationModule.isSpatialPlane()) {// Cm to Mm
                spacingX = usRegionCalibrationModule.getPhysicalDeltaX() * 10;
                spacingY = usRegionCalibrationModule.getPhysicalDeltaY() * 10;
                physicalUnitX = "mm";
                physicalUnitY = "mm";
            } else {
                spacingX = usRegionCalibrationModule.getPhysicalDeltaX();
                spacingY = usRegionCalibrationModule.getPhysicalDeltaY();
                USRegionCalibrationModule.PhysicalUnitDirection physicalUnitXDirection = usRegionCalibrationModule.getPhysicalUnitXDirection();
                physicalUnitX = physicalUnitXDirection != null ? physicalUnitXDirection.getDisplayValue() : null;
                USRegionCalibrationModule.PhysicalUnitDirection physicalUnitYDirection = usRegionCalibrationModule.getPhysicalUnitYDirection();
                physicalUnitY = physicalUnitYDirection != null ? physicalUnitYDirection.getDisplayValue() : null;
            }
        }
        // -1 marks an undefined spacing, so both values and units fall back to the image.
        if (spacingX == -1 || spacingY == -1) {
            // either usRegionCalibrationModule is not defined or the pixelSpacing
            // is not defined for the given usRegionCalibrationModule
            spacingX = di.getPixelSpacingX();
            spacingY = di.getPixelSpacingY();
            physicalUnitX = "mm";
            physicalUnitY = "mm";
        }
        return new PixelSpacingModel(spacingX, spacingY, physicalUnitX, physicalUnitY);
    }

    private PixelSpacingModel buildPixelSpacingModel(USRegionCalibrationModule usRegionCalibrationModule) {
        return buildPixelSpacingModel(this, usRegionCalibrationModule);
    }

    /**
     * Builds slice position string composed by imageOrientation elements, without brackets and separated by backslashes
     *
     * @return
     */
    public String buildSlicePositionString() {
        // Use ImageOrientation fields as slice position
        float[] slicePosArray = this.getDicomHeader().getImageOrientation();
        // Joins all orientation values with single backslashes, such as 1.0\0.0\0.0\0.0\1.0\0.0;
        // an absent orientation gives an empty string.
        StringBuilder slicePositionSb = new StringBuilder();
        if (slicePosArray != null) {
            for (int i = 0; i < slicePosArray.length; i++) {
                if (i != 0) {
                    slicePositionSb.append("\\");
                }
                slicePositionSb.append(Float.toString(slicePosArray[i]));
            }
        }
        return slicePositionSb.toString();
    }

    public String getSOPInstanceUID() {
        // Null when there is no header.
        return this.getDicomHeader() != null ? this.getDicomHeader().getTLVString(524312) : null;
    }
}
