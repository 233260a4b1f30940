/*
 * Lets the user remove several labels at once from the selected documents. The choice covers the
 * labels those documents carry that are public, role labels, or private to a session user.
 * computeRemovableLabels gathers them, both to decide whether the entry is enabled and to fill the
 * selector. The selector opens with every label checked, and the labels the user unchecks are the
 * ones removed. After confirmation, an AddAndRemoveLabelCommand with only a remove list is queued
 * on the browser DMManager.
 */
package lorratec.entity.tmr.actions.label;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;

import org.apache.commons.collections4.CollectionUtils;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroupItem;
import lorratec.db.DocMM;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSessionManager;
import lorratec.om.IDocumentProvider;
import lorratec.om.label.AddAndRemoveLabelCommand;
import lorratec.om.label.AddOrRemoveLabelDialog;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.LabelList;
import lorratec.om.label.LabelUser;
import lorratec.om.label.gui.LabelSelectorWindow;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Select and remove label to document <br/> Opens only if label selected by user <br/> Creates and
 * passes AddAndRemoveLabelCommand to LorratecServer<br/>
 * 
 */
public class SelectAndRemoveLabelAction extends Action implements ActionGroupItem {

    /**
     * Contains selected docMMs
     */
    private final IDocumentProvider documentProvider;

    /**
     * Parent
     */
    private final JFrame parent;

    /****************************************************************/

    /**
     * Constructor
     * 
     * @param documentProvider   Contains selected DocMMs
     * @param parent   parent
     */
    public SelectAndRemoveLabelAction(IDocumentProvider documentProvider, JFrame parent) {
        super("SelectAndRemoveLabel", Language.translate("Select and remove label") + "...", "label-remove_32.png");

        this.documentProvider = documentProvider;
        this.parent = parent;
    }

    @Override
    public boolean isValid() {
        return tmr.isTmrHE()
               && ClientLabelManager.getInstance().isLabelAllowed();
    }

    @Override
    public boolean isActionEnabled() {
        List<DocMM> docMMs = documentProvider.getDocMMs();
        // The checks are chained so that computeRemovableLabels, which walks docMMs without a null
        // test, only runs once the list is known to be non-empty.
        return ClientSessionManager.getCurrentSession() != null 
               && docMMs != null
               && !docMMs.isEmpty()
               && super.isActionEnabled()
               // get removable labels depending on the documents and the current user
               && !computeRemovableLabels().isEmpty();
    }

    @Override
    public void actionPerformed(ActionEvent e) {

    	// Get the labels from the documents
        LabelList labels = computeRemovableLabels();

        List<DocMM> docMMs = documentProvider.getDocMMs();

        // Selection of labels to remove
        LabelSelectorWindow dialog = new LabelSelectorWindow(parent, true, labels);
        // All labels must be selected by default
        dialog.selectLabels(labels);
        dialog.setVisible(true);
        if (dialog.getResultCode() == AbstractOkCancelDialog.RESULT_OK) {

            // Removal uses the unchecked labels: removable A, B and C with A and C still checked
            // gives a toRemove of B alone.
            LabelList toRemove = new LabelList(CollectionUtils.subtract(labels, dialog.getSelectedLabels()));

            // Unchecking nothing leaves toRemove empty, which is reported as an error and sends
            // nothing.
            if (toRemove == null || toRemove.isEmpty()) {
                LorratecDialog.errorDialog(parent, getName(), Language.translate("No label selected to remove!"));
                return;
            }

            AddOrRemoveLabelDialog confirmDialog = new AddOrRemoveLabelDialog(false, parent, docMMs, toRemove);
            confirmDialog.setVisible(true);
            if (!confirmDialog.isOkResult()) {
                return;
            }

            // Send command to server
            DMManager manager = DMManager.getBrowserDMManager();
            if (manager != null) {
                // Null is given for labels to add, so this command only carries labels to remove.
                manager.setCommand(new AddAndRemoveLabelCommand(docMMs, null, toRemove),
                                   CommandPriority.PRIORITY_NORMAL);
            }
        }
    }

    private LabelList computeRemovableLabels() {
        // Only the first element of each document is read. Its public labels, its role labels for
        // the current user instance and its private labels for each session user are merged across
        // all selected documents.
        LabelList labels = new LabelList();
        List<DocMM> docMMs = documentProvider.getDocMMs();

        List<LabelUser> users = LabelUser.createFromSession();
        for (DocMM docMM : docMMs) {
            LabelList l = docMM.getFirstElement().getLabels();
            labels.addAll(l.getPublicLabels());
            labels.addAll(l.getRoleLabel(thisLorratecApplication.getCurrentUserInstance()));
            for (LabelUser user : users) {
                labels.addAll(l.getPrivateLabels(user));
            }
        }
        return labels;
    }

    @Override
    public boolean addSeparatorAfter() {
        return false;
    }

    @Override
    public boolean addSeparatorBefore() {
        return true;
    }

    @Override
    public String getSubmenuItemName() {
        // The submenu shows this short Select... text instead of the full action name.
        return Language.translate("Select") + "...";
    }

}
