/*
 * Confirmation dialog asking whether to add or remove one or more labels on a set of documents.
 * The constructors only store the mode, the documents and the labels. initDialog then builds the
 * content: a description of the documents above a question naming the single label or the whole
 * list. validateInput always accepts.
 */
package lorratec.om.label;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.entity.tmr.BorneGUI;
import lorratec.util.Language;

/**
 * Displays a dialog for adding or removing a label to/from a document.
 */
public class AddOrRemoveLabelDialog extends AbstractOkCancelDialog {
    private final LabelList labels;
    private final List docMMs;
    private final boolean isAddDialog;
    private final JLabel documentInfoLabel = new JLabel();

    /**
     * Constructor for only one label
     */
    public AddOrRemoveLabelDialog(boolean isAddDialog, Frame owner, List docMMs, Label label) {
        // The title is built from the label's name before any field is set, so the label must not
        // be null here.
        super(owner, isAddDialog ? Language.translateMessage("Add label {0}", label.getName()) : Language
            .translateMessage("Remove label {0}", label.getName()));
        this.isAddDialog = isAddDialog;
        this.docMMs = docMMs;
        this.labels = new LabelList();
        labels.add(label);
    }

    public AddOrRemoveLabelDialog(boolean isAddDialog, Frame owner, List docMMs, LabelList labels) {
        super(owner, isAddDialog ? Language.translate("Add labels") : Language.translate("Remove labels"));
        this.isAddDialog = isAddDialog;
        this.docMMs = docMMs;
        // The given list is stored by reference and is not copied.
        this.labels = labels;
    }

    protected void initDialog() {
        super.initDialog();
        // The description is wrapped in html tags so the JLabel renders any markup it contains.
        String description = BorneGUI.getDocsDescription(docMMs, true, 0);
        documentInfoLabel.setText("<html>" + description + "</html>");
        String finalText;
        // Exactly one label uses its own name. Any other size, zero included, uses the list's
        // display string.
        if (labels.size() == 1) {
            String questionText = null;
            if (isAddDialog) {
                questionText = Language.translate("Add label {0}?");
            } else {
                questionText = Language.translate("Remove label {0}?");
            }
            // The translated pattern keeps its {0} placeholder, and MessageFormat then fills it
            // with the label name, e.g. "Add label {0}?" becomes "Add label Urgent?".
            finalText = MessageFormat.format(questionText, labels.get(0).getName());
        } else {
            String questionText = null;
            if (isAddDialog) {
                questionText = Language.translate("Add labels {0}?");
            } else {
                questionText = Language.translate("Remove labels {0}?");
            }
            finalText = MessageFormat.format(questionText, labels.getDisplayString());
        }
        JLabel questionLabel = new JLabel(finalText);
        JPanel panel = getMainPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        GridBagLayout gridBagLayout = new GridBagLayout();
        panel.setLayout(gridBagLayout);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(5, 5, 5, 5);
        c.weightx = 1.0;

        // The question is added first but sits in row 1. GridBagLayout orders by gridy, not by add
        // order, so the document description (row 0) appears above it.
        c.gridx = 0;
        c.gridy = 1;
        gridBagLayout.setConstraints(questionLabel, c);
        panel.add(questionLabel);

        c.gridx = 0;
        c.gridy = 0;
        gridBagLayout.setConstraints(documentInfoLabel, c);
        panel.add(documentInfoLabel);

        // Sizes the dialog to the preferred sizes of both labels once they are in place.
        pack();
    }

    @Override
    protected boolean validateInput() throws Exception {
        return true;
    }

}
