/*
 * The generic forward entry: it calls the browser's documentForward with null as its first
 * argument, is valid only outside standalone mode, and is enabled only while a network document is
 * selected.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.util.Language;

public class ForwardOtherAction extends BorneGUIAction {

    public ForwardOtherAction(BorneGUI bg) {
        super(bg, "forward", Language.translate("Forward"), Language.translate("Forward"), "forward_32.png");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        getBrowser().documentForward(null, getBrowser());
    }

    @Override
    public boolean isValid() {
        return !tmr.isStandAlone();
    }

    @Override
    public boolean isActionEnabled() {
        return isNetworkDocumentSelected();
    }
}
