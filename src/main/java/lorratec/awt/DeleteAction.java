/*
 * Swing action that deletes a text component's selected text, and is enabled only while the
 * component is editable, enabled and not empty.
 */
package lorratec.awt;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

import lorratec.util.Language;

class DeleteAction extends AbstractAction
{
	JTextComponent comp;
	public DeleteAction(JTextComponent comp)
	{
		super(Language.translate("Delete"));
		this.comp = comp;
	}
	@Override
    public void actionPerformed(ActionEvent e) 
	{
		// With nothing selected, the whole text is selected first, so replacing the selection with
		// null clears the field.
		if (comp.getSelectedText()==null)
			comp.selectAll();
		comp.replaceSelection(null);
	}
	
	@Override
    public boolean isEnabled()
	{
		return (comp.isEditable()==true && 
			    comp.isEnabled()==true && 
			    comp.getText().isEmpty()==false);
	}
}
