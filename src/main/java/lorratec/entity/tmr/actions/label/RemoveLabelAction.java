/*
 * Represents one label as a menu or toolbar item that removes it from the selected documents. It
 * is enabled only while a session exists and at least one selected document's first element
 * carries the label. Triggering it shows an AddOrRemoveLabelDialog for confirmation and, if
 * accepted, queues an AddAndRemoveLabelCommand on the browser DMManager at normal priority. The
 * group classes in this package build one instance per label.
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

/**
 * Remove label to document <br/>
 * Opens only if label selected by user <br/>
 * Creates and passes AddAndRemoveLabelCommand to LorratecServer<br/>
 */
public class RemoveLabelAction extends Action implements ActionGroupItem {

    /**
     * Label to remove
     */
    private final Label label;

    /**
     * Contains selected docMMs
     */
    private final IDocumentProvider documentProvider;

    /**
     * Owner window
     */
    private final JFrame frame;

    /****************************************************************/

    /**
     * Constructor
     * 
     * @param label  Label to remove
     * @param documentProvider  List of selected DocMMs
     * @param frame  Owner window
     */
    public RemoveLabelAction(Label label, IDocumentProvider documentProvider, JFrame frame) {
        // The label id is appended to the action id so each label gets its own id; label must be
        // non-null because it is read here.
        super("RemoveLabel-" + label.getId(), Language.translate("Remove label") + " " + label.getName(), "label-remove_32.png");
        this.label = label;
        this.documentProvider = documentProvider;
        this.frame = frame;
    }   

	/**
	 * Button name for toolbar : Label name
	 * @return label name
	 */
    @Override
    public String getToolbarButtonName() {
        return label.getName();
    }

    @Override
    public boolean isValid() {
        return tmr.isTmrHE() && ClientLabelManager.getInstance().isLabelAllowed();
    }

    @Override
    public boolean isActionEnabled() {
        List<DocMM> docMMs = documentProvider.getDocMMs();
        // The null and empty tests on docMMs come first so atLeastOne only walks a real, non-empty
        // list.
        return ClientSessionManager.getCurrentSession() != null 
               && docMMs != null
               && !docMMs.isEmpty()
               && super.isActionEnabled()
               && VectorUtilities.atLeastOne(docMMs, new Condition<DocMM>() {

            @Override
            public boolean test(DocMM object) {
                // Only the first element of each DocMM is inspected. For example, with two
                // selected documents where only the second carries the label, the action is still
                // enabled.
                return object.getFirstElement().getLabels().contains(label);
            }

        });
    }

    @Override
    public String getSubmenuItemName() {
        return label.getName();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The list is fetched once and goes to both the dialog and the command, so the command
        // targets every selected document, including ones without the label.
        List<DocMM> docMMs = documentProvider.getDocMMs();

        // Confirmation dialog
        AddOrRemoveLabelDialog dialog = new AddOrRemoveLabelDialog(false, frame, docMMs, label);
        dialog.setVisible(true);
        if (!dialog.isOkResult()) {
            return;
        }

        // Send command to server
        DMManager manager = DMManager.getBrowserDMManager();
        if (manager != null) {
            // The false flag matches the one given to the dialog and, as in
            // SelectAndRemoveLabelAction, selects removal; nothing is sent if no browser DMManager
            // exists.
            manager.setCommand(new AddAndRemoveLabelCommand(false, label, docMMs),
                               CommandPriority.PRIORITY_NORMAL);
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

}
