package lorratec.awt;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.property.DisplayableProperty;
import lorratec.awt.property.PropertyFieldCombo;
import lorratec.awt.property.PropertyFieldDate;
import lorratec.awt.property.PropertyFieldManufacturerModel;
import lorratec.awt.property.PropertyFieldModality;
import lorratec.awt.property.PropertyFieldSerieDescription;
import lorratec.awt.property.PropertyFieldStudiesDescription;
import lorratec.awt.property.PropertyFieldTechnician;
import lorratec.awt.property.PropertyFieldText;
import lorratec.awt.property.PropertyListDialog;
import lorratec.awt.queryworklist.NetworkEndpoint;
import lorratec.awt.queryworklist.QueryWorklist;
import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.entity.tmaa.FilterInstance;
import lorratec.entity.tmaa.FilterInterface;
import lorratec.entity.tmaac.FilterInstanceTmaacObject;
import lorratec.entity.tmaac.IFilterList;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmrhe.QrInfo;
import lorratec.entity.tmrhe.qrPresetManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MedicalFile;
import lorratec.profile.entityProfile;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.worklist.WkObject;
import lorratec.worklist.WkObjectExtended;
import lorratec.worklist.WkObjectSerialize;

/**
 * Dialog box allowing to correct demographic informations before continuing with another operation (like another exporting)
 * A special option is added to this class, the possibility to import the patient details from the selection of the reference browser.
 * 
 */
public class ChangeDemographicsDialog extends PropertyListDialog implements IFilterList {

   private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
   private static final long serialVersionUID = -5617352769283498157L;
   private Frame owner;

   /** All properties */
   private final DisplayableProperty allProperties[];

   /** Properties that will be displayed in the dialog box, instances of allProperties */
   private DisplayableProperty displayedProperties[];

   /** Must we display the button allowing to get the patient name and personIdentifiers from a worklist? */
   private boolean allowWorklists = false;

   /**
    * Specific option to import a patient from query df (default is true)
    */
   private boolean allowImport = true;
   private boolean allowImportAccessionNumber = true;

   /** Optional entity profile to connect to the worklist server. */
   private entityProfile worklistServerEntityProfile = null;

   private QrInfo worklistDicomServer = null;

   /** RMI link to the filter manager to get a worklist */
   private FilterInterface link = null;

   /** Modality to use by default for new studies created by this dialog */
   private String worklistModality = "OT";
   /** override default Dicom study date in QueryWorklist information */
   private String worklistStudyDate = null;
   /** True if the user must check the anonymisePatientInfo check box, in order to de-identify the patient */
   private boolean mustAnonymisePatientInfo = false;
   /** Check box to set if other informations besides those predefined patients informations must be removed */
   private JCheckBox checkBoxAnonymisePatientInfo = null;

   /**
    * <code>true</code> if the check-box allowing to remove all other patient informations besides those predefined ones must be visible,
    * <code>false</code> otherwise
    */
   private boolean mustShowAnonymisePatientInfoCheckBox = false;

   private boolean allowEditingBirthplace = true;

   /** Patient name property index in allProperties */
   public final static int PATIENT_NAME_INDEX = 0;
   /** Patient ID property index in allProperties */
   public final static int PATIENT_ID_INDEX = 1;
   /** Patient birthdate property index in allProperties */
   public final static int PATIENT_BIRTHDATE_INDEX = 2;
   /** Study/Exam ID/Number property index in allProperties */
   public final static int STUDY_ID_INDEX = 3;
   /** Study description property index in allProperties */
   public final static int STUDY_DESCRIPTION_INDEX = 4;
   /** Series description property index in allProperties */
   public final static int SERIES_DESCRIPTION_INDEX = 5;
   /** Study date property index in allProperties */
   public final static int STUDY_DATE_INDEX = 6;
   /** Modality property index in allProperties */
   public final static int MODALITY_INDEX = 7;
   /** Exam type property index in allProperties */
   public final static int EXAM_TYPE_INDEX = 8;
   /** Exam orientation property index in allProperties */
   public final static int EXAM_ORIENTATION_INDEX = 9;
   /** Patient sex property index in allProperties */
   public final static int PATIENT_SEX = 10;

   /** Manufacturer model property index in allProperties */
   public final static int MANUFACTURER_MODEL = 11;

   /** Technician property index in allProperties */
   public final static int TECHNICIAN = 12;

   /** Patient birth place property index in allProperties */
   public final static int PATIENT_BIRTHPLACE_INDEX = 13;

   /** Number of known property fields */
   public final static int PROPERTY_COUNT = 14;

   /**
    * Default displayed properties indexes in allProperties
    */
   public static final int DISPLAYED_PROPERTIES_DEFAULT[] = { PATIENT_NAME_INDEX, PATIENT_ID_INDEX, PATIENT_BIRTHDATE_INDEX,
         PATIENT_BIRTHPLACE_INDEX, PATIENT_SEX, STUDY_ID_INDEX, STUDY_DATE_INDEX, STUDY_DESCRIPTION_INDEX, SERIES_DESCRIPTION_INDEX,
         MANUFACTURER_MODEL, TECHNICIAN };

   private int[] displayedPropertiesIds = DISPLAYED_PROPERTIES_DEFAULT;

   public ChangeDemographicsDialog(final Frame owner) {
      super(owner, Language.translate("Complete information and save"), null);
      this.owner = owner;

      // A worklist server named by the "worklistServer" property is looked up first as a
      // query/retrieve preset; only when no preset matches is an entity profile searched, so at
      // most one of the two is set here.
      final String wklServer = thisLorratecApplication.getProperties("worklistServer");
      if ((wklServer != null) && wklServer.isEmpty() == false) {
         LOGGER.info("Checking worklist server [" + wklServer + "]");
         worklistDicomServer = (QrInfo) qrPresetManager.getPresetManager().getPreset(wklServer);
         LOGGER.info("Checking worklist server [" + wklServer + "]: QRInfo found = [" + worklistDicomServer + "]");
         if (worklistDicomServer == null) {
            // If we dont have a QrInfo preset, then try to get an entity profile
            worklistServerEntityProfile = entityProfile.findProfile(wklServer);
         }
      }

      // The worklist button is enabled only when the name resolved to a preset or a profile; an
      // empty or unknown name leaves worklists disabled.
      if ((this.worklistServerEntityProfile != null) || (this.worklistDicomServer != null)) {
         this.setAllowWorklists(true);
      }

      // Every index from 0 to PROPERTY_COUNT - 1 is filled below, so lookups by the index
      // constants never find a null entry.
      allProperties = new DisplayableProperty[PROPERTY_COUNT];

      // Create the properties
      allProperties[PATIENT_NAME_INDEX] = new DisplayableProperty(Language.translate("Patient name"), new PropertyFieldText(""), true);
      allProperties[PATIENT_ID_INDEX] = new DisplayableProperty(Language.translate("Patient identification"), new PropertyFieldText(""),
            true);
      allProperties[PATIENT_BIRTHDATE_INDEX] = new DisplayableProperty(Language.translate("Patient birth date"), new PropertyFieldDate(
            this.owner, ""));
      allProperties[PATIENT_BIRTHPLACE_INDEX] = new DisplayableProperty(Language.translate("Patient birth place"),
            new PropertyFieldText(""));
      allProperties[PATIENT_SEX] = new DisplayableProperty(Language.translate("Patient sex"), new PropertyFieldCombo(
            Person.sex_values, "O"));
      allProperties[STUDY_ID_INDEX] = new DisplayableProperty(Language.translate("Study ID"), new PropertyFieldText(""));
      allProperties[STUDY_DATE_INDEX] = new DisplayableProperty(Language.translate("Study date"), new PropertyFieldDate(this.owner, ""));
      allProperties[STUDY_DESCRIPTION_INDEX] = new DisplayableProperty(Language.translate("Additional description"),
            new PropertyFieldStudiesDescription(""));
      allProperties[SERIES_DESCRIPTION_INDEX] = new DisplayableProperty(Language.translate("Series description"),
            new PropertyFieldSerieDescription(""));
      allProperties[MODALITY_INDEX] = new DisplayableProperty(Language.translate("Modality"), new PropertyFieldModality(""));
      allProperties[EXAM_TYPE_INDEX] = new DisplayableProperty(Language.translate("Exam type"), new PropertyFieldText(""));
      allProperties[EXAM_ORIENTATION_INDEX] = new DisplayableProperty(Language.translate("Body orientation"), new PropertyFieldText(""));
      allProperties[MANUFACTURER_MODEL] = new DisplayableProperty(Language.translate("Manufacturer model"),
            new PropertyFieldManufacturerModel(""));
      allProperties[TECHNICIAN] = new DisplayableProperty(Language.translate("Technician"), new PropertyFieldTechnician(""));

      // Configured series descriptions turn the free text field into a combo box whose first entry
      // is preselected; an empty list keeps the text field.
      final List<String> seriesDescriptions = this.getSeriesDescriptions();

      if (!seriesDescriptions.isEmpty()) {
         final DisplayableProperty seriesDescriptionCombo = new DisplayableProperty(Language.translate("Series description"),
               new PropertyFieldCombo(seriesDescriptions, 0));
         // setPropertyType replaces the entry in allProperties and rebuilds the displayed list, so
         // the combo takes the place of the text field at the same index.
         this.setPropertyType(ChangeDemographicsDialog.SERIES_DESCRIPTION_INDEX, seriesDescriptionCombo);
      }

      final List<String> examTypes = this.getExamTypes();

      if (!examTypes.isEmpty()) {
         final DisplayableProperty examTypeCombo = new DisplayableProperty(Language.translate("Exam type"), new PropertyFieldCombo(
               examTypes, 0));
         this.setPropertyType(ChangeDemographicsDialog.EXAM_TYPE_INDEX, examTypeCombo);
      }

   }

   /**
    * Changes the required state of a property field.
    * 
    * @param propertyId
    *           the identifier of the property field to change.
    * @param required
    *           <code>true</code> if the field must contain some value before closing the dialog box with the OK button, <code>false</code>
    *           otherwise.
    */
   public void setPropertiesRequired(final int propertyId, final boolean required) {
      // Out of range identifiers beyond the array are ignored silently; a negative identifier is
      // not checked and throws from the array access.
      if ((allProperties == null) || (propertyId >= allProperties.length)) {
         return;
      }
      allProperties[propertyId].setRequired(required);
   }

   public boolean isAllowWorklists() {
      return allowWorklists;
   }

   /**
    * False by default
    * 
    * @param allowWorklists
    */
   public void setAllowWorklists(final boolean allowWorklists) {
      this.allowWorklists = allowWorklists;
   }

   public boolean isAllowImport() {
      return allowImport;
   }

   public void setAllowImport(final boolean allowImport) {
      this.allowImport = allowImport;
   }

   public void setAdditionalDisplayedProperties(int[] properties) {
      // The extra identifiers are appended after the current ones without removing duplicates,
      // e.g. the 11 defaults plus {MODALITY_INDEX} give 12 entries.
      int[] props = new int[displayedPropertiesIds.length + properties.length];
      for (int i = 0; i < displayedPropertiesIds.length; i++) {
         props[i] = displayedPropertiesIds[i];
      }
      for (int i = 0; i < properties.length; i++) {
         props[displayedPropertiesIds.length + i] = properties[i];
      }
      setDisplayedProperties(props);
   }

   /**
    * Defines the properties that will appear in the dialog box.
    * 
    * @param displayedProperties
    *           The properties to display on screen, values are taken in {@link ChangeDemographicsDialog#DISPLAYED_PROPERTIES_DEFAULT} or
    *           in the subclasses constants.
    */
   public void setDisplayedProperties(final int[] displayedProperties) {

      // The identifiers are stored before validation, so if an invalid identifier throws, the
      // stored identifiers already hold the rejected array.
      displayedPropertiesIds = displayedProperties;

      // Create a displayed properties array from allProperties
      this.displayedProperties = new DisplayableProperty[displayedPropertiesIds.length];

      for (int i = 0; i < displayedPropertiesIds.length; i++) {
         final int id = displayedPropertiesIds[i];
         // Every identifier must lie in 0..PROPERTY_COUNT - 1, i.e. 0..13; one bad value rejects
         // the whole array.
         if ((id < 0) || (id >= ChangeDemographicsDialog.PROPERTY_COUNT)) {
            throw new IllegalArgumentException("Invalid displayed property Id: see function ChangeDemographicsDialog.setDisplayedProperties");
         }

         this.displayedProperties[i] = allProperties[id];
      }

      // Display it all
      super.setProperties(this.displayedProperties);
   }

   public void setPatientName(final String name) {
      allProperties[PATIENT_NAME_INDEX].setValue(name);
   }

   public void setPatientId(final String patient_id) {
      allProperties[PATIENT_ID_INDEX].setValue(patient_id);
   }

   public void setPatientIdWithTooltips(final String patient_id, final String tooltips) {
      allProperties[PATIENT_ID_INDEX].setValue(patient_id);
      allProperties[PATIENT_ID_INDEX].setToolTipText(tooltips);
   }

   public void setPatientIdTooltips(final String tooltips) {
      allProperties[PATIENT_ID_INDEX].setToolTipText(tooltips);
   }

   public void setPatientBirthdate(final String date) {
      allProperties[PATIENT_BIRTHDATE_INDEX].setValue(date);
   }

   public void setPatientBirthdate(final Calendar date) {
      this.setPatientBirthdate(util_2.getDicomStringFromDateCalendar(date, 1));
   }

   public void setPatientBirthPlace(final String birthplace) {
      // When birthplace editing is disabled the stored birthplace is left as it is, both here and
      // when importing a patient.
      if (this.allowEditingBirthplace) {
         allProperties[PATIENT_BIRTHPLACE_INDEX].setValue(birthplace);
      }
   }

   public void setPatientSex(final Person.PersonSex sex) {
      // A null sex is stored as the DICOM equivalent of the UNKNOWN constant.
      allProperties[PATIENT_SEX].setValue((sex == null) ? Person.PersonSex.UNKNOWN.getDicomEquivalent() : sex.getDicomEquivalent());
   }

   public void setStudyId(final String id) {
      allProperties[STUDY_ID_INDEX].setValue(id);
   }

   public void setStudydate(final String date) {
      allProperties[STUDY_DATE_INDEX].setValue(date);
   }

   public void setStudydate(final Calendar date) {
      this.setStudydate(util_2.getDicomStringFromDateCalendar(date, 1));
   }

   public void setStudyDescription(final String description) {
      allProperties[STUDY_DESCRIPTION_INDEX].setValue(description);
   }

   public void setSeriesDescription(final String description) {
      allProperties[SERIES_DESCRIPTION_INDEX].setValue(description);
   }

   public void setModality(final String modality) {
      allProperties[MODALITY_INDEX].setValue(modality);
   }

   public void setExamType(final String examType) {
      allProperties[EXAM_TYPE_INDEX].setValue(examType);
   }

   public void setExamOrientation(final String orientation) {
      allProperties[EXAM_ORIENTATION_INDEX].setValue(orientation);
   }

   /**
    * Displays the values associated with a patients object
    * 
    * @param patient
    */
   public void setPatient(final Patient patient) {
      // In case of need, this class can be edited to display additional
      // patient information with the setPatientXYZ functions
      if (!Language.translate("unknown").equals(patient.getName())) {
         this.setPatientName(patient.getName());
      }

      if (!Language.translate("unknown").equals(patient.getPrimaryIdentifierValue())) {
         this.setPatientId(patient.getPrimaryIdentifierValue());
      }

      this.setPersonIdentifiers(patient.getPersonIdentifiers());

      this.setPatientBirthdate(patient.getBirthDate());
      this.setPatientSex(patient.getSex());

      if (this.allowEditingBirthplace) {
         this.setPatientBirthPlace(patient.getBirthPlace());
      }
   }

   public String getPatientName() {
      return allProperties[PATIENT_NAME_INDEX].getValue();
   }

   public String getPatientId() {
      return allProperties[PATIENT_ID_INDEX].getValue();
   }

   public String getPatientBirthdate() {
      return allProperties[PATIENT_BIRTHDATE_INDEX].getValue();
   }

   public String getPatientBirthPlace() {
      return allProperties[PATIENT_BIRTHPLACE_INDEX].getValue();
   }

   public Person.PersonSex getPatientSex() {
      return Person.PersonSex.getSexFromDicomEquivalent(allProperties[PATIENT_SEX].getValue());
   }

   /**
    * The accession number is read from the study ID field; both names refer to the same property.
    */
   public String getAccessionNumber() {
      return allProperties[STUDY_ID_INDEX].getValue();
   }

   public String getStudyDate() {
      return allProperties[STUDY_DATE_INDEX].getValue();
   }

   public String getStudyDescription() {
      return allProperties[STUDY_DESCRIPTION_INDEX].getValue();
   }

   public String getSeriesDescription() {
      return allProperties[SERIES_DESCRIPTION_INDEX].getValue();
   }

   public String getModality() {
      return allProperties[MODALITY_INDEX].getValue();
   }

   public String getTechnician() {
      return allProperties[TECHNICIAN].getValue();
   }

   public void setTechnician(final String technician) {
      allProperties[TECHNICIAN].setValue(technician);
   }

   public String getManufacturerModel() {
      return allProperties[MANUFACTURER_MODEL].getValue();
   }

   public void setManufacturerModel(final String model) {
      allProperties[MANUFACTURER_MODEL].setValue(model);
   }

   public String getExamType() {
      return allProperties[EXAM_TYPE_INDEX].getValue();
   }

   public String getExamOrientation() {
      return allProperties[EXAM_ORIENTATION_INDEX].getValue();
   }

   /**
    * Gets the state of the check-box allowing to set other patients informations to be removed
    * 
    * @return <code>true</code> if the check-box is selected, <code>false</code> otherwise
    */
   public boolean isMustAnonymisePatientInfo() {
      // The stored flag is refreshed from the check box when it exists, so after the dialog was
      // shown this reflects the user's choice rather than the initial value.
      if (checkBoxAnonymisePatientInfo != null) {
         mustAnonymisePatientInfo = checkBoxAnonymisePatientInfo.isSelected();
      }
      return mustAnonymisePatientInfo;
   }

   /**
    * To be called before displaying this dialog, initialises the value of the check-box allowing to set other patients informations to be
    * removed
    * 
    * @param mustOrNot
    *           <code>true</code> for selecting the check-box, <code>false</code> otherwise
    */
   public void setMustAnonymisePatientInfo(boolean mustOrNot) {
      mustAnonymisePatientInfo = mustOrNot;
      // Before initDialog has created the check box only the flag is stored; initDialog later uses
      // it as the initial selection.
      if (checkBoxAnonymisePatientInfo != null) {
         checkBoxAnonymisePatientInfo.setSelected(mustOrNot);
      }
   }

   public void changeRequirementForProperty(int index, boolean required) {
      if (index < allProperties.length) {
         allProperties[index].setRequired(required);
      } else {
         ChangeDemographicsDialog.LOGGER.error("Illegal access to displayable properties list: array index is out of range.");
      }
   }

   public void setMustShowAnonymisePatientInfoCheckBox(boolean show) {
      mustShowAnonymisePatientInfoCheckBox = show;
   }

   public WkObject getWorkListObject() {
      WkObjectExtended wko = new WkObjectExtended();
      wko.setPatientName(this.getPatientName());
      PersonIdentifiers iids = this.getPersonIdentifiers();
      // Empty other identifiers are dropped before the primary identifier is overwritten with the
      // edited patient ID, so the returned object carries only filled secondary identifiers.
      removeIdentifiersWithEmptyValues(iids);
      iids.getPrimaryIdentifier().setValue(this.getPatientId());
      wko.setPersonIdentifiers(iids);
      wko.setPatientBirthdate(this.getPatientBirthdate());
      wko.setPatientBirthPlace(this.getPatientBirthPlace());
      wko.setPatientSex(this.getPatientSex());
      wko.setAccessionNumber(this.getAccessionNumber());
      wko.setStudyDateAndTime(this.getStudyDate());
      wko.setSeriesDescription(this.getSeriesDescription());
      wko.setDescription(this.getStudyDescription());
      wko.setManufacturerModel(this.getManufacturerModel());
      wko.setTechnician(this.getTechnician());
      wko.setModality(this.getModality());
      wko.setExamType(this.getExamType());
      wko.setExamOrientation(this.getExamOrientation());
      // The check box exists only when initDialog created it; without it the returned object never
      // asks for anonymisation, even if setMustAnonymisePatientInfo(true) was called.
      wko.setMustAnonymisePatientInfo((checkBoxAnonymisePatientInfo == null) ? false : checkBoxAnonymisePatientInfo.isSelected());
      return wko;
   }

   private void removeIdentifiersWithEmptyValues(PersonIdentifiers iids) {
      // The empty identifiers are first collected into a separate list and only then removed, so
      // the live identifier list is never changed while it is being streamed.
      iids.getOtherPatientIds().stream().filter(patientId -> StringUtils.isEmpty(patientId.getValue())).collect(Collectors.toList())
            .forEach(emptyPatientId -> iids.getOtherPatientIds().remove(emptyPatientId));
   }

   @Override
   protected void addButtonsBeforeOKCancel(final JPanel buttonsPanel) {

      // The panel is filled with the buttons placed after OK/Cancel first, so the import and
      // worklist buttons added below follow those extra buttons in the panel.
      super.addButtonsAfterOKCancel(buttonsPanel);

      // Display the import patient button
      if (this.isAllowImport() && (ViewerManager.getReferenceBrowser() instanceof BorneGUI)) {
         final BorneGUI bg = (BorneGUI) ViewerManager.getReferenceBrowser();
         final List<Patient> selectedPatients = bg.getSelectedPatients();

         // Exactly one selected patient
         if (selectedPatients.size() == 1) {
            // Get at most one exam and only if the option is activated
            final Patient patient = selectedPatients.get(0);
            final List<String> selectedExams = bg.getSelectedExamIndexes();
            // The accession number is imported only when the option is on and exactly one exam is
            // selected; with zero or several selected exams only the patient details are copied.
            final String examIndex = this.allowImportAccessionNumber && (selectedExams.size() == 1) ? selectedExams.get(0) : null;
            final String name = patient.getName();
            final JButtonWithTooltip importButton = new JButtonWithTooltip(Language.translate("Import") + " '"
                  + StringUtilities.limitString(name, 15) + "'");
            // The tooltip shows the full name, while the button label is cut by limitString to at
            // most 15 characters of the name to keep the button short.
            importButton.setToolTipText(name + " " + util_2.getStringFromDateCalendar(patient.getBirthDate(), 1)
                  + " " + patient.getPrimaryIdentifierValue());
            buttonsPanel.add(importButton);
            importButton.addActionListener(new ActionListener() {
               @Override
               public void actionPerformed(final ActionEvent e) {
                  doImportPatient(patient, examIndex);
               }
            });
         }
      }

      // Show the button to get information from a worklist
      if (this.allowWorklists) {
         final JButton worklistButton = new JButton(Language.translate("Worklist") + " ...");
         buttonsPanel.add(worklistButton);
         worklistButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
               manageWorklist();
            }
         });
      }
   }

   private void doImportPatient(final Patient patient, final String examIndex) {
      if (patient != null) {
         this.setPatient(patient);
      }

      if (examIndex != null) {
         this.setStudyId(examIndex);
      }
   }

   /**
    * Connects to the worklist server named by the "worklistServer" property.
    */
   private boolean createWorklistConnection() {

      // The profile is looked up again from the "worklistServer" property if it was not resolved
      // in the constructor.
      if (this.worklistServerEntityProfile == null) {
         worklistServerEntityProfile = entityProfile.findProfile(thisLorratecApplication.getProperties("worklistServer"));
      }

      if (worklistServerEntityProfile == null) {
         dialog(Language.translate("Error"), Language.translate("Can't find the software profile") + "\n"
               + Language.translate("The application name is") + ": " + thisLorratecApplication.getProperties("worklistServer")
               + "\n" + Language.translate("There should be a profile."), Language.translate("OK"), LorratecDialog.ICON_ERROR);
         return false;
      }

      LOGGER.info("Try to connect " + thisLorratecApplication.getProperties("worklistServer"));

      try {
         LOGGER.info("Linking with ... " + "//" + worklistServerEntityProfile.getIp() + ":" + worklistServerEntityProfile.getPort()
               + "/FilterDispatcher");

         // try to link (using the RMI registry engine, then expect FilterDispatcher as TMAA gateway)
         link = (FilterInterface) Naming.lookup("//" + worklistServerEntityProfile.getIp() + ":" + worklistServerEntityProfile.getPort()
               + "/FilterDispatcher");
         return true;
      } catch (final Throwable e) {
         LOGGER.error("Problem while creating worklist conneciton", e);
         return false;
      }
   }

   /**
    * Manage worklists
    */
   private void manageWorklist() {

      // A connection is attempted only once a profile exists and no link was made yet; with only a
      // DICOM preset configured, no RMI connection is tried.
      if ((link == null) && (worklistServerEntityProfile != null)) {

         // try to connect the worklist server
         if (!this.createWorklistConnection()) {
            dialog(Language.translate("Error"), Language.translate("Impossible to connect to the worklist server"), Language
                  .translate("OK"), LorratecDialog.ICON_ERROR);
            return;
         }
      }

      // The default list contains spaces after some commas; each token is lowercased and trimmed
      // so those entries still match the field names below.
      String worklistFieldsToCheck = thisLorratecApplication.getProperties("worklistFieldsToCheck",
            "study.patient.id,study.patient.name,study.patient.birthdate, study.modality,study.studyDate.date,study.examIndex, study.description");

      StringTokenizer fields = new StringTokenizer(worklistFieldsToCheck, ",");
      MedicalFile medicalFile = new MedicalFile();

      String patientId = getPatientId();
      String patientName = getPatientName();

      // A trailing wildcard is appended to a non empty name, e.g. "DOE" becomes "DOE*", so the
      // worklist query matches names starting with it.
      if ((patientName != null) && !patientName.isEmpty() && !patientName.endsWith("*")) {
         patientName = patientName + "*"; // partial name search by default
      }

      String myAeTitle = thisLorratecApplication.getProperties("queryWorklistAETitle");

      while (fields.hasMoreTokens()) {
         String field = fields.nextToken().toLowerCase().trim();

         if ("study.patient.id".equals(field)) {
            if (MedicalFile.isLegalPatientId(patientId)) {
               medicalFile.setLocalPatientIdValue(patientId);// FIXME should set all identifiers
            }
         } else if ("study.patient.name".equals(field)) {
            if (MedicalFile.isLegalPatientName(patientName)) {
               medicalFile.setPatientName(patientName);
            }
         } else if ("study.patient.birthdate".equals(field)) {
            String birthDate = getPatientBirthdate();
            if (MedicalFile.isLegalPatientBirthDate(birthDate)) {
               medicalFile.setPatientBirthDate(birthDate);
            }
         } else if ("study.modality".equals(field)) {
            String modality = getModality();
            if (MedicalFile.isLegalModality(modality)) {
               medicalFile.setModality(modality);
            }

            // Without a query AE title a modality is always forced when the field is checked: the
            // configured worklist modality if legal, otherwise "OT".
            if (myAeTitle == null) {
               // if the query is dicom local (e.g. not simple filter) then consider modalities filled
               if ((medicalFile.getModality() == null) || medicalFile.getModality().isEmpty()) {
                  // workList query with no modality set.
                  // OT is default
                  if ((worklistModality != null) && MedicalFile.isLegalModality(worklistModality)) {
                     medicalFile.setModality(worklistModality);
                  } else {
                     medicalFile.setModality("OT");
                  }
               }
            }
         } else if ("study.studydate.date".equals(field)) {
            // A legal study date set through setWorklistStudyDate takes precedence over the date
            // typed in the dialog.
            if ((worklistStudyDate != null) && MedicalFile.isLegalStudyDate(worklistStudyDate)) {
               medicalFile.setStudyDate(worklistStudyDate);
            } else {
               String studyDate = getStudyDate();
               if (MedicalFile.isLegalStudyDate(studyDate)) {
                  medicalFile.setStudyDate(studyDate);
               }
            }
         } else if ("study.examindex".equals(field)) {
            String accessionNumber = getAccessionNumber();
            if (MedicalFile.isLegalAccessionNumber(accessionNumber)) {
               medicalFile.setAccessionNumber(accessionNumber);
            }

         } else if ("study.description".equals(field)) {
            String studyDescription = getStudyDescription();
            if (MedicalFile.isLegalStudyDescription(studyDescription)) {
               medicalFile.setDescription(studyDescription);
            }
         }
      }
      FilterInstance fi = new FilterInstance();
      fi.associateNewStudy(medicalFile);
      fi.setFilter(new lorratec.entity.tmaa.Filter());
      fi.setSpecific(patientName + " - " + patientId + " - " + medicalFile.getDicomSeriesDate());
      FilterInstanceTmaacObject fito = new FilterInstanceTmaacObject("", fi, "");
      List<FilterInstanceTmaacObject> inits = new ArrayList<>();
      inits.add(fito);
      // The RMI link is preferred; the DICOM preset is used only when no link exists, and with
      // neither nothing is shown.
      if (link != null) {
         // show the qr dialog with tmaa connection
         NetworkEndpoint ne = new NetworkEndpoint(link);
         Map<NetworkEndpoint, List<FilterInstanceTmaacObject>> neAndMappings = new HashMap<>();
         neAndMappings.put(ne, inits);
         new QueryWorklist(this, owner, neAndMappings, myAeTitle, false).setVisible(true);
      } else if (worklistDicomServer != null) {
         // shows the qr dialog with dicom connection
         new QueryWorklist(this, owner, worklistDicomServer, inits, myAeTitle, false).setVisible(true);
      }
   }

   // **************************************************
   // *** functions required to be a filter interface ***
   // **************************************************
   /** update filter instances (allow to overwrite some values and engage a reset timer) */
   @Override
   public void updateFilterInstances(final List<FilterInstanceTmaacObject> filterInstancesToUpdate) {
   };

   /** associate a worklist object with a filter instance (allow to overwrite some values and engage a reset timer) */
   @Override
   public void associateWkAndFilter(final WkObject wko, final List<FilterInstanceTmaacObject> filterInstancesToUpdate,
         final String message) {

      // obtain informations from a DICOM worklist
      this.setPatientName(wko.getPatientName());
      this.setPatientId(wko.getPatientId());
      this.setPatientBirthdate(wko.getPatientBirthdate());
      this.setPatientBirthPlace(wko.getPatientBirthPlace());
      this.setPatientSex(wko.getPatientSex());
      this.setStudyId(wko.getAccessionNumber());
      this.setStudyDescription(wko.getDescription());
      this.setStudydate(wko.getStudyDateAndTime());
      this.setSeriesDescription(wko.getSeriesDescription());
      this.setModality(wko.getModality());
      this.setExamType(wko.getExamType());
      this.setExamOrientation(wko.getExamOrientation());
      // Unlike the serialized variant below, this one also copies the person identifiers from the
      // worklist object.
      this.setPersonIdentifiers(wko.getPersonIdentifiers());

      // Values are changed after display, so the dialog is repainted and laid out again to show
      // them.
      this.repaint();
      this.validate();
   }

   /** associate a worklist object with a filter instance (allow to overwrite some values and engage a reset timer) */
   @Override
   public void associateWkSerializeAndFilter(final WkObjectSerialize wko, final List<FilterInstanceTmaacObject> filterInstancesToUpdate,
         final String message) {

      // obtain informations from a DICOM worklist
      this.setPatientName(wko.getPatientName());
      this.setPatientId(wko.getPatientId());
      this.setPatientBirthdate(wko.getPatientBirthdate());
      this.setPatientBirthPlace(wko.getPatientBirthPlace());
      this.setPatientSex(wko.getPatientSex());
      this.setStudyId(wko.getAccessionNumber());
      this.setStudyDescription(wko.getDescription());
      this.setStudydate(wko.getStudyDateAndTime());
      this.setSeriesDescription(wko.getSeriesDescription());
      this.setModality(wko.getModality());
      this.setExamType(wko.getExamType());
      this.setExamOrientation(wko.getExamOrientation());

      this.repaint();
      this.validate();
   };

   /** associate a list of worklist objects with a filter instances (allow to overwrite some values and engage a reset timer) */
   @Override
   public void associateWkAndFilter(final List<WkObject> worklistObjectList,
         final List<FilterInstanceTmaacObject> filterInstancesToUpdate, final String message) {

   };

   @Override
   public WkObject getWkFromFilter(final FilterInstance[] filterInstances) {
      return this.getWorkListObject();
   };

   // ************************************************
   // ************************************************

   /**
    * Gets the frame to use as the owner for function calls depending on a frame.
    * 
    * @return a frame with the owner bounds if they are known, the owner otherwise
    */
   protected Frame getReferenceFrame() {
      Frame refFrame = null;
      // When the owner bounds are known a new invisible frame with those bounds is used, so
      // message dialogs are placed over the owner's area.
      if (ownerBounds != null) {
         refFrame = new Frame();
         refFrame.setBounds(this.ownerBounds);
         return refFrame;
      } else {
         return owner;
      }
   }

   /**
    * helper function for worklist
    */
   public void setWorklistModality(final String worklistModality) {
      this.worklistModality = worklistModality;
   }

   /**
    * helper function for worklist
    */
   public void setWorklistStudyDate(final String studyDate) {
      this.worklistStudyDate = studyDate;
   }

   /**
    * helper function for the accession number import
    */
   public void setAllowImportingAccessionNumber(final boolean value) {
      this.allowImportAccessionNumber = value;
   }

   @Override
   protected void initDialog() {
      super.initDialog();

      JPanel anonymisePanel = new JPanel(new FlowLayout());

      // The check box is created only if setMustShowAnonymisePatientInfoCheckBox(true) was called
      // before the dialog is initialised; the empty panel is still added so the layout stays the
      // same.
      if (mustShowAnonymisePatientInfoCheckBox) {
         checkBoxAnonymisePatientInfo = new JCheckBox(Language.translate("Remove all other patient informations"),
               mustAnonymisePatientInfo);
         checkBoxAnonymisePatientInfo.setToolTipText(Language
               .translate("Other patient identifiers, Patient's address, insurance, military status, telephone number, ethnic group etc."));
         anonymisePanel.add(checkBoxAnonymisePatientInfo);
         checkBoxAnonymisePatientInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
      }
      getMainPanel().add(anonymisePanel, BorderLayout.SOUTH);
   }

   @Override
   protected void dialog(String title, String text, String button, int icon) {
      LorratecDialog dialog = new LorratecDialog(title, text, getReferenceFrame(), true);
      dialog.setButton(button);
      dialog.setIcon(icon);
      dialog.setVisible(true);
   }

   protected void setPropertyType(final int propertyId, final DisplayableProperty property) {
      this.allProperties[propertyId] = property;

      // Update the displayed properties
      this.setDisplayedProperties(this.displayedPropertiesIds);
   }

   /**
    * Allow to fill or not the editing field, by default yes
    * 
    * @param allow
    *           yes or no
    */
   public void setAllowEditingBirthplace(final boolean allow) {
      this.allowEditingBirthplace = allow;
   }

   protected List<String> getSeriesDescriptions() {
      return thisLorratecApplication.<String>getListProperty("seriesDescriptionValues", ";");
   }

   protected List<String> getExamTypes() {
      return thisLorratecApplication.<String>getListProperty("examTypeValues", ";");
   }

   /**
    * Only patient and series fields plus modality are copied; study ID, study date and identifiers
    * keep their current values.
    */
   public void fillFromWkObject(final WkObject wkObject) {
      this.setPatientName(wkObject.getPatientName());
      this.setPatientId(wkObject.getPatientId());
      this.setPatientBirthdate(wkObject.getPatientBirthdateCalendar());
      this.setPatientSex(wkObject.getPatientSex());
      this.setPatientBirthPlace(wkObject.getPatientBirthPlace());
      this.setStudyDescription(wkObject.getDescription());
      this.setSeriesDescription(wkObject.getSeriesDescription());
      this.setModality(wkObject.getModality());
   }

}
