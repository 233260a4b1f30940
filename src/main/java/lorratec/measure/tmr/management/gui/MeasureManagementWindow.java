/*
 * Builds the measures management frame: a header with a title banner, export, copy and drag icons,
 * a save button and patient details, above a sortable and filtered table whose model, filter and
 * column widths all come from the controller. Mouse and keyboard handlers on the table find the
 * row's MeasureModel through the MEASURE column, then open, highlight, toggle, copy or offer
 * actions on it in a context menu. The copy icon, its shortcut and the drag icon share
 * doCopyTable, which picks TSV or multiline text from an application property.
 * adaptContentVisibility swaps the table and icons for a message when no measure counts as shown,
 * and the close handler offers saving before it hides the frame or disposes the manager.
 */
package lorratec.measure.tmr.management.gui;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.MeasureType;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.slf4j.Logger;

import lorratec.awt.AbstractFrame;
import lorratec.awt.GBC;
import lorratec.awt.ImageIconManager;
import lorratec.awt.ProgressGlassPane;
import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.measure.tmr.management.actions.CopyAnnotationUriAction;
import lorratec.measure.tmr.management.actions.CopyMeasureAction;
import lorratec.measure.tmr.management.actions.DeleteMeasureAction;
import lorratec.measure.tmr.management.actions.OpenSliceOfMeasureAction;
import lorratec.measure.tmr.management.actions.SaveMeasuresAction;
import lorratec.measure.tmr.management.actions.ShowAnnotationNearbyGraphNquadsWindowAction;
import lorratec.measure.tmr.management.actions.ShowAnnotationXmlAction;
import lorratec.measure.tmr.management.controller.MeasureManagementController;
import lorratec.measure.tmr.management.controller.SearchTdbClient;
import lorratec.measure.tmr.management.model.ColumnModel;
import lorratec.measure.tmr.management.model.ColumnsEnum;
import lorratec.measure.tmr.management.model.MeasureManagementModel;
import lorratec.measure.tmr.management.model.MeasureModel;
import lorratec.util.DateUtilities;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * The Class MeasureManagementWindow.
 */
public class MeasureManagementWindow extends JFrame {

	// =========================================================================================
	// Static Fields
	// =========================================================================================

	/** the logger */
	private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

	/** serial version uid. */
	private static final long serialVersionUID = -7906624071880820037L;

	/** The title of the window. */
	private static final String WINDOW_TITLE = Language.translate("Measures Management");

	/** the save button. */
	private JButton saveButton;

	/** the export label. */
	private JLabel exportButton;

	/** the copy label. */
	private JLabel copyIconLabel;

	/** the drag label. */
	private JLabel dragIconLabel;

	/** the search TDB label. */
	private JLabel searchTdbIconLabel;

	/** the patient whose measure belongs. */
	private JLabel patientInfos;

	/** the acquisition date. */
	private JLabel aquisitionDate;

	/** The index of the opened series. */
	private JLabel examIndex;

	/** The description of the opened series. */
	private JLabel serieDesc;

	/** optionnal message displayed when no measure. */
	private JLabel noVisibleMeasureMessage;

	/** message displayed when retrieving measures failed. */
	private JLabel retrieveMeasureFailedLabel;

	/** The measure table. */
	private MeasureManagementTable measureTable;

	/** The progress glass pane. */
	private ProgressGlassPane progressGlassPane;

	/** The controller. */
	private MeasureManagementController controller;

	/** Boolean to know if retrieving measures failed */
	private boolean retrieveMeasureFailed;

	/** The small hand icon name. */
	private static final String HAND_SMALL_IMG = "hand_16.png";

	/** The big hand icon name. */
	static final String HAND_BIG_IMG = "hand_32.png";
	/** The small db icon name. */
	private static final String DB_SMALL_IMG = "document-server_16.png";

	/** The big db icon name. */
	static final String DB_BIG_IMG = "document-server_32.png";

	/**
	 * Property key read by doCopyTable; its value is compared with the TSV constant, and the
	 * multiline constant is the default used when the property is unset.
	 */
	private static String MEASURE_EXPORT_CLIPBOARD_FORMAT = "measures.export.clipboard.format";
	private static String MEASURE_EXPORT_CLIPBOARD_FORMAT_MULTILINE = "multiline";
	private static String MEASURE_EXPORT_CLIPBOARD_FORMAT_TSV = "tsv";

	/**
	 * Instantiates a new measure management window.
	 *
	 * @param controller the controller
	 */
	public MeasureManagementWindow(final MeasureManagementController controller) {

		// The title is translated once, when the class loads, not each time a window is built.
		super(WINDOW_TITLE);
		this.controller = controller;

		// buildGUI reads the table model, filter and columns through the controller, so the field
		// must be set before this call.
		buildGUI();
		// The close button does nothing by itself; CloseWindowAdapter decides whether to save,
		// hide or dispose, so closing can never skip the unsaved-measures check.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new CloseWindowAdapter());
	}

	/**
	 * Builds the result detail view.
	 */
	private void buildGUI() {

		// preferred size
		setPreferredSize(new Dimension(700, 600));

		// bounds
		setBounds(20, 70, getPreferredSize().width, getPreferredSize().height);
		// Bounds stored in preferences replace the 20,70 default set just above; dispose writes
		// them back under the same class and application name.
		AbstractFrame.restoreBoundsFromPreferences(this, getClass(), thisLorratecApplication.getProperties("lorratecName"));

		// get main pane
		final Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		setIconImage(ImageIconManager.getInstance().retrieveImage("trayicon.png"));

		// The glass pane starts visible with no progress model; displayProgress later changes its
		// message and visibility.
		progressGlassPane = new ProgressGlassPane(this, true);
		progressGlassPane.setVisible(true);
		progressGlassPane.setProgressModel(null);
		setGlassPane(progressGlassPane);

		final JPanel headerPanel = new JPanel();
		headerPanel.setLayout(new GridBagLayout());

		// Bold 18-point font derived from a default button's font, used for the save button below.
		final Font buttonFont = new JButton().getFont().deriveFont(18F).deriveFont(Font.BOLD);

		final JPanel titlePanel = new JPanel();
		titlePanel.setLayout(new GridBagLayout());
		titlePanel.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
		// The banner takes cell 0,0 of the header and stretches horizontally with weight 1.
		GBC gbc = new GBC(0, 0).setWeight(1, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(10).setFill(GBC.HORIZONTAL);

		headerPanel.add(titlePanel, gbc);

		final JLabel title = new JLabel(Language.translate("Measures"), ImageIconManager.getInstance().retrieveDefaultIcon("measure-mgt_32.png"),
				JLabel.LEFT);
		title.setHorizontalAlignment(SwingConstants.LEFT);
		title.setFont(title.getFont().deriveFont(20F).deriveFont(Font.BOLD));
		title.setOpaque(true);
		title.setIconTextGap(15);
		title.setBackground(UIManager.getColor("Lorratec.dialog.title.banner.background"));
		title.setForeground(UIManager.getColor("Lorratec.dialog.title.banner.foreground"));
		title.setBorder(new EmptyBorder(5, 5, 5, 5));
		// With weight 1 the title takes all spare width in the banner, pushing the icons in
		// columns 1 to 4 to its right edge.
		gbc = new GBC(0, 0).setWeight(1, 0).setAnchor(GridBagConstraints.LINE_START).setFill(GBC.HORIZONTAL);
		titlePanel.add(title, gbc);

		// export icon
		exportButton = new JLabel(ImageIconManager.getInstance().retrieveDefaultIcon("msr_export.png"));
		exportButton.setToolTipText(Language.translate("Export all displayed measures as xml to a selected file or to an external application according to your configuration"));
		// Export fires on mouse press rather than on a full click.
		exportButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent me) {

				controller.export();
			}
		});
		// export permission from preferences
		if (MeasureManager.getInstance().canExportMeasures()) {
			gbc = new GBC(1, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(5);
			titlePanel.add(exportButton, gbc);
		}

		copyIconLabel = new JLabel(ImageIconManager.getInstance().retrieveDefaultIcon("copy_16.png"));
		copyIconLabel.setToolTipText(Language.translate("Copy all displayed measures data in clipboard"));
		copyIconLabel.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent me) {
				copyMeasuresToClipboard();
			}
		});
		// Ctrl+Shift+Alt+U runs the same copy as clicking the icon; the WHEN_IN_FOCUSED_WINDOW map
		// makes it work anywhere in the frame, not only when the label has focus.
		String copyActionKey = "copy-measures";
		InputMap copyIconInputMap = copyIconLabel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_U, KeyEvent.CTRL_MASK | KeyEvent.SHIFT_MASK | KeyEvent.ALT_MASK);
		copyIconInputMap.put(keyStroke, copyActionKey);
		copyIconLabel.getActionMap().put(copyActionKey, new lorratec.awt.actions.Action() {

			@Override
			public void actionPerformed(ActionEvent e) {
				copyMeasuresToClipboard();
			}
		});

		gbc = new GBC(2, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(5);
		titlePanel.add(copyIconLabel, gbc);

		// drag handler
		ImageIcon dragIcon = ImageIconManager.getInstance().retrieveDefaultIcon(HAND_SMALL_IMG);
		dragIconLabel = new JLabel(dragIcon);
		dragIconLabel.setToolTipText(Language.translate("Drag to an external application to export measures of table"));
		// The handler is read back from the component in mousePressed and filled with fresh data
		// before each drag.
		dragIconLabel.setTransferHandler(new MeasuresTransferHandler("text"));
		MouseListener listener = new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent me) {
				JComponent comp = (JComponent) me.getSource();
				final MeasuresTransferHandler handler = (MeasuresTransferHandler) comp.getTransferHandler();
				// set serialize data and export to handler
				handler.setData(doCopyTable());
				handler.exportAsDrag(comp, me, TransferHandler.MOVE);
			}
		};
		dragIconLabel.addMouseListener(listener);

		gbc = new GBC(3, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(5);
		titlePanel.add(dragIconLabel, gbc);

		// search TDB icon (if developer mode)
		if (thisLorratecApplication.isDevModeEnabled()) {
			searchTdbIconLabel = new JLabel(ImageIconManager.getInstance().retrieveDefaultIcon(DB_SMALL_IMG));
			searchTdbIconLabel.setToolTipText(SearchTdbWindow.WINDOW_TITLE);
			searchTdbIconLabel.addMouseListener(new MouseAdapter() {

				@Override
				public void mousePressed(final MouseEvent e) {
					displaySearchTdbWindow();
				}
			});

			gbc = new GBC(4, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(5);
			titlePanel.add(searchTdbIconLabel, gbc);
		}

		gbc = new GBC(0, 0).setWeight(1, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(5).setFill(GBC.HORIZONTAL);
		// A grid width of 2 lets the banner span both header columns above the patient details at
		// 0,1 and the button panel at 1,1.
		gbc.gridwidth = 2;
		headerPanel.add(titlePanel, gbc);

		// Save button
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		buttonPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		buttonPanel.setAlignmentY(Component.TOP_ALIGNMENT);

		final Action saveMeasureAction = new SaveMeasuresAction(controller);
		saveButton = new JButton(saveMeasureAction.getToolbarButtonName(), saveMeasureAction.getIcon());
		saveButton.setAction(saveMeasureAction);
		saveButton.setFont(buttonFont);
		saveButton.setToolTipText(saveMeasureAction.getTooltip());
		// The save button is shown only with saveMeasuresPermission set and autoSaveMeasures not
		// equal to "always" in any letter case; for example "Always" hides it, while the default
		// "askIfOpened" shows it.
		if (thisLorratecApplication.getBooleanProperty("saveMeasuresPermission", false)) {
			String autoSaveMeasures = thisLorratecApplication.getProperties("autoSaveMeasures", "askIfOpened");
			if (!"always".equals(autoSaveMeasures.toLowerCase())) {
				buttonPanel.add(saveButton);
			}
		}
		gbc = new GBC(1, 1).setWeight(1, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(5).setFill(GBC.HORIZONTAL);
		headerPanel.add(buttonPanel, gbc);

		// Patient infos
		final JPanel infos = new JPanel();
		infos.setLayout(new BoxLayout(infos, BoxLayout.PAGE_AXIS));
		infos.setAlignmentX(Component.LEFT_ALIGNMENT);
		infos.setBorder(new EmptyBorder(10, 0, 0, 0));

		// The four detail labels start empty; updatePatientInfo fills them from the model's
		// patient info.
		patientInfos = new JLabel();
		patientInfos.setFont(patientInfos.getFont().deriveFont(16F).deriveFont(Font.BOLD));
		infos.add(patientInfos);

		aquisitionDate = new JLabel();
		aquisitionDate.setFont(aquisitionDate.getFont().deriveFont(14F).deriveFont(Font.BOLD));
		infos.add(aquisitionDate);

		examIndex = new JLabel();
		examIndex.setFont(examIndex.getFont().deriveFont(14F).deriveFont(Font.BOLD));
		infos.add(examIndex);

		serieDesc = new JLabel();
		serieDesc.setFont(serieDesc.getFont().deriveFont(14F).deriveFont(Font.BOLD));
		infos.add(serieDesc);

		gbc = new GBC(0, 1).setWeight(1, 0).setAnchor(GridBagConstraints.LINE_START).setInsets(5).setFill(GBC.HORIZONTAL);
		headerPanel.add(infos, gbc);

		contentPane.add(headerPanel, BorderLayout.NORTH);

		// Measures info
		noVisibleMeasureMessage = new JLabel(Language.translate("No measure visible by the current user for this study"));
		noVisibleMeasureMessage.setHorizontalAlignment(SwingConstants.CENTER);
		noVisibleMeasureMessage.setFont(noVisibleMeasureMessage.getFont().deriveFont(16F));
		noVisibleMeasureMessage.setBorder(BorderFactory.createEmptyBorder(30, 10, 10, 10));
		noVisibleMeasureMessage.setVisible(false);

		retrieveMeasureFailedLabel = new JLabel(Language.translate("Unable to retrieve measures due to technical problem"));
		retrieveMeasureFailedLabel.setHorizontalAlignment(SwingConstants.CENTER);
		retrieveMeasureFailedLabel.setFont(noVisibleMeasureMessage.getFont().deriveFont(16F));
		retrieveMeasureFailedLabel.setBorder(BorderFactory.createEmptyBorder(30, 10, 10, 10));
		retrieveMeasureFailedLabel.setForeground(Color.RED);
		retrieveMeasureFailedLabel.setVisible(false);

		// measure Table
		measureTable = new MeasureManagementTable(controller.getTableModel());

		// create and set the renderer and editor for the cells
		measureTable.setDefaultRenderer(String.class, new MeasureManagementTableCellRenderer(measureTable));

		// Must run after the table exists, because it sets widths on the table's column model.
		setColumnWith();

		// sort
		final TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(controller.getTableModel());
		// Rows rejected by the controller's filter are left out of getRowCount and getValueAt, so
		// copy and drag export only the displayed rows.
		sorter.setRowFilter(controller.getTableFilter());
		measureTable.setRowSorter(sorter);

		// sort default
		measureTable.getRowSorter().toggleSortOrder(controller.getModel().getDefaultSortedColumnIndex());

		// remove mouse click listeners on header
		for (MouseListener listener1 : measureTable.getTableHeader().getMouseListeners()) {
			measureTable.getTableHeader().removeMouseListener(listener1);
		}

		// header
		final JTableHeader header = measureTable.getTableHeader();

		final JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(header, BorderLayout.NORTH);
		final JPanel messagePanel = new JPanel(new BorderLayout());
		messagePanel.add(noVisibleMeasureMessage, BorderLayout.NORTH);
		messagePanel.add(retrieveMeasureFailedLabel, BorderLayout.SOUTH);
		panel.add(messagePanel, BorderLayout.NORTH);
		final JScrollPane scrollPane = new JScrollPane(measureTable);

		// mouse listener
		measureTable.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent e) {
				// Right-click selects the row under the pointer first, so the release handler and
				// the popup actions work on that row.
				if (SwingUtilities.isRightMouseButton(e)) {
					// position selection
					Point p = e.getPoint();

					int rowNumber = measureTable.rowAtPoint(p);
					ListSelectionModel model = measureTable.getSelectionModel();
					model.setSelectionInterval(rowNumber, rowNumber);
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				// getSelectedRow is a view index and getValueAt takes view coordinates, so only
				// the column has to be converted, from model to view.
				final JTable target = (JTable) e.getSource();
				final int row = target.getSelectedRow();

				if (row >= 0) {
					final MeasureModel measure = (MeasureModel) target.getValueAt(row, target.convertColumnIndexToView(controller.getModel().getIndexOfColumn(ColumnsEnum.MEASURE)));
					if (measure != null) {
						// The popup is built only when the platform reports the release as the
						// popup trigger, and consume stops other listeners from handling it.
						if (e.isPopupTrigger()) {
							buildPopupMenu(e, measure);
							e.consume();
						}
					}
				}
			}

			/**
			 * Opens the measure on double click, otherwise toggles its visibility or highlights it.
			 */
			@Override
			public void mouseClicked(final MouseEvent e) {

				final JTable target = (JTable) e.getSource();
				final int row = target.getSelectedRow();

				if (row >= 0) {

					final MeasureModel measure = (MeasureModel) target.getValueAt(row, target.convertColumnIndexToView(controller.getModel().getIndexOfColumn(ColumnsEnum.MEASURE)));
					if (measure != null) {
						// double click opens the measure
						if (e.getClickCount() == 2) {
							openMeasureDataModel(measure);
						} else {
							// The selected column is turned back into a model index so it can be
							// compared with the model's VISIBLE column index.
							final int column = target.convertColumnIndexToModel(target.getSelectedColumn());
							if (column == controller.getModel().getIndexOfColumn(ColumnsEnum.VISIBLE) && measure.getComplexObject() != null) {
								measure.getComplexObject().setVisible(!measure.getComplexObject().isVisible());
							} else {
								// A measure with no complex object is neither highlighted nor
								// toggled.
								if (measure.getComplexObject() != null) {
									controller.highLightMeasure(measure.getComplexObject());
									measure.getComplexObject().setSelected(true);
								}
							}
						}
					}
				}
			}

		});
		panel.add(scrollPane, BorderLayout.CENTER);
		contentPane.add(panel, BorderLayout.CENTER);
		// Hides the table and icons from the start when the model has no measure that counts as
		// shown.
		adaptContentVisibility();
		// Entries put in the table's own focused input map take precedence over the look-and-feel
		// defaults for the same keys, so Ctrl+C copies one formatted measure, Enter opens it
		// instead of moving down, and the arrows go through the listeners below.
		KeyStroke strokeCopy = KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK, false);
		measureTable.registerKeyboardAction(new ClipboardCopyActionListener(), "Copy", strokeCopy, JComponent.WHEN_FOCUSED);
		KeyStroke enterStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
		measureTable.registerKeyboardAction(new OpenActionListener(), "Open", enterStroke, JComponent.WHEN_FOCUSED);
		KeyStroke upStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0);
		measureTable.registerKeyboardAction(new UpActionListener(), "Up", upStroke, JComponent.WHEN_FOCUSED);
		KeyStroke downStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);
		measureTable.registerKeyboardAction(new DownActionListener(), "Down", downStroke, JComponent.WHEN_FOCUSED);

		pack();
	}

	private void openMeasureDataModel(MeasureModel measure) {
		// Clears the selection of all measures before opening, so only the opened one stays
		// marked.
		controller.getModel().unSelectMeasures();
		// Error measures are checked first: short axis ones get a specific warning, others a
		// general message; valid GENERIC measures cannot be shown, and every other type opens on
		// its slice.
		if (measure.isError()) {
			if (measure.getMeasureDataModel().getType() == MeasureType.SHORT_AXIS) {
				LorratecDialog.okDialog(Language.translate("Short axis values are inconsistent"),
						Language.translate("This measure cannot be displayed because its actual values are different from the ones stored on the server."),
						MeasureManager.getInstance().getMeasureMainFrame(), LorratecDialog.ICON_WARNING, false, true);
			} else { // unable to display measure
				MeasureManager.getInstance().showUnableToDisplayMeasureMessage();
			}
		} else {
			// measure is not error
			if (measure.getMeasureDataModel().getType() == MeasureType.GENERIC) {
				MeasureManager.getInstance().showUnableToDisplayExternalMeasureMessage();
			} else {
				MeasureManager.getInstance().openDocumentOnSlice(measure.getMeasureDataModel(), false);
			}
		}

	}

	/**
	 * Copies all displayed measures to the clipboard.
	 */
	private void copyMeasuresToClipboard() {
		// The selection is passed as both the contents and the owner of the clipboard.
		final StringSelection selection = new StringSelection(doCopyTable());
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(selection, selection);
	}

	/**
	 * Adapt content visibility regarding the measures list
	 */
	void adaptContentVisibility() {

		// test if there are measures
		boolean hasVisibleMeasures = true; // show by default

		if (controller != null && controller.getModel() != null && controller.getModel().getMeasures() != null) {
			List<MeasureModel> measureModelList = controller.getModel().getMeasures();
			// test if there are measures not hard deleted
			boolean atLeastOneMeasureNotHardlyDeleted = false;
			if (!measureModelList.isEmpty()) {
				for (MeasureModel measureModel : measureModelList) {
					if (!measureModel.getMeasureDataModel().isDeleted()) { // not deleted
						atLeastOneMeasureNotHardlyDeleted = true;
						break;
					} else {
						// deleted, but if it is already saved
						if (measureModel.getMeasureDataModel().getIsSaved()) {
							atLeastOneMeasureNotHardlyDeleted = true;
						}
					}
				}
			}
			hasVisibleMeasures = (!measureModelList.isEmpty() && atLeastOneMeasureNotHardlyDeleted);
		}

		if (saveButton != null) {
			saveButton.setVisible(hasVisibleMeasures);
		}
		if (exportButton != null) {
			exportButton.setVisible(hasVisibleMeasures);
		}
		if (copyIconLabel != null) {
			copyIconLabel.setVisible(hasVisibleMeasures);
		}
		if (dragIconLabel != null) {
			dragIconLabel.setVisible(hasVisibleMeasures);
		}
		if (noVisibleMeasureMessage != null) {
			// show the failure message instead when retrieving measures failed
			if (retrieveMeasureFailed) {
				noVisibleMeasureMessage.setVisible(false);
				retrieveMeasureFailedLabel.setVisible(true);
			} else {
				noVisibleMeasureMessage.setVisible(!hasVisibleMeasures);
			}
		}
		if (measureTable != null) {
			if (measureTable.getTableHeader() != null) {
				measureTable.getTableHeader().setVisible(hasVisibleMeasures);
			}
			measureTable.setVisible(hasVisibleMeasures);
		}

	}

	/**
	 * Only stores the flag; it takes effect at the next adaptContentVisibility call.
	 */
	public void setRetrieveMeasureFailed(boolean retrieveMeasureFailed) {
		this.retrieveMeasureFailed = retrieveMeasureFailed;
	}

	/**
	 * Shows the context menu of a measure at the mouse position.
	 *
	 * @param mouseEvent the triggering mouse event
	 * @param measure    the measure the menu acts on
	 */
	private void buildPopupMenu(final MouseEvent mouseEvent, MeasureModel measure) {
		JPopupMenu popupMenu = new JPopupMenu();
		// The delete action gets the complex object when there is one, otherwise the measure
		// model; a measure with neither gets no delete entry.
		if (measure.getComplexObject() != null) {
			popupMenu.add(new DeleteMeasureAction(measure.getComplexObject()));
		} else if (measure.getMeasureDataModel() != null) {
			popupMenu.add(new DeleteMeasureAction(measure));
		}
		if (measure.getMeasureDataModel() != null) {
			popupMenu.add(new OpenSliceOfMeasureAction(controller, measure.getMeasureDataModel()));
			popupMenu.add(new CopyMeasureAction(measureTable));
			// Annotation entries appear only in developer mode, since the search label is created
			// only then.
			if (searchTdbIconLabel != null) {
				popupMenu.add(new CopyAnnotationUriAction(measure));
				popupMenu.add(new ShowAnnotationXmlAction(measure));
				popupMenu.add(new ShowAnnotationNearbyGraphNquadsWindowAction(measure));
			}
		}
		// Shown at the event point, relative to the component that fired it.
		popupMenu.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
	}

	/**
	 * Copies the selected measure to the clipboard.
	 */
	public static void doCopySelectedMeasure(final MeasureManagementTable measureTable) {
		// Static, reaching the controller through MeasureManager, so a caller needs only the
		// table.
		final int selectedRow = measureTable != null ? measureTable.getSelectedRow() : -1;
		final MeasureManagementController controller = MeasureManager.getInstance().getController();
		final MeasureManagementModel model = controller != null ? controller.getModel() : null;
		final int measureColumnIndex = model != null ? model.getIndexOfColumn(ColumnsEnum.MEASURE) : -1;

		// Returns without copying when the table is null, no row is selected, or the controller,
		// model or MEASURE column is missing.
		if (selectedRow < 0 || measureColumnIndex < 0) {
			return;
		}

		final MeasureModel measureModel = (MeasureModel) measureTable.getValueAt(selectedRow, measureTable.convertColumnIndexToView(measureColumnIndex));
		final MeasureDataModel measureDataModel = measureModel != null ? measureModel.getMeasureDataModel() : null;
		if (measureDataModel == null) {
			return;
		}

		final String seriesUID = measureModel.getSerieUID();
		final String seriesDescription = measureModel.getSerieDescription();
		final String measureType = measureDataModel.getType().getLabel();
		final String measureName = measureDataModel.getName();
		final String measureDescription = measureDataModel.getDescription();
		// Platform line separators become spaces so the value stays on its single "Value" line.
		final String measureFormattedValue = measureDataModel.getMeasureValue().replace(System.getProperty("line.separator"), " ");
		final String colon = ": ";

		final List<String> textLines = new ArrayList<>();

		// Each line is added only when its field is non-empty; the series is shown by description,
		// falling back to its UID, so UID "1.2" with an empty description gives "Serie: 1.2".
		if (!seriesUID.isEmpty()) {
			if (seriesDescription.isEmpty()) {
				textLines.add(Language.translate("Serie") + colon + seriesUID);
			} else {
				textLines.add(Language.translate("Serie") + colon + seriesDescription);
			}
		}
		if (!measureType.isEmpty()) {
			textLines.add(Language.translate("Type") + colon + measureType);
		}
		if (!measureName.isEmpty()) {
			textLines.add(Language.translate("Name") + colon + measureName);
		}
		if (!measureDescription.isEmpty()) {
			textLines.add(Language.translate("Description") + colon + measureDescription);
		}
		if (!measureFormattedValue.isEmpty()) {
			textLines.add(Language.translate("Value") + colon + measureFormattedValue);
		}

		if (!textLines.isEmpty()) {
			// Lines are joined with CRLF; when every field is empty nothing is put on the
			// clipboard.
			final StringSelection selection = new StringSelection(textLines.stream().collect(Collectors.joining("\r\n")));

			final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(selection, selection);
		}
	}
	/**
	 * The property is compared with "tsv" case-sensitively; any other value, or none, gives the
	 * multiline text.
	 */
	private String doCopyTable() {
		if (MEASURE_EXPORT_CLIPBOARD_FORMAT_TSV.equals(thisLorratecApplication.getProperties(MEASURE_EXPORT_CLIPBOARD_FORMAT,
				MEASURE_EXPORT_CLIPBOARD_FORMAT_MULTILINE))) {
			return doCopyTable_tsv();
		} else {
			return doCopyTable_multiline();
		}
	}

	/**
	 * Formats the measures of the table as multiline text.
	 *
	 */
	private String doCopyTable_multiline() {
		// Row count and getValueAt work in view order, so the text follows the displayed filter
		// and sort.
		final int rowCount = measureTable.getRowCount();

		final StringBuilder sb = new StringBuilder();
		String serieUID = "";
		String serieDescription = "";

		for (int i = 0; i < rowCount; i++) {
			final MeasureModel measure = (MeasureModel) measureTable.getValueAt(i, measureTable.convertColumnIndexToView(controller.getModel().getIndexOfColumn(ColumnsEnum.MEASURE)));
			final MeasureDataModel measureModel = measure.getMeasureDataModel();
			final String newSerieUID = measure.getSerieUID();
			serieDescription = measure.getSerieDescription();

			sb.append("\n");

			// A series header is written for the first row and whenever the series UID differs
			// from the previous row's; rows of series A, A, B get headers before the first and
			// third rows.
			if (serieUID.isEmpty() || !newSerieUID.equals(serieUID)) {
				serieUID = newSerieUID;
				sb.append("\n").append(Language.translate("Measures of serie")).append(" ").append(serieDescription).append(" : \n");
			}

			final String measureType = measureModel.getType().getLabel();
			final String measureName = measureModel.getName();
			final String measureDescription = measureModel.getDescription();
			// The HTML line break tag in the stored value becomes a space.
			final String measureFormatedValue = measureModel.getMeasureValue().replace("<br/>", " ");

			sb.append("\n").append(Language.translate("Type")).append(": ").append(measureType);
			sb.append("\n").append(Language.translate("Name")).append(": ").append(measureName);
			sb.append("\n").append(Language.translate("Description")).append(": ").append(measureDescription);
			sb.append("\n").append(Language.translate("Value")).append(": ").append(measureFormatedValue);

			serieUID = newSerieUID;
		}
		return sb.toString();
	}

	private String doCopyTable_tsv() {
		final int rowCount = measureTable.getRowCount();

		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rowCount; i++) {
			final MeasureModel measure = (MeasureModel) measureTable.getValueAt(i, measureTable.convertColumnIndexToView(controller.getModel().getIndexOfColumn(ColumnsEnum.MEASURE)));
			final MeasureDataModel measureModel = measure.getMeasureDataModel();
			// The patient name is repeated on every line and stays empty when the model has no
			// patient info.
			String patientName = "";
			if (controller.getModel().getPatientInfo() != null) {
				patientName = controller.getModel().getPatientInfo().getPatientName();
			}

			// Each value item yields one line: patient, tab, series UID, tab, type label, a space,
			// then items 0, 1 and 2 separated by tabs; every item therefore needs at least three
			// entries.
			String preambule = patientName + "\t" + measure.getSerieUID() + "\t" + measureModel.getType().getLabel();
			List<List<String>> measureItems = measureModel.getMeasuresValueList();
			for (List<String> item : measureItems) {
				sb.append(preambule).append(" ").append(item.get(0)).append("\t").append(item.get(1)).append("\t").append(item.get(2)).append("\n");
			}

		}
		return sb.toString();
	}

	private void displaySearchTdbWindow() {
		// Opens the search window through the shared client instance.
		SearchTdbClient.getInstance().open();
	}

	/**
	 * Update patient info.
	 */
	public void updatePatientInfo() {

		// With no patient info the labels keep their previous text.
		if (controller.getModel().getPatientInfo() != null) {
			patientInfos.setText(
					controller.getModel().getPatientInfo().getPatientName() + " (" + DateUtilities.calendarToStandardDateFormat(controller.getModel().getPatientInfo().getPatientBirthDate()) + ")");
			aquisitionDate.setText(DateUtilities.calendarToStandardDateAndTimeFormat(controller.getModel().getPatientInfo().getAcqDate()));
			examIndex.setText(controller.getModel().getPatientInfo().getExamIndex());
			serieDesc.setText(controller.getModel().getPatientInfo().getSerieDescription());
		}
	}

	/**
	 * Sets the column with.
	 */
	private void setColumnWith() {

		final Map<Integer, ColumnModel> columns = controller.getModel().getColumns();

		// A negative width leaves the column at its default; otherwise equal min, max and
		// preferred widths fix it, so the user cannot resize it.
		for (Integer index : columns.keySet()) {
			int width = columns.get(index).getWith();
			if (width >= 0) {
				// The model index is used directly on the column model, which matches the view
				// only while columns keep their original order.
				measureTable.getColumnModel().getColumn(index).setMinWidth(width);
				measureTable.getColumnModel().getColumn(index).setMaxWidth(width);
				measureTable.getColumnModel().getColumn(index).setWidth(width);
				measureTable.getColumnModel().getColumn(index).setPreferredWidth(width);
			}
		}
	}

	/**
	 * Display progress.
	 *
	 * @param isVisible flag indicating whether the bar is visible
	 * @param msg       the msg
	 */
	public void displayProgress(final boolean isVisible, final String msg) {

		// The progress model is reset to null each time, so the pane shows only the message.
		progressGlassPane.setMessage(msg);
		progressGlassPane.setProgressModel(null);
		progressGlassPane.setVisible(isVisible);
	}

	/**
	 * Repaint table.
	 */
	public void repaintTable() {

		// Repaints without firing a model change, so filtering and sorting are not recomputed.
		measureTable.repaint();
	}

	// =========================================================================================
	// Inner Types
	// =========================================================================================

	/**
	 * Listener implementation to support clipboard copy action.
	 */
	private class ClipboardCopyActionListener implements ActionListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void actionPerformed(final ActionEvent event) {
			// Copies only the selected measure, unlike the banner icon, which copies all displayed
			// ones.
			doCopySelectedMeasure(measureTable);
		}
	}

	/**
	 * Listener implementation for keyboard "enter" acton, that opens the selected measure.
	 */
	private class OpenActionListener implements ActionListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void actionPerformed(final ActionEvent event) {
			final JTable target = (JTable) event.getSource();
			final int row = target.getSelectedRow();
			// Enter with no selection does nothing.
			if (row < 0) {
				return;
			}
			final MeasureModel measure = (MeasureModel) target.getValueAt(row, target.convertColumnIndexToView(controller.getModel().getIndexOfColumn(ColumnsEnum.MEASURE)));
			if (measure != null) {
				openMeasureDataModel(measure);
			}
		}
	}

	/**
	 * Listener implementation for keyboard "up arrow" acton, that selects the measure ont he line up.
	 */
	private static class UpActionListener implements ActionListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void actionPerformed(final ActionEvent event) {
			final JTable target = (JTable) event.getSource();
			final int row = target.getSelectedRow();
			// Stops at the first row; with row 0 or no selection the selection is unchanged.
			if (row > 0) {
				final int newIndex = row - 1;
				target.setRowSelectionInterval(newIndex, newIndex);
			}
		}
	}

	/**
	 * Listener implementation for keyboard "down arrow" acton, that selects the measure on the line below.
	 */
	private static class DownActionListener implements ActionListener {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void actionPerformed(final ActionEvent event) {
			final JTable target = (JTable) event.getSource();
			final int row = target.getSelectedRow();
			// Stops at the last row; with no selection, -1 plus 1 selects the first row, and an
			// empty table has -1 as its last index, so nothing happens.
			if (row != (target.getRowCount() - 1)) {
				final int newIndex = row + 1;
				target.setRowSelectionInterval(newIndex, newIndex);
			}
		}
	}

	@Override
	public void dispose() {
		// save position

		AbstractFrame.saveBoundsInpreferences(this, getClass(), thisLorratecApplication.getProperties("lorratecName"));

		super.dispose();
	}

	public void enableSave(boolean value) {
		// The button is always created in buildGUI, but this only shows it if buildGUI placed it
		// in the button panel.
		saveButton.setVisible(value);
	}

	/**
	 * On closing, offers to save modified measures, then hides or disposes the window.
	 */
	private class CloseWindowAdapter extends WindowAdapter {

		@Override
		public void windowClosing(final WindowEvent e) {
			// When modifications must be checked and the model reports unsaved ones, choice 0
			// saves and closes, 2 cancels and leaves the window open, and any other answer closes
			// without saving.
			if (MeasureManager.getInstance().mustCheckModifications()) {
				if (controller.getModel().checkModifications("", false)) {
					int ret = LorratecDialog.dialog(Language.translate("Unsaved measures"),
							Language.translate("Some measures have not been saved. Do you want to close the viewer anyway ?"), Language.translate("Save and close"),
							Language.translate("Close without saving"), Language.translate("Cancel"), MeasureManager.getInstance().getMeasureMainFrame(), LorratecDialog.ICON_WARNING);
					switch (ret) {
					case 0: {
						controller.saveAndClose(true);
						return;
					}
					case 2: {// cancel
						return;
					}
					default: {
						break;
					}
					}
				}
			} else {
				// Without the modification check, an autoSaveMeasures value of "always" in any
				// letter case saves and closes without asking.
				String autoSaveMeasures = thisLorratecApplication.getProperties("autoSaveMeasures", "askIfOpened");
				if ("always".equals(autoSaveMeasures.toLowerCase())) {
					controller.saveAndClose(true);
					return;
				}
			}
			// While any study viewer is still open the frame is only hidden and the preview window
			// disposed; otherwise the whole measure manager is disposed.
			if (!ViewerManager.getDicomStudyViewerList().isEmpty()) {
				// viewers are still open: only hide this window
				MeasureManagementWindow.this.setVisible(false);
				SearchTdbClient.getInstance().disposePlainTextPreviewWindow(true);
			} else {
				MeasureManager.getInstance().dispose();
			}

		}
	}
}
