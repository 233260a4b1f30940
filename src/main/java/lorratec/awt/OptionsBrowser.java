/*
 * Shows the browser's options page, loads it from the application properties and writes the edited
 * values back. buildThePanel reads each setting once, puts it into a widget, and keeps the
 * starting value in an original* field. The item, action and focus listeners compare later edits
 * with those originals and paint the matching box or label in changedColor or unchangedColor.
 * saveTheParamsIntoProperties writes the widget values back as properties and adds each key to the
 * user or entity parameter collection. dispose clears the originals and alreadyBuilt, so the next
 * build reads the properties again; some rows exist only when tmr.isTmrHE() is true.
 */
package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Collection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.slf4j.Logger;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.previewer.PreviewFramesManager;
import lorratec.util.FileUtilities;
import lorratec.util.Language;

/********************************************************************************
 * <b>Title: </b> OptionsBrowser.java
 * <br><b>Description: </b> The panel belonging to the tool menu, containing
 * the browser's options.
 *
 * @see OptionsPanel
 *
 *******************************************************************************/
@SuppressWarnings({"unchecked", "rawtypes", "serial"}) public class OptionsBrowser extends OptionsPanel {

	// Used only for the debug messages written while the dictionary files are scanned.
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();


	/**
	 * The names of the available dictionnaries.
	 */
	private Vector dictionnaryNames = new Vector();

	/**
	 * The displayed names in the list.
	 */
	private Vector dictionnaryDisplayedNames = new Vector();

	private JPanel autoRefreshDumpPanel = null;
	private JCheckBox autoRefreshBox = null;
	private JCheckBox autoDumpBox = null;

	private JPanel scrollPanel = null;

	private JPanel alwaysReusePreviewerPanel = null;
	private JCheckBox alwaysReusePreviewerBox = null;

	private JPanel showReportAndExitDialogPanel = null;
	private JCheckBox showReportAndExitDialogBox = null;

	private JPanel joinPanel = null;

	private JPanel appearancePanel = null;
	private JLabel fontSizeTitle = null;
	private JTextField fontSizeText = null;

	private JPanel dictionnaryPanel = null;
	private JLabel dictionnaryLabel = null;
	private JComboBox dictionnary = null;

	private JPanel exportPathPanel = null;
	private JLabel exportTitle = null;
	private JTextField exportPath = null;
	private JButton exportBrowse = null;

	private JPanel localDocPathPanel = null;
	private JLabel localTitle = null;
	private DefaultListModel localListModel = null;
	private JList localPathList = null;
	private JPanel localDocButtonsPanel = null;
	private JButton localDocPathAddDir = null;
	private JButton localDocPathAddCD = null;
	private JButton localDocPathRemove = null;

	// Unlike the other widgets these four are created here, so they are non-null even when the TMR
	// HE branch never builds them; when that branch runs it replaces them.
	private JPanel dicomDirPathPanel = new JPanel();
	private JLabel dicomDirTitle = new JLabel();
	private JTextField dicomDirPath = new JTextField();
	private JButton dicomDirBrowse = new JButton();

	private MyItemListener itemListener = null;
	private MyActionListener actionListener = null;
	private MyFocusListener focusListener = null;
	// One dialog serves every browse and add button; each handler sets the title, file and mode
	// before showing it.
	private FileDialog fileChooser = null;

	// Starting values read in buildThePanel; the listeners compare the widgets against them to
	// choose the colour, and dispose resets them.
	private boolean originalAutoRefresh = false;
	private boolean originalAutoDump = false;
	private boolean originalAlwaysReusePreviewer = false;
	private boolean originalshowReportAndExitDialog = false;
	private int originalFontSize = 12;
	private String originalDictionnary = null; // Exemple : "American_version.dic". Will be used to remember the name of the previous
	                                           // dictionnary, even if the name is changed by the current session.
	private String originalExportPath = null;
	// Holds the document paths as first listed, each already ending with a file separator, so
	// entries compare as the same strings in checkForChangedLocalDocPath.
	private Vector originalLocalPath = new Vector();
	private String originalDicomDirPath = null;

	/**
	 * Constructor of the class
	 * @param parent
	 */
	public OptionsBrowser(JFrame parent) {
		// The content panel sits inside a scroll pane inside scrollPanel, and getPanel hands out
		// scrollPanel, so the page scrolls when it is taller than its container.
		thePanel = new JPanel();
		scrollPanel = new JPanel(new BorderLayout());

		JScrollPane scrollPane = new JScrollPane(thePanel);
		scrollPanel.add(scrollPane);

		theFrame = parent;
	}

	/**
	 * The method that builds the panel according to the current property file.
	 */
	@Override
	public void buildThePanel() {

		// The widgets are built only once per life cycle; dispose clears the flag to allow a
		// rebuild.
		if (alreadyBuilt) {
			return;
		}

		itemListener = new MyItemListener();
		actionListener = new MyActionListener();
		focusListener = new MyFocusListener();
		// The dialog starts in SAVE mode; the folder, CD and DICOM DIR handlers switch it to LOAD.
		fileChooser = new FileDialog(theFrame);
		fileChooser.setMode(FileDialog.SAVE);

		thePanel.setLayout(new BoxLayout(thePanel, BoxLayout.Y_AXIS));
		thePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// Building the 'Auto refresh - dump' panel
		autoRefreshDumpPanel = new JPanel();
		autoRefreshDumpPanel.setLayout(new BoxLayout(autoRefreshDumpPanel, BoxLayout.X_AXIS));
		autoRefreshDumpPanel.setBorder(Options.createBorder());
		autoRefreshBox = new JCheckBox(Language.translate("Auto refresh")); //$NON-NLS-1$
		autoRefreshBox.addItemListener(itemListener);
		// The original value is stored before setSelected because the item listener is already
		// attached: setSelected(true) fires an ItemEvent, and since the state then equals the
		// original, the box is painted unchanged.
		if (thisLorratecApplication.getBooleanProperty("autoRefresh", false)) {
			originalAutoRefresh = true;
			autoRefreshBox.setSelected(true);
		} else {
			originalAutoRefresh = false;
			autoRefreshBox.setSelected(false);
		}
		autoRefreshDumpPanel.add(autoRefreshBox);
		autoRefreshDumpPanel.add(Box.createHorizontalStrut(30));
		autoDumpBox = new JCheckBox(Language.translate("Auto download")); //$NON-NLS-1$
		autoDumpBox.addItemListener(itemListener);
		if (thisLorratecApplication.getBooleanProperty("autoDownload", false)) {
			originalAutoDump = true;
			autoDumpBox.setSelected(true);
		} else {
			originalAutoDump = false;
			autoDumpBox.setSelected(false);
		}
		autoRefreshDumpPanel.add(autoDumpBox);
		autoRefreshDumpPanel.add(Box.createHorizontalGlue());

		thePanel.add(autoRefreshDumpPanel);

		// TMR HE only
		if (tmr.isTmrHE()) {
			// Building the 'Always re-use the same previewer' panel
			alwaysReusePreviewerPanel = new JPanel();
			alwaysReusePreviewerPanel.setLayout(new BoxLayout(alwaysReusePreviewerPanel, BoxLayout.X_AXIS));
			alwaysReusePreviewerPanel.setBorder(Options.createBorder());
			alwaysReusePreviewerBox = new JCheckBox(Language.translate("Always re-use the same previewer")); //$NON-NLS-1$
			alwaysReusePreviewerBox.addItemListener(itemListener);
			if (thisLorratecApplication.getBooleanProperty("alwaysReuseSamePreviewer", false)) {
				originalAlwaysReusePreviewer = true;
				alwaysReusePreviewerBox.setSelected(true);
			} else {
				originalAlwaysReusePreviewer = false;
				alwaysReusePreviewerBox.setSelected(false);
			}
			alwaysReusePreviewerPanel.add(alwaysReusePreviewerBox);
			alwaysReusePreviewerPanel.add(Box.createHorizontalGlue());

			thePanel.add(alwaysReusePreviewerPanel);

			// If the capability is disabled, don't display the panel
			alwaysReusePreviewerPanel.setVisible(PreviewFramesManager.isPreviewerEnabled());

			// Building the 'Show the 'Report and exit' dialog when closing study ?' panel
			showReportAndExitDialogPanel = new JPanel();
			showReportAndExitDialogPanel.setLayout(new BoxLayout(showReportAndExitDialogPanel, BoxLayout.X_AXIS));
			showReportAndExitDialogPanel.setBorder(Options.createBorder());
			showReportAndExitDialogBox = new JCheckBox(Language.translate("Show the 'Report and exit' dialog when closing study ?")); //$NON-NLS-1$
			showReportAndExitDialogBox.addItemListener(itemListener);
			// This setting defaults to true when the property is absent, unlike the other
			// checkboxes, which default to false.
			if (thisLorratecApplication.getBooleanProperty("showReportAndExitDialog", true)) {
				originalshowReportAndExitDialog = true;
				showReportAndExitDialogBox.setSelected(true);
			} else {
				originalshowReportAndExitDialog = false;
				showReportAndExitDialogBox.setSelected(false);
			}
			showReportAndExitDialogPanel.add(showReportAndExitDialogBox);
			showReportAndExitDialogPanel.add(Box.createHorizontalGlue());

			thePanel.add(showReportAndExitDialogPanel);

			// If the capability is disabled, don't display the panel
			thePanel.setVisible(PreviewFramesManager.isPreviewerEnabled());
		}

		// Building the joint panel
		joinPanel = new JPanel();
		joinPanel.setLayout(new BoxLayout(joinPanel, BoxLayout.Y_AXIS));
		joinPanel.setBorder(Options.createBorder());

		// Building the 'Appearance' panel
		appearancePanel = new JPanel();
		appearancePanel.setLayout(new BoxLayout(appearancePanel, BoxLayout.X_AXIS));
		appearancePanel.setBorder(Options.createBorder());
		fontSizeTitle = new JLabel(Language.translate("Font size")); //$NON-NLS-1$
		appearancePanel.add(fontSizeTitle);
		appearancePanel.add(Box.createHorizontalStrut(10));
		fontSizeText = new JTextField(3);
		try {
			// If the property is missing or not a number, the exception is ignored:
			// originalFontSize keeps its last value (12 after construction or dispose) and the
			// field stays empty.
			originalFontSize = Integer.valueOf(thisLorratecApplication.getProperties("fontSize")).intValue();
			fontSizeText.setText("" + originalFontSize); //$NON-NLS-1$
		} catch (Exception e) {
		}
		fontSizeText.setMaximumSize(new Dimension(50, 30));
		fontSizeText.addActionListener(actionListener);
		fontSizeText.addFocusListener(focusListener);
		appearancePanel.add(fontSizeText);
		appearancePanel.add(Box.createHorizontalGlue());
		JButton saveColumnWidths = new JButton(Language.translate("Save current column widths"));
		saveColumnWidths.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Acts only when the reference browser is a BorneGUI; otherwise the button does
				// nothing.
				if (ViewerManager.getReferenceBrowser() instanceof lorratec.entity.tmr.BorneGUI) {
					((BorneGUI) ViewerManager.getReferenceBrowser()).saveColumnWidths();
				}
			}
		});
		appearancePanel.add(saveColumnWidths);

		thePanel.add(appearancePanel);

		// Building the 'Dictionnary' panel
		dictionnaryPanel = new JPanel();
		dictionnaryPanel.setLayout(new BoxLayout(dictionnaryPanel, BoxLayout.X_AXIS));
		dictionnaryPanel.setBorder(Options.createBorder());
		dictionnaryLabel = new JLabel(Language.translate("Dictionary")); //$NON-NLS-1$
		dictionnaryPanel.add(dictionnaryLabel);
		dictionnaryPanel.add(Box.createHorizontalGlue());
		// getAvailableDictionnaries refills dictionnaryNames, so it must run before the lookup
		// loop below; the combo items are the displayed names, and they sit at the same indexes as
		// the file names.
		dictionnary = new JComboBox(getAvailableDictionnaries());
		dictionnary.setMaximumSize(new Dimension(250, 30));
		originalDictionnary = thisLorratecApplication.getProperties("currentDictionary");
		// Stays 0, the default entry whose name is the empty string, when the stored dictionary is
		// not among the files found.
		int index = 0;
		for (int i = 0; i < dictionnaryNames.size(); i++) {
			if (((String) dictionnaryNames.elementAt(i)).compareTo(originalDictionnary) == 0) {
				index = i;
				break;
			}
		}

		dictionnary.setSelectedIndex(index);
		// The listener is attached after setSelectedIndex, so the initial selection fires no event
		// and the label keeps its default colour.
		dictionnary.addActionListener(actionListener);
		dictionnaryPanel.add(dictionnary);

		thePanel.add(dictionnaryPanel);

		// Building the exportation path panel
		exportPathPanel = new JPanel(new BorderLayout(10, 10));
		exportPathPanel.setBorder(Options.createBorder());
		exportTitle = new JLabel(Language.translate("Export path")); //$NON-NLS-1$
		exportPathPanel.add("North", exportTitle); //$NON-NLS-1$
		exportPath = new JTextField();
		originalExportPath = thisLorratecApplication.getProperties("exportPath");
		exportPath.setText(thisLorratecApplication.getProperties("exportPath")); //$NON-NLS-1$
		exportPath.addActionListener(actionListener);
		exportPath.addFocusListener(focusListener);
		exportPathPanel.add("Center", exportPath); //$NON-NLS-1$
		exportBrowse = new JButton(Language.translate("Browse")); //$NON-NLS-1$
		exportBrowse.addActionListener(actionListener);
		exportPathPanel.add("East", exportBrowse); //$NON-NLS-1$

		thePanel.add(exportPathPanel);

		// Building the local DICOM document path panel
		localDocPathPanel = new JPanel(new BorderLayout(10, 10));
		localDocPathPanel.setBorder(Options.createBorder());
		localTitle = new JLabel(Language.translate("Local document path")); //$NON-NLS-1$
		localDocPathPanel.add("North", localTitle); //$NON-NLS-1$
		localListModel = new DefaultListModel();
		localPathList = new JList(localListModel);
		// Each stored path gets a trailing separator if it lacks one; for example "C:\docs"
		// becomes "C:\docs\" where the separator is a backslash.
		String[] paths = thisLorratecApplication.getMyDocPaths();
		if (paths != null) {
			for (String docPath : paths) {
				String path = docPath;
				if (!path.endsWith(File.separator))
					path += File.separator; // To call this one, we must ensure they ends as directories
				originalLocalPath.addElement(path);
				localListModel.addElement(path);
			}
		}
		JScrollPane scrollLocalList = new JScrollPane(localPathList);
		localDocPathPanel.add("Center", scrollLocalList); //$NON-NLS-1$

		localDocButtonsPanel = new JPanel();
		localDocButtonsPanel.setLayout(new BoxLayout(localDocButtonsPanel, BoxLayout.Y_AXIS));
		localDocPathAddDir = new JButton("+ " + Language.translate("Folder")); //$NON-NLS-1$
		localDocPathAddDir.setAlignmentX(JButton.CENTER_ALIGNMENT);
		localDocPathAddDir.addActionListener(actionListener);
		localDocButtonsPanel.add(localDocPathAddDir);
		localDocButtonsPanel.add(Box.createVerticalStrut(5));

		localDocPathAddCD = new JButton("+ " + Language.translate("CD")); //$NON-NLS-1$
		localDocPathAddCD.setAlignmentX(JButton.CENTER_ALIGNMENT);
		localDocPathAddCD.addActionListener(actionListener);
		localDocButtonsPanel.add(localDocPathAddCD);
		localDocButtonsPanel.add(Box.createVerticalStrut(5));

		localDocPathRemove = new JButton(Language.translate("Remove")); //$NON-NLS-1$
		localDocPathRemove.setAlignmentX(JButton.CENTER_ALIGNMENT);
		localDocPathRemove.addActionListener(actionListener);
		localDocButtonsPanel.add(localDocPathRemove);

		localDocButtonsPanel.add(Box.createVerticalGlue());
		localDocPathPanel.add("East", localDocButtonsPanel); //$NON-NLS-1$

		thePanel.add(localDocPathPanel);

		// TMR HE only
		if (tmr.isTmrHE()) {
			// Building the DICOM DIR panel
			dicomDirPathPanel = new JPanel(new BorderLayout(10, 10));
			dicomDirPathPanel.setBorder(Options.createBorder());
			dicomDirTitle = new JLabel(Language.translate("DICOM DIR path")); //$NON-NLS-1$
			dicomDirPathPanel.add("North", dicomDirTitle); //$NON-NLS-1$
			dicomDirPath = new JTextField();
			originalDicomDirPath = thisLorratecApplication.getProperties("dicomDirPath");
			dicomDirPath.setText(thisLorratecApplication.getProperties("dicomDirPath")); //$NON-NLS-1$
			dicomDirPath.addActionListener(actionListener);
			dicomDirPath.addFocusListener(focusListener);
			dicomDirPathPanel.add("Center", dicomDirPath); //$NON-NLS-1$
			dicomDirBrowse = new JButton(Language.translate("Browse")); //$NON-NLS-1$
			dicomDirBrowse.addActionListener(actionListener);
			dicomDirPathPanel.add("East", dicomDirBrowse); //$NON-NLS-1$

			thePanel.add(dicomDirPathPanel);
		}

		thePanel.add(Box.createVerticalGlue());

		alreadyBuilt = true;
	}

	/** Build a list of the available dictionnaries. **/
	private String[] getAvailableDictionnaries() {

		// Both vectors are cleared and refilled together so the same index refers to one
		// dictionary in each; index 0 is always the default entry.
		dictionnaryNames.removeAllElements();
		dictionnaryDisplayedNames.removeAllElements();
		dictionnaryNames.addElement(""); // The default dictionnary's name is an empty string //$NON-NLS-1$
		dictionnaryDisplayedNames.addElement("English version"); //$NON-NLS-1$
		int i = 0;
		// File.list returns null when localCfgPath is not a readable directory; then only the
		// default entry is offered.
		File dir = new File(thisLorratecApplication.getProperties("localCfgPath")); //$NON-NLS-1$
		String[] dirContent = dir.list();
		if ((dirContent != null) && (dirContent.length > 0)) {
			for (i = 0; i < dirContent.length; i++) {
				// Example: a listing of "French.dic", "publishCD.dic" and "notes.txt" keeps only
				// "French.dic" as a candidate.
				if (dirContent[i].endsWith(".dic") && // Checking if the file is a dictionnary //$NON-NLS-1$
				        (!dirContent[i].contains("publishCD"))) {// Ignoring the publishCD file
					if (LOGGER.isDebugEnabled()) {
    					LOGGER.debug("Checking dictionary \"{}\"", dirContent[i]);
	                }
					// The displayed name is that file's translation of "English version"; the file
					// is added only when this lookup returns a value.
					String version = Language.getTranslationOf("English version", dirContent[i]);
					// A null result means the file is not a usable dictionary.
					if (version != null) { // File dirContent[i] is an existing dictionnary
						dictionnaryNames.addElement(dirContent[i]);
						dictionnaryDisplayedNames.addElement(version);
						if (LOGGER.isDebugEnabled()) {
	                        LOGGER.debug("Dictionary \"{}\" matches the current dictionary", dirContent[i]);
                        }
					}
				}
			}
		}

		// Copies the displayed names into an array for the JComboBox constructor, keeping their
		// order.
		String[] result = new String[dictionnaryDisplayedNames.size()];
		for (i = 0; i < result.length; i++) {
			result[i] = (String) dictionnaryDisplayedNames.elementAt(i);
		}

		return result;
	}
	
	/**
	 * @see OptionsPanel#dispose()
	 */
	@Override
	public void dispose() {
		// Clears the original values and alreadyBuilt so the next buildThePanel rebuilds the
		// widgets from the current properties.
		super.dispose();

		theFrame = null;

		originalAutoRefresh = false;
		originalAutoDump = false;
		originalAlwaysReusePreviewer = false;
		originalshowReportAndExitDialog=false;
		originalFontSize = 12;
		originalExportPath = null;
		originalLocalPath.removeAllElements();
		originalDicomDirPath = null;
		alreadyBuilt = false;
	}

	/**
	 * @see OptionsPanel#getPanel()
	 */
	@Override
	public JPanel getPanel() {
		// Returns the scroll wrapper made in the constructor, not the inner content panel.
		return scrollPanel;
	}

	/**
	 * @return The title of the panel.
	 * @see OptionsPanel#getTitle()
	 */
	@Override
	public String getTitle() {
		return Language.translate("Browser"); //$NON-NLS-1$
	}

	@Override
	public String getToolTip() {
		return Language.translate("Basic options for the Lorratec Browser"); //$NON-NLS-1$
	}

	/**
	 * Save the panel parameters into the properties
	 */
	public void saveTheParamsIntoProperties(Collection<String> entityParameters, Collection<String> userParameters) {

		// Before the first build the widgets are still null, so there is nothing to save.
		if (!alreadyBuilt) {
			return;
		}

		// Booleans are stored as the strings "yes" and "no".
		if (autoRefreshBox.isSelected()) {
			thisLorratecApplication.setProperty("autoRefresh", "yes");
		} else {
			thisLorratecApplication.setProperty("autoRefresh", "no");
		}
		((BorneGUI) ViewerManager.getReferenceBrowser()).setAutoRefreshState(autoRefreshBox.isSelected());
		userParameters.add("autoRefresh");

		if (autoDumpBox.isSelected()) {
			thisLorratecApplication.setProperty("autoDownload", "yes");
		} else {
			thisLorratecApplication.setProperty("autoDownload", "no");
		}
		((BorneGUI) ViewerManager.getReferenceBrowser()).setAutoDownloadState(autoDumpBox.isSelected());
		userParameters.add("autoDownload");

		// TMR HE only
		if (tmr.isTmrHE()) {
			// These checkboxes exist only when the TMR HE rows were built, so they are read only
			// in that case.
			if (alwaysReusePreviewerBox.isSelected()) {
				thisLorratecApplication.setProperty("alwaysReuseSamePreviewer", "yes"); //$NON-NLS-1$
			} else {
				thisLorratecApplication.setProperty("alwaysReuseSamePreviewer", "no"); //$NON-NLS-1$
			}
			if (showReportAndExitDialogBox.isSelected()) {
				thisLorratecApplication.setProperty("showReportAndExitDialog", "yes"); //$NON-NLS-1$
			} else {
				thisLorratecApplication.setProperty("showReportAndExitDialog", "no"); //$NON-NLS-1$
			}
		}
		// These two keys are added to userParameters whether or not the TMR HE branch ran.
		userParameters.add("alwaysReuseSamePreviewer"); //$NON-NLS-1$
		userParameters.add("showReportAndExitDialog"); //$NON-NLS-1$
		int value = 0;
		try {
			// This method doesn't set the fontSize property itself: a numeric value is passed to
			// DefaultFont.setDefaultFontSize, and text that does not parse skips that call, but
			// the key is still listed.
			value = Integer.valueOf(fontSizeText.getText()).intValue();
			DefaultFont.setDefaultFontSize(value);
		} catch (Exception e) {
		}
		entityParameters.add("fontSize"); //$NON-NLS-1$
		// Maps the combo index back to the file name; index 0 stores the empty string of the
		// default dictionary.
		thisLorratecApplication.setProperty("currentDictionary", (String) dictionnaryNames.elementAt(dictionnary.getSelectedIndex())); //$NON-NLS-1$
		entityParameters.add("currentDictionary"); //$NON-NLS-1$
		thisLorratecApplication.setProperty("exportPath", exportPath.getText()); //$NON-NLS-1$
		userParameters.add("exportPath"); //$NON-NLS-1$

		// Joins the list with ";" and no separator at the ends; for example "C:\a\" and "D:\" give
		// "C:\a\;D:\", and an empty list gives "".
		String localDocPath = ""; //$NON-NLS-1$
		Vector localDocPathV = new Vector();
		for (int i = 0; i < localListModel.size(); i++) {
			if (!localDocPath.isEmpty()) {
				localDocPath += ";"; //$NON-NLS-1$
			}
			localDocPath += ((String) localListModel.elementAt(i));
			localDocPathV.addElement(localListModel.elementAt(i));
		}
		thisLorratecApplication.setProperty("myDocPath", localDocPath); //$NON-NLS-1$
		userParameters.add("myDocPath"); //$NON-NLS-1$

		// TMR HE only
		if (tmr.isTmrHE()) {
			// Read only for TMR HE builds, where dicomDirPath is the field shown in the page.
			thisLorratecApplication.setProperty("dicomDirPath", dicomDirPath.getText()); //$NON-NLS-1$	
			entityParameters.add("dicomDirPath"); //$NON-NLS-1$
		}
	}

	private class MyItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Each checkbox is compared with its own original, so toggling a box twice returns it
			// to the unchanged colour.
			Object source = e.getItemSelectable();

			if (source == autoRefreshBox) {
				if (autoRefreshBox.isSelected() == originalAutoRefresh) {
					autoRefreshBox.setForeground(unchangedColor);
				} else {
					autoRefreshBox.setForeground(changedColor);
				}
			} else if (source == autoDumpBox) {
				if (autoDumpBox.isSelected() == originalAutoDump) {
					autoDumpBox.setForeground(unchangedColor);
				} else {
					autoDumpBox.setForeground(changedColor);
				}
			} else if (source == alwaysReusePreviewerBox) {
				if (alwaysReusePreviewerBox.isSelected() == originalAlwaysReusePreviewer) {
					alwaysReusePreviewerBox.setForeground(unchangedColor);
				} else {
					alwaysReusePreviewerBox.setForeground(changedColor);
				}
			} else if (source==showReportAndExitDialogBox){
				if (showReportAndExitDialogBox.isSelected()==originalshowReportAndExitDialog){
					showReportAndExitDialogBox.setForeground(unchangedColor);
				} else {
					showReportAndExitDialogBox.setForeground(changedColor);
				}
			}
		}
	}

	private class MyActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Routes the event by its source widget; text fields fire on Enter and the combo box
			// fires on each selection.
			if (e.getSource() == fontSizeText) {
				checkForChangedFontSize();
			} else if (e.getSource() == dictionnary) {
				int index = dictionnary.getSelectedIndex();
				// Skips an index of -1, which a combo box reports when nothing is selected.
				if ((index >= 0) && (index <= dictionnaryNames.size())) {
					if (((String) dictionnaryNames.elementAt(index)).compareTo(originalDictionnary) == 0) {
						dictionnaryLabel.setForeground(unchangedColor);
					} else {
						dictionnaryLabel.setForeground(changedColor);
					}
				}
			} else if (e.getSource() == exportBrowse) {
				// FileDialog is modal, so show returns after the user closes it; getFile is null
				// on cancel. Only the chosen directory is kept; the bracketed name just fills the
				// file box.
				fileChooser.setFile("[" + Language.translate("Export path") + "]"); //$NON-NLS-1$ //$NON-NLS-2$
				fileChooser.setDirectory(exportPath.getText());
				fileChooser.setTitle(Language.translate("Select export path")); //$NON-NLS-1$
				fileChooser.show();
				String directoryName = fileChooser.getDirectory();
				if (fileChooser.getFile() != null) {
					exportPath.setText(directoryName);
					checkForChangedExportPath();
				}
			} else if (e.getSource() == exportPath) {
				checkForChangedExportPath();
			} else if (e.getSource() == localDocPathAddDir) {
				fileChooser.setFile("[" + Language.translate("Local document path") + "]"); //$NON-NLS-1$ //$NON-NLS-2$
				fileChooser.setTitle(Language.translate("Add local document path")); //$NON-NLS-1$
				// The mode is left at LOAD, so later dialogs, including the export browse, keep it
				// until the DICOM DIR handler sets SAVE again.
				fileChooser.setMode(FileDialog.LOAD);
				fileChooser.show();
				String directoryName = fileChooser.getDirectory();
				if (fileChooser.getFile() != null) {
					addLocalPath(directoryName);
				}
			} else if (e.getSource() == localDocPathAddCD) {
				fileChooser.setFile("[" + Language.translate("Select the CD drive") + "]"); //$NON-NLS-1$ //$NON-NLS-2$
				fileChooser.setTitle(Language.translate("Add the CD drive")); //$NON-NLS-1$
				fileChooser.setMode(FileDialog.LOAD);
				fileChooser.show();
				String directoryName = fileChooser.getDirectory();
				if (fileChooser.getFile() != null) {
					// No path ends with a file separator, so we remove it :
					while (directoryName.endsWith(File.separator)) {
						directoryName = directoryName.substring(0, directoryName.length() - File.separator.length());
					}
					// We define as local paths : "X:/documents/lorratec", "X:/bin/lorratec/entity/tmrl/saved/header" and "X:/"
					addLocalPath(directoryName + File.separator + "documents" + File.separator + "lorratec");
					addLocalPath(directoryName + File.separator + "bin" + File.separator + "lorratec" + File.separator + "entity" + File.separator + "tmrl" + File.separator + "saved" + File.separator + "header");
					addLocalPath(directoryName + File.separator);
					// Unlike the other settings, CDDirectory is written as soon as a drive is
					// picked, with the path converted by FileUtilities.convertPathToSlash.
					thisLorratecApplication.setProperty("CDDirectory", FileUtilities.convertPathToSlash(directoryName));
				}
			} else if (e.getSource() == localDocPathRemove) {
				removeLocalPath();
			} else if (e.getSource() == dicomDirBrowse) { // TMR HE only
				// The dialog opens on the current text split into parent directory and file name,
				// and the full directory plus file becomes the new value; the mode goes back to
				// SAVE afterwards.
				fileChooser.setMode(FileDialog.LOAD);
				File f = new File(dicomDirPath.getText());
				fileChooser.setFile(f.getName());
				fileChooser.setDirectory(f.getParent());
				fileChooser.setTitle(Language.translate("Select DICOM DIR path")); //$NON-NLS-1$
				fileChooser.show();
				String fileName = fileChooser.getDirectory() + fileChooser.getFile();
				if (fileChooser.getFile() != null) {
					dicomDirPath.setText(fileName);
					checkForChangedDicomDirPath();
				}
				fileChooser.setMode(FileDialog.SAVE);
			} else if (e.getSource() == dicomDirPath) {
				checkForChangedDicomDirPath();
			}
		}
	}

	private class MyFocusListener extends FocusAdapter {

		@Override
		public void focusLost(FocusEvent e) {
			// Leaving a text field runs the same check as pressing Enter in it, so typed edits are
			// coloured without pressing Enter.
			if (e.getSource() == fontSizeText) {
				checkForChangedFontSize();
			} else if (e.getSource() == exportPath) {
				checkForChangedExportPath();
			} else if (e.getSource() == dicomDirPath) { // TMR HE only
				checkForChangedDicomDirPath();
			}
		}
	}

	private void checkForChangedFontSize() {
		int value = 0;
		try {
			// Text that is not an integer resets the field to "12" but compares 0 with the
			// original, so the title shows changed; for example "abc" with an original of 12
			// becomes "12" shown as changed.
			value = Integer.valueOf(fontSizeText.getText()).intValue();
		} catch (Exception e) {
			value = 0;
			fontSizeText.setText("12"); //$NON-NLS-1$
		}
		if (value != originalFontSize) {
			fontSizeTitle.setForeground(changedColor);
		} else {
			fontSizeTitle.setForeground(unchangedColor);
		}
	}

	private void checkForChangedExportPath() {
		// Marks the title changed whenever the text differs from the path read at build time; the
		// comparison is an exact string match.
		if (exportPath.getText().compareTo(originalExportPath) != 0) {
			exportTitle.setForeground(changedColor);
		} else {
			exportTitle.setForeground(unchangedColor);
		}
	}

	// TMR HE only
	private void checkForChangedDicomDirPath() {
		if (dicomDirPath.getText().compareTo(originalDicomDirPath) != 0) {
			dicomDirTitle.setForeground(changedColor);
		} else {
			dicomDirTitle.setForeground(unchangedColor);
		}
	}

	// Shared method to add a new given path
	private void addLocalPath(String path) {
		// Duplicates are detected by exact string match, so "C:\a" and "C:\a\" count as two
		// different paths.
		if (path == null) {
			return;
		}
		int i = 0;
		for (i = 0; i < localListModel.size(); i++) {
			if (path.compareTo((String) localListModel.elementAt(i)) == 0) {
				return; // Local path already exists
			}
		}
		localListModel.addElement(path);
		checkForChangedLocalDocPath();
	}

	private void removeLocalPath() {
		// Removes the first entry equal to the selected value and then rechecks the colour.
		if (localPathList.getSelectedValue() == null) {
			return; // Nothing to remove
		}
		localListModel.removeElement(localPathList.getSelectedValue());
		checkForChangedLocalDocPath();
	}

	private void checkForChangedLocalDocPath() {
		int i = 0;
		int j = 0;
		boolean equal = true;
		boolean thisOneEquals = false;

		// The list counts as unchanged when every entry now listed is found among the original
		// paths; the loop stops at the first entry not found.
		for (i = 0; (i < localListModel.size()) && equal; i++) {
			thisOneEquals = false; // As default
			for (j = 0; (j < originalLocalPath.size()) && !thisOneEquals; j++) {
				if (((String) localListModel.elementAt(i)).compareTo((String) originalLocalPath.elementAt(j)) == 0) {
					thisOneEquals = true;
				}
			}
			equal &= thisOneEquals;
		}
		if (equal) {
			localTitle.setForeground(unchangedColor);
		} else {
			localTitle.setForeground(changedColor);
		}
	}
}
