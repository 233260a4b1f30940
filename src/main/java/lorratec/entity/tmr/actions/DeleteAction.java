/*
 * Deletes the documents selected in the browser by calling documentDelete with a null argument. It
 * is offered everywhere except the lite edition and is enabled only while something is selected.
 * Its shortcut is D with the platform's menu shortcut modifier.
 */
package lorratec.entity.tmr.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.util.Language;

public class DeleteAction extends BorneGUIAction {

	public DeleteAction(final BorneGUI bg) {
		super(bg, "delete", Language.translate("Delete document(s)"), Language.translate("Delete"),
				"deletedoc_32.png");
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
	}

	@Override
	public void actionPerformed(final ActionEvent arg0) {
		getBrowser().documentDelete(null);
	}

	@Override
	public boolean isValid() {
		return !tmr.isTmrLite();
	}

	@Override
	public boolean isActionEnabled() {
		return !getBrowser().getSelectedBrowserElements().isEmpty();
	}

}
