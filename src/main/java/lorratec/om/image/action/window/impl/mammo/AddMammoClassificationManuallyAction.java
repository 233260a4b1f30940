/*
 * Lets the user set a missing mammo classification, mammo or tomo, on the one selected document.
 * The action is enabled only for a single selection whose first element has no classification yet.
 * A modal two-button dialog stores the chosen modality's display name as the shared new value. The
 * base class sends an AddMammoClassificationMessage and, after success, maps the display name back
 * to a MammoModality on the local element.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.Capabilities;
import lorratec.net.Message;
import lorratec.om.hangingprotocol.ui.enums.MammoModality;
import lorratec.service.interfaces.AddMammoClassificationMessage;
import lorratec.util.Language;

public class AddMammoClassificationManuallyAction extends AbstractAddMammoFieldManuallyAction {

    public AddMammoClassificationManuallyAction(final BorneGUI bg) {
        super(bg, "addMammoClassificationManually", Language.translate("Add mammo classification manually"));
        setHelp(Language.translate("Add mammo classification to a document if mammo classification is missing"));
    }

    @Override
    public void displayDialog() {
        new AddMammoClassificationDialog(getBrowser());
    }

    @Override
    public Message createMessage(final String p_elId) {
        // The message carries the display name string, not the enum itself.
        return new AddMammoClassificationMessage(getNewValue(), p_elId);
    }

    @Override
    public void updateDisplayedValue(final List<DocMM> p_docMMs) {
        // Converts the stored display name back to the enum. This works because validateInput only
        // ever stores MAMMO or TOMO display names.
        p_docMMs.get(0).getFirstElement().setMammoClassification(MammoModality.getFromDisplayName(getNewValue()));
    }

    @Override
    public boolean isActionEnabled() {
        if (Capabilities.isMammo()) {
            final List<DocMM> docMMs = getBrowser().getSelectedDocMMs();
            // More than one selected document disables the action, since only the first would be
            // changed.
            if ((docMMs == null) || docMMs.isEmpty() || (docMMs.size() > 1)) {
                return false;
            }
            if ((docMMs.get(0) != null) && (docMMs.get(0).getFirstElement() != null)) {
                // Once a classification exists the action is disabled, so it only fills a gap and
                // never overwrites a value.
                return docMMs.get(0).getFirstElement().getMammoClassification() == null;
            }
        }
        return false;
    }

    private class AddMammoClassificationDialog extends AbstractOkCancelDialog {
        private JRadioButton mammoRadioButton;
        private JRadioButton tomoRadioButton;

        AddMammoClassificationDialog(final JFrame p_parent) {
            super(p_parent, Language.translate("Add the missing mammo classification"));
            setVisible(true);
        }

        @Override
        protected void initDialog() {
            super.initDialog();
            setModal(true);
            // The label text is not passed through Language.translate, unlike the dialog title.
            final JLabel mammoLabel = new JLabel("Mammo classifications : ");
            mammoRadioButton = new JRadioButton(MammoModality.MAMMO.getDisplayName());
            // MAMMO is preselected and the two buttons share a group, so exactly one is always
            // selected. OK therefore always yields a non-blank value.
            mammoRadioButton.setSelected(true);
            tomoRadioButton = new JRadioButton(MammoModality.TOMO.getDisplayName());
            final ButtonGroup bgMammoMod = new ButtonGroup();
            bgMammoMod.add(mammoRadioButton);
            bgMammoMod.add(tomoRadioButton);

            final JPanel panel = new JPanel();
            panel.setLayout(new GridBagLayout());
            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = new Insets(3, 3, 3, 3);
            // The label sits in column 0 of row 0. Both radio buttons are stacked in column 1,
            // rows 0 and 1.
            panel.add(mammoLabel, gbc);
            gbc.gridx = 1;
            gbc.gridy = 0;
            panel.add(mammoRadioButton, gbc);
            gbc.gridx = 1;
            gbc.gridy = 1;
            panel.add(tomoRadioButton, gbc);
            getMainPanel().add(panel, BorderLayout.CENTER);

        }

        @Override
        protected boolean validateInput() throws Exception {
            // Always accepts. The result is one of the two enum display names.
            if (mammoRadioButton.isSelected()) {
                setNewValue(MammoModality.MAMMO.getDisplayName());
            } else {
                setNewValue(MammoModality.TOMO.getDisplayName());
            }
            return true;
        }
    }
}
