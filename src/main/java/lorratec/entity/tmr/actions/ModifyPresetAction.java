/*
 * This action hands off to the browser's search GUI to rewrite the current preset with the current
 * options. It is offered only when preset management is allowed.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.Capabilities;
import lorratec.util.Language;

@SuppressWarnings("serial")
public class ModifyPresetAction extends BorneGUIAction {

  public ModifyPresetAction(BorneGUI bg) {
    super(
      bg,
      "modifypreset",
      Language.translate("Modify preset with current options") + " ...",
      Language.translate("Modify preset"),
      "action.gif"
    );
  }

  public void actionPerformed(ActionEvent arg0) {
    getBrowser().getSearchGui().modifyPreset();
  }

  public boolean isValid() {
    return Capabilities.isSearchPresetsManagementAllowed();
  }
}
