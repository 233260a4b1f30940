/*
 * This action records itself and starts a new medium through the browser. It is offered only
 * outside standalone mode, on the HE variant, and with the TMPCPermission property set. It is
 * enabled while a network document is selected.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class NewMediumAction extends BorneGUIAction {

  public NewMediumAction(BorneGUI bg) {
    super(
      bg,
      "newmedium",
      Language.translate("Create a new medium via the TM-Publisher") + "...",
      Language.translate("New medium"),
      "publish_32.png"
    );
  }

  public void actionPerformed(ActionEvent arg0) {
    recordAction(null);
    getBrowser().startNewTMPMedium();
  }

  @Override
  public boolean isValid() {
    // All three checks must pass. A missing TMPCPermission property counts as false.
    return !tmr.isStandAlone() && tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty("TMPCPermission",false);
  }

  @Override
  public boolean isActionEnabled() {
    return isNetworkDocumentSelected();
  }
}
