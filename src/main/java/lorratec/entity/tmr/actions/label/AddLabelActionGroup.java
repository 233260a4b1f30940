/*
 * Builds the Add label menu: one submenu per label category, direct entries for labels without a
 * category, then an entry to pick a label and one to create a new label. recomputeActionList
 * discards the current actions and rebuilds them from the ClientLabelManager's public, private and
 * role labels, narrowed to favourites. A WeakEventListener wrapping this group is registered with
 * the session event producer in the constructor and removed again in cleanMemory.
 */
package lorratec.entity.tmr.actions.label;

import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSessionManager;
import lorratec.om.IDocumentProvider;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelSortComparator;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.util.event.WeakEventListener;

/**
 * A group action handling the 'Add label'icon
 */
public class AddLabelActionGroup extends LabelActionGroup {

    private final WeakEventListener weakEventListener = new WeakEventListener(this);
    
    public AddLabelActionGroup(JFrame parent, IDocumentProvider documentProvider) {
        super(parent, documentProvider, "AddLabel", Language.translate("Add label"), "label-add_32.png");
        ClientSessionManager.getEventProducer().addEventListener(weakEventListener);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void cleanMemory() {
        ClientSessionManager.getEventProducer().removeEventListener(weakEventListener);
    }
    
    /**
     * Recompute action list.
     */
    void recomputeActionList() {
        clear(); // Removes all actions, we won't reuse them.
        // With no current user the group is left empty after clear().
        if (thisLorratecApplication.getCurrentUserInstance() != null) {
            LabelList availableLabels = ClientLabelManager.getInstance().getAvailableLabels();
            LabelList publicLabels = availableLabels.getPublicLabels();

            LabelList privateLabels = availableLabels.getPrivateLabels(thisLorratecApplication.getCurrentUserInstance());

            LabelList roleLabels = availableLabels.getRoleLabel(thisLorratecApplication.getCurrentUserInstance());
            LabelList allLabels = new LabelList(publicLabels);
            allLabels.addAll(privateLabels);
            allLabels.addAll(roleLabels);
            // Only favourite labels remain, so non-favourites are missing from this menu;
            // AddLabelAvailableActionGroup does not apply this filter.
            allLabels = allLabels.getFavoritesLabels();
            Map<String, List<Label>> classifiedLabels = allLabels.getLabelsClassifiedByCategory();
            for (String category : classifiedLabels.keySet()) {
                // A null or empty category gets no submenu; labels under the empty key are added
                // below as direct entries, while labels under a null key, if present, get no entry
                // at all.
                if ((category != null) && !category.isEmpty()) {
                    addAction(new AddLabelCategoryActionGroup(getParent(), getDocumentProvider(), category, classifiedLabels.get(category)));
                }
            }
            // Labels with no category.
            List<Label> labelsWithNoCategory = classifiedLabels.get("");
            if (labelsWithNoCategory != null) {
                // Uncategorised labels are sorted with LabelSortComparator, the same ordering the
                // category submenus use for their own labels.
                List<Label> sortedLabels = VectorUtilities.sort(labelsWithNoCategory, new LabelSortComparator());
                for (Label label : sortedLabels) {
                    addAction(new AddLabelAction(label, getDocumentProvider(), getParent()));
                }
            }

            // These two entries come after the category submenus and the uncategorised labels.
            addAction(new SelectAndAddLabelAction(getDocumentProvider(), getParent()));
            addAction(new CreateAndAddLabelAction(getDocumentProvider(), getParent()));
        }
    }
}
