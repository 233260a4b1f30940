/*
 * Records the action, then passes status code 2 to the browser's updateDocumentStatus for the
 * selection. It is valid only when tmr.isTmrHE() holds and the application grants report-assign
 * permission.
 */
package lorratec.entity.tmr.actions;

import java.awt.event.ActionEvent;

import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

/*
 * Action pour assigner un rapport au medecin courant
 */
public class ReportAssignAction extends BorneGUIAction {
    public ReportAssignAction(BorneGUI bg) {
        super(bg, "reportassign", Language.translate("Assign for reporting") + "...", Language.translate("Assign"), "report.gif");
    }
    
    public void actionPerformed(ActionEvent actionEvent) {
        recordAction(null);
        getBrowser().updateDocumentStatus(2);
    }  

    
    public boolean isValid() {
        return tmr.isTmrHE() && thisLorratecApplication.hasReportAssignPermission();
    }

    
    public boolean isActionEnabled() {
        // Enabled only when a network document is selected and isDummyAllSelected returns false.
        return isNetworkDocumentSelected() && !getBrowser().isDummyAllSelected();
    }
    @Override
	public boolean isUsingNewGenerationIcon() {
		// Opts this action into the new-generation icon set.
		return true;
	}
}
