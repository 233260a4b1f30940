/*
 * Maps transfer syntax identifiers to storescu proposition strings, read once from a properties
 * file. The file's path comes from an application setting. If the setting is empty, the file is
 * absent, or reading fails, the mapping stays empty. isConfigured then reports false, and every
 * lookup yields an empty string.
 */
package lorratec.dicom;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;

public class StoreScuTransferSyntaxPropositions {

    private static final Logger DICOM_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM_SEND);

    private static final String CONFIG_FOR_STORESCU_TRANSFER_SYNTAX_PROPOSITIONS = "localStoreScuPropositionFile";

    private Properties transferSyntaxesToConfig = new Properties();

    public StoreScuTransferSyntaxPropositions() {

        String fileName = thisLorratecApplication.getProperties(CONFIG_FOR_STORESCU_TRANSFER_SYNTAX_PROPOSITIONS);

        File configFile = null;
        if (!StringUtils.isEmpty(fileName)) {
            configFile = new File(fileName);
        }

        // A missing file is not an error and is not logged. Only an IOException while reading is
        // logged, and construction still succeeds.
        if (configFile != null && configFile.exists()) {
            try (FileInputStream in = new FileInputStream(configFile)) {
                transferSyntaxesToConfig.load(in);
            } catch (IOException e) {
                DICOM_LOGGER.error("Impossible to read configuration file {}", fileName, e);
            }
        }
    }

    /**
     * Tells if the properties for storescu transfer syntaxes are configured.
     *
     * @return true if properties file contains configuration parameters.
     */
    public boolean isConfigured() {
        // True as soon as the file supplied at least one key, whatever the values are.
        return !transferSyntaxesToConfig.isEmpty();
    }

    public String getPropositionForTransferSyntax(String transferSyntax) {
        // Null or empty input, and syntaxes that are not in the file, all return "" rather than
        // null. Callers can concatenate the result without checking it.
        if (StringUtils.isEmpty(transferSyntax)) {
            return "";
        }
        String proposition = transferSyntaxesToConfig.getProperty(transferSyntax);
        if (proposition == null) {
            return "";
        } else {
            return proposition;
        }
    }
}
