package lorratec.om.image.irm;

import lorratec.om.image.dicomStudy;

/**
 * An extension which provides 4d capabilities (key generator & compatibility check)
 * 
 */
public interface KeySerieExtension {

    /**
     * Check if the extension is compatible with the study.
     * 
     * @param study with which the extension can be instantiated
     * @return true if compatible
     */
    boolean isCompatibleWith(dicomStudy study);

    /**
     * Returns the extension name.
     * 
     * @return name
     */
    String getName();

    /**
     * Creates a KeySerieGenerator for the extension.
     * 
     * @param study to get the key generator
     * @return a KeySerieGenerator for the extension
     */
    KeySerieGenerator createKeyGenerator(dicomStudy study);

}
