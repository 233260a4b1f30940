/*
 * Confirmation dialog for deleting ports of one type, with buttons labelled Delete and Cancel
 * through Language.translate. The question is built in initDialog from the type and count given to
 * the constructor. Input validation always passes, so the caller only reads whether OK was chosen.
 */
package lorratec.entity.dcmtkManager.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.entity.dcmtkManager.DcmtkHandler;
import lorratec.util.Language;

public class DeletePortUI extends AbstractOkCancelDialog implements ActionListener {
    private DcmtkHandler.PortType type;

    private int nbPortToDelete;

    public DeletePortUI(JFrame owner, DcmtkHandler.PortType t, int nbPortToDelete) {
        super(owner, "Delete " + t + " port");
        type = t;
        this.nbPortToDelete = nbPortToDelete;
        setOkButtonName(Language.translate("Delete"));
        setCancelButtonName(Language.translate("Cancel"));
    }

    @Override
    protected void initDialog() {
        super.initDialog();

        // A count of 3 gives the plural sentence with the number in it; a count of 1 or 0 gives
        // the singular sentence.
        if (nbPortToDelete > 1) {
            getMainPanel().add(new JLabel("Do you want really delete these " + nbPortToDelete + " " + type + " ports ?"), BorderLayout.NORTH);
        } else {
            getMainPanel().add(new JLabel("Do you want really delete this " + type + " port ?"), BorderLayout.NORTH);
        }
    }

    public void actionPerformed(ActionEvent e) {
    }

    protected boolean validateInput() throws Exception {
        return true;
    }
}
