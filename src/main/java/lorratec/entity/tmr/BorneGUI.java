package lorratec.entity.tmr;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.slf4j.Logger;

import lorratec.annotation.AnnotationQueryClientUtilities;
import lorratec.awt.ProgressBalloonStack;
import lorratec.awt.ScreenConfigurationGUI;
import lorratec.awt.TableQuickSearchPanel;
import lorratec.awt.ViewerManager;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.search.SearchGUI;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.ReportDoctor;
import lorratec.db.TmRequest;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.actions.BorneGUIActions;
import lorratec.entity.tmr.commands.CompareDocumentsCommand;
import lorratec.entity.tmr.commands.DeleteDocumentCommand;
import lorratec.entity.tmr.commands.DownloadOnlyCommand;
import lorratec.entity.tmr.commands.ExportInDicomCommand;
import lorratec.entity.tmr.commands.ForwardCommand;
import lorratec.entity.tmr.commands.HeaderDownloadCommand;
import lorratec.entity.tmr.commands.JoinDocumentsCommand;
import lorratec.entity.tmr.commands.LoadCodedCommand;
import lorratec.entity.tmr.commands.LoadDocumentCommand;
import lorratec.entity.tmr.commands.LoadForFusionCommand;
import lorratec.entity.tmr.commands.LoadThumbsCommand;
import lorratec.entity.tmr.commands.MailboxSummaryCommand;
import lorratec.entity.tmr.commands.RunnableCommand;
import lorratec.entity.tmr.commands.SaveLocalCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.gui.enums.BrowserTab;
import lorratec.entity.tmr.gui.listeners.BrowserMouseListener;
import lorratec.entity.tmr.gui.listeners.DMManagerCmdNotificationListener;
import lorratec.entity.tmr.gui.listeners.ExamsTableSelectionListener;
import lorratec.entity.tmr.gui.listeners.MenuActionListener;
import lorratec.entity.tmr.gui.listeners.PatientsTableSelectionListener;
import lorratec.entity.tmr.gui.listeners.SeriesTableSelectionListener;
import lorratec.entity.tmr.gui.listeners.TabPanelFocusListener;
import lorratec.entity.tmr.gui.listeners.TabbedPaneChangeListener;
import lorratec.entity.tmr.gui.listeners.adapters.BrowserKeyboardAdapter;
import lorratec.entity.tmr.gui.toolbars.BrowserToolbar;
import lorratec.generic.SearchEngine;
import lorratec.generic.SearchModel;
import lorratec.generic.SearchPreset;
import lorratec.generic.thisLorratecApplication;
import lorratec.is.ImagingServerUtilities;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;
import lorratec.net.ClientSessionManager;
import lorratec.notes.tmr.gui.notes.NotesIntegratedListingPanel;
import lorratec.om.MailboxDisplayer;
import lorratec.om.Viewer;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.hangingprotocol.param.utils.HangingProtocolParamUtils;
import lorratec.om.hangingprotocol.service.HangingProtocolService;
import lorratec.om.image.DisplayLayoutManager;
import lorratec.om.image.ImageWindowParam;
import lorratec.om.image.viewer.ViewerType;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelListDisplayComponent;
import lorratec.om.pathology.PathologyInformation;
import lorratec.om.routingDm.UpdateReportStatusInfo;
import lorratec.service.RemoteSearchServerInfo;
import lorratec.util.Controler;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.ProgressModel;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * The main window of the viewer: the patients / studies / series browser with its search panel,
 * its menus, its toolbar and its status line. It receives the results of the searches
 * ({@link MailboxDisplayer}), runs them ({@link SearchEngine}), shows the progress of the
 * {@link DMManager} commands ({@link Controler}) and opens the documents ({@link BrowserInterface}).
 */
public class BorneGUI extends JFrame implements BrowserInterface, MailboxDisplayer, SearchEngine, Controler, IDMManagerProvider {
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** Number of status slots (info line + progress bar): 0 for the application, 1 for the operations. */
	private static final int NB_STATUS_SLOTS = 2;

	/** Time of the last user action on the browser, for the mobile devices. */
	private static volatile long lastActionDate = System.currentTimeMillis();

	private boolean slaveMode;
	private boolean findAllowed = true;

	private final DMManager dmManager;
	private final BrowserCache cache;
	private final DefaultEventProducer eventProducer = new DefaultEventProducer();
	private final ProgressModel controlerProgressModel;

	// tables and their models
	private final TableModelPatients patientsTableModel = new TableModelPatients();
	private final TableModelExams examsTableModel = new TableModelExams();
	private final TableModelSeries seriesTableModel = new TableModelSeries();
	private final TableModelPatientsDetails patientsDetailsTableModel = new TableModelPatientsDetails();
	private final TableModelExamsDetails examsDetailsTableModel = new TableModelExamsDetails();
	private final TableModelSeriesDetails seriesDetailsTableModel = new TableModelSeriesDetails();
	private final BrowserTable patientsTable;
	private final BrowserTable examsTable;
	private final BrowserTable seriesTable;
	private final JTable patientsDetailsTable;
	private final JTable examsDetailsTable;
	private final JTable seriesDetailsTable;
	private final JTabbedPane tabbedPane = new JTabbedPane();
	private int lastTabSelected = BrowserTab.PATIENTS.getValue();

	// side panels
	private final LabelListDisplayComponent patientLabelList = new LabelListDisplayComponent();
	private final LabelListDisplayComponent examsLabelList = new LabelListDisplayComponent();
	private final NotesIntegratedListingPanel studyNotesListing;
	private final JLabel previewLabel = new JLabel();

	// search
	private final SearchModel searchModel;
	private final SearchGUI searchGui;
	private SearchModel lastSearchModel;
	private ServerSearchProgress searchProgress;
	private volatile boolean searchInProgress = false;
	/** True once the server told the end of the summary of the running search. */
	private volatile boolean summaryFinished = false;
	private String runningSlaveSearchEPRInfoForLog;
	private String runningSlaveSearchEPRInfoForHuman;
	/** Guards the search state; not the frame's monitor, which AWT takes with its tree lock. */
	private final Object searchLock = new Object();
	private boolean thisRefreshIsAutomatic = false;
	private boolean advancedSearchMode = false;

	// actions, menus, toolbar, status
	private final TableQuickSearchPanel quickSearchPanel;
	private final BorneGUIActions actions;
	private final BrowserToolbar mainToolbar;
	private final JLabel[] infoLines = new JLabel[NB_STATUS_SLOTS];
	private final JProgressBar[] progressBars = new JProgressBar[NB_STATUS_SLOTS];
	private final int[] controlerStates = new int[NB_STATUS_SLOTS];
	/** Result of the last operation (search...), shown in the status bar. */
	final LastOperationStatusLabel lastOperationStatusLabel = new LastOperationStatusLabel();
	private final ProgressBalloonStack progressBalloonStack;

	private final JMenuBar menuBar = new JMenuBar();
	/** The ids of the actions of the Tools menu. */
	private String menuToolsActions;
	private final JMenu menuLocal = new JMenu(Language.translate("Local"));
	private final JMenu menuDocument = new JMenu(Language.translate("Document"));
	private final JMenu menuNetwork = new JMenu(Language.translate("Network"));
	private final JMenu menuTools = new JMenu(Language.translate("Tools"));
	private final JMenu menuOptions = new JMenu(Language.translate("Options"));
	private final JMenu menuWindow = new JMenu(Language.translate("Window"));
	private final JMenu menuHelp = new JMenu(Language.translate("Help"));
	private final JMenuItem menuLocalChange = new JMenuItem(Language.translate("Change local directories") + "...");
	private final JMenuItem menuNetworkQR = new JMenuItem(Language.translate("Query / Retrieve") + "...");
	private final JMenuItem menuNetworkImportElId = new JMenuItem(Language.translate("Import an element from its id") + "...");
	private final JMenuItem menuOptionsBrowserOptions = new JMenuItem(Language.translate("Browser options") + "...");
	private final JMenuItem menuOptionsClearCache = new JMenuItem(Language.translate("Clear the cache"));
	private final JMenuItem menuOptionsScreenConfiguration = new JMenuItem(Language.translate("Screen configuration") + "...");
	private final JMenuItem menuHelpLogFile = new JMenuItem(Language.translate("Log file"));
	private final JMenuItem menuHelpDICOMLogs = new JMenuItem(Language.translate("DICOM logs"));
	private final JMenuItem menuHelpShowInfo = new JMenuItem(Language.translate("Online information"));
	private final JMenuItem menuHelpGetLatestJar = new JMenuItem(Language.translate("Get the latest version"));
	private final JMenuItem menuHelpWhatsNew = new JMenuItem(Language.translate("What's new"));
	private final JMenuItem menuHelpAbout = new JMenuItem(Language.translate("About") + "...");

	// state
	private Calendar nextGcTime = null;
	private String lastLoadedDocumentId = null;
	private boolean autoRefreshState;
	private boolean autoDownloadState;
	/** The documents shown in the tables: the results of the searches since the last clear. */
	private final Set<DocMM> shownDocuments = java.util.Collections.synchronizedSet(new LinkedHashSet<DocMM>());
	/** Elements whose linked elements are being loaded, told when the headers arrive. */
	private final List<ElMM> elementsWaitingForLink = new Vector<ElMM>();

	public BorneGUI() {
		this(false);
	}

	/**
	 * @param slaveMode true when the browser is driven by another application (EPR): the search
	 *            panel is then restricted
	 */
	public BorneGUI(boolean slaveMode) {
		super(thisLorratecApplication.getProperties("applicationTitle", "TM-Reception"));
		this.slaveMode = slaveMode;
		this.autoRefreshState = thisLorratecApplication.getBooleanProperty("autoRefresh", false);
		this.autoDownloadState = thisLorratecApplication.getBooleanProperty("autoDownload", false);

		thisLorratecApplication.setReferenceFrame(this);
		ViewerManager.setReferenceBrowser(this);

		dmManager = new DMManager();
		thisLorratecApplication.setReferenceControlable(dmManager);
		dmManager.addControler(this, 1);
		dmManager.addCommandNotificationListener(new DMManagerCmdNotificationListener(this));
		controlerProgressModel = new ControlerProgressModelAdapter(this);
		cache = new BrowserCache(this);

		// tables
		patientsTableModel.initFromConfigFile();
		seriesTableModel.initFromConfigFile();
		patientsTable = createBrowserTable(patientsTableModel, new PatientsTableSelectionListener(this));
		examsTable = createBrowserTable(examsTableModel, new ExamsTableSelectionListener(this));
		seriesTable = createBrowserTable(seriesTableModel, new SeriesTableSelectionListener(this));
		BrowserMouseListener mouseListener = new BrowserMouseListener(this);
		patientsDetailsTable = createDetailsTable(patientsDetailsTableModel, mouseListener);
		examsDetailsTable = createDetailsTable(examsDetailsTableModel, mouseListener);
		seriesDetailsTable = createDetailsTable(seriesDetailsTableModel, mouseListener);
		BrowserKeyboardAdapter keyboardAdapter = new BrowserKeyboardAdapter(this);
		for (BrowserTable table : getBrowserTables()) {
			table.addMouseListener(mouseListener);
			table.addKeyListener(keyboardAdapter);
		}
		// the studies are handed in the order the user selected them
		lorratec.entity.tmr.gui.listeners.TableOrderedSelectionListener examsOrder = new lorratec.entity.tmr.gui.listeners.TableOrderedSelectionListener(
				examsTableModel);
		examsTableModel.setOrderSelectionManager(examsOrder);
		examsTable.getSelectionModel().addListSelectionListener(examsOrder);
		// with Ctrl held, the preview follows the series under the mouse
		lorratec.entity.tmr.gui.listeners.TablePatientMouseMotionListener previewFollower = new lorratec.entity.tmr.gui.listeners.TablePatientMouseMotionListener(
				this);
		seriesTable.addMouseMotionListener(previewFollower);
		seriesTable.addKeyListener(previewFollower.getKeyAdapter());

		studyNotesListing = new NotesIntegratedListingPanel(this, true);

		// search
		searchModel = new TmrSearchModel(this);
		searchModel.fillFromProperties();
		searchGui = new SearchGUI(searchModel);
		searchGui.build(true, slaveMode);
		setAdvancedSearchMode(thisLorratecApplication.getBooleanProperty("advancedSearchMode", false));

		List<JTable> quickSearchTables = new ArrayList<JTable>();
		for (BrowserTable table : getBrowserTables()) {
			quickSearchTables.add(table);
		}
		quickSearchPanel = new TableQuickSearchPanel(quickSearchTables);
		// hidden until its Quick search action (Ctrl+F) shows it: while shown, each tab change runs
		// its search, which clears the selection of the tables without a match
		quickSearchPanel.setVisible(false);

		actions = new BorneGUIActions(this);
		mainToolbar = new BrowserToolbar(this, actions, this);
		// the keyboard shortcuts of the actions (those the user changed, then the default ones)
		actions.addCustomAccelerators(thisLorratecApplication.getProperties("browserShortcuts"));
		actions.getKeyboardAcceleratorManager(getRootPane());
		// the tables leave those keys to the actions (a table keeps Ctrl+Space for its selection)
		for (BrowserTable table : getBrowserTables()) {
			for (javax.swing.KeyStroke keyStroke : actions.getAccelerators().keySet()) {
				table.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, "none");
			}
		}

		buildTabs();
		setJMenuBar(buildMenuBar());
		JPanel statusBar = buildStatusBar();

		JPanel center = new JPanel(new BorderLayout());
		center.add(quickSearchPanel, BorderLayout.NORTH);
		center.add(tabbedPane, BorderLayout.CENTER);

		JPanel content = new JPanel(new BorderLayout());
		content.add(mainToolbar, BorderLayout.NORTH);
		content.add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, searchGui, center), BorderLayout.CENTER);
		content.add(statusBar, BorderLayout.SOUTH);
		setContentPane(content);
		progressBalloonStack = new ProgressBalloonStack(content);

		String prototype = thisLorratecApplication.getPrototypeString();
		if (prototype != null && !prototype.isEmpty()) {
			lorratec.entity.tmr.gui.BrowserGlassPane watermark = new lorratec.entity.tmr.gui.BrowserGlassPane();
			watermark.setOpaque(false);
			setGlassPane(watermark);
			watermark.setVisible(true);
		}
		addComponentListener(new lorratec.entity.tmr.gui.listeners.adapters.BorneGuiComponentAdapter(this));
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				doLocalExit();
			}
		});
		setFindAllowed(!slaveMode);
		setSize(new Dimension(thisLorratecApplication.getIntProperty("browserWidth", 1024), thisLorratecApplication.getIntProperty("browserHeight", 768)));
		setLocationRelativeTo(null);
	}

	// ------------------------------------------------------------------ construction

	private BrowserTable createBrowserTable(BrowserTableModelHash model, javax.swing.event.ListSelectionListener selectionListener) {
		BrowserTable table = new BrowserTable(model);
		model.setDisplayingTable(table);
		model.addMouseListenerToHeaderInTable();
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.getSelectionModel().addListSelectionListener(selectionListener);
		table.addFocusListener(new TabPanelFocusListener(this));
		return table;
	}

	private static JTable createDetailsTable(AbstractTableModelDetails model, BrowserMouseListener mouseListener) {
		JTable table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(mouseListener);
		return table;
	}

	private List<BrowserTable> getBrowserTables() {
		List<BrowserTable> tables = new ArrayList<BrowserTable>();
		tables.add(patientsTable);
		tables.add(examsTable);
		tables.add(seriesTable);
		return tables;
	}

	private void buildTabs() {
		JPanel patientsSide = new JPanel(new BorderLayout());
		patientsSide.add(new JScrollPane(patientsDetailsTable), BorderLayout.CENTER);
		patientsSide.add(patientLabelList, BorderLayout.SOUTH);
		tabbedPane.addTab(Language.translate("Patients"), createTabSplitPane(new JScrollPane(patientsTable), patientsSide));

		JPanel examsSide = new JPanel(new BorderLayout());
		examsSide.add(new JScrollPane(examsDetailsTable), BorderLayout.CENTER);
		JPanel examsSouth = new JPanel(new BorderLayout());
		examsSouth.add(examsLabelList, BorderLayout.NORTH);
		examsSouth.add(studyNotesListing, BorderLayout.CENTER);
		examsSide.add(examsSouth, BorderLayout.SOUTH);
		tabbedPane.addTab(Language.translate("Studies"), createTabSplitPane(new JScrollPane(examsTable), examsSide));

		JPanel seriesSide = new JPanel(new BorderLayout());
		seriesSide.add(previewLabel, BorderLayout.NORTH);
		seriesSide.add(new JScrollPane(seriesDetailsTable), BorderLayout.CENTER);
		tabbedPane.addTab(Language.translate("Series"), createTabSplitPane(new JScrollPane(seriesTable), seriesSide));

		tabbedPane.addChangeListener(new TabbedPaneChangeListener(this));
	}

	/**
	 * @return a pane with the table on the left and its details on the right, a quarter wide
	 */
	private static JSplitPane createTabSplitPane(java.awt.Component table, java.awt.Component details) {
		JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, table, details);
		pane.addComponentListener(new lorratec.entity.tmr.gui.listeners.adapters.SplitPaneComponentAdapter());
		return pane;
	}

	private JMenuBar buildMenuBar() {
		MenuActionListener listener = new MenuActionListener(this);
		for (JMenuItem item : new JMenuItem[] { menuLocalChange, menuNetworkQR, menuNetworkImportElId, menuOptionsBrowserOptions,
				menuOptionsClearCache, menuOptionsScreenConfiguration, menuHelpLogFile, menuHelpDICOMLogs, menuHelpShowInfo,
				menuHelpGetLatestJar, menuHelpWhatsNew, menuHelpAbout }) {
			item.addActionListener(listener);
		}
		// the browser actions of the measure tracker, annotation query and imaging server features
		StringBuilder tools = new StringBuilder();
		for (List<Action> featureActions : java.util.Arrays.asList(MeasureTrackerClientUtilities.getBrowserActions(this),
				AnnotationQueryClientUtilities.getBrowserActions(this), ImagingServerUtilities.getBrowserActions(this))) {
			if (featureActions != null) {
				for (Action action : featureActions) {
					tools.append(action.getId()).append(';');
				}
			}
		}
		menuToolsActions = tools.append("-;ImportMeasures;LoadMeasures;openDoseInformation;RtAnalysis;DicomInfo").toString();
		setJMenuBar(menuBar);
		fillMenus();
		// the validity of the actions depends on the session and its connection (user, permissions)
		ClientSessionManager.getEventProducer().addEventListener(new IEventListener() {
			@Override
			public void eventReceived(Event event) {
				if (event instanceof ClientSessionManager.SessionEvent || event instanceof lorratec.momo.momo.MomoOpenEvent
						|| event instanceof lorratec.momo.momo.MomoCloseEvent) {
					SwingUtilities.invokeLater(BorneGUI.this::fillMenus);
				}
			}
		});
		return menuBar;
	}

	/**
	 * Fills the menu bar with the items of the registered actions that are valid now.
	 */
	public void fillMenus() {
		menuBar.removeAll();
		for (JMenu menu : new JMenu[] { menuLocal, menuDocument, menuNetwork, menuTools, menuOptions, menuWindow, menuHelp }) {
			menu.removeAll();
		}
		actions.addActionsToMenu(menuLocal, "localimport;importFiles;refreshlocal;-;readdicomfile;readdicomcd;modifyreaddicomcd;orderScanning;-");
		menuLocal.add(menuLocalChange);
		actions.addActionsToMenu(menuLocal, "-;Exit");
		actions.addActionsToMenu(menuDocument, "open;open2D;openMprDefault;OpenMprMenu;open_with_specific_hanging_protocol;hangingprotocol;"
				+ "OpenWithoutNotification;OpenNextDocument;OpenPreviousDocument;-;join;compare;ZeroClickCompareTrigger;OneClickCompareTrigger;fusion;"
				+ "preview;addtopreviewer;-;save;SaveAs;DownloadDocument;Delete;-;ForwardGroup;forward;DicomSend;DicomExport;BundleExport;EPRExport;"
				+ "BurnCD;newmedium;ExportToMobile;-;ReportingGroup;InfoModif;DisplayVIPData;displayDocumentInfo;addIndexnameManually;"
				+ "addMammoClassificationManually;-;AddLabel;RemoveLabel;labelManagement;showNotesWindow;showMessagesWindow");
		actions.addActionsToMenu(menuNetwork, "Connect;ConnectOther;ConnectServerGroup;disconnect;changePassword;-;refresh;Cancel;-");
		menuNetwork.add(menuNetworkQR);
		menuNetwork.add(menuNetworkImportElId);
		actions.addActionsToMenu(menuNetwork, "-;interactiveSetAvaiability;CommunityAction;communityDestinations;communityReconcileAction;"
				+ "openTmStore;-;SearchMobileDocs;SelectMobileDevice;MobileDeviceInfo");
		actions.addActionsToMenu(menuTools, menuToolsActions);
		menuOptions.add(menuOptionsBrowserOptions);
		menuOptions.add(menuOptionsClearCache);
		menuOptions.add(menuOptionsScreenConfiguration);
		actions.addActionsToMenu(menuOptions, "-;modifyshortcuts;createpreset;modifypreset;deletepreset;ManageHangingProtocolSequence;EditDisplay;"
				+ "SwitchSingleToolbar");
		actions.addActionsToMenu(menuWindow, "FastActionLaunch;-;ArrangeViewers;ExitAllDocs;ShowFilmerAction;HideBrowser;maximizeOrRestoreWindow;-;"
				+ "FreezeWorkspace;FreezeWorkspaceReset");
		menuHelp.add(menuHelpLogFile);
		menuHelp.add(menuHelpDICOMLogs);
		actions.addActionsToMenu(menuHelp, "showLogs;showLogTool");
		menuHelp.add(menuHelpShowInfo);
		actions.addActionsToMenu(menuHelp, "SendSystemInformation");
		menuHelp.add(menuHelpGetLatestJar);
		menuHelp.add(menuHelpWhatsNew);
		menuHelp.add(menuHelpAbout);

		for (JMenu menu : new JMenu[] { menuLocal, menuDocument, menuNetwork, menuTools, menuOptions, menuWindow }) {
			if (menu.getItemCount() > 0) {
				menuBar.add(menu);
			}
		}
		// the extension actions go to the menu they name, or to a menu of their own
		List<Action> extensionActions = new ArrayList<Action>();
		for (Action action : actions.getActions()) {
			if (action instanceof ActionList.IExtensionAction) {
				extensionActions.add(action);
			}
		}
		JMenu plugins = new ActionList(extensionActions).addPlugins(this, "Plugins");
		if (plugins != null) {
			menuBar.add(plugins);
		}
		menuBar.add(menuHelp);
		LorratecSwingUtilities.removeUselessMenuSeparators(menuBar);
		menuBar.revalidate();
		menuBar.repaint();
	}

	private JPanel buildStatusBar() {
		JPanel statusBar = new JPanel(new GridLayout(1, NB_STATUS_SLOTS + 1));
		for (int i = 0; i < NB_STATUS_SLOTS; i++) {
			JPanel slot = new JPanel(new BorderLayout());
			infoLines[i] = new JLabel(" ");
			progressBars[i] = new JProgressBar(0, 100);
			progressBars[i].setVisible(false);
			slot.add(infoLines[i], BorderLayout.CENTER);
			slot.add(progressBars[i], BorderLayout.EAST);
			statusBar.add(slot);
			controlerStates[i] = AVAILABLE;
		}
		JPanel last = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		last.add(lastOperationStatusLabel);
		statusBar.add(last);
		statusBar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		return statusBar;
	}

	/**
	 * Adds to the popup menu the item of the action of that id, when the action exists and is
	 * valid here; it is enabled according to the current selection.
	 */
	public void addActionMenuItem(JPopupMenu popup, String actionId) {
		Action action = actions.getAction(actionId);
		JMenuItem item = (action == null) ? null : action.getMenuItem();
		if (item != null) {
			item.setEnabled(action.isActionEnabled());
			popup.add(item);
		}
	}

	// ------------------------------------------------------------------ accessors

	public DMManager getDMManager() {
		return dmManager;
	}

	/** Same as {@link #getDMManager()}. */
	public DMManager getDmm() {
		return dmManager;
	}

	public BrowserCache getCache() {
		return cache;
	}

	public BorneGUIActions getActions() {
		return actions;
	}

	public BrowserToolbar getMainToolbar() {
		return mainToolbar;
	}

	public TableQuickSearchPanel getQuickSearchPanel() {
		return quickSearchPanel;
	}

	public ProgressBalloonStack getProgressBalloonStack() {
		return progressBalloonStack;
	}

	/**
	 * @return a progress model shown in the status line of this window (slot 1); it is also a
	 *         cancel monitor
	 */
	public ProgressModel getControlerProgressModel() {
		return controlerProgressModel;
	}

	@Override
	public DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	public SearchGUI getSearchGui() {
		return searchGui;
	}

	public SearchModel getSearchModel() {
		return searchModel;
	}

	public SearchModel getLastSearchModel() {
		return lastSearchModel;
	}

	public ServerSearchProgress getSearchProgress() {
		return searchProgress;
	}

	public BrowserTable getPatientsTable() {
		return patientsTable;
	}

	public BrowserTable getExamsTable() {
		return examsTable;
	}

	public BrowserTable getSeriesTable() {
		return seriesTable;
	}

	public JTable getPatientsDetailsTable() {
		return patientsDetailsTable;
	}

	public JTable getExamsDetailsTable() {
		return examsDetailsTable;
	}

	public TableModelPatients getPatientsTableModel() {
		return patientsTableModel;
	}

	public TableModelExams getExamsTableModel() {
		return examsTableModel;
	}

	public TableModelSeries getSeriesTableModel() {
		return seriesTableModel;
	}

	public TableModelPatientsDetails getPatientsDetailsTableModel() {
		return patientsDetailsTableModel;
	}

	public TableModelExamsDetails getExamsDetailsTableModel() {
		return examsDetailsTableModel;
	}

	public TableModelSeriesDetails getSeriesDetailsTableModel() {
		return seriesDetailsTableModel;
	}

	public ListSelectionModel getExamsTableSelectionModel() {
		return examsTable.getSelectionModel();
	}

	public LabelListDisplayComponent getPatientLabelList() {
		return patientLabelList;
	}

	public LabelListDisplayComponent getExamsLabelList() {
		return examsLabelList;
	}

	public NotesIntegratedListingPanel getStudyNotesListing() {
		return studyNotesListing;
	}

	public JTabbedPane getTabbedPane() {
		return tabbedPane;
	}

	public int getSelectedTab() {
		return tabbedPane.getSelectedIndex();
	}

	public void setSelectedTab(int tab) {
		if (tab >= 0 && tab < tabbedPane.getTabCount()) {
			tabbedPane.setSelectedIndex(tab);
		}
	}

	/**
	 * @return the tab shown before the current one was selected by {@link #refreshBrowserTable()}
	 */
	public int getLastTabSelected() {
		return lastTabSelected;
	}

	/**
	 * @return the table of the tab shown
	 */
	public BrowserTable getSelectedBrowserTable() {
		switch (BrowserTab.getTab(getSelectedTab())) {
		case EXAMS:
			return examsTable;
		case SERIES:
			return seriesTable;
		default:
			return patientsTable;
		}
	}

	public JMenu getMenuLocal() {
		return menuLocal;
	}

	public JMenu getMenuDocument() {
		return menuDocument;
	}

	public JMenu getMenuNetwork() {
		return menuNetwork;
	}

	public JMenu getMenuOptions() {
		return menuOptions;
	}

	public JMenu getMenuWindow() {
		return menuWindow;
	}

	public JMenu getMenuHelp() {
		return menuHelp;
	}

	public JMenuItem getMenuLocalChange() {
		return menuLocalChange;
	}

	public JMenuItem getMenuNetworkQR() {
		return menuNetworkQR;
	}

	public JMenuItem getMenuNetworkImportElId() {
		return menuNetworkImportElId;
	}

	public JMenuItem getMenuOptionsBrowserOptions() {
		return menuOptionsBrowserOptions;
	}

	public JMenuItem getMenuOptionsClearCache() {
		return menuOptionsClearCache;
	}

	public JMenuItem getMenuOptionsScreenConfiguration() {
		return menuOptionsScreenConfiguration;
	}

	public JMenuItem getMenuHelpLogFile() {
		return menuHelpLogFile;
	}

	public JMenuItem getMenuHelpDICOMLogs() {
		return menuHelpDICOMLogs;
	}

	public JMenuItem getMenuHelpShowInfo() {
		return menuHelpShowInfo;
	}

	public JMenuItem getMenuHelpGetLatestJar() {
		return menuHelpGetLatestJar;
	}

	public JMenuItem getMenuHelpWhatsNew() {
		return menuHelpWhatsNew;
	}

	public JMenuItem getMenuHelpAbout() {
		return menuHelpAbout;
	}

	public Calendar getNextGcTime() {
		return nextGcTime;
	}

	public void setNextGcTime(Calendar nextGcTime) {
		this.nextGcTime = nextGcTime;
	}

	public String getLastLoadedDocumentId() {
		return lastLoadedDocumentId;
	}

	public void setLastLoadedDocumentId(String lastLoadedDocumentId) {
		this.lastLoadedDocumentId = lastLoadedDocumentId;
	}

	public static long getLastActionDate() {
		return lastActionDate;
	}

	private static void touchLastActionDate() {
		lastActionDate = System.currentTimeMillis();
	}

	public boolean isSlaveMode() {
		return slaveMode;
	}

	public void setSlaveMode(boolean slaveMode) {
		this.slaveMode = slaveMode;
	}

	/**
	 * Shows or hides the search panel: a slave browser only searches when allowed.
	 */
	public void setFindAllowed(boolean findAllowed) {
		this.findAllowed = findAllowed;
		searchGui.setVisible(findAllowed);
		revalidate();
	}

	public boolean getAutoRefreshState() {
		return autoRefreshState;
	}

	public void setAutoRefreshState(boolean autoRefreshState) {
		this.autoRefreshState = autoRefreshState;
	}

	/**
	 * @return true when the automatic refresh is on and the browser is not busy (no search, not
	 *         slave)
	 */
	public boolean autoRefreshAllowed() {
		return autoRefreshState && !searchInProgress && !slaveMode && isVisible();
	}

	public void setAutoDownloadState(boolean autoDownloadState) {
		this.autoDownloadState = autoDownloadState;
	}

	public boolean isThisRefreshAutomatic() {
		return thisRefreshIsAutomatic;
	}

	public void setThisRefreshIsAutomatic(boolean automatic) {
		this.thisRefreshIsAutomatic = automatic;
	}

	public boolean getAdvancedSearchMode() {
		return advancedSearchMode;
	}

	/**
	 * Shows the advanced (all the search fields) or the simple search panel.
	 */
	public void setAdvancedSearchMode(boolean advancedSearchMode) {
		this.advancedSearchMode = advancedSearchMode;
		// the search panel calls back while it is being built
		if (searchGui != null) {
			searchGui.setGUIstyle(advancedSearchMode ? SearchGUI.GUI_STYLE_TMR_ADVANCED_SEARCH : SearchGUI.GUI_STYLE_TMR_SIMPLE_SEARCH);
		}
	}

	/**
	 * @return the number of headers above which a search asks before loading them all
	 */
	public int getMaxNbHeadersWarningThreshold() {
		return thisLorratecApplication.getIntProperty("maxNbHeadersWarningThreshold", 1000);
	}

	/**
	 * @return true for the demonstration version, which searches at start-up
	 */
	public static boolean isDemoTmr() {
		return thisLorratecApplication.getBooleanProperty("demoTmr", false);
	}

	/**
	 * Message shown when a search finds nothing.
	 */
	String getNoResultMessage() {
		return Language.translate("No corresponding document found");
	}

	/**
	 * @return the display layouts to use instead of the configured ones, none by default
	 */
	public DisplayLayoutManager getForcedDisplayLayouts() {
		return null;
	}

	public void setDefaultCursor() {
		setCursor(Cursor.getDefaultCursor());
	}

	// ------------------------------------------------------------------ status (Controler)

	@Override
	public int getState(int number) {
		return controlerStates[slot(number)];
	}

	@Override
	public boolean setState(int state, int number) {
		controlerStates[slot(number)] = state;
		// state 0 asks the task to stop
		if (state == 0) {
			dmManager.cancelMailboxSummaryCommand();
		}
		return true;
	}

	@Override
	public boolean setInfoLine(final String line, final int number) {
		runOnEdt(new Runnable() {
			@Override
			public void run() {
				infoLines[slot(number)].setText(line == null || line.isEmpty() ? " " : line);
			}
		});
		return true;
	}

	/**
	 * @param state a percentage; negative hides the progress bar
	 */
	@Override
	public boolean setProgressState(final int state, final int number) {
		runOnEdt(new Runnable() {
			@Override
			public void run() {
				JProgressBar bar = progressBars[slot(number)];
				if (state < 0 || state >= 100) {
					bar.setVisible(false);
				} else {
					bar.setValue(state);
					bar.setVisible(true);
				}
			}
		});
		return true;
	}

	@Override
	public void setCursor(int cursor) {
		setCursor(Cursor.getPredefinedCursor(cursor));
	}

	private static int slot(int number) {
		return Math.max(0, Math.min(NB_STATUS_SLOTS - 1, number));
	}

	private static void runOnEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Shows in the status line the number of items of the panel and of the selection.
	 */
	public void updateInfoLineAccordingToPanel(int tab) {
		BrowserTableModelHash model;
		String what;
		switch (BrowserTab.getTab(tab)) {
		case EXAMS:
			model = examsTableModel;
			what = Language.translate("studies");
			break;
		case SERIES:
			model = seriesTableModel;
			what = Language.translate("series");
			break;
		default:
			model = patientsTableModel;
			what = Language.translate("patients");
			break;
		}
		int total = 0;
		for (Object object : model.getObjects()) {
			if (!((BrowserTableObject) object).isGlobalDummy()) {
				total++;
			}
		}
		setInfoLine(total + " " + what + ", " + model.getNumberOfSelected() + " " + Language.translate("selected"), 0);
	}

	public void showStartupInformation() {
		String connected = dmManager.isCurrentlyConnected() ? Language.translate("Connected") : Language.translate("Not connected");
		setInfoLine(connected + " - " + getAllDocuments().size() + " " + Language.translate("documents"), 0);
	}

	/**
	 * Records a change of the running EPR search.
	 *
	 * @param infoForLog description of the EPR search that starts, null when it ends
	 * @param infoForHuman the same for the user
	 * @return false when another EPR search is already running
	 */
	public boolean eprSearchStatusChanged(String infoForLog, String infoForHuman) {
		synchronized (searchLock) {
			if (infoForLog != null && runningSlaveSearchEPRInfoForLog != null) {
				return false;
			}
			runningSlaveSearchEPRInfoForLog = infoForLog;
			runningSlaveSearchEPRInfoForHuman = infoForHuman;
			if (infoForHuman != null) {
				setInfoLine(infoForHuman, 0);
			}
			return true;
		}
	}

	public boolean isSlaveSearchRunning() {
		synchronized (searchLock) {
			return runningSlaveSearchEPRInfoForLog != null;
		}
	}

	public String getRunningSlaveSearchEPRInfoForLog() {
		synchronized (searchLock) {
			return runningSlaveSearchEPRInfoForLog;
		}
	}

	public String getRunningSlaveSearchEPRInfoForHuman() {
		synchronized (searchLock) {
			return runningSlaveSearchEPRInfoForHuman;
		}
	}

	public boolean isSearchInProgress() {
		return searchInProgress;
	}

	/**
	 * @return the monitor that cancels the running search (its progress dialog), null if none
	 */
	public ICancelMonitor getRunningSearchCancelMonitor() {
		return searchProgress == null ? null : searchProgress.getCancelMonitor();
	}

	// ------------------------------------------------------------------ documents of the browser

	/**
	 * @return the documents shown in the browser (results of the searches), each once
	 */
	public List<DocMM> getAllDocuments() {
		synchronized (shownDocuments) {
			return new Vector<DocMM>(shownDocuments);
		}
	}

	/**
	 * @return every document known to the browser (local, server and mobile), each once
	 */
	private List<DocMM> getAllKnownDocuments() {
		Set<DocMM> docs = new LinkedHashSet<DocMM>();
		for (BrowserCache.CacheType type : BrowserCache.CacheType.values()) {
			BrowserCache.BrowserCacheMapEntry entry = cache.getCache(type);
			if (entry != null) {
				docs.addAll(entry.getDocs());
			}
		}
		return new Vector<DocMM>(docs);
	}

	/**
	 * @return the documents received from the servers
	 */
	public Vector<DocMM> getRemoteHeaders() {
		return new Vector<DocMM>(new LinkedHashSet<DocMM>(cache.getCache(BrowserCache.CacheType.REMOTE_CACHE).getDocs()));
	}

	/**
	 * Adds a document received from a server and shows it.
	 */
	public void addRemoteHeader(DocMM doc) {
		if (doc == null) {
			return;
		}
		cache.getCache(BrowserCache.CacheType.REMOTE_CACHE).add(doc);
		refreshTables(listOf(doc));
	}

	public boolean isNetworkDocument(DocMM doc) {
		return doc != null && cache.getCache(BrowserCache.CacheType.REMOTE_CACHE).getDocFromId(doc.getId()) != null;
	}

	/**
	 * @param id a document or element id
	 * @return true if the document is in the local directories
	 */
	public boolean isLocalDocument(String id) {
		return id != null && cache.getCache(BrowserCache.CacheType.LOCAL_CACHE).getDocFromId(id) != null;
	}

	public List<DocMM> getNetworkDocuments(List<DocMM> docs) {
		List<DocMM> result = new Vector<DocMM>();
		for (DocMM doc : docs) {
			if (isNetworkDocument(doc)) {
				result.add(doc);
			}
		}
		return result;
	}

	public boolean getIfTheyAllAreNetworkDocs(List<DocMM> docs) {
		for (DocMM doc : docs) {
			if (!isNetworkDocument(doc)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param elId an element (or document) id
	 * @return the document of the browser holding it, null if unknown
	 */
	public DocMM getDocMMfromElId(String elId) {
		return elId == null ? null : cache.getDocFromId(elId);
	}

	/**
	 * @return the element of that id among the documents of the browser, null if unknown
	 */
	public ElMM getElMMfromElId(String elId) {
		DocMM doc = getDocMMfromElId(elId);
		if (doc == null) {
			return null;
		}
		basicElHeader element = doc.getElement(elId);
		if (element == null && elId.equals(doc.getId())) {
			element = doc.getFirstElement();
		}
		return (element instanceof ElMM) ? (ElMM) element : null;
	}

	public List<DocMM> getDocsFromDocIds(List<String> docIds) {
		List<DocMM> result = new Vector<DocMM>();
		for (String id : docIds) {
			DocMM doc = cache.getDocFromId(id);
			if (doc != null && !result.contains(doc)) {
				result.add(doc);
			}
		}
		return result;
	}

	/**
	 * @return the documents of the browser of the study of the document
	 */
	public List<DocMM> getAllDocsFromSameStudyAs(DocMM doc) {
		List<DocMM> result = new Vector<DocMM>();
		if (doc == null) {
			return result;
		}
		ElMM.StudyIdentifier study = new ElMM.StudyIdentifier(doc);
		for (DocMM other : getAllKnownDocuments()) {
			if (study.isSameStudy(new ElMM.StudyIdentifier(other))) {
				result.add(other);
			}
		}
		return result;
	}

	/**
	 * @return the documents shown in the series table of the study of the document
	 */
	public List<DocMM> getAllDocsShownInBrowserFromSameStudyAs(DocMM doc) {
		List<DocMM> result = new Vector<DocMM>();
		if (doc == null) {
			return result;
		}
		ElMM.StudyIdentifier study = new ElMM.StudyIdentifier(doc);
		for (DocMM other : getAllDocuments()) {
			if (study.isSameStudy(new ElMM.StudyIdentifier(other))) {
				result.add(other);
			}
		}
		return result;
	}

	public int getNumberOfDocsWithStudyIdentification(ElMM.StudyIdentifier study) {
		int count = 0;
		for (DocMM doc : getAllDocuments()) {
			if (study.isSameStudy(new ElMM.StudyIdentifier(doc))) {
				count++;
			}
		}
		return count;
	}

	// ------------------------------------------------------------------ selection

	/**
	 * @return the elements selected in the tab shown (all those of the selected patients or
	 *         studies when a patients or studies tab is shown)
	 */
	public List<BrowserElement> getSelectedBrowserElements() {
		List<BrowserElement> result = new Vector<BrowserElement>();
		switch (BrowserTab.getTab(getSelectedTab())) {
		case SERIES:
			for (BrowserTableObject object : seriesTableModel.getSelected()) {
				addUnique(result, (BrowserElement) object);
			}
			break;
		case EXAMS:
			for (BrowserTableObject object : examsTableModel.getSelected()) {
				for (BrowserElement element : ((BrowserExam) object).getData()) {
					addUnique(result, element);
				}
			}
			break;
		default:
			for (BrowserTableObject object : patientsTableModel.getSelected()) {
				for (BrowserElement element : ((BrowserPatient) object).getElements()) {
					addUnique(result, element);
				}
			}
			break;
		}
		return result;
	}

	private static <T> void addUnique(List<T> list, T item) {
		if (item != null && !list.contains(item)) {
			list.add(item);
		}
	}

	/**
	 * @return the documents of the selected elements, each once
	 */
	public List<DocMM> getSelectedDocMMs() {
		List<DocMM> result = new Vector<DocMM>();
		for (BrowserElement element : getSelectedBrowserElements()) {
			addUnique(result, element.getDoc());
		}
		return result;
	}

	/**
	 * @return the selected elements headers
	 */
	public List<basicElHeader> getSelectedElements() {
		List<basicElHeader> result = new Vector<basicElHeader>();
		for (BrowserElement element : getSelectedBrowserElements()) {
			addUnique(result, element.getElement());
		}
		return result;
	}

	public List<BrowserPatient> getSelectedBrowserPatients() {
		List<BrowserPatient> result = new Vector<BrowserPatient>();
		for (BrowserTableObject object : patientsTableModel.getSelected()) {
			addUnique(result, (BrowserPatient) object);
		}
		return result;
	}

	public Vector<Patient> getSelectedPatients() {
		Vector<Patient> result = new Vector<Patient>();
		for (BrowserPatient patient : getSelectedBrowserPatients()) {
			addUnique(result, patient.getPatient());
		}
		return result;
	}

	/**
	 * @return the studies of the selected elements, each once
	 */
	public List<ElMM.StudyIdentifier> getSelectedStudyIdentifiers() {
		List<ElMM.StudyIdentifier> result = new Vector<ElMM.StudyIdentifier>();
		for (DocMM doc : getSelectedDocMMs()) {
			ElMM.StudyIdentifier study = new ElMM.StudyIdentifier(doc);
			boolean known = false;
			for (ElMM.StudyIdentifier other : result) {
				known = known || other.isSameStudy(study);
			}
			if (!known) {
				result.add(study);
			}
		}
		return result;
	}

	/**
	 * @return the exam indexes of the selected elements, each once
	 */
	public List<String> getSelectedExamIndexes() {
		List<String> result = new Vector<String>();
		for (basicElHeader element : getSelectedElements()) {
			if (element instanceof ElMM) {
				addUnique(result, ((ElMM) element).getExamIndex());
			}
		}
		return result;
	}

	public boolean isDummyAllSelected() {
		return getSelectedBrowserTable().getBrowserTableModel().isDummyAllSelected();
	}

	// ------------------------------------------------------------------ views

	public void doViewPatients() {
		tabbedPane.setSelectedIndex(BrowserTab.PATIENTS.getValue());
	}

	public void doViewExams() {
		tabbedPane.setSelectedIndex(BrowserTab.EXAMS.getValue());
	}

	public void doViewSeries() {
		tabbedPane.setSelectedIndex(BrowserTab.SERIES.getValue());
	}

	/**
	 * Fills the table of the tab shown from the selection of the previous level and remembers
	 * the tab.
	 */
	public void refreshBrowserTable() {
		touchLastActionDate();
		switch (BrowserTab.getTab(getSelectedTab())) {
		case EXAMS:
			updateExamsView();
			break;
		case SERIES:
			updateSeriesView();
			break;
		default:
			break;
		}
		lastTabSelected = getSelectedTab();
		updateInfoLineAccordingToPanel(getSelectedTab());
		actions.reevaluateEnabledActions();
	}

	/**
	 * Fills the studies table with the studies of the selected patients.
	 */
	public void updateExamsView() {
		List<BrowserTableObject> patients = patientsTableModel.getSelected();
		if (patients.isEmpty()) {
			patients = new Vector<BrowserTableObject>(nonDummy(patientsTableModel.getObjects()));
		}
		examsTableModel.fillFromElements(patients);
		if (examsTable.getSelectionModel().isSelectionEmpty()) {
			examsTableModel.selectDummyAll();
		}
	}

	/**
	 * Fills the series table with the series of the selected studies, those of the selected
	 * patients when the series tab is shown from the patients tab.
	 */
	public void updateSeriesView() {
		if (lastTabSelected == BrowserTab.PATIENTS.getValue()) {
			updateExamsView();
		}
		List<BrowserTableObject> exams = examsTableModel.getSelected();
		if (exams.isEmpty()) {
			exams = new Vector<BrowserTableObject>(nonDummy(examsTableModel.getObjects()));
		}
		seriesTableModel.clear();
		seriesTableModel.fillFromElements(exams);
	}

	private static List<BrowserTableObject> nonDummy(List<?> objects) {
		List<BrowserTableObject> result = new Vector<BrowserTableObject>();
		for (Object object : objects) {
			if (!((BrowserTableObject) object).isGlobalDummy()) {
				result.add((BrowserTableObject) object);
			}
		}
		return result;
	}

	/**
	 * Redisplays every table from the documents of the browser.
	 */
	public void updateTablesWhenModelChanges() {
		patientsTableModel.clear();
		patientsTableModel.fillFromDocMMs(getAllDocuments(), null);
		refreshBrowserTable();
	}

	/**
	 * Adds the documents to those shown and displays them.
	 */
	private void refreshTables(final List<DocMM> newDocs) {
		shownDocuments.addAll(newDocs);
		runOnEdt(new Runnable() {
			@Override
			public void run() {
				patientsTableModel.fillFromDocMMs(newDocs, null);
				refreshBrowserTable();
			}
		});
	}

	public void repaintBrowserTables() {
		for (JTable table : getBrowserTables()) {
			table.repaint();
		}
	}

	public void refreshDataHeader() {
		updateTablesWhenModelChanges();
	}

	/**
	 * Redraws the lines of the document in the tables.
	 */
	public void updateDocLines(DocMM doc) {
		patientsTableModel.updateDocLines(doc);
		examsTableModel.updateDocLines(doc);
		seriesTableModel.updateDocLines(doc);
	}

	/**
	 * Empties the browser: tables and server documents.
	 */
	public void clearModel() {
		shownDocuments.clear();
		cache.getCache(BrowserCache.CacheType.REMOTE_CACHE).clear();
		patientsTableModel.clear();
		examsTableModel.clear();
		seriesTableModel.clear();
		patientsDetailsTableModel.clear();
		examsDetailsTableModel.clear();
		seriesDetailsTableModel.clear();
		repaintBrowserTables();
	}

	public void saveColumnWidths() {
		Collection<String> userParameters = new ArrayList<String>();
		patientsTableModel.setColumnSizesIntoProperties(userParameters);
		examsTableModel.setColumnSizesIntoProperties(userParameters);
		seriesTableModel.setColumnSizesIntoProperties(userParameters);
	}

	/**
	 * Shows the preview image of the element next to the series table.
	 */
	public void showPreview(BrowserElement element) {
		java.awt.Image image = (element == null) ? null : element.getPreviewImage();
		previewLabel.setIcon(image == null ? null : new javax.swing.ImageIcon(image));
		if (element != null) {
			seriesDetailsTableModel.setCurrentElId(element.getElement().getId());
		}
	}

	/**
	 * Hands a double click on a row to the extensions listening to it
	 * ({@link ITableDoubleClickListener}); a click on a cell of action buttons is consumed.
	 */
	public void doubleClickOnTable(MouseEvent e, BrowserTable table) {
		touchLastActionDate();
		int row = table.rowAtPoint(e.getPoint());
		int column = table.columnAtPoint(e.getPoint());
		if (row < 0 || column < 0) {
			return;
		}
		if (table.getValueAt(row, column) instanceof BrowserTableActionListComponent) {
			e.consume();
			return;
		}
		BrowserTableObject object = table.getBrowserTableModel().getBrowserObjectAt(row);
		for (lorratec.extension.Extension extension : lorratec.extention.ExtensionManager.getExtension(ITableDoubleClickListener.class.getName())) {
			if (extension instanceof ITableDoubleClickListener) {
				((ITableDoubleClickListener) extension).onDoubleClick(e, this, table, object, row, column);
			}
		}
	}

	// ------------------------------------------------------------------ search (SearchEngine)

	@Override
	public void performSearch(TmRequest request, int searchType, List<String> remoteServerNames, MailboxDisplayer displayer) {
		touchLastActionDate();
		lastSearchModel = searchModel;
		prepareForSearch(searchType);
		MailboxDisplayer target = (displayer == null) ? this : displayer;
		if ((searchType & SEARCH_LOCAL) != 0) {
			BrowserCache.CacheType type = ((searchType & SEARCH_MOBILE) != 0) ? BrowserCache.CacheType.MOBILE_CACHE : BrowserCache.CacheType.LOCAL_CACHE;
			List<DocMM> found = new Vector<DocMM>();
			for (DocMM doc : new LinkedHashSet<DocMM>(cache.getCache(type).getDocs())) {
				if (matchesLocally(doc, request)) {
					found.add(doc);
				}
			}
			refreshTables(found);
		}
		if ((searchType & (SEARCH_SERVER | SEARCH_REMOTE | SEARCH_REMOTE_PRESET)) != 0) {
			MailboxSummaryCommand command = new MailboxSummaryCommand(request, true, (searchType & SEARCH_REMOTE) == 0, remoteServerNames, target);
			dmManager.setCommand(command, CommandPriority.PRIORITY_NORMAL);
		} else {
			searchFinished();
		}
		eventProducer.fireEvent(new SearchPerformedEvent(this, searchModel));
	}

	/**
	 * Tells whether a document of the local directories answers the request: its acquisition date
	 * in the search period, and its patient name, patient id and exam index matching the
	 * criteria of these fields ("*" standing for any text, case ignored).
	 */
	private static boolean matchesLocally(DocMM doc, TmRequest request) {
		basicElHeader first = doc.getFirstElement();
		if (!(first instanceof ElMM)) {
			return false;
		}
		ElMM element = (ElMM) first;
		if (request == null) {
			return true;
		}
		lorratec.generic.searchperiod.SearchPeriod period = request.getSearchPeriod();
		Calendar date = element.getAcquisitionDate();
		if (period != null && date != null) {
			Calendar start = period.getCorrespondingStartCalendar();
			Calendar end = period.getCorrespondingEndCalendar();
			if ((start != null && date.before(start)) || (end != null && !date.before(end))) {
				return false;
			}
		}
		Patient patient = element.getPatient();
		for (lorratec.db.TmRequestCriteria criterion : request.getCriterias()) {
			String pattern = criterion.getCriteria1();
			if (pattern == null || pattern.isEmpty()) {
				continue;
			}
			String value;
			switch (criterion.getType()) {
			case SearchModel.TYPE_PATIENT_NAME:
				value = (patient == null) ? null : patient.getName();
				break;
			case SearchModel.TYPE_PATIENT_ID:
				value = (patient == null) ? null : patient.getPrimaryIdentifierValue();
				break;
			case SearchModel.TYPE_EXAM_INDEX:
				value = element.getExamIndex();
				break;
			default:
				continue;
			}
			if (value == null || !wildcardMatches(pattern, value)) {
				return false;
			}
		}
		return true;
	}

	private static boolean wildcardMatches(String pattern, String value) {
		List<String> parts = new ArrayList<String>();
		for (String part : pattern.split("\\*", -1)) {
			parts.add(java.util.regex.Pattern.quote(part));
		}
		return java.util.regex.Pattern.compile(String.join(".*", parts), java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL)
				.matcher(value).matches();
	}

	/**
	 * Empties the browser and shows the progress of a new search.
	 */
	public void prepareForSearch(int searchType) {
		searchInProgress = true;
		summaryFinished = false;
		clearModel();
		if (searchProgress != null) {
			searchProgress.cleanup();
		}
		searchProgress = new ServerSearchProgress(this, searchType);
		searchProgress.startProgress(this, false);
		searchGui.onSearchStatusChanged(true);
		setInfoLine(Language.translate("Searching") + "...", 0);
	}

	/**
	 * Ends the running search: progress closed, result counted, listeners told.
	 */
	public void searchFinished() {
		searchInProgress = false;
		synchronized (searchLock) {
			runningSlaveSearchEPRInfoForLog = null;
			runningSlaveSearchEPRInfoForHuman = null;
		}
		final ServerSearchProgress progress = searchProgress;
		runOnEdt(() -> {
			if (progress != null) {
				progress.endProgress();
			}
			searchGui.onSearchStatusChanged(false);
			refreshTables(new Vector<DocMM>());
			if (shownDocuments.isEmpty() && !thisRefreshIsAutomatic) {
				setInfoLine(getNoResultMessage(), 0);
			}
			eventProducer.fireEvent(new SearchFinishedEvent(this, lastSearchModel));
		});
	}

	/**
	 * Runs again the last search (refresh button).
	 */
	public void searchHeaders() {
		if (lastSearchModel != null) {
			lastSearchModel.refresh();
		} else {
			searchGui.performSearch();
		}
	}

	/**
	 * Runs again the last search, automatically or not.
	 */
	public void refreshHeaders(boolean automatic) {
		setThisRefreshIsAutomatic(automatic);
		searchHeaders();
	}

	@Override
	public void resetSearch() {
		clearModel();
		lastSearchModel = null;
	}

	@Override
	public void refreshPresetsCounter(Collection<SearchPreset> presets) {
		dmManager.setRefreshCounterCommand(new lorratec.awt.search.RefreshSearchPresetCounterCommand(presets));
	}

	/**
	 * @param propertyDescription the description of a property of a patient (as read by
	 *            {@link BrowserPatient#getPropertyValue(int[], int)})
	 * @return the value of the property for the first selected patient, null when no patient is
	 *         selected or the property cannot be read
	 */
	@Override
	public String getValueFromTable(int[] propertyDescription) {
		List<BrowserPatient> patients = getSelectedBrowserPatients();
		for (BrowserPatient patient : patients) {
			if (!patient.isGlobalDummy()) {
				try {
					Object value = patient.getPropertyValue(propertyDescription, 0);
					return value == null ? null : value.toString();
				} catch (Exception e) {
					LOGGER.error("Cannot read the property of the selected patient", e);
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Shows the documents of the local directories having one of these element ids.
	 */
	public void performLocalSearch(List<String> elIds) {
		List<DocMM> found = new Vector<DocMM>();
		BrowserCache.BrowserCacheMapEntry local = cache.getCache(BrowserCache.CacheType.LOCAL_CACHE);
		for (String elId : elIds) {
			DocMM doc = local.getDocFromId(elId);
			if (doc != null && !found.contains(doc)) {
				found.add(doc);
			}
		}
		refreshTables(found);
	}

	/**
	 * Looks for the document on the servers and shows it.
	 */
	public void findADocument(String docId) {
		dmManager.setCommand(new LoadDocumentCommand(this, docId, null, false), CommandPriority.PRIORITY_NORMAL);
	}

	/**
	 * Opens a document of the local directories.
	 */
	public void loadADocumentLocal(String id) {
		DocMM doc = cache.getCache(BrowserCache.CacheType.LOCAL_CACHE).getDocFromId(id);
		if (doc == null) {
			LorratecDialog.errorDialog(this, Language.translate("Open"), Language.translate("Document not found") + ": " + id);
			return;
		}
		doDocumentOpen(listOf(doc), true, null);
	}

	/**
	 * Opens the document(s) described.
	 */
	public void handleDescriptor(lorratec.om.DocumentDescriptor descriptor) {
		// a local descriptor is opened from its file by the caller
		if (!descriptor.isLocal()) {
			findADocument(descriptor.getIdentification());
		}
	}

	// ------------------------------------------------------------------ results (MailboxDisplayer)

	@Override
	public void mailboxSummaryStarted() {
		searchInProgress = true;
		setInfoLine(Language.translate("Searching") + "...", 1);
	}

	@Override
	public void mailboxSummaryQuerying(RemoteSearchServerInfo server) {
		if (searchProgress != null && server != null) {
			searchProgress.setSearchServer(server);
		}
		setInfoLine(Language.translate("Querying") + (server == null ? "" : " " + server.getName()) + "...", 1);
	}

	@Override
	public void mailboxSummaryError(RemoteSearchServerInfo server, int code, String error) {
		if (searchProgress != null) {
			searchProgress.addFailedSearch(server, error);
		}
		LOGGER.error("Search error on {} ({}): {}", server == null ? "server" : server.getName(), code, error);
	}

	/**
	 * @param aborted true when the search failed or was cancelled
	 */
	@Override
	public void mailboxSummaryFinished(List summaries, boolean aborted) {
		setInfoLine("", 1);
		summaryFinished = true;
		if (aborted && searchProgress != null) {
			searchProgress.setSearchComplete(true);
		}
		checkSearchComplete(aborted);
	}

	/**
	 * Ends the running search once the summary is over and every header asked has arrived (or at
	 * once when it was aborted).
	 */
	private void checkSearchComplete(boolean aborted) {
		synchronized (searchLock) {
			if (!searchInProgress || !summaryFinished) {
				return;
			}
			boolean headersPending = searchProgress != null && searchProgress.getPendingHeaderDownloads() > 0;
			boolean remoteSearchRunning = !dmManager.getListOfCurrentBackgroundCommands().isEmpty();
			if (aborted || (!headersPending && !remoteSearchRunning)) {
				if (searchProgress != null && !searchProgress.isSearchComplete()) {
					searchProgress.setSearchComplete(false);
				}
				searchFinished();
			}
		}
	}

	/**
	 * Asks the headers of the documents found that the browser does not have yet.
	 */
	@Override
	public boolean setMailboxSummary(List summary, List docList, RemoteSearchServerInfo server, ICancelMonitor canceller) {
		return setMailboxSummary(summary, docList, server, canceller, this);
	}

	/**
	 * Same, the headers going to the displayer given.
	 */
	public boolean setMailboxSummary(List summary, List docList, RemoteSearchServerInfo server, ICancelMonitor canceller, MailboxDisplayer displayer) {
		if (summary == null) {
			return false;
		}
		List<String> toLoad = new Vector<String>();
		List<DocMM> known = new Vector<DocMM>();
		List<String> ids = new Vector<String>();
		for (Object entry : summary) {
			// the server gives the document ids alone or as the first of a couple
			String id = (String) (entry instanceof lorratec.util.couple ? ((lorratec.util.couple) entry).getFirst() : entry);
			ids.add(id);
			DocMM doc = cache.getDocFromId(id);
			if (doc == null) {
				toLoad.add(id);
			} else {
				known.add(doc);
			}
		}
		if (!known.isEmpty()) {
			// the headers already known are shown at once; they end the download when nothing
			// else is asked
			boolean last = toLoad.isEmpty();
			if (last && searchProgress != null) {
				searchProgress.incrementPendingHeaderDownloads();
			}
			displayer.setNewHeaders(known, last, server);
		}
		if (!toLoad.isEmpty()) {
			HeaderDownloadCommand command = new HeaderDownloadCommand(toLoad, server, displayer);
			command.setCancelMonitor(canceller);
			if (searchProgress != null) {
				searchProgress.incrementPendingHeaderDownloads();
			}
			dmManager.setCommand(command, CommandPriority.PRIORITY_NORMAL);
		}
		// the measure follow-ups of the patients found are loaded from these ids
		eventProducer.fireEvent(new MailBoxSummaryEvent(this, ids));
		return true;
	}

	/**
	 * Adds the headers received to the browser, links them to the elements waiting for them and
	 * shows them.
	 */
	@Override
	public void setNewHeaders(List<DocMM> docs, boolean lastHeaders, RemoteSearchServerInfo server) {
		if (docs == null) {
			return;
		}
		BrowserCache.BrowserCacheMapEntry remote = cache.getCache(BrowserCache.CacheType.REMOTE_CACHE);
		for (DocMM doc : docs) {
			if (cache.getCache(BrowserCache.CacheType.LOCAL_CACHE).getDocFromId(doc.getId()) == null) {
				remote.add(doc);
			}
		}
		List fathers = new Vector();
		for (DocMM doc : getAllKnownDocuments()) {
			fathers.addAll(doc.getElementsVector());
		}
		dispatchLinkedDocs(extractLinkedDocs(docs), fathers, false);
		notifyElementsWaitingForLink(docs);
		refreshTables(docs);
		if (autoDownloadState) {
			DownloadThumbnails(docs);
		}
		if (searchProgress != null && lastHeaders) {
			searchProgress.decrementPendingHeaderDownloads();
			checkSearchComplete(false);
		}
	}

	@Override
	public boolean notifyNewDocuments(List docs) {
		if (docs == null || docs.isEmpty()) {
			return false;
		}
		List<DocMM> newDocs = new Vector<DocMM>();
		for (Object doc : docs) {
			newDocs.add((DocMM) doc);
		}
		setNewHeaders(newDocs, true, null);
		return true;
	}

	@Override
	public boolean thumbnailsAddedToDoc(DocMM docMM) {
		updateDocLines(docMM);
		return true;
	}

	@Override
	public void documentAddedToCache(DocMM docMM) {
		cache.addLocalDocument(docMM);
		updateDocLines(docMM);
	}

	@Override
	public void documentRemovedFromCache(DocMM docMM) {
		for (BrowserCache.BrowserCacheMapEntry entry : cache.getCachesOfDocument(docMM)) {
			if (entry.getKey() == BrowserCache.CacheType.LOCAL_CACHE) {
				entry.remove(docMM);
			}
		}
		updateDocLines(docMM);
	}

	@Override
	public void onReportStatusChanged(UpdateReportStatusInfo result) {
		for (DocMM doc : getAllKnownDocuments()) {
			if (doc.updateReportStatus(result)) {
				updateDocLines(doc);
			}
		}
		actions.reevaluateEnabledActions();
	}

	/**
	 * Loads the thumbnails of the documents.
	 */
	public void DownloadThumbnails(List<DocMM> docs) {
		if (docs != null && !docs.isEmpty()) {
			dmManager.setCommand(new LoadThumbsCommand(docs, LoadThumbsCommand.STATUS.values()[0], this), CommandPriority.PRIORITY_LOW);
		}
	}

	// ------------------------------------------------------------------ links

	/**
	 * @return the documents of the list whose first element is linked to another element
	 */
	public static List extractLinkedDocs(List docs) {
		List linked = new Vector();
		if (docs == null) {
			return linked;
		}
		for (Object object : docs) {
			DocMM doc = (DocMM) object;
			basicElHeader first = doc.getFirstElement();
			if (first instanceof ElMM && ((ElMM) first).getLinkedFatherIds() != null && !((ElMM) first).getLinkedFatherIds().isEmpty()) {
				linked.add(doc);
			}
		}
		return linked;
	}

	/**
	 * Links each element of the fathers to the linked documents it refers to.
	 *
	 * @param force true to link even the documents already linked
	 */
	public static void dispatchLinkedDocs(List linked, List fathers, boolean force) {
		if (linked == null || fathers == null) {
			return;
		}
		for (Object fatherObject : fathers) {
			if (!(fatherObject instanceof ElMM)) {
				continue;
			}
			ElMM father = (ElMM) fatherObject;
			if (father.getLinkedElements() == null) {
				continue;
			}
			for (Object linkedObject : linked) {
				DocMM doc = (DocMM) linkedObject;
				if (force || father.getLinkedElements().hasUninitialisedElement(doc.getFirstElement().getId())) {
					father.getLinkedElements().link(doc);
				}
			}
		}
	}

	public void addElementWaitingForLink(ElMM element) {
		synchronized (elementsWaitingForLink) {
			if (!elementsWaitingForLink.contains(element)) {
				elementsWaitingForLink.add(element);
			}
		}
	}

	private void notifyElementsWaitingForLink(List<DocMM> docs) {
		List<ElMM> waiting;
		synchronized (elementsWaitingForLink) {
			waiting = new ArrayList<ElMM>(elementsWaitingForLink);
		}
		for (ElMM owner : waiting) {
			for (DocMM doc : docs) {
				for (basicElHeader element : doc.getElementsVector()) {
					if (element instanceof ElMM && owner.getLinkedElements().hasUninitialisedElement(element.getId())) {
						owner.getLinkedElements().onHeaderLoaded(owner, (ElMM) element);
					}
				}
			}
			if (owner.getLinkedElements().areAllHeadersLoaded(this)) {
				synchronized (elementsWaitingForLink) {
					elementsWaitingForLink.remove(owner);
				}
			}
		}
	}

	/**
	 * Loads the document of a linked element.
	 */
	public void loadLinkedElement(ElMM element) {
		DocMM doc = element.getDmRef();
		if (doc != null) {
			dmManager.setCommand(new LoadCodedCommand(doc, this), CommandPriority.PRIORITY_NORMAL);
		}
	}

	// ------------------------------------------------------------------ documents opening

	public void doDocumentOpen() {
		List<DocMM> docs = getSelectedDocMMs();
		ViewerManager.setOpeningOrder(docs);
		doDocumentOpen(docs, true, null);
	}

	public void doDocumentOpen(List<DocMM> docs, boolean checkDocumentAvailability, HangingProtocolData hangingProtocolData) {
		doDocumentOpen(docs, checkDocumentAvailability, hangingProtocolData, null, null, null, null, false);
	}

	@Override
	public void doDocumentOpen(List<DocMM> docs, boolean checkDocumentAvailability, HangingProtocolData hangingProtocolData, ViewerType viewerType,
			String layout, DMManager.DocumentLoadedCallback callback, List<ImageWindowParam> windowParams) {
		doDocumentOpen(docs, checkDocumentAvailability, hangingProtocolData, viewerType, layout, callback, windowParams, false);
	}

	/**
	 * Loads and shows the documents, one command per document.
	 *
	 * @param checkDocumentAvailability true to leave out the documents the user may not open
	 * @param viewerMustBeLastUserNavigated true to open in the viewer the user used last
	 */
	@Override
	public void doDocumentOpen(List<DocMM> docs, boolean checkDocumentAvailability, HangingProtocolData hangingProtocolData, ViewerType viewerType,
			String layout, DMManager.DocumentLoadedCallback callback, List<ImageWindowParam> windowParams, boolean viewerMustBeLastUserNavigated) {
		if (docs == null || docs.isEmpty()) {
			return;
		}
		touchLastActionDate();
		HangingProtocolParam forced = createForcedParam(hangingProtocolData, viewerType, layout);
		int index = 0;
		for (DocMM doc : docs) {
			if (checkDocumentAvailability && !dmManager.canBeOpened(doc)) {
				index++;
				continue;
			}
			HangingProtocolParam params = (windowParams == null) ? forced : DMManager.getHangingProtocolParam(forced, windowParams, index);
			LoadCodedCommand command = new LoadCodedCommand(doc, this, params);
			command.setDocumentLoadedCallback(callback);
			command.setViewerMustBeLastUserNavigated(viewerMustBeLastUserNavigated);
			dmManager.setCommand(command, CommandPriority.PRIORITY_NORMAL);
			if (doc.getLastElement() != null) {
				lastLoadedDocumentId = doc.getLastElement().getId();
			}
			index++;
		}
	}

	@Override
	public void doDocumentOpen(String elId, boolean checkDocumentAvailability, HangingProtocolData hangingProtocolData, ImageWindowParam windowParam,
			ViewerType viewerType, String layout, DMManager.DocumentLoadedCallback callback) {
		doDocumentOpen(elId, checkDocumentAvailability, hangingProtocolData, windowParam, viewerType, layout, callback, false);
	}

	/**
	 * Opens the document of the element, read from the servers when the browser does not hold it.
	 */
	@Override
	public void doDocumentOpen(String elId, boolean checkDocumentAvailability, HangingProtocolData hangingProtocolData, ImageWindowParam windowParam,
			ViewerType viewerType, String layout, DMManager.DocumentLoadedCallback callback, boolean viewerMustBeLastUserNavigated) {
		DocMM doc = getDocMMfromElId(elId);
		if (doc == null) {
			try {
				doc = dmManager.loadOneHeader(DocMM.getDocIdFromElementId(elId));
			} catch (Exception e) {
				LOGGER.error("Cannot find the document of element " + elId, e);
			}
		}
		if (doc == null) {
			setInfoLine(Language.translate("Document not found") + ": " + elId, 1);
			return;
		}
		List<ImageWindowParam> params = null;
		if (windowParam != null) {
			params = new Vector<ImageWindowParam>();
			params.add(windowParam);
		}
		doDocumentOpen(listOf(doc), checkDocumentAvailability, hangingProtocolData, viewerType, layout, callback, params,
				viewerMustBeLastUserNavigated);
	}

	private static HangingProtocolParam createForcedParam(HangingProtocolData hangingProtocolData, ViewerType viewerType, String layout) {
		HangingProtocolParam forced = null;
		if (hangingProtocolData != null) {
			forced = HangingProtocolParamUtils.createHPParam(hangingProtocolData);
		} else if (viewerType != null || layout != null) {
			forced = new HangingProtocolParam();
		}
		if (forced != null) {
			if (viewerType != null) {
				forced.setViewerType(viewerType);
			}
			if (layout != null) {
				forced.setViewerLayout(layout);
			}
		}
		return forced;
	}

	/**
	 * Opens the selected documents with the hanging protocol found for them.
	 */
	public void openWithHangingProtocol() {
		openWithHangingProtocol(getSelectedDocMMs());
	}

	public void openWithHangingProtocol(List docs) {
		List<DocMM> toOpen = new Vector<DocMM>();
		for (Object doc : docs) {
			toOpen.add((DocMM) doc);
		}
		// each protocol opens the documents it is the first to apply to, the others open as Open does
		for (Map.Entry<HangingProtocolData, List<DocMM>> protocol : HangingProtocolManager.getInstance().findFirstApplicableHangingProtocols(toOpen).entrySet()) {
			HangingProtocolService.openStudy(protocol.getKey(), protocol.getValue());
			toOpen.removeAll(protocol.getValue());
		}
		if (toOpen.isEmpty()) {
			return;
		}
		ViewerManager.setOpeningOrder(toOpen);
		dmManager.setCommand(new LoadCodedCommand(toOpen, this), CommandPriority.PRIORITY_NORMAL);
	}

	public void doDocumentJoin() {
		doDocumentJoin(getSelectedDocMMs(), null, null);
	}

	/**
	 * Opens the documents joined in one viewer.
	 */
	public void doDocumentJoin(List<DocMM> docs, HangingProtocolParam forcedViewerParams, DMManager.DocumentLoadedCallback callback) {
		if (docs == null || docs.isEmpty()) {
			return;
		}
		JoinDocumentsCommand command = new JoinDocumentsCommand(docs, this, forcedViewerParams);
		command.setDocumentLoadedCallback(callback);
		dmManager.setCommand(command, CommandPriority.PRIORITY_NORMAL);
	}

	public void doDocumentCompare() {
		List<DocMM> docs = getSelectedDocMMs();
		if (docs.size() > 1) {
			dmManager.setCommand(new CompareDocumentsCommand(docs, this), CommandPriority.PRIORITY_NORMAL);
		}
	}

	/**
	 * @return the elements of the list that can be fused: the DICOM image series
	 */
	public List<ElMM> filterDocsForFusion(List<basicElHeader> elements) {
		List<ElMM> result = new Vector<ElMM>();
		for (basicElHeader element : elements) {
			if (element instanceof lorratec.om.image.dicomStudy) {
				result.add((ElMM) element);
			}
		}
		return result;
	}

	public void doDocumentFusion() {
		doDocumentFusion(filterDocsForFusion(getSelectedElements()), null, null, null, null);
	}

	/**
	 * Opens the elements fused in one viewer.
	 */
	public void doDocumentFusion(List<ElMM> elements, ViewerType viewerType, String layout, DMManager.DocumentLoadedCallback callback,
			List<ImageWindowParam> windowParams) {
		List<DocMM> docs = new Vector<DocMM>();
		for (ElMM element : elements) {
			addUnique(docs, element.getDmRef());
		}
		if (docs.size() < 2) {
			return;
		}
		LoadForFusionCommand command = new LoadForFusionCommand(docs, this, createForcedParam(null, viewerType, layout));
		command.setDocumentLoadedCallback(callback);
		command.setImageWindowParams(windowParams);
		dmManager.setCommand(command, CommandPriority.PRIORITY_NORMAL);
	}

	/**
	 * Opens fused the documents of the elements, reading from the servers the headers the browser
	 * does not hold.
	 */
	public void doDocumentFusionOpen(List<String> elIds, ViewerType viewerType, String layout, DMManager.DocumentLoadedCallback callback) {
		List<ElMM> elements = new Vector<ElMM>();
		for (String elId : elIds) {
			ElMM element = getElMMfromElId(elId);
			if (element == null) {
				try {
					DocMM doc = dmManager.loadOneHeader(DocMM.getDocIdFromElementId(elId));
					if (doc != null && doc.getElement(elId) instanceof ElMM) {
						element = (ElMM) doc.getElement(elId);
					}
				} catch (Exception e) {
					LOGGER.error("Cannot find the document of element " + elId, e);
				}
			}
			if (element != null) {
				elements.add(element);
			}
		}
		doDocumentFusion(elements, viewerType, layout, callback, null);
	}

	/**
	 * Keeps the documents holding images; the user is told of the others.
	 */
	public List<DocMM> filterImagesAndNotifyUser(List<DocMM> docs) {
		List<DocMM> images = new Vector<DocMM>();
		List<String> others = new ArrayList<String>();
		for (DocMM doc : docs) {
			basicElHeader first = doc.getFirstElement();
			if (first instanceof lorratec.om.image.dicomStudy || first instanceof lorratec.db.El2D) {
				images.add(doc);
			} else {
				others.add(doc.getName());
			}
		}
		if (!others.isEmpty()) {
			LorratecDialog.errorDialog(this, Language.translate("Preview"),
					Language.translate("These documents hold no image and are left out") + ":\n" + String.join("\n", others));
		}
		return images;
	}

	/**
	 * Shows the selected documents (those holding images) in a previewer.
	 *
	 * @param alwaysReuseSamePreviewer true to show them in the previewer already opened
	 */
	public void doDocumentPreview(boolean alwaysReuseSamePreviewer) {
		touchLastActionDate();
		List<DocMM> docs = filterImagesAndNotifyUser(getSelectedDocMMs());
		if (!docs.isEmpty()) {
			lorratec.om.image.previewer.PreviewFramesManager.getInstance().startPreview(docs, alwaysReuseSamePreviewer);
		}
	}

	/**
	 * Adds the selected documents to the previewer opened.
	 */
	public void addDocumentsToPreviewer() {
		// a null list makes the previewer take the selection of the browser
		lorratec.om.image.previewer.PreviewFramesManager.getInstance().addToCurrentPreviewer(null, false);
	}

	/**
	 * Opens the next (or previous) document of the series table after the element given (the
	 * last one opened when none is given).
	 */
	private void openNeighbour(String referenceElId, int step) {
		String reference = (referenceElId != null) ? referenceElId : lastLoadedDocumentId;
		List<BrowserTableObject> rows = nonDummy(seriesTableModel.getObjects());
		int current = -1;
		for (int i = 0; i < rows.size(); i++) {
			BrowserElement element = (BrowserElement) rows.get(i);
			if (element.getElement() != null && element.getElement().getId().equals(reference)) {
				current = i;
			}
		}
		int next = current + step;
		if (current < 0 || next < 0 || next >= rows.size()) {
			return;
		}
		DocMM doc = ((BrowserElement) rows.get(next)).getDoc();
		doDocumentOpen(listOf(doc), true, null);
	}

	@Override
	public void documentNextOpen(Viewer viewer, String elId) {
		openNeighbour(elId, 1);
	}

	@Override
	public void documentPreviousOpen(Viewer viewer, String elId) {
		openNeighbour(elId, -1);
	}

	/**
	 * Opens the next (or previous) row of the table after the row holding the element given (the
	 * last opened one when none is given).
	 */
	private void openNeighbourRow(BrowserTableModelHash model, String referenceElId, int step) {
		String reference = (referenceElId != null) ? referenceElId : lastLoadedDocumentId;
		List<BrowserTableObject> rows = nonDummy(model.getObjects());
		int current = -1;
		for (int i = 0; i < rows.size() && current < 0; i++) {
			for (Object element : rows.get(i).getElements()) {
				BrowserElement be = (BrowserElement) element;
				if (be.getElement() != null && be.getElement().getId().equals(reference)) {
					current = i;
				}
			}
		}
		int next = current + step;
		if (current < 0 || next < 0 || next >= rows.size()) {
			return;
		}
		List<DocMM> docs = new Vector<DocMM>();
		for (Object element : rows.get(next).getElements()) {
			addUnique(docs, ((BrowserElement) element).getDoc());
		}
		doDocumentOpen(docs, true, null);
	}

	@Override
	public void documentNextStudyOpen(Viewer viewer, String elId) {
		openNeighbourRow(examsTableModel, elId, 1);
	}

	@Override
	public void documentPreviousStudyOpen(Viewer viewer, String elId) {
		openNeighbourRow(examsTableModel, elId, -1);
	}

	@Override
	public void documentNextPatientOpen(Viewer viewer, String elId) {
		openNeighbourRow(patientsTableModel, elId, 1);
	}

	@Override
	public void documentPreviousPatientOpen(Viewer viewer, String elId) {
		openNeighbourRow(patientsTableModel, elId, -1);
	}

	@Override
	public void arrangeWindows() {
		arrangeWindows(null);
	}

	/**
	 * Tiles the visible viewers over the screen, in a grid.
	 *
	 * @param keepOnTop a viewer brought to the front afterwards, may be null
	 */
	public static void arrangeWindows(Viewer keepOnTop) {
		List<Viewer> viewers = new ArrayList<Viewer>();
		for (Viewer viewer : ViewerManager.getViewerList()) {
			if (viewer.isVisible()) {
				viewers.add(viewer);
			}
		}
		if (viewers.isEmpty()) {
			return;
		}
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		int columns = (int) Math.ceil(Math.sqrt(viewers.size()));
		int rows = (int) Math.ceil(viewers.size() / (double) columns);
		int width = screen.width / columns;
		int height = screen.height / rows;
		for (int i = 0; i < viewers.size(); i++) {
			viewers.get(i).setBounds(screen.x + (i % columns) * width, screen.y + (i / columns) * height, width, height);
		}
		if (keepOnTop != null) {
			keepOnTop.toFront();
		}
	}

	@Override
	public void updateGuiFromParameters() {
		boolean showToolbar = thisLorratecApplication.getBooleanProperty("browserToolbarDisplayed", true);
		mainToolbar.setVisible(showToolbar);
		mainToolbar.updateBrowserActions();
		repaintBrowserTables();
	}

	@Override
	public void setTitleValues(String name, String id, String birthDate) {
		StringBuilder title = new StringBuilder(thisLorratecApplication.getProperties("applicationTitle", "TM-Reception"));
		for (String part : new String[] { name, id, birthDate }) {
			if (part != null && !part.isEmpty()) {
				title.append(" - ").append(part);
			}
		}
		setTitle(title.toString());
	}

	// ------------------------------------------------------------------ report status

	@Override
	public boolean doDocumentUpdateReportStatus(int reportStatus, List<DocMM> docs, JFrame parent, LabelList labels, boolean silent) {
		return ReportHandler.doDocumentUpdateReportStatus(reportStatus, docs, parent, labels, silent, false, this, true);
	}

	@Override
	public boolean doDocumentUpdateReportStatus(int reportStatus, List<DocMM> docs, JFrame parent, LabelList labels, boolean silent,
			boolean fromExitAndReport, boolean updateComment) {
		return ReportHandler.doDocumentUpdateReportStatus(reportStatus, docs, parent, labels, silent, fromExitAndReport, this, updateComment);
	}

	@Override
	public boolean doDocumentUpdateReportStatus(int reportStatus, List<DocMM> docs, String comment, ReportDoctor doctor,
			PathologyInformation pathology, LabelList labels, boolean silent) {
		return ReportHandler.doDocumentUpdateReportStatus(reportStatus, docs, new Vector<DocMM>(), comment, doctor, pathology, labels, silent, this);
	}

	/**
	 * Saves the report comment of the documents without changing their status.
	 */
	@Override
	public boolean doDocumentTrySaveReportComment(List<DocMM> docs, JFrame parent) {
		if (docs == null || docs.isEmpty()) {
			return false;
		}
		int status = docs.get(0).getFirstElement().getReportStatus();
		return ReportHandler.doDocumentUpdateReportStatus(status, docs, parent, null, true, false, this, true);
	}

	/**
	 * Sets the report status of the selected network documents.
	 */
	public void updateDocumentStatus(int status) {
		List<DocMM> docs = getNetworkDocuments(getSelectedDocMMs());
		if (!docs.isEmpty()) {
			doDocumentUpdateReportStatus(status, docs, this, null, false);
		}
	}

	/**
	 * Called when a viewer was left with "exit and report": the browser comes back.
	 */
	public void afterExitAndReport() {
		if (!slaveMode) {
			setVisible(true);
			toFront();
		}
		actions.reevaluateEnabledActions();
	}

	/**
	 * @return a description of the documents (patient, study, date), with the report status when
	 *         given (not 0)
	 */
	public static String getDocsDescription(List<DocMM> docs, boolean withTime, int reportStatus) {
		StringBuilder description = new StringBuilder();
		SimpleDateFormat format = new SimpleDateFormat(withTime ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd");
		Set<String> seen = new HashSet<String>();
		for (DocMM doc : docs) {
			basicElHeader element = doc.getFirstElement();
			StringBuilder line = new StringBuilder();
			if (element instanceof ElMM) {
				ElMM elmm = (ElMM) element;
				if (elmm.getPatient() != null) {
					line.append(elmm.getPatient().getFormattedName()).append(" - ").append(new MultiplePatientIdsCell(elmm.getPatient().getPersonIdentifiers()).getCellText());
				}
				if (elmm.getAcquisitionDate() != null) {
					line.append(" - ").append(format.format(elmm.getAcquisitionDate().getTime()));
				}
			}
			line.append(" - ").append(doc.getName());
			if (seen.add(line.toString())) {
				if (description.length() > 0) {
					description.append('\n');
				}
				description.append(line);
			}
		}
		if (reportStatus != 0) {
			description.append('\n').append(Language.translate("Report status")).append(": ").append(basicElHeader.getReportStatusString(reportStatus));
		}
		return description.toString();
	}

	// ------------------------------------------------------------------ other document actions

	@Override
	public boolean documentForward(DocMM doc, JFrame frame) {
		List<DocMM> docs = (doc == null) ? getSelectedDocMMs() : listOf(doc);
		if (docs.isEmpty()) {
			return false;
		}
		return dmManager.setCommand(new ForwardCommand(new Vector<DocMM>(docs), frame, true), CommandPriority.PRIORITY_NORMAL);
	}

	@Override
	public boolean documentDelete(DocMM doc) {
		List<DocMM> docs = (doc == null) ? getSelectedDocMMs() : listOf(doc);
		if (docs.isEmpty()) {
			return false;
		}
		boolean local = !getIfTheyAllAreNetworkDocs(docs);
		if (!LorratecDialog.yesNoDialog(Language.translate("Delete"), Language.translate("Do you really want to delete the selected document(s)?"), this,
				LorratecDialog.ICON_QUESTION)) {
			return false;
		}
		return dmManager.setCommand(new DeleteDocumentCommand(docs, local), CommandPriority.PRIORITY_NORMAL);
	}

	public void doDocumentDownload() {
		for (DocMM doc : getNetworkDocuments(getSelectedDocMMs())) {
			dmManager.setCommand(new DownloadOnlyCommand(doc, this), CommandPriority.PRIORITY_LOW);
		}
	}

	/**
	 * Saves the selected documents in the local directory.
	 */
	public void doDocumentSave() {
		saveDocuments(null);
	}

	/**
	 * Saves the selected documents in a directory chosen by the user.
	 */
	public void doDocumentSaveAs() {
		File directory = chooseDirectory(Language.translate("Save as"));
		if (directory != null) {
			saveDocuments(directory.getAbsolutePath());
		}
	}

	private void saveDocuments(String path) {
		List<DocMM> docs = getSelectedDocMMs();
		if (!docs.isEmpty()) {
			dmManager.setCommand(new SaveLocalCommand(docs, path, this, controlerProgressModel), CommandPriority.PRIORITY_NORMAL);
		}
	}

	private File chooseDirectory(String title) {
		JFileChooser chooser = new JFileChooser(thisLorratecApplication.getMyDocPath());
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		return chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	/**
	 * @return the documents of the list that hold DICOM objects
	 */
	public static List<DocMM> filterDicomObjects(List<DocMM> docs) {
		List<DocMM> result = new Vector<DocMM>();
		for (DocMM doc : docs) {
			if (doc.getFirstElement() instanceof lorratec.om.image.dicomStudy) {
				result.add(doc);
			}
		}
		return result;
	}

	/**
	 * Exports the selected DICOM documents in a directory chosen by the user.
	 */
	public void doDocumentExportInDICOM() {
		List<DocMM> docs = filterDicomObjects(getSelectedDocMMs());
		if (docs.isEmpty()) {
			return;
		}
		File directory = chooseDirectory(Language.translate("Export in DICOM"));
		if (directory != null) {
			dmManager.setCommand(new ExportInDicomCommand(docs, directory.getAbsolutePath(), this, controlerProgressModel), CommandPriority.PRIORITY_NORMAL);
		}
	}

	/**
	 * Sends the selected DICOM documents to a DICOM destination chosen by the user.
	 */
	public void doDocumentSendInDICOM() {
		List<DocMM> docs = filterDicomObjects(getSelectedDocMMs());
		if (docs.isEmpty()) {
			return;
		}
		lorratec.om.image.DicomSendChooser chooser = new lorratec.om.image.DicomSendChooser(this);
		chooser.setDocMMs(docs);
		chooser.setControlerProgressModel(controlerProgressModel);
		chooser.setVisible(true);
	}

	/**
	 * Burns the selected documents on a CD with the burner of this computer.
	 */
	public void doDocumentBurnCD() {
		List<DocMM> docs = getSelectedDocMMs();
		if (docs.isEmpty()) {
			return;
		}
		lorratec.om.image.BurnCDDialog dialog = new lorratec.om.image.BurnCDDialog(this, new lorratec.om.image.BurnCDOptions(docs), docs);
		dialog.setVisible(true);
		if (dialog.isOkResult()) {
			new lorratec.om.image.BurnCD(dialog.getOptions(), docs, this, this, dialog.getFilesToDelete(), new lorratec.entity.tmp.MediaAuditInfo())
					.start();
		}
	}

	/**
	 * Asks the TM-Publisher to create a new medium holding the selected documents: the publishers
	 * known by the server are fetched, the user chooses the publisher, queue, layout, referring
	 * physician, copies and anonymization, then the medium is sent to that publisher.
	 */
	public void startNewTMPMedium() {
		List<DocMM> docs = getNetworkDocuments(getSelectedDocMMs());
		if (docs.isEmpty()) {
			return;
		}
		final Vector<basicElHeader> elements = new Vector<basicElHeader>();
		for (DocMM doc : docs) {
			elements.addAll(doc.getElementsVector());
		}
		final lorratec.entity.tmr.commands.GetTMPParametersCommand parametersCommand = new lorratec.entity.tmr.commands.GetTMPParametersCommand();
		parametersCommand.setListener(new DMManager.DMManagerCommandListener() {
			@Override
			public void onCommandEnded(lorratec.entity.tmr.commands.DMManagerCommand cmd, boolean passResult) {
				SwingUtilities.invokeLater(() -> showNewTMPMediumDialog(elements, parametersCommand.getParameters()));
			}
		});
		dmManager.setCommand(parametersCommand, CommandPriority.PRIORITY_NORMAL);
	}

	/**
	 * Shows the new medium dialog on the publishers' parameters and sends the medium to the chosen
	 * publisher.
	 */
	private void showNewTMPMediumDialog(List<basicElHeader> elements, List<lorratec.service.interfaces.GetTMPParametersMessage.TMPParameter> parameters) {
		if (parameters == null || parameters.isEmpty()) {
			LorratecDialog.errorDialog(this, Language.translate("Error"), Language.translate("Impossible to connect the TM-Publisher."));
			return;
		}
		lorratec.entity.tmpc.NewMedia dialog = new lorratec.entity.tmpc.NewMedia(this, elements, parameters);
		dialog.setVisible(true);
		if (!dialog.mustCreateMedia()) {
			return;
		}
		lorratec.entity.tmp.MediaAuditInfo auditInfo = new lorratec.entity.tmp.MediaAuditInfo();
		String ip = "Unknown";
		try {
			ip = java.net.InetAddress.getLocalHost().getHostAddress();
		} catch (java.net.UnknownHostException e) {
			LOGGER.error("Failed to get Ip address", e);
		}
		auditInfo.setUserIp(ip);
		if (thisLorratecApplication.getCurrentUserInstance() != null) {
			auditInfo.setUser(thisLorratecApplication.getCurrentUserInstance().getLogin());
		}
		auditInfo.setUserEntity(thisLorratecApplication.getApplicationName());
		auditInfo.setOsUser(System.getProperty("user.name"));

		lorratec.entity.tmp.MediaInCreationInfo media = new lorratec.entity.tmp.MediaInCreationInfo(auditInfo);
		media.setElIdsForEachMedium(dialog.getResultingElementsID());
		media.setLayoutName(dialog.getSelectedLayout());
		media.setReferring(dialog.getSelectedReferring());
		media.setQueueName(dialog.getSelectedQueue());
		media.setMediaName(dialog.getMediaName());
		media.setLanguage(dialog.getLanguage());
		media.setNbCopies(dialog.getNbCopies());
		media.setAnonymizationInfo(dialog.getAnonymizationInfo());
		dmManager.setCommand(new lorratec.entity.tmr.commands.NewTMPMediumCommand(media, dialog.getTmpAddress()), CommandPriority.PRIORITY_NORMAL);
	}

	/**
	 * Asks the modification of the patients of the selection and sends it to the server.
	 */
	public void preparePatientModification() {
		lorratec.patientModifications.PatientModifObject modification = new lorratec.awt.CreatePatientModificationsGUI().createTheObject(getSelectedPatients());
		if (modification != null) {
			dmManager.setCommand(new lorratec.entity.tmr.commands.PatientModificationCommand(modification), CommandPriority.PRIORITY_NORMAL);
		}
	}

	/**
	 * Lets the user update the selected series and sends the update to the server.
	 */
	public void seriesUpdate() {
		List<basicElHeader> elements = new Vector<basicElHeader>();
		for (BrowserElement element : getSelectedBrowserElements()) {
			if (isNetworkDocument(element.getDoc())) {
				addUnique(elements, element.getElement());
			}
		}
		try {
			lorratec.awt.seriesupdate.SeriesUpdateGUI dialog = new lorratec.awt.seriesupdate.SeriesUpdateGUI(elements, this,
					new lorratec.awt.seriesupdate.listeners.SeriesUpdateGuiListener() {
						@Override
						public void savePerformed(List<lorratec.patientModifications.SeriesUpdateObject> updates) {
							dmManager.setCommand(new lorratec.entity.tmr.commands.SeriesUpdateCommand(updates), CommandPriority.PRIORITY_NORMAL);
						}
					});
			dialog.setVisible(true);
		} catch (Exception e) {
			LorratecDialog.errorDialog(this, Language.translate("Update series"), e.getMessage());
		}
	}

	// ------------------------------------------------------------------ local database

	/**
	 * Sets the local directories and reads them.
	 */
	public void initLocalDatabase(String[] paths) {
		List<String> list = new ArrayList<String>();
		if (paths != null) {
			for (String path : paths) {
				list.add(path);
			}
		}
		((BrowserCache.BrowserLocalCache) cache.getCache(BrowserCache.CacheType.LOCAL_CACHE)).setPaths(list);
		doRebuildLocalDatabase(cache.getCache(BrowserCache.CacheType.LOCAL_CACHE), false, controlerProgressModel, true);
	}

	/**
	 * Reads again the documents of a local cache.
	 */
	public void doRebuildLocalDatabase(BrowserCache.BrowserCacheMapEntry localCache, boolean show, ProgressModel progressModel) {
		doRebuildLocalDatabase(localCache, show, progressModel, true);
	}

	/**
	 * Reads again the documents of a local cache. The reading never runs on the event dispatch
	 * thread (the cache refuses it there): it then runs on a thread of its own.
	 *
	 * @param show true to show in the browser the documents read
	 * @param asynchronous false to wait for the end of the reading (when not on the event thread)
	 */
	public void doRebuildLocalDatabase(final BrowserCache.BrowserCacheMapEntry localCache, final boolean show, final ProgressModel progressModel,
			boolean asynchronous) {
		if (!(localCache instanceof BrowserCache.BrowserLocalCache)) {
			return;
		}
		final BrowserCache.BrowserLocalCache local = (BrowserCache.BrowserLocalCache) localCache;
		Runnable rebuild = new Runnable() {
			@Override
			public void run() {
				local.rebuild(progressModel, progressModel, false);
				if (show) {
					refreshTables(local.getDocs());
				}
			}
		};
		if (asynchronous || SwingUtilities.isEventDispatchThread()) {
			new Thread(rebuild, "Rebuild local list").start();
		} else {
			rebuild.run();
		}
	}

	/**
	 * Reads again the local directories holding the path (all of them when none does) and shows
	 * their documents, after documents were written there.
	 */
	@Override
	public void rebuildLocalDatabase(String path) {
		boolean rebuilt = false;
		for (BrowserCache.CacheType type : new BrowserCache.CacheType[] { BrowserCache.CacheType.LOCAL_CACHE, BrowserCache.CacheType.MOBILE_CACHE }) {
			BrowserCache.BrowserLocalCache local = (BrowserCache.BrowserLocalCache) cache.getCache(type);
			for (String localPath : local.getPaths()) {
				if (!rebuilt && path != null && path.startsWith(localPath)) {
					doRebuildLocalDatabase(local, true, controlerProgressModel, true);
					rebuilt = true;
				}
			}
		}
		if (!rebuilt) {
			doRebuildLocalDatabase(cache.getCache(BrowserCache.CacheType.LOCAL_CACHE), true, controlerProgressModel, true);
		}
	}

	/**
	 * Lets the user choose the local directories.
	 */
	public void doLocalChange() {
		JFileChooser chooser = new JFileChooser(thisLorratecApplication.getMyDocPath());
		chooser.setDialogTitle(Language.translate("Change local directories"));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			List<String> paths = new ArrayList<String>();
			for (File file : chooser.getSelectedFiles()) {
				paths.add(file.getAbsolutePath());
			}
			initLocalDatabase(paths.toArray(new String[0]));
		}
	}

	/**
	 * Imports files (DICOM...) chosen by the user into the local directory.
	 */
	public void doLocalImport() {
		onImportFiles(false);
	}

	/**
	 * Imports files chosen by the user.
	 *
	 * @param useSelectedBrowserElement true to attach them to the selected element
	 */
	public void onImportFiles(boolean useSelectedBrowserElement) {
		JFileChooser chooser = new JFileChooser(thisLorratecApplication.getProperties("importFilesPath", ""));
		chooser.setDialogTitle(Language.translate("Import files"));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(true);
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		List<lorratec.entity.tmr.camera.FileToImport> files = new ArrayList<lorratec.entity.tmr.camera.FileToImport>();
		List<String> refused = new ArrayList<String>();
		for (File file : chooser.getSelectedFiles()) {
			try {
				files.add(new lorratec.entity.tmr.camera.FileToImport(file));
			} catch (Exception e) {
				LOGGER.error("Cannot import " + file, e);
				refused.add(file.getName());
			}
		}
		if (!refused.isEmpty()) {
			LorratecDialog.errorDialog(this, Language.translate("Import files"),
					Language.translate("These files cannot be imported") + ":\n" + String.join("\n", refused));
		}
		if (files.isEmpty()) {
			return;
		}
		lorratec.entity.tma.FilesImport filesImport = new lorratec.entity.tma.FilesImport();
		List<DocMM> selected = getSelectedDocMMs();
		if (useSelectedBrowserElement && !selected.isEmpty()) {
			// the files join the patient and study of the selected document
			lorratec.worklist.WkObject worklist = new lorratec.worklist.WkObject();
			selected.get(0).updateDemographicsParams(worklist);
			filesImport.setWorklist(worklist);
		}
		filesImport.handleFilesToImport(files, true, !useSelectedBrowserElement);
	}

	/**
	 * Empties the local cache of the headers.
	 */
	public void doEditClearCache() {
		if (LorratecDialog.yesNoDialog(Language.translate("Clear the cache"), Language.translate("Do you really want to clear the cache?"), this,
				LorratecDialog.ICON_QUESTION)) {
			cache.getCache(BrowserCache.CacheType.REMOTE_CACHE).clear();
			updateTablesWhenModelChanges();
		}
	}

	public void doEditBrowserOptions() {
		new lorratec.awt.Options(this).displayThePanel(lorratec.awt.Options.PANEL_BROWSER);
	}

	public void doScreenConfiguration() {
		new ScreenConfigurationGUI(this).setVisible(true);
	}

	public void doHelpWhatsNew() {
		String url = thisLorratecApplication.getProperties("whatsNewUrl", "");
		if (url.isEmpty()) {
			LorratecDialog.errorDialog(this, Language.translate("What's new"), Language.translate("No release notes are configured"));
			return;
		}
		try {
			java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
		} catch (Exception e) {
			LOGGER.error("Cannot open " + url, e);
		}
	}

	public static void doHelpAbout(Frame owner) {
		new TMRAboutDialog(owner).setVisible(true);
	}

	// ------------------------------------------------------------------ network

	/**
	 * Connects to the default server, on the DMManager thread like every command that needs the
	 * connection: the commands that the login queues (saving the user's settings) then run after it
	 * and reuse it, instead of opening a second one (a second password dialog).
	 */
	public void doNetworkOpenDefault() {
		dmManager.setCommand(new RunnableCommand<Void>(command -> {
			dmManager.restartMomo();
			SwingUtilities.invokeLater(this::showStartupInformation);
		}), CommandPriority.PRIORITY_NORMAL);
	}

	/**
	 * Connects to a server chosen by the user in the login dialog.
	 */
	public void doNetworkOpen() {
		openSession(null);
	}

	/**
	 * Connects to the server of that name (its profile), asking the login.
	 */
	public void connectToServer(String serverName) {
		openSession(serverName);
	}

	/**
	 * Opens a new session, the user giving the login (and the server when none is given), on the
	 * DMManager thread as {@link #doNetworkOpenDefault()}. realizeConnection closes the current
	 * session itself (doNetworkClose of this browser).
	 */
	private void openSession(String serverName) {
		dmManager.setCommand(new RunnableCommand<Void>(command -> {
			try {
				lorratec.net.ClientSession session = lorratec.net.ClientSessionManager.realizeConnection(null, null, null, 0, serverName);
				if (session == null) {
					return;
				}
				lorratec.net.ClientSessionManager.setSession(session);
				dmManager.restartMomo();
				SwingUtilities.invokeLater(() -> {
					clearModel();
					showStartupInformation();
				});
			} catch (lorratec.net.LoginCancelException e) {
				LOGGER.info("Connection cancelled by the user");
			} catch (Exception e) {
				LOGGER.error("Connection failed", e);
				LorratecDialog.errorDialog(this, Language.translate("Connection failed"), e.getMessage());
			}
		}), CommandPriority.PRIORITY_NORMAL);
	}

	@Override
	public void doNetworkClose(boolean waitViewerDialog) {
		if (waitViewerDialog && ViewerManager.getNumberOfOpenedViewers() > 0 && !ViewerManager.closeAllDocuments()) {
			return;
		}
		dmManager.closeConnection();
		clearModel();
		showStartupInformation();
	}

	public void doNetworkCancel() {
		doNetworkCancel(true);
	}

	/**
	 * Cancels the running network operation (search, loading).
	 *
	 * @param interactive true when the user asked it: the pending operations may then be dropped
	 *            too, after confirmation
	 */
	public void doNetworkCancel(boolean interactive) {
		// state 0 asks the running command to stop; the manager resets it once the command ends
		controlerStates[1] = 0;
		dmManager.cancelMailboxSummaryCommand();
		lorratec.entity.tmr.commands.DMManagerCommand current = dmManager.getCurrentCommand();
		if (current != null) {
			current.cancel(dmManager);
		}
		controlerProgressModel.setCanceled(true);
		if (interactive) {
			dmManager.abortAll(DownloadOnlyCommand.class);
		} else if (current == null) {
			controlerStates[1] = AVAILABLE;
			if (searchInProgress) {
				if (searchProgress != null) {
					searchProgress.setSearchComplete(true);
				}
				searchFinished();
			}
		}
	}

	public void doNetworkQueryRetrieve() {
		lorratec.entity.tmrhe.QrChooser chooser = new lorratec.entity.tmrhe.QrChooser(this);
		chooser.show();
	}

	/**
	 * Asks an element id and shows its document.
	 */
	public void doNetworkImportElId() {
		String elId = JOptionPane.showInputDialog(this, Language.translate("Element id"), Language.translate("Import"), JOptionPane.QUESTION_MESSAGE);
		if (elId != null && !elId.trim().isEmpty()) {
			findADocument(elId.trim());
		}
	}

	// ------------------------------------------------------------------ exit

	/**
	 * Closes the viewers, then the application.
	 */
	public void doLocalExit() {
		if (!LorratecDialog.yesNoDialog(Language.translate("Exit"), Language.translate("Do you really want to quit?"), this, LorratecDialog.ICON_QUESTION)) {
			return;
		}
		closeApplication();
	}

	/**
	 * Closes every viewer and stops the application, without asking.
	 */
	public void closeApplication() {
		saveColumnWidths();
		ViewerManager.closeAllDocuments(false);
		dmManager.closeConnection();
		setVisible(false);
		dispose();
		lorratec.entity.BasicEntity.getInstance().stop();
	}

	/**
	 * @return a new list holding the document
	 */
	private static List<DocMM> listOf(DocMM doc) {
		List<DocMM> list = new Vector<DocMM>();
		list.add(doc);
		return list;
	}
}
