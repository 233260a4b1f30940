package lorratec.awt;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.text.JTextComponent;

import lorratec.util.Language;

/**
 * Cette classe etend {@link javax.swing.AbstractAction} pour definir un team qui possedera
 * des fonctions a deux fonctions principales :
 * - l action proprement dite,
 * - la propriete d activation.
 */
class CutAction extends AbstractAction {
	
	JTextComponent comp;
	
	public CutAction(JTextComponent comp) {
		super(Language.translate("Cut"));
		this.comp=comp;
	}
	
	public void actionPerformed(ActionEvent e) {
		// When nothing is selected, the whole text is cut.
		if (comp.getSelectedText()==null) comp.selectAll();
		comp.cut();
	}
	 
	public boolean isEnabled() {
		// Cut is offered only for an editable, enabled field that contains text.
		return (comp.isEditable()&&comp.isEnabled()&&!comp.getText().isEmpty());
	}
}
