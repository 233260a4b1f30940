/*
 * Holds the settings of one supervised batch: the command to run and its working directory, an
 * optional echo command used as a liveness probe, and the check, retry and restart limits.
 * loadFromElement fills the fields from a CONFIG child and an optional CHECK child. Any value that
 * is absent or empty keeps its default, so -1, an empty string or null mean not configured.
 * BatchManager owns one instance, and every BatchRunner it creates reads that same instance.
 */
package telvetro.worklist;

import java.io.File;
import java.util.Calendar;

import org.w3c.dom.Element;

import lorratec.db.util_2;
import lorratec.util.FileUtilities;
import lorratec.util.XmlUtilities;

class BatchInfo  {
	String displayName = "";
	int activityType = -1;
	String activityCommand = "";
	String activityDirectory = "";
	int nbActivityRetriesBefAlarm = -1;
	String echoCommand = "";
	int nbEchoRetriesBefRestart = -1;
	int checkInterval = -1;
    long restartInterval = -1;
    Calendar restartTime = null;

    protected BatchInfo() { } 

    /**
     * Numeric values go through Integer.parseInt, so text such as "5s" raises
     * NumberFormatException, which is not among the declared exceptions.
     */
    public void loadFromElement(XmlUtilities xml, Element element)
            throws XmlUtilities.XMLParsingException {
        Element node1 = xml.getElement(element, "CONFIG", false);
        String value = xml.getElementCData(node1, "TYPE", true);
        if (value != null && !value.isEmpty()) {
            activityType = Integer.parseInt(value);
        }
        value = xml.getElementCData(node1, "NAME", false);
        if (value != null && !value.isEmpty()) {
            displayName = value;
        }
        value = xml.getElementCData(node1, "COMMAND", false);
        if (value != null && !value.isEmpty()) {
            // The command and directory are stored after passing through quotePath, so BatchRunner
            // executes the quoted form.
            activityCommand = FileUtilities.quotePath(new File(value));
        }
        value = xml.getElementCData(node1, "DIRECTORY", false);
        if (value != null && !value.isEmpty()) {
            activityDirectory = FileUtilities.quotePath(new File(value));
        }

        // The whole CHECK block is optional. Without it, every check, echo and restart setting
        // keeps its -1 or null default, and BatchManager then skips its supervision loop.
        node1 = xml.getElement(element, "CHECK", true);
        if (node1 != null) {
            value = xml.getElementCData(node1, "CHECK_INTERVAL", true);
            if (value != null && !value.isEmpty()) {
                checkInterval = Integer.parseInt(value);
            }
            value = xml.getElementCData(node1, "ECHO", true);
            if (value != null && !value.isEmpty()) {
                echoCommand = value;
            }
            value = xml.getElementCData(node1, "NUMBER_OF_RETRIES", true);
            if (value != null && !value.isEmpty()) {
                nbActivityRetriesBefAlarm = Integer.parseInt(value);
            }
            value = xml.getElementCData(node1, "NUMBER_OF_ECHO", true);
            if (value != null && !value.isEmpty()) {
                nbEchoRetriesBefRestart = Integer.parseInt(value);
            }
            value = xml.getElementCData(node1, "RESTART_INTERVAL", true);
            if (value != null && !value.isEmpty()) {
                // restartInterval is in seconds: BatchManager multiplies it by 1000 and compares
                // it with elapsed milliseconds, so 3600 means a restart every hour.
                restartInterval = Integer.parseInt(value);
            }
            value = xml.getElementCData(node1, "RESTART_TIME", true);
            if (value != null && !value.isEmpty()) {
                // Only the hour, minute and second of this calendar are used later, to build
                // today's restart instant.
                restartTime = util_2.getCalendarFromDicomHour(value, 0);
            }
        }
    }

	/**
	 * Sleep in milliseconds used by the check loop when checkInterval is negative.
	 */
	static final int defaultCheckInterval = 1;

}
