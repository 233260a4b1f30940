/*
 * Testing view of log levels. It lists loggers under tm.test. and adds a popup item that switches
 * a fixed set of testing loggers between TRACE and OFF together. logsActive starts false, so the
 * first click sets TRACE. The flag flips after each click and tracks only this item, not level
 * changes made through the other menu items.
 */
package lorratec.generic.onlineinfo.items.loglevels;

import ch.qos.logback.classic.Level;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;

import lorratec.generic.onlineinfo.OnlineInfoManager;

public class TestingLogLevelOnlineInfo extends AbstractLogLevelOnlineInfo {

    private boolean logsActive = false;

    private List<String> testingLoggerNames;

    @Override
    public String getName() {
        return "Testing";
    }

    @Override
    boolean logMustBeDisplayed(String loggerName) {
        return StringUtils.startsWith(loggerName, "tm.test.");
    }

    @Override
    public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {
        final JMenuItem activateTestingLogs = new JMenuItem(logsActive ? "Deactivate testing logs":"Activate testing logs");
        activateTestingLogs.addActionListener(e -> {
            for (String testingLoggerName : getTestingLoggerNames()) {
                // Each change goes through changeLoggerLevel, which also removes any saved level
                // for that logger.
                changeLoggerLevel(testingLoggerName, logsActive ? Level.OFF : Level.TRACE);
            }
            logsActive = !logsActive;
            OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(TestingLogLevelOnlineInfo.this);
        });
        final JPopupMenu popupMenu = super.buildPopup(model, selectedRows, selectedCol, parentFrame);
        popupMenu.add(activateTestingLogs, 0);
        popupMenu.add(new JPopupMenu.Separator(), 1);
        return popupMenu;
    }

    private List<String> getTestingLoggerNames() {
        // Builds the fixed list on first use and reuses it on later calls.
        if (testingLoggerNames == null || testingLoggerNames.isEmpty()) {
            testingLoggerNames = new ArrayList<>();
            testingLoggerNames.add("tm.test.anatomicalcomparisonresult");
            testingLoggerNames.add("tm.test.stresstest");
            testingLoggerNames.add("tm.test.stdev");
        }
        return testingLoggerNames;
    }
}
