/*
 * Edits the ordered list of hanging protocols that make up one sequence, with the list in the
 * centre, the selected protocol's description and option fields below it, and a column of edit,
 * import and export buttons on the right. The constructor keeps the sequence it was given, or
 * builds a default mammo sequence, and initDialog loads copies of its protocols into a list model.
 * Each selection change first writes the option panel's values back into the protocol shown until
 * then, then loads the new selection. On OK, validateInput numbers and names the protocols, stores
 * them in the sequence data and hands that data to HangingProtocolSequenceManager.
 */
package lorratec.om.hangingprotocol.sequence;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.property.DisplayableProperty;
import lorratec.awt.property.PropertyFieldCombo;
import lorratec.awt.property.PropertyFieldInteger;
import lorratec.awt.property.PropertyFieldText;
import lorratec.awt.property.PropertyFieldValidationException;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.enums.HangingProtocolField;
import lorratec.om.hangingprotocol.enums.HistoryOrdering;
import lorratec.om.hangingprotocol.sequence.parser.impl.XmlHangingProtocolSequenceParser;
import lorratec.om.hangingprotocol.ui.HangingProtocolSelectionDialog;
import lorratec.om.hangingprotocol.utils.MammoPartialViewUtils;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.LorratecDialog;
import lorratec.util.LorratecProperties;
import lorratec.util.VectorUtilities;
import lorratec.util.XmlUtilities;

public class HangingProtocolSequenceDialog extends AbstractOkCancelDialog {

	/**
	 * The saved values "Yes" and "No" are the strings that PartialViewListener compares against
	 * and that displayHangingProtocol writes as literals, so all of these must stay equal.
	 */
	private static PropertyFieldCombo.DefaultPropertyFieldComboItem YES=new PropertyFieldCombo.DefaultPropertyFieldComboItem(Language.translate("Yes"), "Yes");
	private static PropertyFieldCombo.DefaultPropertyFieldComboItem NO=new PropertyFieldCombo.DefaultPropertyFieldComboItem(Language.translate("No"), "No");

	/**
	 * updateDisplayedHangingProtocol passes the chosen saved value to
	 * HistoryOrdering.getHistoryOrdering, and displayHangingProtocol fills the combo from
	 * HistoryOrdering.getName(), so these saved strings are what the two directions exchange.
	 */
	private static PropertyFieldCombo.DefaultPropertyFieldComboItem ASC=new PropertyFieldCombo.DefaultPropertyFieldComboItem(Language.translate("Ascending"), "ASCENDING");
	private static PropertyFieldCombo.DefaultPropertyFieldComboItem DESC=new PropertyFieldCombo.DefaultPropertyFieldComboItem(Language.translate("Descending"), "DESCENDING");

	/**
	 * The option panel builds its combos from these arrays by index: index 1 of YES_NO for the
	 * CLUT and partial-view combos and index 0 of ASC_DESC for history ordering. Reordering an
	 * array changes which item those indexes pick.
	 */
	private static final PropertyFieldCombo.DefaultPropertyFieldComboItem[] YES_NO = new PropertyFieldCombo.DefaultPropertyFieldComboItem[] {
																								YES, NO
																								};
	private static final PropertyFieldCombo.DefaultPropertyFieldComboItem[] ASC_DESC = new PropertyFieldCombo.DefaultPropertyFieldComboItem[] {
		ASC,DESC
	};
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	private static final String TITLE = "Hanging Protocol Sequence Manager";
	
	private final JButton buttonCreate = new JButton("+");
	private final JButton buttonDelete = new JButton("-");
	private final JButton buttonUp = new JButton("^");
	private final JButton buttonDown = new JButton("v");
	private final JButton buttonImport = new JButton(Language.translate("Import"));
	private final JButton buttonExport = new JButton(Language.translate("Export"));
	private final JList hangingProtocolList = new JList();
	private final JLabel descriptionText = new JLabel();
	/**
	 * Stays null until initDialog runs buildSouthPanel, and onSelectionChanged dereferences it, so
	 * no selection handling can run before then.
	 */
	private JHangingProtocolOptionsPanel optionsPanel;
	
	/**
	 * The working copy of the sequence: import replaces it, its name is stamped on every protocol
	 * in validateInput, and it is what gets saved.
	 */
	private HangingProtocolSequenceData hangingProtocolSequenceData;
	/**
	 * The argument exactly as passed and possibly null; validateInput uses null to choose between
	 * adding a new preset and modifying an existing one.
	 */
	private final HangingProtocolSequenceData originalHPSequence;
	/**
	 * Recreated by importSequence, so code must read this field each time rather than keep a
	 * reference.
	 */
	private HangingProtocolSequenceListModel hangingProtocolSequenceListModel;
	
	private static final int buttonSpacing = 5;
	/**
	 * A single thread that only paces repeated deletion; the deletions themselves are handed to
	 * the Swing event thread. scheduledFuture holds the task of the current press so that
	 * releasing the mouse can cancel it.
	 */
	private ScheduledExecutorService scheduledExecutorService;
	private ScheduledFuture scheduledFuture;
	
	/**
	 * Only stores state here; the components are built later in initDialog, which reads
	 * hangingProtocolSequenceData, so that field must be set by the end of the constructor.
	 */
	public HangingProtocolSequenceDialog(Frame owner, HangingProtocolSequenceData hangingProtocolSequenceData) {
		super(owner, "");
		
		originalHPSequence = hangingProtocolSequenceData;
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		// With no sequence given, a new mammo sequence is made, named from the application
		// property mammo.sequence.name, and originalHPSequence stays null so OK adds it as a new
		// preset.
		if (hangingProtocolSequenceData == null) {
			hangingProtocolSequenceData = new HangingProtocolSequenceData();
			hangingProtocolSequenceData.setName(thisLorratecApplication.getProperties("mammo.sequence.name"));
			hangingProtocolSequenceData.setDescription("Hanging Protocol sequence for mammo");
			hangingProtocolSequenceData.setPresetGroup("mammo");
		}
		
		this.hangingProtocolSequenceData = hangingProtocolSequenceData;
		
		// Puts the button column, including OK and Cancel, on the right side of the dialog.
		setButtonPanelConstraints(BorderLayout.EAST);
		setTitle(Language.translate(TITLE));
	}

	@Override
	protected void initDialog() {
		super.initDialog();
		
		getMainPanel().setLayout(new BorderLayout());
		// The list is built first and registers the selection listener, but that listener only
		// fires on later user actions, after buildSouthPanel below has created optionsPanel.
		getMainPanel().add(buildHangingProtocolList(), BorderLayout.CENTER);
		getMainPanel().add(buildSouthPanel(), BorderLayout.SOUTH);
		
		// Runs once with no selection so the delete and move buttons start disabled and the
		// description starts blank.
		onSelectionChanged();
	}

	private JComponent buildHangingProtocolList() {
		// The model wraps each protocol through copy(), and the results only reach
		// hangingProtocolSequenceData when validateInput calls setSequence, so cancelling leaves
		// the stored sequence unchanged.
		hangingProtocolSequenceListModel = new HangingProtocolSequenceListModel(new ArrayList<>(hangingProtocolSequenceData.getSequence()));
		hangingProtocolList.setModel(hangingProtocolSequenceListModel);
		hangingProtocolList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		hangingProtocolList.getSelectionModel().addListSelectionListener(
		        new ListSelectionListener() {
		          public void valueChanged(ListSelectionEvent e) {
		        	  onSelectionChanged();
		          }
		        });
		
		JScrollPane listScroller = new JScrollPane(hangingProtocolList);
		listScroller.setPreferredSize(new Dimension(300, 300));
		return listScroller;
	}

	/**
	 * Runs on every selection change and once from initDialog; it gets its result from the current
	 * JList selection, which is null when nothing is selected.
	 */
	private void onSelectionChanged() {
		HangingProtocolWithParameters selectedHangingProtocol = getSelectedHangingProtocolWithParameters();
		
		buttonDelete.setEnabled(selectedHangingProtocol != null);
		buttonUp.setEnabled(selectedHangingProtocol != null);
		buttonDown.setEnabled(selectedHangingProtocol != null);
		// Must come before displayHangingProtocol: it saves the edits made for the previously
		// shown protocol before the panel is overwritten with the new one. When the selection
		// becomes empty, the panel keeps pointing at the last protocol shown.
		optionsPanel.updateDisplayedHangingProtocol();
		if (selectedHangingProtocol != null) {
			String text = selectedHangingProtocol.getHangingProtocol().getDescription();
			// Wrapping makes the JLabel render and wrap the text as HTML; for example "Two views"
			// becomes "<html>Two views</html>". Only the exact prefixes "<html>" and "<HTML>"
			// count as already wrapped.
			if (!text.startsWith("<html>") && !text.startsWith("<HTML>"))
				text = "<html>" + text + "</html>";
			descriptionText.setText(text);
			optionsPanel.displayHangingProtocol(selectedHangingProtocol.hangingProtocol);
		} else
			descriptionText.setText(" ");
		
		// The partial-view field is enabled only for protocols that MammoPartialViewUtils reports
		// as supporting it; with nothing selected, its enabled state is left as it was.
		if (optionsPanel.getHangingProtocolProperties() != null 
				&& optionsPanel.getHangingProtocolProperties().get(HangingProtocolField.P_PARTIAL_VIEW) != null
				&& selectedHangingProtocol != null) {
			optionsPanel.getHangingProtocolProperties().get(HangingProtocolField.P_PARTIAL_VIEW).setEnabled(
					MammoPartialViewUtils.isPartialViewSupported(selectedHangingProtocol.hangingProtocol));
		}
	}

	private JComponent buildSouthPanel() {
		JPanel southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		southPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0), BorderFactory.createEtchedBorder()));
		southPanel.add(buildDescription(), BorderLayout.CENTER);
		// The description label takes the centre, so it grows with the dialog while the option
		// fields keep their height at the bottom.
		southPanel.add(buildOptionsPanel(), BorderLayout.SOUTH);
		return southPanel;
	}

	private Component buildOptionsPanel() {
		optionsPanel = new JHangingProtocolOptionsPanel();
		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
		return optionsPanel;
	}

	private JComponent buildDescription() {
		descriptionText.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		return descriptionText;
	}

	@Override
	protected void addButtonsBeforeOKCancel(JPanel buttonPanel) {
		// Stacks the edit buttons vertically with 5-pixel struts between them; the glue at the end
		// absorbs any spare height after the export button.
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		buttonPanel.add(buttonCreate);
		buttonPanel.add(Box.createVerticalStrut(buttonSpacing));
		buttonPanel.add(buttonDelete);
		buttonPanel.add(Box.createVerticalStrut(buttonSpacing));
		buttonPanel.add(buttonUp);
		buttonPanel.add(Box.createVerticalStrut(buttonSpacing));
		buttonPanel.add(buttonDown);
		buttonPanel.add(Box.createVerticalStrut(buttonSpacing));
		buttonPanel.add(buttonImport);
		buttonPanel.add(Box.createVerticalStrut(buttonSpacing));
		buttonPanel.add(buttonExport);
		buttonPanel.add(Box.createVerticalGlue());
		
		buttonCreate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addHangingProtocol();
			}
		});
		// Keeps deleting entries as long as the button is held down
		buttonDelete.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Deletion is driven by a mouse listener, not an action listener, so only mouse
				// presses delete. The task first runs after 1 ms and then every 250 ms, and each
				// run posts deleteHangingProtocol to the Swing event thread because the list model
				// and JList must be changed there. Holding for 600 ms gives runs at about 1, 251
				// and 501 ms, so three entries are deleted.
				scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
					
					@Override
					public void run() {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								deleteHangingProtocol();
							}
						});
					}
				}, 1, 250, TimeUnit.MILLISECONDS);
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				// cancel(false) stops further runs without interrupting one in progress, so a
				// deletion already posted to the event thread can still happen after release.
				scheduledFuture.cancel(false);
			}
		});
		buttonUp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				moveUp();
			}
		});
		buttonDown.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				moveDown();
			}
		});
		// The component names give these buttons a fixed identifier that does not depend on the
		// translated label.
		buttonImport.setName("importSequence");
		buttonImport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				importSequence();
			}
		});
		buttonExport.setName("exportSequence");
		buttonExport.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exportSequence();
			}
		});
	}
	
	@Override
	protected void addButtonsBetweenOKCancel(JPanel buttonsPanel) {
		// Adds a 5-pixel gap between the OK and Cancel buttons, matching the spacing above.
		buttonsPanel.add(Box.createVerticalStrut(buttonSpacing));
	}
	
	private void exportSequence() {
		JFileChooser exportFileChooser = new JFileChooser();
		exportFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		exportFileChooser.setDialogTitle(Language.translate("Select directory to which export the sequence"));
		if (exportFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			File destinationFile = exportFileChooser.getSelectedFile();
			// Builds a separate sequence object from the protocols currently in the list, carrying
			// only the name, type description and preset group; the id and owner fields are not
			// exported.
			HangingProtocolSequenceData hangingProtocolSequenceDataToExport = new HangingProtocolSequenceData(getHanginProtocols());
			hangingProtocolSequenceDataToExport.setName(hangingProtocolSequenceData.getName());
			hangingProtocolSequenceDataToExport.setTypeDescription(hangingProtocolSequenceData.getTypeDescription());
			hangingProtocolSequenceDataToExport.setPresetGroup(hangingProtocolSequenceData.getPresetGroup());
			// The chooser accepts directories, so the common case writes hpSequence.xml inside the
			// chosen folder; a selection that is not an existing directory is used as the file
			// path itself.
			String destinationFilename = destinationFile.isDirectory() ? destinationFile.getAbsolutePath()+File.separator+"hpSequence.xml" : destinationFile.getAbsolutePath();
			try (Writer fileWriter = new FileWriter(destinationFilename);
					BufferedWriter writer = new BufferedWriter(fileWriter);) {
				hangingProtocolSequenceDataToExport.write(writer);
				LorratecDialog.infoDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Export successful"), Language.translate("The sequence has been exported successfully"));
			} catch (Exception e) {
				LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Export failed"), Language.translate("The sequence hasn't be exported\n" + e.getMessage()));
				LOGGER.error("Problem while exporting sequence", e);
			}
		}
	}
	
	private void importSequence() {
		// Starts browsing in the process's current working directory.
		JFileChooser importFileChooser = new JFileChooser(new File("."));
		importFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		importFileChooser.setMultiSelectionEnabled(false);
		importFileChooser.setDialogTitle(Language.translate("Select sequence file to import"));
		if (importFileChooser.showDialog(this, Language.translate("Import")) == JFileChooser.APPROVE_OPTION) {
			File sequenceFileToImport = importFileChooser.getSelectedFile();
			if (sequenceFileToImport != null) {
				try (Reader reader = new BufferedReader(new FileReader(sequenceFileToImport));) {
					HangingProtocolSequenceData sequenceData = new HangingProtocolSequenceData();
					XmlHangingProtocolSequenceParser.getInstance().parse(sequenceData, reader);
					// The parsed file supplies the protocols and the name, but the id, owner,
					// owner id, personal flag, site name and real name come from the sequence
					// being edited, so saving on OK keeps the identity of that sequence.
					sequenceData.setId(hangingProtocolSequenceData.getId());
					sequenceData.setOwner(hangingProtocolSequenceData.getOwner());
					sequenceData.setOwnerId(hangingProtocolSequenceData.getOwnerId());
					sequenceData.setPersonal(hangingProtocolSequenceData.isPersonal());
					sequenceData.setSiteName(hangingProtocolSequenceData.getSiteName());
					sequenceData.setRealName(hangingProtocolSequenceData.getRealName());
					// The working data and the model are only replaced after parsing succeeds, so
					// a file that fails to read or parse leaves the dialog as it was; that failure
					// is only logged, with no dialog shown.
					hangingProtocolSequenceData = sequenceData;
					hangingProtocolSequenceListModel = new HangingProtocolSequenceListModel(new ArrayList<>(hangingProtocolSequenceData.getSequence()));
					hangingProtocolList.setModel(hangingProtocolSequenceListModel);
					setTitle(Language.translate(TITLE));
				} catch (IOException | XmlUtilities.XMLParsingException e) {
					LOGGER.error("Problem while importing sequence", e);
				}
			}
		}
	}

	private void moveDown() {
		HangingProtocolWithParameters selectedHangingProtocol = getSelectedHangingProtocolWithParameters();
		hangingProtocolSequenceListModel.moveDown(selectedHangingProtocol);
		// Selects the same wrapper again at its new position and scrolls it into view, so repeated
		// clicks keep moving the same entry.
		hangingProtocolList.setSelectedValue(selectedHangingProtocol, true);
	}

	private void moveUp() {
		HangingProtocolWithParameters selectedHangingProtocol = getSelectedHangingProtocolWithParameters();
		hangingProtocolSequenceListModel.moveUp(selectedHangingProtocol);
		hangingProtocolList.setSelectedValue(selectedHangingProtocol, true);
	}

	private void deleteHangingProtocol() {
		int selectedIndex = hangingProtocolList.getSelectedIndex();
		hangingProtocolSequenceListModel.removeHangingProtocol(getSelectedHangingProtocolWithParameters());
		// Keeps the cursor at the same position, or at the new last row. For example, deleting row
		// 2 of 3 selects min(2, 1) = 1, and deleting row 0 selects the entry that moved up to row
		// 0. Once the list is empty the selection is null, so further ticks of the repeat timer
		// change nothing.
		if (hangingProtocolSequenceListModel.getSize() > 0)
			hangingProtocolList.setSelectedIndex(Math.min(selectedIndex, hangingProtocolSequenceListModel.getSize() - 1));
	}

	private void addHangingProtocol() {
		// The result code is read right after setVisible, so this depends on the selection dialog
		// blocking until it is closed.
		HangingProtocolSelectionDialog dialog = new HangingProtocolSelectionDialog((Frame)getOwner());
		dialog.setVisible(true);
		if (dialog.getResultCode() == RESULT_OK) {
			List<HangingProtocolData> hangingProtocols = dialog.getHangingProtocols();
			for (HangingProtocolData protocol : hangingProtocols)
				hangingProtocolSequenceListModel.addHangingProtocol(protocol.copy());
			if (hangingProtocolSequenceListModel.getSize() > 0)
				hangingProtocolList.setSelectedIndex(hangingProtocolSequenceListModel.getSize() - 1);
		}
	}

	private HangingProtocolWithParameters getSelectedHangingProtocolWithParameters() {
		return (HangingProtocolWithParameters)hangingProtocolList.getSelectedValue();
	}

	@Override
	protected boolean validateInput() throws Exception {
		// These are the protocol objects held by the list model, not copies, so the setters below
		// change the entries the dialog is showing.
		List<HangingProtocolData> newList = getHanginProtocols();
		if (newList != null && !newList.isEmpty()) {
			// The option fields of the selected protocol are written into it only on a selection
			// change, so they must be flushed here or the last edits would be lost on OK.
			optionsPanel.updateDisplayedHangingProtocol();
			for (int i = 0; i < newList.size(); i++) {
				HangingProtocolData hangingProtocol = newList.get(i);
				// Indexes follow the list order from 0, and each protocol is tagged with the
				// current sequence name, which after an import is the name read from the file.
				hangingProtocol.setIndex(i);
				hangingProtocol.setSequence(hangingProtocolSequenceData.getName());
				// Each name is checked only against the protocols before it; for example, the
				// third protocol is checked against the first two.
				HangingProtocolSequenceData.checkHPName(hangingProtocol, newList.subList(0, i));
			}
			hangingProtocolSequenceData.setSequence(newList);
			// A sequence passed into the constructor is modified in place through the manager; a
			// sequence built here is added with addUniquePreset.
			if (originalHPSequence != null)
				HangingProtocolSequenceManager.getInstance().modifyPreset(hangingProtocolSequenceData);
			else
				HangingProtocolSequenceManager.getInstance().addUniquePreset(hangingProtocolSequenceData);
			return true;
		} else {
			LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(), 
					Language.translate("Empty sequence"), 
					Language.translate("The sequence cannot be empty, it must contain at least one hanging protocol"));
			return false;
		}
	}

	private List<HangingProtocolData> getHanginProtocols() {
		// Maps the model's wrappers to their protocols in display order, reading the model's list
		// directly through the inner class.
		return VectorUtilities.transform(hangingProtocolSequenceListModel.sequence, new Operation<HangingProtocolWithParameters, HangingProtocolData>() {

			@Override
			public HangingProtocolData perform(HangingProtocolWithParameters object) {
				return object.getHangingProtocol();
			}
		});
	}
	
	
	/**
	 * Shows and edits the options of one protocol. displayProperties entries are stored under
	 * their string keys in the protocol's custom display layout map, while
	 * hangingProtocolProperties entries map to dedicated protocol setters. displayHangingProtocol
	 * loads a protocol and updateDisplayedHangingProtocol writes the fields back into that same
	 * protocol.
	 */
	public static class JHangingProtocolOptionsPanel extends JPanel {
		
		/**
		 * Set by displayHangingProtocol and null before the first call, which is what makes
		 * updateDisplayedHangingProtocol return early.
		 */
		private HangingProtocolData displayedHangingProtocol;
		private final Map<String, DisplayableProperty> displayProperties = new HashMap<>();
		private final Map<HangingProtocolField, DisplayableProperty> hangingProtocolProperties = new HashMap<>();
		
		/**
		 * Keeps the zoom and overlap fields consistent with the partial-view combo. zoomFactor is
		 * the same property as the ZOOM_FACTOR entry of displayProperties, as the panel
		 * constructor passes it.
		 */
		public class PartialViewListener implements ActionListener {
			private final DisplayableProperty partialViewOverlappingProperty;
			private final DisplayableProperty partialViewProperty;
			private final DisplayableProperty zoomFactor;

			public PartialViewListener(DisplayableProperty partialViewProperty, DisplayableProperty partialViewOverlappingProperty, DisplayableProperty zoomFactor) {
				this.partialViewProperty = partialViewProperty;
				this.partialViewOverlappingProperty = partialViewOverlappingProperty;
				this.zoomFactor = zoomFactor;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				// The overlap resets to 10 on every combo action, including when the same choice
				// is picked again.
				partialViewOverlappingProperty.setValue("10");
				// "No" clears the zoom, disables the overlap and re-enables the zoom; "Yes"
				// enables the overlap and fixes the zoom at 100. Any other value changes only the
				// overlap reset above.
				if (NO.getSavedValue().equals(partialViewProperty.getValue())) {
					displayProperties.get("ZOOM_FACTOR").setValue("");
					partialViewOverlappingProperty.setEnabled(false);
					zoomFactor.setEnabled(true);
				} else if (YES.getSavedValue().equals(partialViewProperty.getValue())) {
					partialViewOverlappingProperty.setEnabled(true);
					forceZoomTo100();
				}
			}
			
		}
		
		/**
		 * Creates the fields with their defaults: empty zoom text, CLUT invert "No", partial view
		 * "No", overlap 10 and ascending history ordering. The JComboBox cast relies on the
		 * partial-view field's component being a combo box.
		 */
		public JHangingProtocolOptionsPanel() {
			removeAll();
			displayProperties.put("ZOOM_FACTOR", new DisplayableProperty(Language.translate("Zoom factor"), new PropertyFieldText("")));
			displayProperties.put("CLUT_INVERT", new DisplayableProperty(Language.translate("Invert the clut"), new PropertyFieldCombo(YES_NO, 1)));
			
			hangingProtocolProperties.put(HangingProtocolField.P_COMPARE_WITH_HISTORY, new DisplayableProperty(Language.translate("History comparison ordering"), new PropertyFieldCombo(ASC_DESC, 0)));
			hangingProtocolProperties.put(HangingProtocolField.P_PARTIAL_VIEW, new DisplayableProperty(Language.translate("Partial view"), new PropertyFieldCombo(YES_NO, 1)));
			hangingProtocolProperties.put(HangingProtocolField.P_PARTIAL_VIEW_OVERLAPPING, new DisplayableProperty("     " + Language.translate("Min % of overlapping (1% to 15%)"), new PropertyFieldInteger("10")));
			JComboBox partialViewComboBox = (JComboBox)hangingProtocolProperties.get(HangingProtocolField.P_PARTIAL_VIEW).getPropertyField().getComponent(null);
			ActionListener partialViewListener = new PartialViewListener(hangingProtocolProperties.get(HangingProtocolField.P_PARTIAL_VIEW), 
					hangingProtocolProperties.get(HangingProtocolField.P_PARTIAL_VIEW_OVERLAPPING),displayProperties.get("ZOOM_FACTOR"));
			partialViewComboBox.addActionListener(partialViewListener);
			
			
			// With the vertical BoxLayout, the order of the add calls sets the on-screen order:
			// zoom, CLUT, partial view, overlap, history ordering.
			DisplayableProperty displayableProp = displayProperties.get("ZOOM_FACTOR");
			displayableProp.init();
			add(displayableProp);
			displayableProp = displayProperties.get("CLUT_INVERT");
			displayableProp.init();
			add(displayableProp);
			
			displayableProp = hangingProtocolProperties.get(HangingProtocolField.P_PARTIAL_VIEW);
			displayableProp.init();
			add(displayableProp);

			displayableProp = hangingProtocolProperties.get(HangingProtocolField.P_PARTIAL_VIEW_OVERLAPPING);
			displayableProp.init();
			add(displayableProp);

			displayableProp = hangingProtocolProperties.get(HangingProtocolField.P_COMPARE_WITH_HISTORY);
			displayableProp.init();
			add(displayableProp);
		}
		
		public void displayHangingProtocol(HangingProtocolData hangingProtocol) {
			displayedHangingProtocol = hangingProtocol;
			// Display keys missing from the protocol's custom layout map fall back to the field
			// default, so values from the previously shown protocol do not carry over.
			for (String property : displayProperties.keySet()) {
				String value = displayedHangingProtocol.getCustomDisplayLayoutProperties().get(property);
				DisplayableProperty displayableProperty = displayProperties.get(property);
				displayableProperty.setValue(value != null ? value : displayableProperty.getDefaultvalue());
			}
			DisplayableProperty displayableProperty = hangingProtocolProperties.get(HangingProtocolField.P_COMPARE_WITH_HISTORY);
			// A protocol with compareWithHistory equal to 0 gets a disabled ordering field whose
			// value is left unchanged; otherwise the field shows the protocol's ordering name.
			if (displayedHangingProtocol.getCompareWithHistory() == 0)
				displayableProperty.setEnabled(false);
			else {
				displayableProperty.setEnabled(true);
				displayableProperty.setValue(displayedHangingProtocol.getCompareWithHistoryOrder().getName());
			}
			
			DisplayableProperty partialViewProperty = hangingProtocolProperties.get(HangingProtocolField.P_PARTIAL_VIEW);
			// Writes the literal "Yes" or "No" matching the YES and NO saved values. A non-blank
			// stored ZOOM_FACTOR is applied again for the "No" case.
			if (partialViewProperty != null) {
				if (displayedHangingProtocol.isPartialView())
					partialViewProperty.setValue("Yes");
				else
				{
					partialViewProperty.setValue("No");

					String zoomFactor = displayedHangingProtocol.getCustomDisplayLayoutProperties().get("ZOOM_FACTOR");
					if(StringUtils.isNotBlank(zoomFactor)) {
						displayProperties.get("ZOOM_FACTOR").setValue(zoomFactor);
					}
				}
			}
			DisplayableProperty partialViewOverlappingProperty = hangingProtocolProperties.get(HangingProtocolField.P_PARTIAL_VIEW_OVERLAPPING);
			// Repeats the PartialViewListener rules for the loaded value. With "Yes", the zoom is
			// shown as 100 and disabled, and the overlap comes from the protocol instead of the
			// reset value 10.
			if (partialViewProperty != null) {
				if ("No".equals(partialViewProperty.getValue())) {
					partialViewOverlappingProperty.setValue("10");
					hangingProtocolProperties.get(HangingProtocolField.P_PARTIAL_VIEW_OVERLAPPING).setEnabled(false);
					displayProperties.get("ZOOM_FACTOR").setEnabled(true);
				} else if ("Yes".equals(partialViewProperty.getValue())) {
					hangingProtocolProperties.get(HangingProtocolField.P_PARTIAL_VIEW_OVERLAPPING).setEnabled(true);
					forceZoomTo100();
					if (partialViewOverlappingProperty != null) {
						partialViewOverlappingProperty.setValue(displayedHangingProtocol.getPartialViewOverlappingPercentage());
					}
				}
			}
		}

		/**
		 * Because updateDisplayedHangingProtocol stores any zoom value that differs from the
		 * field's default, a partial-view protocol is saved with ZOOM_FACTOR 100 whenever 100
		 * differs from that default.
		 */
		private void forceZoomTo100() {
			displayProperties.get("ZOOM_FACTOR").setValue("100");
			displayProperties.get("ZOOM_FACTOR").setEnabled(false);
		}
		
		public void updateDisplayedHangingProtocol() {
			if (displayedHangingProtocol == null)
				return;
			// The custom layout map is cleared first, so any key not managed by displayProperties
			// is dropped, and only values that differ from their field default are written back; a
			// value equal to the default leaves its key absent.
			displayedHangingProtocol.getCustomDisplayLayoutProperties().clear();
			for (String property : displayProperties.keySet()) {
				DisplayableProperty displayableProperty = displayProperties.get(property);
				String value = displayableProperty.getValue();
				String defaultValue = displayableProperty.getDefaultvalue();
				if (value == null || value.equals(defaultValue))
					displayedHangingProtocol.getCustomDisplayLayoutProperties().remove(property);
				else
					displayedHangingProtocol.getCustomDisplayLayoutProperties().put(property, value);
			}
			
			// The ordering is written back even when the field is disabled, using whatever value
			// the combo holds.
			displayedHangingProtocol.setCompareWithHistoryOrder(HistoryOrdering.getHistoryOrdering(hangingProtocolProperties.get(HangingProtocolField.P_COMPARE_WITH_HISTORY).getValue()));
			
			DisplayableProperty partialView = hangingProtocolProperties.get(HangingProtocolField.P_PARTIAL_VIEW);
			boolean partialViewActivated = false;
			if (partialView != null) {
				// The stored Yes and No are turned into a boolean by LorratecProperties.getBoolean.
				partialViewActivated = LorratecProperties.getBoolean(partialView.getValue());
				displayedHangingProtocol.setPartialView(partialViewActivated);
			}
			// The overlap is validated only when partial view is on; an invalid entry shows an
			// error and stores 10. With partial view off, the overlap is always stored as 10.
			if(partialViewActivated) {
				DisplayableProperty partialViewOverlapping = hangingProtocolProperties.get(HangingProtocolField.P_PARTIAL_VIEW_OVERLAPPING);
				if(partialViewOverlapping != null) {
					try {
						partialViewOverlapping.getPropertyField().validate();
						displayedHangingProtocol.setPartialViewOverlappingPercentage(Integer.parseInt(partialViewOverlapping.getValue()));
					} catch (PropertyFieldValidationException pfvException) {
						LorratecDialog.errorDialog(thisLorratecApplication.getReferenceFrame(),
							Language.translate("Wrong overlapping percentage"),
							Language.translate("Default value of overlapping percentage used: ")+"10%");
						displayedHangingProtocol.setPartialViewOverlappingPercentage(10);
					}
				}
			} else {
				displayedHangingProtocol.setPartialViewOverlappingPercentage(10);
			}
		}
		
		/**
		 * Returns the live map, so callers such as onSelectionChanged can enable or disable
		 * individual fields directly.
		 */
		public Map<HangingProtocolField, DisplayableProperty> getHangingProtocolProperties() {
			return hangingProtocolProperties;
		}
	}
	
	
	/**
	 * Gives each list row its own object: with no equals override, indexOf in the model matches by
	 * identity, so moves and deletes hit the exact row even if two protocols have equal text.
	 * toString supplies the JList row text.
	 */
	public static class HangingProtocolWithParameters {
		private HangingProtocolData hangingProtocol;
		
		HangingProtocolWithParameters(HangingProtocolData hangingProtocol) {
			this.hangingProtocol = hangingProtocol;
		}

		public HangingProtocolData getHangingProtocol() {
			return hangingProtocol;
		}
		
		@Override
		public String toString() {
			return hangingProtocol.toString();
		}
	}
	
	/**
	 * An inner class because addHangingProtocol uses the dialog's getHanginProtocols for the name
	 * check. Every change fires the matching list event so the JList repaints and its selection
	 * follows.
	 */
	public class HangingProtocolSequenceListModel extends AbstractListModel {
		
		private final List<HangingProtocolWithParameters> sequence = new ArrayList<>();
		
		/**
		 * Wraps a copy of each given protocol, so changes made in the dialog stay out of the given
		 * list's objects.
		 */
		public HangingProtocolSequenceListModel(List<HangingProtocolData> hangingProtocolList) {
			for (HangingProtocolData protocol : hangingProtocolList)
				sequence.add(new HangingProtocolWithParameters(protocol.copy()));
		}

		@Override
		public Object getElementAt(int index) {
			return sequence.get(index);
		}

		@Override
		public int getSize() {
			return sequence.size();
		}

		public void addHangingProtocol(final HangingProtocolData hangingProtocol) {
			if (hangingProtocol != null) {
				// The name is checked against every protocol already in the list before the new
				// one is appended. The protocol itself is not copied here; addHangingProtocol in
				// the dialog passes copies.
				HangingProtocolSequenceData.checkHPName(hangingProtocol, getHanginProtocols());
				sequence.add(new HangingProtocolWithParameters(hangingProtocol));
				fireIntervalAdded(this, sequence.size() - 1, sequence.size() - 1); 
			}
		}

		public void removeHangingProtocol(HangingProtocolWithParameters hangingProtocol) {
			if (hangingProtocol != null) {
				// The wrapper must be in the list, because a missing one would give index -1 to
				// remove.
				int index = sequence.indexOf(hangingProtocol);
				sequence.remove(index);	
				fireIntervalRemoved(this, index, index);
			}
		}

		public void moveUp(HangingProtocolWithParameters hangingProtocol) {
			if (hangingProtocol != null) {
				int index = sequence.indexOf(hangingProtocol);
				// At index 0 nothing moves. Otherwise, for example, index 2 is reinserted at 1 and
				// rows 1 to 2 are reported as changed.
				if (index > 0) {
					sequence.remove(index);
					sequence.add(index - 1, hangingProtocol);
				}
				fireContentsChanged(sequence, index - 1, index);
			}
		}

		public void moveDown(HangingProtocolWithParameters hangingProtocol) {
			if (hangingProtocol != null) {
				int index = sequence.indexOf(hangingProtocol);
				// The last row stays in place. Otherwise, for example, index 1 of 4 moves to 2 and
				// rows 1 to 2 are reported as changed.
				if (index < sequence.size() - 1) {
					sequence.remove(index);
					sequence.add(index + 1, hangingProtocol);
				}
				fireContentsChanged(sequence, index, index + 1);
			}
		}

		/**
		 * Returns the live backing list; changes made through it fire no list events.
		 */
		public List<HangingProtocolWithParameters> getSequence() {
			return sequence;
		}
	}
}
