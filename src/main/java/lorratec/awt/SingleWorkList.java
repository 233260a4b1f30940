/*
 * Dialog that shows one worklist entry as a two-column grid of labels and editors, one row per
 * title. initDialog creates the editors from the entry's information list by position, so the
 * title order, that list, and the fixed indexes used in updatePatientInfo, clearFields and
 * validateInput must all agree. A patient set through setPatient overrides the first five fields.
 * Other patient identifiers are edited on a cloned copy. When the dialog is validated,
 * validateInput writes every field back into the same WkObject, and the copy replaces the entry's
 * identifiers only when its primary identifier has an issuer or an issuer UID.
 */
package lorratec.awt;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

import lorratec.awt.property.IdentifiersPanel;
import lorratec.db.Patient;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.entity.tmr.MultiplePatientIdsCell;
import lorratec.util.Language;
import lorratec.worklist.WkObject;

/**
 *   Displays the information of one entry of a worklist
 *
 */
public class SingleWorkList extends AbstractOkCancelDialog
{
    /**
     * The position in this array is the component index: for example index 7, Modality, gets a
     * ModalityInputField, and validateInput reads that editor at index 7.
     */
    private static final String[] title =
    {
        "Patient name", "Patient ID", "Patient birth date", "Patient birth place",
        "Sex", "Weight (kg)", "Height (m)", "Modality", "Study date", "Study ID",
        "Description", "Referring physician"
    };

    private WkObject myWkObject = null;
    private PersonIdentifiers identifiers;
    /**
     * Values in title order, read by the same index when each editor is filled.
     */
    private List<String> information = null;
    private List<JLabel> labelV = null;
    /**
     * Parallel to labelV, with one editor per title and in the same order.
     */
    private List<JComponent> textfieldV = null;
    /**
     * Stays null unless the entry had other patient identifiers when the dialog was built;
     * clearFields relies on this.
     */
    private JButton manageOtherPatientIdButton = null;

    /**
     * Used only by updatePatientInfo, which runs inside initDialog, so it must be set before the
     * dialog is initialised.
     */
    private Patient patient;

    /**
     *   SingleWorkList
     *   constructs the dialog
     *
     * @param wko: WkObject contains all information
     * @param fr: JFrame
     */
    public SingleWorkList(WkObject wko, JFrame fr)
    {
        super(fr, Language.translate("Series information"));
        this.myWkObject = wko;
        // Cloned so that editing identifiers through the Manage identifiers dialog leaves the
        // entry untouched until validateInput.
        this.identifiers = wko.getPersonIdentifiers().clone();
        if (this.myWkObject != null)
        {
            this.information = this.myWkObject.getInfoVector();
        }

        this.labelV = new ArrayList<JLabel>();
        this.textfieldV = new ArrayList<JComponent>();

    }

    /**
     *   initializes the dialog box
     */
    protected void initDialog()
    {
        super.initDialog();
        
        JPanel propPanel = new JPanel();
        // Zero rows means any number of rows, in two columns: label on the left, editor on the
        // right.
        propPanel.setLayout(new GridLayout(0,2,10,10));

        if (title != null)
        {
            for (int i = 0; i < title.length; i++)
            {
                JLabel lab = new JLabel(Language.translate(title[i]));
                // The tooltip on the Patient ID label lists all identifiers, and is added only
                // when other IDs exist or the primary value is non-empty.
                if("Patient ID".equals(title[i]))
                {
                    PersonIdentifiers personIdentifiers = this.myWkObject.getPersonIdentifiers();
                    if(!personIdentifiers.getOtherPatientIds().isEmpty() ||
                        StringUtils.isNotEmpty(personIdentifiers.getPrimaryValue()))
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("<html>")
                            .append(MultiplePatientIdsCell.identifiersTooltips(this.myWkObject.getPersonIdentifiers()))
                            .append("</html>");
                        lab.setToolTipText(sb.toString());
                    }
                }
                propPanel.add(lab);
                this.labelV.add(lab);

                JComponent text;
                // Modality, the two date rows and Sex get specialised editors; every other title
                // gets a plain JTextField holding its raw value.
                if ("Modality".equals(title[i]))
                {
                    text = new ModalityInputField();
                    ((ModalityInputField) text).setSelectedValue(this.information.get(i));
                }
                else if("Patient birth date".equals(title[i]) || "Study date".equals(title[i]))
                {
                    text = new DateTextField((JFrame)this.getOwner());
                    ((DateTextField)text).setDicomDate(this.information.get(i));

                }
                else if ("Sex".equals(title[i]))
                {
                    text = new SexInputField();
                    ((SexInputField)text).setValues();
                    ((SexInputField)text).setSelectedValue(this.information.get(i));

                }
                else
                {
                    text = new JTextField(this.information.get(i));
                }
                propPanel.add(text);
                this.textfieldV.add(text);
            }
            // Runs after all editors exist, because it addresses them by index.
            this.updatePatientInfo();
        }
        
        // The Manage identifiers button appears only when other identifiers exist, with the grid,
        // a 10-pixel spacer and the button stacked vertically.
        if(!identifiers.getOtherPatientIds().isEmpty())
        {
            this.getMainPanel().setLayout(new BoxLayout(this.getMainPanel(), BoxLayout.Y_AXIS));
            this.getMainPanel().add(propPanel);
    
            this.manageOtherPatientIdButton = new JButton(Language.translate("Manage identifiers"));
            this.manageOtherPatientIdButton.addActionListener(e ->
            {
                IdentifiersPanel identifiersPanel = new IdentifiersPanel(null, Language.translate("Manage other patient identifiers"), identifiers);
                identifiersPanel.setVisible(true);
                // The identifiers are replaced only when the user confirms; if none remain, the
                // button is disabled.
                if(identifiersPanel.isOkResult())
                {
                    this.identifiers = identifiersPanel.getIdentifiers();
                    if(identifiers.getOtherPatientIds().isEmpty())
                    {
                        this.manageOtherPatientIdButton.setEnabled(false);
                    }
                }
            }            );
            this.getMainPanel().add(Box.createRigidArea(new Dimension(0,10)));
            this.getMainPanel().add(this.manageOtherPatientIdButton);
        }
        else
        {
            this.getMainPanel().add(propPanel);
        }
        pack();
    }

    protected void addButtonsBeforeOKCancel(JPanel buttonsPanel)
    {
        JButton b = new JButton(Language.translate("Clear"));
        b.setToolTipText(Language.translate("Clear all the fields"));
        b.addActionListener(e -> clearFields());
        buttonsPanel.add(b);
    }

    private void clearFields()
    {

        // Each editor kind is emptied through its own reset method, because dates and selections
        // are not plain text.
        for (JComponent field : this.textfieldV)
        {
            if (field instanceof ModalityInputField)
            {
                ((ModalityInputField)field).setSelectedValue("");
            }
            else if (field instanceof SexInputField)
            {
                ((SexInputField)field).setSelectedValue("");
            }
            else if (field instanceof DateTextField)
            {
                ((DateTextField)field).resetField();
            }
            else if (field instanceof JTextField)
            {
                ((JTextField)field).setText("");
            }
        }
        // A non-null button means other identifiers existed; they are cleared on the copy only,
        // and the entry changes only at validation.
        if(this.manageOtherPatientIdButton != null)
        {
            this.identifiers.clearOtherIdentifiers();
            this.manageOtherPatientIdButton.setEnabled(false);
        }
    }

    /**
     * disables all the textfields
     */
    public void disableTextfield()
    {
        // The date, sex and modality fields may not be JTextFields; those are disabled
        // instead.
        for (JComponent aTextfieldV : this.textfieldV)
        {
            // Plain text fields become read-only, and every other editor is disabled instead.
            if (aTextfieldV instanceof JTextField)
            {
                ((JTextField) aTextfieldV).setEditable(false);
            }
            else
            {
                aTextfieldV.setEnabled(false);
            }
        }
    }

    /**
     * Casts each editor by its fixed index, matching the title order, and always returns true.
     */
    protected boolean validateInput() throws Exception
    {
        // Fill the WkObject with the entered information
        this.myWkObject.setPatientName(((JTextField)this.textfieldV.get(0)).getText());
        this.myWkObject.getPersonIdentifiers().getPrimaryIdentifier().setValue(((JTextField)this.textfieldV.get(1)).getText());
        this.myWkObject.setPatientBirthdate(((DateTextField)this.textfieldV.get(2)).getDicomDate());
        this.myWkObject.setPatientBirthPlace(((JTextField)this.textfieldV.get(3)).getText());
        this.myWkObject.setPatientSex(((SexInputField)this.textfieldV.get(4)).getSelectedValue());
        this.myWkObject.setPatientWeight(((JTextField)this.textfieldV.get(5)).getText());
        this.myWkObject.setPatientHeight(((JTextField)this.textfieldV.get(6)).getText());
        this.myWkObject.setModality(((ModalityInputField)this.textfieldV.get(7)).getSelectedValue());
        this.myWkObject.setStudyDateAndTime(((DateTextField)this.textfieldV.get(8)).getDicomDate());
        // The Study ID field at index 9 is stored as the accession number.
        this.myWkObject.setAccessionNumber(((JTextField)this.textfieldV.get(9)).getText());
        this.myWkObject.setDescription(((JTextField)this.textfieldV.get(10)).getText());
        // The edited identifiers are merged and applied only when the primary identifier has an
        // issuer or an issuer UID; otherwise the entry keeps its own identifiers.
        if(correctPrimaryId())
        {
            this.identifiers = CreatePatientModificationsGUI.completeNewpPersonIdentifiersForPMO(this.myWkObject.getPersonIdentifiers(), this.identifiers);
            // we must also apply the primaryIdentifier
            this.identifiers.setPrimaryIdentifier(this.myWkObject.getPersonIdentifiers().getPrimaryIdentifier());
            this.myWkObject.setPersonIdentifiers(this.identifiers);
        }

        // Referring physicians are split on commas, and StringTokenizer drops empty tokens without
        // trimming, so "A,,B" gives [A, B] and "A, B" gives [A, " B"].
        Vector<String> result = new Vector<>();
        StringTokenizer st =
                new StringTokenizer(((JTextField) this.textfieldV.get(11)).getText(), ",");
        while (st.hasMoreElements())
        {
            String s = st.nextToken();
            if (s != null && !s.isEmpty())
            {
                result.add(s);
            }
        }
        this.myWkObject.setReferringPhysicians(result);
        return true;
    }

    /**
     * Returns the altered WkObject. Only valid when the user has pressed the
     * OK button.
     *
     * @return the altered WkObject from the validated entered information
     */
    public WkObject getModifiedWkObject()
    {
        // This is the same instance passed to the constructor, modified in place by validateInput.
        return this.myWkObject;
    }

    /**
     * Sets the value for the following fields from the patient, if one is set:
     * Patient name, patient ID, patient birth date, patient birth place, sex
     */
    private void updatePatientInfo()
    {
        // Each non-null patient value replaces the worklist value in the matching editor; null
        // values leave the worklist data in place.
        if(this.patient != null)
        {
            if(this.patient.getName() != null)
            {
                ((JTextField)this.textfieldV.get(0)).setText(this.patient.getName());
            }
            if(this.patient.getPrimaryIdentifierValue() != null)
            {
                ((JTextField)this.textfieldV.get(1)).setText(this.patient.getPrimaryIdentifierValue());
            }
            if(this.patient.getBirthDate() != null)
            {
                ((DateTextField)this.textfieldV.get(2)).setDate(this.patient.getBirthDate());
            }
            if(this.patient.getBirthPlace() != null)
            {
                ((JTextField)this.textfieldV.get(3)).setText(this.patient.getBirthPlace());
            }
            if(this.patient.getSex()  != null)
            {
                ((SexInputField)this.textfieldV.get(4)).setSelectedValue(this.patient.getSex().getDicomEquivalent());
            }
        }
    }

    public void setPatient(Patient p)
    {
        this.patient = p;
    }

    /**
     * True when a primary identifier exists and its issuer or issuer UID is non-empty; a primary
     * identifier with neither returns false.
     */
    private boolean correctPrimaryId()
    {
        PersonIdentifier id = this.identifiers.getPrimaryIdentifier();
        return id != null && (StringUtils.isNotEmpty(id.getIssuer()) || StringUtils.isNotEmpty(id.getIssuerUid()));
    }
}
