package lorratec.om.image.irm;

import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;

/**
 * Generic Gated NM 4D extension.<br>
 * Handles gated NM studies based on their image type and number of time slots.
 * 
 */
public class GenericGatedNM4DExtension extends Basic4DExtension {

    /**
     * Name of the extension
     */
    static final String NAME = "Gated 4D NM (generic)";
    /**
     * Type tag to indicate if the vendor is compatible with this extension
     */
    static final String IMAGE_TYPE_TAG = "GATED";
    /**
     * NM sop class UID
     */
    static final String NM_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.20";

    /**
     * All compatible sop class UIDs
     */
    static final String[] SUPPORTED_SOP_CLASS_UIDS = new String[]{NM_SOP_CLASS_UID};

    /**
     * Type pattern to get string to compare with {@link #IMAGE_TYPE_TAG}
     */
    static final Pattern IMAGE_TYPE_PATTERN = Pattern.compile(".*" + IMAGE_TYPE_TAG + ".*");

    /**
     * Logger instance
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerCategory.TM_MPR.getCategoryName() + ".4d");

    /**
     * Compatibility needs all of these: the parent check passes, the first image exists, the
     * time-slot count is over 1, the number of positions fits in images divided by slots, and a
     * frame increment pointer is present.
     */
    @Override
    public boolean isCompatibleWith(dicomStudy study) {
        // check parent compatibility (sopclass & patterns)
        boolean compatible = super.isCompatibleWith(study);
        if (compatible) {
            // check dicom headers to validate compatibility
            dicomImage image = study.getDicomImage(0);
            if (image != null) {
                dicomHeader header;
                if (!image.isPseudo()) {
                    header = image.getDicomHeader();
                    if (LOGGER.isTraceEnabled()) {
                        String studyInfo = study.getId() + " ('" + study.getStudyInstanceUID() + "')";
                        LOGGER.trace(
                                "Compatibility check : first image state is '{}', using its headers from dicomStudy [{}] for compatible check with extension '{}'",
                                image.getState(), studyInfo,
                                this.getClass().getSimpleName());
                    }

                } else {
                    // if the first image is pseudo, just take its preloaded header
                    if (LOGGER.isTraceEnabled()) {
                        String studyInfo = study.getId() + " ('" + study.getStudyInstanceUID() + "')";
                        LOGGER.trace(
                                "Compatibility check : first image state is PSEUDO, using its preloaded headers from dicomStudy [{}] for compatible check with extension '{}'",
                                studyInfo, this.getClass().getSimpleName());
                    }
                    // Pseudo images have no decoded header, so the preloaded header at index 0
                    // stands in for the first image.
                    header = study.getPreloadedDicomHeaders().get(0);
                }

                // look for nb time slots tag (0054,0071) to be sure it is a 4D
                dicomTLV timeSlotsTlv = header.getTLV(5505137);
                if (timeSlotsTlv != null) {
                    int nbTimeSlots = timeSlotsTlv.getInt();
                    // The time-based flag is set as a side effect here, before compatibility is
                    // decided, so it reflects the last study checked.
                    setTimeBased(nbTimeSlots > 1);
                    Map<String, List<dicomImage>> positionMap = getImagePositionMap(study);
                    // check if it is compatible and time based
                    // use calculation to get the maximum possible value of positions
                    // if some phases are missing, it may not be validated here
                    compatible = isTimeBased() && positionMap.keySet().size() <= study.getNbSlices() / nbTimeSlots;
                    if (LOGGER.isTraceEnabled()) {
                        String studyInfo = study.getId() + " ('" + study.getStudyInstanceUID() + "')";
                        LOGGER.trace("Compatibility check (Time Based): dicomStudy [{}] is {} compatible with extension '{}'", studyInfo,
                                compatible ? "" : "not ", this.getClass().getSimpleName());
                        LOGGER.trace(
                                "Nb time slots (phases): {} Nb images: {} Nb positions: {} (expected: {}) => compatible: {}",
                                nbTimeSlots, study.getNbSlices(), positionMap.keySet().size(), (study.getNbSlices() / nbTimeSlots),
                                compatible ? "yes" : "no, only one phase or missing some phases");

                    }
                } else {
                    // fallback for not time based image but associated to type "GATED"
                    compatible = false;
                    setTimeBased(false);
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("(0054,0071) NumberOfTimeSlots not found => not compatible");
                    }
                }
                if (compatible) {
                    // Without a frame increment pointer the key generator would get no tags and
                    // put every image under one key.
                    compatible = getFrameIncrementPointer(header).size() > 0;
                }
            } else {
                compatible = false;
            }
        }
        return compatible;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public KeySerieGenerator createKeyGenerator(dicomStudy study) {
        dicomImage image = null;
        // get first image
        image = study.getDicomImage(0);
        if (image != null) {
            // The trace fires for non-pseudo images; pseudo images use the preloaded header.
            if (!image.isPseudo() && LOGGER.isTraceEnabled()) {
                LOGGER.trace("Image not yet decompressed, 4D may not have been initialized correctly.");
            }
            // generate key
            dicomHeader header = image.isPseudo() ? (dicomHeader) study.getPreloadedDicomHeaders().get(0)
                    : image.getDicomHeader();
            // The tag list is built from this image's header, or from the preloaded header when
            // the image is pseudo, as in the compatibility check.
            return new GenericGatedNM4DKeyGenerator(study, getFrameIncrementPointer(header));
        } else {
            return null;
        }
    }

    /**
     * Each attribute tag is made of two unsigned shorts, group then element. An odd trailing short
     * is dropped. Anything other than a Vector yields an empty list.
     */
    private List<Integer> getFrameIncrementPointer(dicomHeader header) {
        List<Integer> pointerList = new ArrayList<Integer>();
        // lookup for frame increment pointer tag (0028,0009)
        dicomTLV frameIncPointer = header.getTLV(2621449);

        if (frameIncPointer != null) {
            Object tmp = frameIncPointer.getShortsUnsigned();
            if (tmp instanceof Vector) {
                // it is a shorts unsigned
                @SuppressWarnings("unchecked")
                Vector<Integer> shortList = (Vector<Integer>) frameIncPointer.getShortsUnsigned();
                // shorts are pair => transform to int tag
                for (int i = 0; i < shortList.size() / 2; i++) {
                    pointerList.add(DicomTlvTags.computeTag(shortList.get(2 * i), shortList.get(2 * i + 1)));
                }
            }

        }
        // log error
        if (pointerList.size() == 0) {
            LOGGER.warn("Cannot find frame increment counter, 4D cannot be initialized.");
        } else if (LOGGER.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (Integer id : pointerList) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append("0x" + Integer.toHexString(id).toUpperCase());
            }
            LOGGER.debug("Found {} pointers: {}", pointerList.size(), sb);
        }
        return pointerList;
    }

    @Override
    protected Pattern getImageTypePattern() {
        return IMAGE_TYPE_PATTERN;
    }

    @Override
    protected String[] getSopClassUIDs() {
        return SUPPORTED_SOP_CLASS_UIDS;
    }
}
