/*
 * Edits the value of one PersonIdentifier in a fixed-size row titled with its issuer. The text
 * field starts with the identifier's value, and the text is copied back only when changeValue is
 * called. The remove button is exposed through getRemoveButton, and no listener is attached to it
 * here.
 */
package lorratec.awt.property;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.validation.constraints.NotNull;

import lorratec.awt.ImageIconManager;
import lorratec.awt.icon.IconEffectsUtilities;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;

public class IdentifierPanel extends JPanel {


    private final PersonIdentifier personIdentifier;
    private JButton remove;
    private JTextField textField;

    /**
     * Used as both the minimum and the maximum size, so the panel keeps 500 by 60 pixels in
     * layouts that honour them.
     */
    private static final Dimension preferredSize = new Dimension(500, 60);


    public IdentifierPanel(@NotNull PersonIdentifier personIdentifier) {
        setMinimumSize(preferredSize);
        setMaximumSize(preferredSize);
        this.personIdentifier = personIdentifier;
        build();
    }


    private void build() {
        setBorder(BorderFactory.createTitledBorder(PersonIdentifiers.displayIssuer(personIdentifier.getIssuerObject())));
        setLayout(new BorderLayout());
        textField = new JTextField(personIdentifier.getValue());
        // The button is made transparent and borderless, so only its icon shows.
        remove = new JButton(ImageIconManager.getInstance().retrieveDefaultIcon("remove_16.png"));
        remove.setOpaque(false);
        remove.setContentAreaFilled(false);
        remove.setBorderPainted(false);
        IconEffectsUtilities.computeIconButtonSize(remove);
        setBorder(BorderFactory.createTitledBorder(PersonIdentifiers.displayIssuer(personIdentifier.getIssuerObject())));
        add(textField);
        add(remove, BorderLayout.LINE_END);
    }

    public JButton getRemoveButton() {
        return remove;
    }

    /**
     * Edits stay in the text field until this is called.
     */
    public void changeValue() {
        personIdentifier.setValue(textField.getText());
    }


}
