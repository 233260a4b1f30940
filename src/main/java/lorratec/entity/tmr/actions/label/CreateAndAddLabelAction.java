/*
 * Menu entry that creates a new label and applies it to the provider's current documents. It is
 * offered in HE mode when labels are allowed and the user has label management or extra label
 * management rights. It is enabled while a session exists and documents are provided, and it is
 * kept off the toolbar. Running it opens a CreateLabelDialog seeded with a default private label
 * for the session's users and, on OK, queues a LABEL_CREATE LabelManagementCommand.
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
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.Label;
import lorratec.om.label.LabelManagementCommand;
import lorratec.om.label.LabelUser;
import lorratec.om.label.gui.CreateLabelDialog;
import lorratec.util.Language;

public class CreateAndAddLabelAction extends Action implements ActionGroupItem {

    private final IDocumentProvider documentProvider;
    private final JFrame parent;

    public CreateAndAddLabelAction(IDocumentProvider documentProvider, JFrame parent) {
        super("CreateAndAddLabel", Language.translate("New label") + "...");
        this.documentProvider = documentProvider;
        this.parent = parent;
    }

    @Override
    public boolean isValid() {
        return tmr.isTmrHE() && ClientLabelManager.getInstance().isLabelAllowed() && (ClientLabelManager.getInstance().isLabelManagementAllowed() || ClientLabelManager.getInstance().isLabelExtraManagementAllowed());
    }

    @Override
    public boolean isActionEnabled() {
        List docMMs = documentProvider.getDocMMs();
        return ClientSessionManager.getCurrentSession() != null && docMMs != null && !docMMs.isEmpty() && super.isActionEnabled();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The documents are read before the dialog opens, so the command targets the documents
        // provided at the moment the action ran.
        List<DocMM> docMMs = documentProvider.getDocMMs();

        List<LabelUser> users = LabelUser.createFromSession();
        CreateLabelDialog dialog = new CreateLabelDialog(Label.createDefaultPrivateLabel(users), parent);
        dialog.setVisible(true);

        // Any result other than RESULT_OK, such as cancelling, ends without a command, as does a
        // missing browser DMManager.
        if (dialog.getResultCode() == AbstractOkCancelDialog.RESULT_OK) {
            DMManager manager = DMManager.getBrowserDMManager();
            if (manager != null) {
                // The label passed on is the one the dialog returns, not the default label it was
                // seeded with.
                manager.setCommand(new LabelManagementCommand(LabelManagementCommand.LabelManagementCommandType.LABEL_CREATE, dialog.getLabel(), docMMs), CommandPriority.PRIORITY_NORMAL);
            }
        }
    }

    @Override
    public boolean addSeparatorAfter() {
        return false;
    }

    @Override
    public boolean addSeparatorBefore() {
        return false;
    }

    @Override
    public String getSubmenuItemName() {
        return getName();
    }

    @Override
    public boolean isToolbarable() {
        return false;
    }
}
