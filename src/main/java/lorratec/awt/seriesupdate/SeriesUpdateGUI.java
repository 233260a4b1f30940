/*
 * Shows a non-modal dialog for editing DICOM and Lorratec metadata of several elements that share
 * one patient, and turns the edits into SeriesUpdateObject records. The constructor rejects an
 * empty list or mixed patients. Each panel builder then reduces the elements to one consensus
 * value per field, where an empty string means no element had a value and null means the elements
 * disagree, and shows one property row per field. Every row change re-runs refreshSaveButton. On
 * save, validateInput reads the rows back, groups the elements by series UID or element id and
 * builds one update object per group, and onOk hands that list to the caller's listener.
 */
package lorratec.awt.seriesupdate;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.ImageIconManager;
import lorratec.awt.JWrapLabel;
import lorratec.awt.property.DisplayableProperty;
import lorratec.awt.property.IPropertyField;
import lorratec.awt.property.PropertyFieldCombo;
import lorratec.awt.property.PropertyFieldDate;
import lorratec.awt.property.PropertyFieldText;
import lorratec.awt.property.PropertyListPanel;
import lorratec.awt.seriesupdate.enums.DicomField;
import lorratec.awt.seriesupdate.enums.LorratecField;
import lorratec.awt.seriesupdate.exceptions.NoElementException;
import lorratec.awt.seriesupdate.exceptions.NotAllSamePatientException;
import lorratec.awt.seriesupdate.listeners.SeriesUpdateGuiListener;
import lorratec.db.ElHeader;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.om.image.DicomTlvTags;
import lorratec.patientModifications.SeriesUpdateObject;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

/**
 * Editor over a fixed element list; the DICOM and Lorratec sides are kept in parallel maps keyed
 * by their field enums, one map for the consensus values and one for the displayed rows.
 */
public class SeriesUpdateGUI extends AbstractDialogOld {
    private static final long serialVersionUID = 4218809690555179423L;
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Elements being edited; after construction the list is non-empty and every entry is an ElMM
     * whose non-null patient equals the first one's.
     */
    private final List<basicElHeader> bels;

    /**
     * Consensus value per DICOM field: an empty string when no element carried the field, null
     * when the elements disagreed. buildDicomDataPanel replaces it, and it later serves as the
     * fallback when a row's value is kept.
     */
    private Map<DicomField, String> actualDicomData = new HashMap<>();
    /**
     * Same consensus rule as the DICOM map, applied to the Lorratec fields; filled by
     * buildLorratecDataPanel.
     */
    private Map<LorratecField, String> actualLorratecData = new HashMap<>();

    /**
     * Null until validateInput has run; each run replaces it with a new list.
     */
    private List<SeriesUpdateObject> resultData;

    /**
     * Returns the list itself, so the caller sees what the last validateInput produced, or null
     * before any save.
     */
    public List<SeriesUpdateObject> getResultData() {
        return resultData;
    }

    /**
     * Insertion order follows the LinkedHashMap returned by the extractor, so panel rows appear in
     * the order the extractor put the fields; buildPartialSUO also uses this map to ask whether a
     * field's row is selected.
     */
    private final Map<DicomField, DisplayableProperty> dialogDicomProps = new LinkedHashMap<>();
    /**
     * Lorratec counterpart of dialogDicomProps, filled in the order extractLorratecDataFromBels
     * inserts fields.
     */
    private final Map<LorratecField, DisplayableProperty> dialogLorratecProps = new LinkedHashMap<>();

    /**
     * May be null; onOk then skips the callback.
     */
    private final SeriesUpdateGuiListener callerListener;

    /**
     * Read only by buildTheGUI to decide whether the copy/paste hint row is added.
     */
    private final boolean buildTipPanel;

    /**
     * Delegates with the tip panel switched on.
     */
    public SeriesUpdateGUI(List<basicElHeader> bels, java.awt.Frame referenceFrame, SeriesUpdateGuiListener caller) throws NoElementException, NotAllSamePatientException {
        this(bels, referenceFrame, caller, true);
    }

    /**
     * Throws before any row is built when the list is empty or the elements do not share a
     * patient.
     */
    public SeriesUpdateGUI(List<basicElHeader> bels, java.awt.Frame referenceFrame, SeriesUpdateGuiListener caller, boolean buildTipPanel) throws NoElementException,
            NotAllSamePatientException {
        super(referenceFrame, Language.translate("Update series"), Language.translate("Save"));
        // A non-modal dialog does not block input to the other windows of the application while it
        // is open.
        this.setModal(false);
        this.callerListener = caller;

        this.bels = bels;

        this.buildTipPanel = buildTipPanel;

        // Runs before any component is built, so an invalid list ends in an exception rather than
        // a half-built dialog.
        validateBels();

        // buildTheGUI runs after the superclass step and lays its panels out in getMainPanel().
        this.buildMainPane();
        this.buildTheGUI();
    }

    /**
     * Only ElMM elements yield a patient here; any other element gives null, which validateBels
     * treats as a mismatch.
     */
    private Patient getPatientFromBel(ElHeader bel) {
        if (bel instanceof ElMM) {
            return bel.getPatient();
        } else {
            return null;
        }

    }

    /**
     * Example: three ElMM elements of patient P pass; if the second belongs to Q, the loop stops
     * there and NotAllSamePatientException is thrown. A single non-ElMM element also fails,
     * because the first patient is then null.
     */
    private void validateBels() throws NoElementException, NotAllSamePatientException {
        if (bels.isEmpty()) {
            throw new NoElementException();
        }

        Patient firstPatient = getPatientFromBel(bels.get(0));

        // A null first patient fails at once, and the loop body never runs.
        boolean allTheSame = firstPatient != null;

        int i = 0;
        // The pre-increment starts the comparison at index 1 because index 0 is the reference; the
        // loop also ends at the first mismatch.
        while (++i < bels.size() && allTheSame) {
            Patient p = getPatientFromBel(bels.get(i));
            allTheSame = p != null && p.equals(firstPatient);
        }

        if (!allTheSame) {
            throw new NotAllSamePatientException();
        }
    }

    /**
     * Enables Save as soon as one editable row reports a change, and disables it otherwise. A row
     * counts as editable when it has no selection check box or its check box is selected. An
     * isChanged() of null counts as changed, so one such row keeps Save enabled. Example: if every
     * row is selected but all report isChanged() false, Save is disabled.
     */
    private void refreshSaveButton() {
        for (Map.Entry<DicomField, DisplayableProperty> entry : dialogDicomProps.entrySet()) {
            DisplayableProperty property = entry.getValue();
            // if there is not selection box (marked editable)
            if (!property.hasSelectionCheckBox() || property.isSelected()) {
                if (property.isChanged() == null || property.isChanged()) {
                    this.getOkButton().setEnabled(true);
                    return;
                }
            }
        }
        for (Map.Entry<LorratecField, DisplayableProperty> entry : dialogLorratecProps.entrySet()) {
            DisplayableProperty property = entry.getValue();
            // if there is not selection box (marked editable)
            if (!property.hasSelectionCheckBox() || property.isSelected()) {
                if (property.isChanged() == null || property.isChanged()) {
                    this.getOkButton().setEnabled(true);
                    return;
                }
            }
        }
        // Reached only when neither loop found an editable, changed row.
        this.getOkButton().setEnabled(false);
    }

    /**
     * The panels must be built before refreshSaveButton runs, because the build methods fill the
     * two property maps it scans.
     */
    private void buildTheGUI() {
        JPanel mainPanel = this.getMainPanel();
        // Stacks the DICOM panel, the Lorratec panel and the optional tip panel vertically, in
        // that order.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.add(buildDicomDataPanel());
        mainPanel.add(buildLorratecDataPanel());
        if (buildTipPanel) {
            mainPanel.add(buildTipPanel());
        }

        // Sizes the dialog to the preferred size of the panels just added.
        this.pack();

        refreshSaveButton();
    }

    /**
     * Every Lorratec field becomes a plain text row, including a conflicting field whose value is
     * null.
     */
    private PropertyListPanel buildLorratecDataPanel() {
        // Also stores the consensus map, so extractLorratecDialogData and buildPartialSUO can fall
        // back to it later.
        actualLorratecData = extractLorratecDataFromBels(bels);

        for (Map.Entry<LorratecField, String> entry : actualLorratecData.entrySet()) {
            LorratecField key = entry.getKey();
            String value = entry.getValue();

            DisplayableProperty dispProperty = new DisplayableProperty(key.getLabel(), null, new PropertyFieldText(value), true, false);
            dispProperty.setEqualSize(true);
            // Every edit re-evaluates whether Save should be enabled.
            dispProperty.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    refreshSaveButton();
                }
            });
            dialogLorratecProps.put(key, dispProperty);
        }
        // The array is sized from the map, and its order matches the insertion order of
        // dialogLorratecProps.
        return new PropertyListPanel(Language.translate("Lorratec data"), dialogLorratecProps.values().toArray(new DisplayableProperty[dialogLorratecProps.values().size()]));
    }

    /**
     * Builds one row per DICOM field and picks the editor by field: date fields for acquisition
     * date and birth date, a combo over Person.sex_values for sex, and text for everything else.
     */
    private PropertyListPanel buildDicomDataPanel() {
        actualDicomData = extractDicomDataFromBels(bels);

        for (Map.Entry<DicomField, String> entry : actualDicomData.entrySet()) {
            DicomField key = entry.getKey();
            String value = entry.getValue();

            IPropertyField field = null;
            switch (key) {
            case SUO_DICOM_ACQ_DATE:
                // The key matches the field looked up here, so the lookup returns the same string
                // as value.
                field = new PropertyFieldDate(null, actualDicomData.get(DicomField.SUO_DICOM_ACQ_DATE), false);
                break;
            case SUO_DICOM_PATIENT_DOB:
                field = new PropertyFieldDate(null, actualDicomData.get(DicomField.SUO_DICOM_PATIENT_DOB), false);
                break;
            case SUO_DICOM_PATIENT_SEX:
                field = new PropertyFieldCombo(Person.sex_values, actualDicomData.get(DicomField.SUO_DICOM_PATIENT_SEX));
                break;
            default:
                field = new PropertyFieldText(value);
                break;
            }

            // Unlike the Lorratec rows, each DICOM row also gets the field's tooltip.
            DisplayableProperty dispProperty = new DisplayableProperty(key.getLabel(), key.getTooltip(), field, true, false);
            dispProperty.setEqualSize(true);
            dispProperty.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    refreshSaveButton();
                }
            });
            dialogDicomProps.put(key, dispProperty);
        }
        // Row order follows extractDicomDataFromBels: acquisition date first, medical number last.
        return new PropertyListPanel("DICOM data", dialogDicomProps.values().toArray(new DisplayableProperty[dialogDicomProps.values().size()]));
    }

    /**
     * Hint row made of a lamp icon, a 10-pixel gap and a label wrapped at about 40 characters,
     * inside a 10-pixel empty border.
     */
    private JPanel buildTipPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.setLayout(new FlowLayout());

        Icon icon = ImageIconManager.getInstance().retrieveDefaultIcon("lamp.gif");
        panel.add(new JLabel(icon));

        panel.add(Box.createRigidArea(new Dimension(10, 0)));

        JWrapLabel label = new JWrapLabel();
        label.setText(Language.translate("Tip: you can import data from another patient or study using the Copy Text/Paste function (right mouse button) on the desired field in the browser."));
        label.setDesiredCharWidth(40);
        panel.add(label);

        return panel;
    }

    /**
     * Reduces the elements to one value per Lorratec field. Each value starts as an empty string,
     * is set by the first element with a non-null value, and becomes null for good once a later
     * element differs. Null values and non-ElMM elements are skipped. Example: descriptions "A",
     * null, "A" give "A"; "A", "B", "A" give null; no descriptions give "".
     */
    private Map<LorratecField, String> extractLorratecDataFromBels(List<basicElHeader> bels) {
        String description = "";
        String examOrientation = "";
        String requestNumber = "";
        String patientBirthPlace = "";

        // make sure every value is the same
        for (basicElHeader bel : bels) {
            ElMM elmm = null;
            if (bel instanceof ElMM) {
                elmm = (ElMM) bel;
            }

            // The description != null test keeps an established conflict from being overwritten by
            // later elements.
            if (elmm != null && (elmm.getDescription() != null && description != null)) {
                // An empty string means nothing has been seen yet, so a stored value that is
                // itself empty is replaced by the next element's value.
                if (!description.isEmpty()) {
                    if (!elmm.getDescription().equals(description)) {
                        description = null;
                    }
                } else {
                    description = elmm.getDescription();
                }
            }
            if (elmm != null && (elmm.getRequestNumber() != null && requestNumber != null)) {
                if (!requestNumber.isEmpty()) {
                    if (!elmm.getRequestNumber().equals(requestNumber)) {
                        requestNumber = null;
                    }
                } else {
                    requestNumber = elmm.getRequestNumber();
                }
            }
            if (elmm != null && (elmm.getExamOrientation() != null && examOrientation != null)) {
                if (!examOrientation.isEmpty()) {
                    if (!elmm.getExamOrientation().equals(examOrientation)) {
                        examOrientation = null;
                    }
                } else {
                    examOrientation = elmm.getExamOrientation();
                }
            }
            // Birth place is read from the element's patient rather than from the element itself.
            if (elmm != null && elmm.getPatient() != null) {
                Patient p = elmm.getPatient();
                if (p.getBirthPlace() != null && patientBirthPlace != null) {
                    if (!patientBirthPlace.isEmpty()) {
                        if (!p.getBirthPlace().equals(patientBirthPlace)) {
                            patientBirthPlace = null;
                        }
                    } else {
                        patientBirthPlace = p.getBirthPlace();
                    }
                }
            }
        }

        // results
        Map<LorratecField, String> results = new LinkedHashMap<>();
        // Insertion order here is the row order of the Lorratec panel.
        results.put(LorratecField.SUO_TLM_EXAM_DESCRIPTION, description);
        results.put(LorratecField.SUO_TLM_REQUEST_NUMBER, requestNumber);
        results.put(LorratecField.SUO_TLM_EXAM_ORIENTATION, examOrientation);
        results.put(LorratecField.SUO_TLM_PATIENT_BIRTH_PLACE, patientBirthPlace);

        return results;
    }

    /**
     * Applies the same first-value, null-on-conflict reduction as extractLorratecDataFromBels to
     * the DICOM fields. Dates are compared as strings produced by
     * util_2.getDicomStringFromDateCalendar. Patient fields come from the element's patient, and
     * physicians are compared by name. The medical number comes from the ordering physician.
     */
    private Map<DicomField, String> extractDicomDataFromBels(List<basicElHeader> bels) {
        String acquisitionDateTime = "";
        String patientName = "";
        String patientID = "";
        String patientDOB = "";
        String patientSex = "";
        String examIndex = "";
        String studyIUID = "";
        String dicomStudyDescription = "";
        String dicomSeriesDescription = "";
        String examType = "";

        String orderingPhysician = "";
        String performingPhysician = "";
        String medicalNumber = "";

        // make sure every value is the same
        for (basicElHeader bel : bels) {
            ElMM elmm = null;
            if (bel instanceof ElMM) {
                elmm = (ElMM) bel;
            }

            if (elmm != null && (elmm.getAcquisitionDate() != null && acquisitionDateTime != null)) {
                // The date is converted before the comparison, so two acquisition dates count as
                // equal when their converted strings are equal.
                String dt = util_2.getDicomStringFromDateCalendar(elmm.getAcquisitionDate(), 0);
                if (!acquisitionDateTime.isEmpty()) {
                    // A null conversion result leaves an existing value untouched instead of
                    // marking a conflict.
                    if (dt != null && !dt.equals(acquisitionDateTime)) {
                        acquisitionDateTime = null;
                    }
                } else {
                    // If the first converted date is null, it is stored as null, and the later
                    // steps treat it like a conflict.
                    acquisitionDateTime = dt;
                }
            }

            // Patient-level fields; an element whose patient is null contributes nothing to them.
            if (elmm != null && elmm.getPatient() != null) {
                Patient p = elmm.getPatient();
                if (p.getName() != null && patientName != null) {
                    if (!patientName.isEmpty()) {
                        if (!p.getName().equals(patientName)) {
                            patientName = null;
                        }
                    } else {
                        patientName = p.getName();
                    }
                }

                // The patient ID is taken from getPrimaryIdentifierValue.
                if (p.getPrimaryIdentifierValue() != null && patientID != null) {
                    if (!patientID.isEmpty()) {
                        if (!p.getPrimaryIdentifierValue().equals(patientID)) {
                            patientID = null;
                        }
                    } else {
                        patientID = p.getPrimaryIdentifierValue();
                    }
                }

                if (p.getBirthDate() != null && patientDOB != null) {
                    String dt = util_2.getDicomStringFromDateCalendar(p.getBirthDate(), 0);
                    if (!patientDOB.isEmpty()) {
                        if (dt != null && !dt.equals(patientDOB)) {
                            patientDOB = null;
                        }
                    } else {
                        patientDOB = dt;
                    }
                }

                // Sex is compared by its DICOM equivalent string, the same form buildPartialSUO
                // converts back with PersonSex.getSexFromDicomEquivalent.
                if (p.getSex() != null && patientSex != null) {
                    String sex = p.getSex() != null ? p.getSex().getDicomEquivalent() : "O"; // other if not set
                    if (!patientSex.isEmpty()) {
                        if (sex != null && !sex.equals(patientSex)) {
                            patientSex = null;
                        }
                    } else {
                        patientSex = sex;
                    }
                }
            }

            // fill one by one
            if (elmm != null && (elmm.getExamIndex() != null && examIndex != null)) {
                if (!examIndex.isEmpty()) {
                    if (!elmm.getExamIndex().equals(examIndex)) {
                        examIndex = null;
                    }
                } else {
                    examIndex = elmm.getExamIndex();
                }
            }
            if (elmm != null && (elmm.getStudyInstanceUID() != null && studyIUID != null)) {
                if (!studyIUID.isEmpty()) {
                    if (!elmm.getStudyInstanceUID().equals(studyIUID)) {
                        studyIUID = null;
                    }
                } else {
                    studyIUID = elmm.getStudyInstanceUID();
                }
            }
            if (elmm != null && (elmm.getExamType() != null && examType != null)) {
                if (!examType.isEmpty()) {
                    if (!elmm.getExamType().equals(examType)) {
                        examType = null;
                    }
                } else {
                    examType = elmm.getExamType();
                }
            }

            if (elmm != null && (elmm.getStudyDescription() != null && dicomStudyDescription != null)) {
                if (!dicomStudyDescription.isEmpty()) {
                    if (!elmm.getStudyDescription().equals(dicomStudyDescription)) {
                        dicomStudyDescription = null;
                    }
                } else {
                    dicomStudyDescription = elmm.getStudyDescription();
                }
            }
            if (elmm != null && (elmm.getSeriesDescription() != null && dicomSeriesDescription != null)) {
                if (!dicomSeriesDescription.isEmpty()) {
                    if (!elmm.getSeriesDescription().equals(dicomSeriesDescription)) {
                        dicomSeriesDescription = null;
                    }
                } else {
                    dicomSeriesDescription = elmm.getSeriesDescription();
                }
            }

            // Physicians are compared by getName(), so two physician objects with the same name
            // count as one value.
            if (elmm != null && (elmm.getPerformingPhysician() != null && performingPhysician != null)) {
                if (!performingPhysician.isEmpty()) {
                    if (!elmm.getPerformingPhysician().getName().equals(performingPhysician)) {
                        performingPhysician = null;
                    }
                } else {
                    performingPhysician = elmm.getPerformingPhysician().getName();
                }
            }
            if (elmm != null && (elmm.getOrderingPhysician() != null && orderingPhysician != null)) {
                if (!orderingPhysician.isEmpty()) {
                    if (!elmm.getOrderingPhysician().getName().equals(orderingPhysician)) {
                        orderingPhysician = null;
                    }
                } else {
                    orderingPhysician = elmm.getOrderingPhysician().getName();
                }
            }
            // Elements without an ordering physician, or whose ordering physician has no medical
            // number, are skipped.
            if (elmm != null && (elmm.getOrderingPhysician() != null && elmm.getOrderingPhysician().getMedicalNumber() != null && medicalNumber != null)) {
                if (!medicalNumber.isEmpty()) {
                    if (!elmm.getOrderingPhysician().getMedicalNumber().equals(medicalNumber)) {
                        medicalNumber = null;
                    }
                } else {
                    medicalNumber = elmm.getOrderingPhysician().getMedicalNumber();
                }
            }
        }

        // results
        Map<DicomField, String> results = new LinkedHashMap<>();
        // Every key inserted here gets a dialog row, and the insertion order is the DICOM panel's
        // row order.
        results.put(DicomField.SUO_DICOM_ACQ_DATE, acquisitionDateTime);
        results.put(DicomField.SUO_DICOM_PATIENT_NAME, patientName);
        results.put(DicomField.SUO_DICOM_PATIENT_ID, patientID);
        results.put(DicomField.SUO_DICOM_PATIENT_DOB, patientDOB);
        results.put(DicomField.SUO_DICOM_PATIENT_SEX, patientSex);
        results.put(DicomField.SUO_DICOM_STUDY_ID, examIndex);
        results.put(DicomField.SUO_DICOM_STUDY_TYPE, examType);
        results.put(DicomField.SUO_DICOM_STUDY_IUID, studyIUID);
        results.put(DicomField.SUO_DICOM_STUDY_DESCRIPTION, dicomStudyDescription);
        results.put(DicomField.SUO_DICOM_SERIES_DESCRIPTION, dicomSeriesDescription);
        results.put(DicomField.SUO_DICOM_PERFORMING_PHYSICIAN, performingPhysician);
        results.put(DicomField.SUO_DICOM_ORDERING_PHYSICIAN, orderingPhysician);
        results.put(DicomField.SUO_DICOM_MEDICAL_NUMBER, medicalNumber);

        return results;
    }

    /**
     * Reads the DICOM rows back. An unselected row gives null, which means leave the field alone.
     * A selected row gives the typed value, unless the row reports isChanged() false, shows the
     * translated "No unique value" text or is empty; then the consensus value is used. Example: a
     * selected name row with consensus "X" and empty text gives "X"; with text "Y" and isChanged()
     * null or true, it gives "Y". The result is a HashMap, so its iteration order is unspecified.
     */
    private Map<DicomField, String> extractDicomDialogData() {
        Map<DicomField, String> results = new HashMap<>();

        // extract data
        for (Map.Entry<DicomField, DisplayableProperty> entry : dialogDicomProps.entrySet()) {
            DisplayableProperty property = entry.getValue();
            DicomField currentField = entry.getKey();

            String actualValue;
            if (property.isSelected()) {
                String dialogValue = property.getValue();
                // keep the original value if the field is marked as unchanged,
                // shows 'No unique value' or is empty
                if (property.isChanged() != null && !property.isChanged()
                        || dialogValue.equals(Language.translate("No unique value")) || dialogValue.isEmpty()) {
                    // The fallback can itself be null for a conflicting field, or "" when no
                    // element had it.
                    actualValue = actualDicomData.get(currentField);
                } else {
                    actualValue = dialogValue;
                }
            } else {
                actualValue = null;
            }

            // actualValue = null -> did not modify/select the value (conflict)
            // put the data
            results.put(currentField, actualValue);
        }

        return results;
    }

    /**
     * Lorratec twin of extractDicomDialogData, with the same keep-or-replace rules and
     * actualLorratecData as the fallback.
     */
    private Map<LorratecField, String> extractLorratecDialogData() {
        Map<LorratecField, String> results = new HashMap<>();

        // loop through data, and put it in results
        for (Map.Entry<LorratecField, DisplayableProperty> entry : dialogLorratecProps.entrySet()) {
            DisplayableProperty property = entry.getValue();
            LorratecField currentField = entry.getKey();

            String actualValue;
            if (property.isSelected()) {
                String dialogValue = property.getValue();
                // keep the original value if the field is marked as unchanged,
                // shows 'No unique value' or is empty
                if (property.isChanged() != null && !property.isChanged()
                        || dialogValue.equals(Language.translate("No unique value")) || dialogValue.isEmpty()) {
                    actualValue = actualLorratecData.get(currentField);
                } else {
                    actualValue = dialogValue;
                }
            } else {
                actualValue = null;
            }

            // actualValue = null -> did not modify/select the value (conflict)
            // put the data
            results.put(currentField, actualValue);
        }

        return results;
    }

    /**
     * Sorts the elements into two output maps. An element with a non-empty DmRef id goes into
     * elIDs under its own id. Otherwise, an ElMM with a non-empty series UID is grouped under that
     * UID in seriesIUID and contributes its id cut at the last '.'. Any other element goes into
     * elIDs with that same cut id. Example: id "a.b.3" with series UID "S" and no DmRef adds "a.b"
     * to the list under "S". An id without '.' adds nothing, though its series list is still
     * created.
     */
    private void extractSeriesIUID(List<basicElHeader> bels, Map<String, List<String>> seriesIUID, Map<String, String> elIDs) {
        for (basicElHeader bel : bels) {
            ElMM elmm = null;
            if (bel instanceof ElMM) {
                elmm = (ElMM) bel;
            }

            if (bel.getDmRef() != null && bel.getDmRef().getId() != null && !bel.getDmRef().getId().isEmpty()) {
                elIDs.put(bel.getId(), bel.getDmRef().getId());
            } else {
                if (elmm != null && elmm.getSeriesInstanceUID() != null && !elmm.getSeriesInstanceUID().isEmpty()) {
                    // The list is reused when several elements share a series UID, so each series
                    // later yields exactly one update object.
                    List<String> item = seriesIUID.get(elmm.getSeriesInstanceUID());
                    if (item == null) {
                        item = new ArrayList<>();
                        seriesIUID.put(elmm.getSeriesInstanceUID(), item);
                    }

                    if (bel.getDmRef() != null && bel.getDmRef().getId() != null && !bel.getDmRef().getId().isEmpty()) {
                        item.add(bel.getDmRef().getId());
                    } else {
                        // The part of the element id before its last '.' serves as the document
                        // id.
                        int ind = bel.getId().lastIndexOf('.');
                        if (ind != -1) {
                            item.add(bel.getId().substring(0, ind));
                        }
                    }
                } else {
                    int ind = bel.getId().lastIndexOf('.');
                    if (ind != -1) {
                        elIDs.put(bel.getId(), bel.getId().substring(0, ind));
                    }
                }
            }
        }
    }

    /**
     * Builds an HTML tooltip with one line per tag: the tag's string form in bold parentheses,
     * followed by its name, with lines joined by <br>. With no tags it returns "<html></html>".
     */
    public static String getTooltipForDicom(int... tags) {
        StringBuilder sb = new StringBuilder("<html>");
        for (int i = 0; i < tags.length; i++) {
            sb.append("<b>(");
            sb.append(DicomTlvTags.tagToString(tags[i]));
            sb.append(")</b> ");
            sb.append(DicomTlvTags.getName(tags[i]));
            // No <br> follows the last tag, so the tooltip has no trailing empty line.
            if (i != tags.length - 1)
            {
                sb.append("<br>");
            }
        }
        sb.append("</html>");
        return sb.toString();
    }

    /**
     * Collects the dialog values into resultData and returns true on every call. Each series UID
     * gives one update object carrying the UID and its document ids. Each element id in elIDs
     * gives one object carrying the element id and its document id. Example: two elements of
     * series S plus one element with a DmRef yield two objects. Their order in resultData follows
     * HashMap key order.
     */
    @Override
    protected boolean validateInput() {
        for (DisplayableProperty property : dialogDicomProps.values()) {
            // Runs each row's own field validation before the values are read back.
            property.validatePropertyField();
        }
        for (DisplayableProperty property : dialogLorratecProps.values()) {
            property.validatePropertyField();
        }

        // A fresh list on every call, so pressing Save again does not append to the previous
        // result.
        resultData = new ArrayList<>();

        Map<DicomField, String> newDicomValues = extractDicomDialogData();
        Map<LorratecField, String> newLorratecValues = extractLorratecDialogData();
        Map<String, List<String>> seriesIUIDs = new HashMap<>();
        Map<String, String> elIDs = new HashMap<>();
        // Fills both grouping maps from the current element list.
        extractSeriesIUID(bels, seriesIUIDs, elIDs);

        // create a SUO for every series
        for (String seriesIUID : seriesIUIDs.keySet()) {
            // Each group gets a new object from buildPartialSUO, built from the same two value
            // maps.
            SeriesUpdateObject suo = buildPartialSUO(newDicomValues, newLorratecValues);
            suo.setSeriesIUID(seriesIUID);
            // The document ids of the series are joined by VectorUtilities.toString with "," as
            // separator.
            suo.setDocId(VectorUtilities.toString(seriesIUIDs.get(seriesIUID), ","));

            // add to list
            resultData.add(suo);
        }
        // add a SUO for every resource
        for (String elId : elIDs.keySet()) {
            SeriesUpdateObject suo = buildPartialSUO(newDicomValues, newLorratecValues);

            suo.setElId(elId);
            suo.setDocId(elIDs.get(elId));

            // add to list
            resultData.add(suo);
        }

        return true;
    }

    // add callback on ok pressed
    @Override
    public void onOk() {
        // The superclass handling runs first. The listener then receives resultData, which is null
        // if validateInput has not run.
        super.onOk();
        if (callerListener != null) {
            callerListener.savePerformed(resultData);
        }
    }

    /**
     * The DICOM and Lorratec maps must hold every key of the dialog maps, since isSelected() is
     * called on the property looked up for each key and a missing key would throw.
     */
    private SeriesUpdateObject buildPartialSUO(Map<DicomField, String> newDicomValues, Map<LorratecField, String> newLorratecValues) {
        // Builds an update object carrying only the fields to write. A DICOM field is written when
        // its new value is non-null and its row is selected, or whenever patient data changed. In
        // that second case the patient fields fall back to the consensus values, while other
        // fields receive their value as it stands, possibly null. Example: if only the name row is
        // selected with "Y", the object gets name "Y", and ID, birth date and sex are taken from
        // the consensus map.
        SeriesUpdateObject suo = new SeriesUpdateObject();

        suo.setType(1);

        // Set when any patient field (name, ID, birth date, sex or birth place) has a non-null new
        // value and a selected row.
        boolean patientDataChanged = false;

        // any selected change to a patient field
        if ((newDicomValues.get(DicomField.SUO_DICOM_PATIENT_NAME) != null && dialogDicomProps.get(DicomField.SUO_DICOM_PATIENT_NAME).isSelected())
                || (newDicomValues.get(DicomField.SUO_DICOM_PATIENT_ID) != null && dialogDicomProps.get(DicomField.SUO_DICOM_PATIENT_ID).isSelected())
                || (newDicomValues.get(DicomField.SUO_DICOM_PATIENT_DOB) != null && dialogDicomProps.get(DicomField.SUO_DICOM_PATIENT_DOB).isSelected())
                || (newDicomValues.get(DicomField.SUO_DICOM_PATIENT_SEX) != null && dialogDicomProps.get(DicomField.SUO_DICOM_PATIENT_SEX).isSelected())
                || (newLorratecValues.get(LorratecField.SUO_TLM_PATIENT_BIRTH_PLACE) != null && dialogLorratecProps.get(LorratecField.SUO_TLM_PATIENT_BIRTH_PLACE).isSelected())) {
            patientDataChanged = true;
        }

        // Sex stays null unless the loop below sets it.
        suo.setNewPatientSex(null);

        // loop through entries
        for (Map.Entry<DicomField, String> entry : newDicomValues.entrySet()) {
            DicomField field = entry.getKey();
            String value = entry.getValue();

            // && binds tighter than ||, so patientDataChanged alone is enough to enter the switch.
            if (value != null && dialogDicomProps.get(field).isSelected() || patientDataChanged) {
                switch (field) {
                case SUO_DICOM_ACQ_DATE:
                    suo.setSeriesDate(util_2.getCalendarFromDicomString(value, 0));
                    // A value containing ':' also sets the series time from the same string; a
                    // value without ':' sets only the date.
                    if (value != null && value.contains(":")) {
                        suo.setSeriesTime(util_2.getCalendarFromDicomString(value, 0));
                    }
                    break;
                case SUO_DICOM_PATIENT_DOB:
                    // With no new value, the consensus birth date is converted instead.
                    suo.setNewPatientBirthDate(value != null ? util_2.getCalendarFromDicomString(value, 0)
                            : util_2.getCalendarFromDicomString(actualDicomData.get(DicomField.SUO_DICOM_PATIENT_DOB), 0));
                    break;
                case SUO_DICOM_PATIENT_SEX:
                    suo.setNewPatientSex(value != null ? Person.PersonSex.getSexFromDicomEquivalent(value) : Person.PersonSex.getSexFromDicomEquivalent(actualDicomData
                            .get(DicomField.SUO_DICOM_PATIENT_SEX)));
                    break;
                case SUO_DICOM_PATIENT_NAME:
                    suo.setNewPatientName(value != null ? value : actualDicomData.get(DicomField.SUO_DICOM_PATIENT_NAME));
                    break;
                case SUO_DICOM_PATIENT_ID:
                    suo.setNewPatientID(value != null ? value : actualDicomData.get(DicomField.SUO_DICOM_PATIENT_ID));
                    break;
                case SUO_DICOM_STUDY_ID:
                    // Non-patient fields take the value as it stands, which is null when the row
                    // was unselected and the switch was entered only because patient data changed.
                    suo.setNewExamIndex(value);
                    break;
                case SUO_DICOM_STUDY_TYPE:
                    suo.setNewExamType(value);
                    break;
                case SUO_DICOM_STUDY_IUID:
                    suo.setNewStudyIUID(value);
                    break;
                case SUO_DICOM_STUDY_DESCRIPTION:
                    suo.setNewDicomStudyDescription(value);
                    break;
                case SUO_DICOM_SERIES_DESCRIPTION:
                    suo.setNewDicomSeriesDescription(value);
                    break;
                case SUO_DICOM_PERFORMING_PHYSICIAN:
                    suo.setNewPerformingPhysician(value);
                    break;
                case SUO_DICOM_ORDERING_PHYSICIAN:
                    suo.setNewOrderingPhysician(value);
                    break;
                case SUO_DICOM_MEDICAL_NUMBER:
                    suo.setNewMedicalNumber(value);
                    break;
                default:
                    // Reached only for a field constant with no case here; that field is then left
                    // unset on the object.
                    LOGGER.error("Field {} is not managed.", field);
                    break;
                }
            }
        }

        for (Map.Entry<LorratecField, String> entry : newLorratecValues.entrySet()) {
            LorratecField field = entry.getKey();
            String value = entry.getValue();

            // Lorratec fields are written only when selected and non-null; they are not forced by a
            // patient data change, unlike the DICOM fields.
            if (value != null && dialogLorratecProps.get(field).isSelected()) {
                switch (field) {
                case SUO_TLM_EXAM_ORIENTATION:
                    suo.setNewExamOrientation(value);
                    break;
                case SUO_TLM_EXAM_DESCRIPTION:
                    suo.setNewDescription(value);
                    break;
                case SUO_TLM_REQUEST_NUMBER:
                    suo.setNewRequestNumber(value);
                    break;
                case SUO_TLM_PATIENT_BIRTH_PLACE:
                    suo.setNewPatientBirthPlace(value);
                    break;
                default:
                    LOGGER.error("Field {} is not managed.", field);
                    break;
                }
            }
        }
        return suo;
    }

    /**
     * Returns the list passed to the constructor.
     */
    public List<basicElHeader> getBels() {
        return bels;
    }

    /**
     * Consensus DICOM values computed while the dialog was built.
     */
    public Map<DicomField, String> getActualDicomData() {
        return actualDicomData;
    }

    public Map<LorratecField, String> getActualLorratecData() {
        return actualLorratecData;
    }

    /**
     * Returns the live map, so changes made through it affect refreshSaveButton and saving.
     */
    public Map<DicomField, DisplayableProperty> getDialogDicomProps() {
        return dialogDicomProps;
    }

    /**
     * Live Lorratec row map, shared in the same way as getDialogDicomProps.
     */
    public Map<LorratecField, DisplayableProperty> getDialogLorratecProps() {
        return dialogLorratecProps;
    }
}
