/*
 * Assigns each image of a gated NM series to a phase. It divides the image's instance number by
 * the slices per phase, which comes from the study's slice count and the header's Number of Time
 * Slots. If either attribute is missing, the key values stay empty.
 */
package lorratec.om.image.irm;

import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomTLV;

/**
 * Key generator for gated NM: the key holds only the phase number, derived from the image's
 * Lorratec instance number.
 */
public class GatedNM4DKeyGenerator implements KeySerieGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerCategory.TM_MPR.getCategoryName() + ".4d");

    private dicomStudy dicomStudy;



    public GatedNM4DKeyGenerator(dicomStudy dicomStudy) {
        this.dicomStudy = dicomStudy;

    }

    @Override
    public KeySerieSequencer generateKey(final dicomHeader dicomHeader) {
        List<String> values = new ArrayList<String>();
        final dicomTLV instanceNrTlv = dicomHeader.getLorratecPrivateTLV(0x00290000);
        final dicomTLV nbTimeSlotTlv = dicomHeader.findATLV(0x00540071);

        if(nbTimeSlotTlv!=null && instanceNrTlv!=null) {
            int instanceNr= instanceNrTlv.getInt();

            int nbImages=dicomStudy.getNbSlices();
            int nbPhases=nbTimeSlotTlv.getInt();
            int nbSlicesPerPhase=nbImages/nbPhases;
            // Example: 256 images and 8 time slots give 32 slices per phase, so instance 31 falls
            // in phase 0 and instance 32 in phase 1.
            int phaseNr= instanceNr/nbSlicesPerPhase;
            values.add(Integer.toString(phaseNr));
        }else if(LOGGER.isDebugEnabled())
        {
            LOGGER.warn("Could not get all dicom information to calculate phase, 4D may not have been intialized correctly");
        }
        return new KeySerieSequencer(values, false);
    }
}
