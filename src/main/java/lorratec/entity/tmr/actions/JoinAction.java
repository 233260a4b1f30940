/*
 * Joins the selected documents through the browser. It is enabled only when two or more browser
 * elements are selected, and J with the platform's menu shortcut modifier is its default
 * accelerator.
 */
package lorratec.entity.tmr.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.util.Language;

public class JoinAction extends BorneGUIAction {

    public JoinAction(BorneGUI bg) {
        super(bg, "join", Language.translate("Join documents"), Language
                .translate("Join"), "join-document_32.png");
        setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_J, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        getBrowser().doDocumentJoin();
    }

    @Override
    public boolean isActionEnabled() {
        return getBrowser().getSelectedBrowserElements().size() >= 2;
    }


}
