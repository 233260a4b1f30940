package lorratec.om.image.irm;

import lorratec.om.image.dicomHeader;

/**
 * Key generator for the 4d image serie.<br>
 * It must return a list of string which are the sequencer keys.
 * <p>
 * The returned list of string must always contains the same number of string.<br>
 * For example : [1,2,3] is valid. [1,2] [1] are not valid.
 * 
 */
public interface KeySerieGenerator {

    /**
     * Generate a new {@link KeySerieSequencer} instance which contains key values used for the 4D sequencer.<br>
     * Ensure to add the image index (corresponding number) if the rule depends on a number (e.g., phase 1, 2 ...).
     * 
     * @param image the image to get information from it
     * @return a list of string key used by the sequencer
     */
    KeySerieSequencer generateKey(dicomHeader image);
}
