/*
 * Builds the multiple-actions cell for one exam row. Each getValue call returns a new
 * BrowserTableActionListComponent holding notes, messages, measures loading, any measure-tracker
 * actions, study-level community status and findings status actions, all tied to the application's
 * reference frame. The constructor hides the three notes-and-messages columns when the manager is
 * created.
 */
package lorratec.entity.tmr;

import java.util.List;

import javax.swing.JFrame;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.BrowserTableAction;
import lorratec.entity.tmr.actions.community.CommunityStatusStudyAction;
import lorratec.entity.tmr.actions.measures.LoadMeasuresAction;
import lorratec.findings.DisplayFindingsStatusAction;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;
import lorratec.notes.tmr.actions.DisplayMessagesWindowAction;
import lorratec.notes.tmr.actions.DisplayNotesWindowAction;
import lorratec.notes.tmr.actions.DisplaySpecificMessagesWindowAction;
import lorratec.notes.tmr.actions.DisplaySpecificNotesWindowAction;

public class BrowserExamMultipleActionsCellManager extends MultipleActionsCellManager<BrowserExam> {

    public BrowserExamMultipleActionsCellManager() {
        addHiddenColumnName("study.notesandmessagesshort");
        addHiddenColumnName("study.notesandmessagescount");
        addHiddenColumnName("study.notesandmessageslastdate");
    }

    @Override public boolean isRegroupedColumnEnabled() {
        return true;
    }

    @Override public Object getValue(BrowserExam obj) {
        ActionList list = new ActionList();
        // The measures, tracker, community and findings actions cast this frame to BorneGUI, so
        // any other frame type makes getValue throw ClassCastException.
        JFrame referenceFrame = thisLorratecApplication.getReferenceFrame();

        // The notes and messages entries each combine an exam-specific window action with the
        // general window action in one table action.
        BrowserTableAction noteAction = new BrowserTableAction(new DisplaySpecificNotesWindowAction(obj, referenceFrame), new DisplayNotesWindowAction(obj, referenceFrame));
        list.addAction(noteAction);

        BrowserTableAction messageAction = new BrowserTableAction(new DisplaySpecificMessagesWindowAction(obj, referenceFrame), new DisplayMessagesWindowAction(obj, referenceFrame));
        list.addAction(messageAction);

        BrowserTableAction msrMgtAction = new BrowserTableAction(new LoadMeasuresAction((BorneGUI) referenceFrame, obj));
        list.addAction(msrMgtAction);

        // Null means no tracker actions. Otherwise each returned action gets its own table action,
        // placed after measures and before community status, so the number of entries changes with
        // the tracker's answer.
        List<Action> mtActions = MeasureTrackerClientUtilities.getBrowserTableActions((BorneGUI) referenceFrame, obj);

        if (mtActions != null) {
            for (Action act : mtActions) {
                BrowserTableAction trackerAction = new BrowserTableAction(act);
                list.addAction(trackerAction);
            }
        }

        // The study-level community action receives the whole exam rather than a single element.
        BrowserTableAction communityStatusAction = new BrowserTableAction(new CommunityStatusStudyAction((BorneGUI) referenceFrame, obj));
        list.addAction(communityStatusAction);

        BrowserTableAction findingsStatusAction = new BrowserTableAction(new DisplayFindingsStatusAction((BorneGUI) referenceFrame, obj));
        list.addAction(findingsStatusAction);

        // The component is rebuilt on each call, so one exam row never reuses another row's
        // actions.
        BrowserTableActionListComponent cmp = new BrowserTableActionListComponent();
        cmp.updateActions(list);

        return cmp;
    }

    @Override public int getNbActions() {
        return 6;
    }
}
