/*
 * Recognizes gated nuclear medicine series that can be shown in 4D and hands them to
 * GatedNM4DKeyGenerator. The base filters run first: the NM SOP Class UID, an image type
 * containing GATED, and the optional description filter. Then the Number of Time Slots is read
 * from the first image's header, and the shared time-based flag is set when it exceeds one. The
 * series is accepted only if its count of distinct image positions does not exceed the slice count
 * divided by the slot count.
 */
package lorratec.om.image.irm;

import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;

public class GatedNM4DExtension extends Basic4DExtension {
    static final String NAME = "Gated 4D NM";
    static final String NM_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.20";
    static final String[] SUPPORTED_SOP_CLASS_UIDS = new String[]{NM_SOP_CLASS_UID};
    /**
     * Used with matches(), so the image type only has to contain GATED somewhere, as in
     * 'ORIGINAL\PRIMARY\GATED\EMISSION'.
     */
    static final Pattern IMAGE_TYPE_PATTERN = Pattern.compile(".*GATED.*");

    /**
     * Hides the base class logger with one of the same category, so this class and the base write
     * to the same log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerCategory.TM_MPR.getCategoryName() + ".4d");

    @Override
    public boolean isCompatibleWith(dicomStudy dicomStudy) {
        boolean compatible = super.isCompatibleWith(dicomStudy);

        if (compatible) {
            // Only the first slot is inspected, and its header stands for the whole series.
            final dicomImage dicomImage = dicomStudy.getDicomImage(0);
            if (dicomImage != null) {
                final dicomHeader dicomHeader;
                // Dicom series has pseudo images in dicomImages to have aligned data.
                if (!dicomImage.isPseudo()) {
                    dicomHeader = dicomImage.getDicomHeader();
                    if (LOGGER.isTraceEnabled()) {
                        String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                        LOGGER.trace("Compatibility check : first image state is '{}', using its headers from dicomStudy [{}] for compatible check with extension '{}'",
                                dicomImage.getState(), studyInfo,
                                this.getClass().getSimpleName());
                    }
                } else {
                    if (LOGGER.isTraceEnabled()) {
                        String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                        LOGGER.trace("Compatibility check : first image state is PSEUDO, using its preloaded headers from dicomStudy [{}] for compatible check with extension '{}'",
                                studyInfo, getClass().getSimpleName());
                    }
                    // For a pseudo first image, the first preloaded header is read instead. That
                    // list must then hold at least one header, or get(0) throws.
                    dicomHeader = dicomStudy.getPreloadedDicomHeaders().get(0);
                }

                final dicomTLV timeSlotsTlv = dicomHeader.getTLV(0x00540071);
                if (timeSlotsTlv != null) {
                    final int nbTimeSlots = timeSlotsTlv.getInt();
                    // The flag is set before the test below, which reads it back through
                    // isTimeBased(). A single time slot makes the series not time-based and so not
                    // compatible.
                    setTimeBased(nbTimeSlots > 1);

                    // Make sure complete series - don't display partial series
                    final Map<String, List<dicomImage>> positionMap = getImagePositionMap(dicomStudy);
                    // Integer division gives the allowed number of positions. For example, 8 slots
                    // and 256 images allow at most 32 distinct positions, so 33 positions fail;
                    // with 250 images the limit drops to 31.
                    compatible = isTimeBased() && (positionMap.keySet().size() <= dicomStudy.getNbSlices() / nbTimeSlots);
                    if (LOGGER.isTraceEnabled()) {
                        String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                        LOGGER.trace("Compatibility check (Time Based): dicomStudy [{}] is {} compatible with extension '{}'",
                                studyInfo,
                                compatible ? "" : "not ",
                                this.getClass().getSimpleName());
                        LOGGER.trace("Nb time slots (phases): {} Nb images: {} Nb positions: {} (expected: {}) => compatible: {}",
                                nbTimeSlots, dicomStudy.getNbSlices(), positionMap.keySet().size(), dicomStudy.getNbSlices() / nbTimeSlots,
                                compatible ? "yes" : "no, only one phase or missing some phases");
                    }
                } else {
                    compatible = false;
                    if (LOGGER.isTraceEnabled()) {
                        String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                        LOGGER.trace("(0054,0071) NumberOfTimeSlots not found => not compatible");
                        LOGGER.trace("Compatibility check (Time Based): dicomStudy [{}] compatibility with extension '{}' skipped: No time slot present",
                                studyInfo,
                                this.getClass().getSimpleName());
                    }
                    // Reset so that a true value left by an earlier study checked by this instance
                    // does not carry into this result.
                    setTimeBased(false);
                }
            }
        } else {
            compatible = false;
            if (LOGGER.isTraceEnabled()) {
                String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                LOGGER.trace("Compatibility check: dicomStudy [{}] is not compatible with extension '{}': There is no image",
                        studyInfo,
                        this.getClass().getSimpleName());
            }
        }

        if (LOGGER.isTraceEnabled()) {
            String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
            LOGGER.trace("Compatibility Conclusion: dicomStudy [{}] is {}compatible with extension '{}'",
                    studyInfo,
                    compatible ? "" : "not ",
                    this.getClass().getSimpleName());
        }
        return compatible;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public KeySerieGenerator createKeyGenerator(dicomStudy dicomStudy) {
        // The generator keeps the study because it derives slices per phase from the study's slice
        // count.
        return new GatedNM4DKeyGenerator(dicomStudy);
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
