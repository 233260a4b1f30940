/*
 * Lets the user add a missing mammo incidence name (indexname) to the one selected document. The
 * action is enabled only for a single selection whose first element has a null or "NC" index name.
 * The dialog offers either a standard incidence from a combo box or free text, and writes the
 * choice into the shared new value on OK. The base class then sends an AddIndexNameMessage and, on
 * success, sets the index name on the local element.
 */
package lorratec.om.image.action.window.impl.mammo;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.db.DocMM;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.Capabilities;
import lorratec.net.Message;
import lorratec.service.interfaces.AddIndexNameMessage;
import lorratec.util.Language;

public class AddIndexNameManuallyAction extends AbstractAddMammoFieldManuallyAction {

    public AddIndexNameManuallyAction(final BorneGUI bg) {
        super(bg, "addIndexnameManually", Language.translate("Add mammo indexname manually"));
        setHelp(Language.translate("Add indexname to a document if indexname is missing"));
    }

    @Override
    public void updateDisplayedValue(final List<DocMM> p_docMMs) {
        // Runs only after the send succeeded. It changes only the in-memory element of the first
        // selected document.
        p_docMMs.get(0).getFirstElement().setIndexName(getNewValue());

    }

    @Override
    public Message createMessage(final String p_elId) {
        return new AddIndexNameMessage(getNewValue(), p_elId);
    }

    @Override
    public void displayDialog() {
        // Showing the dialog is the whole step. Its constructor calls setVisible(true), and for a
        // modal Swing dialog that call returns only after the dialog closes, so newValue is
        // already set when the base class reads it.
        new AddIndexnameDialog(getBrowser());
    }

    @Override
    public boolean isActionEnabled() {
        if (Capabilities.isMammo()) {
            final List<DocMM> docMMs = getBrowser().getSelectedDocMMs();
            // Stricter than isValid: a selection of two or more documents disables the action,
            // since only the first one would be updated.
            if ((docMMs == null) || docMMs.isEmpty() || (docMMs.size() > 1)) {
                return false;
            }
            if ((docMMs.get(0) != null) && (docMMs.get(0).getFirstElement() != null)) {
                final String indexname = docMMs.get(0).getFirstElement().getIndexName();
                // Any other existing name, for example "RCC", disables the action.
                return ((indexname == null) || "NC".equals(indexname));
            }
        }
        return false;
    }

    private class AddIndexnameDialog extends AbstractOkCancelDialog {
        private JRadioButton standardRadioButton;
        private JRadioButton unstandardRadioButton;
        private JComboBox indexnames;
        private JTextField unstandardText;

        AddIndexnameDialog(final JFrame p_parent) {
            super(p_parent, Language.translate("Add the missing mammo incidence"));
            setVisible(true);
        }

        @Override
        protected void initDialog() {
            // The parent's initDialog runs first, so getMainPanel below already has a panel to add
            // to.
            super.initDialog();
            setModal(true);
            final List<String> indexnameString = new ArrayList<String>();
            // The blank entry is kept in the list. It lets the user confirm without a choice, and
            // the base class then sends nothing, because a blank value fails isNotBlank.
            indexnameString.add("");
            indexnameString.add("RCC");
            indexnameString.add("RML");
            indexnameString.add("RMLO");
            indexnameString.add("LCC");
            indexnameString.add("LML");
            indexnameString.add("LMLO");
            // After sorting the order is "", LCC, LML, LMLO, RCC, RML, RMLO. The blank string
            // sorts first, so it is the combo's initial selection.
            Collections.sort(indexnameString);
            indexnames = new JComboBox(indexnameString.toArray());

            standardRadioButton = new JRadioButton("Standard incidence");
            standardRadioButton.setSelected(true);
            unstandardRadioButton = new JRadioButton("Unstandard incidence");
            final ButtonGroup bgIndexnameSelect = new ButtonGroup();
            bgIndexnameSelect.add(standardRadioButton);
            bgIndexnameSelect.add(unstandardRadioButton);
            unstandardText = new JTextField(10);
            // Free text starts disabled to match the default standard choice. The two listeners
            // below keep exactly one of the combo box and the text field enabled.
            unstandardText.setEnabled(false);

            standardRadioButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent p_e) {
                    if (standardRadioButton.isSelected()) {
                        indexnames.setEnabled(true);
                        unstandardText.setEnabled(false);
                    }

                }
            });

            unstandardRadioButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent p_e) {
                    if (unstandardRadioButton.isSelected()) {
                        indexnames.setEnabled(false);
                        unstandardText.setEnabled(true);
                    }
                }
            });

            // One column: the standard button, the combo box, the unstandard button and the text
            // field, in rows 0 to 3 with 3-pixel insets.
            final JPanel panel = new JPanel();
            panel.setLayout(new GridBagLayout());
            final GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.insets = new Insets(3, 3, 3, 3);
            panel.add(standardRadioButton, gbc);
            gbc.gridx = 0;
            gbc.gridy = 1;
            panel.add(indexnames, gbc);
            gbc.gridx = 0;
            gbc.gridy = 2;
            panel.add(unstandardRadioButton, gbc);
            gbc.gridx = 0;
            gbc.gridy = 3;
            panel.add(unstandardText, gbc);
            getMainPanel().add(panel, BorderLayout.CENTER);

        }

        @Override
        protected boolean validateInput() throws Exception {
            // Reads only the control that matches the selected button. Text typed and then
            // abandoned by switching back to standard is ignored.
            if (unstandardRadioButton.isSelected()) {
                setNewValue(unstandardText.getText());
            } else {
                setNewValue((String) indexnames.getSelectedItem());
            }
            // Always accepts. A blank choice is filtered later by the base class, not here.
            return true;
        }
    }
}
