/*
 * Runs the browser's document fusion. It is enabled only when the browser's fusion filter keeps at
 * least one selected element; a null filter result disables it.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;
import java.util.List;

import lorratec.entity.tmr.BorneGUI;
import lorratec.util.Language;

public class FusionAction extends BorneGUIAction {

    public FusionAction(BorneGUI bg) {
        super(bg, "fusion", Language.translate("Fusion"), Language.translate("Fusion"), "fusion-document_32.png");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        getBrowser().doDocumentFusion();
    }

    @Override
    public boolean isActionEnabled() {
        List elMMs = getBrowser().filterDocsForFusion(getBrowser().getSelectedElements());
        return elMMs != null && !elMMs.isEmpty();
    }
}
