/*
 * Runs a Swing dialog for choosing a stored DICOM store destination preset, editing its fields,
 * saving or removing presets, optionally editing patient demographics, and then sending either the
 * images of a viewer or a list of DocMM documents. The window is built lazily on the first
 * setVisible call. Choosing a list entry copies that preset's fields and site settings into the
 * form. Send saves edited fields as a new preset when they differ from the selection. It then
 * resolves the preset, may echo the destination and hand it to DicomStore, and disposes the
 * dialog. Patient edits are kept in a WkObject that is passed to every store.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.enums.IdType;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.AbstractDialog;
import lorratec.awt.AbstractFormDialog;
import lorratec.awt.ChangeDemographicsDialog;
import lorratec.awt.SaveNewPreset;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.entity.dicomStoreScp.DicomEchoScu;
import lorratec.entity.tmrhe.QrInfo;
import lorratec.generic.userPreferences.ServerUserInstancesManager;
import lorratec.om.image.dicomprint.ui.component.FilmerWindow;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.LorratecDialog;
import lorratec.worklist.WkObject;

public class DicomSendChooser extends AbstractFormDialog
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Static, so every chooser instance reads and edits the same preset manager.
	 */
	private static DicomSendPresetManager cipm = DicomSendPresetManager.getPresetManager();

	private ImageSliceViewer viewer = null;
	/**
	 * Used only when no viewer is set, because send checks the viewer first; editInfoAction reads
	 * its first element.
	 */
	private List<DocMM> docMMs =  null;
	/**
	 * Holds the preset last resolved by start or saveIfNeeded.
	 */
	private DicomSendInfo dsi = null;

	private JPanel centralPanel = null;
	private JPanel buttonsPanel = null;

	/**
	 * Lets setVisible call buildTheGUI every time while the components are created only once.
	 */
	private boolean guiIsBuilt = false;

	private JList list1 = null;
	private ListModel listModel = null;

	private JLabel labelIPAddress = null;
	private JLabel labelHisAE = null;

	private JTextField textHisAE = null;

	private JTextField textIPAddress = null;

	private JLabel labelIPport = null;
	private JTextField textIPport = null;

	private JButton buttonSend = null;
	private JButton buttonSave = null;
	private JButton buttonEditInfo = null;
	private JButton buttonDelete = null;
	private JButton buttonCancel = null;
	private JLabel labelMyAE = null;
	private JTextField textMyAE = null;


	// variables de la classe SymAction
	private SymAction actionListener = null;

	/**
	 * Routes each button click by comparing the event source with the button fields.
	 */
	private class SymAction implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();
			if (object == DicomSendChooser.this.buttonSend) {
				sendAction();
			}
			else if (object == DicomSendChooser.this.buttonCancel) {
				closeAction();
			}
			else if (object == DicomSendChooser.this.buttonSave) {
				saveAction();
			}
			else if (object == DicomSendChooser.this.buttonDelete) {
				removeAction();
			}
			else if (object == DicomSendChooser.this.buttonEditInfo) {
				editInfoAction();
			}
		}
	}


	private SymWindow aSymWindow = null;
	private SymMouse aSymMouse = null;

	private JFrame parent;

	/**
	 * Set to true in start as soon as a preset resolves, even when the echo is declined or nothing
	 * is sent; closing by Cancel or Escape leaves it false.
	 */
	private boolean result = false;
	/**
	 * When true, start makes the chosen preset the manager's default.
	 */
	private boolean saveDestinationAsDefault = false;
	/**
	 * When true, stores run on another thread; when false, the docMMs path runs them on the
	 * calling thread.
	 */
	private boolean runSeparateThread = true;
	private boolean publish=false;

	/**
	 * Read only inside buildTheGUI, so it must be set before the first setVisible call.
	 */
	private boolean displayButtonEditPatient=false;
	/**
	 * Patient overrides from a confirmed Edit patient dialog, passed to each DicomStore; null
	 * means no override.
	 */
	private WkObject wkoUpdatePatientInfo = null;
	/**
	 * Set by a confirmed patient edit so the next docMMs send gives each document its own new
	 * series UID; cleared after that send.
	 */
	private boolean mustGenerateNewSeriesIUID = false;
	private ProgressModel controlerProgressModel;
	/**
	 * When false, start records the chosen preset and closes without echoing or sending.
	 */
	private boolean doSend = true;

	/**
	 * A double-click calls start directly, skipping saveIfNeeded, so unsaved edits in the text
	 * fields are neither stored nor used.
	 */
	private class SymMouse extends java.awt.event.MouseAdapter
	{
		public void mouseClicked(java.awt.event.MouseEvent event)
		{
			Object object = event.getSource();
			if (((object == DicomSendChooser.this.list1)) & (event.getClickCount() >= 2)) {
				start();
			}
		}
	}

	/**
	 * Each selection change refills the form from the selected preset.
	 */
	private class myListSelectionListener implements ListSelectionListener 
	{
		public void valueChanged(ListSelectionEvent e) 
		{
			list1_MouseClick();
		}
	}


	public DicomSendChooser(JFrame parent) {

		this(parent,true);
	}

	public DicomSendChooser(JFrame parent,boolean doSend) {
		super(parent, Language.translate("Choose your DICOM store destination"));
		this.parent=parent;
		this.doSend = doSend;
	}
	/**
	 * Runs once per dialog. It creates the list on the shared preset model, the label and field
	 * grid, the site controls and the button column. It then selects the default preset, which
	 * fires the selection listener and fills the fields.
	 */
	private void buildTheGUI() {

		if (guiIsBuilt)
			return;

		buildMainPane();

		actionListener = new SymAction();

		aSymWindow = new SymWindow();
		aSymMouse = new SymMouse();

		this.addWindowListener(aSymWindow);

		centralPanel = new JPanel();
		centralPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,5));

		BorderLayout centralLayout = new BorderLayout();
		centralLayout.setVgap(20);
		centralPanel.setLayout(centralLayout);

		listModel = DicomSendPresetManager.getPresetManager().getListModel();

		list1 = new JList(listModel);
		list1.setCellRenderer(new PresetManager.PresetCellRenderer());
		list1.addMouseListener(aSymMouse);
		list1.addListSelectionListener(new myListSelectionListener());
		list1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JScrollPane scrollList = new JScrollPane(list1);

		centralPanel.add(BorderLayout.CENTER, scrollList);

		// The fields go into the inherited main panel; the two-column grid puts each label beside
		// its field.
		JPanel textsPanel = getMainPanel();
		GridLayout textsLayout = new GridLayout(0,2);
		textsLayout.setHgap(10);
		textsLayout.setVgap(10);

		textsPanel.setLayout(textsLayout);

		labelMyAE = new JLabel(Language.translate("My AE Title"));

		textsPanel.add(labelMyAE);

		textMyAE = new JTextField();
		textsPanel.add(textMyAE);


		labelHisAE = new JLabel(Language.translate("Destination AE Title"));

		textsPanel.add(labelHisAE);

		textHisAE = new JTextField();
		textsPanel.add(textHisAE);

		labelIPAddress = new JLabel(Language.translate("IP Address"));

		textsPanel.add(labelIPAddress);

		textIPAddress = new JTextField();
		textsPanel.add(textIPAddress);

		labelIPport = new JLabel(Language.translate("IP port"));
		textsPanel.add(labelIPport);

		textIPport = new JTextField();
		textsPanel.add(textIPport);

		// selectedPreset is only set by start, so on a first build it is still null.
		buildSiteInformation(selectedPreset,false);

		centralPanel.add(BorderLayout.SOUTH, textsPanel);

		buttonsPanel = new JPanel();

		GridLayout buttonsLayout = new GridLayout(0, 1);
		buttonsLayout.setVgap(10);

		buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10,5,10,10));
		buttonsPanel.setLayout(buttonsLayout);

		buttonSave = new JButton(Language.translate("Save") + " ...");

		buttonSave.addActionListener(actionListener);
		buttonSave.setMinimumSize(new Dimension(70,20));
		buttonSave.setMaximumSize(new Dimension(130,30));
		buttonsPanel.add(buttonSave);

		buttonDelete = new JButton(Language.translate("Remove"));

		buttonDelete.addActionListener(actionListener);
		buttonDelete.setMinimumSize(new Dimension(70,20));
		buttonDelete.setMaximumSize(new Dimension(130,30));
		buttonsPanel.add(buttonDelete);

		buttonEditInfo = new JButton(Language.translate("Edit patient"));

		buttonEditInfo.addActionListener(actionListener);
		buttonEditInfo.setMinimumSize(new Dimension(70,20));
		buttonEditInfo.setMaximumSize(new Dimension(130,30));
		// The Edit patient button is added only when allowDisplayingEditPatientButton was called
		// before the build.
		if(displayButtonEditPatient){
			buttonsPanel.add(Box.createVerticalStrut(12));
			buttonsPanel.add(buttonEditInfo);
		}

		// The strut and glue push Send and Cancel to the bottom of the column.
		buttonsPanel.add(Box.createVerticalStrut(20));

		buttonsPanel.add(Box.createVerticalGlue());

		buttonSend = new JButton(Language.translate("Send"));

		buttonSend.addActionListener(actionListener);

		buttonSend.setDefaultCapable(true);
		// Pressing Enter in the dialog triggers Send.
		this.getRootPane().setDefaultButton( buttonSend );

		buttonSend.setMinimumSize(new Dimension(70,20));
		buttonSend.setMaximumSize(new Dimension(130,30));

		buttonsPanel.add(buttonSend);

		buttonCancel = new JButton(Language.translate("Cancel"));

		buttonCancel.addActionListener(actionListener);
		buttonCancel.setMinimumSize(new Dimension(70,20));
		buttonCancel.setMaximumSize(new Dimension(130,30));
		buttonsPanel.add(buttonCancel);

		BorderLayout mainLayout = new BorderLayout();
		mainLayout.setHgap(15);

		getContentPane().setLayout(mainLayout);

		this.getRootPane().setBorder(BorderFactory.createBevelBorder(10));
		getContentPane().add(BorderLayout.CENTER, centralPanel );
		getContentPane().add(BorderLayout.EAST,buttonsPanel );

		// pack is overridden as empty in this class, so the window size comes from setMinimumSize
		// below.
		pack();
		AbstractDialog.positionRelativeToOwner(this,parent);

		AbstractDialog.addEscapeActionListener(this,new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				closeAction();
			}
		});

		// Selecting the default fires myListSelectionListener, so the form opens already filled.
		DicomSendInfo defaultDicomDestination = DicomSendPresetManager.getPresetManager().getDefaultDicomDestination(null);
		if (defaultDicomDestination != null) {
			list1.setSelectedValue(defaultDicomDestination, true);
		}

		this.setMinimumSize(new Dimension(450,400));
		guiIsBuilt=true;


	}

	/**
	 * Empty labels fill the label column, so each site option lines up under the value column of
	 * the two-column grid.
	 */
	@Override
	public void positionSiteInformation() {
		super.addLabel(new JLabel(Language.translate("Site")+" : "));
		super.addValue(this.getAvailableOnAllSites());
		this.getMainPanel().add(new JLabel(""));
		super.addValue(this.getAvailableOnCurrentSite());
		this.getMainPanel().add(new JLabel(""));
		super.addValue(this.getAvailableOnCustomSite());
		this.getMainPanel().add(new JLabel(""));
		super.addValue(this.getSiteName());
	}

	public void pack() {

	}

	/**
	 * Builds the window before showing it; a setVisible(false) call also builds it.
	 */
	public void setVisible(boolean visible) {
		buildTheGUI();
		super.setVisible(visible);

	}
	public void setImageWindow(ImageSliceViewer imageSliceViewer) {
		this.viewer = imageSliceViewer;
	}


	/**
	 * Raw list; send and editInfoAction cast its elements to DocMM.
	 */
	public void setDocMMs(List docMMs) {
		this.docMMs = docMMs;
	}

	private class SymWindow extends java.awt.event.WindowAdapter
	{
		public void windowClosing(java.awt.event.WindowEvent event)
		{
			Object object = event.getSource();
			if (object == DicomSendChooser.this) {
				closeAction();
			}
		}
	}

	/**
	 * Closes without touching result, so getResult reports false unless start has already run.
	 */
	private void closeAction() {

		dispose();
	}

	/**
	 * Saving first turns edited fields into a selected preset, which start then resolves by name.
	 */
	private void sendAction() {

		saveIfNeeded();
		start();

	}

	/**
	 * Looks the preset up again by name in the shared manager and copies its address, port and AE
	 * titles into the form. Site controls change only when checkSite("") gives a non-blank current
	 * site.
	 */
	private void list1_MouseClick() {
		Info select =  (Info)list1.getSelectedValue();

		if (select == null)
			return;
		DicomSendInfo ci = (DicomSendInfo)cipm.getPreset(select.getName());
		if (ci != null)
		{
			textIPAddress.setText(ci.ip);
			textIPport.setText(ci.port);
			textMyAE.setText(ci.getMyAeTitle());
			textHisAE.setText(ci.getHisAeTitle());

			String defaultSiteNameFromTmsAdress = ServerUserInstancesManager.getInstance().checkSite("");
			if(StringUtils.isNotBlank(defaultSiteNameFromTmsAdress)) {
				//le site est defini et l'intention est de s'y restreindre.
				if (StringUtils.isNotBlank(ci.getSiteName()) && !"ALL SITES".equals(ci.getSiteName())) {
					//si un site est defini pour ce preset
					if (this.getSiteName() != null) {
						this.getSiteName().setText(ci.getSiteName());
					}
					//site specifique autre que all sites coche le site specifique
					this.getAvailableOnCurrentSite().setSelected(ci.getSiteName().equals(defaultSiteNameFromTmsAdress));
					this.getAvailableOnAllSites().setSelected(false);
				} else {
					//all sites / aucun site ne doit etre specifie
					this.getAvailableOnAllSites().setSelected(true);

					if (this.getSiteName() != null) {
						this.getSiteName().setText("");
					}
					this.getAvailableOnCurrentSite().setSelected(false);
				}
			}
		}

	}
	/**
	 * Asks for a preset name and saves the current fields as a new preset.
	 * @return the saved preset, or null if none was saved
	 */
	private Info saveAction() {

		// Without a site-name field the preset is saved with an empty site, which is then replaced
		// by "ALL SITES".
		String siteName = this.getSiteName() != null ? this.getSiteName().getText() : "";

		// The destination AE title also fills the move AE title. The name given here is not kept,
		// because validateInput stores a QrInfo under the typed name.
		final DicomSendInfo dicomSendInfo = new DicomSendInfo(textIPAddress.getText(), textIPport.getText(), textMyAE.getText(), textHisAE.getText(), textHisAE.getText(), "temp", siteName);
		if(StringUtils.isEmpty(siteName)){
			dicomSendInfo.setSiteName("ALL SITES");
		}

		SaveNewPreset newPresetDialog = new SaveNewPreset(cipm,
				Language.translate("Save a preset"),
				Language.translate("Enter the name of the new preset"),
				parent) {

			// Runs when the user confirms the name: after the base check passes, it adds the
			// preset under the typed name from getText.
			@Override
			protected boolean validateInput() throws Exception {

				if (super.validateInput() == false)
					return false;

				QrInfo qrInfo = new QrInfo(dicomSendInfo.getIp(), dicomSendInfo.getPort(), dicomSendInfo.getMyAeTitle(), dicomSendInfo.getHisAeTitle(), dicomSendInfo.getMoveAeTitle(), getText(), dicomSendInfo.getSiteName());
				cipm.addNewPreset(qrInfo);
				return true;
			}
		};

		newPresetDialog.setVisible(true);

		// The form is cleared whether or not a preset was saved.
		textIPport.setText("");
		textIPAddress.setText("");
		textMyAE.setText("");
		textHisAE.setText("");

		// Looked up by the typed name so saveIfNeeded can select the new entry in the list.
		return cipm.getPreset(newPresetDialog.getText());
	}

	/**
	 * Prefills the dialog from earlier edits if there are any, else from the first document's
	 * first element. Needs docMMs set and non-empty, because get(0) runs first. A confirmed dialog
	 * replaces wkoUpdatePatientInfo with a fresh WkObject and asks for new series UIDs.
	 */
	private void editInfoAction() {

		ChangeDemographicsDialog dialog = new ChangeDemographicsDialog(parent);

		dialog.setDisplayedProperties(new int[] {0,1,3});
		dialog.setAllowImport(false);
		dialog.setMustShowAnonymisePatientInfoCheckBox(true);
		DocMM doc = docMMs.get(0);
		// Earlier edits win, so reopening the dialog shows the last values entered.
		if(wkoUpdatePatientInfo!=null ){
			PersonIdentifier primary = wkoUpdatePatientInfo.getPersonIdentifiers().getPrimaryIdentifier();

			dialog.setPatientName(wkoUpdatePatientInfo.getPatientName());
			if(primary != null) {
				dialog.setPatientId(primary.getValue());
			}
			dialog.setPersonIdentifiers(wkoUpdatePatientInfo.getPersonIdentifiers());
			dialog.setStudyId(wkoUpdatePatientInfo.getAccessionNumber());
			dialog.setMustAnonymisePatientInfo(wkoUpdatePatientInfo.mustAnonymisePatientInfo());

		}else if(doc!=null){

			// the first element is not necessarily an ElMM
			basicElHeader bel = doc.getFirstElement();

			if(bel!=null){
				Patient p = null;
				String accessionNumber = null;

				if (bel instanceof ElMM) {
					ElMM elMM = (ElMM) bel;
					p = elMM.getPatient();
					accessionNumber = elMM.getExamIndex();
				}
				// avoid a NPE when no patient is available
				if (p==null){
					// An empty patient keeps the following getters from running on null.
					p = new Patient("", null);
				}
				if (accessionNumber == null)
					accessionNumber = "";
				dialog.setPatientName(p.getName());
				dialog.setPatientId(p.getPrimaryIdentifierValue());
				dialog.setPersonIdentifiers(p.getPersonIdentifiers());
				dialog.setStudyId(accessionNumber);
			}
		}
		dialog.setVisible(true);
		if(dialog.isCancelResult()){
			return;
		}else{
			mustGenerateNewSeriesIUID = true;
			this.wkoUpdatePatientInfo = new WkObject();
			this.wkoUpdatePatientInfo.setPatientName(dialog.getPatientName());
			this.wkoUpdatePatientInfo.setAccessionNumber(dialog.getAccessionNumber());
			this.wkoUpdatePatientInfo.setMustAnonymisePatientInfo(dialog.isMustAnonymisePatientInfo());
			// The edited patient id is written into the existing primary identifier. Without one,
			// a local primary is created only if the id is non-empty; an empty id leaves no
			// primary.
			PersonIdentifiers personIdentifiers = dialog.getPersonIdentifiers();
			if(personIdentifiers.getPrimaryIdentifier() != null) {
				personIdentifiers.getPrimaryIdentifier().setValue(dialog.getPatientId());
			}else if(StringUtils.isNotEmpty(dialog.getPatientId())){
				personIdentifiers.setPrimaryIdentifier(new PersonIdentifier(IdType.PRIMARY, dialog.getPatientId(), IssuerManager.getInstance().getLocal()));
			}

			this.wkoUpdatePatientInfo.setPersonIdentifiers(personIdentifiers);

		}
	}

	private void removeAction() {

		// The question comes before the selection check; a return value of 1 abandons the removal.
		if(LorratecDialog.dialog(Language.translate("Remove a preset"),Language.translate("Are you sure that you want to remove this preset ?"),Language.translate("OK"),Language.translate("Cancel"),parent,LorratecDialog.ICON_QUESTION)==1)
			return;

		Info select =  (Info)list1.getSelectedValue();
		if (select == null)
			return;
		DicomSendInfo ci = (DicomSendInfo)cipm.getPreset(select.getName());
		cipm.destroyInfo(ci);

	}

	/**
	 * Resolves the selected preset by name, stores it in selectedPreset, optionally makes it the
	 * default, sets result, echoes and sends when doSend is true, and always disposes on success
	 * paths.
	 */
	private void start() {

		Info select =  (Info)list1.getSelectedValue();
		if (select == null)
		{
			LorratecDialog.dialog(Language.translate("Impossible to send"),Language.translate("Please select first a preset in the list."),Language.translate("OK"),null,parent,LorratecDialog.ICON_ERROR);

			return;
		}

		// A name missing from the manager gets the same message as an empty selection.
		dsi = (DicomSendInfo)cipm.getPreset(select.getName());
		if (dsi == null)
		{
			LorratecDialog.dialog(Language.translate("Impossible to send"), Language.translate("Please select first a preset in the list."), Language.translate("OK"),null,parent,LorratecDialog.ICON_ERROR);

			return;
		}

		selectedPreset = dsi;

		if (saveDestinationAsDefault)
			cipm.setDefaultPreset(dsi.getName(),parent);

		result = true;

		// If the echo fails and the user declines, nothing is sent, yet the dialog still closes
		// with result true.
		if (doSend && continueIfDestinationNotAlive(dsi, parent)) {
			send(dsi);
		}

		dispose();
	}

	/**
	 * Returns true when the echo succeeds or when it throws, since the exception is only logged
	 * and noEcho stays false. When the echo returns false, a FilmerWindow owner gets false at once
	 * and any other owner is asked OK or Cancel.
	 */
	public static boolean continueIfDestinationNotAlive(DicomSendInfo dsi,JFrame current) {

		boolean noEcho = false;
		try {
			DicomEchoScu des = new DicomEchoScu(dsi);
			if(!des.run()){
				noEcho = true;
			}
		}
		catch (Exception e) {
			LOGGER.error("Impossible to verify the destination ",e);
		}

		if (noEcho)
		{
			if (current instanceof FilmerWindow) {
				return false;
			}
			else {
				// The preset name is added only when non-empty; otherwise the message ends with ":
				// ".
				String text = Language.translate("The DICOM destination is not alive")+": "+(dsi!=null && StringUtils.isNotEmpty(dsi.name)?dsi.name:"");

				text += "\n";
				text += Language.translate("Continue ?");

				return LorratecDialog.okCancelDialog(Language.translate("The DICOM destination is not alive"),text,current,LorratecDialog.ICON_WARNING);
			}
		}
		else
			return true;
	}

	/**
	 * A set viewer takes priority over docMMs. controlerProgressModel is given only to the docMMs
	 * stores.
	 */
	protected void send(DicomSendInfo dsi) {

		if (viewer != null)
		{
			DicomStore dicomStore = new DicomStore(dsi,viewer);
			dicomStore.setPublish(publish);
			dicomStore.addWorklistInfo(this.wkoUpdatePatientInfo);
			if (runSeparateThread)
				dicomStore.start();
		}
		else if (docMMs!=null)
		{
			// Each document gets its own clone of the patient overrides and a new series UID
			// derived from its study UID. The study UID is null when the first element is not an
			// ElMM. Stores run one after another inside this runnable.
			if(mustGenerateNewSeriesIUID){
				Runnable runnable = new Runnable() {
					public void run() {
						Iterator iter = docMMs.iterator();
						while (iter.hasNext()) {
							DocMM doc = (DocMM)iter.next();
							// the first element is not necessarily an ElMM
							String studyUID = null;
							basicElHeader bel = doc.getFirstElement();
							if (bel instanceof ElMM) {
								ElMM elMM = (ElMM) bel;
								studyUID = elMM.getStudyInstanceUID();
							}
							// Cloning keeps each document's series UID from overwriting another's.
							WkObject wko = wkoUpdatePatientInfo.cloneThis();
							wko.setSeriesUID(DicomUtilities.getNewSeriesInstanceUID(studyUID));
							DicomStore dicomStore = new DicomStore(dsi,doc,true);
							dicomStore.setPublish(publish);
							dicomStore.addWorklistInfo(wko);
							dicomStore.setControlerProgressModel(controlerProgressModel);
							dicomStore.run();
						}
					}
				};
				if(!runSeparateThread) {
					runnable.run();
				}else {
					Thread thread = new Thread(runnable);
					thread.start();
				}
			}else {
				// One store handles all documents with a shared, possibly null, set of patient
				// overrides.
				DicomStore dicomStore = new DicomStore(dsi,this.docMMs,true);
				dicomStore.setPublish(publish);
				dicomStore.addWorklistInfo(wkoUpdatePatientInfo);
				dicomStore.setControlerProgressModel(controlerProgressModel);
				if(!runSeparateThread) {
					dicomStore.run();
				}else {
					dicomStore.start();
				}
			}
			// The background loop reads wkoUpdatePatientInfo, not this flag, so clearing it here
			// does not change a send that is running.
			mustGenerateNewSeriesIUID = false;
		}
	}


	/**
	 * Returns early when IP, port and my AE title are all empty (the destination AE is not
	 * checked). It also returns when the four fields equal the selected preset. Otherwise it opens
	 * the save dialog: for example, changing a selected preset's port from 104 to 11112 triggers
	 * it, then selects the saved preset.
	 */
	private void saveIfNeeded() {
		// if textfield is empty, there is nothing to remember

		if ("".equals(textIPAddress.getText()) && "".equals(textIPport.getText()) && "".equals(textMyAE.getText())) {
			return;
		}

		// check if this preset allready exist

		Info select =  (Info)list1.getSelectedValue();
		if (select!= null)
		{
			dsi = (DicomSendInfo)cipm.getPreset(select.getName());

			if (textIPAddress.getText().equals(dsi.ip)
					&& textIPport.getText().equals(dsi.port)
					&& textMyAE.getText().equals(dsi.myAeTitle)
					&& textHisAE.getText().equals(dsi.hisAeTitle)) {
				return;
			}
		}
		Info selected = saveAction();
		if (selected != null)
			list1.setSelectedValue(selected, true);

	}
	
	@Override
	public boolean getResult() {
		return result;
	}
	@Override
	protected boolean validateInput() throws Exception {
		return false;
	}
	/**
	 * Call before the first setVisible, because the flag is read only while the GUI is built.
	 */
	public void allowDisplayingEditPatientButton() {
		this.displayButtonEditPatient = true;

	}
	public void setControlerProgressModel(ProgressModel controlerProgressModel) {
			this.controlerProgressModel = controlerProgressModel;
	}

	/**
	 * Set by start; buildTheGUI passes it to buildSiteInformation.
	 */
	private DicomSendInfo selectedPreset = null;

	protected DicomSendInfo getSelectedPreset() {
		return this.selectedPreset;
	}
}
