/*
 * Opens the browser's selected documents through doDocumentOpen with false as the second argument,
 * after passing the same list to ViewerManager.setOpeningOrder. It is bound to the menu shortcut
 * key plus W.
 */
package lorratec.entity.tmr.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.extention.ExtensionManager;
import lorratec.util.Language;

public class OpenWithoutNotification extends BorneGUIAction {

	public OpenWithoutNotification(BorneGUI bg) {
		super(bg, "OpenWithoutNotification", Language.translate("Open document(s) but do not notify"));
		setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

	}
	@Override
	public void actionPerformed(ActionEvent e) {
        List<DocMM> selectedDocMMs = getBrowser().getSelectedDocMMs();
        // The opening order is set from the same list before the documents are opened.
        ViewerManager.setOpeningOrder(selectedDocMMs);
        getBrowser().doDocumentOpen(selectedDocMMs, false, null);

	}
	
    public boolean isValid() {
        // Valid only when ExtensionManager returns a non-empty result for the report link
        // interface name.
        return !ExtensionManager.getExtension("lorratec.entity.tmr.ReportLinkInterface").isEmpty();        
    }

    @Override
	public boolean isActionEnabled() {
        // Enabled whenever at least one browser element is selected.
        return !(getBrowser().getSelectedBrowserElements().isEmpty());
    }
}
