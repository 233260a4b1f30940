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
 * Gated NM Image key generator. It builds the key from the values of the given dicom tags.
 * 
 */
public class GenericGatedNM4DKeyGenerator implements KeySerieGenerator {

    /**
     * Logger instance
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerCategory.TM_MPR.getCategoryName() + ".4d");

    /**
     * reference on dicomStudy instance
     */
    private dicomStudy dicomStudy;

    /**
     * tags whose values form the key
     */
    private List<Integer> dcmTags;

    public GenericGatedNM4DKeyGenerator(dicomStudy dicomStudy, List<Integer> dcmTags) {
        this.dicomStudy = dicomStudy;
        this.dcmTags = dcmTags;
    }

    /**
     * Key order follows the pointer order. A missing tag is skipped, not padded, so that key comes
     * out shorter and sorts before full-length keys.
     */
    @Override
    public KeySerieSequencer generateKey(dicomHeader header) {
        // initialize values list
        List<String> values = new ArrayList<String>();
        // look for each dicom tag value (each value will be a sequencer element)
        for (Integer tag : dcmTags) {
            dicomTLV tlv = header.findATLV(tag);
            if (tlv != null) {
                // add phase number to values list
                values.add(tlv.getValueAsString());
            } else {
                // This is logged at warn level, but only when debug is enabled.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.warn("Cannot find {},{} dicom tag, 4D may not have been intialized correctly",
                            Integer.toHexString(tag >>> 16).toUpperCase(),
                            Integer.toHexString(tag & 0xFFFF).toUpperCase());
                }
            }
        }
        return new KeySerieSequencer(values, false);
    }
}
