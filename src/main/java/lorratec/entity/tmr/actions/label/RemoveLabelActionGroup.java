/*
 * Builds the Remove label menu from the user's favourite labels by merging public, private and
 * role favourites. Labels with a category go into one RemoveLabelCategoryActionGroup submenu per
 * category. Uncategorised labels become sorted RemoveLabelAction items, and a
 * SelectAndRemoveLabelAction entry closes the list. The inherited listener calls
 * recomputeActionList again on login and label management events.
 */
package lorratec.entity.tmr.actions.label;

import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.IDocumentProvider;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.Label;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelSortComparator;
import lorratec.om.label.LabelUser;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

/**
 * Group of labels (favorites) for removal
 * Is re-computed when ClientLabelManager is reloaded
 * 
 */
public class RemoveLabelActionGroup extends LabelActionGroup {

    /**
     * Constructor
     * 
     * @param parent parent (Window)
     * @param documentProvider access to a document (list of DocMMs)
     */
    public RemoveLabelActionGroup(JFrame parent, IDocumentProvider documentProvider) {
        super(parent, documentProvider, "RemoveLabel", Language.translate("Remove label"), "label-remove_32.png");
    }

    /**
     * Recompute the actions list
     */
    @Override
    void recomputeActionList() {

        // Clearing first keeps a rebuild from stacking a second copy of every entry onto the old
        // ones.
        clear();

        List<LabelUser> users = LabelUser.createFromSession();
        // Without session users the group stays empty, not even holding the Select entry.
        if (users != null) {

            LabelList availableLabels = ClientLabelManager.getInstance().getAvailableLabels();

            LabelList publicLabels = availableLabels.getPublicLabels().getFavoritesLabels();
            LabelList privateLabels = availableLabels.getPrivateLabels(users.get(0)).getFavoritesLabels();
            LabelList roleLabels = availableLabels.getRoleLabel(thisLorratecApplication.getCurrentUserInstance()).getFavoritesLabels();

            // With several session users, the private favourites of each of them are appended to
            // the list started from the first user.
            if (users.size() > 1) {
                for (LabelUser user : users) {
                    LabelList privateLabelsBis = availableLabels.getPrivateLabels(user).getFavoritesLabels();
                    privateLabels.addAll(privateLabelsBis);
                }
            }

            LabelList allLabels = new LabelList();
            allLabels.addAll(publicLabels);
            allLabels.addAll(privateLabels);
            allLabels.addAll(roleLabels);

            Map<String, List<Label>> classifiedLabels = allLabels.getLabelsClassifiedByCategory();
            for (String category : classifiedLabels.keySet()) {
                // The empty category holds labels without a category; they are listed directly
                // after the submenus instead of in a submenu of their own.
                if (!category.isEmpty()) {
                    addAction(new RemoveLabelCategoryActionGroup(getParent(), getDocumentProvider(), category, classifiedLabels.get(category)));
                }
            }

            List<Label> labelsWithNoCategory = classifiedLabels.get("");
            if (labelsWithNoCategory != null) {
                List<Label> sortedLabels = VectorUtilities.sort(labelsWithNoCategory, new LabelSortComparator());
                for (Label label : sortedLabels) {
                    addAction(new RemoveLabelAction(label, getDocumentProvider(), getParent()));
                }
            }

            // Added last, so the free selection entry follows all per-label items.
            addAction(new SelectAndRemoveLabelAction(getDocumentProvider(), getParent()));

        }
    }
}
