/*
 * Closes the browser through its doLocalExit, with a translated label, tooltip and icon.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.util.Language;

public class ExitAction extends BorneGUIAction {

    public ExitAction(BorneGUI bg) {
        super(bg, "exit",Language.translate("Exit"), "exittelemis_32.png");
        setTooltip(Language.translate("Exit") + "...");
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        getBrowser().doLocalExit();
    }
}
