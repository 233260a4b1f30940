/*
 * Builds the multiple-actions cell for one browser element row: each getValue call assembles a
 * fresh ActionList and returns it inside a new BrowserTableActionListComponent. The actions are
 * added in a fixed order: notes, messages, measures loading, any measure-tracker actions,
 * community status and findings status. All of them are bound to the application's reference
 * frame. The constructor marks the three notes-and-messages columns as hidden once, when the
 * manager is created.
 */
package lorratec.entity.tmr;

import java.util.List;

import javax.swing.JFrame;

import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionList;
import lorratec.awt.actions.BrowserTableAction;
import lorratec.entity.tmr.actions.community.CommunityStatusAction;
import lorratec.entity.tmr.actions.measures.LoadMeasuresAction;
import lorratec.findings.DisplayFindingsStatusAction;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tracker.MeasureTrackerClientUtilities;
import lorratec.notes.tmr.actions.DisplayMessagesWindowAction;
import lorratec.notes.tmr.actions.DisplayNotesWindowAction;
import lorratec.notes.tmr.actions.DisplaySpecificMessagesWindowAction;
import lorratec.notes.tmr.actions.DisplaySpecificNotesWindowAction;

public class BrowserElementMultipleActionsCellManager extends MultipleActionsCellManager<BrowserElement> {

    public BrowserElementMultipleActionsCellManager() {
        addHiddenColumnName("study.notesandmessagesshort");
        addHiddenColumnName("study.notesandmessagescount");
        addHiddenColumnName("study.notesandmessageslastdate");
    }

    @Override public boolean isRegroupedColumnEnabled() {
        return true;
    }

    @Override public Object getValue(BrowserElement obj) {
        ActionList list = new ActionList();
        // Every action below is tied to this frame, and the measures, tracker, community and
        // findings actions cast it to BorneGUI, so the reference frame must be a BorneGUI or
        // getValue throws ClassCastException.
        JFrame referenceFrame = thisLorratecApplication.getReferenceFrame();

        // Each of the notes and messages entries pairs an element-specific window action with the
        // general window action inside a single table action.
        BrowserTableAction noteAction = new BrowserTableAction(new DisplaySpecificNotesWindowAction(obj, referenceFrame), new DisplayNotesWindowAction(obj, referenceFrame));
        list.addAction(noteAction);

        BrowserTableAction messageAction = new BrowserTableAction(new DisplaySpecificMessagesWindowAction(obj, referenceFrame), new DisplayMessagesWindowAction(obj, referenceFrame));
        list.addAction(messageAction);

        BrowserTableAction msrMgtAction = new BrowserTableAction(new LoadMeasuresAction((BorneGUI) referenceFrame, obj));
        list.addAction(msrMgtAction);

        // The tracker may return null or any number of actions; each one is wrapped on its own and
        // appended between the measures action and the community status action, so the length of
        // the list varies per call.
        List<Action> mtActions = MeasureTrackerClientUtilities.getBrowserTableActions((BorneGUI) referenceFrame, obj);

        if (mtActions != null) {
            for (Action act : mtActions) {
                BrowserTableAction trackerAction = new BrowserTableAction(act);
                list.addAction(trackerAction);
            }
        }

        BrowserTableAction communityStatusAction = new BrowserTableAction(new CommunityStatusAction((BorneGUI) referenceFrame, obj));
        list.addAction(communityStatusAction);

        BrowserTableAction findingsStatusAction = new BrowserTableAction(new DisplayFindingsStatusAction((BorneGUI) referenceFrame, obj));
        list.addAction(findingsStatusAction);

        // A new component is built on every call, so rows never share an action list.
        BrowserTableActionListComponent cmp = new BrowserTableActionListComponent();
        cmp.updateActions(list);

        return cmp;
    }

    @Override public int getNbActions() {
        return 6;
    }
}
