/*
 * Asks the browser to open the next document, passing null for both arguments, and is bound to the
 * menu shortcut key plus keypad add.
 */
package lorratec.entity.tmr.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.util.Language;

/*
 * Action pour ouvrir le document suivant.
 */
public class OpenNextDocumentAction extends BorneGUIAction {
    public OpenNextDocumentAction(BorneGUI bg) {
        super(bg, "OpenNextDocument", Language.translate("Open next document"));
        
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }
    
    public void actionPerformed(ActionEvent actionEvent) {
        getBrowser().documentNextOpen(null, null);
    } 

    @Override
    public boolean isActionEnabled() {
        // Enabled only when the browser reports a non-null last loaded document id.
        return getBrowser().getLastLoadedDocumentId() != null;
    }

    /**
     * Returns false in every case, whatever the browser state.
     */
    public boolean isValid() {
        return false;
    }
}
