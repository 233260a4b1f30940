/*
 * Records the action, then passes status code 4 to the browser's updateDocumentStatus for the
 * selection. It is valid only when tmr.isTmrHE() holds and reportPermission is set.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

/*
 * Action pour marquer le rapport comme termine.
 */
public class ReportDoneAction  extends BorneGUIAction {
    public ReportDoneAction(BorneGUI bg) {
        super(bg, "reportdone", Language.translate("Finished reporting") + "...", Language.translate("Report"), "report.gif");
        setTooltip(Language.translate("Make a report for the selected study") + "...");
    }
    
    public void actionPerformed(ActionEvent actionEvent) {    
        recordAction(null);
        getBrowser().updateDocumentStatus(4);
    }

    public boolean isValid() {
        // reportPermission defaults to false, so a missing property makes the action invalid,
        // unlike importPermission in the import actions.
        return tmr.isTmrHE() && thisLorratecApplication.getBooleanProperty("reportPermission", false);
    }

    public boolean isActionEnabled() {
        // Enabled only when a network document is selected and isDummyAllSelected returns false.
        return isNetworkDocumentSelected() && !getBrowser().isDummyAllSelected();
    }
    @Override
	public boolean isUsingNewGenerationIcon() {
		return true;
	}
}
