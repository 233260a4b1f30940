/*
 * Recognizes gated PET series that can be shown in 4D and hands them to GatedPT4DKeyGenerator. The
 * base filters check only the PET SOP Class UID and the optional description, since no image type
 * pattern is given. After them, the first image's header must carry a Series Type starting with
 * GATED, when that attribute is present, and a Number of Time Slots above one. The count of
 * distinct image positions must also be no greater than the slice count divided by the slot count.
 * The shared time-based flag ends up reflecting that slot count.
 */
package lorratec.om.image.irm;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;

public class GatedPT4DExtension extends Basic4DExtension {


    static final String NAME = "Gated 4D PT";
    static final String PT_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.128";
    static final String[] SUPPORTED_SOP_CLASS_UIDS = new String[]{PT_SOP_CLASS_UID};
    /**
     * Compared with startsWith, so a multi-valued Series Type such as 'GATED\IMAGE' passes, while
     * 'STATIC\IMAGE' does not.
     */
    static final String SERIES_TYPE = "GATED";


    public GatedPT4DExtension() {
        // Starts as time-based. Each isCompatibleWith call that passes the base filters and finds
        // a first image overwrites this with what the study's header says.
        setTimeBased(true);
    }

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
                    // list must then be non-empty, or get(0) throws.
                    dicomHeader = dicomStudy.getPreloadedDicomHeaders().get(0);
                }

                final dicomTLV seriesTypeTlv = dicomHeader.getTLV(0x00541000);
                // A missing Series Type does not reject the series; compatible stays true and the
                // time-slot step decides.
                if (seriesTypeTlv != null) {
                    String seriesType = seriesTypeTlv.getValueAsString();
                    compatible = seriesType.startsWith(SERIES_TYPE);
                    if (LOGGER.isTraceEnabled()) {
                        String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                        LOGGER.trace("Compatibility check (Series Type prefix '{}') : dicomStudy [{}] is {} compatible with extension '{}': Type is '{}'",
                                SERIES_TYPE,
                                studyInfo,
                                compatible ? "" : "not ",
                                this.getClass().getSimpleName(),
                                seriesType);
                    }
                } else if (LOGGER.isTraceEnabled()) {
                    String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                    LOGGER.trace("Compatibility check (Series Type prefix '{}'):  dicomStudy [{}] compatibility with extension '{}' skipped: Type is not present  ",
                            SERIES_TYPE,
                            studyInfo,
                            this.getClass().getSimpleName());
                }

                final dicomTLV timeSlotsTlv = dicomHeader.getTLV(0x00540071);
                // Runs only if the Series Type step left the series compatible. A Series Type
                // mismatch and a missing time-slot attribute both go to the else branch, which
                // rejects the series and clears the flag.
                if (compatible && timeSlotsTlv != null) {
                    final int nbTimeSlots = timeSlotsTlv.getInt();
                    // Set before the test below, which reads it back. A single time slot means not
                    // time-based and therefore not compatible.
                    setTimeBased(nbTimeSlots > 1);
                    // Make sure complete series - don't display partial series
                    final Map<String, List<dicomImage>> positionMap = getImagePositionMap(dicomStudy);
                    // The allowed number of positions uses integer division. For example, 10 slots
                    // and 470 images allow at most 47 distinct positions, so 48 positions fail.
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
                    setTimeBased(false);
                }
            } else {
                // Here, a missing first image rejects the series.
                compatible = false;
                if (LOGGER.isTraceEnabled()) {
                    String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                    LOGGER.trace("Compatibility check: dicomStudy [{}] is not compatible with extension '{}': There is no image",
                            studyInfo,
                            this.getClass().getSimpleName());
                }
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
        return new GatedPT4DKeyGenerator(dicomStudy);
    }


    @Override
    protected Pattern getImageTypePattern() {
        // Null turns off the base image type filter. The Series Type prefix is checked in
        // isCompatibleWith instead.
        return null;
    }

    @Override
    protected String[] getSopClassUIDs() {
        return SUPPORTED_SOP_CLASS_UIDS;
    }
}
