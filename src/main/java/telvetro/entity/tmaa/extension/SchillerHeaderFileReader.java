/*
 * Collects patient and recording fields from a colon-separated header file. As a ConfigurationFile
 * listener it receives each property through onPropertyDefinition, and fillMedicalFile later
 * copies the values that pass MedicalFile's legality checks into a MedicalFile. Fields never seen
 * keep their empty or null defaults, so fillMedicalFile should run only after the properties have
 * been delivered.
 */
package telvetro.entity.tmaa.extension;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

import lorratec.generic.ConfigurationFile;
import lorratec.om.MedicalFile;
import lorratec.util.ConfigurationFileCommon;
import lorratec.util.DateUtilities;

/**
 * Read a Schiller ECG header configuration file and translate this header to MedicalFile
 * information.
 * 
 */
final class SchillerHeaderFileReader extends ConfigurationFile
    implements ConfigurationFileCommon.IConfigurationFileListener {
  // handled header keys:
  // "0010": patient id
  // "0011": patient last name
  // "0012": patient first name
  // "0013": patient birth date
  // "0041": recording date
  // "0042": recording time
  // "0099": accession number
  // "1000": recording description

  private String patientFirstName = "";
  private String patientLastName = "";
  private Calendar patientBirthDate = null;
  private String patientId = null;
  private String accessionNumber = null;
  private String recordingDate = "";
  private String recordingTime = "";
  private String description = "";

  SchillerHeaderFileReader(File fileToRead) throws FileNotFoundException {
    // ":" separates each key from its value in the header lines.
    super(fileToRead, ":");
  }

  @Override
  public boolean onPropertyDefinition(ConfigurationFileCommon.IConfigurationFileListener.Property property) {
    // Unknown keys are ignored, and a repeated key overwrites the earlier value, except "1000",
    // which accumulates.
    String value = property.getValue();
    switch (property.getName()) {
    case "0010":
      patientId = value;
      break;
    case "0011":
      patientLastName = value;
      break;
    case "0012":
      patientFirstName = value;
      break;
    case "0013":
      // An invalid birth date is dropped, leaving patientBirthDate null so the legality check in
      // fillMedicalFile decides what happens.
      if (DateUtilities.isValidDate(value)) {
        patientBirthDate = DateUtilities.dateStringToCalendar(value);
      }
      break;
    case "0041":
      recordingDate = value;
      break;
    case "0042":
      recordingTime = value;
      break;
    case "0099":
      accessionNumber = value;
      break;
    case "1000":
      // Descriptions are joined in file order: lines "A" then "B" give "A - B".
      if (description.equals("")) {
        description += value;
      } else {
        description += " - " + value;
      }
      break;
    }
    // Returns true for every property, whatever its key.
    return true;
  }

  /**
   * Fill valid header information into a MedicalFile
   * 
   * @param medicalFile
   *          The medical file to fill.
   */
  void fillMedicalFile(MedicalFile medicalFile) {
    // The name is written as last^first; if neither name was read, the candidate is just "^" and
    // the legality check decides whether it is set.
    final String patientName = patientLastName + "^" + patientFirstName;
    if (MedicalFile.isLegalPatientName(patientName)) {
      medicalFile.setPatientName(patientName);
    }
    if (MedicalFile.isLegalPatientId(patientId)) {
      medicalFile.setLocalPatientIdValue(patientId);
    }
    if (MedicalFile.isLegalPatientBirthDateAndTime(patientBirthDate)) {
      medicalFile.setPatientBirthDateAndTime(patientBirthDate);
    }
    if (MedicalFile.isLegalAccessionNumber(accessionNumber)) {
      medicalFile.setAccessionNumber(accessionNumber);
    }
    // set recording date (date and time)
    if (!recordingDate.isEmpty() && !recordingTime.isEmpty()) {
      final String standardDate = recordingDate.substring(0, 4) + "-"
          + recordingDate.substring(4, 6) + "-" + recordingDate.substring(6);
      final String standardTime = recordingTime.substring(0, 2) + ":"
          + recordingTime.substring(2, 4) + ":" + recordingTime.substring(4);
      Calendar recordingDateAndTime = DateUtilities.dateStringToCalendar(standardDate + " "
          + standardTime);
      if (MedicalFile.isLegalAcquisitionDateAndTime(recordingDateAndTime)) {
        // The recording instant serves as both study and series date.
        medicalFile.setStudyDateAndTime(recordingDateAndTime);
        medicalFile.setSeriesDateAndTime(recordingDateAndTime);
      }
    }

    // These three are set unconditionally, so an empty description overwrites whatever the
    // MedicalFile held.
    medicalFile.setDescription(description);
    medicalFile.setModality("ECG");
    medicalFile.setManufacturer("Schiller");
  }
}
