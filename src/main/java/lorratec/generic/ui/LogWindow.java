package lorratec.generic.ui;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.entity.tmr.tmr;
import lorratec.generic.onlineinfo.OnlineInfoGui;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.ui.components.JScrollPopupMenu;
import lorratec.generic.ui.enums.AutoRefreshInterval;
import lorratec.upgrade.GetLatestJarUpgradeClient;
import lorratec.util.AbstractDialogCommon;
import lorratec.util.ImageIconManagerCommon;
import lorratec.util.Language;
import lorratec.util.LanguageCommon;
import lorratec.util.thisLorratecApplicationCommon;

/**
 * Display Lorratec Logs in a Swing Window
 */
public class LogWindow extends JFrame implements Runnable {

    /** Standard Logger */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /** Default File to Display */
    public static final String DEFAULT_FILE_TO_DISPLAY = "aggregated";

    /** Number of Lines to Read from the End of a Log File */
    public static final int NUMBER_OF_LINES_TO_READ_FROM_END_OF_FILE = 500;

    /** Serialisation Version UID */
    private static final long serialVersionUID = 6335753582045374608L;

    /** Main Text Field */
    private final JTextPane displayedLogArea = new NonWrappingTextPane();

    /** The scheduler to refresh the window */
    private final ScheduledExecutorService refreshWindowScheduler;

    /** Position X */
    private final int posX;

    /** Position Y */
    private final int posY;

    /** Size X */
    private final int sizeX;

    /** Size Y */
    private final int sizeY;

    /** Timestamp of entity startup */
    private final LocalDateTime entityStartTime;

    /** Currently displayed log file */
    private File currentlyDisplayedLogFile;

    /** Denotes whether the logWindow has been built or not (delayed process) */
    private boolean isBuild = false;

    /** Auto scroll check box */
    private JCheckBox scrollCheckBox;

    /** Auto wrap check box */
    private JCheckBox wrapCheckBox;

    /** Auto refresh check box */
    private JCheckBox autoRefreshCheckBox;

    /** Auto refresh interval combo */
    private JComboBox<AutoRefreshInterval> autoRefreshIntervalComboBox;

    /** Combo list of available log files */
    private JComboBox<String> availableLogFiles;

    /** A normal style */
    private SimpleAttributeSet styleNormal;

    /** A debug style */
    private SimpleAttributeSet styleDebug;

    /** A warning style */
    private SimpleAttributeSet styleWarning;

    /** An error style */
    private SimpleAttributeSet styleError;

    /** Auto refresh handler */
    private Future<?> autoRefreshHandler;

    /** A flag for clearing the log */
    private String lastLineBeforeClear;

    /** The size of log file when it was last refreshed */
    private long currentlyDisplayedLogFileSizeWhenLastRefresh = 0;

    /** No update of log file list when it is being rebuilt */
    private boolean rebuildingLogFileList = false;

    /**
     * Constructor
     *
     * @throws HeadlessException The exception thrown when code that is dependent on a keyboard, display, or mouse is
     * called in an environment that does not support a keyboard, display, or mouse.
     */
    public LogWindow() {
        this(
                LanguageCommon.translate("Lorratec-Medical") + " : " + LanguageCommon.translate("LogFile Display") + " ("
                        + thisLorratecApplicationCommon.getProperties("lorratecName") + ")");
    }

    /**
     * Constructor
     *
     * @param windowTitle The title
     */
    public LogWindow(String windowTitle) {
        setTitle(windowTitle);

        entityStartTime = LocalDateTime.now();
        currentlyDisplayedLogFile = findDefaultFileToDisplay();
        posX = 20;
        posY = 100;
        sizeX = 1125;
        sizeY = 525;
        refreshWindowScheduler = Executors.newScheduledThreadPool(1);
        displayedLogArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        displayedLogArea.setPreferredSize(new Dimension(4000, 600));
        // This runs before buildLogWindow, while the styles are still null. The first load
        // therefore inserts unstyled text, and the size check then skips reloads until the file
        // grows.
        reloadCurrentLog();
    }

    private String findLocalSysInfoPath() {
        final String localSysInfoPath;
        if (thisLorratecApplication.isMacOsX()) {
            final String userHome = System.getProperty("user.home");
            localSysInfoPath = userHome + File.separator + "lorratec/tmrhe/logs";
        }
        else {
            // Use the configured path
            localSysInfoPath = StringUtils.replace(
                    thisLorratecApplicationCommon.getProperties("localSysInfoPath"), "\\", "/");
        }
        return localSysInfoPath;
    }

    protected String getTimestamp() {
        return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    /**
     * Find the most up to date log file of today. The most up to date file is the one with the highest order.
     *
     * @return the most up to date log file, or an empty File object if none is found.
     */
    protected File findDefaultFileToDisplay() {
        final String localSysInfoPath = findLocalSysInfoPath();
        final File[] files = new File(localSysInfoPath)
                .listFiles((java.io.FileFilter) new WildcardFileFilter(getDefaultFileName() + "." + getTimestamp() + ".*.log"));
        // A missing directory or no file for today gives a File with an empty name. Callers test
        // the name for blank before using it.
        if ((files == null) || (files.length == 0)) {
            return new File("");
        }
        else {
            int maxOrder = 0;
            for (final File file : files) {
                // The order is the part between "aggregated.<date>." and ".log", for example 3 in
                // aggregated.2020-01-31.3.log. A name whose middle part is not an integer throws
                // NumberFormatException here, because nothing catches it. When files exist,
                // maxOrder starts at 0, so order 0 is the lowest result.
                final int currentOrder = Integer.valueOf(StringUtils.substringBefore(StringUtils
                        .substringAfter(file.getName(), getDefaultFileName() + "." + getTimestamp() + "."), ".log"));
                if (currentOrder > maxOrder) {
                    maxOrder = currentOrder;
                }
            }
            final String defaultFilename = getDefaultFileName() + "." + getTimestamp() + "." + maxOrder + ".log";
            return new File(localSysInfoPath, defaultFilename);
        }
    }

    protected String getDefaultFileName() {
        return DEFAULT_FILE_TO_DISPLAY;
    }

    @Override
    public void run() {
        SwingUtilities.invokeLater(() -> {
            reloadAvailableLogFileList();
            reloadCurrentLog();
        });
    }

    /**
     * Build the window
     */
    private synchronized void buildLogWindow() {
        // Building is deferred until the window is first shown and then happens only once. The
        // method is synchronized because both setVisible overloads can call it.
        if (isBuild) {
            return;
        }
        isBuild = true;

        // Escape closes the window
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "Cancel");
        getRootPane().getActionMap().put("Cancel", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispatchEvent(new WindowEvent(LogWindow.this, WindowEvent.WINDOW_CLOSING));
            }
        });

        displayedLogArea.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_F2) {
                    OnlineInfoGui.open(thisLorratecApplicationCommon.getReferenceFrame());
                }
                else if ((e.getKeyCode() == KeyEvent.VK_F6) && (e.getModifiers() == InputEvent.SHIFT_MASK)
                        && thisLorratecApplication.isCurrentInstanceTMRorBigger()) {
                    // Reload jar file.
                    new GetLatestJarUpgradeClient().perform();
                }
            }
        });

        // Put listener on window closing to clear the 'lastLineBeforeClear'
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window discards the clear marker, so reopening it shows the full
                // tail again.
                lastLineBeforeClear = null;
            }
        });

        styleNormal = new SimpleAttributeSet();
        styleNormal.addAttribute(StyleConstants.FontSize, 11);

        styleWarning = new SimpleAttributeSet();
        styleWarning.addAttribute(StyleConstants.FontSize, 11);
        styleWarning.addAttribute(StyleConstants.Foreground, new Color(221, 151, 0));
        styleWarning.addAttribute(StyleConstants.Background, new Color(255, 247, 232));

        styleError = new SimpleAttributeSet();
        styleError.addAttribute(StyleConstants.FontSize, 11);
        styleError.addAttribute(StyleConstants.Foreground, Color.RED);
        styleError.addAttribute(StyleConstants.Background, new Color(255, 241, 209));

        styleDebug = new SimpleAttributeSet();
        styleDebug.addAttribute(StyleConstants.FontSize, 11);
        styleDebug.addAttribute(StyleConstants.Foreground, new Color(128, 22, 142));
        styleDebug.addAttribute(StyleConstants.Background, new Color(249, 209, 255));

        getContentPane().setLayout(new BorderLayout());

        final JPanel textPanel = new JPanel();
        final JScrollPane scrollText = new JScrollPane(displayedLogArea);
        textPanel.setLayout(new BorderLayout());
        textPanel.add(scrollText, BorderLayout.CENTER);
        getContentPane().add(textPanel, BorderLayout.CENTER);
        displayedLogArea.setPreferredSize(new Dimension(4000, sizeY));

        // Build the combo with all the filenames
        availableLogFiles = new JComboBox<String>(findAllLogFilesInDirectory());
        availableLogFiles.setVisible(true);
        availableLogFiles.setSelectedItem(findDefaultFileToDisplay().getName());
        availableLogFiles.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // When a combo is brought up we update the list of files
                reloadAvailableLogFileList();
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
        availableLogFiles.addActionListener(e -> {
            if (!rebuildingLogFileList) {
                // The listener skips a null selection, which shows up as "null" in the
                // concatenated path, and a blank file name.
                currentlyDisplayedLogFile = new File(findLocalSysInfoPath() + "/" + availableLogFiles.getSelectedItem());
                if ((currentlyDisplayedLogFile != null)
                        && StringUtils.isNotBlank(currentlyDisplayedLogFile.getName())
                        && !currentlyDisplayedLogFile.getName().contains("null")) {
                    reloadCurrentLog();
                }
            }
        });

        final JPanel bottomButtonPanel = new JPanel();
        bottomButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 10, 10));
        final Dimension fixedButtonSize = new Dimension(100, 25);

        final JButton clearButton = new JButton(LanguageCommon.translate("Clear"));
        clearButton.setMaximumSize(fixedButtonSize);
        clearButton.setMinimumSize(fixedButtonSize);
        bottomButtonPanel.add(clearButton);
        clearButton.addActionListener(e -> {
            // Clear reads just the last line of the file and uses it as the marker. An empty file
            // leaves the display unchanged.
            try (ReversedLinesFileReader reader = new ReversedLinesFileReader(currentlyDisplayedLogFile, 4096,
                    StandardCharsets.UTF_8)) {

                final String line = reader.readLine();
                if (line != null) {
                    // Set the gui flag
                    lastLineBeforeClear = line;

                    // Clear screen log content
                    displayedLogArea.setText("");

                    // Force reloading data now that we have re-set the 'lastLineBeforeClear' flag
                    reloadCurrentLog();
                }

            }
            catch (IOException exception) {
                LOGGER.error("Problem while trying to open the log file", exception);
            }
            finally {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        });

        final JButton refreshButton = new JButton(LanguageCommon.translate("Reload"));
        refreshButton.setMaximumSize(fixedButtonSize);
        refreshButton.setMinimumSize(fixedButtonSize);
        bottomButtonPanel.add(refreshButton);
        refreshButton.addActionListener(e -> {
            // Clear the flag
            lastLineBeforeClear = null;

            // Force reloading data even it seems as unnecessary
            reloadCurrentLog(true);
        });

        final JButton logviewerButton = new JButton(LanguageCommon.translate("Log Viewer"));
        logviewerButton.setMaximumSize(fixedButtonSize);
        logviewerButton.setMinimumSize(fixedButtonSize);
        bottomButtonPanel.add(logviewerButton);

        // Popup menu shown on right click
        final JPopupMenu menu = new JScrollPopupMenu();
        logviewerButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // In the GP variant the viewer button is disabled and the mouse click is ignored
                // as well.
                if (!tmr.isTmrGP()) {
                    if (SwingUtilities.isRightMouseButton(e)) {
                        menu.show(logviewerButton, 0, logviewerButton.getHeight());
                    }
                    else if (SwingUtilities.isLeftMouseButton(e)) {
                        try {
                            if (thisLorratecApplication.isMacOsX()) {
                                final String[] shellExecute = new String[] {
                                        thisLorratecApplication.getShellExecuteCommand(),
                                        currentlyDisplayedLogFile.getCanonicalPath() };
                                Process process = null;
                                process = Runtime.getRuntime().exec(shellExecute);
                            }
                            else {
                                Desktop.getDesktop().open(currentlyDisplayedLogFile);
                            }
                        }
                        catch (final Exception e1) {
                            LOGGER.error("Problem while launching Log viewer", e1);
                            JOptionPane.showMessageDialog(LogWindow.this, LanguageCommon.translate(
                                    "Problem while launching Log viewer :\n " + e1.getMessage()), "Error",
                                    JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
            }
        });
        if (tmr.isTmrGP()) {
            logviewerButton.setEnabled(false);
        }
        AbstractDialogCommon.equalizeButtonSizes(bottomButtonPanel);

        scrollCheckBox = new JCheckBox(LanguageCommon.translate("Auto scroll"));
        scrollCheckBox.setSelected(true);
        bottomButtonPanel.add(scrollCheckBox);

        wrapCheckBox = new JCheckBox(LanguageCommon.translate("Wrap"));
        bottomButtonPanel.add(wrapCheckBox);

        autoRefreshCheckBox = new JCheckBox(LanguageCommon.translate("Auto refresh"), true);
        bottomButtonPanel.add(autoRefreshCheckBox);
        autoRefreshCheckBox.addActionListener(e -> {
            if (autoRefreshCheckBox.isSelected()) {
                if (autoRefreshHandler == null) {
                    // The first re-enable uses the fixed 5 second period. After that the period
                    // comes from the interval combo. The previous future is cancelled when the box
                    // is unchecked, so only one refresh task runs at a time.
                    autoRefreshHandler = refreshWindowScheduler.scheduleAtFixedRate(this, 1, 5, TimeUnit.SECONDS);
                }
                else {
                    final AutoRefreshInterval autoRefreshInterval = (AutoRefreshInterval) autoRefreshIntervalComboBox
                            .getSelectedItem();
                    autoRefreshHandler = refreshWindowScheduler.scheduleAtFixedRate(this, 1,
                            autoRefreshInterval.getPeriod(), autoRefreshInterval.getTimeUnit());
                }
                autoRefreshIntervalComboBox.setEnabled(true);
            }
            else {
                if (autoRefreshHandler != null) {
                    autoRefreshHandler.cancel(true);
                }
                autoRefreshIntervalComboBox.setEnabled(false);
            }
        });
        // Auto refresh starts at once because the check box is created already selected. The first
        // run comes after 1 second and then every 5 seconds, which matches the combo's default of
        // FIVE_SECONDS.
        autoRefreshHandler = refreshWindowScheduler.scheduleAtFixedRate(this, 1, 5, TimeUnit.SECONDS);

        autoRefreshIntervalComboBox = new JComboBox<AutoRefreshInterval>(AutoRefreshInterval.values());
        autoRefreshIntervalComboBox.setVisible(true);
        autoRefreshIntervalComboBox.setEnabled(true);
        autoRefreshIntervalComboBox.setSelectedItem(AutoRefreshInterval.FIVE_SECONDS);
        bottomButtonPanel.add(autoRefreshIntervalComboBox);
        autoRefreshIntervalComboBox.addActionListener(e -> {
            // Rebuild auto refresh flag to take into account the new value
            final AutoRefreshInterval selected = (AutoRefreshInterval) autoRefreshIntervalComboBox.getSelectedItem();
            if (autoRefreshHandler != null) {
                // The old task is cancelled before rescheduling, so changing the interval never
                // leaves two refresh tasks running.
                autoRefreshHandler.cancel(true);
            }
            autoRefreshHandler = refreshWindowScheduler.scheduleAtFixedRate(this, 1, selected.getPeriod(),
                    selected.getTimeUnit());
        });

        bottomButtonPanel.add(availableLogFiles);

        getContentPane().add(bottomButtonPanel, BorderLayout.SOUTH);

        final ImageIcon imageIcon = ImageIconManagerCommon.getInstance().retrieveDefaultIcon("lorratecLog.gif");
        if (imageIcon != null) {
            setIconImage(imageIcon.getImage());
        }

        /* Set bounds (window position in screen). */
        thisLorratecApplicationCommon.bindToCoordinate(System.getProperty("lorratec.log.bounds"),
                new int[] { posX, posY, sizeX, sizeY }, LogWindow.this);

        // Set focus to this window
        requestFocus();
    }

    /**
     * Find the newer version of the file Pathname.
     *
     * @param selectedFile the selected file
     * @return the newer version of the filePathname
     */
    private File getNewerVersionOfFilePathname(final File selectedFile) {
        try {
            // The version is the last dot-separated number before ".log", for example x.2.log
            // gives x.3.log. A name with no numeric part there returns null instead of a next
            // file.
            final int currentVersionOfDisplayedFile = Integer
                    .parseInt(StringUtils.substringAfterLast(StringUtils.substringBefore(selectedFile.getAbsolutePath(),
                            ".log"), "."));
            return new File(StringUtils.substringBeforeLast(
                    StringUtils.substringBefore(selectedFile.getAbsolutePath(), ".log"), ".") + "."
                    + (currentVersionOfDisplayedFile + 1) + ".log");
        }
        catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reload the list of log files
     */
    private void reloadAvailableLogFileList() {
        String selected = (String) availableLogFiles.getSelectedItem();

        // Check if there is a newer version of the file selected and use it
        boolean forceRebuildingLogFileList = false;
        if (selected != null) {
            // Log rotation is followed automatically. If the next numbered file exists, it
            // replaces the displayed file and forces the combo list to be rebuilt.
            final File newerVersionOfFile = getNewerVersionOfFilePathname(new File(findLocalSysInfoPath(), selected));
            if ((newerVersionOfFile != null) && newerVersionOfFile.exists()) {
                selected = newerVersionOfFile.getName();
                currentlyDisplayedLogFile = newerVersionOfFile;
                forceRebuildingLogFileList = true;
            }
        }

        // Update the list of available files only if log file has been modified or we are forced to rebuild it
        if ((currentlyDisplayedLogFileSizeWhenLastRefresh != currentlyDisplayedLogFile.length())
                || forceRebuildingLogFileList) {
            // removeAllItems and addItem fire the combo's action listener. The flag makes that
            // listener ignore those events, so the selection is not lost and the file is not
            // reloaded while the list is rebuilt.
            rebuildingLogFileList = true;
            availableLogFiles.removeAllItems();
            for (final String logFile : findAllLogFilesInDirectory()) {
                availableLogFiles.addItem(logFile);
            }
            if (selected != null) {
                availableLogFiles.setSelectedItem(selected);
            }
            rebuildingLogFileList = false;
        }
    }

    /**
     * This method is invoked to change the visibility of the log display. If the log display is brought visible then the
     * screen location is put below the parent window if possible.
     *
     * @param visible if the new visibility is true or false.
     * @param parentWindow a parent window to determine the position, e.g. to position the window beyond the bounding
     *            rectangle if possible.
     */
    public void setVisible(boolean visible, Window parentWindow) {
        if (visible) {
            buildLogWindow(); // Build the window (delayed treatment)
        }
        final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        final Point leftCorner = new Point(0, 0);
        final int xpos = parentWindow.getBounds().x;
        // The window is placed below the parent window, but never lower than the screen height
        // minus sizeY minus 50, so it stays on screen.
        final int ypos = Math.min(parentWindow.getBounds().y + parentWindow.getBounds().height, leftCorner.y
                + d.height - sizeY - 50);
        setLocation(xpos, ypos);
        super.setVisible(visible);
    }

    /**
     * Set the visibility of the log display.
     *
     * @param visible if the new visibility is true or false
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            buildLogWindow(); // Build the window (delayed treatment)
        }
        super.setVisible(visible);
    }

    /**
     * Load or reload the currently selected log file for display. The number of lines is limited to
     * NUMBER_OF_LINES_TO_READ_FROM_END_OF_FILE.
     */
    private void reloadCurrentLog() {
        reloadCurrentLog(false);
    }

    /**
     * Reload the log
     *
     * @param isforcedByUser userclick when true
     */
    private void reloadCurrentLog(boolean isforcedByUser) {
        if (currentlyDisplayedLogFile.exists() && !currentlyDisplayedLogFile.isDirectory()) {
            // To improve the refresh of the window check whether the associated log is changed or not.
            if ((currentlyDisplayedLogFileSizeWhenLastRefresh == currentlyDisplayedLogFile.length())
                    && !isforcedByUser) {
                // Original Log file has not changed => do not update the display (Improve the refresh speed)
                return;
            }
            try (ReversedLinesFileReader reader = new ReversedLinesFileReader(currentlyDisplayedLogFile, 4096,
                    StandardCharsets.UTF_8)) {

                // Specify the input format
                final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

                final DefaultStyledDocument document = new DefaultStyledDocument();
                String logLine;
                int counter = 0;
                // Lines come newest first from the end of the file, and each is inserted at offset
                // 0, so the document ends up in file order with at most 500 lines. The loop also
                // stops early at a line older than startup or at the last line seen before a
                // clear.
                while (((logLine = reader.readLine()) != null) && (counter < NUMBER_OF_LINES_TO_READ_FROM_END_OF_FILE)) {
                    final StringBuilder builder = new StringBuilder();

                    // Ignore log lines written more than 30 seconds before entity startup
                    SimpleAttributeSet style = styleNormal;
                    try {
                        // Only the text before the first comma is parsed, as "yyyy-MM-dd
                        // HH:mm:ss". Continuation lines such as stack traces fail to parse, take
                        // no part in the cutoff, and are still displayed.
                        final LocalDateTime logLineDateTime = LocalDateTime
                                .parse(StringUtils.substringBefore(logLine, ","), formatter);
                        final long secondsBetweenLineAndEntityStartTime = ChronoUnit.SECONDS
                                .between(this.entityStartTime, logLineDateTime);
                        // A line stamped more than 30 seconds before this window was constructed
                        // ends the read, so older entries in the same file are never shown. For
                        // example, with a start at 10:00:00, a line at 09:59:31 is kept and one at
                        // 09:59:29 stops the loop. Because the file is read backwards, everything
                        // above that line is skipped too.
                        if (secondsBetweenLineAndEntityStartTime < -30) {
                            break; // Break while loop if log line is written before this instance started
                        }
                    }
                    catch (final DateTimeParseException e) {
                        // Lines without a parsable date are kept
                    }

                    // If lastLineBeforeClear is set then do not show anything before this it
                    if ((lastLineBeforeClear != null) && logLine.equals(lastLineBeforeClear)) {
                        break; // Break while loop
                    }

                    // Only the first 36 characters are searched for the level, so a level word
                    // that appears later in the message does not change the style. WARN takes
                    // precedence over ERROR, and ERROR over DEBUG.
                    final String header = logLine.substring(0, Integer.min(36, logLine.length()));
                    if (header.contains("WARN")) {
                        style = styleWarning;
                    }
                    else {
                        if (header.contains("ERROR") || header.contains("EMERGENCY !!")) {
                            style = styleError;
                        }
                        else {
                            if (header.contains("DEBUG")) {
                                style = styleDebug;
                            }
                        }
                    }
                    builder.append(logLine);
                    builder.append("\n");
                    document.insertString(0, builder.toString(), style);
                    counter++;
                }
                // The wait cursor is set only after the lines have been read. The finally block
                // always resets it to the default cursor.
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                displayedLogArea.setDocument(document);
                // Before the window is built the check box does not exist yet, so auto scroll is
                // treated as on.
                if ((scrollCheckBox == null) || scrollCheckBox.isSelected()) {
                    displayedLogArea.setCaretPosition(displayedLogArea.getDocument().getLength());
                }
                // The size is recorded only after the document has been built successfully. After
                // an IO or document error the next timer tick tries again.
                currentlyDisplayedLogFileSizeWhenLastRefresh = currentlyDisplayedLogFile.length();
            }
            catch (final BadLocationException e) {
                LOGGER.error(
                        "Bad locations within a document model (attempts to reference a location that doesn't exist).",
                        e);
            }
            catch (final IOException e) {
                LOGGER.error("Problem while trying to open the log file", e);
            }
            finally {
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * @return Find all the log files in the given directory.
     */
    protected String[] findAllLogFilesInDirectory() {
        // If the current file is unset or has a blank name, the default for today is used before
        // listing the directory.
        if ((currentlyDisplayedLogFile == null) || StringUtils.isBlank(currentlyDisplayedLogFile.getName())
                || currentlyDisplayedLogFile.getName().contains("null")) {
            currentlyDisplayedLogFile = findDefaultFileToDisplay();
        }
        final List<String> filenames = new ArrayList<String>();
        try {
            final File[] files = new File(findLocalSysInfoPath()).listFiles();

            if (files != null) {
                // Log files, and the content of directories whose name ends with .log
                for (final File file : files) {
                    // Names ending in .log that are directories contribute their own entries as
                    // "dir/name". The subdirectory entries are not filtered by extension.
                    if ((file != null) && (file.getName() != null) && file.getName().endsWith(".log")) {
                        if (file.isFile()) {
                            filenames.add(file.getName());
                        }
                        else {
                            final File[] filesInSubdirectory = file.listFiles();
                            if (filesInSubdirectory != null) {
                                for (final File fileInSubdirectory : filesInSubdirectory) {
                                    filenames.add(file.getName() + "/" + fileInSubdirectory.getName());
                                }
                            }
                        }
                    }
                }
            }
            // Entries are sorted by name, so numbered files compare as text: 10 sorts before 2.
            Collections.sort(filenames);
        }
        catch (final Exception e) {
            LOGGER.error("Problem while trying to get the names of all log files", e);
        }

        return filenames.toArray(new String[filenames.size()]);
    }

    /**
     * A TextPane that does not wrap the text inside and displays a scroll bar in this case when not wrapped. A scroll
     * pane uses Scrollable.getScrollableTracksViewportWidth to determine whether to resize a component to match the
     * size of the viewport.
     */
    public class NonWrappingTextPane extends JTextPane {

        /**
         * Serialisation Version UID
         */
        private static final long serialVersionUID = -8620156829685142967L;

        /**
         * Constructor
         */
        public NonWrappingTextPane() {
            super();

            // Non editable mode
            setEditable(false);

            // A popup menu
            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(final MouseEvent event) {
                    if (event.getButton() == MouseEvent.BUTTON3) {
                        final JPopupMenu menu = new JPopupMenu();
                        final JMenuItem anItem = new JMenuItem(
                                new AbstractAction(Language.translate("Open logs directory")) {

                                    @Override
                                    public void actionPerformed(final ActionEvent actionEvent) {
                                        try {
                                            Desktop.getDesktop().open(new File(findLocalSysInfoPath()));
                                        }
                                        catch (final IOException e) {
                                            LOGGER.error("Problem while trying to open logs directory", e);
                                        }
                                    }
                                });
                        menu.add(anItem);
                        menu.show(event.getComponent(), event.getX(), event.getY());
                    }
                }
            });
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // With wrap off, the pane grows wider than the viewport only when its preferred width
            // needs it, and the horizontal scroll bar appears. This method is called during
            // layout, and wrapCheckBox is null until the window is built.
            if (wrapCheckBox.isSelected()) {
                // Do the normal behavior
                return super.getScrollableTracksViewportWidth();
            }
            else {
                // Check to see if we are smaller than the viewport
                final Component parent = getParent();
                final ComponentUI ui = getUI();
                return parent == null || ui.getPreferredSize(this).width <= parent.getSize().width;
            }
        }
    }
}
