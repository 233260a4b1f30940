/*
 * Asks the browser to open the previous document, passing null for both arguments, and is bound to
 * the menu shortcut key plus keypad subtract.
 */
package lorratec.entity.tmr.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.util.Language;

/*
 * Action pour ouvrir le document precedent.
 */
public class OpenPreviousDocumentAction extends BorneGUIAction {
    public OpenPreviousDocumentAction(BorneGUI bg) {
        super(bg, "OpenPreviousDocument", Language.translate("Open previous document"));
        
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
     }
    
    public void actionPerformed(ActionEvent actionEvent) {
        getBrowser().documentPreviousOpen(null, null);
    } 

    @Override
    public boolean isActionEnabled() {
        // Enabled only when the browser reports a non-null last loaded document id, the same test
        // as the next-document action.
        return getBrowser().getLastLoadedDocumentId() != null;
    }

    /**
     * Returns false in every case, whatever the browser state.
     */
    public boolean isValid() {
        return false;
    }
}
