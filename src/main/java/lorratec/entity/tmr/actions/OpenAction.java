package lorratec.entity.tmr.actions;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class OpenAction extends BorneGUIAction {

  public OpenAction(BorneGUI bg) {
    super(bg, "open", Language.translate("Open document(s)"), Language.translate("Open"), "open-document_32.png");
    // The platform menu modifier is used, so this is Ctrl+O on Windows and Cmd+O on macOS.
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
  }

  public void actionPerformed(ActionEvent arg0) {
    getBrowser().doDocumentOpen();
  }

  public boolean isActionEnabled() {
    return !getBrowser().getSelectedBrowserElements().isEmpty();
  }
}
