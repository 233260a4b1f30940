/*
 * Presents logback loggers as a four-column table (logger name, category description, effective
 * level, whether a saved level exists) and offers a popup to change, save or reset their levels.
 * getTableModel first applies levels stored by LogLevelPersister to the defined loggers. It then
 * keeps only the rows that pass the package-private hooks logMustBeDisplayed and filterLogs, which
 * subclasses override to select their share of loggers. Each popup action changes logger levels or
 * the saved store, then calls notifyOnlineInfoChanged so the table is rebuilt from current state.
 * The actions read cells by column index, so they rely on the column order built in getTableModel.
 */
package lorratec.generic.onlineinfo.items.loglevels;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.lorratec.log.util.LogBackUtils;

import java.awt.Frame;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.onlineinfo.OnlineInfoManager;
import lorratec.generic.ui.utils.LogLevelPersister;

public abstract class AbstractLogLevelOnlineInfo implements IOnlineInfo, IOnlineInfoPopupListener {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    @Override
    public int[] getColumnWidth() {
        // Widths follow the four columns of getTableModel in order: logger, description, level,
        // saved flag.
        return new int[]{100, 400, 40, 40};
    }

    @Override
    public Vector<String> getPath() {
        // Subclasses shown here share this tree location and differ only by getName.
        final Vector<String> path = new Vector<String>();
        path.add("Lorratec");
        path.add("Log Levels");
        return path;
    }

    @Override
    public TableModel getTableModel() {
        final DefaultTableModel model = new DefaultTableModel(new Object[]{"Logger", "Description", "Log level", "Saved ?"}, 0);
        // Building the list also applies saved levels, so the level column below already reflects
        // saved overrides.
        final List<Logger> loggers = buildLoggerList();
        for (final Logger logger : loggers) {
            final String loggerName = logger.getName();
            if (!logMustBeDisplayed(loggerName)) {
                continue;
            }
            // The category is resolved from the logger name and passed to filterLogs, which may
            // drop the row.
            final LoggerCategory category = LoggerCategory.getEnum(loggerName);
            if (filterLogs(category)) {
                continue;
            }
            // getEffectiveLevel inherits from the nearest ancestor that has a level set, so a
            // logger with no level of its own still shows the level that actually applies to it.
            final ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
            model.addRow(new Object[]{loggerName, category.getDescription(), logbackLogger.getEffectiveLevel(),
                    LogLevelPersister.getInstance().isCustomLogLevels(loggerName)});
        }
        return model;
    }

    /**
     * Hook that lets subclasses keep loggers by name; the base keeps every logger.
     */
    boolean logMustBeDisplayed(String loggerName) {
        return true;
    }

    /**
     * Hook that returns true to drop a row by its category; the base drops none.
     */
    boolean filterLogs(LoggerCategory category) {
        return false;
    }

    @Override
    public JPopupMenu buildPopup(final TableModel model, final int[] selectedRows, final int selectedCol, final Frame parentFrame) {
        final JMenuItem persist = new JMenuItem("Save log level");
        final JMenuItem persistAll = new JMenuItem("Save all log levels");
        final JMenuItem reset = new JMenuItem("Reset to default");
        final JMenuItem resetAll = new JMenuItem("Reset all saved to default");
        // Enabled state is read from column 3 of the first selected row only; with no selection or
        // an empty table, both reset items keep their default enabled state.
        if (selectedRows.length > 0 && model.getRowCount() > 0 && model.getColumnCount() > 0) {
            final Boolean saved = (Boolean) model.getValueAt(selectedRows[0], 3);
            reset.setEnabled(true);
            resetAll.setEnabled(saved);
        }
        final JMenuItem refresh = new JMenuItem("Refresh");
        final JMenuItem off = new JMenuItem("Disable logger");
        final JMenuItem error = new JMenuItem("Change level to ERROR");
        final JMenuItem warning = new JMenuItem("Change level to WARNING");
        final JMenuItem info = new JMenuItem("Change level to INFO");
        final JMenuItem debug = new JMenuItem("Change level to DEBUG");
        final JMenuItem trace = new JMenuItem("Change level to TRACE");

        persist.addActionListener(e -> {
            // Saves the level shown in column 2 of the first selected row. Level.toLevel parses
            // the displayed text back into a level, for example DEBUG becomes Level.DEBUG, and it
            // falls back to DEBUG for text it cannot parse.
            LogLevelPersister.getInstance().persist(model.getValueAt(selectedRows[0], 0).toString(), Level.toLevel(model.getValueAt(selectedRows[0], 2).toString()));
            OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(AbstractLogLevelOnlineInfo.this);
        });
        persistAll.addActionListener(e -> {
            // Saves every row in the model, which holds only the loggers this view displays.
            for (int i = 0; i < model.getRowCount(); i++) {
                LogLevelPersister.getInstance().persist(model.getValueAt(i, 0).toString(), Level.toLevel(model.getValueAt(i, 2).toString()));
                OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(AbstractLogLevelOnlineInfo.this);
            }
        });
        reset.addActionListener(e -> {
            // Removes the saved level, then reloads the logback configuration so the logger
            // returns to its configured level instead of keeping the level set at runtime.
            LogLevelPersister.getInstance().remove(model.getValueAt(selectedRows[0], 0).toString());
            forceLoggerContextReload();
            OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(AbstractLogLevelOnlineInfo.this);
        });
        resetAll.addActionListener(e -> {
            try {
                // If reset throws, the context is not reloaded and the view is not refreshed; only
                // the error is logged.
                LogLevelPersister.getInstance().reset();
                forceLoggerContextReload();
                OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(AbstractLogLevelOnlineInfo.this);
            } catch (IOException e1) {
                LOGGER.error("Cannot delete properties file");
            }
        });
        // Level changes apply to every selected row, whereas save and reset use only the first
        // selected row.
        off.addActionListener(e -> changeMultipleLoggersLevel(selectedRows, model, Level.OFF));

        error.addActionListener(e -> changeMultipleLoggersLevel(selectedRows, model, Level.ERROR));

        warning.addActionListener(e -> changeMultipleLoggersLevel(selectedRows, model, Level.WARN));

        info.addActionListener(e -> changeMultipleLoggersLevel(selectedRows, model, Level.INFO));

        debug.addActionListener(e -> changeMultipleLoggersLevel(selectedRows, model, Level.DEBUG));

        trace.addActionListener(e -> changeMultipleLoggersLevel(selectedRows, model, Level.TRACE));

        refresh.addActionListener(e -> OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(AbstractLogLevelOnlineInfo.this));

        final JPopupMenu popupMenu = new JPopupMenu();

        popupMenu.add(refresh);
        popupMenu.addSeparator();

        // Row-specific items are added only when at least one row is selected.
        if (selectedRows.length >= 1) {
            popupMenu.add(persist);
        }
        popupMenu.add(persistAll);

        if (selectedRows.length >= 1) {
            popupMenu.add(reset);
        }
        popupMenu.add(resetAll);
        popupMenu.addSeparator();


        if (selectedRows.length >= 1) {
            popupMenu.add(off);
            popupMenu.add(error);
            popupMenu.add(warning);
            popupMenu.add(info);
            popupMenu.add(debug);
            popupMenu.add(trace);
            popupMenu.addSeparator();
        }
        return popupMenu;
    }

    /**
     * Finds the default logback configuration file, clears the whole context and applies that file
     * again, which discards runtime levels on every logger, including loggers not shown in this
     * table. Saved levels come back on the next getTableModel call through buildLoggerList.
     */
    private void forceLoggerContextReload() {
        final LoggerContext loggerContext = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        final ContextInitializer ci = new ContextInitializer(loggerContext);
        final URL url = ci.findURLOfDefaultConfigurationFile(true);
        loggerContext.reset();
        // If configuration fails, the error is logged and the context stays in its reset state.
        try {
            ci.configureByResource(url);
        } catch (JoranException e) {
            LOGGER.error("Problem while trying to reload the logback context", e);
        }
    }

    /**
     * Row indexes refer to the given model, so they must come from the same table the popup was
     * built for.
     */
    private void changeMultipleLoggersLevel(int[] selectedRows, TableModel model, Level level) {
        for (int selectedRow : selectedRows) {
            final String loggerName = (String) model.getValueAt(selectedRow, 0);
            changeLoggerLevel(loggerName, level);
        }
    }

    /**
     * Sets the level at runtime and deletes any saved level for that logger, so a manual change
     * clears the Saved flag until the user saves again.
     */
    void changeLoggerLevel(final String selectedLogName, final Level logLevel) {
        ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(selectedLogName)).setLevel(logLevel);
        LogLevelPersister.getInstance().remove(selectedLogName);
        OnlineInfoManager.getOnlineInfoManager().notifyOnlineInfoChanged(this);
    }

    /**
     * Applies each saved level to the defined logger of the same name before display; a saved name
     * with no matching defined logger is ignored here.
     */
    private List<Logger> buildLoggerList() {
        final List<Logger> loggers = LogBackUtils.getDefinedLoggers();
        final Properties properties = LogLevelPersister.getInstance().read();
        for (final Logger logger : loggers) {
            if (properties.containsKey(logger.getName())) {
                final ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
                logbackLogger.setLevel(Level.toLevel(properties.getProperty(logger.getName())));
            }
        }
        return loggers;
    }
}
