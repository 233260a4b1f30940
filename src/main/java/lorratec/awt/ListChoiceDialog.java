/*
 * Builds an OK/Cancel dialog that shows a wrapped description above a vertical list of choices.
 * The choices are check boxes when multiple selection is allowed, and grouped radio buttons
 * otherwise. The setters only store values, and initDialog reads them to create the buttons, so
 * they need to be set before it runs. Once the dialog has been used, the query methods scan the
 * button array to report which choices are selected.
 */
package lorratec.awt;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import lorratec.util.System_Out_Display;

public class ListChoiceDialog extends AbstractOkCancelDialog {

	/**
	 * description, allowMultipleSelection and choicesTexts are read only in initDialog, so
	 * changing them afterwards does not rebuild the buttons.
	 */
	private String description = null;
	private boolean allowMultipleSelection = false;
	/**
	 * choicesTexts and choices are parallel arrays: choices[i] is the button labelled
	 * choicesTexts[i].
	 */
	private String[] choicesTexts = null;
	private JToggleButton[] choices = null;
	
	
	public ListChoiceDialog(Frame owner, String title) {
		super(owner, title);
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setAllowMultipleSelection(boolean allowMultipleSelection) {
		this.allowMultipleSelection = allowMultipleSelection;
	}
	
	public void setChoices(String[] choices) {
		choicesTexts = choices;
	}
	
	@Override
	protected void initDialog() {
		super.initDialog();
		
		JPanel panel = getMainPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		panel.setLayout(new BorderLayout());
		
		// header : description
		JTextArea descriptionArea = new JTextArea();
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);
		descriptionArea.setText(description);
		// The read-only text area takes the content pane's background so it looks like a label
		// rather than an input field.
		descriptionArea.setBackground(getContentPane().getBackground());
		descriptionArea.setEditable(false);
		panel.add(descriptionArea, BorderLayout.NORTH);
		
		// choices
		JPanel choicesPanel = new JPanel();
		BoxLayout layout = new BoxLayout(choicesPanel, BoxLayout.Y_AXIS);
		choicesPanel.setLayout(layout);
		
		if(allowMultipleSelection)
			choices = new JCheckBox[choicesTexts.length];
		else
			choices = new JRadioButton[choicesTexts.length];
		// The group is created in both modes but only receives buttons in single-choice mode,
		// where it keeps at most one radio button selected.
		ButtonGroup buttonGroup = new ButtonGroup();
		
		for(int i=0; i<choicesTexts.length; ++i) {
			if(allowMultipleSelection)
				choices[i] = new JCheckBox(choicesTexts[i]);
			else {
				choices[i] = new JRadioButton(choicesTexts[i]);
				buttonGroup.add(choices[i]); // only if single choice
			}
			// Pre-selecting the first choice means a dialog with at least one choice starts with a
			// selection, so getSelectedIndex returns 0 until the user changes it.
			if(i == 0) choices[i].setSelected(true);  // default choice
			choicesPanel.add(choices[i]);
		}
		
		panel.add(choicesPanel, BorderLayout.CENTER);
	}

	/**
	 * Logs each selected item and always returns true, so it never blocks confirmation.
	 */
	@Override
	protected boolean validateInput() throws Exception {
		// DEBUG
		for(int i=0; i<choicesTexts.length; ++i)
			if(choices[i].isSelected())
				System_Out_Display.addSaveMsg("ListChoiceDialog: item#"+i+" ("+choicesTexts[i]+") is selected");
		return true;
	}
	
	// API
	
	public int getSelectedIndex() {
		// Returns the lowest selected index, or -1 when nothing is selected; in multiple mode any
		// later selections are ignored.
		for(int i=0; i<choicesTexts.length; ++i)
			if(choices[i].isSelected())
				return i;
		return -1;
	}
	
	public int getNumberOfSelectedItems() {
		int nb=0;
		for(int i=0; i<choicesTexts.length; ++i)
			if(choices[i].isSelected())
				nb ++;
		return nb;
	}
	
	public int[] getSelectedIndexes() {
		// Counts first so the array is sized exactly: with items 0 and 2 checked the result is {0,
		// 2}. It returns null, not an empty array, when nothing is selected.
		int nb = getNumberOfSelectedItems();
		if(nb==0) return null;
		
		int[] result = new int[nb];
		int resultIndex=0;
		for(int i=0; i<choicesTexts.length; ++i)
			if(choices[i].isSelected())
				result[resultIndex++] = i;
		return result;
	}

}
