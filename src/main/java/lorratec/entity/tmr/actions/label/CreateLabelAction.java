/*
 * Lets a user holding label management or extra label management permission define a new label
 * through a dialog. When triggered, it opens a CreateLabelDialog owned by the parent window. On
 * confirmation, it queues a LABEL_CREATE command on the browser DMManager at normal priority. If a
 * LabelManager was supplied, that manager is then passed the new label through labelAdded.
 */
package lorratec.entity.tmr.actions.label;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.actions.Action;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.commands.enums.CommandPriority;
import lorratec.om.label.ClientLabelManager;
import lorratec.om.label.LabelManagementCommand;
import lorratec.om.label.gui.CreateLabelDialog;
import lorratec.om.label.gui.LabelManager;
import lorratec.util.Language;

/**
 * Action "create a new label"
 * 
 */
public class CreateLabelAction extends Action {

    /**
     * Label manager
     */
    private LabelManager labelManager;

    /**
     * Parent window
     */
    private Window parent;

    /****************************************************************/

    /**
     * Constructor without label manager
     * 
     * @param parent parent window
     */
    public CreateLabelAction(Window parent) {
        // No LabelManager is kept, so a confirmed creation is only sent as a command and no
        // labelAdded notification follows.
        this(null, parent);
    }

    /**
     * Constructor
     * 
     * @param labelManager label manager
     * @param parent       parent window
     */
    public CreateLabelAction(LabelManager labelManager, Window parent) {
        super("CreateLabelAction", Language.translate("New label"), "add_16.png");
        this.labelManager = labelManager;
        this.parent = parent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // The permissions are checked again on each trigger, so a call made without either
        // permission does nothing.
        if (!isActionEnabled()) {
            // Should not be callable
            return;
        }

        // Only Frame and JDialog owners are accepted; any other window, or a null parent, ends the
        // action silently. This guard also keeps dialog non-null below.
        if (!(parent instanceof Frame) && !(parent instanceof JDialog)) {
            // Unknown parent
            return;
        }

        CreateLabelDialog dialog = null;
        if (parent instanceof Frame) {
            dialog = new CreateLabelDialog((Frame) parent);
        } else if (parent instanceof Dialog) {
            dialog = new CreateLabelDialog((Dialog) parent);
        }
        // The result code is read as soon as setVisible returns, so this relies on the dialog
        // having been closed by then.
        dialog.setVisible(true);
        if (dialog.getResultCode() == AbstractOkCancelDialog.RESULT_OK) {
            // If dialog OK, sends command to create the label
            DMManager manager = DMManager.getBrowserDMManager();
            // Without a browser DMManager no command is queued, yet the labelManager notification
            // below still runs for a confirmed dialog.
            if (manager != null) {
                manager.setCommand(new LabelManagementCommand(LabelManagementCommand.LabelManagementCommandType.LABEL_CREATE,
                                                              dialog.getLabel(),
                                                              null),
                                   CommandPriority.PRIORITY_NORMAL);
            }
        }

        // This runs only when the dialog was confirmed, so a cancelled dialog reports nothing
        // to the manager.
        if (labelManager != null && dialog.getResultCode() == AbstractOkCancelDialog.RESULT_OK) {
            labelManager.labelAdded(dialog.getLabel());
        }
    }

    @Override
    public boolean isActionEnabled() {
        return ClientLabelManager.getInstance().isLabelManagementAllowed()
               || ClientLabelManager.getInstance().isLabelExtraManagementAllowed();
    }

    @Override
    public boolean isToolbarable() {
        return false;
    }

    @Override
    public boolean isValid() {
        return ClientLabelManager.getInstance().isLabelManagementAllowed()
               || ClientLabelManager.getInstance().isLabelExtraManagementAllowed();
    }

}
