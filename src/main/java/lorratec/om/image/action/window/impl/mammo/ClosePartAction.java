/*
 * Leaves the 100% partial mammo view by telling the shared hanging protocol manager to reset it.
 * Valid only with mammo enabled and bound to Ctrl+Alt+B. It is enabled only while a partial view
 * is shown and the image window's study is not waiting for its first resolution.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.awt.Viewer2DComparator;
import lorratec.generic.Capabilities;
import lorratec.om.hangingprotocol.HangingProtocolComposition;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.action.window.impl.ImageWindowAction;
import lorratec.om.image.mammo.partialView.PartialView;
import lorratec.util.Language;

public class ClosePartAction  extends ImageWindowAction {


  public ClosePartAction(final ImageWindow iw) {
    super(iw, "ClosePartMammo", Language.translate("Close 100% mammo view"), "hanging-protocol_32.png");
    setDefaultAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK | InputEvent.ALT_MASK));
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    final HangingProtocolManager hpm = HangingProtocolManager.getInstance();
    // Works on the single shared manager, not on this window, so it resets the partial view
    // globally.
    hpm.resetPartialView();
  }

  @Override
  public boolean isValid() {
    return Capabilities.isMammo();
  }

  @Override
  public boolean isActionEnabled(){
    final PartialView.PartType partType = HangingProtocolComposition.getInstance().getTypeOfView();

    // In the whole view there is nothing to close, so the action is disabled.
    if(partType != PartialView.PartType.WHOLE){
      // Even in a partial view the action stays disabled until the study has its first resolution.
      return ! Viewer2DComparator.isWaitingForFirstResolution(getImageWindow().
          getDicomStudy());
    }

    return false;
  }
}
