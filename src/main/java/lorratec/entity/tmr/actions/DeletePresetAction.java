/*
 * Asks the browser's search GUI to delete a preset. It is offered only when search preset
 * management is allowed, and unlike preset creation it does not call recordAction first.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.Capabilities;
import lorratec.util.Language;

public class DeletePresetAction extends BorneGUIAction {

    public DeletePresetAction(final BorneGUI bg) {
        super(bg, "deletepreset", Language.translate("Delete preset") + " ...", Language.translate("Delete preset"),
                "action.gif");
    }

    @Override
    public void actionPerformed(final ActionEvent arg0) {
        getBrowser().getSearchGui().deletePreset();
    }

    @Override
    public boolean isValid() {
        return Capabilities.isSearchPresetsManagementAllowed();
    }

}
