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
 * Group of labels for removal having the same category
 * 
 */
public class RemoveLabelCategoryActionGroup extends ActionGroup {

    /**
     * Parent
     */
    private final JFrame parent;

    /**
     * Access to a document (list of selected DocMMs)
     */
    private final IDocumentProvider documentProvider;
    
    /**
     * Labels to remove
     */
    private List<Label> labels;

    /****************************************************************/

    /**
     * Constructor
     * 
     * @param parent parent (Window)
     * @param documentProvider access to a document (list of selected DocMMs)
     * @param category Category of the labels to remove
     * @param labels Labels to remove
     */
    public RemoveLabelCategoryActionGroup(JFrame parent, IDocumentProvider documentProvider, String category, List<Label> labels) {
        // All category groups share the same id; the category string is used as the displayed
        // name.
        super("RemoveLabelCategory", null, category, "label-remove_32.png", parent);
        this.parent = parent;
        this.documentProvider = documentProvider;
        this.labels = labels;
        // Built once; unlike LabelActionGroup, this group is not rebuilt on events, and its parent
        // rebuilds it instead.
        computeActionList();
    }

    @Override
    public boolean isActionEnabled() {
        // Same enable rule as LabelActionGroup, repeated because this class does not extend it.
        return documentProvider.getDocMMs() != null
               && !documentProvider.getDocMMs().isEmpty()
               && super.isActionEnabled()
               && ClientLabelManager.getInstance().isLabelAllowed();
    }

    /**
     * Compute actions
     */
    public void computeActionList() {

        List<Label> sortedLabels = VectorUtilities.sort(labels, new LabelSortComparator());
        for (Label label : sortedLabels) {
            addAction(new RemoveLabelAction(label, documentProvider, parent));
        }

    }

}
