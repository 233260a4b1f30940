/*
 * Collects the options for reorganizing the database's url, urlBackup or iconUrl values against
 * storage paths or tapes: which kind of url, which prefix, an optional file that lists
 * directories, and whether step 2 runs after step 1. initDialog builds the panels and wires two
 * combo listeners that keep the prefix and the file button consistent. The caller then reads the
 * choices through the four getters. The kind-of-url listener drives the prefix combo, and the
 * prefix combo's own listener then enables or disables the file button, so the choices stay
 * coupled through those events.
 */
package lorratec.entity.admin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileSystemView;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.util.Language;

public class AdminReorganizeUrlsGui extends AbstractOkCancelDialog{

	//GUI components
	private java.io.File listOfTapes = null;
	/**
	 * Both radio buttons share one ButtonGroup, so isStep2Selected only has to read step1and2B.
	 */
	private JRadioButton step1B = null;
	private JRadioButton step1and2B = null;
	
	/**
	 * Enabled only while the prefix is LIB:tape:, or after iconUrl is chosen; the two combo
	 * listeners set its state.
	 */
	private JButton listOfTapesB = null;
	private JLabel  listOfTapesExplL = null;//very very short explanations
	
	private JComboBox kindOfUrlCB = null;
	private JComboBox prefixCB = null;
	
	
	public AdminReorganizeUrlsGui(Frame owner, String title, String okButtonName){
		super(owner, title, okButtonName);
	}
	
	protected void initDialog(){
		super.initDialog();
	
		JPanel panel = new JPanel();
		getMainPanel().add(panel);
				
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		//..........................................................................................
		JPanel blablaPanel = new JPanel(new FlowLayout());
		blablaPanel.add(new JLabel("<HTML>You are about to reorganize the URLs, iconUrls or URLbackups of the DB according to the storage path or the LIB:tapes." +
									"<P>This means for each url/iconurl or urlBackup found in the DB, check in all storage paths/DBthumbPath/LIB:tapes if the " +
									"file is present" +
									"<P>After that for each file found, get the corresponding elId and try to set the url/iconUrl/urlBackup of the DB " +
									"entry corresponding to this elId, even if its url was null" +
									"<P>It could be a good idea to backup the database before doing this operation ..." +
									"<P><P><HTML>"));
		
		//..........................................................................................
		JPanel urlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel kindOfUrlL = new JLabel("url, urlBackup or iconUrl ?");
		ComboBoxModel kindOfUrlCBM = new DefaultComboBoxModel(new String[]{"url", "urlBackup", "iconUrl"});
		kindOfUrlCB = new JComboBox(kindOfUrlCBM);
		// prefixCB and listOfTapesB are still null when this listener is registered; it reads them
		// only when a selection event fires, after initDialog has finished.
		kindOfUrlCB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Object selectedItem = kindOfUrlCB.getSelectedItem();
				if(selectedItem!=null){
					// Selecting index 0 runs the prefix listener, which disables the file button,
					// so the enable call below must come after it; iconUrl therefore ends up with
					// DB: and an enabled button.
					if("iconUrl".equals(selectedItem)){
						prefixCB.setSelectedIndex(0);//force DB: as prefix if the user selected iconUrl
						listOfTapesB.setEnabled(true);
						//explanations are enabled
						Color c = listOfTapesB.getForeground();
						listOfTapesExplL.setForeground(c);
					}
					else{
						if("urlBackup".equals(selectedItem)){
							// Index 1 is LIB:tape:, and the prefix listener it triggers enables
							// the file button; for url, neither the prefix nor the button is
							// changed here.
							prefixCB.setSelectedIndex(1);//force tape as prefix if the user selected urlBackup
						}
						Color c = listOfTapesB.getForeground();
						listOfTapesExplL.setForeground(c);
					}
				}
			}//end of actionPerformed
		});
		urlPanel.add(kindOfUrlL);
		urlPanel.add(kindOfUrlCB);
		
		//Quite the same for the "DB:" or "LIB:tape:" choice
		//..........................................................................................
		JPanel prefixPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JLabel prefixL = new JLabel("DB: or LIB:tape: ?");
		ComboBoxModel prefixCBM = new DefaultComboBoxModel(new String[]{"DB:", "LIB:tape:"});
		prefixCB = new JComboBox(prefixCBM);
		prefixPanel.add(prefixL);
		prefixPanel.add(prefixCB);
		prefixCB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Object selectedItem = prefixCB.getSelectedItem();
				if(selectedItem!=null){
					// DB: needs no list of directories.
					if("DB:".equals(selectedItem)){
						//disable the listOfTapes button, since it will not be used
						listOfTapesB.setEnabled(false);
						Color c = listOfTapesB.getForeground();
						listOfTapesExplL.setForeground(c);
					}
					else{
						listOfTapesB.setEnabled(true);
						//explanations are enabled
						Color c = listOfTapesB.getForeground();
						listOfTapesExplL.setForeground(c);
					}
				}
			}//end of actionPerformed
		});
		
		//..........................................................................................
		JPanel listOfTapesPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		listOfTapesExplL = new JLabel("<HTML>Select a file containing the list of LIB:tape: or thumbPath directories, one directory per line.</HTML>");
		listOfTapesB = new JButton("Select file");
		listOfTapesB.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				JFileChooser fc = new JFileChooser();
				fc.setFileSystemView(FileSystemView.getFileSystemView());
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				// On cancel or error, the previously chosen file, or null, is kept.
				int returnVal = fc.showDialog(AdminReorganizeUrlsGui.this, Language.translate("Select"));
				if(returnVal==JFileChooser.APPROVE_OPTION){
					listOfTapes = fc.getSelectedFile();
					listOfTapesB.setName(listOfTapes.getName());
				}
			}//end of actionPerformed
		});
		// A 50-pixel strut indents the button and its explanation below the prefix row.
		listOfTapesPanel.add(Box.createHorizontalStrut(50));
		listOfTapesPanel.add(listOfTapesB);
		listOfTapesPanel.add(listOfTapesExplL);
		
		//..........................................................................................
		JPanel stepsPanel = new JPanel(new BorderLayout());
		JLabel stepsLabel = new JLabel("<HTML><BR><BR>Step 1 scans the database and checks if the files really exist on disk.<P>" +
										"Step 2 scans the disk directories and fills the database with the url/iconUrl/urlBackup of the files.</HTML>");
		JPanel stepsSubPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		step1B = new JRadioButton("Step 1 only");
		step1and2B = new JRadioButton("Step 1 and 2");
		stepsSubPanel.add(step1B);
		stepsSubPanel.add(step1and2B);
		ButtonGroup stepButtonGroup = new ButtonGroup();
		stepButtonGroup.add(step1B);
		stepButtonGroup.add(step1and2B);
		// Both steps are the default, so isStep2Selected returns true unless the user picks Step 1
		// only.
		step1and2B.setSelected(true);//force step1and2
		stepsPanel.add(stepsLabel, BorderLayout.NORTH);
		stepsPanel.add(stepsSubPanel, BorderLayout.CENTER);
		
		//..........................................................................................
		panel.add(blablaPanel);
		panel.add(urlPanel);
		panel.add(prefixPanel);
		panel.add(listOfTapesPanel);
		panel.add(stepsPanel);
				
		// JComboBox fires an action event even when the item is already selected, so this runs the
		// prefix listener once and the dialog opens with the file button disabled.
		prefixCB.setSelectedIndex(0);//force DB:
		
		// Packing after every panel is added sizes the dialog to its content before it is
		// positioned.
		pack();
		positionRelativeToOwner();
	}//end of initDialog() method

	
	
	/**
	 * @see lorratec.awt.AbstractOkCancelDialog#validateInput()
	 */
	protected boolean validateInput() throws Exception{
		// No input is rejected: every combination passes, including LIB:tape: without a chosen
		// file.
		return true;
	}//end of validateInput() method
	

	//a few getter
	public String getKindOfUrl(){
		// Returns one of url, urlBackup or iconUrl; the cast holds because the model holds only
		// Strings.
		return (String)kindOfUrlCB.getSelectedItem();
	}
	public String getDbPrefix(){
		return (String)prefixCB.getSelectedItem();
	}
	/**
	 * Null until a file is approved in the chooser; the last choice is kept even if the prefix is
	 * switched back to DB:.
	 */
	public File getFileOfListOfTapes(){
		return listOfTapes;
	}
	public boolean isStep2Selected(){
		return step1and2B.isSelected();
	}
	
}//end of class
