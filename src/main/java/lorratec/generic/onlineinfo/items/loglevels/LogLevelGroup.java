/*
 * Core view of log levels. It shows loggers outside the tm.perf and tm.test prefixes and hides
 * reporting categories and nested categories unless the user turns on the advanced view. The
 * advanced flag is kept on the instance and toggled by a popup check box, which triggers a refresh
 * so the table is rebuilt with the new filter.
 */
package lorratec.generic.onlineinfo.items.loglevels;

import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Frame;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;

import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.OnlineInfoManager;

public class LogLevelGroup extends AbstractLogLevelOnlineInfo implements IOnlineInfoGroup {

    private boolean advancedMode;

    @Override
    public Vector getOnlineinfos() {
        // Returns an empty group, so no child entries sit under this item.
        return new Vector();
    }

    @Override
    public String getName() {
        return "Core";
    }

    @Override
    boolean logMustBeDisplayed(String loggerName) {
        return !StringUtils.startsWith(loggerName, "tm.perf") && !StringUtils.startsWith(loggerName, "tm.test");
    }

    @Override
    boolean filterLogs(LoggerCategory category) {
        // With advanced mode off, a category named a.b.c has two dots and is hidden, while a.b has
        // one dot and stays. A reporting category is shown only when it is advanced-only and
        // advanced mode is on.
        if (category != null) {
            if ((category.isReporting() &&
                    (!category.mustDisplayInAdvancedModeOnly() || (category.mustDisplayInAdvancedModeOnly() && !advancedMode)))
                    || (!advancedMode && StringUtils.countMatches(category.getCategoryName(), ".") > 1)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public JPopupMenu buildPopup(final TableModel model, final int[] selectedRows, final int selectedCol, final Frame parentFrame) {
        final JMenuItem advancedView = new JCheckBoxMenuItem("Advanced view", advancedMode);
        advancedView.addActionListener(e -> {
            advancedMode = advancedView.isSelected();
            OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(LogLevelGroup.this);
        });
        final JPopupMenu popupMenu = super.buildPopup(model, selectedRows, selectedCol, parentFrame);
        popupMenu.add(advancedView, 0);
        popupMenu.add(new JPopupMenu.Separator(), 1);
        return popupMenu;
    }
}
