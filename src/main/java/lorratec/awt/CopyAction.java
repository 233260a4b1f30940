/*
 * Copies a text component's text to the clipboard, copying all of it when nothing is selected.
 */
package lorratec.awt;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

import lorratec.util.Language;

class CopyAction extends AbstractAction {

	JTextComponent comp;

	public CopyAction(JTextComponent comp) {
		super(Language.translate("Copy"));
		this.comp = comp;
	}

	public void actionPerformed(ActionEvent e) {
		if (comp.getSelectedText() == null) {
			comp.selectAll();
		}
		comp.copy();
	}

	@Override
	public boolean isEnabled() {
		// The action is disabled for a disabled component or one with no text.
		return comp.isEnabled() && !comp.getText().isEmpty();
	}
}
