package lorratec.entity.tmr.actions.label;

import java.util.List;

import javax.swing.JFrame;

import lorratec.awt.actions.ActionGroup;
import lorratec.om.IDocumentProvider;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.Label;
import lorratec.om.label.LabelSortComparator;
import lorratec.util.VectorUtilities;

/**
 * Submenu for one label category, with one add action per label, sorted.
 */
public class AddLabelCategoryActionGroup extends ActionGroup {

    private final IDocumentProvider documentProvider; // Both the 'documentProvider' used by the 'AddLabelAction'.
    private final JFrame parent; // Both the 'parent' used by the 'AddLabelAction'.
    private List<Label> labels;

    /**
     * Construction for an ActionGroup.
     *
     * @param parent the parent frame where this group is found in the actions
     * menu.
     */
    public AddLabelCategoryActionGroup(final JFrame parent, final IDocumentProvider documentProvider, final String category, final List<Label> labels) {
        super("AddLabelCategory", null, category, "label-add_32.png", parent);
        this.parent = parent;
        this.documentProvider = documentProvider;
        this.labels = labels;
        // The actions are built once at construction. Later changes to the labels list are not
        // reflected.
        computeActionList();
    }

    @Override
    public boolean isActionEnabled() {
        // Enabled only when the provider gives a non-null, non-empty document list and labels are
        // allowed.
        return documentProvider.getDocMMs() != null && !documentProvider.getDocMMs().isEmpty() && super.isActionEnabled() && ClientLabelManager.getInstance().isLabelAllowed();
    }

    public void computeActionList() {
        List<Label> sortedLabels = VectorUtilities.sort(labels, new LabelSortComparator());
        for (Label label : sortedLabels) {
            addAction(new AddLabelAction(label, documentProvider, parent));
        }
    }
}
