/*
 * Lets the user pick any number of labels in a LabelSelectorWindow and add them to all selected
 * documents. The selector starts with the labels of the first selected document already checked.
 * After OK, a non-empty pick is confirmed in an AddOrRemoveLabelDialog. It is then queued as an
 * AddAndRemoveLabelCommand holding labels to add and none to remove.
 */
package lorratec.entity.tmr.actions.label;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.actions.Action;
import lorratec.awt.actions.ActionGroupItem;
import lorratec.db.DocMM;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.entity.tmr.tmr;
import lorratec.net.ClientSessionManager;
import lorratec.om.IDocumentProvider;
import lorratec.om.label.AddAndRemoveLabelCommand;
import lorratec.om.label.AddOrRemoveLabelDialog;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.LabelList;
import lorratec.om.label.gui.LabelSelectorWindow;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;

/**
 * Select and add label to document <br/>
 * Opens the label selector window <br/>
 * Creates and passes AddAndRemoveLabelCommand to LorratecServer
 * 
 */
public class SelectAndAddLabelAction extends Action implements ActionGroupItem {

    /**
     * Contains selected docMMs
     */
    private final IDocumentProvider documentProvider;

    /**
     * Owner Window
     */
    private final JFrame parent;

    /****************************************************************/

    /**
     * Constructor
     * 
     * @param documentProvider List of selected DocMMs
     * @param parent parent (Window)
     */
    public SelectAndAddLabelAction(IDocumentProvider documentProvider, JFrame parent) {

        super("SelectAndAddLabel", Language.translate("Select and add label") + "...", "label-add_32.png");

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

        // Having no available labels at all disables the entry before the document checks run.
        LabelList labelList = ClientLabelManager.getInstance().getAvailableLabels();
        if (labelList.isEmpty()) {
            return false;
        }
        List<DocMM> docMMs = documentProvider.getDocMMs();
        // actionPerformed reads element 0 of this list, so it depends on these non-null and
        // non-empty checks having enabled the action.
        return ClientSessionManager.getCurrentSession() != null 
               && docMMs != null
               && !docMMs.isEmpty()
               && super.isActionEnabled();
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        LabelSelectorWindow dialog = new LabelSelectorWindow(parent);
        if (dialog == null) {
            LorratecDialog.errorDialog(parent, getName(), Language.translate("No labels are defined"));
            return;
        }
        dialog.forceSelectedLabels(true);
        // Preselection uses only the first selected document. With two documents where the first
        // carries A and the user also checks B, both A and B are sent for adding to every selected
        // document.
        dialog.selectLabels(documentProvider.getDocMMs().get(0).getFirstElement().getLabels());
        dialog.setVisible(true);
        if (dialog.getResultCode() == AbstractOkCancelDialog.RESULT_OK) {

            // An OK with nothing checked shows an error and sends nothing.
            if (dialog.getSelectedLabels() == null || dialog.getSelectedLabels().isEmpty()) {
                LorratecDialog.errorDialog(parent, getName(), Language.translate("No label selected to add!"));
                return;
            }

            // The selection is read again after the dialog closes, and this list is the one passed
            // to both the confirmation and the command.
            List<DocMM> docMMs = documentProvider.getDocMMs();

            // Confirmation dialog
            AddOrRemoveLabelDialog confirmDialog = new AddOrRemoveLabelDialog(true, parent, docMMs, dialog.getSelectedLabels());
            confirmDialog.setVisible(true);
            if (!confirmDialog.isOkResult()) {
                return;
            }

            // Send command to server
            DMManager manager = DMManager.getBrowserDMManager();
            if (manager != null) {
                // The first list holds labels to add and the last one labels to remove, as in
                // SelectAndRemoveLabelAction; null is passed for the remove side.
                manager.setCommand(new AddAndRemoveLabelCommand(docMMs, dialog.getSelectedLabels(), null),
                                   CommandPriority.PRIORITY_NORMAL);
            }

        }
    }

	@Override
	public boolean addSeparatorAfter() {
		return false;
	}

	@Override
	public boolean addSeparatorBefore() {
		// Returning true asks for a separator above the Select... entry, setting it apart from the
		// items listed before it.
		return true;
	}

    @Override
    public String getSubmenuItemName() {
        return Language.translate("Select") + "...";
    }

}
