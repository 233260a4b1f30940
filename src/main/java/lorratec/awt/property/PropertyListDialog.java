package lorratec.awt.property;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.thisLorratecApplicationCommon;

/**
 * This is the dialog whose role is to edit properties.
 */
public class PropertyListDialog extends AbstractOkCancelDialog {

    /** The displayed properties. */
    private DisplayableProperty[] properties;

    // the person identifiers to be managed
    private PersonIdentifiers personIdentifiers = null;
    private JButton manageOtherPatientIdButton = null;

    /** Optional dialog panel description. */
    String description;

    /** The potential panel containing the properties. */
    PropertyListPanel propertyPanel = null;

    /** The bounds (on screen) over which the dialog is centered instead of its owner, null for the owner. */
    protected Rectangle ownerBounds = null;

    /**
     * @param bounds the bounds (on screen) over which the dialog is centered, instead of its owner
     */
    public void setOwnerBounds(Rectangle bounds) {
        ownerBounds = bounds;
    }

    /**
     * Centers the dialog over the owner bounds when they are set, over its owner otherwise.
     */
    @Override
    public void positionRelativeToOwner() {
        if (ownerBounds != null) {
            positionRelativeCenteredToBounds(this, ownerBounds);
        } else {
            super.positionRelativeToOwner();
        }
    }

    /**
     * Full constructor.
     * @param owner the owner frame.
     * @param title the title dialog.
     * @param prop the properties to display.
     */
    public PropertyListDialog(Frame owner, String title, DisplayableProperty[] prop) {
       // No person identifiers, so the identifiers button is not added.
       this(owner, title, prop, null);
    }

    /**
     * Full constructor.
     * @param owner the owner frame.
     * @param title the title dialog.
     * @param prop the properties to display.
     * @param description optional description of the element being displayed (or edited).
     */
    public PropertyListDialog(Frame owner, String title, DisplayableProperty[] prop, String description) {
        super(owner, title, Language.translate("OK"));
        this.description = description;
        this.properties = prop;
    }

    /**
     * Full constructor.
     * @param owner the owner frame.
     * @param title the title dialog.
     * @param prop the properties to display.
     * @param personIdentifiers the person identifiers to manage in this dialog.
     * @param description optional description of the element being displayed (or edited).
     */
    public PropertyListDialog(Frame owner, String title, DisplayableProperty[] prop, PersonIdentifiers personIdentifiers, String description) {
        super(owner, title, Language.translate("OK"));
        this.description = description;
        this.properties = prop;
        // Works on a copy so Cancel leaves the caller's identifiers untouched; a null argument
        // throws here.
        this.personIdentifiers = personIdentifiers.clone();
    }

    /**
     * Set properties
     *
     * @param prop the properties to display.
     */
    protected void setProperties(DisplayableProperty[] prop) {
        // Duplicates are removed by equals, keeping first-occurrence order.
        properties = Arrays.stream(prop).distinct().toArray(DisplayableProperty[]::new);
    }


    //// patientId
    public void setPersonIdentifiers(PersonIdentifiers personIdentifiers) {
        // An empty set is kept as given and a non-empty one is copied.
        if (personIdentifiers.getAllIdentifiers().isEmpty()) {
            this.personIdentifiers = personIdentifiers;
        } else {
            this.personIdentifiers = personIdentifiers.clone();
        }
        // Null until initDialog has built the button, so calls before that only store the value.
        if (manageOtherPatientIdButton != null) {
            manageOtherPatientIdButton.setText(manageIdentifiersButtonText());
        }
    }

    /**
     * Required fields are checked first, and all their errors are collected into one message;
     * panel validation runs only if they all pass and may throw PropertyFieldValidationException.
     */
    @Override
    protected boolean validateInput() throws Exception {
        StringBuilder errorMessage = new StringBuilder();

        // check mandatory DICOM fields are not empty
        for (DisplayableProperty property : Arrays.stream(properties).filter(DisplayableProperty::isRequired).collect(Collectors.toList())) {
            // A null or empty value counts as missing.
            if (StringUtils.isEmpty(property.getValue())) {
                errorMessage.append(Language.translateMessage("The {0} is a mandatory DICOM field and must be correctly filled", property.getLabel())).append("\n");
            }
        }

        if (errorMessage.length() > 0) {
            dialog(Language.translate("Data not valid"), errorMessage.toString(), Language.translate("OK"), LorratecDialog.ICON_ERROR);
            return false;
        }

        //Validate the properties
        if (propertyPanel != null)
            propertyPanel.validateProperties();

        return true;
    }

    protected void dialog(String title, String text, String button, int icon) {
        LorratecDialog dialog = new LorratecDialog(title, text, thisLorratecApplicationCommon.getReferenceFrame(), true);
        dialog.setButton(button);
        dialog.setIcon(icon);
        dialog.setVisible(true);
    }

    protected void onClose() {
        if (propertyPanel != null)
            propertyPanel.freePanel();
    }
    //
    // Internal dialog layout
    //

    /**
     * Builds the dialog and display the text.
     * Can be overriden to display something else.
     */
    @Override
    protected void initDialog() {
        super.initDialog();

        // border for the entire dialog
        getMainPanel().setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        getMainPanel().setLayout(new BorderLayout());

        // set the description
        if (description != null) {
            JTextArea labelDescription = new JTextArea(description);

            Font f = labelDescription.getFont();
            // Builds the font from this dialog's component name with an italic style at the
            // current size.
            Font newFont = new Font(getName(), Font.ITALIC, f.getSize());
            labelDescription.setFont(newFont);

            labelDescription.setBackground(getMainPanel().getBackground());
            labelDescription.setEditable(false);
            getMainPanel().add(labelDescription, BorderLayout.NORTH);
        }

        // display the properties
        propertyPanel = new PropertyListPanel(properties);
        // Replaces the BorderLayout set above, so the NORTH constraint of the description no
        // longer applies and components stack vertically in the order added.
        getMainPanel().setLayout(new BoxLayout(getMainPanel(), BoxLayout.Y_AXIS));
        getMainPanel().add(propertyPanel);

		// manage other patient identifiers when person identifiers are given
		if(personIdentifiers != null) {
            manageOtherPatientIdButton = new JButton(manageIdentifiersButtonText());
            manageOtherPatientIdButton.addActionListener((e) -> {
                JFrame owner = null;
                try {
                    // Fails with ClassCastException when the owner is not a JFrame, and then falls
                    // back to the application reference frame.
                    owner = (JFrame) getOwner();
                } catch (Exception exception) {
                    owner = thisLorratecApplication.getReferenceFrame();
                }

                // Edits the dialog's own copy; only OK brings its result back.
                IdentifiersPanel identifiersPanel = new IdentifiersPanel(owner, Language.translate("Manage other patient identifiers"),
                    personIdentifiers);
                identifiersPanel.setVisible(true);
                if (identifiersPanel.isOkResult()) {
                    setPersonIdentifiers(identifiersPanel.getIdentifiers());
                    manageOtherPatientIdButton.setText(manageIdentifiersButtonText());
                }
            });
            getMainPanel().add(manageOtherPatientIdButton);
		}
    }

    /**
     * return the title of the 'manage identifiers' button
     *
     * @return title string
     */
    private String manageIdentifiersButtonText() {
        // Appends the count only when there are other patient IDs, e.g. "Manage identifiers (2)".
        return Language.translate("Manage identifiers") +
            (personIdentifiers.getOtherPatientIds().isEmpty() ? "" : (" (" + personIdentifiers.getOtherPatientIds().size() + ")"));
    }

    /**
     * Get the person identifiers updated by the dialog
     * @return the person identifiers
     */
    public PersonIdentifiers getPersonIdentifiers(){
        return personIdentifiers;
    }
}
