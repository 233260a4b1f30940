/*
 * Builds the forward menu group from the user manager's list model: one ForwardToDestinationAction
 * per UserParam entry, followed by a generic ForwardOtherAction. The group listens to that model
 * and rebuilds its whole action list on any add, remove or change, so the entries follow the
 * model. cleanMemory unregisters and drops the model, and the group is valid only outside
 * standalone mode.
 */
package lorratec.entity.tmr.actions;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import lorratec.db.UserParam;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.util.Language;
import lorratec.util.userManager;

public class ForwardActionGroup extends BorneGUIActionGroup implements ListDataListener {

    /**
     * Null after cleanMemory; recomputeActionList then adds no actions at all.
     */
    private ListModel listModel;

    public ForwardActionGroup(BorneGUI browser) {
        super(browser, "ForwardGroup", null, Language.translate("Forward document(s)") + " ...", "forward_32.png");

        userManager um = userManager.getDefaultInstance();

        listModel = um.getListModel();
        listModel.addListDataListener(this);

        // Initial build, since no list event has fired yet.
        recomputeActionList();

    }

    @Override
    public String getToolbarButtonName() {
        return Language.translate("Forward");
    }

    public void recomputeActionList() {
        // Cleared first so a rebuild never duplicates entries; e.g. two UserParam entries give
        // three actions, two destinations then the generic forward.
        clear();
        if (listModel != null) {
            for (int i = 0; i < listModel.getSize(); i++) {
                // Each model element is cast to UserParam, so the model must hold only UserParam
                // objects.
                UserParam userParam = (UserParam) listModel.getElementAt(i);
                addAction(new ForwardToDestinationAction(getBrowser(), userParam));
            }
            addAction(new ForwardOtherAction(getBrowser()));

        }
    }

    @Override
    public void cleanMemory() {
        super.cleanMemory();

        // Stops list changes from rebuilding this group; with the field nulled, later rebuilds add
        // nothing.
        listModel.removeListDataListener(this);
        listModel = null;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && !tmr.isStandAlone();
    }

    // **********************************************************************
    //											  ListDataListener methods
    // **********************************************************************
    @Override
    public void contentsChanged(ListDataEvent e) {
        recomputeActionList();
    }

    @Override
    public void intervalAdded(ListDataEvent e) {
        recomputeActionList();
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
        recomputeActionList();
    }
}
