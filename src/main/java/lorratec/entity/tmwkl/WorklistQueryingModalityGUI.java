/*
 * A Swing dialog edits one WorklistQueryingModality through two tabs. The Basic tab holds the
 * description, the AET and the room and modality filter lists, and the Advanced tab holds check
 * boxes, some paired with text values. initDialog builds the widgets and then fillFromConfig
 * copies the configuration into them; validateInput runs fillConfig, which writes the widget state
 * back into the same object. The two lists are edited in DefaultListModels owned by ListPanel
 * instances and are copied into fresh lists only in fillConfig. Nothing here calls writeToFile, so
 * only the object in memory changes.
 */
package lorratec.entity.tmwkl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.worklist.WkManager;
import lorratec.worklist.WorklistDbClient;
import lorratec.worklist.WorklistStorer;

/**
 * Dialog to configure a worklist querying modality
 */
public class WorklistQueryingModalityGUI extends AbstractOkCancelDialog {
	/**
	 * The same object the caller passed in; fillConfig mutates it in place. When it is null,
	 * fillFromConfig does nothing.
	 */
	private final WorklistQueryingModality config;
	
	private JTextField aetField;
	private JTextField descriptionField;
	/**
	 * Raw DefaultListModel holding String entries; fillConfig casts each element back to String.
	 */
	private DefaultListModel roomsListModel;
	private DefaultListModel modalitiesListModel;
	/**
	 * Each optional text value pairs a check box with a text field, and the box decides in
	 * fillConfig whether the text is kept or replaced by "".
	 */
	private JCheckBox isForceModality;
	private JTextField forceModality;
	private JCheckBox isTodayOnly;
	private JCheckBox isUpperCase;
	private JCheckBox isGroupByStudy;
	private JCheckBox isAddProcedureID;
	private JCheckBox isCodingScheme;
	private JCheckBox isIgnoreProtocolCode;
	private JTextField codingScheme;
	
    /**
     * Constructs a new dialog to configure a worklist client
     *
     * @param parent parent frame
     * @param cfg    configuration to edit
     */
    public WorklistQueryingModalityGUI(Frame parent, final WorklistQueryingModality cfg) {
        // A null cfg changes the title; fillFromConfig then leaves the fields empty.
        super(parent, cfg==null?"Configure new worklist client":"Configure worklist client "+cfg.getAet());
        
        this.config=cfg;
    }

    /**
     * Initializes the dialog.
     */
    protected void initDialog() {
        super.initDialog();

        JPanel panel = getMainPanel();
        panel.setLayout(new BorderLayout());
        
        setMinimumSize(new Dimension(750, 650));
        
        JTabbedPane tabbedPane = new JTabbedPane();
        panel.add(tabbedPane, BorderLayout.CENTER);
        
        JPanel basicPanel = new JPanel();
        tabbedPane.addTab("Basic", basicPanel);
        basicPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        
        // Basic tab rows share weightx and weighty 1 with fill BOTH. The preferred heights 70, 70,
        // 210 and 210 give the base sizes, the equal weights share any extra height, and width 0
        // leaves width to the layout.
        c.gridx = 0;
        c.weightx = 1.;
        c.weighty = 1.;
        c.fill=GridBagConstraints.BOTH;
        
        c.gridy=0;
        
        JPanel descriptionPanel = new JPanel();
        descriptionPanel.setPreferredSize(new Dimension(0,70));
        basicPanel.add(descriptionPanel, c);
        descriptionPanel.setBorder(BorderFactory.createTitledBorder("1. Description of the calling modality"));
        descriptionField = new JTextField(20);
        descriptionPanel.add(descriptionField);
        
        c.gridy++;
        JPanel aetPanel = new JPanel();
        aetPanel.setPreferredSize(new Dimension(0,70));
        basicPanel.add(aetPanel, c);
        aetPanel.setBorder(BorderFactory.createTitledBorder("2. AET (ScheduledStationAET(0040,0001) or ScheduledStationName(0040,0010) or AET of the caller)"));
        aetField = new JTextField(20);
        aetPanel.add(aetField);
        
        
        // Candidate values for the "..." choosers come from WorklistDbClient only when
        // WkManager.getWkManager() returns null. Otherwise metaInfo stays null and both ListPanels
        // are built without a chooser.
        WorklistStorer.WorklistMetaInfo metaInfo=null;
        if (WkManager.getWkManager()==null)
        	metaInfo=WorklistDbClient.getMetaInfo();

        c.gridy++;
        roomsListModel = new DefaultListModel();
        JPanel roomsPanel = new ListPanel(roomsListModel, metaInfo!=null?metaInfo.getRooms():null);
        roomsPanel.setBorder(BorderFactory.createTitledBorder("3. Rooms on which to filter"));
        roomsPanel.setPreferredSize(new Dimension(0,210));
        basicPanel.add(roomsPanel, c);
        
        c.gridy++;
        modalitiesListModel = new DefaultListModel();
        JPanel modalitiesPanel = new ListPanel(modalitiesListModel,metaInfo!=null?metaInfo.getModalities():null);
        modalitiesPanel.setBorder(BorderFactory.createTitledBorder("4. Modalities on which to filter"));
        modalitiesPanel.setPreferredSize(new Dimension(0,210));
        basicPanel.add(modalitiesPanel, c);
        
        
        JPanel advPanel = new JPanel();
        tabbedPane.addTab("Advanced", advPanel);
        advPanel.setLayout(new GridBagLayout());
        // Advanced rows set no weighty and no fill, so each row keeps its preferred size and sits
        // at the leading edge through LINE_START.
        GridBagConstraints advConstraints = new GridBagConstraints();
        
        advConstraints.gridx = 0;
        advConstraints.weightx = 1.;
        advConstraints.anchor=GridBagConstraints.LINE_START;
        advConstraints.gridy=0;
        
        JPanel forceModalityPanel = new JPanel();
        advPanel.add(forceModalityPanel, advConstraints);
        isForceModality = new JCheckBox("Force the following modality in results");
        forceModalityPanel.add(isForceModality);
        forceModality = new JTextField(8);
        forceModalityPanel.add(forceModality);

        advConstraints.gridy=1;
        isGroupByStudy=new JCheckBox("Return only one worklist per study, using the ScheduledProtocolCodeSeq(0040,0008) field");
        advPanel.add(createPanel(isGroupByStudy), advConstraints);
        
        advConstraints.gridy=2;
        isAddProcedureID=new JCheckBox("Copy AccesionNumber in RequestedProcedureID(0040,1001) field");
        advPanel.add(createPanel(isAddProcedureID), advConstraints);

        advConstraints.gridy=3;
        isTodayOnly=new JCheckBox("Return only worklists planned for today");
        advPanel.add(createPanel(isTodayOnly), advConstraints);
        
        advConstraints.gridy=4;
        isUpperCase=new JCheckBox("Return results using uppper case");
        advPanel.add(createPanel(isUpperCase), advConstraints);

        advConstraints.gridy=5;
        JPanel codingSchemePanel = new JPanel();
        advPanel.add(codingSchemePanel, advConstraints);
        isCodingScheme=new JCheckBox("Fill the CodingSchemeDesignator(0008,0102) field with the following value");
        codingSchemePanel.add(isCodingScheme);
        codingScheme = new JTextField(20);
        codingSchemePanel.add(codingScheme);
        
        advConstraints.gridy=6;
        JPanel handleProtocolCodePanel = new JPanel();
        advPanel.add(handleProtocolCodePanel, advConstraints);
        isIgnoreProtocolCode=new JCheckBox("Ignore protocol code for the modality");
        handleProtocolCodePanel.add(isIgnoreProtocolCode);
        
        // Runs last, after every widget field is assigned, since fillFromConfig writes into all of
        // them.
        fillFromConfig();
    }
    
    /**
     * Wrapping in a default JPanel lets the component keep its preferred size even when the grid
     * cell around it is stretched.
     */
    private JPanel createPanel(Component c){
        JPanel panel = new JPanel();
        panel.add(c);
        return panel;
    }
    
    /**
     * One editor serves both filter lists. The model passed in is the one fillConfig later reads,
     * so every add and remove goes straight into it, and the local names mention rooms even when
     * it edits modalities.
     */
    private class ListPanel extends JPanel{

		private ListPanel(final DefaultListModel model, final Set<String> possibleValues) {
        	setLayout(new GridBagLayout());
        	GridBagConstraints c = new GridBagConstraints();
        	c.fill=GridBagConstraints.BOTH;
        	c.gridx = 0;
			c.weightx = 1.;
        	c.gridy=0;
        	
        	final JList rooms=new JList(model);
        	final JScrollPane scrollPane = new JScrollPane(rooms);
        	scrollPane.setMinimumSize(new Dimension(0,100));
        	add(scrollPane,c);
        	
        	c.gridy++;
			JButton remove = new JButton("Remove");
			remove.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// With no selection, getSelectedValue returns null and removeElement finds
					// nothing to remove, so the click has no effect.
					model.removeElement(rooms.getSelectedValue());
				}
			});
			add(createPanel(remove), c);
			
			c.gridy++;
	        JPanel addRoomPanel = new JPanel();
	        add(addRoomPanel,c);
	        addRoomPanel.setLayout(new FlowLayout());
	        
	        final JTextField roomField = new JTextField(20);
	        addRoomPanel.add(roomField);
	        
	        // The chooser button is added only when there is at least one candidate value.
	        if (possibleValues!=null && !possibleValues.isEmpty()){
	        	final JButton choose = new JButton("...");
	        	choose.addActionListener(new ActionListener() {
	 				public void actionPerformed(ActionEvent e) {
	 					// The popup is rebuilt on each click from the same possibleValues set.
	 					// Picking an item only fills the text field, so the user still presses
	 					// Add.
	 					JPopupMenu popup = new JPopupMenu();
	 					for (final String string : possibleValues){
		 					JMenuItem menuItem=new JMenuItem(string);
		 					menuItem.addActionListener(new ActionListener() {
					 			public void actionPerformed(ActionEvent e) {
					 				roomField.setText(string);
					 			}
							});
		 					popup.add(menuItem);
	 					}
	 					// Shown just below the button, aligned with its left edge.
	 					popup.show(choose, 0, choose.getHeight());
	 				}
	 			});
	        	addRoomPanel.add(choose);
	        }
	        
	        JButton addRoom = new JButton("Add");
	        addRoom.addActionListener(new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				String room=roomField.getText();
    				// Empty text and values already in the list are ignored. The text is not
    				// trimmed, so " CT" and "CT" count as different entries.
    				if (!room.isEmpty() && !model.contains(room))
    					model.addElement(room);
    			}
    		});
	        addRoomPanel.add(addRoom);
		}
    	
    }
    
    private void fillFromConfig(){
    	// A null configuration leaves every field blank, both lists empty and every box unchecked.
    	if (config==null)
    		return;
    	descriptionField.setText(config.getDescription());
    	aetField.setText(config.getAet());
    	
    	List<String> roomsList = config.getRooms();
    	// Relies on the lists being non-null, which holds for a fresh object and after
    	// readFromFile.
    	for (String room : roomsList)
    		roomsListModel.addElement(room);
    	
    	List<String> modList = config.getModalities();
    	for (String mod : modList)
    		modalitiesListModel.addElement(mod);

    	String mod = config.getForceModality();
    	// A null or empty forced modality leaves the box unchecked and the text field blank.
    	if (mod!=null && !mod.isEmpty()){
    		isForceModality.setSelected(true);
    		forceModality.setText(mod);
    	}
    	
    	isTodayOnly.setSelected(config.isTodayOnly());
    	isUpperCase.setSelected(config.isUpperCase());
    	isGroupByStudy.setSelected(config.isGroupByStudy());
    	isAddProcedureID.setSelected(config.isAddRequestedProcedureID());
    	
    	String coding=config.getProtocolCodeCodingScheme();
    	// The default "LORRATEC" scheme shows as checked for a new configuration; a scheme read as
    	// null shows as unchecked.
    	if (coding!=null && !coding.isEmpty()){
    		isCodingScheme.setSelected(true);
    		codingScheme.setText(coding);
    	}
    	
    	// For a fresh object this box starts checked, because the field defaults to true.
    	isIgnoreProtocolCode.setSelected(config.isIgnoreProtocolCodeForModality());
    }
    
    /**
     * Called from validateInput. Lists are copied out of the models into new ArrayLists, so later
     * edits in the dialog do not reach the stored lists.
     */
    private void fillConfig(){
    	config.setDescription(descriptionField.getText());
       	// Stored exactly as typed, even when empty; writeToFile later rejects an empty AET.
       	config.setAet(aetField.getText());
    	
    	List<String> rooms=new ArrayList<>();
    	for (int i=0;i<roomsListModel.getSize();i++)
    		rooms.add((String)roomsListModel.getElementAt(i));
    	config.setRooms(rooms);
    	
    	List<String> mods=new ArrayList<>();
    	for (int i=0;i<modalitiesListModel.getSize();i++)
    		mods.add((String)modalitiesListModel.getElementAt(i));
    	config.setModalities(mods);
    	
    	// An unchecked box stores "" rather than null, and a checked box with a blank field also
    	// stores "". Both are written as an empty FORCE_MODALITY element.
    	if (isForceModality.isSelected())
    		config.setForceModality(forceModality.getText());
    	else
    		config.setForceModality("");
    	
    	config.setTodayOnly(isTodayOnly.isSelected());
    	config.setUpperCase(isUpperCase.isSelected());
    	config.setGroupByStudy(isGroupByStudy.isSelected());
    	config.setAddRequestedProcedureID(isAddProcedureID.isSelected());
    	
    	
    	// Example round trip: an unchecked box stores "", writeToFile writes an empty element, and
    	// readFromFile reads it back as null. fillFromConfig then shows the box unchecked.
    	if (isCodingScheme.isSelected())
    		config.setProtocolCodeCodingScheme(codingScheme.getText());
    	else
    		config.setProtocolCodeCodingScheme("");
    	
    	config.setIgnoreProtocolCodeForModality(isIgnoreProtocolCode.isSelected());
    }

	/* (non-Javadoc)
	 * @see lorratec.awt.AbstractOkCancelDialog#validateInput()
	 */
	@Override
	protected boolean validateInput() throws Exception {
		// Accepts the input in every case after copying the widget state into config; no field is
		// checked here.
		fillConfig();
		return true;
	}
}
