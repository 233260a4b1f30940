/*
 * Builds a dialog where the user picks a destination directory, a field profile and XML or CSV
 * format for exporting the headers of the documents selected in the BorneGUI. The model holds the
 * documents, the export file and the profiles read from an application property, and notifies
 * listeners when the directory changes; the view registers itself as a listener and refreshes its
 * table and path field. Pressing Export checks the input, then queues a DicomHeaderExportCommand
 * on the browser's DMManager and closes the dialog, so the export itself runs outside this class.
 */
package telvetro.entity.tmr.dicomheaderexport;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.table.DefaultTableModel;

import lorratec.awt.actions.ActionList;
import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.CombinedProgressModel;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.ProgressMonitorProgressModelAdaptor;
import lorratec.util.LorratecDialog;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

import telvetro.entity.tmr.DicomHeaderExportCommand;

public class DicomHeaderExportGUI {

	/**
	 * Profile name that CSV export refuses; launchExport keeps the dialog open when it is combined
	 * with CSV.
	 */
	private static final String ALL = "ALL";
	
	/** Dialog title */
      public static final String WINDOW_TITLE =Language.translate("Export Dicom headers");
    
    /** Dialog text */
      public static final String DIALOG_TEXT = Language.translate("Export Dicom headers to XML/CSV file");
    
    /** The arbitrary mvc triad - model. */
    private DicomHeaderExportModel model;
    
    /** The arbitrary mvc triad - view. */
    private DicomHeaderExportView view;
    
    /** The dialog's parent */
    private Frame frame;



    /**
     * Initializes a new {@link DicomHeaderExportGUI}.
     */
    public DicomHeaderExportGUI(String title, String text, Frame frame, boolean modal, BorneGUI borne) {
        this.frame = frame;
        // The model comes first because the view constructor registers on it and reads its file,
        // documents and profiles.
        this.model = new DicomHeaderExportModel(borne);
        this.view = new DicomHeaderExportView(title, text, frame, modal, this.model);
    }
    
    /**
     * @return the view
     */
    public DicomHeaderExportView getView() {
        return this.view;
    }

    /**
     * Holds the state the export needs and notifies registered listeners when the destination
     * directory changes.
     */
    public class DicomHeaderExportModel implements IEventProducer {
    	
    	/**
    	 * Initial file name in the user's home directory; its .csv extension matches the CSV radio
    	 * button selected by default.
    	 */
    	private static final String DEFAULT_FILE = "export.csv";
    	
	      /** Set of registered {@link IEventListener}s */
	      private Set<IEventListener> listeners = new HashSet<IEventListener>();
        
    	/** Exported file*/
    	private File exportFile = new File(System.getProperty("user.home")+File.separator+DEFAULT_FILE);
    	
    	/** Documents to export */
    	private List<DocMM> documents;
        
        /**
         * Profile name to list of tag paths; the keys fill the profile combo box and the chosen
         * list is passed as the export fields.
         */
        private Map<String,List<String>> parameterExportHeader;

		public DicomHeaderExportModel(BorneGUI borne) {
			// The selection is read once, so documents selected after the dialog opens are not
			// included.
			this.documents = borne.getSelectedDocMMs();
			String exportProfile = thisLorratecApplication.getProperties("exportDicomHeaderProfile");
			this.parameterExportHeader = ActionList.groupActionsFromString(exportProfile,false);
		}

		/**
	     * {@inheritDoc}
	     * @see lorratec.util.event.IEventProducer#addEventListener(lorratec.util.event.IEventListener)
	     */
	    @Override
	    public void addEventListener(IEventListener listener) {
		if (listener == null) {
		    throw new IllegalArgumentException("listener argument cannot be null");
		}
		
		this.listeners.add(listener);
	    }

	    /**
	     * {@inheritDoc}
	     * @see lorratec.util.event.IEventProducer#removeEventListener(lorratec.util.event.IEventListener)
	     */
	    @Override
	    public void removeEventListener(IEventListener listener) {
		if (listener == null) {
		    throw new IllegalArgumentException("listener argument cannot be null");
		}
		
		this.listeners.remove(listener);
	    }

	    /**
	     * {@inheritDoc}
	     * @see lorratec.util.event.IEventProducer#fireEvent(lorratec.util.event.Event)
	     */
	    @Override
	    public void fireEvent(Event event) {
		// Listeners are called synchronously on the caller's thread, in no fixed order since the
		// set is a HashSet.
		for (IEventListener listener : this.listeners) {
		    listener.eventReceived(event);
		}
	    }

    	/**
    	 * This method returns the documents to export.
    	 * @return the list of documents.
    	 */
    	public List<DocMM> getDocuments() {
    	    return this.documents;
    	}
    	/**
    	 * Getter for the exportFile.
    	 * @return The exportFile.
    	 */
    	public File getFile() {
    	    return this.exportFile;
    	}
    	
    	/**
    	 * Moves the exportFile into the given directory, keeping its name.
    	 * @param exportDir The directory in which to place the exportFile.
    	 */
    	public void setFile(File exportDir) {
    	    // Only an existing directory is accepted; null or a plain file returns without change
    	    // and without an event. Example: with /home/u/export.xml and directory /data, the file
    	    // becomes /data/export.xml and the event makes the view refresh its path field.
    	    if (exportDir != null && exportDir.isDirectory()) {
    		String fileName = null;
    		if (this.exportFile == null) {
    		    fileName = DEFAULT_FILE; 
    		} else {
    		    fileName = this.exportFile.getName();
    		}
    		this.exportFile = new File(exportDir.getAbsolutePath()+File.separator+fileName);
    	    } else {
    		return;
    	    }
    	    this.fireEvent(new Event<DicomHeaderExportModel>(this));
    	}
    	public Map<String, List<String>> getParameterExportHeader() {
			return parameterExportHeader;
		}
    	public void modifyExtension(String oldExtension ,String newExtension) {
    		// String.replace swaps every occurrence in the absolute path, not only the suffix, and
    		// no event is fired, so callers refresh the path field themselves. Example:
    		// /data/export.csv becomes /data/export.xml; a path without oldExtension is left as
    		// is.
    		this.exportFile  = new File( this.exportFile.getAbsolutePath().replace(oldExtension, newExtension));
    	}
    	
    }    
    
    /**
     * The dialog itself; button clicks arrive through actionPerformed and model changes through
     * eventReceived.
     */
    public class DicomHeaderExportView extends LorratecDialog implements ActionListener, IEventListener {

    	private JPanel jpTitle = new JPanel();
    	private JPanel jpDestination = new JPanel();
    	private JPanel jpDocuments = new JPanel();
    	private JPanel jpConfirm = new JPanel();
    	
    	private JPanel profilePanel = new JPanel();

    	private JButton jbBrowse = new JButton(Language.translate("Choose a directory"));
    	private JButton jbExport = new JButton(Language.translate("Export"));
    	private JButton jbCancel = new JButton(Language.translate("Cancel"));
    	
    	private JTextField jtfPath = new JTextField();
    	private JTable jtDocuments = new JTable();
    	
    	private JComboBox profiles;
    	
    	private JLabel jtTitle = new JLabel(Language.translate("Export DICOM headers into file"));
    	private JLabel jlFileToExportTo = new JLabel(Language.translate("Export File"));
    	private JLabel profileLabel = new JLabel(Language.translate("Profile"));
    	private  JLabel format = new JLabel(Language.translate("Format"));
    	private JRadioButton xml = new JRadioButton(Language.translate("XML"),false);
    	private JRadioButton csv = new JRadioButton(Language.translate("CSV"),true);
    	private ButtonGroup export = new ButtonGroup();

        private DicomHeaderExportModel model;

		public DicomHeaderExportView(String title, String text, Frame frame, boolean modal,DicomHeaderExportModel model) {
		    super(title, text, frame, modal);
		    this.model = model;
		    // Registered before init so later directory changes made through the model update this
		    // view.
		    this.model.addEventListener(this);
		    this.init();
		}
		
		private void init() {
			this.setLayout(new GridBagLayout());
		    this.jbBrowse.addActionListener(this);
		    this.jbExport.addActionListener(this);
		    this.jbCancel.addActionListener(this);
		    
		    this.jpTitle.setLayout(new FlowLayout());
		    this.jtTitle.setFont(new java.awt.Font("Verdana", Font.BOLD, 18));
		    this.jpTitle.add(this.jtTitle);
		    
		    this.jtfPath.setText(this.model.getFile().getAbsolutePath());
		    
		    this.jpDestination.add(this.jlFileToExportTo);
		    this.jpDestination.add(this.jtfPath);
		    this.jpDestination.add(jbBrowse);
		    
		    this.fillUpDocumentTable();
		    this.jpConfirm.add(this.jbExport);
		    this.jpConfirm.add(this.jbCancel);
		    this.jpDocuments.add(new JScrollPane(this.jtDocuments));
		    
		    // A JComboBox selects its first item by default, so a profile is chosen whenever the
		    // map has a key; launchExport compares the selection to ALL and uses it as the key for
		    // the field list.
		    profiles = new JComboBox(this.model.getParameterExportHeader().keySet().toArray());
		    profilePanel.add(this.profileLabel);
		    profilePanel.add(this.profiles);
		    
		    // The group makes the two formats exclusive; each radio button has its own listener,
		    // not this dialog, and only rewrites the file extension.
		    this.export.add(this.xml);
		    this.export.add(this.csv);
		    this.xml.addActionListener(
		    		new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							DicomHeaderExportView.this.model.modifyExtension(".csv", ".xml");
							// Needed because modifyExtension fires no event.
							DicomHeaderExportView.this.jtfPath.setText(DicomHeaderExportView.this.model.getFile().getAbsolutePath());
						}						
		    		}
		    	);
		    this.csv.addActionListener(
		    		new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							DicomHeaderExportView.this.model.modifyExtension(".xml", ".csv");
							DicomHeaderExportView.this.jtfPath.setText(DicomHeaderExportView.this.model.getFile().getAbsolutePath());
						}
		    	});
		    
		    profilePanel.add(format);
		    profilePanel.add(this.xml);
		    profilePanel.add(this.csv);
		    this.positionPanels();
		}
		
		/**
		 * Shows one read-only row per document name, or a single message row when nothing is
		 * selected; setEnabled(false) keeps the table from being edited.
		 */
		private void fillUpDocumentTable() {
		    List<DocMM> documents = this.model.getDocuments();
		    if (documents != null && !documents.isEmpty()) {
				DefaultTableModel tableModel = (DefaultTableModel)this.jtDocuments.getModel();
				int size = documents.size();
				String[] columns = new String[]{Language.translate("Documents")};
				String[][] table = new String[size][1];
				for (int i = 0 ; i < size ; i++) {
				    DocMM doc = documents.get(i);
				    table[i][0] = doc.getName();
				}
				tableModel.setDataVector(table,columns);
				tableModel.fireTableDataChanged();
				this.jtDocuments.setEnabled(false);
		    } else {
				String[] columns = new String[]{"Documents"};
				String[][] data = new String[1][1];
				data[0][0] = Language.translate("No documents were selected!");
				DefaultTableModel tableModel = (DefaultTableModel)this.jtDocuments.getModel();
				tableModel.setDataVector(data,columns);
				this.jtDocuments.setEnabled(false);
		    }
		}
		
		/**
		 * Lays out the panels of the dialog in a grid bag and packs it.
		 */
		private void positionPanels() {
		    // Rows 0 to 3 span three columns; the confirm panel sits alone in column 2 of row 9,
		    // and since GridBagLayout gives empty rows no height it lands just below the
		    // documents.
		    GridBagConstraints gbc = new GridBagConstraints(); // create gridbag constraints
		    
	    	gbc.fill = GridBagConstraints.HORIZONTAL; // fill horizontally - we know the size is OK.
		    gbc.gridx = 0; // start with column 0
		    gbc.gridwidth = 3; // span over three columns
		    gbc.gridy = 0;
	    	this.add(this.jpTitle, gbc);

	    	gbc.fill = GridBagConstraints.HORIZONTAL; // fill horizontally - we know the size is OK.
		    gbc.gridx = 0; // start with column 0
		    gbc.gridwidth = 3; // span over three columns
		    gbc.gridy = 1;
	    	this.add(this.jpDestination, gbc);
	    	
	    	gbc.fill = GridBagConstraints.HORIZONTAL; // fill horizontally - we know the size is OK.
		    gbc.gridx = 0; // start with column 0
		    gbc.gridwidth = 3; // span over three columns
		    gbc.gridy = 2;
	    	this.add(this.profilePanel, gbc);
	    	
	    	gbc.fill = GridBagConstraints.HORIZONTAL; // fill horizontally - we know the size is OK.
		    gbc.gridx = 0; // start with column 0
		    gbc.gridwidth = 3; // span over three columns
		    gbc.gridy = 3;
		    // The constraints object is reused, so this weight also applies to the confirm panel
		    // added next.
		    gbc.weightx = 4.0; // this main part gets all remaining horizontal space
	    	this.add(this.jpDocuments, gbc);
	    	
	    	gbc.fill = GridBagConstraints.HORIZONTAL; // fill horizontally - we know the size is OK.
		    gbc.gridx = 2; // start with column 2
		    gbc.gridwidth = 1; // span over one column
		    gbc.gridy = 9;
	    	this.add(this.jpConfirm, gbc);
		    
		    this.pack();
		}
		
		/**
		 * Called from eventReceived after the model's directory changes.
		 */
		public void update() {			    
		    this.fillUpDocumentTable();
		    this.jtfPath.setText(this.model.getFile().getAbsolutePath());
		}
		
		/**
		 * {@inheritDoc}
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
		    // The cast holds because only the three buttons register this listener; the radio
		    // buttons use their own anonymous listeners.
		    JButton button = (JButton) e.getSource();
		    if (button.equals(this.jbBrowse)) {
			this.browseForDestinationDirectory();
		    } else if (button.equals(this.jbExport)) {
			this.launchExport();
		    } else if (button.equals(this.jbCancel)) {
			this.dispose();
		    }
		}
	
		/**
		 * Lets the user pick the directory in which the export file is written.
		 */
		private void browseForDestinationDirectory() {
		    // Create a file chooser
		    JFileChooser jfcDestination = new JFileChooser(jtfPath.getText());
		    // Directories only, because setFile ignores anything that is not a directory and keeps
		    // the current file name.
		    jfcDestination.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		    int result = jfcDestination.showOpenDialog(this);
		    switch (result) {
				case JFileChooser.CANCEL_OPTION	: {
				    break;
				}
				// A chooser error closes the whole export dialog after the message, not just the
				// chooser.
				case JFileChooser.ERROR_OPTION	: {
				    LorratecDialog.errorDialog(DicomHeaderExportGUI.this.frame,
					    Language.translate("An error occured while choosing an export directory!"),
					    Language.translate("Please try again"));
				    this.dispose();
				    break;
				}
				case JFileChooser.APPROVE_OPTION: {
				    File file = jfcDestination.getSelectedFile();
				    // setFile fires an event whose update already refreshes the field; the next
				    // line sets the same path again.
				    this.model.setFile(file);
				    jtfPath.setText(this.model.getFile().getAbsolutePath());
				    break;
				}
		    }
		}
		
		/**
		 * Queues the header export command for the selected documents and closes the dialog.
		 */
		private void launchExport() {
		    // With nothing selected the dialog shows an error and closes, since the document list
		    // is fixed when the model is built.
		    if (this.model.getDocuments() == null || this.model.getDocuments().isEmpty()) {
				LorratecDialog.errorDialog(DicomHeaderExportGUI.this.frame, 
					Language.translate("No headers to export"),
					Language.translate("You have not selected any documents for header export!"));
				this.dispose();
				return;
		    }
		    
		    // Unlike the empty-selection case the dialog stays open so the user can change format
		    // or profile.
		    if (this.csv.isSelected() && ALL.equals(this.profiles.getSelectedItem())) {
				LorratecDialog.errorDialog(DicomHeaderExportGUI.this.frame, 
						Language.translate("Impossible to export"),
						Language.translate("You may not export in csv with the profile 'ALL' "));
					return;
			}
		    
		    // Progress runs from 0 to 100; setMillisToPopup holds the popup back for at least one
		    // second.
		    ProgressMonitor progressMonitor = new ProgressMonitor(thisLorratecApplication.getReferenceFrame(),
		                                                          Language.translate("Export DICOM headers"),
		                                                          "",
		                                                          0,
		                                                          100);
		    progressMonitor.setMillisToPopup(1000);
		    // The command is given both this monitor and the main window's controller progress
		    // model, joined in a CombinedProgressModel.
		    ProgressMonitorProgressModelAdaptor progressModel = new ProgressMonitorProgressModelAdaptor(progressMonitor);
		    ProgressModel controlerProgressModel = ((BorneGUI)thisLorratecApplication.getReferenceFrame()).getControlerProgressModel();
		    // The selected profile name is the key into the profile map; its list of tag paths
		    // becomes the fields the exporter resolves.
		    List<String> fields = this.model.getParameterExportHeader().get(this.profiles.getSelectedItem());
		    // The destination is read from the text field rather than the model, so a path typed
		    // by hand is the one exported to; the XML button state picks the format.
		    DMManagerCommand command = new DicomHeaderExportCommand(this.model.getDocuments(),new File(this.jtfPath.getText()),(BorneGUI)thisLorratecApplication.getReferenceFrame(),new CombinedProgressModel(controlerProgressModel,progressModel),fields,xml.isSelected());
		    DMManager manager = DMManager.getBrowserDMManager();
		    // The command is only queued at normal priority; the dialog closes right away and does
		    // not wait for the export.
		    manager.setCommand(command, CommandPriority.PRIORITY_NORMAL);
		    this.dispose();
		}
		
	    @Override
	    public void eventReceived(Event event) {
	    	// Only events from this dialog's own model refresh the view.
	    	if (event.getSource() == model) {
	    	    this.update();
	    	}
	    }
    }
}
