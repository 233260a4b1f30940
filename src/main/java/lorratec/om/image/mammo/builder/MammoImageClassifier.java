package lorratec.om.image.mammo.builder;

import lorratec.dicom.DicomModalityType;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.om.image.DicomInstance;

/**
 * Utility class used to determine the classification of the given mammo dicom instance.
 * 
 */
public final class MammoImageClassifier {

    private static final MammoImageClassifier INSTANCE = new MammoImageClassifier();

    private MammoImageClassifier() {
    }

    /**
     * Singleton instance getter.
     * 
     * @return the MammoImageClassifier.
     */
    public static MammoImageClassifier getInstance() {
        return INSTANCE;
    }

    /**
     * Get the mammoModality for the given dicomInstance relative to the given dicom modality.
     * By default, it will check that the modality is MG (or CT/CR) and will return the value for a mono-frame
     * 
     * @param dicomInstance the dicomImage to classify
     * @param modality the modality of the dicom images
     * @return the MammoModality for the GivenDicomImage
     */
    public MammoModality classify(final DicomInstance dicomInstance, final String modality) {
        // Assumes a single frame, so MG, CT or CR always gives MAMMO here.
        return classify(dicomInstance, modality, 1);
    }

    /**
     * Get the mammoModality for the given dicomInstance relative to the given dicom modality and the number of frames.
     * By default, it will check that the modality is MG (or CT/CR)
     * 
     * @param dicomInstance the dicomImage to classify
     * @param modality the modality of the dicom images
     * @param nbFrames the number of frames for the given instance
     * @return the MammoModality for the GivenDicomImage
     */
    public MammoModality classify(final DicomInstance dicomInstance, final String modality, final int nbFrames) {

        MammoModality result = null;

        // The comparison ignores case. A null modality or any other modality yields null.
        if (modality != null
                && (modality.equalsIgnoreCase(DicomModalityType.MG.getAcronym()) || modality.equalsIgnoreCase(DicomModalityType.CT.getAcronym())
                        || modality.equalsIgnoreCase(DicomModalityType.CR.getAcronym()))) {

            // Only a count above 1 gives TOMO. A count of 0 or below is treated as MAMMO.
            result = nbFrames > 1 ? MammoModality.TOMO : MammoModality.MAMMO;
        }

        return result;
    }
}
