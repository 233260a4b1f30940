/*
 * Switches to the next hanging protocol through the shared hanging protocol manager, bound to
 * Alt+X. Valid with mammo enabled, and enabled only while the hanging protocol sequence service
 * reports itself active.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.generic.Capabilities;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.sequence.HangingProtocolSequenceService;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.util.Language;

public class NextHPAction extends ImageWindowAction {

  public NextHPAction(final ImageWindow iw) {
    super(iw, "NextHP", Language.translate("Apply next hanging protocol"), "hanging-protocol_32.png");
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.ALT_MASK));
  }

  public void actionPerformed(final ActionEvent e) {
    final HangingProtocolManager hpManager = HangingProtocolManager.getInstance();
    // Acts through the single shared manager instance, not through this window.
    hpManager.applyNextHangingProtocol(0);
  }
  @Override
  public boolean isValid() {
    return Capabilities.isMammo();
  }

  @Override
  public boolean isActionEnabled(){
    // Valid only says whether the action exists; this check, run separately, greys it out when no
    // sequence is active.
    return HangingProtocolSequenceService.getInstance().isActive();
  }
}
