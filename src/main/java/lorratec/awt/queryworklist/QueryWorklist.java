/*
 * Swing dialog that shows worklist entries found for a set of network endpoints, each mapped to
 * filter instance objects. It lets the user associate one entry (or several in scanning mode) with
 * those instances, or create a new entry. The constructors only store the endpoint map, AE title
 * and mode; initDialog builds the table, sorter, quick filter, thumbnail strips and buttons, then
 * starts an AutoFindWorker. Search results reach the table through displayList(list, reference),
 * which keeps the full list and the reference and filters by modality. The OK path (validateInput)
 * and the create path both call the parent IFilterList to associate and then update filter
 * instances, setting associationDone. The title, manual queries, creation and getWkObject read
 * only the first map entry, while validation walks every entry.
 */
package lorratec.awt.queryworklist;

import SK.gnome.twain.TwainSource;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;

import lorratec.awt.AbstractFrame;
import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.ImageIconManager;
import lorratec.awt.JButtonWithTooltip;
import lorratec.awt.QueryRetrieveSCU;
import lorratec.awt.SingleWorkList;
import lorratec.awt.SwingWorker;
import lorratec.awt.TableFilteredSearchPanel;
import lorratec.awt.TableSorter;
import lorratec.awt.TableUtilities;
import lorratec.awt.LorratecProgressMonitor;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.ViewerManager;
import lorratec.awt.columnchooser.ColumnChooser;
import lorratec.db.Patient;
import lorratec.db.util_2;
import lorratec.entity.tmaa.FilterInstance;
import lorratec.entity.tmaa.FilterInterface;
import lorratec.entity.tmaa.FilterPriority;
import lorratec.entity.tmaac.FilterInstanceTmaacObject;
import lorratec.entity.tmaac.IFilterList;
import lorratec.entity.tmaac.message.FindNearlyMatchingWkObjectResponse;
import lorratec.entity.tmaac.message.FindNearlyMatchingWkObjectsMessage;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmrhe.QrInfo;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.Message;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecInputDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.scanner.ScannerManager;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectSerialize;

import telvetro.util.scanner.test.ScannerSimulationExtension;

/**
 * Implements ListSelectionListener so a change in table selection enables OK, and ActionListener
 * so a change in the scanner source combo is saved as an application property.
 */
public class QueryWorklist extends AbstractOkCancelDialog implements ListSelectionListener, ActionListener {
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * getDialogId() is appended to this key, so each dialog id keeps its own stored quick filter
     * index.
     */
    private static final String PREF_KEY_QUERY_WKL_FILTER_SELECTION = "queryWklFilterSelection";

    /**
     * Overlay currently in use, or null when none. setGlassPane(JPanel) and getGlassPane() below
     * read and write this field, and calls with a JPanel argument bind to that setter.
     */
    private JPanel glassPane = null;
    /**
     * Prebuilt overlays that startManualProcess swaps into glassPane: one while a query runs, one
     * when it returns nothing.
     */
    private NoResultGlassPane noResultGlassPane = new NoResultGlassPane();
    private SearchingGlassPane searchingGlassPane = new SearchingGlassPane();

    /**
     * Placeholder added to the horizontal thumbnail strip in initDialog; addThumbnail hides it
     * once icons arrive.
     */
    private SearchingThumbGlassPane searchingThumbnailsPane = new SearchingThumbGlassPane();

    /**
     * Preference keys for the table; the sort key is public and is handed to the ColumnChooser
     * with the column key.
     */
    private static final String COLUMNS_PROPERTY = "worklistColumns";

    private static final String COLUMNS_WIDTH = "worklistColumnWidth";

    public static final String COLUMNS_SORT_PROPERTY = "worklistColumnSort";

    private static final long serialVersionUID = -6613426408484195550L;

    /**
     * Set to true after validateInput succeeds or createANewObject associates an entry; callers
     * read it through isAssociationDone.
     */
    private boolean associationDone = false;

    /**
     * Scanning mode relabels OK as "Scan", allows multiple selection, adds type radio buttons and
     * a scanner source combo, and swaps the auto/force find buttons for a refresh button.
     */
    private boolean isScanningMode;

    /**
     * Property holding a comma-separated list of type labels, one radio button each.
     */
    private static final String TYPELIST_PROPERTIES = "typeListForImport";



    private JButton refreshButton = new JButton();
    private JButton autoFindButton = new JButton();
    private JButton forceFindButton = new JButton();
    private JButton createButton = new JButton();
    private JTable worklistTable = new JTable();
    /**
     * Null unless scanning mode is on and the type property is non-empty; getTypeSelected then
     * returns an empty string.
     */
    private List<JRadioButton> vType;

    /**
     * initDialog replaces this instance with a fresh model before wrapping it in the sorter, so
     * only the later instance is shown.
     */
    private WorklistTableModel tableModel = new WorklistTableModel();
    private ColumnChooser columnChooser;

    private final String myAETitle;

    private final IFilterList iFilterListParent;

    /**
     * Keys are endpoints reached either through a filter interface or a DICOM worklist server;
     * values are the filter instance objects an association applies to.
     */
    private Map<NetworkEndpoint, List<FilterInstanceTmaacObject>> networkEndpointsAndMappings;
    /**
     * Replaced in initDialog by a combo of TWAIN sources when the scanner manager returns a list;
     * otherwise this empty combo stays, its selected item is null, and the scanning checks report
     * that no scanner is selected.
     */
    private JComboBox scannerSource = new JComboBox();

    /**
     * When unchecked, displayList hides entries whose modality differs from the reference entry's.
     */
    private JCheckBox moreModalities = new JCheckBox(Language.translate("More modalities"));

    /**
     * Reference entry of the last manual search; its modality drives the filter in displayList.
     */
    private WkObject worklistRef = null;

    /**
     * Complete, unfiltered result list; displayList() derives the table content from it each time
     * the checkbox changes.
     */
    private List<WkObject> worklistsToDisplay = new ArrayList<WkObject>();

    /**
     * Small thumbnails go in a horizontal strip at the top, large ones in a vertical column on the
     * right; see addThumbnail.
     */
    private JPanel thumbnailsPanel = new JPanel();
    private JPanel thumbnailsPanelRight = new JPanel();

    private JScrollPane thumbnailsJSP;
    private JScrollPane thumbnailsRightJSP;

    // Tri des worklists
    private TableSorter<WkObject> sortModel;

    // Filtre rapide
    private TableFilteredSearchPanel quickSearch;

    /**
     * The title uses the "specific" text of the first filter instance in the first map entry, and
     * scanning mode replaces it and makes the dialog non-modal. This constructor also restores the
     * saved bounds and saves bounds and column widths when a close is requested from the window
     * system.
     */
    public QueryWorklist(final IFilterList parentGui,
            final Frame owner,
            final Map<NetworkEndpoint, List<FilterInstanceTmaacObject>> networkEndpointsAndMappings,
            final String AETitle,
            final boolean isScanningMode) {
        super(owner, "");
        // this case called from TMAAC
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating QueryWorklist to be use by TMAAC entity");
        }
		String title = Language.translate("Query worklist");
		// Which entry comes first depends on the iteration order of the map passed in; an empty
		// map leaves the plain translated title.
		Map.Entry<NetworkEndpoint, List<FilterInstanceTmaacObject>> firstEntry = networkEndpointsAndMappings.entrySet().stream().findFirst().orElse(null);
		if (firstEntry != null) {
			List<FilterInstanceTmaacObject> filterInstanceTmaacObjects = firstEntry.getValue();
			if (filterInstanceTmaacObjects != null && !filterInstanceTmaacObjects.isEmpty()) {
				// For example, a specific value of "ABC" gives a title like "Query worklist: ABC"
				// in the current language.
				title += ": " + filterInstanceTmaacObjects.get(0).getFilterInstance().getSpecific();
			}
		}
        setTitle(title);
        // Applied after setTitle above, so the scanning title wins.
        if (isScanningMode) {
            super.setTitle(Language.translate("Scan and import : worklist"));
            super.setModal(false);
        }

        myAETitle = AETitle;
        iFilterListParent = parentGui;
        this.networkEndpointsAndMappings = networkEndpointsAndMappings;
        this.isScanningMode = isScanningMode;

        AbstractFrame.restoreBoundsFromPreferences(this, QueryWorklist.class, "queryWorkListDialog");

        // windowClosing is raised on a close request from the title bar or system menu.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                AbstractFrame.saveBoundsInpreferences(QueryWorklist.this, QueryWorklist.class, "queryWorkListDialog");
                LorratecSwingUtilities.saveColumnWidthInPreferences(worklistTable, QueryWorklist.class, COLUMNS_WIDTH);
            }
        });
    }

    // used by TMRHE
    public QueryWorklist(final IFilterList parentGui,
            final Frame owner,
            final QrInfo dicomWorklistServer, // corresponding to the worklist server which will be queried
            final List<FilterInstanceTmaacObject> filterInstanceTmaacObjects,
            final String AETitle,
            final boolean isScanningMode) {
        // Wraps the single worklist server in a one-entry map keyed by a NetworkEndpoint, so the
        // rest of the class handles it like the map constructor's case. Unlike that constructor,
        // it does not restore or save window bounds. With a null or empty list the title ends in "
        // : ".
        super(owner, "");
        if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Creating QueryWorklist to be use by TMRHE entity");
        }
        String title = Language.translate("Query worklist")+" : ";
        NetworkEndpoint networkEndpoint = new NetworkEndpoint(dicomWorklistServer);
		Map<NetworkEndpoint, List<FilterInstanceTmaacObject>> networkEndpointsAndMappings = new HashMap<NetworkEndpoint, List<FilterInstanceTmaacObject>>();
        networkEndpointsAndMappings.put(networkEndpoint, filterInstanceTmaacObjects);
		if (filterInstanceTmaacObjects != null && !filterInstanceTmaacObjects.isEmpty()) {
			title += filterInstanceTmaacObjects.get(0).getFilterInstance().getSpecific();
		}
        setTitle(title);
        if (isScanningMode) {
            super.setTitle(Language.translate("Scanning order : worklist"));
            super.setModal(false);
        }

        myAETitle = AETitle;
        iFilterListParent = parentGui;
        this.networkEndpointsAndMappings = networkEndpointsAndMappings;
        this.isScanningMode = isScanningMode;
    }

    @Override
    public void setVisible(boolean visible) {
        // When the parent is an always-on-top window, the dialog is raised first so it does not
        // open behind it.
        if (iFilterListParent instanceof Window && ((Window) iFilterListParent).isAlwaysOnTop()) {
            toFront();
        }
        super.setVisible(visible);
    }

    @Override
    protected void initDialog() {
        // Layout: the north holds the patient info label (outside scanning mode) and the
        // horizontal thumbnail strip; the east holds the vertical thumbnail column; the center
        // holds the table; the south holds the quick filter. Scanning mode adds a type and scanner
        // panel. The method ends by starting an automatic search.
        super.initDialog();

        if (isScanningMode) {
            getOkButton().setIcon(ImageIconManager.getInstance().retrieveIconFromName("scanner.png"));
            getOkButton().setText(Language.translate("Scan"));
        }
        else {
            getOkButton().setText(Language.translate("Associate"));
        }

        // Stays disabled until the first selection event reaches valueChanged.
        getOkButton().setEnabled(false);

        JPanel northPanel = new JPanel();
        northPanel.setLayout(new BorderLayout(10, 10));
        getMainPanel().setLayout(new BorderLayout(10, 10));

        if (!isScanningMode) {
			// The info label describes the first filter instance of the first map entry; an empty
			// or missing list shows no label.
			Map.Entry<NetworkEndpoint, List<FilterInstanceTmaacObject>> firstEntry = networkEndpointsAndMappings.entrySet().stream().findFirst().orElse(null);
			List<FilterInstanceTmaacObject> filterInstanceTmaacObjects = new ArrayList<>();
			if (firstEntry != null) {
				filterInstanceTmaacObjects = firstEntry.getValue();
			}
			if (!filterInstanceTmaacObjects.isEmpty()) {
				WkObject wko = WkObject.createWkObjectFromFilterInstance(filterInstanceTmaacObjects.get(0).getFilterInstance(), "");

                JLabel dicomInfo = new JLabel();
                // The 50-pixel bottom inset keeps the label apart from what sits below it.
                dicomInfo.setBorder(new EmptyBorder(0, 0, 50, 0));

                // creating label containing all tags info
                Calendar patientBirthDate = wko.getPatientBirthdateCalendar();
                // The HTML wrapper lets each field sit on its own line with a bold value; a
                // missing birth date shows as blank.
                dicomInfo.setText("<HTML>" + Language.translate("Patient name") + ": <b>" + wko.getPatientName() + "</b><br>"
                        + Language.translate("Patient ID") + ": <b>" + wko.getPatientId() + "</b><br>"
                        + Language.translate("Birth date") + ": <b>" + (patientBirthDate != null
                                ? util_2.getStringFromDateCalendar(patientBirthDate, 0) : "") + "</b><br>"
                        + Language.translate("Study date") + ": <b>" + util_2.getStringFromDateCalendar(wko.getStudyDateAndTime(), 0) + "</b><br>"
                        + Language.translate("Study ID") + ": <b>" + wko.getAccessionNumber() + "</b><br>"
                        + Language.translate("Study description") + ": <b>" + wko.getDescription() + "</b><br>"
                        + Language.translate("Modality") + ": <b>" + wko.getModality() + "</b></HTML>");

                northPanel.add(dicomInfo, BorderLayout.WEST);
            }
        }

        int verticalPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER;
        int horizontalPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED;

        thumbnailsPanel.setLayout(new BoxLayout(thumbnailsPanel, BoxLayout.LINE_AXIS));
        // With a LINE_AXIS box layout, right-to-left orientation lays the strip out from the right
        // edge, so the first thumbnail added sits rightmost.
        thumbnailsPanel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);

        // Vertical scrolling never, horizontal as needed: a single row that scrolls sideways.
        thumbnailsJSP = new JScrollPane(thumbnailsPanel, verticalPolicy, horizontalPolicy);
        northPanel.add(thumbnailsJSP, BorderLayout.CENTER);

        getMainPanel().add(northPanel, BorderLayout.NORTH);

        // Visible in the strip until addThumbnail hides it.
        thumbnailsPanel.add(searchingThumbnailsPane);

        JPanel eastPanel = new JPanel();
        eastPanel.setLayout(new BorderLayout(10, 10));

        verticalPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED;
        horizontalPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER;

        thumbnailsPanelRight.setLayout(new BoxLayout(thumbnailsPanelRight, BoxLayout.Y_AXIS));

        // The right column scrolls only vertically, matching its Y_AXIS box layout.
        thumbnailsRightJSP = new JScrollPane(thumbnailsPanelRight, verticalPolicy, horizontalPolicy);
        thumbnailsRightJSP.setBorder(new EmptyBorder(0, 0, 0, 0));

        eastPanel.add(thumbnailsRightJSP, BorderLayout.CENTER);

        getMainPanel().add(eastPanel, BorderLayout.EAST);

        tableModel = new WorklistTableModel();

        // The table shows the sorter, not the model directly, so view row order can differ from
        // model row order.
        sortModel = new TableSorter<WkObject>(tableModel, worklistTable);
        worklistTable.setModel(sortModel);

        worklistTable.getTableHeader().setDefaultRenderer(new WorklistTableHeaderRenderer());

        if (isScanningMode && sortModel != null) {
            // Scanning mode starts sorted on column index 2.
            sortModel.sortByColumn(2, false);
        }

        if (isScanningMode) {
            // Scanning mode can associate several entries at once (see validateInput); otherwise
            // only one row can be chosen.
            worklistTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        else {
            worklistTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        if (sortModel != null) {
            // Lets header clicks change the sort.
            sortModel.addMouseListenerToHeaderInTable(worklistTable, false);
        }

        // in case someone double-clicks the ok button validates
        worklistTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                // A double click that is not a popup trigger goes through onOk, the same path as
                // the OK button.
                int clickCount = e.getClickCount();
                boolean isPopupTrigger = e.isPopupTrigger();

                if (clickCount == 2 && !isPopupTrigger) {
                    onOk();
                }
            }
        });

        // Display of the quick filter
        quickSearch = new TableFilteredSearchPanel(true);
        // The quick filter stays open, selects matches, takes focus, shows all results and can
        // sort.
        quickSearch.setClosable(false);
        quickSearch.setAutoSelectResult(true);
        quickSearch.setAutoFocus(true);
        quickSearch.addTable(worklistTable);
        quickSearch.setVisible(true);
        quickSearch.setShowAllResults(true);
        quickSearch.setEnableSort(true);

        if (isScanningMode) {
            JPanel panel = new JPanel();
            panel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            panel.setLayout(new BorderLayout());

            JPanel tagPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            tagPanel.add(new JLabel(Language.translate("Type") + " : "));

            ButtonGroup group = new ButtonGroup();

            // For example, "A,B" gives radio buttons A and B in one ButtonGroup with A
            // preselected, so at most one type is selected at a time.
            String typeListProp = thisLorratecApplication.getProperties(TYPELIST_PROPERTIES);
            if (typeListProp != null && !typeListProp.isEmpty()) {
                String type[] = typeListProp.split(",");
                vType = new Vector<JRadioButton>(type.length);

                for (int i = 0; i < type.length; i++) {
                    vType.add(new JRadioButton(type[i]));
                    group.add(vType.get(i));
                    tagPanel.add(vType.get(i));
                    if (i == 0) {
                        vType.get(i).setSelected(true);
                    }
                }
                panel.add(tagPanel, BorderLayout.WEST);
            }

            JPanel scannerSourcePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

            // The saved scanner name preselects the matching source when one is found.
            String initializedScannerSource = thisLorratecApplication.getProperties("scannerName");
            if (ScannerManager.getInstance() != null) {
                TwainSource[] twainSource = ScannerManager.getInstance().getSourcesList();

                if (twainSource != null) {
                    int indexSelected = 0;
                    // Slot 0 is an empty choice meaning no scanner. For example, with two sources
                    // where the second matches the saved name, the array is ["", s1, s2] and index
                    // 2 is selected.
                    String source[] = new String[twainSource.length + 1];
                    source[0] = "";
                    for (int i = 0; i < twainSource.length; i++) {
                        source[i + 1] = twainSource[i].toString();
                        if (twainSource[i].toString().equals(initializedScannerSource)) {
                            indexSelected = i + 1;
                        }
                    }
                    // The listener is added after the initial selection, so preselecting does not
                    // save the choice again through actionPerformed.
                    scannerSource = new JComboBox(source);
                    scannerSource.setSelectedIndex(indexSelected);
                    scannerSource.addActionListener(this);
                    scannerSourcePanel.add(scannerSource);
                    panel.add(scannerSourcePanel, BorderLayout.EAST);
                }
                else {
                    // With no source list, an error is shown and the empty field combo stays in
                    // place, so scanning later reports that no scanner is selected.
                    LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Error scanner source"),
                            Language.translate("No TWAIN Data Source installed"));
                    LOGGER.error("No scanner source avaiable");
                }
            }
            // BorderLayout keeps one component per region, so this panel takes the north slot that
            // northPanel held before.
            getMainPanel().add(panel, BorderLayout.NORTH);
        }

        ListSelectionModel listSelectionModel = worklistTable.getSelectionModel();
        // Each selection change calls valueChanged, which enables OK.
        listSelectionModel.addListSelectionListener(this);

        JScrollPane scroll = new JScrollPane(worklistTable);
        // Preferred size used by pack() below for the table area.
        scroll.setPreferredSize(new Dimension(750, 350));

        getMainPanel().add(scroll, BorderLayout.CENTER);
        getMainPanel().add(quickSearch, BorderLayout.SOUTH);

        // One listener for the buttons, dispatching by event source: force find runs the manual
        // query, refresh and auto find start a new AutoFindWorker, create opens the creation form
        // without a patient.
        ActionListener lSymAction = (ActionEvent event) -> {
            Object object = event.getSource();
            if (object == forceFindButton) {
                startManualProcess();
            }
            else if (object == refreshButton || object == autoFindButton) {
                new AutoFindWorker(QueryWorklist.this).start();
            }
            else if (object == createButton) {
                createANewObject(null, null);
            }
        };

        // register with button for manual or auto find
        if (!isScanningMode) {
            // Only the buttons relevant to the mode are wired; their text and placement are set in
            // addButtonsBeforeOKCancel.
            forceFindButton.addActionListener(lSymAction);
            autoFindButton.addActionListener(lSymAction);
        }
        else {
            refreshButton.addActionListener(lSymAction);
        }
        createButton.addActionListener(lSymAction);

        // Initial state comes from the "moreModalities" property, false by default.
        moreModalities.setSelected(thisLorratecApplication.getBooleanProperty(
                "moreModalities",
                false));

        if (!isScanningMode) {
            // Toggling refilters the stored results without sending a new query.
            moreModalities.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    displayList();
                }
            });
        }
        else {
            // Scanning mode forces the box on, so no modality filter applies, and fills the table
            // from whatever results are stored (or demo entries).
            moreModalities.setSelected(true);
            displayList();
        }

        // Allows columns selection to be displayed
        columnChooser = new ColumnChooser((Frame) getOwner(), worklistTable, COLUMNS_PROPERTY, COLUMNS_SORT_PROPERTY,
                tableModel.getDefaultColumns(), true, sortModel);

        pack();

        // Gets columns width preferences
        LorratecSwingUtilities.restoreColumnWidthFromPreferences(worklistTable, QueryWorklist.class, COLUMNS_WIDTH);

        // A right click on the header opens a popup with the column chooser action.
        worklistTable.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                if (SwingUtilities.isRightMouseButton(e)) {
                    JPopupMenu popupMenu = new JPopupMenu();

                    JMenuItem columnChooserItem = new JMenuItem(columnChooser.processColumnChooserAction());
                    popupMenu.add(columnChooserItem);

                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });

        // we start the auto search filter
        new AutoFindWorker(this).start();
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
        getOkButton().setEnabled(true);
    }

    @Override
    protected void addButtonsBeforeOKCancel(final JPanel buttonsPanel) {

        addOtherQueryButtons(buttonsPanel);

        if (!isScanningMode) {
            buttonsPanel.add(moreModalities);
            // in that case the ok button will have the label "associate"
            super.addButtonsBeforeOKCancel(buttonsPanel);
            autoFindButton.setText(Language.translate("Auto find"));
            buttonsPanel.add(autoFindButton);
            forceFindButton.setText(Language.translate("Force find"));
            buttonsPanel.add(forceFindButton);
        }
        else {
            // if exactly one patient is selected in the reference browser,
            // an import button for this patient is added
            if (ViewerManager.getReferenceBrowser() instanceof BorneGUI) {
                // The import button is offered only when the reference browser is a BorneGUI with
                // exactly one selected patient.
                BorneGUI bg = (BorneGUI) ViewerManager.getReferenceBrowser();
				List<Patient> selectedPatients = bg.getSelectedPatients();
				if (selectedPatients.size() == 1) {
					List selectedExams = bg.getSelectedExamIndexes();
					// The exam index is passed only when exactly one exam is selected;
					// createANewObject then uses it as the accession number.
					String examIndex = null;
					if (selectedExams.size() == 1) {
						examIndex = (String) selectedExams.get(0);
					}

					Patient patient = selectedPatients.get(0);
                    String name = patient.getName();

					// The label shows at most 15 characters of the name; the tooltip shows the
					// full name, birth date and primary identifier.
					final JButtonWithTooltip importButton = new JButtonWithTooltip(Language.translate("Import") + " '"+ StringUtilities.limitString(name, 15) + "'");
                    importButton.setToolTipText(name + " " + util_2.getStringFromDateCalendar(patient.getBirthDate(), 1) + " " +patient.getPrimaryIdentifierValue());
					final String examIndexFinal = examIndex;
					importButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(final ActionEvent e) {
							createANewObject(patient, examIndexFinal);
						}
					});
					buttonsPanel.add(importButton);
				}
			}
            refreshButton.setText(Language.translate("Refresh"));
			buttonsPanel.add(refreshButton);
		}
		createButton.setText(Language.translate("Create"));
		buttonsPanel.add(createButton);
    }

	/**
	 * Reads a ";"-separated list property whose items have the form "label,preset". For example,
	 * "Today,p1;Week,p2" gives two buttons. An item without exactly two tokens is logged and
	 * skipped, and a runtime exception on one item is logged so the remaining items are still
	 * added.
	 */
	private void addOtherQueryButtons(final JPanel buttonsPanel) {
		String propertyName = "queryWorklistButtonsOtherPresets";
		for (String labelAndPreset : thisLorratecApplication.getListProperty(propertyName, ";")) {
			try {
				List<String> tokensList = StringUtilities.getTokensList(labelAndPreset, ",");
				if (tokensList.size() != 2) {
					LOGGER.error("invalid property " + propertyName + "(" + thisLorratecApplication.getProperties(propertyName) + "). The value of this property must be of the " +
							"form: label1,presetName1;label2,presetName2");
					continue;
				}
				String label = tokensList.get(0);
				String presetName = tokensList.get(1);
				buttonsPanel.add(new JButton(new QueryOtherPresetAction(label, presetName, this)));
			}
			catch (RuntimeException e) {
				LOGGER.error("Problem while adding other query buttons", e);
			}
		}
	}

	/**
     * Stores the reference worklist and the found worklists, then refreshes the table.
     * @param listToDisplay
     */
    void displayList(final List<WkObject> listToDisplay,
            final WkObject wko) {
        // Called with the results of a search; stores them, then refreshes the table through the
        // filter below.
        worklistRef = wko;
        worklistsToDisplay = listToDisplay;
        displayList();
    }

    private void displayList() {
        // Example: reference modality "CR" and entries with CR, MR and blank modality keep the CR
        // and blank entries. When the filter keeps nothing, or has no reference, modality or
        // unchecked box to act on, the whole list is shown. Demo mode ignores the stored results
        // and shows fixed sample entries.
        List<WkObject> listToDisplay = new ArrayList<WkObject>();

        if (!thisLorratecApplication.getBooleanProperty("demoMode", false)) {
            // filtering avec modality
            if (worklistRef != null && !moreModalities.isSelected()) {
                final String modality = worklistRef.getModality();
                if (modality != null && !modality.isEmpty()) {
                    listToDisplay = VectorUtilities.collect(worklistsToDisplay, new Condition<WkObject>() {
                        @Override
                        public boolean test(final WkObject object) {
							// Entries without a modality always pass; the match ignores case.
							return object.getModality() == null || object.getModality().isEmpty() || object.getModality().equalsIgnoreCase(modality);
						}
                    });
                }
            }
            // if the filtered list is empty, no modality filter
            if (listToDisplay.isEmpty()) {
                listToDisplay.addAll(worklistsToDisplay);
            }
        }
        else {
            fillWithDemoWorklists(listToDisplay);
        }

        // The model receives a new list each call; the stored full list is left untouched.
        tableModel.setWorklists(listToDisplay);
    }

	/**
	 * Appends nine fixed sample entries, then stamps every entry in the list with the current date
	 * and time as its study date.
	 */
	private void fillWithDemoWorklists(final List<WkObject> listToDisplay) {
		// DEBUG
		WkObject wk1 = new WkObject();
		wk1.setPatientName("BLANDY^Jessica");
		wk1.setPatientId("05895823");
		wk1.setPatientBirthdate("1942-12-05");
		wk1.setAccessionNumber("1063770");
		wk1.setModality("CR");
		wk1.setExamType("GENOU");
		wk1.setDescription("GENOU");
		wk1.setPatientSex("F");
		listToDisplay.add(wk1);

		WkObject wk2 = new WkObject();
		wk2.setPatientName("BUCQUOY^Isabel");
		wk2.setPatientId("01477410");
		wk2.setPatientBirthdate("1957-04-01");
		wk2.setAccessionNumber("01477410");
		wk2.setModality("COLOR");
		wk2.setExamType("Hematology");
		wk2.setDescription("Hematology");
		wk2.setPatientSex("F");
		listToDisplay.add(wk2);

		WkObject wk3 = new WkObject();
		wk3.setPatientName("CASTAFIORE^Sofia");
		wk3.setPatientId("54656888");
		wk3.setPatientBirthdate("1947-05-30");
		wk3.setAccessionNumber("54656888");
		wk3.setModality("MG");
		wk3.setExamType("BREAST");
		wk3.setDescription("BREAST");
		wk3.setPatientSex("F");
		listToDisplay.add(wk3);

		WkObject wk4 = new WkObject();
		wk4.setPatientName("CHESTERFIELD^Herve");
		wk4.setPatientId("1015044");
		wk4.setPatientBirthdate("1992-10-08");
		wk4.setAccessionNumber("030-010");
		wk4.setModality("CR");
		wk4.setExamType("SINUSSEN");
		wk4.setDescription("SINUSSEN");
		wk4.setPatientSex("M");
		wk4.setVipStatus(true);
		listToDisplay.add(wk4);

		WkObject wk5 = new WkObject();
		wk5.setPatientName("DUPONT^ALBERT");
		wk5.setPatientId("1012004");
		wk5.setAccessionNumber("2316556");
		wk5.setModality("XA");
		wk5.setExamType("THROAT");
		wk5.setDescription("test d\u00e9glutition gauche");
		wk5.setPatientSex("M");
		listToDisplay.add(wk5);

		WkObject wk6 = new WkObject();
		wk6.setPatientName("FANTASIO^Roger");
		wk6.setPatientId("1019881");
		wk6.setPatientBirthdate("1991-11-21");
		wk6.setAccessionNumber("374239/Y2MEE");
		wk6.setModality("MR");
		wk6.setExamType("HEART");
		wk6.setDescription("RMN Coeur");
		wk6.setPatientSex("M");
		listToDisplay.add(wk6);

        WkObject wk7 = new WkObject();
        wk7.setPatientName("KEVIN^NIVEK");
        wk7.setPatientId("1234");
        wk7.setPatientBirthdate("1950-03-03");
        wk7.setAccessionNumber("652348");
        wk7.setModality("CT");
        wk7.setExamType("");
        wk7.setDescription("Runoff_Stenosis");
        wk7.setPatientSex("M");
        listToDisplay.add(wk7);

        WkObject wk8 = new WkObject();
        wk8.setPatientName("LAMPIL^Robert");
        wk8.setPatientId("145325356");
        wk8.setPatientBirthdate("1940-07-24");
        wk8.setAccessionNumber("445786/XYVR1");
        wk8.setModality("CR");
        wk8.setExamType("GONIO");
        wk8.setDescription("goniometrie");
        wk8.setPatientSex("M");
        listToDisplay.add(wk8);

        WkObject wk9 = new WkObject();
        wk9.setPatientName("SPIROU^Jean-Claude");
        wk9.setPatientId("22207");
        wk9.setPatientBirthdate("2005-05-24");
        wk9.setAccessionNumber("WUCSL");
        wk9.setModality("CR");
        wk9.setExamType("THORAX");
        wk9.setDescription("");
        wk9.setPatientSex("M");
        listToDisplay.add(wk9);

        for (WkObject wkObject : listToDisplay) {
            wkObject.setStudyDateAndTime(Calendar.getInstance());
		}
	}

    /**
     * Returns early when there is no mapping, when the first entry's list is empty, or when its
     * first filter instance has no associated studies. Otherwise it builds a reference from the
     * cached study date, modality and accession number and lets the user edit it. On OK it queries
     * in a background worker with a progress monitor and the searching overlay.
     */
    private void startManualProcess() {
		if (networkEndpointsAndMappings == null || networkEndpointsAndMappings.isEmpty()) {
            return;
        }

		// Safe to call get(): the map was checked as non-empty just above.
		Map.Entry<NetworkEndpoint, List<FilterInstanceTmaacObject>> firstEntry = networkEndpointsAndMappings.entrySet().stream().findFirst().get();
		final NetworkEndpoint networkEndpoint = firstEntry.getKey();
		final List<FilterInstanceTmaacObject> filterInstanceTmaacObjects = firstEntry.getValue();
		if (filterInstanceTmaacObjects == null || filterInstanceTmaacObjects.isEmpty() || filterInstanceTmaacObjects
				.get(0)
				.getFilterInstance()
				.getNumberOfAssociatedStudies() == 0) {
            return;
        }

        final LorratecProgressMonitor progressMonitor = new LorratecProgressMonitor((Frame) getOwner(), Language.translate("Worklist query"));

        FilterInstance fi = filterInstanceTmaacObjects.get(0).getFilterInstance();
        WkObject wko = new WkObject();
        wko.setStudyDateAndTime(fi.getCachedDicomStudyDate());
        wko.setModality(fi.getCachedModality());
        wko.setAccessionNumber(fi.getAccessionNumber());

        // The owner is cast to JFrame here, so this path needs a JFrame owner.
        final SingleWorkList swl = new SingleWorkList(wko, (JFrame) getOwner());

        swl.setAlwaysOnTop(true);
        swl.setVisible(true);
        if (swl.isOkResult()) {
            progressMonitor.setNote(Language.translate("Query in progress") + " ...");
            progressMonitor.setVisible(true);
            progressMonitor.setAlwaysOnTop(true);

            glassPane = searchingGlassPane;
            setGlassPane(glassPane);
            glassPane.setVisible(true);

            wko = swl.getModifiedWkObject();
            // Copies captured by the anonymous worker below.
            final String myAETitle = this.myAETitle;
            final FilterInterface myFilterInterface = networkEndpoint.getFilterInterface();
            final WkObject wkoFinal = wko;
            SwingWorker worker = new SwingWorker() {
                @Override
                public Object construct() {
                    // Stays null when no branch runs a query or the query throws, which leads to
                    // the no-result overlay.
                    List<WkObject> worklists = null;
                    try {
                        // I retrieve the worklist according to entity and its current worklist
                        if (myAETitle != null) {
                            if (myFilterInterface != null) {
                                // query through the filter interface
                                wkoFinal.setExamStationAET(myAETitle);
                                FindNearlyMatchingWkObjectsMessage message = new FindNearlyMatchingWkObjectsMessage(new WkObjectSerialize(wkoFinal), true);
                                // execute returns a Message, which is cast to the response type of
                                // this request.
                                FindNearlyMatchingWkObjectResponse answer = (FindNearlyMatchingWkObjectResponse) myFilterInterface.execute(message);
                                worklists = answer.getWkObjects();
                            } else if (networkEndpoint.getDicomWorklistServer() != null) {
                                // query the DICOM worklist server
                                wkoFinal.setExamStationAET(myAETitle);
                                worklists = QueryRetrieveSCU.queryWorklist(new WkObjectSerialize(wkoFinal),
                                        networkEndpoint.getDicomWorklistServer(), null);
                            }
                        }
                        else {
                            if (myFilterInterface != null) {
                                // TMAAC - find worklist through the filter interface
								LOGGER.debug("TMAAC - find worklist {}", worklists);
								FindNearlyMatchingWkObjectsMessage message = new FindNearlyMatchingWkObjectsMessage(
										new WkObjectSerialize(wkoFinal), true);
								FindNearlyMatchingWkObjectResponse answer = (FindNearlyMatchingWkObjectResponse) myFilterInterface.execute(message);
								worklists = answer.getWkObjects();
                            } else if (networkEndpoint.getDicomWorklistServer() != null) {
                                worklists = QueryRetrieveSCU.queryWorklist(wkoFinal, networkEndpoint.getDicomWorklistServer(), null);
                            }
                        }
                    }
                    catch (Exception exception) {
						// Errors are only logged; with no results the finally block shows the
						// no-result overlay.
						LOGGER.error("Problem while constructing", exception);
					}
					finally {
                        // Runs on success and failure: closes the monitor, hides the searching
                        // overlay, and installs the no-result overlay when nothing came back.
                        progressMonitor.dispose();
                        if (glassPane != null) {
                            glassPane.setVisible(false);
                            glassPane = null;
                        }

                        if (worklists == null || worklists.isEmpty()) {
                            glassPane = noResultGlassPane;
                            setGlassPane(glassPane);
                            glassPane.setVisible(true);
                        }
                        else {
                            if (glassPane != null) {
                    			glassPane.setVisible(false);
                    			glassPane = null;
                    		}
                        }
                    }

                    // If the list is not empty, then we display it
                    if (worklists != null && !worklists.isEmpty()) {
                        // An empty result leaves the previous table content in place; only the
                        // overlay changes.
                        displayList(worklists, wkoFinal);
                    }
                    return true;
                }

            };
            worker.start();
        }
    }

    /**
     * Scanning mode first needs a scanner source, unless a ScannerSimulationExtension is loaded.
     * The same guards as startManualProcess apply. The parent supplies a prefilled entry, which
     * the user edits in a form, optionally preset with a patient. After OK the entry is associated
     * with the first entry's instances. A failure is logged and leaves the dialog open; success
     * updates the instances, sets associationDone and closes the dialog.
     */
    private void createANewObject(final Patient patient,
            final String examIndex) {
		List<FilterInstanceTmaacObject> filterInstanceTmaacObjects;
		if (isScanningMode) {
            String source = null;
            if (scannerSource != null && scannerSource.getSelectedItem() != null) {
                source = scannerSource.getSelectedItem().toString().trim();
            }
            if (source == null || source.isEmpty()) {
                // The error is shown even when the simulation extension is present; in that case
                // creation continues.
                LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Error scanner source"),
                        Language.translate("Error : No scanner selected or attached to the computer"));
                List<Extension> extension = ExtensionManager.getExtensions();

                boolean isFind = false;
                for (Extension anExtension : extension) {
                    if (anExtension instanceof ScannerSimulationExtension) {
                        isFind = true;
                    }
                }
                if (!isFind) {
                    // simulation of scanner don't active
                    return;
                }
            }
        }

		if (networkEndpointsAndMappings == null || networkEndpointsAndMappings.isEmpty()) {
            return;
        }

		Map.Entry<NetworkEndpoint, List<FilterInstanceTmaacObject>> firstEntry = networkEndpointsAndMappings.entrySet().stream().findFirst().get();
		filterInstanceTmaacObjects = firstEntry.getValue();
		if (filterInstanceTmaacObjects == null || filterInstanceTmaacObjects.isEmpty() || filterInstanceTmaacObjects
				.get(0)
				.getFilterInstance()
				.getNumberOfAssociatedStudies() == 0) {
            return;
        }

		// Gets the prefilled entry from the parent, built from all filter instances of the first
		// map entry.
		WkObject wko = iFilterListParent.getWkFromFilter(getFilterInstanceArray(filterInstanceTmaacObjects));
        if (wko.getSeriesDescription() != null) {
            // Example: type "X" and description "D" give "X D"; a null description gives "X"; with
            // no type selected the result is " D".
            wko.setSeriesDescription(getTypeSelected() + " " + wko.getSeriesDescription());
        }
        else {
            wko.setSeriesDescription(getTypeSelected());
        }
        // An exam index chosen in the reference browser overrides the accession number.
        if (examIndex != null) {
            wko.setAccessionNumber(examIndex);
        }

        // Popup ouverte pour rentrer les infos
        SingleWorkList swl = new SingleWorkList(wko, (JFrame) getOwner());
        if (patient != null) {
            swl.setPatient(patient);
        }
        swl.setVisible(true);
        if (swl.isOkResult()) {
            /*
             * Je rappatrie l'objet WkObject modifie
             */
            wko = swl.getModifiedWkObject();

            /*
             * Demarre le moniteur d'avancement
             */
            final LorratecProgressMonitor progressMonitor = new LorratecProgressMonitor((Frame) getOwner(), Language.translate("Worklist creation"));
            try {
                progressMonitor.setNote(Language.translate("Creation in progress") + "...");
                progressMonitor.setVisible(true);
                progressMonitor.setAlwaysOnTop(true);

                progressMonitor.setAlwaysOnTop(false);
                // The modified entry is passed wrapped in WkObjectSerialize, with the audit text
                // "Created association".
                iFilterListParent.associateWkAndFilter(
                        new WkObjectSerialize(wko),
                        filterInstanceTmaacObjects,
                        "Created association");
            }
            catch (Exception exception) {
				LOGGER.error("Problem while creating an object", exception);
				return;
			}
			finally {
                progressMonitor.dispose();
            }
            // Filter instances are refreshed only once the association has succeeded.
            iFilterListParent.updateFilterInstances(filterInstanceTmaacObjects);

            associationDone = true;
            // Closes the dialog through the cancel path, after associationDone is already true.
            cancel(); // ferme la popup
        }
    }

	/**
	 * Same length and order as the list; for example, two objects give a two-element array of
	 * their filter instances.
	 */
	private FilterInstance[] getFilterInstanceArray(List<FilterInstanceTmaacObject> filterInstanceTmaacObjects) {
		FilterInstance[] array = new FilterInstance[filterInstanceTmaacObjects.size()];
		int i = 0;
		for (FilterInstanceTmaacObject filterInstanceTmaacObject : filterInstanceTmaacObjects) {
			array[i++] = filterInstanceTmaacObject.getFilterInstance();
		}
		return array;
	}

	@Override
    protected boolean validateInput() throws Exception {
        if (isScanningMode) {
            Object selectedSource = scannerSource.getSelectedItem();
            String source = selectedSource != null ? selectedSource.toString().trim() : "";
            // An empty or whitespace-only selection counts as no scanner.
            if (source.compareTo("") == 0) {
                LorratecDialog.errorDialog(
                        thisLorratecApplication.getReferenceFrame(),
                        Language.translate("Error scanner source"),
                        Language.translate("Error : No scanner selected"));
                List<Extension> extension = ExtensionManager.getExtensions();

                boolean isFind = false;
                for (Extension anExtension : extension) {
                    if (anExtension instanceof ScannerSimulationExtension) {
                        isFind = true;
                    }
                }
                if (!isFind) {
                    // simulation of scanner don't active
                    return false;
                }
            }
        }
        List<WkObject> selectedObjects = new ArrayList<WkObject>();
        // Collects the entries behind the selected rows.
        TableUtilities.getSelectedObjects(selectedObjects, worklistTable);
        if (selectedObjects.isEmpty()) {
            // Thrown rather than returning false; it carries the translated instruction text.
            throw new RuntimeException(Language.translate("You must first select a worklist or press 'create'"));
        }

		// Checked after the selection, so an empty selection is reported first.
		if (networkEndpointsAndMappings == null || networkEndpointsAndMappings.isEmpty()) {
            return false;
        }

		List<String> originalDescriptions = new ArrayList<String>();
		for (WkObject selectedObject : selectedObjects) {
			originalDescriptions.add(selectedObject.getSeriesDescription());
		}
		boolean validated = false;
		try {
			for (Map.Entry<NetworkEndpoint, List<FilterInstanceTmaacObject>> entry : networkEndpointsAndMappings.entrySet()) {
				List<FilterInstanceTmaacObject> filterInstanceTmaacObjects = entry.getValue();
				restoreSeriesDescriptions(selectedObjects, originalDescriptions);
				if (!validateInput(selectedObjects, filterInstanceTmaacObjects)) {
	                return false;
	            }
	        }
			validated = true;
		}
		finally {
			if (!validated) {
				restoreSeriesDescriptions(selectedObjects, originalDescriptions);
			}
		}

        associationDone = true;
        return true;
    }

	/**
	 * Outside scanning mode: one confirmation per call, optionally with a description field when
	 * the property is set, and only the first selected entry is associated. In scanning mode:
	 * every selected entry gets the type prefix, patient IDs are compared with the first entry's,
	 * and the whole list is associated. Both branches end by updating the filter instances.
	 * Because validateInput() calls this once per map entry, the confirmation appears once per
	 * entry.
	 */
	protected boolean validateInput(List<WkObject> selectedObjects, List<FilterInstanceTmaacObject> filterInstanceTmaacObjects) {
		if (!isScanningMode) {
            LorratecDialog inputDialog;
            if (thisLorratecApplication.getBooleanProperty("tmaac.worklist.association.modifySeriesDescription", false)) {
                inputDialog = new LorratecInputDialog(Language.translate("Associate a worklist"),
                        Language.translate("Are you sure that you want to associate this worklist with the image ?") + "\n\n\n"
                                + Language.translate("Enter the new series description if you wish to modify it:"),
                       getOwner(), "", true);
            }
            else {
                inputDialog = new LorratecDialog(Language.translate("Associate a worklist"),
                        Language.translate("Are you sure that you want to associate this worklist with the image ?"), (Frame) getOwner(), true);
            }
            inputDialog.setIcon(LorratecDialog.ICON_QUESTION);
            inputDialog.setButtons(Language.translate("OK"), Language.translate("Cancel"));
            inputDialog.setVisible(true);
            // if cancel
            if (inputDialog.getResult() == 1) {
                return false;
            }

            WkObject wko = selectedObjects.get(0);
            String userModifiedDescription = "";
            if (inputDialog instanceof LorratecInputDialog) {
                userModifiedDescription = ((LorratecInputDialog) inputDialog).getInputText();
            }
            // A typed description replaces the stored one outright; an empty input falls back to
            // the type prefix rule.
            if (!userModifiedDescription.isEmpty()) {
                wko.setSeriesDescription(userModifiedDescription);
            }
            else {
                if (wko.getSeriesDescription() != null) {
                    wko.setSeriesDescription(getTypeSelected() + " " + wko.getSeriesDescription());
                }
                else {
                    wko.setSeriesDescription(getTypeSelected());
                }
            }
            // Manual associations carry the audit text "Manual association".
            iFilterListParent.associateWkAndFilter(wko, filterInstanceTmaacObjects, "Manual association");
        }
        else // scanning mode
        {
            String pId = "";
            boolean isDifferentPatient = false;
            List<WkObject> wko = selectedObjects;
            for (int i = 0; i < wko.size(); i++) {
                if (wko.get(i).getSeriesDescription() != null) {
                    wko.get(i).setSeriesDescription(getTypeSelected() + " " + wko.get(i).getSeriesDescription());
                }
                else {
                    wko.get(i).setSeriesDescription(getTypeSelected());
                }
                if (i == 0) {
                    pId = wko.get(0).getPatientId();
                }
                else {
                    // Uses contains on the first entry's ID, so an ID contained in the first one
                    // (for example "123" against "1234") counts as the same patient.
                    if (!pId.contains(wko.get(i).getPatientId())) {
						isDifferentPatient = true;
					}
				}
            }
            if (wko != null) {
                // When IDs differ, the user must confirm or the association is abandoned.
                if (isDifferentPatient && !LorratecDialog.okCancelDialog(
                        Language.translate("Different patients"),
                        Language.translate("You've selected different patients (not same ID)") + ".\n"
                                + Language.translate("Are you sure you want to continue") + "?",
                        thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_QUESTION)) {
					return false;
				}
				iFilterListParent.associateWkAndFilter(wko, filterInstanceTmaacObjects, "Manual association");
			}
        }
        // Reached only after an association in either branch; cancelled dialogs returned earlier.
        iFilterListParent.updateFilterInstances(filterInstanceTmaacObjects);
        return true;
    }

    /**
     * Lets the caller learn, after the dialog closes, whether an association or creation went
     * through.
     */
    public boolean isAssociationDone() {
        return associationDone;
    }

    /**
     * Restores by index, so both lists must have the same length and order; validateInput builds
     * the descriptions from the same selection list.
     */
    private static void restoreSeriesDescriptions(List<WkObject> wkObjects, List<String> descriptions) {
        for (int i = 0; i < wkObjects.size(); i++) {
            wkObjects.get(i).setSeriesDescription(descriptions.get(i));
        }
    }

    /**
     * Builds a reference entry from the first filter instance of the first map entry: the
     * one-argument factory for a filter interface endpoint, the two-argument one with an empty
     * string for a DICOM server endpoint. A non-null AE title is then set as exam station AET.
     * Returns null when the map is empty or the endpoint has neither.
     */
    WkObject getWkObject() {
        WkObject wko = null;
		Map.Entry<NetworkEndpoint, List<FilterInstanceTmaacObject>> firstEntry = networkEndpointsAndMappings.entrySet().stream().findFirst().orElse(null);
		if (firstEntry != null) {
			NetworkEndpoint networkEndpoint = firstEntry.getKey();
			List<FilterInstanceTmaacObject> filterInstanceTmaacObjects = firstEntry.getValue();

			FilterInterface filterInterface = networkEndpoint.getFilterInterface();
			if (filterInterface != null) {
				wko = WkObject.createWkObjectFromFilterInstance(filterInstanceTmaacObjects.get(0).getFilterInstance());
			}
			else if (networkEndpoint.getDicomWorklistServer() != null) {
				wko = WkObject.createWkObjectFromFilterInstance(filterInstanceTmaacObjects.get(0).getFilterInstance(), "");
				wko.setExamStationAET(myAETitle);
			}

			if (myAETitle != null && wko != null) {
				wko.setExamStationAET(myAETitle);
			}
		}

        return wko;
    }

    /**
     * Standalone run with stubs: the filter interface answers nothing useful except a
     * FilterInstance search that builds twenty named entries with a 100 ms pause each. The filter
     * instance reports one associated study, and the filter list only logs associations. Demo mode
     * is set so the table shows the sample entries.
     */
    public static void main(final String[] args) {
		FilterInterface filterInterface = new FilterInterface() {
			@Override
			public void addRecipients(String[] recipientsToAdd, Vector updatedFilterInstance) throws RemoteException {
			}

			@Override
			public boolean associateWorklist(WkObject referenceWkObject,
					FilterInstance filterInstanceToAssociate) throws RemoteException {
				return false;
			}

			@Override
			public void changePriority(FilterPriority newPriority,
					Vector filterInstancesToUpdate) throws RemoteException {
			}

			@Override
			public Vector findNearlyMatchingWkObjects(FilterInstance fi,
					boolean forceQuery) throws RemoteException {
				List<WkObject> result = new ArrayList<WkObject>();
				for (int i = 0; i < 20; i++) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						LOGGER.error("Problem while finding nearly matching wkObjects", e);
					}
					WkObject object = new WkObject();
					object.setPatientName("Name " + i);
					object.setPatientId("id" + i);
					result.add(object);
				}
				return (Vector) result;
			}

			@Override
			public Vector findNearlyMatchingWkObjects(WkObject referenceWkObject,
					boolean forceQuery) throws RemoteException {
				return null;
			}

			@Override
			public Vector getReadyFilterList() throws RemoteException {
				return null;
			}

			@Override
			public Vector getSentFilterList() throws RemoteException {
				return null;
			}

			@Override
			public Vector getTreatmentFilterList() throws RemoteException {
				return null;
			}

			@Override
			public Vector getTreatmentOfFilterList() throws RemoteException {
				return null;
			}

			@Override
			public boolean notifyChanges(Vector treatmentModified, Vector readyModified) throws RemoteException {
				return false;
			}

			@Override
			public boolean removeFilter(FilterInstance treatmentModified, FilterInstance readyModified) throws RemoteException {
				return false;
			}

			@Override public List<ImageIcon> retrieveThumbnailsFromFilterInstances(List<FilterInstance> filterInstances) throws RemoteException {
				return new ArrayList<>();
			}

			
			@Override
			public void ping() throws RemoteException {
			}

			@Override
			public void removeRecipients(String[] recipientsToRemove,
					FilterInstance selectedFilterInstance)
					throws RemoteException {
			}

			@Override
			public Message execute(Object input) throws Exception {
				return null;
			}
		};
		FilterInstance fi = new FilterInstance() {
			// Reporting one study lets the manual find and create guards pass.
			@Override public int getNumberOfAssociatedStudies() {
				return 1;
			}
		};
		IFilterList filterList = new IFilterList() {
			@Override
			public void associateWkAndFilter(final WkObject worklistObject,
											 final List<FilterInstanceTmaacObject> filterInstancesToUpdate,
											 final String message) {
				LOGGER.info("Associate study with wko:"+worklistObject);
			}

			@Override
			public void associateWkSerializeAndFilter(final WkObjectSerialize worklistObject,
													  final List<FilterInstanceTmaacObject> filterInstancesToUpdate,
													  final String message) {
				LOGGER.info("Associate study with wko:"+worklistObject);
			}

			@Override
			public WkObject getWkFromFilter(FilterInstance[] filterInstances) {
				return null;
			}

			@Override
			public void updateFilterInstances(List<FilterInstanceTmaacObject> filterInstancesToUpdate) {
			}

            @Override
            public void associateWkAndFilter(List<WkObject> worklistObjectList, List<FilterInstanceTmaacObject> filterInstancesToUpdate, String message) {

            }
        };
		// Sets the demoMode property that displayList checks before choosing sample entries.
		thisLorratecApplication.setProperty("demoMode", "yes");
		List<FilterInstanceTmaacObject> list = new ArrayList<FilterInstanceTmaacObject>();
		list.add(new FilterInstanceTmaacObject("", fi, ""));

		NetworkEndpoint networkEndpoint = new NetworkEndpoint(filterInterface);
		Map<NetworkEndpoint, List<FilterInstanceTmaacObject>> networkEndpointsAndMappings = new HashMap<NetworkEndpoint, List<FilterInstanceTmaacObject>>();
		networkEndpointsAndMappings.put(networkEndpoint, list);

		// Uses the map constructor with no owner and no AE title.
		QueryWorklist worklist = new QueryWorklist(filterList, null, networkEndpointsAndMappings, null, false);
		worklist.setVisible(true);
	}

    /**
     * Nettoie le panneau de thumbnails.
     */
    void clearThumbnailsPanel() {
        // Also removes the searching placeholder; the right column is left as is.
        thumbnailsPanel.removeAll();
    }

    /**
     * Synchronized so concurrent calls do not interleave their additions. The side is chosen once
     * per batch from the largest width or height. Example: icons of 200x150 and 400x300 give 400,
     * so both go to the right column; all icons under 350 go to the top strip. An empty list adds
     * nothing.
     */
    synchronized void addThumbnail(List<ImageIcon> imageIcons) {
        searchingThumbnailsPane.setVisible(false);

        int width = -1;
		int height = -1;
        for (ImageIcon icon : imageIcons) {
			width = Math.max(width, icon.getIconWidth());
			height = Math.max(height, icon.getIconHeight());
		}
		int maxWidthHeight = Math.max(width, height);

        for (ImageIcon icon : imageIcons) {
			if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Adding to the panel the ImageIcon: "
                        + (icon.getDescription() != null ? ("'" + icon.getDescription() + "'") : ("#" + icon.hashCode())));
            }

            JLabel label = new JLabel(icon);
            label.setBorder(new EmptyBorder(0, 2, 0, 2));

        // if the icons are large enough, we display them on the right
			if (maxWidthHeight < 350) {
			thumbnailsPanel.add(label);
		}
		else {
			thumbnailsPanelRight.add(label);
		}
        }

        // Shrinking the bounds by one pixel and restoring them forces the window to lay out again
        // so the new labels appear.
        Rectangle r = getBounds();
        Rectangle rMoins1 = new Rectangle(r.x, r.y, r.width, r.height - 1);
        setBounds(rMoins1);
        setBounds(r);
    }

    /**
     * Joins the text of the selected radio buttons with " - ". The ButtonGroup allows only one
     * selection, so the result is normally a single label, or "" when no type list exists.
     */
    private String getTypeSelected() {
        String selected = "";
        if (vType == null) {
            return "";
        }

        for (JRadioButton aVType : vType) {
            if (aVType.isSelected()) {
                if (selected.compareTo("") == 0) {
                    selected = aVType.getText();
                }
                else {
                    selected = selected + " - " + aVType.getText();
                }
            }
        }
        return selected;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Reacts only to the scanner combo. The chosen name, which may be the empty first choice,
        // is stored as a property and saved as an entity parameter.
        if (e.getSource().equals(scannerSource)) {
            // modification parametre du scanner
            String source = scannerSource.getSelectedItem().toString();
            thisLorratecApplication.setProperty("scannerName", source);
            thisLorratecApplication.saveEntityParameter(null, "scannerName", source,
                    " logical name of scanner (or part of it)");
        }
    }

    @Override
    public void dispose() {
        // Saves before super.dispose(), because the save checks isVisible() and disposing hides
        // the window.
        saveQuickSearchFilterSelectionInPreferences();
        super.dispose();
    }

    /**
     * @return the glassPane
     */
    @Override
    public JPanel getGlassPane() {
        // Returns this class's field, which may be null, rather than the root pane's glass pane.
        return glassPane;
    }

    /**
     * @param glassPane the glassPane to set
     */
    public void setGlassPane(JPanel glassPane) {
        this.glassPane = glassPane;
    }

    /**
     * @return the noResultGlassPane
     */
    public NoResultGlassPane getNoResultGlassPane() {
        return noResultGlassPane;
    }

    /**
     * @return the searchingGlassPane
     */
    public SearchingGlassPane getSearchingGlassPane() {
        return searchingGlassPane;
    }

	/**
	 * Returns the live map held by the dialog.
	 */
	public Map<NetworkEndpoint, List<FilterInstanceTmaacObject>> getNetworkEndpointsAndMappings() {
		return networkEndpointsAndMappings;
	}

	public QrInfo getDicomWorklistServer() {
		// Worklist server of the first map entry, or null when the map is empty.
		Map.Entry<NetworkEndpoint, List<FilterInstanceTmaacObject>> firstEntry = networkEndpointsAndMappings.entrySet().stream().findFirst().orElse(null);
		if (firstEntry != null) {
			return firstEntry.getKey().getDicomWorklistServer();
		}
		return null;

	}

	public WkObject getWorklistRef() {
        return worklistRef;
    }

    public JCheckBox getMoreModalities() {
        return moreModalities;
    }

    public List<WkObject> getWorklistsToDisplay() {
        return worklistsToDisplay;
    }

    public WorklistTableModel getTableModel() {
        return tableModel;
    }

    public JTable getWorklistTable() {
        return worklistTable;
    }

    /**
     * Does nothing before initDialog has created the quick filter. Otherwise it applies the saved
     * filter index (-1 when none is stored) and focuses the filter field.
     */
    public void initFilter() {
        if (quickSearch == null) {
            return;
        }

        int prefSelectedIndex = getQuickSearchFilterSelectionFromPreferences();

        quickSearch.setFilterSelection(prefSelectedIndex);
        quickSearch.requestFocusInFilterField();
    }

    private int getQuickSearchFilterSelectionFromPreferences() {
        int prefSelectedIndex = -1;
        try {
            Preferences preferences = Preferences.userNodeForPackage(getClass());

            // Keyed by the constant plus the dialog id; falls back to -1 when nothing is stored or
            // reading fails.
            prefSelectedIndex = preferences.getInt(PREF_KEY_QUERY_WKL_FILTER_SELECTION + getDialogId(), -1);
        }
        catch (Exception e) {
            LOGGER.error("Error while retrieving query worklist dialog filter selection from preferences");
        }
        return prefSelectedIndex;
    }

    private void saveQuickSearchFilterSelectionInPreferences() {
        try {
            // Saves only while the dialog is visible, so a dialog disposed without being shown
            // keeps the earlier value.
            if (isVisible()) {
                // we save the filter selection only if the dialog is displayed.
                Preferences preferences = Preferences.userNodeForPackage(getClass());

                preferences.putInt(PREF_KEY_QUERY_WKL_FILTER_SELECTION + getDialogId(), quickSearch.getFilterSelectedIndex());
            }
        }
        catch (Exception e) {
            LOGGER.error("Error while saving query worklist dialog filter selection in preferences");
        }
    }

    public boolean usedDicomQR() {
        // True only when the first entry's endpoint has a DICOM worklist server and the map holds
        // exactly one entry.
        return getDicomWorklistServer() != null && networkEndpointsAndMappings.size() == 1;
    }


}
