/*
 * This action opens the system information window over the browser. It is bound by default to
 * Ctrl+Shift+F2 and kept off the toolbar.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.onlineinfo.OnlineInfoGui;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class OnlineInfoAction extends BorneGUIAction {

  private static final long serialVersionUID = 1L;

  public OnlineInfoAction(BorneGUI bg) {
    super(bg, "onlineInfo", Language.translate("View system information"));
    // Both modifiers are combined with bitwise OR, so the accelerator needs Ctrl and Shift held
    // together with F2.
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK));
  }

  @Override
  public void actionPerformed(ActionEvent arg0) {
    OnlineInfoGui.open(browser);
  }

  @Override
  public boolean isToolbarable() {
    // Returning false keeps this action out of the toolbar even though it has an accelerator.
    return false;
  }

}
