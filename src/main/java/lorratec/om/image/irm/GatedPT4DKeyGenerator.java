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
 * Gated PT4D Image key generator. It calculates the phase number based on the tags :
 * Instance Number [(0x0020, 0x0013)]<br>
 * and<br>
 * Number of Time Slots [(0x0054, 0x0071)]
 * 
 */
public class GatedPT4DKeyGenerator implements KeySerieGenerator {

    /**
     * Logger instance
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerCategory.TM_MPR.getCategoryName() + ".4d");

    /**
     * reference on dicomStudy instance
     */
    private dicomStudy dicomStudy;

    /**
     * The study is read again on every generateKey call, so the slice count used is the one
     * current at that moment.
     */
    public GatedPT4DKeyGenerator(dicomStudy dicomStudy) {
        this.dicomStudy = dicomStudy;
    }

    /**
     * Example: 60 images and 3 time slots give 20 slices per phase, so instance numbers 1-20 map
     * to phase 0 and 21-40 to phase 1. An instance number of 0 gives -1/20, which is 0 under
     * integer division, so it also lands in phase 0. If fewer images than time slots are loaded,
     * the per-phase count is 0 and the image is put in phase 0. When either tag is missing, the key is
     * empty, so every such image shares one key.
     */
    @Override
    public KeySerieSequencer generateKey(dicomHeader header) {
        // initialize values list
        List<String> values = new ArrayList<String>();
        // look for instance number tag (0020,0013)
        dicomTLV instanceNrTlv = header.findATLV(2097171);
        // look for nb time slots tag (0054,0071)
        dicomTLV nbTimeSlotTlv = header.findATLV(5505137);
        // check tags presence
        if (nbTimeSlotTlv != null && instanceNrTlv != null) {
            // read instance number value
            int instanceNr = instanceNrTlv.getInt();
            // read total number of images
            int nbImages = dicomStudy.getNbSlices();
            // read nb time slots value
            int nbPhases = nbTimeSlotTlv.getInt();
            // calculate the number of slices per phase
            int nbSlicesPerPhase = nbPhases != 0 ? nbImages / nbPhases : 0;
            // calculate the phase nr
            int phaseNr = nbSlicesPerPhase != 0 ? (instanceNr - 1) / nbSlicesPerPhase : 0;
            // add phase number to values list
            values.add(Integer.toString(phaseNr));
        } else if (LOGGER.isDebugEnabled()) {
            // This is logged at warn level, but only when debug is enabled.
            LOGGER.warn("Could not get all dicom information to calculate phase, 4D may not have been intialized correctly");
        }
        return new KeySerieSequencer(values, false);
    }
}
