/*
 * Shows a modal dialog listing the server presets of the shared ServerPresetManager, with fields
 * for a displayed and a technical name and Save, Remove, OK and Cancel buttons. Clicking a preset
 * copies its names into the two fields, while a double click or OK sets the OK flag and hides the
 * dialog, and Cancel hides it without setting the flag. Save and Remove ask for confirmation
 * first, then add or delete through the preset manager whose list model backs the JList. After the
 * dialog returns, callers read isOkButtonPressed and then getServerName.
 */
package lorratec.entity.tmr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;

import lorratec.awt.AbstractDialog;
import lorratec.om.image.PresetManager;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class ServerChooser extends JDialog
{
	/**
	 * Set only by Done_Action; it stays false when the dialog is closed with Cancel or the window
	 * controls, so callers can tell a choice from a dismissal.
	 */
	private boolean okButtonPressed = false;
	
	public ServerChooser(Frame parent)
	{
		// Modal, so setVisible(true) blocks the caller until the dialog is hidden.
		super(parent, Language.translate("Open connection"), true);
		buildTheGUI();
	}
	
	//Components
	private JList list1 = null;
	private ListModel listModel = null;
	private JTextField displayedNameText = null;
	private JTextField techNameText = null;
	private JButton buttonSave = null;
	private JButton buttonDelete = null;
	private JButton buttonOK = null;
	private JButton buttonCancel= null;
	
	private void buildTheGUI()
	{
		MyActionListener actionListener = new MyActionListener();
	    SymMouse aSymMouse = new SymMouse();
		//A JPanel will contain the JScrollPane in the center
		//and the 2 x 2 grid containing the texts under it
		JPanel jPanel4 = new JPanel();
		jPanel4.setBorder(BorderFactory.createEmptyBorder(10,10,10,5));
		
		//the layout will be a BorderLayout, and we'll add the JScrollPane in the "Center"
		BorderLayout borderLayout2 = new BorderLayout();
		borderLayout2.setVgap(20);
		jPanel4.setLayout(borderLayout2);
		
		//Création et ajout de la liste qui contiendra le nom des préférences...
		
		listModel = ServerPresetManager.getPresetManager().getListModel();
		// The list is built directly on the model returned by the preset manager, the same manager
		// that Save and Remove change.
		list1 = new JList(listModel);
        list1.setCellRenderer(new PresetManager.PresetCellRenderer()); 
		list1.addMouseListener(aSymMouse);
		JScrollPane scrollList = new JScrollPane(list1);
		jPanel4.add("Center",scrollList);
		//list1 ajouté...
		
		JPanel jPanel3 = new JPanel();
		// Two rows of label and text field: displayed name first, technical name second.
		GridLayout aLayout = new GridLayout(2,2);
		aLayout.setHgap(10);
		aLayout.setVgap(10);
		jPanel3.setLayout(aLayout);
		
		
		JLabel jLabel2 = new JLabel(Language.translate("Displayed name"));
		jPanel3.add(jLabel2);
		
		displayedNameText = new JTextField();
		jPanel3.add(displayedNameText);

		JLabel aLabel = new JLabel(Language.translate("Server technical name"));

		jPanel3.add(aLabel);
		
		techNameText = new JTextField();
		jPanel3.add(techNameText);
		
		jPanel4.add("South", jPanel3);

		JPanel jPanel2 = new JPanel();
		// Zero rows with one column stacks the buttons vertically, adding a row per component; the
		// blank label separates Save and Remove from OK and Cancel.
		GridLayout gridLayout2 = new GridLayout(0,1);
		gridLayout2.setVgap(10);
		jPanel2.setBorder(BorderFactory.createEmptyBorder(10,5,10,10));
		jPanel2.setLayout(gridLayout2);
		
		buttonSave = new JButton(Language.translate("Save"));
		buttonSave.addActionListener(actionListener);
		buttonSave.setMinimumSize(new Dimension(70,20));
		buttonSave.setMaximumSize(new Dimension(130,30));
		
		jPanel2.add(buttonSave);
		
		buttonDelete = new JButton(Language.translate("Remove"));
		buttonDelete.addActionListener(actionListener);
		buttonDelete.setMinimumSize(new Dimension(70,20));
		buttonDelete.setMaximumSize(new Dimension(130,30));
		jPanel2.add(buttonDelete);
		
		JLabel aJlabel = new JLabel("  ");
		jPanel2.add(aJlabel);
		
		buttonOK = new JButton(Language.translate("OK"));
		buttonOK.addActionListener(actionListener);
		buttonOK.setDefaultCapable(true);
		// Making OK the root pane's default button lets Enter confirm the dialog from the text
		// fields.
		getRootPane().setDefaultButton(buttonOK);
		buttonOK.setMinimumSize(new Dimension(70,20));
		buttonOK.setMaximumSize(new Dimension(130,30));		
		jPanel2.add(buttonOK);
		
		buttonCancel = new JButton(Language.translate("Cancel"));
		buttonCancel.addActionListener(actionListener);
		buttonCancel.setMinimumSize(new Dimension(70,20));
		buttonCancel.setMaximumSize(new Dimension(130,30));
		jPanel2.add(buttonCancel);
		
		BorderLayout borderLayout1 = new BorderLayout();
		borderLayout1.setHgap(15);
		getContentPane().setLayout(borderLayout1);
		
		getRootPane().setBorder(BorderFactory.createBevelBorder(10));
		getContentPane().add("Center", jPanel4);
		getContentPane().add("East", jPanel2);
				
		// pack runs before positioning so the dialog's size is known when it is placed relative to
		// its owner.
		pack();
		
		// place the dialog relative to its parent (screen if no parent).
                AbstractDialog.positionRelativeToOwner(this, this.getOwner());
				
	}
	
	public boolean isOkButtonPressed()
	{
		return okButtonPressed;
	}
	
	
	public String getServerName()
	{
		// Returns the field text, not the selected preset, so a name typed without saving is
		// returned too; it may be empty.
		return techNameText.getText();
	}
	
	class MyActionListener implements ActionListener
	{
		@Override
                public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			// Sources are matched by identity against the four buttons; any other source is
			// ignored.
			if (object == buttonOK)
				Done_Action();
			else if (object == buttonSave)
				Save_Action();
			else if (object == buttonDelete)
				Remove_Action();
			else if (object == buttonCancel)
				setVisible(false);	
		}
	}
	
	private void Done_Action()
	{
		okButtonPressed = true;
		setVisible(false);	
	}
	
	class SymMouse extends MouseAdapter{
		@Override
		public void mouseClicked(MouseEvent event)
		{
			// A double click confirms at once without touching the fields, which the first click
			// of the pair has already filled.
			if (event.getClickCount() > 1)
			{
				Done_Action();
			    return;
			}
			
			// Selected entries are cast to serverInfo; with no selection the fields keep their
			// text.
			serverInfo info = (serverInfo)list1.getSelectedValue();
			
			if (info != null)
			{
			    // Concatenating with an empty string turns a null name into the text "null"
			    // instead of throwing.
			    techNameText.setText(""+info.getServerName());
			    displayedNameText.setText(""+info.getDisplayName());
  			}
		}
	}
	
	private void Save_Action()
	{
    	String displayedName = displayedNameText.getText();
		
		String techName = techNameText.getText();
		
		// Save does nothing, and shows nothing, unless both fields are non-empty.
		if (!displayedName.isEmpty() && !techName.isEmpty())
		{
			int b = LorratecDialog.dialog(Language.translate("Save a preset"), Language.translate("Do you want to save this preset ?"),
									Language.translate("OK"), Language.translate("Cancel"),(Frame)this.getParent(), LorratecDialog.ICON_QUESTION);
			// Only the first button, OK at index 0, continues to the save.
			if (b != 0)
				return;
		
			try{
				serverInfo info = new serverInfo(techName,displayedName);	
				// An IllegalArgumentException from building or adding the preset is shown in an
				// error dialog with its message, and the list stays as it was.
				ServerPresetManager.getPresetManager().addUniquePreset(info);
			}
			catch(IllegalArgumentException e1){
				//Display a dialog ...
				LorratecDialog.errorDialog((Frame)this.getParent(), Language.translate("Error"), e1.getMessage());
			}
		}
	}
	
    private void Remove_Action()
	{
		int b = LorratecDialog.dialog(Language.translate("Delete a preset"), Language.translate("Do you want to delete this preset ?"),
									Language.translate("OK"), Language.translate("Cancel"),(Frame)this.getParent(), LorratecDialog.ICON_QUESTION);
		// Only the first button (OK) goes on; Cancel or closing the dialog returns without
		// deleting.
		if (b != 0)
		    return;
		    
		// Nothing is deleted when no preset is selected.
		serverInfo info = (serverInfo)list1.getSelectedValue();
		if (info != null)
			ServerPresetManager.getPresetManager().destroyInfo(info);
		
	}
	
	
	
	
	
	
}
