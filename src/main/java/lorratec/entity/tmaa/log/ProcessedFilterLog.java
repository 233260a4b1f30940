package lorratec.entity.tmaa.log;

import java.io.File;

import lorratec.generic.thisLorratecApplication;

/**
 * This class provides static information about the file
 * 'localSysInfoPath\reporting\sentFilters.log'.
 */
public final class ProcessedFilterLog {

    /**
     * @return the file path pointing to 'localSysInfoPath\reporting\sentFilters.log'
     */
    public static String getLogFilePath() {
        // Built with File.separator, so the separator follows the running platform even though the
        // comments show backslashes.
        return thisLorratecApplication.getProperties("localSysInfoPath") + File.separator + "reporting" + File.separator + "sentFilters.log";
    }
    
    /**
     * @return the file path pointing to 'localSysInfoPath\reporting\sentFilters.log.bak'
     */
    public static String getBakFilePath() {
        // The backup sits beside the log and shares its name, with ".bak" added.
        return getLogFilePath() + ".bak";
    }

    // -------------------------------------------------------------

    /**
     * Private constructor (no instance).
     */
    private ProcessedFilterLog() {
    }
}
