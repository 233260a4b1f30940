/*
 * Menu entry that adds one given label to the documents offered by an IDocumentProvider. It is
 * shown in HE mode when labels are allowed and a browser DMManager exists, and enabled only when
 * at least one provided document does not yet carry the label. Running it opens an
 * AddOrRemoveLabelDialog in add mode and, on OK, queues an AddAndRemoveLabelCommand for the same
 * document list at normal priority.
 */
package lorratec.entity.tmr.actions.label;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JFrame;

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
import lorratec.om.label.Label;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

public class AddLabelAction extends Action implements ActionGroupItem {

    private final Label label;
    private final IDocumentProvider documentProvider;
    private final JFrame frame;

    public AddLabelAction(Label label, final IDocumentProvider documentProvider, final JFrame frame) {
        // The action id embeds the label id, so each label yields a distinct action id.
        super("AddLabel-" + label.getId(), Language.translateMessage("Add label {0}", label.getName()), "label-add_32.png");
        this.label = label;
        this.documentProvider = documentProvider;
        this.frame = frame;
    }

    @Override
    public String getToolbarButtonName() {
        return label.getName();
    }

    @Override
    public boolean isValid() {
        return tmr.isTmrHE() && ClientLabelManager.getInstance().isLabelAllowed() && DMManager.getBrowserDMManager() != null;
    }

    @Override
    public boolean isActionEnabled() {
        List docMMs = documentProvider.getDocMMs();

        // The atLeastOne test looks only at each document's first element: if all three provided
        // documents already have the label on their first element the action is disabled, and if
        // one of them lacks it the action is enabled.
        return ClientSessionManager.getCurrentSession() != null && ClientLabelManager.getInstance().isLabelAllowed() && docMMs != null && !docMMs.isEmpty()
                && !docMMs.isEmpty() && super.isActionEnabled() && VectorUtilities.atLeastOne(docMMs, new Condition<DocMM>() {
            @Override
            public boolean test(DocMM object) {
                return !object.getFirstElement().getLabels().contains(label);
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The same list goes to the dialog and to the command, so the command acts on the
        // documents the dialog was shown for.
        List docMMs = documentProvider.getDocMMs();
        AddOrRemoveLabelDialog dialog = new AddOrRemoveLabelDialog(true, frame, docMMs, label);
        dialog.setVisible(true);
        // Any non-OK result, as well as a missing browser DMManager below, ends without queuing a
        // command.
        if (!dialog.isOkResult()) {
            return;
        }
        DMManager manager = DMManager.getBrowserDMManager();
        if (manager != null) {
            manager.setCommand(new AddAndRemoveLabelCommand(true, label, docMMs), CommandPriority.PRIORITY_NORMAL);
        }
    }

    public String getSubmenuItemName() {
        return label.getName();
    }

    public boolean addSeparatorAfter() {
        return false;
    }

    public boolean addSeparatorBefore() {
        return false;
    }
}
