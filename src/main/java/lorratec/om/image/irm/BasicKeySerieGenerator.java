/*
 * Builds a grouping key for each image header from a fixed set of discriminating DICOM attributes,
 * plus any extra attributes named by a display layout found for the study. The constructor looks
 * up that layout once. generateKey then returns the collected string values with a flag that says
 * whether the series description marks the series as ADC.
 */
package lorratec.om.image.irm;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.dicom.DicomModalityType;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.viewer.ViewerType;

public class BasicKeySerieGenerator implements KeySerieGenerator {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final String DEFAULT_ADC_TAG = "ADC";

    private dicomStudy dicomStudy;

    /**
     * The display layout found when this generator was built. It is null when none was found or no
     * study was given, and then no additional fields go into the key.
     */
    private ImageWindowParam displayFound;

    public BasicKeySerieGenerator(dicomStudy dicomStudy) {
        this.dicomStudy = dicomStudy;
        if (dicomStudy != null) {
            displayFound = DisplayLayoutManager.getInstance().findAndApplyExistingDisplay(this.dicomStudy, false, ViewerType.VIEWER_UNKNOWN, null, false);
        }
    }

    /**
     * With no study, keys hold only the discriminant values and the ADC flag.
     */
    public BasicKeySerieGenerator() {
        dicomStudy=null;
    }

    /**
     * The declaration order fixes the order of values in every generated key, so adding or
     * reordering entries changes all keys.
     */
    public enum DiscriminantDicomTlvTags {
        // Tags with a modality are only used for series of that modality.
        DiffusionBValue(0x00189087, null),
        /**
         * Private b-value element. When it is absent from the header, generateKey looks it up
         * again through a private creator.
         */
        PrivateDiffusionBValue(DicomTlvTags.computeTag(0x0019, 0x000C), null),
        TemporalPositionIdentifier(0x00200100, null),
        TemporalPositionIndex(0x00209128, null),
        EchoTime(0x00180081, null),
        AcquisitionNumber(0x00200012, DicomModalityType.MR),
        ProtocolName(0x00181030, null),
        SequenceName(0x00180024, null);

        private int tag;
        private DicomModalityType modalityType;

        private DiscriminantDicomTlvTags(final int tag, final DicomModalityType modalityType) {
            this.tag = tag;
            this.modalityType = modalityType;
        }

        public Integer getTag() {
            return tag;
        }

        public DicomModalityType getModalityType() {
            return modalityType;
        }
    }

    @Override
    public KeySerieSequencer generateKey(dicomHeader dicomHeader) {
        List<String> values = new ArrayList<String>();
        final dicomTLV tlvModality = dicomHeader.findATLV(0x00080060);
        String modality = "";
        // A missing modality is logged but not fatal. The modality stays empty and generation goes
        // on with it.
        if (tlvModality == null) {
            LOGGER.error("The field modality of the serie doesn't exist. Cannot separate correctly the phase !");
        } else {
            modality = tlvModality.getValueAsString();
        }
        for (DiscriminantDicomTlvTags discriminant : DiscriminantDicomTlvTags.values()) {
            // Entries with no modality always contribute a value. Restricted entries contribute
            // only when their acronym equals the header's modality, so AcquisitionNumber is in the
            // key only for MR.
            if (discriminant.getModalityType() == null || discriminant.getModalityType().getAcronym().equals(modality)) {
                dicomTLV dicomTLV = dicomHeader.findATLV(discriminant.getTag());
                // An absent attribute adds an empty string rather than nothing, so each value
                // keeps the same position across images.
                if (dicomTLV == null) {
                    if (discriminant.equals(DiscriminantDicomTlvTags.PrivateDiffusionBValue)) {
                        dicomTLV privateDicomTLV = dicomHeader.getThirdPartyPrivateTLV(discriminant.getTag(), "SIEMENS MR HEADER",
                                dicomHeader.getTlvs());
                        if (privateDicomTLV == null) {
                            values.add("");
                        } else {
                            values.add(privateDicomTLV.getValueAsString());
                        }
                    } else {
                        values.add("");
                    }
                } else {
                    values.add(dicomTLV.getValueAsString());
                }
            }
        }

        if (dicomStudy!=null && displayFound!=null) {
            List<String> additionalDicomFields = displayFound.getAdditionalDicomFieldSplit();
            for (String additionalDicomField:
                    additionalDicomFields) {
                // Integer.decode accepts both hex strings such as "0x0020000E" and plain decimals.
                // Any other text throws NumberFormatException.
                dicomTLV dicomTLV= dicomHeader.findATLV(Integer.decode(additionalDicomField));
                if(dicomTLV==null){
                    values.add("");
                }else{
                    values.add(dicomTLV.getValueAsString());
                }

            }
        }

        // Use the "mpr.4d.adcIdentifiers" system.properties to know which series description (contain the identifier)
        // will be considered as an ADC. The separator is ";".
        // If the property is empty, it is the Apparent Diffusion Coefficient by default
        List<String> identifiers = thisLorratecApplication.getListProperty("mpr.4d.adcIdentifiers", ";", DEFAULT_ADC_TAG);
        dicomTLV seriesDescriptionTLV = dicomHeader.findATLV(0x0008103E);
        // True when the series description contains any configured identifier, ignoring case, with
        // the identifier trimmed. For example, 'DWI adc map' with the default 'ADC' gives true. A
        // missing description gives false.
        String containedIdentifiers = identifiers.stream().filter(x -> seriesDescriptionTLV != null &&
                StringUtils.containsIgnoreCase(seriesDescriptionTLV.getValueAsString(), x.trim())).findFirst().orElse(null);
        return new KeySerieSequencer(values, containedIdentifiers != null);
    }
}
