/*
 * Drives a remote tool through its RMI interface the way a workflow would, so that media printing
 * can be tried by hand. At construction it reads defaults from system properties or user
 * preferences, fills the form and lists the ".header" files of a directory. Connect looks the tool
 * up by URL and registers a listener. Print then loads the selected headers, asks the tool which
 * element ids it wants and sends each of those with its file path and length. Disconnect clears
 * the tool reference, so a new connect is needed before printing again.
 */
package lorratec.entity.tmpTool.simul;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.ListSelectionModel;

import lorratec.db.Correspondancies;
import lorratec.db.Doctor;
import lorratec.db.El2D;
import lorratec.db.basicElHeader;
import lorratec.entity.tmp.MediaAuditInfo;
import lorratec.entity.tmpTool.TMPToolInterface;
import lorratec.generic.AnonymousInfo;
import lorratec.om.dm;
import lorratec.om.image.dicomStudy;
import lorratec.runtime.ExitCode;
import lorratec.startup.ExitDoor;
import lorratec.util.StorageUtilities;
import lorratec.util.LorratecDBException;
import lorratec.util.LorratecDialog;

/**
  This class is used to emulate the Workflow calling methods in a lorratec.entity.tmpTool.TmpTool through its 		Api.

 */

public class WorkflowSimulator extends WorkflowSimulatorGui {

	/**
	 * Holds the URL last used by onConnect.
	 */
	String toolUrl ;
	/**
	 * Holds the file names shown in the list; computeAvailableDocuments replaces it with a new
	 * Vector, so the list has to be given it again with setListData after each scan.
	 */
	Vector availableDocuments = new Vector();

	/**
	 * Stays null until a lookup succeeds and again after disconnect; onPrint refuses to run while
	 * it is null.
	 */
	TMPToolInterface tool ;
	int mediaCounter ;
	/**
	 * Created once in the constructor and reused for every connect and disconnect; stays null if
	 * creating it throws RemoteException, after the error dialog.
	 */
	TmpToolListener toolListener ;
	/**
	 * Directory scanned for documents, set from the defaults and then by Browse.
	 */
	private String directoryName;


	/*
	 * Construct the frame
	 */
	public WorkflowSimulator() throws LorratecDBException {
		// getDefaultValues has to run before updateDirectoryLabel and computeAvailableDocuments,
		// because both read directoryName, which it sets.
		try {
			toolListener = new TmpToolListener();
		} catch (RemoteException ex) {
			LorratecDialog.dialog( "Error", ex.getMessage(), "OK", null,
			                      this, LorratecDialog.ICON_ERROR );
		}
		Correspondancies.initialize(null, true);
		// Exit when the frame is closed
		this.addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				onExit( ExitCode.WINDOW_CLOSED );
			}
		} );
		this.setBounds( 20, 310, 700, 450 );
		getDefaultValues();
		updateDirectoryLabel();
		computeAvailableDocuments();

		documentsList.setListData(availableDocuments );
		documentsList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		documentsList.setSelectedIndex(0);
	}

	private void getDefaultValues() {

		// For each key a system property wins over the stored preference, which wins over the
		// built-in default.
		final String defaultUrl = getDefaultPropertyValue("lorratec.workflowsimulator.url", "//:4009/TMPToolCd.tools.example");
		final String defaultLayout = getDefaultPropertyValue("lorratec.workflowsimulator.layout", "CdLayout");
		final String defaultDirectory = getDefaultPropertyValue("lorratec.workflowsimulator.directory", "C:\\telemis\\telemis\\entity\\tmpToolCd\\demo");
		final String defaultMediaName = getDefaultPropertyValue("lorratec.workflowsimulator.mediaid", "MEDIA");
		final String defaultLanguage = getDefaultPropertyValue("lorratec.workflowsimulator.language", "ENG");
		final String defaultReferring = getDefaultPropertyValue("lorratec.workflowsimulator.referring", "Jane Smith");
		final String defaultCopies = getDefaultPropertyValue("lorratec.workflowsimulator.copies", "1");

		directoryName = defaultDirectory ;
		
		connectionUrlTextField.setText(defaultUrl);
		layoutTextField.setText(defaultLayout);
		nameTextField.setText(defaultMediaName);

		languageTextField.setText(defaultLanguage);
		recipientTextField.setText(defaultReferring);
		copiesTextField.setText(defaultCopies);
		// The id and the anonymisation fields always start from fixed values, not from stored
		// preferences.
		idTextField.setText("MEDIAID");


		anonIdTextField.setText("AnonId");
		anonNameTextField.setText("anonName");
		anonAccNbTextField.setText("AnonAccNb");
		anonCompleteCheckBox.getModel().setSelected(true);
	}

	/**
	 * Writes under the keys that getDefaultValues reads, so the next launch starts from these
	 * values.
	 */
	private void saveDefaultValues() {
	
		saveDefaultPropertyValue("lorratec.workflowsimulator.url", connectionUrlTextField.getText());
		saveDefaultPropertyValue("lorratec.workflowsimulator.layout", layoutTextField.getText());
		saveDefaultPropertyValue("lorratec.workflowsimulator.directory", directoryName);
		saveDefaultPropertyValue("lorratec.workflowsimulator.mediaid", idTextField.getText());
		saveDefaultPropertyValue("lorratec.workflowsimulator.language", languageTextField.getText());
		saveDefaultPropertyValue("lorratec.workflowsimulator.referring", recipientTextField.getText());
		saveDefaultPropertyValue("lorratec.workflowsimulator.copies", copiesTextField.getText());
	}

	private void saveDefaultPropertyValue(String key,String value) {
		// Both reading and saving use the node for this class's package, so they see the same
		// stored values.
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		prefs.put(key, value);
	}

	private String getDefaultPropertyValue(String propertyName, String defaultValue) {
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		// For example, starting with -Dlorratec.workflowsimulator.copies=3 gives "3" whatever the
		// stored preference holds.
		return  System.getProperty( propertyName,
		                            prefs.get( propertyName,
		                                       defaultValue ) );
	}

	private void updateDirectoryLabel() {
		directoryLabel.setText("Documents :"+directoryName);		
	}


	/**
	 * The window is disposed before ExitDoor.exit is called, so it is released before the process
	 * ends.
	 */
	protected void onExit( ExitCode exitCode ) {
		// Close everything
		dispose();
		// And exit
		ExitDoor.exit( exitCode.getExitCode(), getClass().getName(), null,
		               "Exit request" );
	}


	protected void onBrowse() {
		JFileChooser chooser ;
		chooser = new JFileChooser(new File(directoryName));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showOpenDialog(this);
		// Only an approved choice changes the directory; Cancel leaves both the directory and the
		// list as they were.
		if(returnVal == JFileChooser.APPROVE_OPTION) {
			directoryName = chooser.getSelectedFile().getAbsolutePath();
			computeAvailableDocuments();
			documentsList.setListData(availableDocuments );
		}
	}

	protected void onConnect() {
		toolUrl = connectionUrlTextField.getText();
		try {
			// If the lookup throws, tool keeps its earlier value; if addListener throws, tool is
			// already set to the new stub.
			tool= (TMPToolInterface) Naming.lookup(toolUrl);
			tool.addListener(toolListener);
		} catch (Exception ex) {
			LorratecDialog.dialog( "Error", ex.getMessage(), "OK", null,
			                      this, LorratecDialog.ICON_ERROR );
		}
	}
	protected void onDisconnect() {
		// Nothing to unregister when no connection was made.
		if ( tool == null) return;
		try {
			tool.removeListener(toolListener);
		} catch (Exception ex) {
			LorratecDialog.dialog( "Error", ex.getMessage(), "OK", null,
			                      this, LorratecDialog.ICON_ERROR );
		}
		// Cleared even when removeListener failed, so printing needs a new connect.
		tool = null ;
	}
	protected void onAnon() {

	}
	protected void onPrint() {
		
		Object[]selection = documentsList.getSelectedValues();
		if (selection==null) {
			LorratecDialog.dialog( "Error", "Select documents first", "OK", null,
			                      this, LorratecDialog.ICON_ERROR );
			return ;
		}
		
		if (tool==null) {
			LorratecDialog.dialog( "Error", "Connect to a TmeTool first", "OK", null,
			                      this, LorratecDialog.ICON_ERROR );
			return ;
		}
		
		// elements and elementIds grow together: the ids go to the tool and the headers are kept
		// to match the ids it returns.
		Vector elements = new Vector();
		Vector elementIds = new Vector();
		for (int i=0;i<selection.length;i++) {
			File file = new File(directoryName,(String)selection[i]) ;
			dm doc = new dm();
			// Only the header is loaded from disk; the element data is reached later through each
			// header's URL.
			doc.loadHeaderOnlyFromDisk(file.getName(),file.getParent()) ;
			Vector elts = doc.getElementsVector();
			for (int j=0;j<elts.size();j++) {
				basicElHeader header = basicElHeader.copy((basicElHeader)elts.elementAt(j));
				elements.addElement(header);
				elementIds.addElement(header.getId());
			}			
		}
		String mediaId = idTextField.getText();
		String layout = layoutTextField.getText();
		String mediaName = nameTextField.getText();
		// For example, "2" gives 2 copies; "two" shows the error and returns before preferences
		// are saved or the tool is contacted.
		int copies = 1;
		try {
			copies = Integer.valueOf(copiesTextField.getText()).intValue();
		} catch (NumberFormatException e) {
			LorratecDialog.dialog( "Error", "Invalid number of copies", "OK", null,
			                      this, LorratecDialog.ICON_ERROR );
			return ;		
		}
		String recipient = recipientTextField.getText();
		Doctor doctor = null ;
		// An empty recipient sends a null doctor; otherwise the text is used for both name
		// arguments, stamped with the current time.
		if (!"".equals(recipient)) {
			doctor = new Doctor(recipient,recipient,Calendar.getInstance());
		}
		String language = languageTextField.getText();

		AnonymousInfo anonInfo = null ;
		// anonInfo stays null unless anonymisation is checked, and then it carries the three text
		// fields and the completeness flag.
		if (anonymizeCheckBox.getModel().isSelected()) {
			anonInfo = new AnonymousInfo(anonNameTextField.getText(),anonIdTextField.getText(),anonAccNbTextField.getText(),anonCompleteCheckBox.getModel().isSelected());
		}

		// Saved after the input checks but before the remote calls, so the values are kept even if
		// printing then fails.
		saveDefaultValues();
		try {
			// The tool answers with the ids of the elements it wants transferred; only those are
			// sent below.
			List eltsToTransfer = tool.printMedia("Workflow Simulator",mediaId, doctor, copies, 
			                                      layout, mediaName, language, elementIds,anonInfo,new MediaAuditInfo(),-1);
			for (int i=0;i<elements.size();i++) {
				basicElHeader header = (basicElHeader)elements.elementAt(i);
				// Headers whose id is not in the returned list are skipped.
				if (eltsToTransfer.contains(header.getId())) {
					File urlFile = StorageUtilities.getFileFromUrl(header.getUrl()) ;
					// A dicomStudy is transferred as an El2D
					basicElHeader belToTransfer ;
					if (header instanceof dicomStudy) {
						belToTransfer = new El2D();
						belToTransfer.copyFrom((dicomStudy)header);
					}
					else 
						belToTransfer = header ;
					
					// Each element is sent with the absolute path and byte length of the file
					// behind its URL.
					tool.transferElement(mediaId, belToTransfer,urlFile.getAbsolutePath(),urlFile.length());
				}
			}
		} catch (Exception ex) {
			LorratecDialog.dialog( "Error", ex.getMessage(), "OK", null,
			                      this, LorratecDialog.ICON_ERROR );
		}		

	}

	protected void computeAvailableDocuments() {
		//list all ".header" files in the directory
		File myDirectory = new File(directoryName) ;
		// File.list returns null when the directory is missing or cannot be read; the null check
		// then leaves the list empty.
		String[] files = myDirectory.list();
		availableDocuments = new Vector();
		if (files!=null) {
			for (int i=0;i<files.length;i++) {
				// The match ignores case, so "scan.HEADER" is listed as well as "scan.header".
				if (files[i].toLowerCase().endsWith(".header")) {
					availableDocuments.addElement(files[i]);
				}
			}
		}
	}
}
