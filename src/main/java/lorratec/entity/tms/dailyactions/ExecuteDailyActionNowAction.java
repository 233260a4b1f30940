package lorratec.entity.tms.dailyactions;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Execute Daily Action Now.
 * 
 * Runs a daily action, this displays a confirmation
 * message dialog.
 */
public class ExecuteDailyActionNowAction extends AbstractAction {

    /** The daily action. */
    private final DailyAction dailyAction;
    
    /** The parent frame. */
    private final Frame parent;
    
    /** The daily action manager. */
    private final DailyActionManager dailyActionManager;

    /**
     * Instantiates a new execute daily action now action.
     *
     * @param dailyAction the daily action
     * @param parent the parent frame
     * @param dailyActionManager the daily action manager
     */
    public ExecuteDailyActionNowAction(DailyAction dailyAction, Frame parent, DailyActionManager dailyActionManager) {
        super(Language.translate ("Execute now"));
        this.dailyAction = dailyAction;
        this.parent = parent;
        this.dailyActionManager = dailyActionManager;
    }
    
    /**
	 * Asks for confirmation, then runs the daily action.
	 * 
	 * 
	 */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Runs only when the user confirms with OK; Cancel does nothing.
        if (LorratecDialog.okCancelDialog("Execute now", "Execute daily action NOW : " + dailyAction.getType() + " ?",
                parent, LorratecDialog.ICON_WARNING)) {
            // Execution is delegated to the manager rather than calling the action directly.
            dailyActionManager.executeDailyActionNow(dailyAction);
        }
    }
}
