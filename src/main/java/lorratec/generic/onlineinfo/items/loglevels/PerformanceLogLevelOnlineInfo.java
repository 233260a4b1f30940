/*
 * Performance view of log levels, listing only loggers whose names start with tm.perf. and reusing
 * the shared table and popup.
 */
package lorratec.generic.onlineinfo.items.loglevels;

import org.apache.commons.lang3.StringUtils;

public class PerformanceLogLevelOnlineInfo extends AbstractLogLevelOnlineInfo {

    @Override
    public String getName() {
        return "Performance";
    }

    @Override
    boolean logMustBeDisplayed(String loggerName) {
        return StringUtils.startsWith(loggerName, "tm.perf.");
    }
}
