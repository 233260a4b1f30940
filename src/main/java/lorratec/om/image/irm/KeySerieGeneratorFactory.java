package lorratec.om.image.irm;

import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.om.image.dicomStudy;

/**
 * Factory to instantiate the right generator for a dataset.
 * <p>
 * Allow to have default generators if non can be found.
 * 
 */
public class KeySerieGeneratorFactory {

    /**
     * Logger instance
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerCategory.TM_MPR.getCategoryName() + ".4d");
    /**
     * Singleton implementation
     */
    private static KeySerieGeneratorFactory instance = null;
    /**
     * List of all loaded generator (only 4d extensions)
     */
    private List<KeySerieExtension> keyGenerators = new ArrayList<KeySerieExtension>();

    private KeySerieGeneratorFactory() {
        init();
    }

    /**
     * Get the singleton instance of the KeySerieGeneratorFactory
     * 
     * @return a KeySerieGeneratorFactory instance
     */
    public static KeySerieGeneratorFactory getInstance() {
        // Lazy creation is not synchronized, so concurrent first calls can build more than one
        // factory.
        if (instance == null) {
            instance = new KeySerieGeneratorFactory();
        }
        return instance;
    }

    /**
     * Creates the KeySerieGenerator for a specific dicomStudy.<br>
     * This method will try to find the appropriated one based on all loaded extensions. If none has been found,
     * a basic generator is created.
     * 
     * @param dicomStudy the study for which to get the key generator
     * @return a KeySerieGenerator for the dicomStudy
     */
    public KeySerieGenerator createKeySerieGenerator(dicomStudy dicomStudy) {
        // Order matters here: the first extension that reports itself compatible and returns a
        // non-null generator wins. A compatible one returning null lets the search go on. The list
        // is in the order the ExtensionManager provides.
        KeySerieGenerator generator = null;
        // iterate over all generators to get the key generator
        for (KeySerieExtension extension : keyGenerators) {
            // the first compatible extension providing a generator is used
            if (extension.isCompatibleWith(dicomStudy)) {
                if (LOGGER.isTraceEnabled()) {
                    String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                    LOGGER.trace("Creating 4D key generator using extension '{}' for dicomStudy [{}]", extension.getName(), studyInfo);
                }
                generator = extension.createKeyGenerator(dicomStudy);
            }
            // stop if we have found the right generator
            if (generator != null) {
                break;
            }
        }
        // if none has been found create the basic one
        if (generator == null) {
            if (LOGGER.isTraceEnabled()) {
                String studyInfo = dicomStudy.getId() + " ('" + dicomStudy.getStudyInstanceUID() + "')";
                LOGGER.trace("Creating Basic key generator for dicomStudy [{}]", studyInfo);
            }
            // This is the fallback, so the method never returns null.
            generator = new BasicKeySerieGenerator(dicomStudy);
        }
        return generator;
    }

    /**
     * Load all extension implementing the {@link KeySerieExtension} interface.
     */
    private void init() {
        // get the extension which are KeySerieExtension
        for (Extension extension : ExtensionManager.getExtensions()) {
            // The list is built once, when the singleton is created, so extensions registered
            // later are not seen.
            if (extension instanceof KeySerieExtension) {
                KeySerieExtension keyExt = (KeySerieExtension) extension;
                LOGGER.info("Loading 4D extension: " + keyExt.getName());
                keyGenerators.add(keyExt);
            }
        }
        LOGGER.info("Loaded {} 4D extensions", keyGenerators.size());
    }
}
