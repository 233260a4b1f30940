/*
 * Lists every label available to the current user as a flat, sorted list of RemoveLabelAction
 * items, with no categories and no Select entry. This covers public, private and role labels, not
 * only favourites. Besides the label manager listener of its superclass, it also listens to
 * ClientSessionManager events, so login events from there rebuild the list too.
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
 * Group of all labels available, for removal
 * Is re-computed when ClientSessionManager is reloaded
 * 
 */
public class RemoveLabelAvailableActionGroup extends LabelActionGroup {

    /**
     * Weak event listener
     */
    private final WeakEventListener weakEventListener = new WeakEventListener(this);

    /**
     * Constructor
     * 
     * @param parent parent (Window)
     * @param documentProvider access to a document (list of DocMMs)
     */
    public RemoveLabelAvailableActionGroup(JFrame parent, IDocumentProvider documentProvider) {
        super(parent, documentProvider, "RemoveLabelAll", "Remove label all", "label-remove_32.png");
        // The superclass constructor has already run recomputeActionList before this class's
        // fields were set, so that method must not rely on them.
        ClientSessionManager.getEventProducer().addEventListener(weakEventListener);
    }    

    @Override
    void recomputeActionList() {

        clear();

        // With no current user the group is left empty after clear.
        if (thisLorratecApplication.getCurrentUserInstance() != null) {

            LabelList availableLabels = ClientLabelManager.getInstance().getAvailableLabels();

            LabelList publicLabels = availableLabels.getPublicLabels();
            LabelList privateLabels = availableLabels.getPrivateLabels(thisLorratecApplication.getCurrentUserInstance());
            LabelList roleLabels = availableLabels.getRoleLabel(thisLorratecApplication.getCurrentUserInstance());

            LabelList allLabels = new LabelList();
            allLabels.addAll(publicLabels);
            allLabels.addAll(privateLabels);
            allLabels.addAll(roleLabels);

            // Sorting with LabelSortComparator gives the same order as the uncategorised items of
            // RemoveLabelActionGroup.
            List<Label> sortedLabels = VectorUtilities.sort(allLabels, new LabelSortComparator());
            for (Label label : sortedLabels) {
                addAction(new RemoveLabelAction(label, getDocumentProvider(), getParent()));
            }

        }
    }

}
