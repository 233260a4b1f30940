/*
 * Calls recordAction, then has the browser's search GUI create a new preset from the current
 * search options. The action is offered only when Capabilities allows search preset management.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.Capabilities;
import lorratec.util.Language;

public class CreatePresetAction extends BorneGUIAction {

    public CreatePresetAction(final BorneGUI bg) {
        super(bg, "createpreset", Language.translate("Create preset from current options") + " ...",
                Language.translate("Create preset"), "search_32.png");
    }

    @Override
    public void actionPerformed(final ActionEvent arg0) {
        recordAction(null);
        getBrowser().getSearchGui().createNewPreset();
    }

    @Override
    public boolean isValid() {
        return Capabilities.isSearchPresetsManagementAllowed();
    }

}
