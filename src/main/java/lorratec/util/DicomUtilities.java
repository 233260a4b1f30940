package lorratec.util;

import com.lorratec.core.LorratecOid;
import com.lorratec.core.collection.CollectionsUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.ImageIconManager;
import lorratec.db.DocMM;
import lorratec.db.ElBundle;
import lorratec.db.ElHeader;
import lorratec.db.ElMM;
import lorratec.db.ElObjects;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.dicom.DicomModalityType;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.entity.tmr.IDMManagerProvider;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.om.dm;
import lorratec.om.image.DicomInstantiationException;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.layer.StudyLayer;
import lorratec.om.pdf.DicomPdfImageGenerator;
import lorratec.util.enums.ImageOrientation;
import lorratec.util.geometry.PatientAxes;
import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Point3D;
import lorratec.util.geometry.VoxelPoint;
import lorratec.util.geometry.VoxelPosition3D;

import telvetro.entity.tmr.DicomDirBrowser;
import telvetro.video2.utils.VideoUtils;

public final class DicomUtilities {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger MPR_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR);

    private static final String IDENTIFICATION_EXAMINDEX_PREAMBLE_IF_EMPTY_PARAMETER_NAME = "identification.examIndex.preambleIfEmpty";
    private static final String IDENTIFICATION_EXAMINDEX_PREAMBLE_IF_EMPTY_DEFAULT_VALUE = "TM~";

    private static final String MAMMO_MODALITIES = "'MG','CR','CT','US','MR'";

    private static final String MAMMO_MODALITIES_NOT_SYNCHRONIZABLE = "'MG','CR','US'";

    public static final String DICOM_MANUFACTURER_TM = "LORRATEC S.A.";

    /** private constructor, cannot be instantiated. */
    private DicomUtilities() {
        // do nothing
    }

    public static String getNewStudyInstanceUID() {
        return getDicomLorratecUid();
    }

    public static String getNewStudyInstanceUID(final int length) {
        return getDicomLorratecUid(length);
    }

    public static String getNewSeriesInstanceUID(final String studyUID) {
        return getDicomLorratecUid();
    }

    public static String getNewObjectInstanceUID(final String seriesUID, final int instanceNumber) {
        return getDicomLorratecUid();
    }

    /**
     * Builds a new Dicom UID from the Lorratec study root and a random UUID, padded to an even length.
     */
    private static String getDicomLorratecUid() {
        final UUID uuid = UUID.randomUUID();
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        String uid = LorratecOid.DICOM_STUDY.toString() + "." + (msb < 0 ? "1" + Math.abs(msb) : msb) + "." + (lsb < 0 ? "1" + Math.abs(lsb) : lsb);
        if (uid.length() % 2 != 0) {
            uid += "\u0000";
        }
        return uid;
    }

    private static String getDicomLorratecUid(final int length) {
        if (length > 63) {
            return getDicomLorratecUid();
        }
        final int freeSpace = 64 - length;
        final UUID uuid = UUID.randomUUID();
        final long msb = uuid.getMostSignificantBits();
        final long lsb = uuid.getLeastSignificantBits();
        String lsbString = (lsb < 0 ? "1" + Math.abs(lsb) : Long.toString(lsb));
        String msbString = (msb < 0 ? "1" + Math.abs(msb) : Long.toString(msb));
        // shorten the random parts to leave room for the requested length
        lsbString = lsbString.substring(0, Math.max(1, Math.min(lsbString.length(), (length - LorratecOid.DICOM_STUDY.toString().length() - 1) / 2)));
        msbString = msbString.substring(0, Math.max(1, Math.min(msbString.length(), (length - LorratecOid.DICOM_STUDY.toString().length() - 2) / 2)));
        final String uid = LorratecOid.DICOM_STUDY.toString() + "." + msbString + "." + lsbString;
        return uid;
    }

    /**
     * Appends the file number to the UID and pads the result to an even length.
     * 
     * @param uid
     * @param fileNumber
     * @return the completed UID
     */
    public static String completeDicomLorratecUidForStore(String uid, final int fileNumber) {
        uid += "." + fileNumber;
        if (uid.length() % 2 != 0) {
            uid += "\u0000";
        }
        return uid;
    }

    public static boolean isNonImageModality(final String modality) {
        if (NON_IMAGE_MODALITIES == null) {
            initNonImageModalities();
        }
        for (final String nonImageModality : NON_IMAGE_MODALITIES) {
            if (modality.trim().equals(nonImageModality)) {
                return true;
            }
        }
        for (final String defaultModality : NON_IMAGE_MODALITIES_DEFAULT) {
            if (modality.trim().equals(defaultModality)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPdf(final basicElHeader header) {
        boolean pdf = false;
        if (header instanceof ElObjects) {
            final ElObjects elObjects = (ElObjects) header;
            if ("1.2.840.10008.5.1.4.1.1.104.1".equals(elObjects.getDicomSOPClassUID())) {
                pdf = true;
            }
        } else if (header instanceof ElBundle) {
            final ElBundle elBundle = (ElBundle) header;
            if ("pdf".equalsIgnoreCase(FilenameUtils.getExtension(elBundle.getOriginalFileName()))) {
                pdf = true;
            }
        }
        return pdf;
    }

    public static boolean isPdfHeader(final dicomHeader dh) {
        return "1.2.840.10008.5.1.4.1.1.104.1".equals(dh.getTLV(524310).getValueAsString());
    }

    /**
     * Creates a short dicomStudy containing the document referenced by the given header.
     * 
     * @param basicHeader
     * @return the created study
     */
    public static dicomStudy toDicomStudy(final basicElHeader basicHeader) {
        final dicomStudy refElement = DicomDirBrowser.createShortDicomStudy(basicHeader.getPatient(), basicHeader.getDmRef().getModalityOfFirstElement(), new DocumentCreator().createANewDocument(basicHeader.getDmRef().getId()));
        refElement.copyFrom(basicHeader);
        refElement.setDmRef(basicHeader.getDmRef());
        return refElement;
    }

    private static void initNonImageModalities() {
        final String prop = thisLorratecApplication.getProperties("nonImageModalities");
        if (prop.isEmpty()) {
            NON_IMAGE_MODALITIES = NON_IMAGE_MODALITIES_DEFAULT;
        } else {
            NON_IMAGE_MODALITIES = StringUtilities.getTokens(prop, ",", false);
        }
    }

    private static String[] NON_IMAGE_MODALITIES = null;

    private static final String[] NON_IMAGE_MODALITIES_DEFAULT = new String[] {
            StudyLayer.LayerType.RTSTRUCT.getModality(), // never an image frame
            StudyLayer.LayerType.TMSTRUCT.getModality(), // never an image frame
            StudyLayer.LayerType.RTPLAN.getModality(), // never an image frame
            "PR",
            "SR",
            "KO"
    };

    private static final String[] POTENTIAL_VOLUMIC_MODALITIES = new String[] {
            "CT",
            "MR",
            "PT",
            "PET",
            "NM",
            "MG"
    };

    /**
     * Checks whether the string contains a valid image number format.
     * 
     * @param stringToCheck
     *            is the string to be checked
     * @return true if it is a valid image number representation, false otherwise.
     */
    public static boolean isValidImageNumber(final String stringToCheck) {
        boolean result = true;
        try {
            convertToImageNumber(stringToCheck);
        } catch (final IllegalImageNumberException exception) {
            result = false;
        }
        return result;
    }

    /**
     * Converts the String to an image number.
     * 
     * @param stringToConvert
     *            is the string to be converted
     * @return the image number of the String if it is valid
     * @throws IllegalImageNumberException
     *             when the String is not a valid image number format
     */
    public static long convertToImageNumber(final String stringToConvert) throws IllegalImageNumberException {
        try {
            String s = (stringToConvert != null ? stringToConvert : "").trim();
            if ((s.length() > 1) && s.startsWith("+")) {
                s = s.substring(1);
            }
            return Long.parseLong(s);
        } catch (final NumberFormatException exception) {
            throw new IllegalImageNumberException(stringToConvert);
        }
    }

    /**
     * Exception thrown when requesting the image number of an invalid image number representation.
     */
    public static class IllegalImageNumberException extends NumberFormatException {

        private static final long serialVersionUID = 1L;

        IllegalImageNumberException(final String illegalString) {
            super("Illegal image number: " + illegalString + " - Please check for validity using 'isValidImageNumber' when converting");
        }

    }

    /**
     * Computes the gap between slices of a study. A non-positive incoming gap triggers an automatic computation.
     * 
     * @param ds
     *            the {@link DicomOriginated} Image
     * @param referenceFrame
     *            a {@link ImageSliceViewer} that will display a MPR image,
     *            <code>null</code> in a batch context.
     * @param sliceGap
     *            the incoming gap (a non-positive value triggers the automatic computation)
     * @param checkValidity <code>true</code> to ask the user when the gap is too high
     * @return the gap, or <code>null</code> if there is no study or its images are pseudo images
     */
    public static Float computeGapBetweenSlices(final DicomOriginated ds, final ImageSliceViewer referenceFrame, final float sliceGap, final boolean checkValidity) {
        if (ds == null) {
            return null;
        }
        final List<dicomImage> images = ds.getData();
        if ((images.size() > 0) && images.get(0).isPseudo()) {
            // skip pseudo images
            return null;
        }
        final dicomImage[] di = new dicomImage[images.size()];
        for (int i = 0; i < di.length; i++) {
            di[i] = images.get(i);
        }
        return computeGapBetweenSlices(di, referenceFrame, sliceGap, checkValidity);
    }

    /**
     * Computes the gap between slices of a list of images. A non-positive incoming gap triggers an automatic computation.
     *
     * @param totalDicomImage
     *            the images
     * @param referenceFrame
     *            a {@link ImageSliceViewer} that will display a MPR image, <code>null</code> in a batch context.
     * @param sliceGap
     *            the incoming gap (a non-positive value triggers the automatic computation)
     * @param checkValidity
     *            <code>true</code> to ask the user when the gap is too high
     * @return the gap, never 0
     */
    public static float computeGapBetweenSlices(final dicomImage[] totalDicomImage, final ImageSliceViewer referenceFrame, float sliceGap, final boolean checkValidity) {
        float finalGap = 0;
        if (sliceGap > 0) {
            finalGap = sliceGap;
        } else {
            sliceGap = -1;
        }

        // compute the gap between slices
        if (sliceGap == -1) {
            finalGap = computeAutoGap(totalDicomImage);
        }

        finalGap = Math.abs(finalGap);

        // check validity
        if (((finalGap > 20) && (checkValidity || ((referenceFrame != null) && referenceFrame.shouldTheGapBetweenSlicesBeChecked())))) {

            final int type = LorratecDialog.dialog(Language.translate("M.P.R. Generation"),
                    Language.translate("Gap between slices too high") + " (" + finalGap + ").", Language.translate("Continue"), Language.translate("Limit"),
                    referenceFrame, LorratecDialog.ICON_QUESTION);
            if (type == 1) {
                finalGap = 1.0F;
            }
        }

        if (finalGap == 0) {
            finalGap = 1.0F;
        }

        return finalGap;
    }

    /**
     * <p>
     * Computes the real gap between slices.<br/>
     * 
     * @param totalDicomImage
     *            the images
     * @return a gap value
     */
    private static float computeAutoGap(final dicomImage[] totalDicomImage) {

        final Map<Float, Integer> thisGapTable = new HashMap<>();
        float meanValue = 0.0F;

        float gapSum = 0.0F;
        int imageCountSum = 0;

        for (int i = 0; i < (totalDicomImage.length - 1); i++) {

            final float[] imagePosition1 = totalDicomImage[i].getImagePosition();
            final float[] imagePosition2 = totalDicomImage[i + 1].getImagePosition();

            if ((imagePosition1 != null) && (imagePosition2 != null)) {
                final VoxelPoint point1 = new VoxelPoint(imagePosition1[0], imagePosition1[1], imagePosition1[2]);
                final VoxelPoint point2 = new VoxelPoint(imagePosition2[0], imagePosition2[1], imagePosition2[2]);
                final Float thisGap = (float) point1.computeDistanceTo(point2);
                gapSum += thisGap;
                imageCountSum++;

                final Object existing = thisGapTable.get(thisGap);
                if (existing == null) {
                    thisGapTable.put(thisGap, 1);
                } else {
                    final Integer occurrences = (Integer) existing;
                    thisGapTable.remove(thisGap);
                    thisGapTable.put(thisGap, occurrences + 1);
                }
            }
        }

        if (imageCountSum > 0) {
            meanValue = gapSum / imageCountSum;
        }

        if (thisGapTable.isEmpty()) {
            // try to get this via the slice location tags in the images themselves
            float gapSum1 = 0.0F;
            int imageCountSum1 = 0;
            for (int i = 0; i < (totalDicomImage.length - 1); i++) {

                final Float gap1 = (Float) dicomHeader.getTlvValue(2101313, totalDicomImage[i].getDicomHeader());
                final Float gap2 = (Float) dicomHeader.getTlvValue(2101313, totalDicomImage[i + 1].getDicomHeader());

                if ((gap1 != null) && (gap2 != null)) {
                    final Float thisGap = Math.abs(gap2.floatValue() - gap1.floatValue());
                    gapSum1 += thisGap;
                    imageCountSum1++;

                    final Object existing = thisGapTable.get(thisGap);
                    if (existing == null) {
                        thisGapTable.put(thisGap, 1);
                    } else {
                        final Integer occurrences = (Integer) existing;
                        thisGapTable.remove(thisGap);
                        thisGapTable.put(thisGap, occurrences + 1);
                    }

                }
            }

            if (imageCountSum1 > 0) {
                meanValue = gapSum1 / imageCountSum1;
            }
        }
        float gap = 0.0F;
        if (!thisGapTable.isEmpty()) {

            // collect the key that is more than others
            int maxOccurence = 0;
            float maxKey = 0;
            for (final Float thisF : thisGapTable.keySet()) {
                final int thisG = thisGapTable.get(thisF);
                if (thisG > maxOccurence) {
                    maxOccurence = thisG;
                    maxKey = thisF;
                }
            }

            // is it in majority ?
            final int percentage = (maxOccurence * 100) / (totalDicomImage.length - 1);

            if (percentage >= 95) {
                gap = maxKey;
            } else {

                // stricto sensu, the most common value is not in majority...
                // but what about a less strict rule?
                // Take the keys that are close to the most present, more or less 8%

                if (maxKey != 0) {
                    long sumOccurences = 0;
                    float futureMeanValue = 0;
                    for (final Float thisF : thisGapTable.keySet()) {

                        final int thisG = thisGapTable.get(thisF);
                        if ((Math.abs(thisF - maxKey) / maxKey) < 0.08F) {
                            sumOccurences += thisG;
                            futureMeanValue += (thisG * thisF);
                        }
                    }
                    // is it in majority ?
                    final long percentag = (long) ((sumOccurences * 100.0F) / (totalDicomImage.length - 1));
                    if (percentag >= 95) {
                        gap = futureMeanValue / sumOccurences;

                        LOGGER.info("stricto sensu, the most common value is not in majority, but if we limit the difference to < 1%, we have a max gap between slices = " + gap
                                + ", representing " + percentag + "% of the values");
                        LOGGER.info("" + thisGapTable);
                    }
                }
            }
        }

        if (gap == 0.0F) {
            // maybe the spacing between slices is defined in the images
            for (int i = 0; i < (totalDicomImage.length - 1); i++) {
                final Float tempSpacing = (Float) dicomHeader.getTlvValue(1573000, totalDicomImage[i].getDicomHeader());
                if (tempSpacing != null) {
                    gap = Math.max(gap, Math.abs(tempSpacing.floatValue()));
                }
            }
        }

        if ((gap == 0.0F) && (meanValue != 0)) {
            LOGGER.info("no common gap found, use the mean value");
            gap = meanValue;
        }

        if (gap == 0.0F) {
            // last chance: use the slice thickness
            LOGGER.info("no Gap information found in the images: use the slice thickness");

            for (int i = 0; i < (totalDicomImage.length - 1); i++) {
                final Float tempThickness = (Float) dicomHeader.getTlvValue(1572944, totalDicomImage[i].getDicomHeader());
                if (tempThickness != null) {
                    gap = Math.max(gap, Math.abs(tempThickness.floatValue()));
                }
            }
        }
        return gap;
    }

    /**
     * Removes scout images, images at a duplicate location, and images whose type or size differ from the majority, then sorts the rest.
     * 
     * @param images
     * @return the images, sorted and with duplicates removed
     */
    public static <T extends IMprImagesSortObject> List<T> computeMprDicomImages(final List<T> images) {
        List<T> im = new ArrayList<>();
        if ((images == null) || images.isEmpty()) {
            return im;
        }

        final T firstImage = images.get(0);
        final boolean isMultiFrame = firstImage.getDicomHeader().isMultiFrameOrigin();
        if (isMultiFrame && (firstImage.getDicomHeader().getImagePositionMultiFrame(firstImage.getInstanceNumber()) == null)) {
            final Object modality = firstImage.getDicomHeader().getTlvValue(524384);
            final Object manufacturer = firstImage.getDicomHeader().getTlvValue(524400);
            if ((modality != null) && !"PET".equals(modality)
                    && (!"PT".equals(modality) || (manufacturer == null) || !"ECAT962".equals(((String) manufacturer).trim()))) {
                im.addAll(images);
                if (firstImage.getDicomHeader().isPatientGantryRelationshipFeetFirst()) {
                    Collections.reverse(im);
                }
                return im;
            }
        }

        final List<float[]> locations = new Vector<>();
        final Map<String, Integer> imageTypeCount = new HashMap<>();
        int imageNr = 1;
        for (final T di : images) {
            if (!isScoutImage(di)) {
                final float[] location = di.getDicomHeader().getImagePosition(di.getInstanceNumber());
                final Condition<float[]> multiple = loc1 -> {
                    float[] loc2 = location;
                    if ((loc1 == null) || (loc2 == null) || (loc1.length != loc2.length)) {
                        return false;
                    }
                    for (int j = 0; j < loc1.length; j++) {
                        if (loc1[j] != loc2[j]) {
                            return false;
                        }
                    }
                    return true;
                };

                if ((location != null) && VectorUtilities.atLeastOne(locations, multiple)) { // ignore images at a duplicate location
                    if (MPR_LOGGER.isTraceEnabled()) {
                        MPR_LOGGER.trace("computeMprDicomImages: removing image at duplicate or no location ({}/{})", imageNr, images.size());
                    }
                } else {
                    im.add(di);
                    final String imageType = di.getDicomHeader().getTLV(524296).getValueAsString();
                    Integer count = imageTypeCount.get(imageType);
                    if (count == null) {
                        count = 0;
                    }
                    count++;
                    imageTypeCount.put(imageType, count);
                    if (location != null) {
                        locations.add(location);
                    }
                }
            } else {
                if (MPR_LOGGER.isDebugEnabled()) {
                    MPR_LOGGER.debug("computeMprDicomImages: removing scout image ({}/{})", imageNr, images.size());
                }
            }
            imageNr++;
        }

        if (imageTypeCount.size() > 1) {
            int maxCount = Integer.MIN_VALUE;
            String mainImageType = null;
            for (final String imageType : imageTypeCount.keySet()) {
                final int count = imageTypeCount.get(imageType);
                if (count > maxCount) {
                    maxCount = count;
                    mainImageType = imageType;
                }
            }

            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("computeMprDicomImages: multiple image types found, will keep only: [{}] (from {})", mainImageType, imageTypeCount.keySet().toString());
            }

            final int allImageCount = im.size();
            for (int i = im.size() - 1; i >= 0; i--) {
                final T image = im.get(i);
                final String currentImageType = image.getDicomHeader().getTLV(524296).getValueAsString();
                if (!mainImageType.equals(currentImageType)) {
                    im.remove(i);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("computeMprDicomImages: Removing image {}/{}, Image type '{}' should be '{}'", (i + 1), allImageCount, currentImageType, mainImageType);
                    }
                }
            }

            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("computeMprDicomImages: {} out of {} images removed", allImageCount - maxCount, allImageCount);
            }

        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("computeMprDicomImages: All images have the same Dicom Image Type");
        }

        if (im.isEmpty()) {
            return im;
        }

        final Map<Dimension, List<T>> dimensions = CollectionsUtils.classify(im, new CollectionsUtils.KeyExtractor<Dimension, T>() {
            @Override
            public Dimension getKey(final T o) {
                return new Dimension(o.getWidth(), o.getHeight());
            }
        });

        if (!dimensions.containsKey(new Dimension(-1, -1))) {
            Map.Entry<Dimension, List<T>> entry;
            final Iterator<Map.Entry<Dimension, List<T>>> dimensionIterator = dimensions.entrySet().iterator();
            entry = dimensionIterator.next();
            Dimension mostUsedDimension = entry.getKey();
            int imagesForThisDimensionCount = entry.getValue().size();

            if (imagesForThisDimensionCount != im.size()) {
                while (dimensionIterator.hasNext()) {
                    entry = dimensionIterator.next();
                    if (entry.getValue().size() > imagesForThisDimensionCount) {
                        imagesForThisDimensionCount = entry.getValue().size();
                        mostUsedDimension = entry.getKey();
                    }
                }

                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("computeMprDicomImages: images with different sizes detected !!! Keep images of size : {}x{}. {} out of {} images are kept",
                            mostUsedDimension.width, mostUsedDimension.height, imagesForThisDimensionCount, im.size());
                }

                final int mostUsedHeight = mostUsedDimension.height;
                final int mostUsedWidth = mostUsedDimension.width;
                im = VectorUtilities.collect(im, new Condition<T>() {

                    @Override
                    public boolean test(final T object) {
                        return (object.getWidth() == mostUsedWidth) && (object.getHeight() == mostUsedHeight);
                    }
                });
            }
        }
        return sortDicomImageInformation(im);
    }

    public static <T extends IMprImagesSortObject> boolean isScoutImage(final T dicomImage) {
        boolean scout = false;
        if (dicomImage.getDicomHeader().getTLV(524296).getValueAsString().contains("LOCALIZER")) {
            scout = true;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Scout image: LOCALIZER found");
            }
        }
        return scout;
    }

    public static dicomImage getFirstNonScoutImage(final List<dicomImage> dicomImageList) {
        dicomImage firstImage = null;
        for (final dicomImage image : dicomImageList) {
            if (!DicomUtilities.isScoutImage(image)) {
                firstImage = image;
                break;
            }
        }
        return firstImage;
    }

    /**
     * @return <code>true</code> if this modality corresponds to a potential image volume.
     */
    public static boolean isPotentialVolumicModality(final String modality) {
        for (final String volumicModality : POTENTIAL_VOLUMIC_MODALITIES) {
            if ((modality != null) && modality.trim().equals(volumicModality)) {
                return true;
            }
        }
        return false;
    }

    public interface IMprImagesSortObject extends DicomSortElementProvider {

        dicomHeader getDicomHeader();

        int getWidth();

        int getHeight();
    }

    public interface DicomSortElementProvider {

        /**
         * Returns the location of the slice.
         * 
         * @return the slice location
         */
        float getSliceLocation();

        /**
         * Tells if the slice location is defined
         */
        boolean isSliceLocationDefined();

        /**
         * Returns the image position for the slice.
         * 
         * @return the image position
         */
        float[] getImagePosition();

        /**
         * Tells if the image position is available
         */
        boolean isImagePositionDefined();

        /**
         * Returns the image orientation for the slice.
         * 
         * @return the image orientation
         */
        float[] getImageOrientation();

        /**
         * Tells if the image orientation is available
         */
        boolean isImageOrientationDefined();

        /**
         * Returns the series to which this image belongs.
         * 
         * @return the UID of the series
         */
        String getSeriesInstanceUID();

        /**
         * Returns the number of the image.
         */
        int getInstanceNumber();

        /**
         * Tells if the instance number is available
         */
        boolean isInstanceNumberDefined();
    }

    /**
     * Sorts a list of dicomImage by descending slice location
     * 
     * @param oldv
     *            Collection<DicomSortElementProvider>
     * @return List<DicomSortElementProvider> sorted list
     */
    public static <T extends DicomSortElementProvider> List<T> sortByLocation(final List<T> oldv) {
        final List<T> data = new Vector<>();

        int counter = 0;
        float sliceloc1 = 0.0f;
        float sliceloc2 = 0.0f;
        boolean positionFound = false;

        for (final T anOldv : oldv) {
            counter = 0;
            positionFound = false;
            sliceloc1 = anOldv.getSliceLocation();
            while (counter < data.size() & !positionFound) {
                sliceloc2 = data.get(counter).getSliceLocation();
                if (sliceloc2 <= sliceloc1) {
                    positionFound = true;
                } else {
                    counter++;
                }
            }
            if (positionFound) {
                data.add(counter, anOldv);
            } else {
                data.add(anOldv);
            }
        }

        return data;
    }

    /**
     * Checks the Image Orientation Patient (0020,0037) and the Image Position Patient (0020,0032) only. Note that this method has weaknesses. It relies on the
     * orientation of the first image of each orientation group. Perhaps it could produce wrong results in some cases. An example would be oblique images of a volume.
     * 
     * @param oldv
     * @return the sorted list
     */
    public static <T extends DicomSortElementProvider> List<T> sortByImagePosition(final List<T> oldv) {
        if (oldv.isEmpty()) {
            return new Vector<>();
        }

        if (oldv.size() == 1) {
            final List<T> result = new Vector<>();
            result.add(oldv.get(0));
            return result;
        }

        final Map<String, List<T>> classifiedWithAxe = CollectionsUtils.classify(oldv, new CollectionsUtils.KeyExtractor<String, T>() {

            private int round(final double value) {
                return (int) Math.round(value * 1000);
            }

            private String computeComparisonKey(final PatientAxes patientAxes) {
                return computeComparisonKey(patientAxes.getXAxe()) + "," + computeComparisonKey(patientAxes.getYAxe());
            }

            private String computeComparisonKey(final Point3D point) {
                return round(point.getX()) + "," + round(point.getY()) + "," + round(point.getZ());
            }

            @Override
            public String getKey(final T object1) {
                final PatientAxes patientAxes = getPatientAxes(object1);
                if (patientAxes != null) {
                    return computeComparisonKey(patientAxes);
                }
                return "0,0,0,0,0,0";
            }
        });

        removeDuplicateOrientations(classifiedWithAxe);

        if (classifiedWithAxe.size() > 3) {
            return sortByInstanceNumber(oldv);
        }

        // Sort the list according to length
        final List<List<T>> listSortedWithLength = VectorUtilities.sort(new ArrayList<>(classifiedWithAxe.values()), new Comparator<List<T>>() {
            @Override
            public int compare(final List<T> object1, final List<T> object2) {
                return new VectorUtilities.IntegerComparator().compare(object1.size(), object2.size());
            }
        });

        if (listSortedWithLength.get(listSortedWithLength.size() - 1).size() <= 2) { // only few images in each group
            return sortByInstanceNumber(oldv);
        }


        final List<T> result = new ArrayList<>();

        for (final List<T> list : listSortedWithLength) {
            final T el = list.get(0);
            if (list.size() == 1) {
                result.add(el);
            } else {
                final PatientAxes imageDirectionCosines = getPatientAxes(el);
                // compute for each slice its distance to the first
                final float[] image1Position = el.getImagePosition();
                if (VectorUtilities.all(list, new Condition<T>() {

                    @Override
                    public boolean test(final T object) {
                        return ArrayUtilities.equals(object.getImagePosition(), image1Position);
                    }
                })) {
                    result.addAll(sortByInstanceNumber(list));
                } else {
                    final Comparator<T> comparator = new Comparator<>() {
                        @Override
                        public int compare(final T object1, final T object2) {
                            final double distance = computeDistance(object1, object2, imageDirectionCosines);
                            if (distance == 0) {
                                return 0;
                            }
                            if (distance < 0) {
                                return -1;
                            }
                            return 1;
                        }
                    };
                    result.addAll(VectorUtilities.sort(list, comparator));
                }
            }
        }
        return result;
    }

    protected static <T extends DicomSortElementProvider> void removeDuplicateOrientations(final Map<String, List<T>> classifiedWithAxe) {
        // Instead of matching the strings, compare the rounded values and check if they're close enough
        final List<String> keyList = new ArrayList<>(classifiedWithAxe.keySet());
        final List<String> validatedKeys = new ArrayList<>();
        for (final String key : keyList) {
            boolean newKey = true;
            String keyToMergeWith = null;
            final List<Integer> keyCoords = Stream.of(key.split(",")).map(s -> Integer.parseInt(s)).collect(Collectors.toList());
            for (final String validatedKey : validatedKeys) {
                final List<Integer> validatedKeyCoords = Stream.of(validatedKey.split(",")).map(s -> Integer.parseInt(s)).collect(Collectors.toList());
                for (int i = 0; i < keyCoords.size(); i++) {
                    // allow a difference of 1 on each rounded coordinate
                    newKey = Math.abs(keyCoords.get(i) - validatedKeyCoords.get(i)) > 1;
                    if (newKey) {
                        // no need to check the other values as soon as one is not OK
                        break;
                    }
                }
                if (!newKey) {
                    keyToMergeWith = validatedKey;
                    break;
                }
            }
            if (!newKey) {
                classifiedWithAxe.get(keyToMergeWith).addAll(classifiedWithAxe.get(key));
                classifiedWithAxe.remove(key);
            } else {
                validatedKeys.add(key);
            }
        }

    }

    public static PatientAxes getPatientAxes(final DicomSortElementProvider el1) {
        final boolean imageOrientationDefined = el1.isImageOrientationDefined();
        if (imageOrientationDefined && isImageOrientationFilled(el1.getImageOrientation())) {
            final PatientAxes imageDirectionCosines = new PatientAxes();
            final float[] imageOrientation = el1.getImageOrientation();
            imageDirectionCosines.setXAxe(new PatientPosition3D(imageOrientation[0], imageOrientation[1], imageOrientation[2]));
            imageDirectionCosines.setYAxe(new PatientPosition3D(imageOrientation[3], imageOrientation[4], imageOrientation[5]));
            imageDirectionCosines.setZAxe((imageDirectionCosines.getXAxe()).crossProduct(imageDirectionCosines.getYAxe()));
            return imageDirectionCosines;
        }
        return null;
    }

    private static boolean isImageOrientationFilled(final float[] imageOrientation) {
        boolean result;
        if ((imageOrientation != null) && (imageOrientation.length == 6)) {
            result = ((imageOrientation[0] != 0) || (imageOrientation[1] != 0) || (imageOrientation[2] != 0) || (imageOrientation[3] != 0) || (imageOrientation[4] != 0)
                    || (imageOrientation[5] != 0));
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Computes the distance between the images along the normal of the image plane. Without direction cosines, the first differing
     * coordinate (z, then y, then x) is used.
     * 
     * @param object1
     * @param object2
     * @param imageDirectionCosines
     * @return the signed distance from object1 to object2
     */
    public static double computeDistance(final DicomSortElementProvider object1, final DicomSortElementProvider object2, final PatientAxes imageDirectionCosines) {
        final float[] imagePosition1 = object1.getImagePosition();
        final float[] imagePosition2 = object2.getImagePosition();
        if ((imagePosition1 == null) || (imagePosition2 == null)) {
            return 0.0;
        }
        if (imageDirectionCosines == null) {
            for (int i = 2; i >= 0; i--) { // check 'z' first
                if (imagePosition1[i] != imagePosition2[i]) {
                    return imagePosition2[i] - imagePosition1[i];
                }
            }
            return 0.0;
        }
        final VoxelPosition3D imgPos1 = imageDirectionCosines.computeVoxelPosition3D(new PatientPosition3D(imagePosition1[0], imagePosition1[1], imagePosition1[2]));
        final VoxelPosition3D imgPos2 = imageDirectionCosines.computeVoxelPosition3D(new PatientPosition3D(imagePosition2[0], imagePosition2[1], imagePosition2[2]));
        return imgPos2.getZ() - imgPos1.getZ();
    }

    /**
     * Sorts the given image list regarding their InstanceNumber (0020,0013).
     * 
     * @param toSort
     *            the list to sort
     * @return the sorted list. The input object is not modified.
     */
    private static <T extends DicomSortElementProvider> List<T> sortByInstanceNumber(final List<T> toSort) {
        final List<T> res = new Vector<>();
        try {

            if (!toSort.isEmpty()) {
                res.add(toSort.get(0));
            }
            boolean insert = false;
            for (int i = 1; i < toSort.size(); i++) {
                final T di = toSort.get(i);

                try {
                    final int number = di.getInstanceNumber();
                    insert = false;
                    for (int j = 0; j < res.size(); j++) {
                        final T dj = res.get(j);
                        if (!insert & (dj.getInstanceNumber() > number)) {
                            res.add(j, di);
                            insert = true;
                            break;
                        }
                    }
                    if (!insert) {
                        res.add(di);
                    }
                } catch (final Exception e1) { // if InstanceNumber is missing, keep the image at the end
                    res.add(di);
                }
            }
        } catch (final Exception e) {
            LOGGER.error("can not sort ..." + e.toString());
            return toSort;
        }
        return res;
    }

    /**
     * Function with the responsibility to sort images according to their attributes (ImagePosition then SliceLocation then InstanceNumber)
     */
    public static <T extends DicomSortElementProvider> List<T> sortDicomImageInformation(final Collection<T> toSort) {
        final Map<String, List<T>> classified = CollectionsUtils.classify(toSort, new CollectionsUtils.KeyExtractor<String, T>() {
            @Override
            public String getKey(final T o) {
                return o.getSeriesInstanceUID();
            }
        });


        final Integer SORT_BY_IMAGE_POSITION = 0;
        final Integer SORT_BY_SLICE_LOCATION = 1;
        final Integer SORT_BY_INSTANCE_NUMBER = 2;
        final Integer NO_SORT = 3;

        final List<T> result = new Vector<>();
        for (final List<T> list : classified.values()) { // for each series
            final Map<Integer, List<T>> classifiedWithSortMethod = CollectionsUtils.classify(list, new CollectionsUtils.KeyExtractor<Integer, T>() {

                @Override
                public Integer getKey(final T o) {
                    if (o.isImagePositionDefined()) {
                        return SORT_BY_IMAGE_POSITION;
                    } else if (o.isSliceLocationDefined()) {
                        return SORT_BY_SLICE_LOCATION;
                    } else if (o.isInstanceNumberDefined()) {
                        return SORT_BY_INSTANCE_NUMBER;
                    } else {
                        return NO_SORT;
                    }
                }
            });

            final List<T> noSortElements = classifiedWithSortMethod.get(NO_SORT);
            if (noSortElements != null) {
                result.addAll(noSortElements);
            }

            final List<T> sortByInstanceNumberElements = classifiedWithSortMethod.get(SORT_BY_INSTANCE_NUMBER);
            if (sortByInstanceNumberElements != null) {
                result.addAll(DicomUtilities.sortByInstanceNumber(sortByInstanceNumberElements));
            }

            final List<T> sortBySliceLocationElements = classifiedWithSortMethod.get(SORT_BY_SLICE_LOCATION);
            if (sortBySliceLocationElements != null) {
                result.addAll(DicomUtilities.sortByLocation(sortBySliceLocationElements));
            }

            final List<T> sortByImagePositionElements = classifiedWithSortMethod.get(SORT_BY_IMAGE_POSITION);
            if (sortByImagePositionElements != null) {
                result.addAll(DicomUtilities.sortByImagePosition(sortByImagePositionElements));
            }
        }

        return result;
    }

    public static boolean isMammoHistory(final basicElHeader header) {

        try {
            if (header == null) {
                return false;
            }
            if (isMammoContext(header)) {
                if (header instanceof dicomStudy) {
                    final dicomStudy study = (dicomStudy) header;
                    return ((study.getJoinedDocuments() != null) && !study.getJoinedDocuments().isEmpty());
                }
            }
            return false;
        } catch (final Exception e) {
            LOGGER.error("Problem while checking if dicomStudy is mammo history", e);
            return false;
        }

    }

    public static boolean isMammoHistoryByName(final basicElHeader header) {

        try {
            return StringUtils.containsIgnoreCase(header.getDmRef().getName(), "(histoMammo)");
        } catch (final Exception e) {
            // nothing to do
        }
        return false;
    }

    public static boolean isMammoContext(final basicElHeader header) {
        return isMammoContext(header, DicomUtilities.MAMMO_MODALITIES);
    }

    public static boolean isMammoContextWithoutComparison(final basicElHeader header) {
        return isMammoContext(header, DicomUtilities.MAMMO_MODALITIES_NOT_SYNCHRONIZABLE);
    }

    public static boolean isMammoContext(final basicElHeader header, final String modalities) {

        if (header != null) {
            try {

                final Archivable archivable = new Archivable();
                archivable.addTest("CHECK (study.modality," + modalities + ") AND (study.examtype,'BREAST','*MAMMO*'" + getMammoBodyPartExaminedCustomValues() + ")");

                boolean result = archivable.isToBeArchived(header);
                // check also the joined documents: if one of them is in a mammo context, then the whole study is
                if (!result && (header instanceof dicomStudy)) {
                    final List<DocMM> joinedDocuments = ((dicomStudy) header).getJoinedDocuments();
                    if ((joinedDocuments != null) && !joinedDocuments.isEmpty()) {
                        for (final DocMM joinedDocument : joinedDocuments) {
                            if (isMammoContext(joinedDocument.getFirstElement())) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
                return result;
            } catch (final Exception e) {
                LOGGER.error("Problem while checking if basicElHeader is mammo history", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * get the mammo body part examined custom values from system property, and prepares it in order to include
     * it in the query on examtype
     * @return the custom values to use, prefixed with ","
     */
    public static String getMammoBodyPartExaminedCustomValues() {
        String customValues = thisLorratecApplication.getProperties().getProperty("mammo.bodyPartExamined.customValues");
        if( StringUtils.isBlank(customValues)) {
            customValues = "";
        }
        else {
            customValues = "," + customValues;
        }

        return customValues;
    }

    public static boolean isTomoContext(final basicElHeader header) {
        if (header != null) {
            try {

                final Archivable archivable = new Archivable();
                archivable.addTest("CHECK (study.modality,'MG','CR','CT') AND (study.examtype,'BREAST','*MAMMO*'" + getMammoBodyPartExaminedCustomValues() + ")  AND (study.mammoclassification,@='TOMO')");

                return archivable.isToBeArchived(header);
            } catch (final Exception e) {
                LOGGER.error("Problem while checking if dicomStudy is mammo history", e);
                return false;
            }
        } else {
            return false;
        }
    }

    public static boolean isMG(final List<dicomImage> images) {
        boolean mg = true;
        for (final dicomImage image : images) {
            final dicomHeader header = image.getDicomHeader();
            if ((header == null) || !"MG".equals(header.getTlvValue(524384))) {
                mg = false;
                break;
            }
        }
        return mg;
    }
    public static boolean areSameMammoIncidence(final dicomStudy study1, final dicomStudy study2) {
        if (study1 == null || study2 == null) {
            return false;
        }
        final String indexName1 = study1.getIndexName();
        final String indexName2 = study2.getIndexName();
        if (indexName1 == null || indexName2 == null) {
            return false;
        }
        return StringUtils.equalsIgnoreCase(indexName1.substring(1), indexName2.substring(1));
    }

    public static double getAbsoluteXCoord(final int pixX, final dicomImage di) {
        final double imPosX = di.getImagePositionX();
        final double pixSpacX = di.getPixelSpacingX();
        return (imPosX + (pixSpacX * pixX));
    }

    public static double getAbsoluteYCoord(final int pixY, final dicomImage di) {
        final double imPosY = di.getImagePositionY();
        final double pixSpacY = di.getPixelSpacingY();
        return (imPosY + (pixSpacY * pixY));
    }

    public static int getPixelXCoord(final double absX, final dicomImage di) {

        final double imPosX = di.getImagePositionX();
        final double pixSpacX = di.getPixelSpacingX();
        return (int) ((absX - imPosX) / pixSpacX);
    }

    public static int getPixelYCoord(final double absY, final dicomImage di) {
        final double imPosY = di.getImagePositionY();
        final double pixSpacY = di.getPixelSpacingY();
        return (int) ((absY - imPosY) / pixSpacY);
    }

    /**
     * Simply tells whether there are rows in the header, it does not tell anything about pixel section
     */
    public static boolean isImageHeader(final dicomHeader header) {
        if (header == null) {
            return false;
        }
        final Integer rows = (Integer) header.getTlvValue(2621456);
        return ((rows != null) && (rows.intValue() > 0));
    }

    /*
     * Function to retrieve the instantiated DicomOriginated object
     */
    public static DicomOriginated getInstantiatedStudy(DicomOriginated ds, final MailboxDisplayer iw) {

        final DocMM doc = new dm();

        doc.copyFrom(((ElHeader) ds).getDmRef());
        final String step = thisLorratecApplication.getProperties("stepByStep");
        thisLorratecApplication.setProperty("stepByStep", "no");
        try {
            if (!doc.isLocalOrCache()) {
                ((IDMManagerProvider) iw).getDMManager().downloadOnly(doc, iw, null);
            }
            ds = (DicomOriginated) doc.getFirstElement();
            if (ds == null) {
                return null;
            }

            // get the data
            try {
                ds.getCompressor().instantiate(null, true);
            } catch (final DicomInstantiationException e) {
                LOGGER.error("error while instantiating", e);
                return null;
            }
        } catch (final Throwable t) {
            LOGGER.error("error", t);
            return null;
        } finally {
            thisLorratecApplication.setProperty("stepByStep", step);
        }
        return ds;
    }

    /**
     * Check if the dicom image is MPEG4
     * 
     * @param dh
     */
    public static boolean isVideoHeaderMPEG4(final dicomHeader dh) {
        return isVideoTransferSyntaxMPEG4(dh.getTLV(131088).getValueAsString());
    }

    /**
     * Check if the dicom image is an MPEG video
     * 
     * @param dh
     */
    public static boolean isVideoHeader(final dicomHeader dh) {
        return isVideoTransferSyntax(dh.getTLV(131088).getValueAsString());
    }

    public static boolean isDicomVideoNotCompatibleWithXuggle55(final dicomHeader dh) {
        // Accept currently all video formats.
        return isVideoTransferSyntax(dh.getTLV(131088).getValueAsString());
    }

    public static boolean isVideoPhotometricInterpretation(final ElHeader elHeader) {
        try {
            return ((elHeader != null) &&
                    ((elHeader.getPhotometricInterpretation() == PhotometricInterpretation.BUNDLE_VIDEO_PHOTOMETRIC_INTERPRETATION) ||
                            (elHeader.getPhotometricInterpretation() == PhotometricInterpretation.BUNDLE_VIDEO_STREAMABLE_PHOTOMETRIC_INTERPRETATION) ||
                            (elHeader.getPhotometricInterpretation() == PhotometricInterpretation.DICOM_MPEG_PHOTOMETRIC_INTERPRETATION) || (elHeader
                            .getPhotometricInterpretation() == PhotometricInterpretation.YBR_PARTIAL_420)));
        } catch (final NullPointerException e) {
            // perhaps the header is not valid?
            return false;
        }
    }

    /**
     * This method extracts the video data of a DICOM video file into a temporary file.
     * 
     * @param dicomFile
     *            The DICOM video file to be inspected
     * @return A temporary file containing the video file data if unsupported format (take in mind to delete the file later on), null otherwise
     */
    public static File extractVideoFileIfNeeded(final File dicomFile) {
        final long startTime = System.currentTimeMillis();
        File tempConvertedVideoFile = null;
        if (dicomFile != null) {
            final dicomFileManager dfm = new dicomFileManager(dicomFile, false, true);
            if (dfm.isValid() && DicomUtilities.isDicomVideoNotCompatibleWithXuggle55(dfm.getDicomHeader())) {
                final File tempDir = VideoUtils.getTempDirectory();
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
                // Add dicom file name as suffix to avoid concurrency problems
                tempConvertedVideoFile = new File(tempDir, dicomFile.getName() + ".mp4");
                LorratecIndeterminateProgressDialog progressDialog = null;
                if (thisLorratecApplication.isUserInteractive()) {
                    progressDialog = new LorratecIndeterminateProgressDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Opening video"),
                            Language.translate("Preprocessing video file"));
                    // let the user interact with the software meanwhile
                    progressDialog.setModal(false);
                    progressDialog.setVisible(true);
                }
                try (OutputStream out = new FileOutputStream(tempConvertedVideoFile, false);
                        RandomAccessFile raf = new SentinelRandomAccessFile(dicomFile, "r")) {
                    final long length = Math.min(dfm.positionToPictureStart(raf), 20000000L);
                    final int MAX_LENGTH = 65536;
                    final byte[] bytes = new byte[Math.min(MAX_LENGTH, (int) length)];
                    int totalNbBytesRead = 0;
                    while (totalNbBytesRead < length) {
                        final int nbBytesRead = raf.read(bytes, 0, Math.min(MAX_LENGTH, (int) (length - totalNbBytesRead)));
                        totalNbBytesRead += nbBytesRead;
                        out.write(bytes, 0, nbBytesRead);
                    }
                    out.close();
                } catch (final IOException e) {
                    tempConvertedVideoFile = null;
                    LOGGER.error("", e);
                } finally {
                    if (progressDialog != null) {
                        progressDialog.dispose();
                    }
                }
                if (tempConvertedVideoFile != null) {
                    tempConvertedVideoFile.deleteOnExit();
                }
            }
        }
        if ((tempConvertedVideoFile != null) && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Video extracted from DICOM file [{}] in {} msec ({} bytes)", dicomFile, (System.currentTimeMillis() - startTime), tempConvertedVideoFile.length());
        }
        return tempConvertedVideoFile;
    }

    public static boolean isStreamableVideoPhotometricInterpretation(final ElHeader elHeader) {
        return ((elHeader.getPhotometricInterpretation() == PhotometricInterpretation.BUNDLE_VIDEO_STREAMABLE_PHOTOMETRIC_INTERPRETATION)
                || (elHeader.getPhotometricInterpretation() == PhotometricInterpretation.DICOM_MPEG_PHOTOMETRIC_INTERPRETATION)
                || (elHeader.getPhotometricInterpretation() == PhotometricInterpretation.YBR_PARTIAL_420));
    }

    public static boolean isDicomMPEGVideoPhotometricInterpretation(final ElHeader elHeader) {
        return ((elHeader.getPhotometricInterpretation() == PhotometricInterpretation.DICOM_MPEG_PHOTOMETRIC_INTERPRETATION)
                || (elHeader.getPhotometricInterpretation() == PhotometricInterpretation.YBR_PARTIAL_420));
    }

    /**
     * This method checks if the this file is a DICOM file encoded in MPEG video format
     */
    public static boolean isDicomMPEGFile(final File f) throws FileNotFoundException {
        final RandomAccessFile raf = new SentinelRandomAccessFile(f.getAbsoluteFile(), "r");
        try {
            final dicomTLV syntax = dicomHeader.findATLV(131088, raf);
            if (syntax == null) {
                return false;
            }
            return isVideoTransferSyntax(syntax.getValueAsString());
        } finally {
            try {
                raf.close();
            } catch (final IOException e) {
                LOGGER.error("Problem while closing the file " + f, e);
            }
        }
    }

    public static boolean isVideoTransferSyntax(final String syntax) {
        return "1.2.840.10008.1.2.4.100".equals(syntax)
                || "1.2.840.10008.1.2.4.101".equals(syntax)
                || "1.2.840.10008.1.2.4.102".equals(syntax)
                || "1.2.840.10008.1.2.4.103".equals(syntax);
    }

    /**
     * Check if the transferSyntax corresponds to MPEG4 encoding
     * 
     * @param syntax
     */
    private static boolean isVideoTransferSyntaxMPEG4(final String syntax) {
        return "1.2.840.10008.1.2.4.102".equals(syntax) || "1.2.840.10008.1.2.4.103".equals(syntax);
    }

    /**
     * Checks to see if provided IDicomFileDescriptor is ultrasound video or not.
     * 
     * @return true if ultrasound video, else false.
     */
    public static boolean isUSVideo(final IDicomFileDescriptor dh) {
        return false;

    }

    /**
     * Checks to see if properties provided indicate ultrasound video or not.
     */
    public static boolean isUSVideo(final String photo, final String modality) {
        return false;

    }

    /**
     * Get the ACS axis orientation for an image
     * @param logIfDoesntMatch, log the ones that does not match (in case a lot of them appear at once, it is better
     *        to choose not to log them)
     * @return the orientation found
     */
    public static ImageOrientation getACSOrientation(final dicomImage di, final boolean logIfDoesntMatch) {
        final float[] coordOrientation = di.getImageOrientation();
        for(final ImageOrientation axis : ImageOrientation.values()){
            if(axis.matches(coordOrientation)){
                return axis;
            }
        }
        if( logIfDoesntMatch) {
            LOGGER.info("Image orientation ({}) doesn't match Axial or Coronal or Sagittal axis", coordOrientation != null ? ArrayUtilities.toString(
                    coordOrientation) : "Not available");
        }

        return null;
    }

    /**
     * Checks to see if the provided file is an ultrasound video file or not.
     * 
     * @param f
     *            DICOM file to check for ultrasound video attributes.
     * @return true if the DICOM file is an ultrasound video file, else false.
     */
    public static boolean isUSVideoFile(final File f) {
        return false;

    }

    /**
     * Returns the current environment variables plus DCMDICTPATH pointing to the local dicom dictionary.
     */
    public static String[] getMacEnvironment() {
        final Map<String, String> envMap = System.getenv();
        final String[] envp = new String[envMap.size() + 1];
        final Set<String> cles = envMap.keySet();
        final Iterator<String> it = cles.iterator();
        int i = 0;
        while (it.hasNext()) {
            final String cle = it.next();
            final String valeur = envMap.get(cle);
            envp[i] = cle + "=" + valeur;
            i++;
        }
        envp[envMap.size()] = "DCMDICTPATH=" + new File(thisLorratecApplication.getProperties("localToolPath")).getAbsolutePath() + File.separator + "dicom.dic";
        return envp;
    }

    public static List<dicomImage[]> computeMprDicomImagesSets(final dicomStudy study) {
        final List<dicomImage[]> result = new ArrayList<>();
        try {
            if ("MR".equalsIgnoreCase(study.getModality()) && (study.data != null) && !study.data.isEmpty()
                    && (study.data.get(0).getDicomHeader().getTLV(1577056) != null)) {
                // one set per protocol name
                final Map<String, List<dicomImage>> classify = CollectionsUtils.classify(study.data, new CollectionsUtils.KeyExtractor<String, dicomImage>() {
                    @Override
                    public String getKey(final dicomImage object) {
                        return object.getDicomHeader().getTLVString(1577056);
                    }
                });
                for (final List<dicomImage> images : classify.values()) {
                    result.add(computeMprDicomImages(images).toArray(new dicomImage[0]));
                }
                return result;
            }
        } catch (final RuntimeException e) {
            MPR_LOGGER.error("error", e);
        }
        final dicomImage[] mprImages = computeMprDicomImages(study.data).toArray(new dicomImage[0]);
        result.add(mprImages);
        return result;
    }

    /**
     * Extracts the overlays embedded in the pixel data of a dicom image and adds them to the header as overlay data attributes.
     * {@link DicomUtilities#putEmbeddedOverlaysBackIntoImage(dicomImage)}
     */
    public static void extractEmbeddedOverlays(final dicomFileManager dfm, final dicomImage image) {
        final dicomHeader dh = dfm.getDicomHeader();
        final List<dicomTLV> groups = dh.getRepeatingGroupTLVs(0x60000010);
        for (final dicomTLV rows : groups) {
            final int offset = rows.getGroup() - 0x6000;
            final dicomTLV rowsForThisGroup = dfm.getDicomHeader().getTLVIncrementGroup(0x60000010, offset);
            if (rowsForThisGroup.getSubGroup() == dicomTLV.getTagSubGroup(0x60000010)) {
                // we have found an overlay
                final List<dicomTLV> oneOverlay = dh.getTLVsOfGroup(rowsForThisGroup.getGroup());
                // if it contains an overlay data TLV, it is already present in the header
                boolean hasOverlayData = false;
                for (final dicomTLV field : oneOverlay) {
                    if (field.getSubGroup() == 0x3000) {
                        hasOverlayData = true;
                        break;
                    }
                }
                if (!hasOverlayData) {
                    final dicomTLV overlayData = extractAndRemoveEmbeddedOverlayDataFromPicture(oneOverlay, image);
                    if (overlayData != null) {
                        dh.addATLV(overlayData);
                    }
                }
            }
        }
    }

    /**
     *
     * @param oneOverlay contains a list of Dicom attributes describing one overlay (60XX group)
     * @param image the image where the pixels are retrieved
     * @return the binary bitmap (60XX,3000) extracted from the pixels, or null if the pixel format is not supported
     */
    static dicomTLV extractAndRemoveEmbeddedOverlayDataFromPicture(final List<dicomTLV> oneOverlay, final dicomImage image) {
        dicomTLV t = dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60000010), (Vector) oneOverlay);
        final int rows = t.getShort();
        t = dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60000011), (Vector) oneOverlay);
        final int columns = t.getShort();
        t = dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60000102), (Vector) oneOverlay);
        final int bitPosition = t.getShort();

        final byte[] overlayData = new byte[(int) Math.ceil(rows * columns / 8.0)];
        if (image.getPixelsByte() != null) {
            if (bitPosition < 8) {
                LOGGER.error("not implemented for 8 bpp images");
            } else {
                LOGGER.error("Impossible to extract bit " + bitPosition + " from a 8 bpp image");
            }
        } else if (image.getPixelsShort() != null) {
            final short[] pixels = image.getPixelsShort();
            // mask clearing the bit at bitPosition and keeping all the others
            final int mask = 0xFFFF - (1 << bitPosition);
            byte bit = 0;
            for (int i = 0; i < (rows * columns); i++) {
                bit = (byte) ((pixels[i] >> bitPosition) & 1);
                overlayData[i / 8] |= (bit << (i % 8));
                pixels[i] &= mask;
            }
            return new dicomTLV(t.getGroup(), 0x3000, overlayData);
        } else {
            LOGGER.error("not implemented for >16 bpp images");
        }
        return null;
    }

    /**
     * Checks whether the embedded overlay data are present as a separate dicomtlv already.
     */
    public static boolean doesThisImageContainExtractedEmbeddedOverlays(final dicomHeader dh) {
        // bits allocated and bit position must both be above 5 for the overlay to have been embedded in the pixel data
        final List<dicomTLV> groups = dh.getRepeatingGroupTLVs(0x60000010);
        for (final dicomTLV rows : groups) {
            final int offset = rows.getGroup() - 0x6000;
            final dicomTLV rowsForThisGroup = dh.getTLVIncrementGroup(0x60000010, offset);
            final dicomTLV bitsAllocated = dh.getTLVIncrementGroup(0x60000100, offset);
            final dicomTLV bitPosition = dh.getTLVIncrementGroup(0x60000102, offset);
            final dicomTLV overlayData = dh.getTLVIncrementGroup(0x60003000, offset);
            if ((rowsForThisGroup.getSubGroup() == dicomTLV.getTagSubGroup(0x60000010))
                    && (bitsAllocated.getSubGroup() == dicomTLV.getTagSubGroup(0x60000100))
                    && (bitPosition.getSubGroup() == dicomTLV.getTagSubGroup(0x60000102))
                    && (overlayData.getSubGroup() == dicomTLV.getTagSubGroup(0x60003000))) {
                if ((bitsAllocated.getShort() > 5) && (bitPosition.getShort() > 5)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For pictures whose overlay bitmaps were extracted to the dicom header, puts the overlay bits back into the pixels.
     * The 60XX,3000 attribute is removed from the {@link dicomHeader} afterwards.
     */
    public static void putEmbeddedOverlaysBackIntoImage(final dicomImage image) {
        final dicomHeader dh = image.getDicomHeader();
        final List<dicomTLV> groups = dh.getRepeatingGroupTLVs(0x60000010);
        for (final dicomTLV rows : groups) {
            final int offset = rows.getGroup() - 0x6000;
            final dicomTLV rowsForThisGroup = dh.getTLVIncrementGroup(0x60000010, offset);
            if (rowsForThisGroup.getSubGroup() == dicomTLV.getTagSubGroup(0x60000010)) {
                // we have found an overlay
                final List<dicomTLV> oneOverlay = dh.getTLVsOfGroup(rowsForThisGroup.getGroup());
                // only overlays having an overlay data TLV are put back
                boolean hasOverlayData = false;
                for (final dicomTLV field : oneOverlay) {
                    if (field.getSubGroup() == 0x3000) {
                        hasOverlayData = true;
                        break;
                    }
                }
                if (hasOverlayData) {
                    putEmbeddedOverlayBackIntoImage(oneOverlay, image);
                }
            }
        }
    }

    /**
     * {@link DicomUtilities#extractAndRemoveEmbeddedOverlayDataFromPicture(List, dicomImage)}
     *
     * @param oneOverlay contains a list of Dicom attributes that must contain a 60XX,3000 attribute (a binary bitmap)
     * @param image the image where the pixels are retrieved
     */
    static void putEmbeddedOverlayBackIntoImage(final List<dicomTLV> oneOverlay, final dicomImage image) {
        dicomTLV t = dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60000010), (Vector) oneOverlay);
        final int rows = t.getShort();
        t = dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60000011), (Vector) oneOverlay);
        final int columns = t.getShort();
        t = dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60000102), (Vector) oneOverlay);
        final int bitPosition = t.getShort();
        final dicomTLV overlayDataTLV = dicomHeader.findTLVWithSubgroupInVector(dicomTLV.getTagSubGroup(0x60003000), (Vector) oneOverlay);
        final byte[] overlayData = overlayDataTLV.getValue();

        if (image.getPixelsByte() != null) {
            if (bitPosition < 8) {
                LOGGER.error("not implemented for 8 bpp images");
            } else {
                LOGGER.error("Impossible to set bit " + bitPosition + " from a 8 bpp image");
            }
        } else if (image.getPixelsShort() != null) {
            final short[] pixels = image.getPixelsShort();
            final int mask = 1 << bitPosition;
            for (int i = 0; i < (rows * columns); i++) {
                pixels[i] |= mask * ((overlayData[i / 8] & (1 << (i % 8))) != 0 ? 1 : 0);
            }
        } else {
            LOGGER.error("not implemented for >16 bpp images");
        }
        // remove the overlay bitmap now that it is back in pixel space
        t = image.getDicomHeader().findATLV(overlayDataTLV.getGroup(), overlayDataTLV.getSubGroup());
        image.getDicomHeader().removeTLV(t);
    }

    /**
     * This method returns <code>true</code> if the image is an enhanced image as defined by the DICOM standard.
     * Currently it returns <code>true</code> for Enhanced MR, Enhanced CT, Enhanced SR and Enhanced XA.
     */
    public static boolean isDicomEnhanced(final dicomHeader dh) {
        if (dh == null) {
            throw new IllegalArgumentException("Dicom header is null");
        }
        final String sopClassInstanceUID = dh.getTLVString(524310);
        if ((sopClassInstanceUID == null) || sopClassInstanceUID.isEmpty()) {
            throw new IllegalArgumentException("Dicom header has no SOP Class UID");
        }
        return sopClassInstanceUID.startsWith("1.2.840.10008.5.1.4.1.1.4.1") || sopClassInstanceUID.startsWith("1.2.840.10008.5.1.4.1.1.2.1") || sopClassInstanceUID.startsWith("1.2.840.10008.5.1.4.1.1.88.22")
                                || sopClassInstanceUID.startsWith("1.2.840.10008.5.1.4.1.1.12.1.1");
    }

    public static boolean isDicomEnhancedSupportedByEmf2sf(final dicomHeader dh) {
        final String sopClassInstanceUID = dh.getTLVString(524310);
        return sopClassInstanceUID.equals("1.2.840.10008.5.1.4.1.1.2.1") || sopClassInstanceUID.equals("1.2.840.10008.5.1.4.1.1.4.1")
                || sopClassInstanceUID.equals("1.2.840.10008.5.1.4.1.1.130");
    }

    public static Image getPreviewImage(final String fileName, final int maxWidth, final int maxHeight) {
        final dicomFileManager dfm = new dicomFileManager(fileName);

        if( DicomUtilities.isPdfHeader(dfm.getDicomHeader())) {
            return DicomPdfImageGenerator.getInstance().getImage(dfm.getDicomHeader(), maxWidth);
        }

        if (dfm.getDepth() < 8) {
            LOGGER.info("impossible to extract a displayable picture from a file having < 8 bpp");
            return null;
        }

        // get the data
        final dicomImage[] myDicomImages = dfm.getPicture(true);
        Image myImage = null;
        if ((myDicomImages == null) || (myDicomImages.length == 0) || (myDicomImages[0] == null)) {
            myImage = ImageIconManager.getInstance().retrieveIconFromName("dicom-info_32.png").getImage().getScaledInstance(maxWidth, maxHeight, Image.SCALE_FAST);
        } else {
            try {
                final dicomImage currentImage = myDicomImages[0];
                DicomUtilities.extractEmbeddedOverlays(dfm, currentImage);
                currentImage.fix();
                myImage = currentImage.createPreview(maxWidth, maxHeight);
            } catch (final Exception e) {
                LOGGER.error("An error occured while generating thumbnail. " + e.getMessage());
                myImage = ImageIconManager.getInstance().retrieveIconFromName("dicom-info_32.png").getImage()
                        .getScaledInstance(maxWidth, maxHeight, Image.SCALE_FAST);
            }
        }
        return myImage;
    }

    public static boolean isJpeg2000TransferSyntax(final String syntax) {
        return "1.2.840.10008.1.2.4.90".equals(syntax) || "1.2.840.10008.1.2.4.91".equals(syntax);
    }

    public static boolean isJpegTransferSyntax(final String syntax) {
        if(syntax.startsWith("1.2.840.10008.1.2.4")) {
            // Baseline JPEG
            // 1.2.840.10008.1.2.4.50: JPEG Baseline (Process 1):
            // 1.2.840.10008.1.2.4.51: JPEG Extended (Process 2 & 4):
            // 1.2.840.10008.1.2.4.52: JPEG Extended (Process 3 & 5):
            // 1.2.840.10008.1.2.4.53: JPEG Spectral Selection, Nonhierarchical (Process 6 & 8):
            // 1.2.840.10008.1.2.4.54: JPEG Spectral Selection, Nonhierarchical (Process 7 & 9):
            // 1.2.840.10008.1.2.4.55: JPEG Full Progression, Nonhierarchical (Process 10 & 12):
            // 1.2.840.10008.1.2.4.56: JPEG Full Progression, Nonhierarchical (Process 11 & 13):
            // 1.2.840.10008.1.2.4.57: JPEG Lossless, Nonhierarchical (Process 14):
            // 1.2.840.10008.1.2.4.58: JPEG Lossless, Nonhierarchical (Process 15):
            // 1.2.840.10008.1.2.4.59: JPEG Extended, Hierarchical (Process 16 & 18)
            // 1.2.840.10008.1.2.4.60: JPEG Extended, Hierarchical (Process 17 & 19)
            // 1.2.840.10008.1.2.4.61: JPEG Spectral Selection, Hierarchical (Process 20 & 22)
            // 1.2.840.10008.1.2.4.62: JPEG Spectral Selection, Hierarchical (Process 21 & 23)
            // 1.2.840.10008.1.2.4.63: JPEG Full Progression, Hierarchical (Process 24 & 26)
            // 1.2.840.10008.1.2.4.64: JPEG Full Progression, Hierarchical (Process 25 & 27)
            // 1.2.840.10008.1.2.4.65: JPEG Lossless, Hierarchical (Process 28)
            // 1.2.840.10008.1.2.4.66: JPEG Lossless, Hierarchical (Process 29)
            // 1.2.840.10008.1.2.4.70: JPEG Lossless, Nonhierarchical, First- Order Prediction
            return "1.2.840.10008.1.2.4.90".compareTo(syntax) > 0 && !isVideoTransferSyntax(syntax);
        }
        return false;
    }

    public static boolean isRLELossless(final String syntax) {
        return "1.2.840.10008.1.2.5".equals(syntax);
    }

    public static boolean isJPEGBaseline(final String syntax){
        return "1.2.840.10008.1.2.4.50".equals(syntax);
    }

    /**
     * Use this method to add a TM tag in order
     * to be able to distinguish private ones from TM's when
     * debugging.
     */
    public static void putLorratecTrackingInfo(final dicomHeader dh) {
        if ((dh != null) && (dh.findATLV(2686980) == null)) {
            final dicomTLV tlvPrivateAcqNb = new dicomTLV();
            tlvPrivateAcqNb.createFromShort(2686980, (short) 42, DicomTlvTags.getDicomTlvDefinitionForPrivate(Integer.valueOf(2686980)).getValueRepresentation());
            dh.addAPrivateTLV(tlvPrivateAcqNb);
        }
    }

    public static final int SLICE_SPACING_AUTO = -1;

    /**
     * Look in each of the tags that might contain the most precise acquisition date time.
     * Tags are used in the following order if not found:
     * ContentDate/ContentTime -> AcquisitionDate/AcquisitionTime -> SeriesDate/SeriesTime -> StudyDate/StudyTime
     */
    public static Calendar getMostPreciseDateTime(final dicomHeader dh) {
        try {

            dicomTLV date = dh.findATLV(524323);
            dicomTLV time = dh.findATLV(524339);
            if (date == null) {
                date = dh.findATLV(524322);
                time = dh.findATLV(524338);
                if (date == null) {
                    date = dh.findATLV(524321);
                    time = dh.findATLV(524337);
                    if (date == null) {
                        date = dh.findATLV(524320);
                        time = dh.findATLV(524336);
                    }
                }
            }
            if ((date != null) && (time != null)) {
                return util_2.getCalendarFromDicomDateTime(date.getValueAsString() + time.getValueAsString());
            }

        } catch (final Exception e) {
            LOGGER.error("Impossible to get the report date details from this Dicom SR: " + e);
        }

        return null;
    }

    public static String getImplementationClassUid() {
        String version = (thisLorratecApplication.getVersionNumber() != null) ? thisLorratecApplication.getVersionNumber() : "";
        version = version.replaceAll("[^0-9.]", "");
        String version2 = "";
        final StringTokenizer st = new StringTokenizer(version, ".");
        while (st.hasMoreElements()) {
            version2 += StringUtilities.removeLeadingZeros(st.nextToken()) + ".";
        }
        if (!version2.isEmpty()) {
            version = version2.substring(0, version2.length() - 1);
        }
        if (version.isEmpty()) {
            version = "0";
        }
        return LorratecOid.TM_MEDICAL + "." + version;

    }

    public static String getImplementationVersionName() {
        String version = thisLorratecApplication.getProperties("version");
        if ((version == null) || version.isEmpty()) {
            version = "Undefined";
        }
        return StringUtils.left(version, 16);
    }

    public static boolean isMonochrome(final PhotometricInterpretation photometricInterpretation) {
        return ((photometricInterpretation == PhotometricInterpretation.MONOCHROME1) || (photometricInterpretation == PhotometricInterpretation.MONOCHROME2));
    }

    public static boolean isRTDose(final dicomHeader header) {
        return "1.2.840.10008.5.1.4.1.1.481.2".equals(header.getTLV(131074).getValueAsString())
                || DicomModalityType.RTDOSE.name().equalsIgnoreCase(header.getTLV(524384).getValueAsString());
    }

    public static dicomFileManager isDicomFile(final File f) {
        if ((f == null) || !f.exists() || (f.length() < 132)) {
            return null;
        }
        try {
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                boolean probablyDicom = false;
                final byte[] fourBytes = new byte[4];
                raf.read(fourBytes);
                if ((fourBytes[0] == 8) || (fourBytes[1] == 8)) {
                    probablyDicom = true;
                } else {
                    // look for the "DICM" prefix after the preamble
                    raf.seek(128);
                    raf.read(fourBytes);
                    if ((fourBytes[0] == 0x44) && (fourBytes[1] == 0x49) && (fourBytes[2] == 0x43) && (fourBytes[3] == 0x4D)) {
                        probablyDicom = true;
                    }
                }

                if (probablyDicom) {
                    final dicomFileManager dfm = new dicomFileManager(f, false, true);
                    return dfm.isValid() ? dfm : null;
                }

            } catch (final Exception e) {
            }
        } catch (final Exception e) {
        }
        return null;
    }

    public static boolean isDicomCompliant(final File file) {
        return isDicomFile(file) != null;
    }

    /**
     * We want to make sure that a non empty exam index is set at all time:
     * in case it is empty, we create one from the crc32 of the studyInstanceUID, written as 8 hexadecimal digits.
     * If StudyInstanceUID is empty as well, then the acquisition date and the patient info is used as a base.
     * If a new exam index is created, a log is done.
     *
     * @param element the header from which the exam index should be calculated.
     * @return the new exam index created, or the original one if it was not empty.
     */
    public static String createNonEmptyExamIndex(final ElMM element, final String originalExamIndex) {
        String examIndex = originalExamIndex;
        if ((examIndex == null) || examIndex.isEmpty()) {
            final String preamble = thisLorratecApplication.getProperties(IDENTIFICATION_EXAMINDEX_PREAMBLE_IF_EMPTY_PARAMETER_NAME, IDENTIFICATION_EXAMINDEX_PREAMBLE_IF_EMPTY_DEFAULT_VALUE);
            if ((element.getStudyInstanceUID() != null) && !element.getStudyInstanceUID().isEmpty()) {
                final CRC32 crcMaker = new CRC32();
                crcMaker.update(element.getStudyInstanceUID().getBytes());
                examIndex = String.format(preamble + "%08X", crcMaker.getValue());
                LOGGER.info("Missing exam index for " + element.getId() + ": [" + examIndex + "] created using the studyIUID");
            } else {
                // we don't have a Study Instance UID: make a CRC32 of the patient name + patient ID + acquisition date
                final CRC32 CrcMakerPatient = new CRC32();
                CrcMakerPatient.update((element.getPatient().getName() + element.getPatient().getPrimaryIdentifierValue()).getBytes());
                final CRC32 CrcMakerAcqDate = new CRC32();
                CrcMakerAcqDate.update(CalendarUtilities.getStringFromDateCalendar(element.getAcquisitionDate(), 0).getBytes());
                examIndex = String.format(preamble + "%04X%08X", CrcMakerPatient.getValue() & 0xFFFF, CrcMakerAcqDate.getValue());
                LOGGER.info("Missing exam index for " + element.getId() + ": [" + examIndex + "] created using the patient info + acquisition date (studyIUID is empty)");
            }
        }
        return examIndex;
    }

    public static PixelPosition3D computePixelPosition3D(final PatientPosition3D patientPosition, final dicomStudy study) {

        final dicomImage closestImage = study.getClosestDicomImage(patientPosition);
        final Vector<dicomImage> images = study.getImages();

        int z = -1;
        VoxelPosition3D closestVoxelPosition = new VoxelPosition3D(0, 0, 0);
        int closestImageNumber = -1;
        if (closestImage != null) {
            closestVoxelPosition = closestImage.computeImageVoxelPosition(patientPosition);
            closestImageNumber = images.indexOf(closestImage);

            float gapBetweenSlices = 1;
            if (Math.abs(closestVoxelPosition.getZ()) < gapBetweenSlices) {
                z = closestImageNumber;
            }
        }

        if ((z == -1) && (closestImageNumber == (images.size() - 1))) {
            z = closestImageNumber + 1;
        }

        return new PixelPosition3D(closestVoxelPosition.getX(), closestVoxelPosition.getY(), z);

    }

    public static boolean isModalityInList(final String list, final String modality) {
        if ((modality == null) || StringUtils.isEmpty(list)) {
            return false;
        }
        if (modality.isEmpty() || "*".equals(list.trim())) {
            return true;
        }
        return list.toLowerCase().contains(modality.toLowerCase());
    }

    /**
     *  This method checks if the string is a valid OID
     */
    public static boolean isValidOID(final String oid) {
        return StringUtils.isNotBlank(oid) && oid.matches("^(0|[1-9][0-9]*)(\\.(0|[1-9][0-9]*))*$");
    }

}
