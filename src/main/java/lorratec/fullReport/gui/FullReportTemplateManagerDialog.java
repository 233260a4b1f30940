/*
 * Shows an application-modal dialog listing the stored full report templates. It has a search
 * field and buttons to add, modify and remove templates; when a report dialog is given, a Use
 * button also applies the selected template to that dialog. The list shows the preset manager's
 * list model through a FilteredListModel, and the search text sets a name filter on that wrapper.
 * Add and Modify open FullReportTemplateEditDialog and send the result to the preset manager,
 * which holds the stored templates. Remove asks for confirmation first. The selection listener
 * enables the selection-dependent buttons only while an item is selected.
 */
package lorratec.fullReport.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorratec.awt.AbstractDialog;
import lorratec.awt.DelayedDocumentListener;
import lorratec.awt.FilteredListModel;
import lorratec.entity.tmr.ReportDialog;
import lorratec.fullReport.templates.FullReportTemplate;
import lorratec.fullReport.templates.FullReportTemplatePresetManager;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

public class FullReportTemplateManagerDialog extends JDialog  
{

	/**
	 * The list model comes from the preset manager singleton. The dialog changes templates only
	 * through the manager's add, modify and destroy calls, never through this model.
	 */
	private ListModel listModel = null;
	/**
	 * Wraps listModel so the search field can hide entries. The JList shows this wrapper, so
	 * selected values come from the filtered view.
	 */
	private FilteredListModel filteredListModel = null;
	private JList jlist = null;
	/**
	 * Used by setVisible to place the dialog and by RemoveAction as the parent of its
	 * confirmation.
	 */
	private Window myOwner = null;

	
	private JButton buttonProperties = null;
	private JButton buttonDelete = null;
	private JButton buttonUse = null;
	/**
	 * Null when the manager is opened without a report dialog; buildTheGui then leaves out the Use
	 * button, and buttonUse stays null.
	 */
	private ReportDialog reportDialog = null;

	
	public FullReportTemplateManagerDialog(Window _owner, ReportDialog reportDialog) 
	{
		// Application-modal, so setVisible(true) blocks the caller until the dialog is disposed.
		super(_owner, Language.translate("Manage full report templates"), Dialog.ModalityType.APPLICATION_MODAL);
		setSize( 600, 600 );
		myOwner = _owner;

	    // get the model for the list
		listModel = FullReportTemplatePresetManager.getInstance().getListModel();
		
		// Must be set before buildTheGui, which reads it to decide whether to add the Use button.
		this.reportDialog = reportDialog;
		
		buildTheGui();		
	}
	
	/**
	 * Same as the other constructor but without a report dialog, so no Use button is built.
	 */
	public FullReportTemplateManagerDialog(Window _owner) 
	{
		super(_owner, Language.translate("Manage full report templates"), Dialog.ModalityType.APPLICATION_MODAL);
		setSize( 600, 600 );
		myOwner = _owner;

	    // get the model for the list
		listModel = FullReportTemplatePresetManager.getInstance().getListModel();
		
		
		buildTheGui();		
	}
	
	
	private void buildTheGui(){
        // this JPanel will be at center
		JPanel centralPanel = new JPanel();
        centralPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 5));
        BorderLayout borderLayout2 = new BorderLayout();
        borderLayout2.setVgap(20);
        centralPanel.setLayout(borderLayout2);
        
        // create the filteredListModel
        filteredListModel = new FilteredListModel(listModel);
        
		// The list holds plain objects; each action casts the selected value to
		// FullReportTemplate.
		jlist = new JList<>(filteredListModel);
		jlist.setCellRenderer(FullReportTemplatePresetManager.getInstance().getCellRenderer());
		
		// Single selection means each action works on at most one template.
		jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane jscroll = new JScrollPane(jlist);
        jscroll.setPreferredSize(new Dimension(550, 550));    
        // The string constraint "Center" has the same meaning as BorderLayout.CENTER.
        centralPanel.add("Center", jscroll);
        
        // enable or disable the buttons when the selection changes
        jlist.addListSelectionListener(new MySelectionListener());
        
        // this JPanel will be at east
        JPanel buttonsPanel = new JPanel();
        BoxLayout boxlayout = new BoxLayout(buttonsPanel, BoxLayout.Y_AXIS);
        buttonsPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 10));
        buttonsPanel.setLayout(boxlayout); 

        JButton buttonAdd = new JButton( Language.translate("Add") + " ...");
        buttonAdd.addActionListener(new AddAction());
        buttonAdd.setMinimumSize(new Dimension(70, 20));
        buttonAdd.setMaximumSize(new Dimension(130, 30));
        buttonsPanel.add(buttonAdd);
        buttonsPanel.add(Box.createVerticalStrut(15));
        
        buttonProperties = new JButton( Language.translate("Modify") + " ...");
        buttonProperties.addActionListener(new ModifyAction());
        buttonProperties.setMinimumSize(new Dimension(70, 20));
        buttonProperties.setMaximumSize(new Dimension(130, 30));
        buttonsPanel.add(buttonProperties);
        buttonsPanel.add(Box.createVerticalStrut(15));
        
        buttonDelete = new JButton( Language.translate("Remove") );
        buttonDelete.addActionListener(new RemoveAction());
        buttonDelete.setMinimumSize(new Dimension(70, 20));
        buttonDelete.setMaximumSize(new Dimension(130, 30));
        buttonsPanel.add(buttonDelete);
        buttonsPanel.add(Box.createVerticalStrut(15));
        
        // the "use" button is only added when the manager is opened from a report dialog
        if(reportDialog != null){
	        buttonUse = new JButton( Language.translate("Use template") );
	        buttonUse.addActionListener(new UseAction());
	        buttonUse.setMinimumSize(new Dimension(70, 20));
	        buttonUse.setMaximumSize(new Dimension(130, 30));
	        buttonsPanel.add(buttonUse);
	        buttonsPanel.add(Box.createVerticalStrut(15));        	
        }
        
        // These glues take up the spare vertical space and push the Close button to the bottom of
        // the column.
        buttonsPanel.add(Box.createVerticalGlue());
        buttonsPanel.add(Box.createVerticalGlue());
        buttonsPanel.add(Box.createVerticalGlue());
        
        JButton buttonClose = new JButton( Language.translate("Close") );
        buttonClose.addActionListener(new CloseAction());
        buttonClose.setMinimumSize(new Dimension(70, 20));
        buttonClose.setMaximumSize(new Dimension(130, 30));
        buttonsPanel.add(buttonClose);
        
        // add search panel
        JPanel infoPanel = new JPanel();

        infoPanel.setLayout(new BorderLayout());
        infoPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        
        // Declared final so the anonymous listener below can read it.
        final JTextField searchField = new JTextField();
        
        searchField.setSize(new Dimension(150, 20));
        // Each change to the field reaches the action below through DelayedDocumentListener. The
        // action rebuilds the filter from the whole current text each time.
        searchField.getDocument().addDocumentListener(new DelayedDocumentListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both the search text and the template names are lower-cased, so matching ignores
                // case: typing "ECG" matches a template named "Resting ecg".
                String searchText = searchField.getText().toLowerCase();
                if (searchText.isEmpty()) {
                    // An empty search removes the filter, so every entry shows again.
                    filteredListModel.setFilter(null);
                } else {
                    filteredListModel.setFilter(new Condition<Object>() {
                        @Override
                        public boolean test(Object object) {
                            // While a filter is active, entries that are not templates are hidden.
                            if (!(object instanceof FullReportTemplate))
                                return false;
                            
                            FullReportTemplate template = (FullReportTemplate) object;
                            return template.getName().toLowerCase().contains(searchText);
                        }
                    });
                }
            }
        }));
      
        infoPanel.add(new JLabel(Language.translate("Search") + ": "), BorderLayout.WEST);
        infoPanel.add(searchField, BorderLayout.CENTER);
        infoPanel.add(Box.createHorizontalGlue(), BorderLayout.EAST);
        
        BorderLayout layout = new BorderLayout();
        layout.setHgap(15);
        getContentPane().setLayout(layout);
        getRootPane().setBorder(BorderFactory.createBevelBorder(10));
        
        centralPanel.add("North", infoPanel);
        
        // add the two JPanel to the main dialog
        getContentPane().add("Center", centralPanel);
        getContentPane().add("East", buttonsPanel);
        
        // Runs once after all buttons exist, so they start disabled while nothing is selected.
        // Later calls come from MySelectionListener.
        checkButtonsEnabled();
        
        // Escape disposes the dialog, just as the Close button does.
        AbstractDialog.addEscapeActionListener(this, new ActionListener(){
        	public void actionPerformed(ActionEvent e){
        		close();
        	}
        });		
	}


	/**
	 * The dialog is positioned just before it is shown, so a size set by pack, as
	 * ManageFullReportTemplatesAction does, is used.
	 */
	public void setVisible(boolean visible){
		if(visible)
			AbstractDialog.positionRelativeToOwner(this, myOwner);
		
		super.setVisible(visible);
	}



	// check if a select list element is selected
	// if not consider button as disabled
	private void checkButtonsEnabled(){
		// The buttons that need a selection are enabled together. buttonUse is null-checked
		// because it exists only when there is a report dialog.
		boolean isSelected = (jlist.getSelectedValue() != null); 		
		buttonProperties.setEnabled(isSelected);
		buttonDelete.setEnabled(isSelected);
		if(buttonUse != null)
			buttonUse.setEnabled(isSelected);
	}

    private class CloseAction implements ActionListener{
        public void actionPerformed(ActionEvent e){
        	close();
        }		
    }
    
    private void close(){
    	// Disposing ends the modal wait of the code that called setVisible(true).
    	this.dispose();
    }
    
    
    private class RemoveAction implements ActionListener{
		public void actionPerformed(ActionEvent ae)
		{
			FullReportTemplate info = (FullReportTemplate) jlist.getSelectedValue();
			if (info == null)
				return;

			// User confirmation
			int confirm = LorratecDialog.dialog(Language.translate("Remove a full report template"),
					Language.translate("Are you sure that you want to remove this template ?") + "\n" + '"' + info.getName() + '"',
					Language.translate("OK"), Language.translate("Cancel"), myOwner, LorratecDialog.ICON_QUESTION) ;
			// A result of 1 is treated as Cancel and returns; any other result removes the
			// template.
			if (confirm == 1)
				return;

			// The removal goes through the preset manager, which provides the model this list
			// shows.
			FullReportTemplatePresetManager.getInstance().destroyInfo(info);
		}
    	
    	
    }

    private class AddAction implements ActionListener{
    	public void actionPerformed(ActionEvent e){
			// The title is empty here because setEditorMode sets it.
			FullReportTemplateEditDialog dialog = new FullReportTemplateEditDialog(FullReportTemplateManagerDialog.this, "");
			dialog.setEditorMode(FullReportTemplateEditDialog.EditorMode.NEW);
			dialog.setVisible(true);
			// A preset is added only when the dialog ends with OK; validateInput has already
			// rejected duplicate names.
			if(dialog.isOkResult())
				FullReportTemplatePresetManager.getInstance().addNewPreset(dialog.getTemplate());
    	}
    }
    
    private class ModifyAction implements ActionListener{
    	public void actionPerformed(ActionEvent e){

			FullReportTemplate info = (FullReportTemplate) jlist.getSelectedValue();
			if (info == null)
				return;

			FullReportTemplateEditDialog dialog = new FullReportTemplateEditDialog(FullReportTemplateManagerDialog.this, "");
			dialog.setEditorMode(FullReportTemplateEditDialog.EditorMode.MODIFY);
			// Must come after setEditorMode(MODIFY), or setTemplate logs an error and ignores the
			// template.
			dialog.setTemplate(info);
			dialog.setVisible(true);
			if(dialog.isOkResult()){
				// keep the original template object (and its name), only update its text
				FullReportTemplate modifiedTemplate = dialog.getTemplate();
				// Only the text is copied; the name field was read-only, so the returned name is
				// the same anyway.
				info.setReportText(modifiedTemplate.getReportText());
				
				FullReportTemplatePresetManager.getInstance().modifyPreset(info);
			}
			
    	}
    }

    // passes the selected full report template to the report dialog
    private class UseAction implements ActionListener{
    	public void actionPerformed(ActionEvent e){
			FullReportTemplate info = (FullReportTemplate) jlist.getSelectedValue();
			if (info == null)
				return;
			
			// Applies the template to the report dialog and closes the manager in one step.
			reportDialog.setFullReportText(info);
			close();
    	}
    }
    
    private class MySelectionListener implements ListSelectionListener 
	{
		public void valueChanged(ListSelectionEvent e) 
		{
			// Runs on every selection change and only recomputes which buttons are enabled, so
			// repeated events do no harm.
			checkButtonsEnabled();	
		}

	}

}
