/*
 * Steps to the next part of the 100% mammo view for this image window through the shared hanging
 * protocol manager, bound to Alt+B. Valid with mammo enabled, and enabled only once the window's
 * study has its first resolution.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.awt.Viewer2DComparator;
import lorratec.generic.Capabilities;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.util.Language;

public class NextPartAction extends ImageWindowAction {

  public NextPartAction(final ImageWindow imageWindow) {
    super(imageWindow, "NextPartMammo", Language.translate("Display next part in 100% mammo view"),
        "hanging-protocol_32.png");
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.ALT_MASK));
  }

  public void actionPerformed(final ActionEvent e) {
    final HangingProtocolManager hpManager = HangingProtocolManager.getInstance();
    // Unlike ClosePartAction, it passes this window to the manager, so the step applies to the
    // window the action belongs to.
    hpManager.nextPart(getImageWindow());
  }

  @Override
  public boolean isValid(){
    return Capabilities.isMammo();
  }

  @Override
  public boolean isActionEnabled(){
    // Unlike ClosePartAction, it does not check the current part type, so it can also be enabled
    // in the whole view.
    return ! (Viewer2DComparator.isWaitingForFirstResolution(getImageWindow().
        getDicomStudy()));
  }
}
