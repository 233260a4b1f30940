/*
 * Runs the Swing main window that shows documents (filter instances) from one or more
 * TM-AutoAcquisition connections, held by a shared TmaacConnectionsManager, in three tabs: needing
 * information, in treatment and treated. One repeating Swing Timer drives every refresh: each tick
 * updates the connection status, rebuilds the live tables, reloads the processed log and redraws
 * the recipient list, and refreshDisplay only restarts that timer so a refresh follows 50 ms
 * later. User actions (send, delete, priority, recipients, worklist association) change the local
 * FilterInstance first and then push the change to the remote service, off the event thread when
 * they start on it, and end with refreshDisplay. The target table of every action is chosen by the
 * selected tab index, so the tab order and the isXTabSelected checks must stay in step.
 */
package lorratec.entity.tmaac;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import org.slf4j.Logger;

import lorratec.awt.AbstractDialog;
import lorratec.awt.AbstractEditableHeaderRenderer;
import lorratec.awt.AbstractFrame;
import lorratec.awt.SingleWorkList;
import lorratec.awt.SwingWorker;
import lorratec.awt.TableQuickSearchPanel;
import lorratec.awt.TableSorter;
import lorratec.awt.LorratecSwingUtilities;
import lorratec.awt.imageButton;
import lorratec.awt.queryworklist.NetworkEndpoint;
import lorratec.awt.queryworklist.QueryWorklist;
import lorratec.entity.BasicEntity;
import lorratec.entity.tmaa.Filter;
import lorratec.entity.tmaa.FilterInstance;
import lorratec.entity.tmaa.FilterInstanceRemoteStatus;
import lorratec.entity.tmaa.FilterInstanceStatus;
import lorratec.entity.tmaa.FilterInterface;
import lorratec.entity.tmaa.FilterPriority;
import lorratec.entity.tmaac.message.AssociateWorklistMessage;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectSerialize;

/**
 * Also acts as the IFilterList callback: it is handed to QueryWorklist in checkWorklist, and
 * updateFilterInstances, the association methods and getWkFromFilter are the entry points that
 * side calls.
 */
public class TMAACGui extends JFrame implements IFilterList {

	private static final long serialVersionUID = -6173607622688998937L;

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	// Association Pending
	private final JTabbedPane mainTabPanel = new JTabbedPane();
	private final JTable associationPendingTable = new JTable();
	private final AssociationPendingTableModel associationPendingModel = new AssociationPendingTableModel();
	/**
	 * Assigned in buildAssoctationPendingPanel, so it is null until the constructor has built the
	 * central panel; every read of the pending selection goes through it, so view rows map to
	 * model objects in sorted order.
	 */
	private TableSorter<FilterInstanceTmaacObject> associationPendingSortModel;

	// In treatment
	private final JTable inTreatmentTable = new JTable();
	private final InTreatmentTableModel inTreatmentModel = new InTreatmentTableModel();
	/**
	 * Assigned in buildInTreatmentPanel; like the pending sorter, it supplies the selected objects
	 * that send, delete, priority and recipient actions work on when tab 1 is selected.
	 */
	private TableSorter<FilterInstanceTmaacObject> inTreatmentSortModel;

	// Processed
	private final JTable processedTable = new JTable();
	private final ProcessedFilterTableModel processedModel = new ProcessedFilterTableModel();
	/**
	 * Built in buildTreatedPanel over processedModel, whose processedItems list
	 * refreshProcessedDocumentsTable edits directly before firing a data change.
	 */
	private TableSorter<FilterInstance> processedSortModel;

	// Recipients
	private JScrollPane recipientsListScrollPane;
	private final JList recipientsList = new JList();
	/**
	 * Cleared and refilled by refreshRecipientsList for the single selected document; conditional
	 * recipients are stored wrapped in question marks, and removeRecipient relies on that marker
	 * to skip them.
	 */
	private final RecipientsListModel recipientsListModel = new RecipientsListModel();

	// Actions
	private final JButton deleteButton = new JButton(Language.translate("Delete document(s)"));
	private JButton addRecipientButton = new JButton(Language.translate("Add Recipient(s)"));
	private JButton removeRecipientButton = new JButton(Language.translate("Remove Recipient(s)"));
	private final JButton refreshButton = new JButton(Language.translate("Refresh Lists"));
	private final JButton sendButton = new JButton(Language.translate("Send Document(s)"));
	private final JButton lowPriorityButton = new JButton(Language.translate("Low"));
	private final JButton mediumPriorityButton = new JButton(Language.translate("Medium"));
	private final JButton highPriorityButton = new JButton(Language.translate("High"));

	/**
	 * Shows the no-connection text until the first timer tick, when refreshConnectionStatus
	 * replaces it with one of its four states.
	 */
	private final JLabel connectionStatusLabel = new JLabel(Language.translate("No connection").toUpperCase());

	/**
	 * Read by limitFilters on every live refresh, so an edit takes effect at the next timer tick
	 * or refreshDisplay; it is placed in the window only when the filterLimitation property is
	 * true.
	 */
	private final JTextField filterLimitationTestField = new JTextField(30);

	private final String basicTitle = Language.translate("TMAAC - TM-AutoAcquisition Controller");

	private final imageButton lorratecLogo = new imageButton("logo", "lorratecLogoText.gif");

	// connection management
	private final TmaacConnectionsManager connectionManager = new TmaacConnectionsManager(this);

	// auto refresh
	private Timer autoRefreshTimer = null;

	/**
	 * Builds the three tabs and wires their listeners. Tab indexes 0, 1 and 2 come from the addTab
	 * order here, and isAssociationPendingTabSelected, isInTreatmentTabSelected,
	 * isTreatedTabSelected and the setTitleAt calls in refreshLiveDocumentsTables all depend on
	 * that order.
	 */
	private Component buildCentralPanel() {

		mainTabPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		mainTabPanel.setPreferredSize(new Dimension(400, 350));

		mainTabPanel.addTab(Language.translate("Need information"), buildAssoctationPendingPanel());
		mainTabPanel.addTab(Language.translate("In treatment"), buildInTreatmentPanel());
		mainTabPanel.addTab(Language.translate("Treated"), buildTreatedPanel());

		// Both the enabled buttons and the recipient list depend on which tab is current, so a tab
		// switch recomputes both even though no row selection changed.
		mainTabPanel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				updateControls();
				refreshRecipientsList();
			}
		});

		// One listener instance is shared by the two live tables; the processed table gets none,
		// so selecting a treated row never changes the recipient list.
		ListSelectionListener recipientRefreshSelectionListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				refreshRecipientsList();
			}
		};

		// Live tables selection listeners
		associationPendingTable.setColumnSelectionAllowed(false);
		// Only whole rows are selectable, which keeps getSelectedRowCount and the sorters'
		// selected objects consistent with what the user sees highlighted.
		associationPendingTable.setRowSelectionAllowed(true);
		ListSelectionModel associationPendingSelectionModel = associationPendingTable.getSelectionModel();
		associationPendingSelectionModel.addListSelectionListener(recipientRefreshSelectionListener);

		inTreatmentTable.setColumnSelectionAllowed(false);
		inTreatmentTable.setRowSelectionAllowed(true);
		ListSelectionModel inTreatmListSelectionModel = inTreatmentTable.getSelectionModel();
		inTreatmListSelectionModel.addListSelectionListener(recipientRefreshSelectionListener);

		// Processed filter table selection
		processedTable.setColumnSelectionAllowed(false);
		processedTable.setRowSelectionAllowed(true);

		// enable/disable controls
		associationPendingTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateControls();
			}
		});

		// A separate listener per table keeps controls in sync; updateControls itself checks the
		// current tab, so a selection change on a hidden table has no visible effect.
		inTreatmentTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				updateControls();
			}
		});

		// A double-click on a pending row runs the same worklist check as Send, and that check
		// does nothing unless the worklistLink property is on.
		associationPendingTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				// The double-click is detected in mousePressed through the click count, so the
				// second press alone fires it, before the release.
				if (e.getClickCount() == 2) {
					checkWorklist();
				}
			}
		});

		inTreatmentTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				// The in-treatment double-click opens a worklist view only when the worklistLink
				// property is true and exactly one row is selected; with two or more rows the
				// selected model is null and nothing opens.
				if (isInTreatmentTabSelected()) {
					if (e.getClickCount() == 2
							&& thisLorratecApplication.getBooleanProperty("worklistLink", false)) {
						List selectedObjects = inTreatmentSortModel.getSelectedObjects();
						FilterInstanceTmaacObject selectedFilterInstanceModel = selectedObjects.size() == 1 ? (FilterInstanceTmaacObject) selectedObjects
								.get(0) : null;

						FilterInstance selectedFilterInstance = selectedFilterInstanceModel != null
								? selectedFilterInstanceModel.getFilterInstance() : null;
						// A document with no attached WkObject, for example one never associated,
						// is silently ignored.
						if (selectedFilterInstance != null && selectedFilterInstance.getWkObject() != null) {
							SingleWorkList sw = new SingleWorkList(selectedFilterInstance.getWkObject(), TMAACGui.this);
							sw.disableTextfield();
							sw.setVisible(true);
						}

					}
				}
			}
		});

		return mainTabPanel;
	}

	/**
	 * Returns an empty horizontal box when the filterLimitation property is false, so the NORTH
	 * slot of the content pane then takes no visible space.
	 */
	private Component buildFilterLimitationPanel() {
		Box topPanel = Box.createHorizontalBox();
		if (thisLorratecApplication.getBooleanProperty("filterLimitation", false)) {
			// The initial limitation text comes from the defaultFilterLimitation property,
			// trimmed; the freezeFilterLimitation property can make this field read-only while it
			// still filters.
			filterLimitationTestField.setText(thisLorratecApplication.getProperties("defaultFilterLimitation").trim());
			filterLimitationTestField
					.setEnabled(!thisLorratecApplication.getBooleanProperty("freezeFilterLimitation", false));

			JLabel filterLimitationLabel = new JLabel(Language.translate("Filter Limitation (see only..) "));
			topPanel.add(Box.createHorizontalStrut(25));
			topPanel.add(filterLimitationLabel);
			topPanel.add(Box.createHorizontalStrut(5));
			topPanel.add(filterLimitationTestField);
			topPanel.add(Box.createHorizontalStrut(25));
			topPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
		}
		return topPanel;
	}

	/**
	 * Places the recipients panel when there is at most one connection, and the per-connection
	 * table from buildTmaasPanel when there are more; the action panel sits on the right in both
	 * cases.
	 */
	private Component buildBottomPanel() {

		JPanel bottomPanel = new JPanel();
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

		bottomPanel.setLayout(new BorderLayout());
		// The connection count is read once, while the window is built, so the layout does not
		// change if connections are added or dropped later.
		if (connectionManager.getConnections().size() <= 1) {
			bottomPanel.add(buildRecipientsPanel(), BorderLayout.CENTER);
		} else {
			bottomPanel.add(buildTmaasPanel(), BorderLayout.CENTER);
		}
		bottomPanel.add(buildActionPanel(), BorderLayout.EAST);

		return bottomPanel;
	}

	/**
	 * Stacks the document actions above the refresh box; the glue at the end takes the extra
	 * height so both boxes stay at the top.
	 */
	private Component buildActionPanel() {
		JPanel actionPanel = new JPanel();
		actionPanel.setLayout(new BoxLayout(actionPanel, BoxLayout.PAGE_AXIS));
		actionPanel.add(buildActionOnDocumentPanel());
		actionPanel.add(buildRefreshPanel());
		actionPanel.add(Box.createGlue());
		return actionPanel;
	}

	/**
	 * Pairs the manual refresh button with the connection status label that
	 * refreshConnectionStatus updates.
	 */
	private Component buildRefreshPanel() {
		Box refreshPanel = Box.createHorizontalBox();
		refreshPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(Language.translate("Current status")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		refreshPanel.add(refreshButton);
		refreshPanel.add(Box.createHorizontalStrut(5));
		refreshPanel.add(connectionStatusLabel);
		refreshPanel.add(Box.createGlue());

		// A manual refresh restarts the auto-refresh timer through refreshDisplay instead of
		// calling the refresh methods directly, so manual and timed refreshes share one path.
		refreshButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refreshDisplay();
			}
		});

		return refreshPanel;
	}

	/**
	 * Lays out Send and Delete on row 0 and the three priority buttons on row 1; each handler
	 * first rejects an empty selection with a dialog, since the buttons can be pressed before
	 * updateControls has disabled them.
	 */
	private Component buildActionOnDocumentPanel() {

		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder(Language.translate("Action on current document")));

		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		GridBagConstraints constraint = new GridBagConstraints();
		constraint.fill = GridBagConstraints.BOTH;

		constraint.gridx = 0;
		constraint.gridy = 0;
		// Send spans columns 0 and 1; the same constraint object is reused for each button, so
		// gridwidth stays 2 for Delete until it is reset below.
		constraint.gridwidth = 2;
		constraint.insets = new Insets(3, 3, 3, 3);
		layout.setConstraints(sendButton, constraint);

		constraint.gridx = 2;
		constraint.gridy = 0;
		layout.setConstraints(deleteButton, constraint);

		// Priority buttons take one column each: Low at 0, Medium at 1, High at 2.
		constraint.gridwidth = 1;
		constraint.gridx = 0;
		constraint.gridy = 1;
		layout.setConstraints(lowPriorityButton, constraint);

		constraint.gridx = 1;
		constraint.gridy = 1;
		layout.setConstraints(mediumPriorityButton, constraint);

		constraint.gridx = 2;
		constraint.gridy = 1;
		layout.setConstraints(highPriorityButton, constraint);

		// The add order differs from the grid positions but does not matter, because each button's
		// constraints were registered with the layout beforehand.
		panel.add(sendButton);
		panel.add(deleteButton);
		panel.add(highPriorityButton);
		panel.add(lowPriorityButton);
		panel.add(mediumPriorityButton);

		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Deletion is confirmed by an OK/Cancel dialog; cancelling leaves every document
				// as it was.
				if (isSelectionEmpty()) {
					displayNoSelectionDialog();
				} else if (isDeleteConfirmed()) {
					deleteSelectedDocuments();
				}
			}

			private boolean isDeleteConfirmed() {
				return LorratecDialog.okCancelDialog(Language.translate("Delete"),
						Language.translate("Are you sure that you want to remove this/these document(s) ?"),
						TMAACGui.this, LorratecDialog.ICON_QUESTION);
			}
		});
		// Delete starts enabled only when the deletePermission property allows it; updateControls
		// later applies the same property together with the selection.
		deleteButton.setEnabled(isDeleteAllowed());

		sendButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isSelectionEmpty()) {
					displayNoSelectionDialog();
				} else {
					sendSelectedDocuments();
				}
			}
		});

		lowPriorityButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isSelectionEmpty()) {
					displayNoSelectionDialog();
				} else {
					changeSelectedDocumentsPriority(FilterPriority.LOW);
				}
			}
		});

		mediumPriorityButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isSelectionEmpty()) {
					displayNoSelectionDialog();
				} else {
					changeSelectedDocumentsPriority(FilterPriority.MEDIUM);
				}
			}
		});

		highPriorityButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isSelectionEmpty()) {
					displayNoSelectionDialog();
				} else {
					changeSelectedDocumentsPriority(FilterPriority.HIGH);
				}
			}
		});

		return panel;
	}

	/**
	 * Created only by buildTmaasPanel, that is, only when more than one connection exists; the
	 * event listeners there repaint it.
	 */
	private JTable table;

	/**
	 * Keeps the scroll pane returned by buildTmaasPanel.
	 */
	private Component tmaasList;

	/**
	 * Shows one row per connection, using TmaasListModel over the shared connection manager, and
	 * listens to every connection's event producer so the tables react to that connection alone.
	 */
	private Component buildTmaasPanel() {
		table = new JTable(new TmaasListModel(connectionManager));
		table.setDefaultRenderer(String.class, new TmaasListCellRenderer(table.getDefaultRenderer(String.class)));
		table.setDefaultRenderer(Integer.class, new TmaasListCellRenderer(table.getDefaultRenderer(Integer.class)));

		TableColumn column = table.getColumnModel().getColumn(0);
		JCheckBox headerRenderer = new JCheckBox("Refresh ?");
		headerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		// The header checkbox acts as a master toggle: clicking it sets the mustBeRefreshed flag
		// of every row's connection to the checkbox value, then updateUI redraws the table.
		column.setHeaderRenderer(new AbstractEditableHeaderRenderer(headerRenderer, null) {
			@Override
			public void mousePressedMethod(boolean val, JTable jTable) {
				// The row index is used as the connection index in TmaasListModel.getConnection,
				// so the table must stay unsorted for this loop to hit the right connections.
				for (int i = 0; i < jTable.getRowCount(); i++) {
					((TmaasListModel) jTable.getModel()).getConnection(i).setMustBeRefreshed(val);
				}
				jTable.updateUI();
			}
		});

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(300, 100));

		tmaasList = scrollPane;

		List<TmaacConnectionManager> connections = connectionManager.getConnections();
		for (TmaacConnectionManager manager : connections) {
			// A listener is added once per connection at build time; connections added afterwards
			// get no listener.
			manager.getEventProducer().addEventListener(new IEventListener() {
				@Override
				public void eventReceived(Event event) {
					// When one connection changes its refreshing state, only that manager's
					// processed and live rows are reloaded, and the status label is recomputed for
					// all connections.
					if (event instanceof TmaacConnectionManager.TmaacRefreshingStatusChangedEvent) {
						TmaacConnectionManager mgr = (TmaacConnectionManager) event.getSource();
						HashSet<TmaacConnectionManager> mgrToRefresh = new HashSet();
						mgrToRefresh.add(mgr);

						refreshProcessedDocumentsTable(mgrToRefresh);
						refreshLiveDocumentsTables(mgrToRefresh);
						refreshConnectionStatus();
					}

					// Any connection manager event only repaints the connection table, without
					// reloading document data.
					if (event instanceof TmaacConnectionManager.TmaacConnectionManagerEvent) {
						table.repaint();
					}
				}
			});
		}

		return tmaasList;
	}

	/**
	 * Builds the recipient list with add and remove buttons beside it; the remove path needs
	 * exactly one selected document, while adding works on several.
	 */
	private Component buildRecipientsPanel() {

		JPanel recipientPanel = new JPanel();
		recipientPanel.setLayout(new BorderLayout(5, 5));
		recipientPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(Language.translate("Recipients")),
				BorderFactory.createEmptyBorder(3, 3, 3, 3)));

		recipientsListScrollPane = new JScrollPane(recipientsList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		recipientsList.setModel(recipientsListModel);
		// A single contiguous block of recipients can be selected, which is what removeRecipient
		// reads through getSelectedIndices.
		recipientsList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		recipientPanel.add(recipientsListScrollPane, BorderLayout.CENTER);

		addRecipientButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isSelectionEmpty()) {
					displayNoSelectionDialog();
				} else {
					addRecipient();
				}
			}
		});

		removeRecipientButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isSelectionEmpty()) {
					displayNoSelectionDialog();
				} else if (!isSelectionExactlyOne()) {
					displaySelectOnlyOneDialog();
				} else {
					removeRecipient();
				}
			}
		});

		JPanel recipientActionPanel = new JPanel();
		recipientActionPanel.setLayout(new BoxLayout(recipientActionPanel, BoxLayout.PAGE_AXIS));
		recipientActionPanel.add(addRecipientButton);
		recipientActionPanel.add(Box.createVerticalStrut(10));
		recipientActionPanel.add(removeRecipientButton);
		recipientActionPanel.add(Box.createGlue());

		// The two buttons are given the same size so the vertical stack lines up.
		AbstractDialog.equalizeButtonSizes(recipientActionPanel);

		recipientPanel.add(recipientActionPanel, BorderLayout.WEST);

		recipientActionPanel.getInsets();
		// Outside developer mode both recipient buttons are hidden, which leaves the list
		// display-only.
		addRecipientButton.setVisible(thisLorratecApplication.isDevModeEnabled());
		removeRecipientButton.setVisible(thisLorratecApplication.isDevModeEnabled());
		return recipientPanel;
	}

	/**
	 * Builds the window, restores saved geometry and starts the auto-refresh timer.
	 * startAutoRefreshThread must run here, before any action can call refreshDisplay, because
	 * refreshDisplay uses autoRefreshTimer without a null check.
	 */
	public TMAACGui() {
		// Registers this frame as the application's interactive reference frame before any dialog
		// can be opened with it as parent.
		thisLorratecApplication.setUserInteractive(true);
		AbstractFrame.setFrameIcon(this);
		setTitle(basicTitle + " " + thisLorratecApplication.getFullJarInfoVersionNumber());
		thisLorratecApplication.setReferenceFrame(this);
		lorratecLogo.noFrame();

		Container contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout(3, 3));

		JPanel centralPanel = new JPanel();
		centralPanel.setLayout(new BorderLayout());
		centralPanel.add(buildCentralPanel(), BorderLayout.CENTER);
		// One quick-search panel covers all three tables; it cannot be closed, so it stays under
		// the tabs.
		quickSearchPanel = new TableQuickSearchPanel();
		quickSearchPanel.addTable(associationPendingTable);
		quickSearchPanel.addTable(inTreatmentTable);
		quickSearchPanel.addTable(processedTable);
		quickSearchPanel.setClosable(false);
		centralPanel.add(quickSearchPanel, BorderLayout.SOUTH);

		Component bottomPanel = buildBottomPanel();
		bottomPanel.setMinimumSize(new Dimension(150, 150));

		// The vertical split lets the user trade table height against the bottom panel; its
		// divider position is saved on close and restored below.
		final JSplitPane jSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, centralPanel, bottomPanel);
		contentPane.add(jSplitPane, BorderLayout.CENTER);

		contentPane.add(buildFilterLimitationPanel(), BorderLayout.NORTH);

		addWindowListener(new WindowAdapter() {
			/**
			 * Invoked when the window is being closed.
			 */
			@Override
			public void windowClosing(WindowEvent event) {
				// The preference keys used here (associationPending, inTreatment, processed,
				// dividerlocation) must match the restore calls below, or saved layouts are
				// silently not found. After saving, the entity is flagged as stopped by a user
				// action and stopped.
				AbstractFrame.saveBoundsInpreferences(TMAACGui.this, TMAACGui.this.getClass(),
						thisLorratecApplication.getProperties("lorratecName"));
				connectionManager.savePreferences();
				LorratecSwingUtilities.saveColumnWidthInPreferences(associationPendingTable, TMAACGui.class,
						"associationPending");
				LorratecSwingUtilities.saveColumnWidthInPreferences(inTreatmentTable, TMAACGui.class, "inTreatment");
				LorratecSwingUtilities.saveColumnWidthInPreferences(processedTable, TMAACGui.class, "processed");
				LorratecSwingUtilities.saveDividerLocationInPreferences(jSplitPane, TMAACGui.class, "dividerlocation");
				BasicEntity.getInstance().setActionMadeByUser(true);
				BasicEntity.getInstance().stop();
			}
		});

		// pack sizes the frame from its preferred sizes; the restore calls that follow run
		// afterwards, so the stored divider, column widths and bounds win over the packed layout.
		pack();

		// The divider location is restored with 0.8 passed alongside the preference key; column
		// widths follow under the same keys used when saving.
		LorratecSwingUtilities.restoreDividerLocationFromPreferences(jSplitPane, TMAACGui.class, "dividerlocation", 0.8);
		LorratecSwingUtilities.restoreColumnWidthFromPreferences(associationPendingTable, TMAACGui.class,
				"associationPending");
		LorratecSwingUtilities.restoreColumnWidthFromPreferences(inTreatmentTable, TMAACGui.class, "inTreatment");
		LorratecSwingUtilities.restoreColumnWidthFromPreferences(processedTable, TMAACGui.class, "processed");

		// refresh
		startAutoRefreshThread();

		// Bounds are restored last, keyed by the lorratecName property, overriding the size pack
		// chose.
		AbstractFrame.restoreBoundsFromPreferences(this, this.getClass(),
				thisLorratecApplication.getProperties("lorratecName"));

	}

	/**
	 * The processed table gets its sorter here; unlike the live tables, its sorter is built
	 * without the table argument and the table has no selection listeners.
	 */
	private JComponent buildTreatedPanel() {
		JPanel treatedPanel = new JPanel();
		treatedPanel.setLayout(new BorderLayout());
		JScrollPane sentScrollPane = new JScrollPane(processedTable);
		processedSortModel = new TableSorter(processedModel);
		// The treated list starts sorted on model column 8, with false passed as the second
		// argument.
		processedSortModel.sortByColumn(8, false);
		processedTable.setModel(processedSortModel);
		processedSortModel.addMouseListenerToHeaderInTable(processedTable);
		treatedPanel.add(sentScrollPane, BorderLayout.CENTER);
		return treatedPanel;
	}

	private JComponent buildInTreatmentPanel() {
		JPanel inTreatmentPanel = new JPanel();
		inTreatmentPanel.setLayout(new BorderLayout());
		// Passing the table lets the sorter report selected objects through getSelectedObjects,
		// which the live-table actions rely on.
		inTreatmentSortModel = new TableSorter(inTreatmentModel, inTreatmentTable);
		inTreatmentTable.setModel(inTreatmentSortModel);
		inTreatmentSortModel.addMouseListenerToHeaderInTable(inTreatmentTable);
		JScrollPane treatmentScrollPane = new JScrollPane(inTreatmentTable);
		inTreatmentPanel.add(treatmentScrollPane, BorderLayout.CENTER);
		return inTreatmentPanel;
	}

	private JComponent buildAssoctationPendingPanel() {
		JPanel associationPendingPanel = new JPanel();
		associationPendingPanel.setLayout(new BorderLayout());
		associationPendingSortModel = new TableSorter(associationPendingModel, associationPendingTable);
		associationPendingTable.setModel(associationPendingSortModel);
		associationPendingSortModel.addMouseListenerToHeaderInTable(associationPendingTable);
		JScrollPane needInfoScrollPane = new JScrollPane(associationPendingTable);
		associationPendingPanel.add(needInfoScrollPane, BorderLayout.CENTER);
		return associationPendingPanel;
	}

	/**
	 * Assigned in the constructor after the central panel exists, because it registers the three
	 * already-built tables.
	 */
	private TableQuickSearchPanel quickSearchPanel;

	/**
	 * Restarting the repeating timer with a 50 ms initial delay makes the next full refresh run
	 * almost at once and keeps the regular interval after it; the initial delay stays 50 ms for
	 * later restarts.
	 */
	private void refreshDisplay() {
		autoRefreshTimer.stop();
		autoRefreshTimer.setInitialDelay(50);
		autoRefreshTimer.start();
	}

	/**
	 * Creates and starts the single repeating timer behind every refresh; the interval comes from
	 * the autoRefreshRate property in minutes, defaulting to 2, and the first tick comes after 500
	 * ms.
	 */
	private void startAutoRefreshThread() {
		// launch auto refresh
		ActionListener actionListener = new ActionListener() {
			// Each tick refreshes status first, then reloads live and processed data for every
			// connection, and finally rebuilds the recipient list from the current selection.
			public void actionPerformed(ActionEvent actionEvent) {
				refreshConnectionStatus();
				List<TmaacConnectionManager> connections = connectionManager.getConnections();
				refreshLiveDocumentsTables(connections);
				refreshProcessedDocumentsTable(connections);
				refreshRecipientsList();
			}
		};
		// in minutes
		int autoRefreshRate = thisLorratecApplication.getIntProperty("autoRefreshRate", 2) * 1000
				* 60;
		// With the default of 2, the interval is 2 * 1000 * 60 = 120000 ms; a property value of 0
		// gives a zero delay.
		autoRefreshTimer = new Timer(autoRefreshRate, actionListener);
		autoRefreshTimer.setRepeats(true);
		autoRefreshTimer.setInitialDelay(500);
		autoRefreshTimer.start();

	}

	/**
	 * Indicates if at least one document of the current tab is selected. This can be used to determine if an action
	 * must be denied.
	 * 
	 * @return true if no document is selected, false otherwise
	 */
	protected boolean isSelectionEmpty() {
		// Only the two live tabs can hold an actionable selection; on the treated tab this returns
		// true, so every document action there shows the no-selection dialog.
		if (isAssociationPendingTabSelected()) {
			return associationPendingTable.getSelectedRowCount() == 0;
		} else if (isInTreatmentTabSelected()) {
			return inTreatmentTable.getSelectedRowCount() == 0;
		}
		// Reached only on the treated tab.
		return true;
	}

	/**
	 * Indicates if only one document of the current tab is selected. This can be used to determine if an action must be
	 * denied.
	 * 
	 * @return true if only one document is selected, false otherwise
	 */
	protected boolean isSelectionExactlyOne() {
		// Returns false on the treated tab even if rows are selected there, so removing a
		// recipient is never offered for treated documents.
		if (isAssociationPendingTabSelected()) {
			return associationPendingTable.getSelectedRowCount() == 1;
		} else if (isInTreatmentTabSelected()) {
			return inTreatmentTable.getSelectedRowCount() == 1;
		}
		return false;
	}

	/**
	 * In construct, refreshes the shared connection manager while holding its lock and sorts the
	 * managers flagged mustBeRefreshed into connected and disconnected; finished then derives the
	 * label and the title from those two lists. Managers with the flag off count in neither list.
	 */
	private void refreshConnectionStatus() {
		SwingWorker connWorker = new SwingWorker() {
			List<TmaacConnectionManager> connected = new ArrayList();
			List<TmaacConnectionManager> disconnected = new ArrayList();

			@Override
			public Object construct() {
				// Locking connectionManager keeps this refresh from overlapping
				// refreshLiveDocumentsTables, which holds the same lock while reading.
				synchronized (connectionManager) {
					connectionManager.refreshConnection();
				}

				List<TmaacConnectionManager> connections = connectionManager.getConnections();
				for (TmaacConnectionManager manager : connections) {
					// A manager whose refresh flag is off (for example, unchecked in the
					// connection table) is ignored, so with every flag off the label shows the
					// nothing-refreshed dashes.
					if (manager.mustBeRefreshed()) {
						if (manager.isConnected()) {
							connected.add(manager);
						} else {
							disconnected.add(manager);
						}
					}
				}
				return null;
			}

			@Override
			public void finished() {
				// set connection status label : disconnected, partially
				// connected, connected
				if (disconnected.isEmpty() && !connected.isEmpty()) {
					// completely connected
					connectionStatusLabel.setText(Language.translate("Connected").toUpperCase());
					// All refreshed connections are up; the text color goes back to the
					// look-and-feel default after a red error state. The dashes case does not
					// touch the color, so it keeps the previous one.
					connectionStatusLabel.setForeground(UIManager.getColor("Label.foreground"));
				} else if (disconnected.isEmpty() && connected.isEmpty()) {
					// nothing refreshed
					connectionStatusLabel.setText("--");
				} else if (!disconnected.isEmpty() && !connected.isEmpty()) {
					// partially connected
					connectionStatusLabel.setText(Language.translate("Partially connected").toUpperCase());
					// Some refreshed connections are up and some are down; the label turns red.
					connectionStatusLabel.setForeground(Color.red);
				} else if (!disconnected.isEmpty() && connected.isEmpty()) {
					// completely disconnected
					connectionStatusLabel.setText(Language.translate("No connection").toUpperCase());
					connectionStatusLabel.setForeground(Color.red);
				}

				// set the title
				if (connected.isEmpty()) {
					// With no connection, the title is reset to the bare translated name, without
					// the jar version that the constructor added.
					setTitle(Language.translate("TMAAC - TM-AutoAcquisition Controller"));
				} else {
					String connectedString = computeTmaasDescription(connected);
					// Example: connected managers whose display names are "North" and "South" give
					// the title TMAAC - Connected to North, South.
					setTitle(MessageFormat.format("TMAAC - " + Language.translate("Connected to {0}"), connectedString));
				}
			}
		};
		connWorker.start();
	}

	/**
	 * Joins the TMAA display names of the given managers with a comma and a space, in list order;
	 * an empty list gives whatever concatenateStrings returns for no items.
	 */
	private String computeTmaasDescription(List<TmaacConnectionManager> connectionManagers) {
		List<String> descriptions = VectorUtilities.collect(connectionManagers,
				new Operation<TmaacConnectionManager, String>() {
					@Override
					public String perform(TmaacConnectionManager object) {
						return object.getTmaaDisplayName();
					}
				});
		String connectedString = StringUtilities.concatenateStrings(descriptions, ", ");
		return connectedString;
	}

	/**
	 * Enables or disables the buttons depending on how many documents are selected
	 */
	protected void updateControls() {
		// Starts from disabled, so any tab not matched below (or no tab) leaves every action
		// button off.
		boolean enabled = false;
		if (isAssociationPendingTabSelected()) {
			enabled = associationPendingTable.getSelectedRowCount() > 0;
		} else if (isInTreatmentTabSelected()) {
			enabled = inTreatmentTable.getSelectedRowCount() > 0;
		} else if (isTreatedTabSelected()) {
			// Treated documents cannot be changed here, so all action buttons are turned off on
			// that tab whatever is selected.
			enabled = false;
		}

		addRecipientButton.setEnabled(enabled);
		removeRecipientButton.setEnabled(enabled);
		sendButton.setEnabled(enabled);
		// Delete needs both a selection and the deletePermission property; the other buttons only
		// need a selection.
		deleteButton.setEnabled(enabled && isDeleteAllowed());

		lowPriorityButton.setEnabled(enabled);
		mediumPriorityButton.setEnabled(enabled);
		highPriorityButton.setEnabled(enabled);
	}

	/**
	 * Refreshes the recipients list when a new filter is selected
	 */
	protected void refreshRecipientsList() {
		// The list is cleared first, so with zero or several selected documents it is left empty.
		recipientsListModel.clear();
		// The first check is implied by the second; together they limit the display to exactly one
		// selected live document.
		if (!isSelectionEmpty() && isSelectionExactlyOne()) {
			String[] recipients;
			List<String> conditionalRecipients = null;
			if (isAssociationPendingTabSelected()) {
				FilterInstance filterInstance = ((FilterInstanceTmaacObject) associationPendingSortModel
						.getSelectedObjects().get(0)).getFilterInstance();
				recipients = filterInstance.getRecipients();
				conditionalRecipients = filterInstance.getConditionalRecipientsForDisplay();
			} else if (isInTreatmentTabSelected()) {
				FilterInstance filterInstance = ((FilterInstanceTmaacObject) inTreatmentSortModel.getSelectedObjects()
						.get(0)).getFilterInstance();
				recipients = filterInstance.getRecipients();
				conditionalRecipients = filterInstance.getConditionalRecipientsForDisplay();
			} else {
				recipients = new String[0];
			}

			for (String recipient : recipients) {
				recipientsListModel.addRecipient(recipient);
			}
			if (conditionalRecipients != null) {
				for (String conditionalRecipient : conditionalRecipients) {
					// Conditional recipients are wrapped in question marks, for example a
					// conditional entry x is shown as ?x?, which marks them as not removable.
					recipientsListModel.addRecipient("?" + conditionalRecipient + "?");
				}
			}
		}
		repaint();
	}

	/**
	 * Starts a new thread to get filter data from the TM-Auto Acquisition service and update the tables.
	 */
	private void refreshLiveDocumentsTables(final Collection<TmaacConnectionManager> mgrToRefresh) {
		// Fetches pending and in-progress documents for the given managers, optionally narrows
		// them by the limitation text, then in finished swaps only those managers' rows in the two
		// live models. Rows from managers not in mgrToRefresh stay untouched, which is what lets
		// one connection's event refresh just its own documents.
		SwingWorker worker = new SwingWorker() {

			List<FilterInstanceTmaacObject> inProgressList = new ArrayList();
			List<FilterInstanceTmaacObject> pendingList = new ArrayList();

			@Override
			public Object construct() {
				// Held under the connection-manager lock, like refreshConnectionStatus; the failed
				// set is filled but not reported here.
				synchronized (connectionManager) {
					Set<TmaacConnectionManager> failedTmaa = new HashSet();
					connectionManager.refreshLiveDocumentsTable(inProgressList, pendingList, failedTmaa, mgrToRefresh);
				}

				// Filtering happens on the fetched lists before the models are touched, so
				// limited-out documents never reach the tables.
				if (thisLorratecApplication.getBooleanProperty("filterLimitation", false)) {
					limitFilters(inProgressList);
					limitFilters(pendingList);
				}
				return null;
			}

			@Override
			public void finished() {
				// must be done to restore table selection
				List<FilterInstanceTmaacObject> selectedObjectsAssocPending = associationPendingSortModel
						.getSelectedObjects();
				// The selected objects are captured before the models change, because replacing
				// rows clears the view selection; restoreTableSelection re-selects them afterwards
				// by identity through sameAs.
				List<FilterInstanceTmaacObject> selectedObjectsInTreatment = inTreatmentSortModel.getSelectedObjects();

				List<String> tmaaNames = VectorUtilities.collect(mgrToRefresh,
						new Operation<TmaacConnectionManager, String>() {

							@Override
							public String perform(TmaacConnectionManager object) {
								return object.getTmaaName();
							}
						});
				// Rows are removed by TMAA name, so each name must identify one connection; the
				// fresh rows for those names are then appended.
				associationPendingModel.removeFilterInstanceOfTmaas(tmaaNames);
				inTreatmentModel.removeFilterInstanceOfTmaas(tmaaNames);
				for (FilterInstanceTmaacObject filterInstanceTmaacObject : inProgressList) {
					inTreatmentModel.addFilterInstance(filterInstanceTmaacObject);
				}
				for (FilterInstanceTmaacObject filterInstanceTmaacObject : pendingList) {
					associationPendingModel.addFilterInstance(filterInstanceTmaacObject);
				}

				// Reselection runs after all rows are in place, so view indexes match the final
				// sorted order.
				restoreTableSelection(associationPendingTable, associationPendingSortModel,
						selectedObjectsAssocPending);
				restoreTableSelection(inTreatmentTable, inTreatmentSortModel, selectedObjectsInTreatment);

				// update tabs count
				int pendingCount = associationPendingModel.getRowCount();
				// Tab titles carry a count only when it is positive: 3 pending rows give the
				// pending title followed by (3), and 0 rows give the plain title.
				mainTabPanel.setTitleAt(0, Language.translate("Need information")
						+ (pendingCount > 0 ? " (" + pendingCount + ")" : ""));

				int inTreatmentCount = inTreatmentModel.getRowCount();
				mainTabPanel.setTitleAt(1, Language.translate("In treatment")
						+ (inTreatmentCount > 0 ? " (" + inTreatmentCount + ")" : ""));
				repaint();
			}
		};
		worker.start();
	}

	/**
	 * Restores the selection in a table based on the list of previously selected document models.
	 * 
	 * @param table
	 * @param model
	 * @param previouslySelectedObjects
	 */
	public static void restoreTableSelection(JTable table, TableSorter model,
			List<FilterInstanceTmaacObject> previouslySelectedObjects) {
		// Walks the view rows in sorted order: getSortedRows maps view index i to a model row, and
		// when that row's object matches a previously selected one by sameAs, view row i is added
		// to the selection. It only adds to the selection and never clears it.
		for (int i = 0, j = model.getSortedRows().length; i < j; i++) {
			FilterInstanceTableModel tableModel = ((FilterInstanceTableModel) model.getModel());
			// getSortedRows is called again on each pass; the row count is read once at the start,
			// so the sorter must not change size during the loop.
			int rowIndex = model.getSortedRows()[i];
			FilterInstanceTmaacObject fi = tableModel.getFilterInstanceModel(rowIndex);

			for (FilterInstanceTmaacObject f : previouslySelectedObjects) {
				if (fi.sameAs(f)) {
					// The break stops at the first match, so a row is selected once even if
					// several old objects match it.
					table.getSelectionModel().addSelectionInterval(i, i);
					break;
				}
			}
		}

	}

	/**
	 * Starts a new thread to fill the processed table.
	 */
	private void refreshProcessedDocumentsTable(final Collection<TmaacConnectionManager> mgrToRefresh) {
		// construct asks the connection manager for the sent-document log of the given managers;
		// finished removes every processed item from those managers by TMAA name and appends the
		// new ones, leaving other connections' items as they were.
		SwingWorker worker = new SwingWorker() {
			List<ProcessedFilterLogItemModel> sentFilterList;

			@Override
			public Object construct() {
				Set<TmaacConnectionManager> failedTmaa = new HashSet();
				sentFilterList = connectionManager.getSentFilterList(failedTmaa, mgrToRefresh);
				return null;
			}

			@Override
			public void finished() {
				List<String> tmaaNames = VectorUtilities.collect(mgrToRefresh,
						new Operation<TmaacConnectionManager, String>() {

							@Override
							public String perform(TmaacConnectionManager object) {
								return object.getTmaaName();
							}
						});
				// The backing list is edited directly, so fireTableDataChanged below is needed for
				// the sorter and table to see the change.
				VectorUtilities.removeIf(processedModel.processedItems, new Condition<ProcessedFilterLogItemModel>() {

					@Override
					public boolean test(ProcessedFilterLogItemModel object) {
						return tmaaNames.contains(object.getTmaaName());
					}
				});
				// The whole list returned by getSentFilterList is appended.
				processedModel.processedItems.addAll(sentFilterList);
				processedModel.fireTableDataChanged();
				repaint();
			}
		};

		worker.start();
	}

	/**
	 * Displays a dialog to add a new recipient to the list
	 */
	protected void addRecipient() {
		// The dialog gets this window as owner; recipients are applied through
		// addRecipientsInTmaac and addRecipientsInTmaa, which take the list of documents to update
		// as a parameter.
		AddRecipientDialog addRecipientDialog = new AddRecipientDialog(this);
		addRecipientDialog.setVisible(true);
	}

	/**
	 * Return the selected filters
	 * 
	 * @return the selected filter instances to update
	 */
	protected List<FilterInstanceTmaacObject> getFilterInstancesToUpdate() {
		// Returns an empty list on the treated tab; on a live tab it returns the sorter's selected
		// objects in place of the empty starting list.
		List<FilterInstanceTmaacObject> filterInstancesToUpdate = new Vector();
		if (isAssociationPendingTabSelected()) {
			filterInstancesToUpdate = associationPendingSortModel.getSelectedObjects();
		} else if (isInTreatmentTabSelected()) {
			filterInstancesToUpdate = inTreatmentSortModel.getSelectedObjects();
		}
		return filterInstancesToUpdate;
	}

	/**
	 * @see #addRecipient()
	 * @param recipientsToAdd
	 * @param filterInstancesToUpdate
	 */
	protected void addRecipientsInTmaac(String[] recipientsToAdd,
			List<FilterInstanceTmaacObject> filterInstancesToUpdate) {
		List<FilterInstanceTmaacObject> notUpdated = new ArrayList();
		for (FilterInstanceTmaacObject filterInstanceTmaacObject : filterInstancesToUpdate) {
			FilterInstance filterInstance = filterInstanceTmaacObject.getFilterInstance();
			// is a change authorized by the remote status ?
			if (filterInstance.getRemoteStatus().isChangeAuthorized()) {
				// Only documents whose remote status authorizes changes get the new recipients
				// locally; the rest are listed to the user by patient name.
				filterInstance.addRecipients(recipientsToAdd);
			} else {
				notUpdated.add(filterInstanceTmaacObject);
			}
		}
		if (!notUpdated.isEmpty()) {
			displayIncompleteUpdateDialog(notUpdated);
		}
	}

	/**
	 * Sends the recipient change for the given documents to their services, then reports failed
	 * connections and triggers a refresh.
	 */
	protected void addRecipientsInTmaa(final String[] recipientsToAdd,
			final List<FilterInstanceTmaacObject> filterInstancesToUpdate) {
		Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				Set<TmaacConnectionManager> failedTmaa = new HashSet();
				connectionManager.addRecipients(recipientsToAdd, filterInstancesToUpdate, failedTmaa);

				displayConnectionErrorDialog(failedTmaa);
				refreshDisplay();
			}

		};

		// When called on the event thread, the remote call runs on a new plain thread so the
		// window stays responsive; from any other thread it runs inline, and the caller waits for
		// it.
		if (SwingUtilities.isEventDispatchThread()) {
			new Thread(updateTask).start();
		} else {
			updateTask.run();
		}

	}

	/**
	 * Remove the selected recipient from list and refreshes the list
	 */
	protected void removeRecipient() {
		// Exits silently unless exactly one live document is selected, it has a FilterInstance,
		// and its remote status allows changes.
		List<FilterInstanceTmaacObject> filterInstances = getFilterInstancesToUpdate();
		if (filterInstances.size() != 1) {
			return;
		}
		FilterInstanceTmaacObject selectedFilterInstanceModel = filterInstances.get(0);
		FilterInstance selectedFilterInstance = selectedFilterInstanceModel.getFilterInstance();
		if (selectedFilterInstance == null) {
			return;
		}

		if (!selectedFilterInstance.getRemoteStatus().isChangeAuthorized()) {
			return;
		}
		int[] selectedRecipientsIndices = recipientsList.getSelectedIndices();
		List<String> recipientsToRemove = new Vector();
		for (int i = 0; i < selectedRecipientsIndices.length; i++) {
			String recipientToRemove = (String) recipientsListModel.getElementAt(selectedRecipientsIndices[i]);
			// Null entries and conditional entries (those starting with a question mark) are
			// skipped, so selecting only conditional recipients ends without a dialog.
			if (mayRemoveThisRecipient(recipientToRemove)) {
				recipientsToRemove.add(recipientToRemove);
			}
		}

		if (!recipientsToRemove.isEmpty()) {
			String message = Language.translate("Are you sure that you want to remove these recipients ?");

			for (String aRecipientsToRemove : recipientsToRemove) {
				message = message + "\n" + aRecipientsToRemove;
			}

			// The confirmation lists each recipient on its own line under the question; cancelling
			// changes nothing.
			if (LorratecDialog.okCancelDialog(Language.translate("Remove recipient(s)"), message, this,
					LorratecDialog.ICON_QUESTION)) {
				String[] recipientsToRemoveStringArray = VectorUtilities.toStringArray(recipientsToRemove);
				// The local instance is updated before the remote call, so the list is already
				// changed on screen if the remote update fails; the refresh that follows reloads
				// the service's state.
				removeRecipientsInTmaac(recipientsToRemoveStringArray, selectedFilterInstance);

				removeRecipientInTmaa(recipientsToRemoveStringArray, selectedFilterInstanceModel);
			}
		}

	}

	private boolean mayRemoveThisRecipient(String recipientToRemove) {
		// Rejects null and entries starting with a question mark, the marker refreshRecipientsList
		// puts on conditional recipients.
		return recipientToRemove != null && !recipientToRemove.startsWith("?");
	}

	/**
	 * Checks the remote status again before removing locally and shows the incomplete-update
	 * dialog for a single document when the change is refused.
	 */
	private void removeRecipientsInTmaac(String[] recipientsToRemove, FilterInstance selectedFilterInstance) {
		List notUpdated = new Vector();
		if (selectedFilterInstance.getRemoteStatus().isChangeAuthorized()) {
			selectedFilterInstance.removeRecipients(recipientsToRemove);
		} else {
			notUpdated.add(selectedFilterInstance);
		}
		if (!notUpdated.isEmpty()) {
			displayIncompleteUpdateDialog(notUpdated);
		}

	}

	/**
	 * Same thread rule as addRecipientsInTmaa: a new thread from the event thread, inline
	 * otherwise, then an error dialog for failed connections and a refresh.
	 */
	private void removeRecipientInTmaa(final String[] recipientsToRemove, final FilterInstanceTmaacObject filterInstanceTmaacObject) {
		Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				Set<TmaacConnectionManager> failedTmaa = new HashSet();
				connectionManager.removeRecipient(recipientsToRemove, filterInstanceTmaacObject, failedTmaa);

				displayConnectionErrorDialog(failedTmaa);
				refreshDisplay();
			}

		};

		if (SwingUtilities.isEventDispatchThread()) {
			new Thread(updateTask).start();
		} else {
			updateTask.run();
		}

	}

	/**
	 * Change the priority of all selected documents and update remote priorities
	 * 
	 * @param newPriority The new selected priority
	 */
	protected void changeSelectedDocumentsPriority(final FilterPriority newPriority) {
		// Applies the new priority locally to every selected document whose local status allows
		// changes, sends just those to the services, and lists the refused ones in a dialog.
		final List<FilterInstanceTmaacObject> selectedDocuments = getFilterInstancesToUpdate();
		List<FilterInstanceTmaacObject> notUpdated = new ArrayList();
		final List<FilterInstanceTmaacObject> toUpdate = new ArrayList();

		for (FilterInstanceTmaacObject model : selectedDocuments) {
			FilterInstance filterInstance = model.getFilterInstance();
			// is the status allowed ?
			if (filterInstance.getStatus().isChangeAuthorized()) {
				// The local priority is set before the remote call and is not rolled back on
				// failure; the refresh that follows reloads it from the service.
				filterInstance.setPriority(newPriority);
				toUpdate.add(model);
			} else {
				notUpdated.add(model);
			}
		}

		// No remote call is made when every selected document was refused.
		if (!toUpdate.isEmpty()) {
			Runnable updateTask = new Runnable() {
				@Override
				public void run() {
					Set<TmaacConnectionManager> failedTmaa = new HashSet();
					connectionManager.changePriority(toUpdate, newPriority, failedTmaa);

					// Here the refresh is triggered before the error dialog; both calls can be
					// made from a worker thread.
					refreshDisplay();
					displayConnectionErrorDialog(failedTmaa);
				}

			};

			if (SwingUtilities.isEventDispatchThread()) {
				new Thread(updateTask).start();
			} else {
				updateTask.run();
			}
		}
		if (!notUpdated.isEmpty()) {
			displayIncompleteUpdateDialog(notUpdated);
		}
	}

	/**
	 * Send all selected documents to the TM-AA service and update the live tables.
	 */
	protected void sendSelectedDocuments() {
		// When the worklist check handles the selection, by blocking it or by opening the
		// association dialog, sending stops here; the documents are then sent through the
		// association path and not marked READY here.
		if (checkWorklist()) {
			return;
		}
		List<FilterInstanceTmaacObject> inTreatment = new Vector();
		List<FilterInstanceTmaacObject> ready = new Vector();
		if (isAssociationPendingTabSelected()) {
			List<FilterInstanceTmaacObject> selectedFilterInstances = associationPendingSortModel
					.getSelectedObjects();
			for (FilterInstanceTmaacObject filterInstanceTmaacObject : selectedFilterInstances) {
				FilterInstance filterInstance = filterInstanceTmaacObject.getFilterInstance();
				// With exactly one pending document and no recipient, the add-recipient dialog is
				// shown and hasRecipient is checked again right after; with several documents,
				// those without a recipient are only logged and skipped.
				if (selectedFilterInstances.size() == 1 && !filterInstance.hasRecipient()) {
					addRecipient();
				}
				if (filterInstance.hasRecipient()) {
					// A sendable document is marked READY and its examination limit is set to the
					// number of studies associated with it so far, for example 2 when two studies
					// are associated.
					filterInstance.setRemoteStatus(FilterInstanceRemoteStatus.READY);
					filterInstance.setMaxNumberOfExaminations(filterInstance
							.getNumberOfAssociatedStudies());
					ready.add(filterInstanceTmaacObject);
				} else {
					LOGGER.info("The following filter instance could not be sent (missing recipient) - FilterInstance: "
							+ filterInstance);
				}
			}

		} else if (isInTreatmentTabSelected()) {
			List<FilterInstanceTmaacObject> selectedFilterInstances = inTreatmentSortModel.getSelectedObjects();

			// Refused documents are grouped by remote status so the user gets one dialog per
			// distinct reason, listing each document's original specific text.
			Map<FilterInstanceRemoteStatus, List<FilterInstanceTmaacObject>> noChageAuthorized = new HashMap();
			for (FilterInstanceTmaacObject filterInstanceTmaacObject : selectedFilterInstances) {
				FilterInstance filterInstance = filterInstanceTmaacObject.getFilterInstance();
				FilterInstanceRemoteStatus status = filterInstance.getRemoteStatus();
				if (status.isChangeAuthorized()) {
					filterInstance.setRemoteStatus(FilterInstanceRemoteStatus.READY);
					filterInstance.setMaxNumberOfExaminations(filterInstance
							.getNumberOfAssociatedStudies());
					ready.add(filterInstanceTmaacObject);
				} else {
					List<FilterInstanceTmaacObject> instanceTmaacObjects = noChageAuthorized.get(status);
					if (instanceTmaacObjects == null) {
						instanceTmaacObjects = new ArrayList();
						noChageAuthorized.put(status, instanceTmaacObjects);
					}
					instanceTmaacObjects.add(filterInstanceTmaacObject);
				}
			}
			// Each status contributes a dialog, for example two documents blocked by the same
			// status give one dialog with two starred lines followed by that status's error
			// message.
			for (FilterInstanceRemoteStatus filterInstanceRemoteStatus : noChageAuthorized.keySet()) {
				String statusMsg = "Cause: " + filterInstanceRemoteStatus.getErrorMessage();
				StringBuilder filters = new StringBuilder();
				for (FilterInstanceTmaacObject filterInstanceTmaacObject : noChageAuthorized
						.get(filterInstanceRemoteStatus)) {
					filters.append(" * ").append(filterInstanceTmaacObject.getFilterInstance().getOriginalSpecific())
							.append("\n");
				}
				// The ready documents are still sent below, even when dialogs reported refused
				// ones.
				LorratecDialog.dialog("",
						Language.translate("Can't send filters") + " : \n" + filters + statusMsg, Language.translate("OK"),
						null, this, LorratecDialog.ICON_ERROR);
			}

		}
		notifyChanges(inTreatment, ready);
	}

	/**
	 * Returns true when the pending-tab selection was handled through the worklist: blocked as an
	 * illegal association, or passed to the QueryWorklist dialog. Returns false when worklistLink
	 * is off, another tab is active, or no selected filter asks for a worklist check.
	 */
	private boolean checkWorklist() {

		// Applies only on the pending tab and only when the worklistLink property is true.
		if (isAssociationPendingTabSelected() && thisLorratecApplication.getBooleanProperty("worklistLink", false)) {

			boolean worklistCheck = false;

			List<FilterInstanceTmaacObject> selectedFilterInstances = associationPendingSortModel
					.getSelectedObjects();
			for (FilterInstanceTmaacObject filterInstanceTmaacObject : selectedFilterInstances) {
				Filter filter = filterInstanceTmaacObject.getFilterInstance().getFilter();
				if (filter != null && filter.isWorklistCheck()) {
					worklistCheck = true;
				}
			}

			// One selected document whose filter asks for a worklist check is enough to send the
			// whole selection through the worklist path.
			if (!worklistCheck) {
				return false;
			}

			// The consistency check runs only for multi-document selections; a single document
			// goes straight to the dialog.
			if (selectedFilterInstances.size() > 1) {
				Map patients = new HashMap();
				Map modalities = new HashMap();
				Map accessionNumbers = new HashMap();
				Map tmaas = new HashMap();

				for (FilterInstanceTmaacObject filterInstanceTmaacObject : selectedFilterInstances) {
					FilterInstance filterInstance = filterInstanceTmaacObject.getFilterInstance();

					// Documents with no associated study are left out of the counts, so they never
					// cause a block.
					if (filterInstance.getNumberOfAssociatedStudies() > 0) {
						String patientName = filterInstance.getPatientName();
						patients.put(patientName, patientName);

						String modality = filterInstance.getCachedModality();
						modalities.put(modality, modality);

						String accessionNumber = filterInstance.getAccessionNumber();
						accessionNumbers.put(accessionNumber, accessionNumber);

						tmaas.put(filterInstanceTmaacObject.getTmaaName(),
								filterInstanceTmaacObject.getTmaaName());
					}
				}

				// Each block rule can be switched off by its property; all three default to true.
				boolean associationSeveralPatientsBlock = thisLorratecApplication.getBooleanProperty(
						"association.several.patients.block", true);
				boolean associationSeveralModalitiesBlock = thisLorratecApplication.getBooleanProperty(
						"association.several.modalities.block", true);
				boolean associationSeveralAccessionNumbersBlock = thisLorratecApplication.getBooleanProperty(
						"association.several.accessionNumbers.block", true);
				// Example: two documents of one patient but with modalities CT and MR give
				// modalities.size() of 2 and block when the modalities rule is on. Several TMAAs
				// alone never block: that line is added to the message only when one of the three
				// rules blocks.
				if ((patients.size() > 1 && associationSeveralPatientsBlock)
						|| (modalities.size() > 1 && associationSeveralModalitiesBlock)
						|| (accessionNumbers.size() > 1 && associationSeveralAccessionNumbersBlock)) {

					String warningMessage = "";
					if (patients.size() > 1 && associationSeveralPatientsBlock) {
						warningMessage = warningMessage
								+ Language.translate("There are several patients in your selection.")
								+ "\n";
					}
					if (modalities.size() > 1 && associationSeveralModalitiesBlock) {
						warningMessage = warningMessage
								+ Language.translate("There are several modalities in your selection.")
								+ "\n";
					}
					if (accessionNumbers.size() > 1 && associationSeveralAccessionNumbersBlock) {
						warningMessage = warningMessage
								+ Language.translate("There are several studies in your selection.")
								+ "\n";
					}
					if (tmaas.size() > 1) {
						warningMessage = warningMessage
								+ Language.translate("There are several TM-Auto Acquisition in your selection.")
								+ "\n";
					}

					LorratecDialog.okDialog(Language.translate("Illegal association"), warningMessage, this,
							LorratecDialog.ICON_ERROR);
					// Returning true here makes sendSelectedDocuments stop, so nothing is sent
					// after an illegal association.
					return true;
				}
			}

			// The selected documents are grouped by network endpoint before the dialog opens; a
			// completed association clears the pending selection.
			if (!selectedFilterInstances.isEmpty()) {
				Map<NetworkEndpoint, List<FilterInstanceTmaacObject>> networkEndpointsAndMappings = getNetworkEndpointsAndMappings(selectedFilterInstances);

				QueryWorklist dialog = new QueryWorklist(this, this, networkEndpointsAndMappings, null, false);
				dialog.setVisible(true);
				if (dialog.isAssociationDone()) {
					associationPendingTable.clearSelection();
				}
			} else {
				// With nothing selected, only a connection-status refresh runs, and true is still
				// returned.
				refreshConnectionStatus();
			}
			return true;
		}
		return false;
	}

	/**
	 * Groups the selected documents by the FilterInterface of their TMAA connection, one
	 * NetworkEndpoint per distinct interface found by equals. Example: documents from connections
	 * A, A and B, whose interfaces differ, give two endpoints holding 2 and 1 documents.
	 */
	Map<NetworkEndpoint, List<FilterInstanceTmaacObject>> getNetworkEndpointsAndMappings(
			List<FilterInstanceTmaacObject> selectedFilterInstances) {
		Map<NetworkEndpoint, List<FilterInstanceTmaacObject>> networkEndpointsAndMappings = new HashMap();
		selectedFilterInstances.forEach(selectedFilterInstance -> {
			TmaacConnectionManager mgr = connectionManager.getConnectionManager(selectedFilterInstance
					.getTmaaName());
			// Documents whose connection fails verifyConnection or has no FilterInterface are left
			// out of the map, so the dialog does not receive them.
			if (mgr.verifyConnection()) {
				FilterInterface filterInterface = mgr.getFilterInterface();
				List<FilterInstanceTmaacObject> subSelectedFilterInstances = null;
				if (filterInterface != null) {
					// Existing endpoints are searched by comparing their interfaces, which is a
					// linear scan over the endpoints found so far.
					for (Map.Entry<NetworkEndpoint, List<FilterInstanceTmaacObject>> entry : networkEndpointsAndMappings
							.entrySet()) {
						NetworkEndpoint networkEndpoint = entry.getKey();
						if (networkEndpoint.getFilterInterface().equals(filterInterface)) {
							subSelectedFilterInstances = entry.getValue();
							break;
						}
					}
					// The first document for an interface creates its endpoint and list; later
					// ones are appended to that list.
					if (subSelectedFilterInstances == null) {
						subSelectedFilterInstances = new ArrayList();
						NetworkEndpoint networkEndpoint = new NetworkEndpoint(filterInterface);
						networkEndpointsAndMappings.put(networkEndpoint, subSelectedFilterInstances);
					}
					subSelectedFilterInstances.add(selectedFilterInstance);
				}
			}
		});
		return networkEndpointsAndMappings;
	}

	/**
	 * Index 0 is the pending tab because it is added first in buildCentralPanel.
	 */
	protected boolean isAssociationPendingTabSelected() {
		return mainTabPanel.getSelectedIndex() == 0;
	}

	protected boolean isInTreatmentTabSelected() {
		return mainTabPanel.getSelectedIndex() == 1;
	}

	protected boolean isTreatedTabSelected() {
		return mainTabPanel.getSelectedIndex() == 2;
	}

	/**
	 * Limits the received filters to filters which names contain the string in the search present-in-filename area.
	 * 
	 * @param filterInstances
	 */
	private void limitFilters(List<FilterInstanceTmaacObject> filterInstances) {
		// if list is null there is nothing to do
		if (filterInstances == null) {
			return;
		}

		// The limit is trimmed and upper-cased, and each name is upper-cased as well, so matching
		// is a case-insensitive substring test: limit ct keeps a document named CHEST CT.
		String limit = filterLimitationTestField.getText().trim().toUpperCase();
		// if limit is the empty string there is nothing to do
		if (limit.equals("")) {
			return;
		}

		// Walking backwards keeps the indexes still to be visited valid as elements are removed.
		for (int i = filterInstances.size() - 1; i >= 0; i--) {
			String name = filterInstances.get(i).getFilterInstance().getSpecific();
			if (!name.toUpperCase().contains(limit)) {
				filterInstances.remove(i);
			}
		}
	}

	/**
	 * Update (other attributes) the list of filters received.
	 * 
	 * @param updatedFilterInstances The list of updated filter instances (in some cases could be an empty list)
	 */
	@Override
	public void updateFilterInstances(final List<FilterInstanceTmaacObject> updatedFilterInstances) {
		// A null or empty list is ignored, without any remote call or repaint.
		if (updatedFilterInstances == null || updatedFilterInstances.isEmpty()) {
			return;
		}
		// Calls from other threads re-post themselves to the event thread, so the update and any
		// error dialog always happen there.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateFilterInstances(updatedFilterInstances);
				}
			});
		} else {
			// The remote update runs on the event thread itself, so the window waits for it.
			Set<TmaacConnectionManager> failedTmaa = new HashSet();
			connectionManager.updateFilterInstances(updatedFilterInstances, failedTmaa);
			displayConnectionErrorDialog(failedTmaa);

			this.repaint();
		}
	}

	/**
	 * Requires remote change and refresh.
	 * 
	 * @param worklistObject
	 * @param filterInstancesToUpdate
	 * @param message
	 */
	@Override
	@Deprecated
	public void associateWkAndFilter(WkObject worklistObject, List<FilterInstanceTmaacObject> filterInstancesToUpdate, String message) {
		// Deprecated variant: each document gets the worklist object locally and then an
		// association request on its connection; a null list is ignored.
		if (filterInstancesToUpdate == null) {
			return;
		}

		for (FilterInstanceTmaacObject model : filterInstancesToUpdate) {

			model.getFilterInstance().setWkObject(worklistObject);
			associateWorklists(worklistObject, model, message);

		}
	}

	@Override
	public void associateWkSerializeAndFilter(WkObjectSerialize worklistObject,
			List<FilterInstanceTmaacObject> filterInstancesToUpdate, String message) {
		if (filterInstancesToUpdate == null) {
			return;
		}

		// Same as the deprecated variant but with a WkObjectSerialize, which is passed on as the
		// WkObject stored on the document and sent.
		for (FilterInstanceTmaacObject model : filterInstancesToUpdate) {
			model.getFilterInstance().setWkObject(worklistObject);
			associateWorklists(worklistObject, model, message);
		}
	}

	/**
	 * Sends one worklist association for one document to its TMAA, with one retry after 2000 ms,
	 * and always ends by scheduling refreshDisplay on the event thread. A connection that fails
	 * verifyConnection or has no FilterInterface makes it return without any message.
	 */
	private void associateWorklists(final WkObject worklistObject,
			final FilterInstanceTmaacObject filterInstanceToUpdate, final String message) {
		TmaacConnectionManager manager = connectionManager.getConnectionManager(filterInstanceToUpdate
				.getTmaaName());
		if (!manager.verifyConnection()) {
			return;
		}
		final FilterInterface filterInterface = manager.getFilterInterface();

		if (filterInterface != null) {
			Runnable updateTask = new Runnable() {
				@Override
				public void run() {
					// Because the inner method turns any failure of execute into a
					// RemoteException, the retry covers every execute failure, while failures
					// before execute escape it.
					try {
						associateWorklistsInternal(worklistObject, filterInstanceToUpdate, message,
								filterInterface);
					} catch (RemoteException excep) {
						LOGGER.error(
								"Error associating WorklistObject [" + worklistObject
										+ "] with FilterInstance [" + filterInstanceToUpdate + "] (first try)",
								excep);

						// one retry after a short pause
						try {
							// The retry catches any exception, including an interrupt during the
							// pause, and reports the connection in the error dialog.
							Thread.sleep(2000);
							associateWorklistsInternal(worklistObject, filterInstanceToUpdate, message,
									filterInterface);
						} catch (Exception exception) {
							LOGGER.error("Error associating WorklistObject [" + worklistObject
									+ "] with FilterInstance [" + filterInstanceToUpdate + "]", exception);
							displayConnectionErrorDialog(manager);
						}
					} finally {
						// The refresh is posted to the event thread in every outcome, success or
						// failure.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								refreshDisplay();
							}
						});
					}
				}

				private void associateWorklistsInternal(final WkObject worklistObject,
						FilterInstanceTmaacObject filterInstanceToUpdate, final String message,
						FilterInterface filterInterface) throws RemoteException {
					LOGGER.info("Adding message [" + message + "] to worklist [" + worklistObject + "]");
					// The message is stored on the worklist object through setFileName before that
					// object is wrapped for sending.
					worklistObject.setFileName(message);

					// The message carries a WkObjectSerialize built from the worklist object
					// together with the document's FilterInstance.
					AssociateWorklistMessage mes = new AssociateWorklistMessage(
							new WkObjectSerialize(worklistObject), filterInstanceToUpdate.getFilterInstance());
					// Failures of the execute call are logged here and rethrown, so they reach the
					// retry in the caller.
					try {
						filterInterface.execute(mes);
					} catch (Exception e) {
						LOGGER.error("Communication error to perform worklist association: ", e);
						throw new RemoteException("Worklist association failed", e);
					}

				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				new Thread(updateTask).start();
			} else {
				updateTask.run();
			}

		}

	}

	/**
	 * Deletes all selected documents - a confirmation message is displayed before.
	 */
	protected void deleteSelectedDocuments() {

		// On the pending tab every selected document is marked CANCEL and removed on its service
		// as an in-treatment entry.
		if (isAssociationPendingTabSelected()) {
			List<FilterInstanceTmaacObject> selectedFilters = associationPendingSortModel.getSelectedObjects();
			for (FilterInstanceTmaacObject filterInstanceTmaacObject : selectedFilters) {
				filterInstanceTmaacObject.getFilterInstance().setStatus(FilterInstanceStatus.CANCEL);
				notifyInTreatmentRemoved(filterInstanceTmaacObject);
			}
		} else if (isInTreatmentTabSelected()) {
			boolean hasDisallowedDeletes = false;
			List<FilterInstanceTmaacObject> selectedFilters = inTreatmentSortModel.getSelectedObjects();
			for (FilterInstanceTmaacObject filterInstanceTmaacObject : selectedFilters) {
				FilterInstanceRemoteStatus status = filterInstanceTmaacObject.getFilterInstance()
						.getRemoteStatus();
				// On the in-treatment tab the remote status selects the removal: TREATMENT uses
				// the in-treatment removal, ERROR, READY and PERMANENT_ERROR use the ready
				// removal, SENDING is refused, and any other status leaves the document untouched.
				if (status.equals(FilterInstanceRemoteStatus.TREATMENT)) {
					filterInstanceTmaacObject.getFilterInstance().setStatus(FilterInstanceStatus.CANCEL);
					notifyInTreatmentRemoved(filterInstanceTmaacObject);
				} else if (status.equals(FilterInstanceRemoteStatus.ERROR)
						|| status.equals(FilterInstanceRemoteStatus.READY)
						|| status.equals(FilterInstanceRemoteStatus.PERMANENT_ERROR)) {
					filterInstanceTmaacObject.getFilterInstance().setStatus(FilterInstanceStatus.CANCEL);
					notifyReadyRemoved(filterInstanceTmaacObject);
				} else if (status.equals(FilterInstanceRemoteStatus.SENDING)) {
					// SENDING documents are neither marked nor removed; one error dialog covers
					// all of them after the loop.
					hasDisallowedDeletes = true;
				}
			}
			// The dialog appears once, after every other selected document has been handled.
			if (hasDisallowedDeletes) {
				LorratecDialog
						.okDialog(
								Language.translate("Error"),
								Language.translate("Some or all of the selected documents are in the 'SENDING' state and thus cannot be deleted anymore."),
								this, LorratecDialog.ICON_ERROR);
			}
		}

	}

	/**
	 * Removes a ready document on its service by passing it as the second argument of
	 * removeFilter. Unlike notifyInTreatmentRemoved, the remote call runs on the calling thread,
	 * which is the event thread when it comes from the Delete button.
	 */
	private void notifyReadyRemoved(FilterInstanceTmaacObject filterInstanceTmaacObject) {
		TmaacConnectionManager manager = connectionManager.getConnectionManager(filterInstanceTmaacObject
				.getTmaaName());
		if (!manager.verifyConnection()) {
			return;
		}
		FilterInterface filterInterface = manager.getFilterInterface();
		if (filterInterface != null) {
			try {
				// Success or failure, the finally block triggers a refresh so the tables show the
				// service's state.
				filterInterface.removeFilter(null, filterInstanceTmaacObject.getFilterInstance());
			} catch (Exception exception) {
				LOGGER.error("Problem while notifying ready removed", exception);
				displayConnectionErrorDialog(manager);
			} finally {
				refreshDisplay();
			}
		}
	}

	/**
	 * Removes an in-treatment document by passing it as the first argument of removeFilter, using
	 * the same thread rule as the other remote updates; a failed connection check returns without
	 * a message.
	 */
	private void notifyInTreatmentRemoved(final FilterInstanceTmaacObject filterInstanceTmaacObject) {
		TmaacConnectionManager manager = connectionManager.getConnectionManager(filterInstanceTmaacObject
				.getTmaaName());
		if (!manager.verifyConnection()) {
			return;
		}
		final FilterInterface filterInterface = manager.getFilterInterface();
		if (filterInterface != null) {
			Runnable updateTask = new Runnable() {
				@Override
				public void run() {
					try {
						// Any exception is logged and reported for this connection; the refresh
						// runs either way.
						filterInterface.removeFilter(filterInstanceTmaacObject.getFilterInstance(), null);
					} catch (Exception exception) {
						LOGGER.error("Problem while notifying in treatment removed", exception);
						displayConnectionErrorDialog(manager);
					} finally {
						refreshDisplay();
					}
				}

			};

			if (SwingUtilities.isEventDispatchThread()) {
				new Thread(updateTask).start();
			} else {
				updateTask.run();
			}

		}
	}

	/**
	 * Displays a message to indicate that the TM-AA service rejected the changes to some filters.
	 * 
	 * @param notUpdatedFilterInstances The filters that were not changed on the TM-AA service
	 */
	private void displayIncompleteUpdateDialog(List<FilterInstanceTmaacObject> notUpdatedFilterInstances) {
		// Lists each refused document by patient name, one per line after the heading.
		String text = Language.translate("The following documents could not be updated") + ":";
		for (FilterInstanceTmaacObject notUpdatedFilterInstance : notUpdatedFilterInstances) {
			text = text + "\n" + notUpdatedFilterInstance.getFilterInstance().getPatientName();
		}

		LorratecDialog.dialog(Language.translate("Incomplete update"), text, Language.translate("OK"), null, this,
				LorratecDialog.ICON_WARNING);
	}

	/**
	 * Display a dialog asking the user to select a document.
	 */
	protected void displayNoSelectionDialog() {
		LorratecDialog.dialog(Language.translate("No document selected yet"),
				Language.translate("You need to select a document before using this option"),
				Language.translate("OK"), null, this, LorratecDialog.ICON_ERROR);
	}

	/**
	 * Display a dialog indicating that the remote service didn't responded.
	 * 
	 * @param connectionMgr The connection that failed
	 */
	protected void displayConnectionErrorDialog(TmaacConnectionManager connectionMgr) {
		Set<TmaacConnectionManager> failedTmaa = new HashSet();
		failedTmaa.add(connectionMgr);
		displayConnectionErrorDialog(failedTmaa);
	}

	/**
	 * Display a dialog indicating that the remote service didn't responded.
	 * 
	 * @param failedTmaa The connections that failed
	 */
	protected void displayConnectionErrorDialog(final Set<TmaacConnectionManager> failedTmaa) {
		// An empty set means every connection succeeded, so nothing is shown; this lets worker
		// code call it after each remote operation.
		if (failedTmaa.isEmpty()) {
			return;
		}
		// Calls from worker threads are re-posted to the event thread, so the modal dialog is
		// always opened there.
		if(!SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					displayConnectionErrorDialog(failedTmaa);
				}
			});
			return;
		}
		
		LorratecDialog
				.okDialog(
						Language.translate("Impossible to connect with TM-AutoAcquisition")
								+ "\n"
								+ Language.translate("Try Again later")
								+ "\n"
								+ Language
										.translate("The Network could be down"),
						Language.translateMessage(
								"Impossible to connect TM-AutoAcquisition: {0}",
								computeTmaasDescription(new ArrayList(
										failedTmaa))), this,
						LorratecDialog.ICON_ERROR);
	}

	/**
	 * Displays a dialog asking the user to select only one document.
	 */
	protected void displaySelectOnlyOneDialog() {
		LorratecDialog.dialog(Language.translate("Error"),
				Language.translate("Please select only one document to use this option") + "\n"
						+ Language.translate("You need to select only one document before using this option"),
				Language.translate("OK"), null, this, LorratecDialog.ICON_ERROR);
	}

	/**
	 * This will notify the TM-AA service of the changes made in the different filter lists. It will also receive the
	 * successful and unsuccessful modifications.
	 * 
	 * @param inTreatment In treatment filter list
	 * @param ready Ready filter list
	 */
	private void notifyChanges(final List<FilterInstanceTmaacObject> inTreatment,
			final List<FilterInstanceTmaacObject> ready) {
		// Sends the in-treatment and ready lists to the connection manager, then reports failed
		// connections and triggers a refresh, using the same thread rule as the other remote
		// updates.
		Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				Set<TmaacConnectionManager> failedTmaa = new HashSet();
				connectionManager.notifyChanges(inTreatment, ready, failedTmaa);
				displayConnectionErrorDialog(failedTmaa);
				refreshDisplay();
			}

		};

		if (SwingUtilities.isEventDispatchThread()) {
			new Thread(updateTask).start();
		} else {
			updateTask.run();
		}

	}

	@Override
	public WkObject getWkFromFilter(FilterInstance[] filterInstances) {
		// Only the first instance is read, so the array must hold at least one element; later
		// elements do not affect the result.
		FilterInstance fi = filterInstances[0];

		WkObject wko = new WkObject();
		wko.setPatientName(fi.getPatientName());
		wko.setPersonIdentifiers(fi.getPersonIdentifiers());
		wko.setPatientBirthdate(fi.getCachedDicomPatientDOB());
		wko.setPatientSex(fi.getPatientSex());
		wko.setAccessionNumber(fi.getAccessionNumber());
		wko.setStudyDateAndTime(fi.getCachedDicomStudyDate());
		wko.setModality(fi.getCachedModality());
		Vector<String> result = new Vector();
		// The cached referring physician text is split on the filter's separator; StringTokenizer
		// drops empty tokens, so with separator ; the text X;;Y gives the two names X and Y.
		StringTokenizer st = new StringTokenizer(fi.getCachedReferringPhysician(), fi.getFilter()
				.getReferringPhysicianSeparator());

		while (st.hasMoreElements()) {
			result.add(st.nextToken());
		}

		wko.setReferringPhysicians(result);

		return wko;
	}

	/**
	 * @return The value of the property deletePermission
	 */
	private boolean isDeleteAllowed() {
		// Defaults to true, so deletion is allowed unless the deletePermission property is set to
		// false.
		return thisLorratecApplication.getBooleanProperty("deletePermission", true);
	}

	@Override
	public void associateWkAndFilter(List<WkObject> worklistObjectList,
			List<FilterInstanceTmaacObject> filterInstancesToUpdate, String message) {
	}

}
