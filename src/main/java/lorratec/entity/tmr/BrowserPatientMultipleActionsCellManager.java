/*
 * Builds the content of a patient row's action cell. Each call gathers the measure-tracker actions
 * offered for that patient and wraps each one for the browser table. It then appends a
 * findings-status action and loads the list into a new action-list component, which is returned as
 * the cell value.
 */
package lorratec.entity.tmr;

import java.util.List;

import javax.swing.JFrame;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.BrowserTableAction;
import lorratec.findings.DisplayFindingsStatusAction;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;

public class BrowserPatientMultipleActionsCellManager extends MultipleActionsCellManager<BrowserPatient> {
    @Override
    public boolean isRegroupedColumnEnabled() {
        return true;
    }

    @Override
    public Object getValue(BrowserPatient obj) {
        ActionList list = new ActionList();
        JFrame referenceFrame = thisLorratecApplication.getReferenceFrame();

        // The reference frame is cast to BorneGUI for both kinds of action. A null tracker list
        // only means no tracker buttons; the findings-status action is added in every case.
        List<Action> mtActions = MeasureTrackerClientUtilities.getBrowserTableActions((BorneGUI) referenceFrame, obj);
        if (mtActions != null) {
            for (Action act : mtActions) {
                BrowserTableAction trackerAction = new BrowserTableAction(act);
                list.addAction(trackerAction);
            }
        }

        BrowserTableAction findingsStatusAction = new BrowserTableAction(new DisplayFindingsStatusAction((BorneGUI) referenceFrame, obj));
        list.addAction(findingsStatusAction);

        BrowserTableActionListComponent cmp = new BrowserTableActionListComponent();
        cmp.updateActions(list);
        return cmp;
    }

    @Override
    public int getNbActions() {
        return 2;
    }
}
