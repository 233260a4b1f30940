package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.Hashtable;

import org.slf4j.Logger;

import lorratec.generic.ConfigurationFile;
import lorratec.generic.thisLorratecApplication;

/**
 * This class provides a mapping between bundle extensions and their corresponding
 * external program which is used to view it.
 */
public class ExternalProgramMapping implements ConfigurationFileCommon.IConfigurationFileListener {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private String mappingConfigFile = null;
    private Hashtable mappings = new Hashtable();
    private static ExternalProgramMapping instance = null;

    /**
     * Lazily creates one shared instance; the check is unsynchronised, so concurrent first calls
     * can each build one.
     */
    public static ExternalProgramMapping getInstance() {
        if (instance == null) {
            instance = new ExternalProgramMapping();
        }
        return instance;
    }

    public ExternalProgramMapping() {
        // The file location comes from the bundleExtensionProgramMap property, defaulting to
        // bundleExtensionProgramMap.cfg under localCfgPath.
        mappingConfigFile = thisLorratecApplication.getProperties("bundleExtensionProgramMap", thisLorratecApplication.getProperties("localCfgPath") + File.separator + "bundleExtensionProgramMap.cfg");

        try {
            File f = new File(mappingConfigFile);
            // A missing file leaves the mapping empty, so every lookup returns null.
            if (!f.exists()) {
                return;
            }

            ConfigurationFile config = new ConfigurationFile(f);
            config.load(this);
        } catch (Throwable t) {
            if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Impossible to load mappingConfigFile [" + mappingConfigFile + "] ", t);
            }
        }
    }

    /**
     * Find the most appropriate external program which is able to view the bundle extension given
     * @param extension the extension to look the mapping
     * @return the most appropriate external program to view the extension given
     */
    public String getMappingForExtension(String extension) {
        if (extension == null) {
            return null;
        }
        LOGGER.info("External program mapping: for extension [" + extension.toLowerCase() + "], mapping = [" + (String) mappings.get(extension.toLowerCase() + "") + "]");
        // Keys are stored lowercase, so lookups are case-insensitive: "PDF" and "pdf" find the
        // same program.
        return (String) mappings.get(extension.toLowerCase() + "");
    }

    @Override
    public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property property)
            throws ConfigurationFileCommon.ParsingException {
        LOGGER.info("External program mapping: [" + property.getName().toLowerCase() + "] ==> [" + property.getValue() + "]");
        // A later entry with the same lowercased name replaces an earlier one; returning true
        // keeps loading.
        mappings.put(property.getName().toLowerCase(), property.getValue());
        return true;
    }
}
