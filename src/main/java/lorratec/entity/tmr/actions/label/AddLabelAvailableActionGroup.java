/*
 * Builds a flat, sorted list of AddLabelAction entries for every public, private and role label
 * available to the current user. Unlike AddLabelActionGroup, it keeps non-favourite labels, makes
 * no category submenus and adds no select or create entries. recomputeActionList clears the list
 * first and leaves it empty when there is no current user.
 */
package lorratec.entity.tmr.actions.label;

import java.util.List;

import javax.swing.JFrame;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSessionManager;
import lorratec.om.IDocumentProvider;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelSortComparator;
import lorratec.util.VectorUtilities;
import lorratec.util.event.WeakEventListener;

/**
 * A group action handling the 'Add label'icon
 */
public class AddLabelAvailableActionGroup extends LabelActionGroup {

    private final WeakEventListener weakEventListener = new WeakEventListener(this);
    
    public AddLabelAvailableActionGroup(JFrame parent, IDocumentProvider documentProvider) {
        super(parent, documentProvider, "AddLabelAll", "Add label all", "label-add_32.png");
        
        ClientSessionManager.getEventProducer().addEventListener(weakEventListener);
    }

    @Override
    void recomputeActionList() {
       clear(); // Removes all actions, we won't reuse them.
        if (thisLorratecApplication.getCurrentUserInstance() != null) {

            LabelList availableLabels = ClientLabelManager.getInstance().getAvailableLabels();
            LabelList publicLabels = availableLabels.getPublicLabels();

            LabelList privateLabels = availableLabels.getPrivateLabels(thisLorratecApplication.getCurrentUserInstance());

            LabelList roleLabels = availableLabels.getRoleLabel(thisLorratecApplication.getCurrentUserInstance());
            // Starts from an empty LabelList and appends the public, private and role labels in
            // that order.
            LabelList allLabels = new LabelList();
            allLabels.addAll(publicLabels);
            allLabels.addAll(privateLabels);
            allLabels.addAll(roleLabels);

            // Sorting the merged list with LabelSortComparator sets the menu order.
            List<Label> sortedLabels = VectorUtilities.sort(allLabels, new LabelSortComparator());
            for (Label label : sortedLabels) {
                addAction(new AddLabelAction(label, getDocumentProvider(), getParent()));
            }
        }
    }
}
