/*
 * Provides an OK/Cancel dialog, with a Save button, for typing a template name and its report
 * text, to create a template or to change the text of an existing one. The caller sets the mode
 * with setEditorMode and, in modify mode, the template with setTemplate. initDialog builds the
 * fields and, in modify mode, copies the stored template into them. validateInput rejects an empty
 * name or text and, in new mode, a name the preset manager already holds. After a Save,
 * getTemplate returns the edited values, and setFullReportText can replace the text with another
 * template's text.
 */
package lorratec.fullReport.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.fullReport.templates.FullReportTemplate;
import lorratec.fullReport.templates.FullReportTemplatePresetManager;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class FullReportTemplateEditDialog extends AbstractOkCancelDialog implements ISetReportTextInterface
{
	public enum EditorMode {MODIFY,NEW}
	
	/**
	 * Defaults to NEW, so a dialog whose mode is never set behaves as a creation dialog.
	 */
	private EditorMode mode = EditorMode.NEW;
		
	private JTextField 	 	 		templateName = null;
	private JTextArea 	 			reportTemplateTA = new JTextArea(20, 80); 
	private FullReportTemplate originalTemplate = null; // only for modify dialog
	private FullReportListInputField fullReportListInputField = null;
	
	
	
	public FullReportTemplateEditDialog(Dialog owner, String title) 
	{
		super(owner, title, Language.translate("Save"));
	}

	public void setEditorMode(EditorMode mode) 
	{
		// A null mode leaves both the mode and the title unchanged.
		if(mode != null){
			this.mode = mode;
			if(mode == EditorMode.MODIFY){
				setTitle(Language.translate("Modify a full report template"));
			}else{
				setTitle(Language.translate("Create a new full report template"));
			}
		}
	}

	@Override
	protected void initDialog() 
	{
		super.initDialog();
	
		JPanel panel = getMainPanel();
		
		panel.setLayout(new BorderLayout(1, 10));
		
		// Input panel 
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.LINE_AXIS));
		topPanel.add(new JLabel(Language.translate("Name") + ": "));
		templateName = new JTextField();
		topPanel.add(templateName);
		topPanel.add(Box.createHorizontalStrut(50));
		
		fullReportListInputField = new FullReportListInputField(this, this, FullReportListInputField.Mode.CREATE_REPORT);
		topPanel.add(fullReportListInputField);
		
		panel.add(topPanel, BorderLayout.NORTH);
		
		// Text area for the report
		reportTemplateTA.setLineWrap(true);
		reportTemplateTA.setWrapStyleWord(true);
		
		reportTemplateTA.setBorder(BorderFactory.createLoweredBevelBorder());
		// Horizontal scrolling is turned off so the line and word wrapping set above decide the
		// layout: long lines break at word boundaries instead of widening the area.
		JScrollPane reportTextScrollPane = new JScrollPane(reportTemplateTA, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		reportTextScrollPane.setBorder(BorderFactory.createTitledBorder(Language.translate("Report content")));
		
		panel.add(reportTextScrollPane, BorderLayout.CENTER);
		
		// In modify mode the name is read-only, because only the text is copied back when saving.
		// The fields are filled again from originalTemplate here because setTemplate may have run
		// while the name field was still null.
		if(mode == EditorMode.MODIFY){
			templateName.setEditable(false);
			if(originalTemplate != null){
				templateName.setText(originalTemplate.getName());
				reportTemplateTA.setText(originalTemplate.getReportText());
			}
		}
		
		// Packed only after all components and texts are in place, so the preferred size includes
		// the 20 by 80 text area.
		pack();
		
		// End : give suitable focus to one component
		if(mode == EditorMode.MODIFY)
			reportTemplateTA.requestFocus();
		else
			templateName.requestFocus();		
	}

	@Override
	protected boolean validateInput() throws Exception 
	{
		// check that both the name and the template text is good
		if(reportTemplateTA.getText().isEmpty() || templateName.getText().isEmpty()){
			LorratecDialog.errorDialog(this, Language.translate("Wrong report template"), Language.translate("Both the template name and the template text must be filled to create a valid full report template"));
			return false;						
		}
		
		// if in NEW mode, check that the preset does not already exist
		if(mode == EditorMode.NEW){
			// The lookup uses the exact text typed. Modify mode skips it because the name cannot
			// be edited and already exists.
			if(FullReportTemplatePresetManager.getInstance().getPreset(templateName.getText()) != null){
				LorratecDialog.errorDialog(this, Language.translate("Wrong report template"), Language.translate("The chosen template name already exist.") + "\n" + Language.translate("Chose another name."));
				return false;												
			}			
		}
		
		return true;
	}

	public void setTemplate(FullReportTemplate templateToModify) 
	{
		// setEditorMode(MODIFY) must be called first, as ModifyAction does; otherwise an error is
		// logged and the template is ignored.
		if(mode != EditorMode.MODIFY){
			System_Out_Display.addSaveError("FullReportTemplateEditDialog.setTemplate: impossible to setTemplate when not in EditorMode.MODIFY mode");
			return;
		}
		
		originalTemplate = templateToModify;
		// The null checks let this run before initDialog has created the name field. A null
		// template is still stored, but the fields are left unchanged.
		if(templateToModify != null){
			if(templateName != null)
				templateName.setText(templateToModify.getName());
			
			if(reportTemplateTA != null)
				reportTemplateTA.setText(templateToModify.getReportText());
		}
	}

	@Override
	public void setFullReportText(FullReportTemplate selectedFullReport) 
	{		
		// check if report text already filled, ask if it can be overwritten
		if(!reportTemplateTA.getText().isEmpty()){
			// Text that is already empty is replaced without asking; choosing Cancel keeps the
			// current text.
			if(!LorratecDialog.okCancelDialog(Language.translate("Replace report text ?"), Language.translate("Do you want to replace the current text with the selected template ?"),
					this.getOwner(), LorratecDialog.ICON_QUESTION)){	
				return;
			}
		}
		
		// Set the text
		if(selectedFullReport == null)
			reportTemplateTA.setText("");
		else
			reportTemplateTA.setText(selectedFullReport.getReportText());
			
		// Focus goes back to the text area whether the text was replaced or cleared.
		reportTemplateTA.requestFocus();
	}
		
	public FullReportTemplate getTemplate() 
	{
		// Builds a new template from the field contents rather than returning originalTemplate.
		// ModifyAction copies only the text from it back to the stored one.
		return new FullReportTemplate(templateName.getText(), reportTemplateTA.getText());
	}	
}
