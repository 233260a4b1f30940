package lorratec.om;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.enums.IdType;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.Person;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.entity.tmaa.DicomFilesStatus;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.DateUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;
import lorratec.util.properties.PropertiesObjects;
import lorratec.worklist.WorklistProvider;

/**
 * The medical file object to be included in the database
 */
public class MedicalFile implements Serializable, IProperties {

	 private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final long serialVersionUID = 6526138008606989824L;

    /**
     * Variables available when this object is quried by a method that
     * defines templates (for file naming, description generation ...)
     */
    public static final String DROP_VAR = "DROP";
    public static final String DESCRIPTION_VAR = "DESCRIPTION";
    public static final String SERIE_DESCRIPTION_VAR = "SERIE_DESCRIPTION";
    public static final String PATIENT_FIRST_NAME_VAR = "FIRST_NAME";
    public static final String PATIENT_LAST_NAME_VAR = "LAST_NAME";
    public static final String PATIENT_BIRTH_DATE_VAR = "BIRTH_DATE";
    public static final String PATIENT_BIRTH_PLACE_VAR = "PATIENT_BIRTH_PLACE";
    public static final String ACCESSION_NR_VAR = "ACCESSION_NR";
    public static final String MODALITY_VAR = "MODALITY";
    public static final String PATIENT_SEX_VAR = "SEX";
    public static final String PATIENT_VIP_STATUS = "VIP";
    public static final String PATIENT_ID_VAR = "PATIENT_ID";
    public static final String OTHER_PATIENT_ID_VAR = "OTHER_PATIENT_ID";
    public static final String PATIENT_NAME_VAR = "NAME";
    public static final String STUDY_DATE_VAR = "STUDY_DATE";
    public static final String STUDY_UID_VAR = "STUDY_UID";
    public static final String SERIE_UID_VAR = "SERIE_UID";
    public static final String STUDY_TYPE_VAR = "STUDY_TYPE";
    public static final String PERF_PHYS = "PERF_PHYS";
    public static final String ORD_PHYS = "ORD_PHYS";
    public static final String ROOM = "ROOM";

    /**
     * Patient name
     */
    private String patientName = "";
    /**
     * Gets the patient name
     *
     * @return the patient name
     * @precondition <tt>true</tt>
     */
    public final String getPatientName() {
        return patientName;
    }

    /**
     * Verifies if a patient name is legal or not
     *
     * @param patientNameToTest the patient name to test
     * @return <tt>true</tt> if the patient name is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalPatientName(String patientNameToTest) {
        return (isLegalString(patientNameToTest));
    }

    /**
     * Sets the patient name
     *
     * @param newPatientName the new patient name
     * @precondition isLegalPatientName(newPatientName) == true
     * @postcondition getPatientName() = newPatientName
     */
    public final void setPatientName(String newPatientName) {
        if (!isLegalPatientName(newPatientName))
            throw new IllegalArgumentException("Illegal patient name: " + newPatientName);
        else {
            // Accents are stripped after the legality check, so getPatientName can differ from the
            // value passed in.
            patientName = WorklistProvider.supressAccent(newPatientName);
        }
    }

    /**
     * The patient identifiers
     */
    private PersonIdentifiers personIdentifiers = new PersonIdentifiers();
    private String patientBirthPlace ="";
    private boolean patientVipStatus;

    /**
     * Gets the patient ID
     *
     * @return the patient ID
     * @precondition <tt>true</tt>
     */
    public final String getPatientId() {
        return personIdentifiers.getPrimaryValue();
    }

    public final PersonIdentifiers getPersonIdentifiers() {
        return personIdentifiers;
    }

    /**
     * Verifies if a patient ID is legal or not
     *
     * @param patientIdToTest the patient ID to test
     * @return <tt>true</tt> if the patient ID is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalPatientId(String patientIdToTest) {
        return (isLegalString(patientIdToTest));
    }

    /**
     * Stores the given instance without copying it. Passing null would make getPatientId and
     * hashCode throw NullPointerException.
     */
    public final void setPersonIdentifiers(PersonIdentifiers personIdentifiers) {
        this.personIdentifiers = personIdentifiers;
    }

    /**
     * Sets the local patient ID
     *
     * @param newPatientId the new patient ID
     * @precondition isLegalPatientId(newPatientId) == true
     * @postcondition getPatientId() = newPatientId
     */
    public final void setLocalPatientIdValue(String newPatientId) {
        if (!isLegalPatientId(newPatientId))
            throw new IllegalArgumentException("Illegal patient ID: " + newPatientId);
        else {
           // Updates the existing primary identifier in place, keeping its issuer. A new
           // identifier with the local issuer is created only when none exists yet.
           if(personIdentifiers.getPrimaryIdentifier() != null) {
                personIdentifiers.getPrimaryIdentifier().setValue(newPatientId);
           } else {
               personIdentifiers.setPrimaryIdentifier(new PersonIdentifier(IdType.PRIMARY, newPatientId, IssuerManager.getInstance().getLocal()));
           }
        }
    }

    /**
     * The patient birth date
     */
    private Calendar patientBirthDateAndTime;

    /**
     * Gets the patient birth date and time
     *
     * @return the patient birth date and time, <tt>null</tt> if not set
     * @precondition <tt>true</tt>
     */
    public final Calendar getPatientBirthDateAndTime() {
        return patientBirthDateAndTime;
    }

    public final String getDicomPatientBirthDate() {
        return DateUtilities.calendarToDicomDateFormat(patientBirthDateAndTime);
    }

    public final String getStandardPatientBirthDateAndTime() {
        return DateUtilities.calendarToStandardDateAndTimeFormat(patientBirthDateAndTime);
    }

    /**
     * Verifies if a patient birth date is legal or not
     *
     * @param birthDateToTest the patient birth date to test
     * @return <tt>true</tt> if the patient birth date is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalPatientBirthDate(String birthDateToTest) {
        return isLegalDate(birthDateToTest);
    }
    
    /**
     * Verifies if a patient birth place is legal or not
     *
     * @param birthPlace the patient birth place to test
     * @return <tt>true</tt> if the patient birth place is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalPatientBirthPlace(String birthPlace) {
        return isLegalString(birthPlace);
    }

    /**
     * Sets the patient birth date
     *
     * @param newBirthDate the new birth date (ex."20001232")
     * @postcondition getDicomPatientBirthDate() = newBirthDate
     */
    public final void setPatientBirthDate(String newBirthDate) {
        // String dates are validated with DateUtilities.isValidDate before being converted to a
        // Calendar.
        if (!isLegalDate(newBirthDate)) throw new IllegalArgumentException("Illegal birth date: " + newBirthDate);
        else
            patientBirthDateAndTime = DateUtilities.dateStringToCalendar(newBirthDate);
    }

    /**
     * Verifies if a patient birth date is legal or not
     *
     * @param birthDateToTest the patient birth date to test
     * @return <tt>true</tt> if the patient birth date is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalPatientBirthDateAndTime(Calendar birthDateToTest) {
        return isLegalDateAndTime(birthDateToTest);
    }

    /**
     * Sets the patient birth date
     *
     * @param newPatientBirthDate the new patient birth date
     * @postcondition getPatientBirthDateAndTime() = newPatientBirthDate
     */
    public final void setPatientBirthDateAndTime(Calendar newPatientBirthDate) {
        if (!isLegalPatientBirthDateAndTime(newPatientBirthDate))
            throw new IllegalArgumentException("Illegal patient birth date and time: " + newPatientBirthDate);
        else
            patientBirthDateAndTime = (Calendar) newPatientBirthDate.clone();
    }

    public final String getPatientBirthPlace() {
        return patientBirthPlace;
    }

    public void setPatientBirthPlace(String birthPlace) {
        patientBirthPlace = birthPlace;
    }

    /**
     * The modality
     */
    private String modality = "";
    /**
     * The study instance UID
     */
    private String studyIUID = "";
    /**
     * The series instance UID
     */
    private String seriesIUID = "";

    /**
     * The manufacturer
     */
    private String manufacturer = "";

    /**
     * The accession number
     */
    private String accessionNumber = "";
    /**
     * The referring physician
     */
    private String referringPhysician = "";
    /**
     * The description of the study
     */
    private String description = "";

    /**
     * The description of the series
     */
    private String seriesDescription = "";
    /**
     * The series date and time where the acquisition dateAndTime information was acquired
     */
    private Calendar acquisitionDateAndTime;

    private Calendar seriesDateAndTime;
    /**
     * The date and time where the study was associated with this medical file
     */
    private Calendar studyDateAndTime;

    /**
     * The number of associated filters
     */
    private int numberOfAssociatedFilters;
    /**
     * The multiframe
     */
    private boolean multiFrame;

    /**
     * The associated files
     */
    private final java.util.Vector<File> associatedFiles = new java.util.Vector<File>();

    private String studyType = "";

    private String ordPhys = "";
    private String perfPhys = "";
    
    private String manufacturerModelName = "";

    private String technician = "";
    
    private int seriesNumber;

	private Person.PersonSex patientSex;
	
	private String room = "";
	
	/**
	 * Starts empty and is only appended to, through addOptionalRecipients.
	 */
	private List<String> optionalRecipients = new ArrayList<String>();

    
    /**
     * Possible data associated with a medical file for documentation and filenames
     */
    public static final String[] ALL_VARIABLES =
            {
                    DROP_VAR,
                    DESCRIPTION_VAR,
                    SERIE_DESCRIPTION_VAR,
                    PATIENT_FIRST_NAME_VAR,
                    PATIENT_LAST_NAME_VAR,
                    PATIENT_BIRTH_DATE_VAR,
                    PATIENT_BIRTH_PLACE_VAR,
                    ACCESSION_NR_VAR,
                    MODALITY_VAR,
                    PATIENT_SEX_VAR,
                    PATIENT_VIP_STATUS,
                    PATIENT_ID_VAR,
                    OTHER_PATIENT_ID_VAR,
                    PATIENT_NAME_VAR,
                    STUDY_DATE_VAR,
                    STUDY_UID_VAR,
                    SERIE_UID_VAR,
                    STUDY_TYPE_VAR,
                    PERF_PHYS,
                    ORD_PHYS,
                    ROOM
            };

    /**
     * Exception raised when a medical file has an invalid format
     */
    public static class FormatException extends Exception {
        /**
         * Exception thrown when a medical file has an invalid format.
         */
        private static final long serialVersionUID = 1L;

        public FormatException() {
        }

        public FormatException(String message, Throwable cause) {
            super(message, cause);
        }

        public FormatException(String message) {
            super(message);
        }

        public FormatException(Throwable cause) {
            super(cause);
        }
    }


    /**
     * Gets the modality
     *
     * @return the modality
     * @precondition <tt>true</tt>
     */
    public final String getModality() {
        return modality;
    }

    public final String getStudyIUID() {
        return studyIUID;
    }

    public final String getStudyType() {
        return studyType;
    }

    public String getOrdPhys() {
        return ordPhys;
    }

    public void setOrdPhys(String ordPhys) {
        this.ordPhys = ordPhys;
    }

    public String getPerfPhys() {
        return perfPhys;
    }

    public void setPerfPhys(String perfPhys) {
        this.perfPhys = perfPhys;
    }

    public final String getSeriesIUID() {
        return seriesIUID;
    }

    /**
     * Verifies if a modality is legal or not
     *
     * @param modalityToTest the modality to test
     * @return <tt>true</tt> if the modality is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalModality(String modalityToTest) {
        return isLegalString(modalityToTest);
    }

    /**
     * Sets the modality
     *
     * @param newModality the new modality
     * @precondition isLegalModality(newModality) == true
     * @postcondition getModality() = newModality
     */
    public final void setModality(String newModality) {
        if (!isLegalModality(newModality))
            throw new IllegalArgumentException("Illegal modality: " + newModality);
        else
            modality = newModality;
    }

    public final void setStudyIUID(String newStudyIUID) {
        studyIUID = newStudyIUID;

    }

    public final void setStudyType(String newStudyType) {
        studyType =  newStudyType;
    }

    public final void setSeriesIUID(String newSeriesIUID) {
        seriesIUID = newSeriesIUID;
    }

    /**
     * Gets the manufacturer
     *
     * @return the manufacturer
     * @precondition <tt>true</tt>
     */
    public final String getManufacturer() {
        return manufacturer;
    }

    /**
     * Verifies if a manufacturer is legal or not
     *
     * @param manufacturerToTest the manufacturer to test
     * @return <tt>true</tt> if the manufacturer is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalManufacturer(String manufacturerToTest) {
        return (isLegalString(manufacturerToTest));
    }

    /**
     * Sets the manufacturer
     *
     * @param newManufacturer the new manufacturer
     * @precondition isLegalManufacturer(newManufacturer) == true
     * @postcondition getManufacturer() = newManufacturer
     */
    public final void setManufacturer(String newManufacturer) {
        if (!isLegalManufacturer(newManufacturer))
            throw new IllegalArgumentException("Illegal manufacturer: " + newManufacturer);
        else
            manufacturer = newManufacturer;
    }


    /**
     * Gets the acquisition dateAndTime
     *
     * @return the acquisition dateAndTime, <tt>null</tt> if not set
     * @precondition <tt>true</tt>
     */
    public final Calendar getAcquisitionDateAndTime() {
        return acquisitionDateAndTime;
    }

    public final String getDicomAcquisitionDate() {
        return DateUtilities.calendarToDicomDateFormat(acquisitionDateAndTime);
    }

    public final String getStandardAcquisitionDateAndTime() {
        return DateUtilities.calendarToStandardDateAndTimeFormat(acquisitionDateAndTime);
    }

    /**
     * Verifies if a creation date is legal or not
     *
     * @param acquisitionDateToTest the creation date to test
     * @return <tt>true</tt> if the creation date is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    private boolean isLegalAcquisitionDate(String acquisitionDateToTest) {
        return isLegalDate(acquisitionDateToTest);
    }

    /**
     * Sets the acquisition date
     *
     * @param newAcquisitionDate the new acquisition date (ex."20001232")
     * @postcondition getDicomAcquisitionDate() = newAcquisitionDate
     */
    public final void setAcquisitionDate(String newAcquisitionDate) {
        if (!isLegalAcquisitionDate(newAcquisitionDate))
            throw new IllegalArgumentException("Illegal creation date: " + newAcquisitionDate);
        else
            acquisitionDateAndTime = DateUtilities.dateStringToCalendar(newAcquisitionDate);
    }

    /**
     * Verifies if a creation date is legal or not
     *
     * @param creationDateToTest the creation date to test
     * @return <tt>true</tt> if the creation date is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalAcquisitionDateAndTime(Calendar creationDateToTest) {
        return isLegalDateAndTime(creationDateToTest);
    }

    /**
     * Sets the acquisition date
     *
     * @param newAcquisitionDate the new acquisition date
     * @postcondition getAcquisitionDateAndTime() = newAcquisitionDate
     */
    public final void setAcquisitionDateAndTime(Calendar newAcquisitionDate) {
        if (!isLegalAcquisitionDateAndTime(newAcquisitionDate))
            throw new IllegalArgumentException("Illegal creation date: " + newAcquisitionDate);
        else
            acquisitionDateAndTime = (Calendar) newAcquisitionDate.clone();
    }

    /**
     * Gets the series dateAndTime
     *
     * @return the series dateAndTime, <tt>null</tt> if not set
     * @precondition <tt>true</tt>
     */
    public final Calendar getSeriesDateAndTime() {
        return seriesDateAndTime;
    }

    public final String getDicomSeriesDate() {
        return DateUtilities.calendarToDicomDateFormat(seriesDateAndTime);
    }

    public final String getStandardSeriesDateAndTime() {
        return DateUtilities.calendarToStandardDateAndTimeFormat(seriesDateAndTime);
    }

    /**
     * Verifies if a series date is legal or not
     *
     * @param seriesDateToTest the series date to test
     * @return <tt>true</tt> if the series date is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalSeriesDateAndTime(Calendar seriesDateToTest) {
        return isLegalDateAndTime(seriesDateToTest);
    }

    /**
     * Sets the series date
     *
     * @param newSeriesDateAndTime the new series date
     * @postcondition getSeriesDateAndTime() = newSeriesDateAndTime
     */
    public final void setSeriesDateAndTime(Calendar newSeriesDateAndTime) {
        // Unlike the birth and acquisition setters, null is accepted here and clears the value.
        if ((newSeriesDateAndTime != null) && !isLegalDateAndTime(newSeriesDateAndTime))
            throw new IllegalArgumentException("Illegal date and time: " + newSeriesDateAndTime);
        seriesDateAndTime = newSeriesDateAndTime == null ? null : (Calendar) newSeriesDateAndTime.clone();
    }

    /**
     * Gets the study dateAndTime
     *
     * @return the study dateAndTime, <tt>null</tt> if not set
     * @precondition <tt>true</tt>
     */
    public final Calendar getStudyDateAndTime() {
        return studyDateAndTime;
    }

    public final String getDicomStudyDate() {
        return DateUtilities.calendarToDicomDateFormat(getStudyDateAndTime());
    }

    public final String getStandardStudyDateAndTime() {
        return DateUtilities.calendarToStandardDateAndTimeFormat(getStudyDateAndTime());
    }

    public static boolean isLegalStudyDate(String studyDateToTest) {
        return isLegalDate(studyDateToTest);
    }

    public void setStudyDate(String newStudyDate) {
        if (!isLegalStudyDate(newStudyDate))
            throw new IllegalArgumentException("Illegal date and time: " + newStudyDate);
        else
            this.studyDateAndTime = DateUtilities.dateStringToCalendar(newStudyDate);
    }

    /**
     * Verifies if a study description is legal or not
     *
     * @param studyDescriptionToTest the study description to test
     * @return <tt>true</tt> if the study description is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalStudyDescription(String studyDescriptionToTest) {
        return (isLegalString(studyDescriptionToTest));
    }

    /**
     * Verifies if a study dateAndTime is legal or not
     *
     * @param dateAndTimeToTest the date to test
     * @return <tt>true</tt> if the date is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalStudyDateAndTime(Calendar dateAndTimeToTest) {
        return isLegalDateAndTime(dateAndTimeToTest);
    }

    /**
     * Sets the study dateAndTime
     *
     * @param newStudyDate the new study dateAndTime
     * @postcondition getStudyDateAndTime() = newStudyDate
     */
    public void setStudyDateAndTime(Calendar newStudyDate) {
        // Null clears the study date. Any non-null Calendar is accepted.
        if (newStudyDate != null && !isLegalStudyDateAndTime(newStudyDate))
            throw new IllegalArgumentException("Illegal study date: " + newStudyDate);
        this.studyDateAndTime = newStudyDate == null ? null : (Calendar) newStudyDate.clone();
    }

    /**
     * Gets the accession number
     *
     * @return the accession number
     * @precondition <tt>true</tt>
     */
    public final String getAccessionNumber() {
        return accessionNumber;
    }

    /**
     * Verifies if an accession number is legal or not
     *
     * @param accessionNumberToTest the accession number to test
     * @return <tt>true</tt> if the accession number is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalAccessionNumber(String accessionNumberToTest) {
        return (isLegalString(accessionNumberToTest));
    }

    /**
     * Sets the accession number
     *
     * @param newAccessionNumber the new accession number
     * @postcondition getAccessionNumber() = newAccessionNumber
     */
    public final void setAccessionNumber(String newAccessionNumber) {
        accessionNumber = newAccessionNumber;
    }

    /**
     * Gets the referring physician
     *
     * @return the referring physician
     * @precondition <tt>true</tt>
     */
    public final String getReferringPhysician() {
        return referringPhysician;
    }

    /**
     * Verifies if a referring physician is legal or not
     *
     * @param referringPhysicianToTest the referring physician to test
     * @return <tt>true</tt> if the referring physician is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalReferringPhysician(String referringPhysicianToTest) {
        return (isLegalString(referringPhysicianToTest));
    }

    /**
     * Sets the referring physician
     *
     * @param newReferringPhysician the new referring physician
     * @postcondition getReferringPhysician() = newReferringPhysician
     */
    public final void setReferringPhysician(String newReferringPhysician) {
        referringPhysician = newReferringPhysician;
    }


    /**
     * Gets the multiframe status
     *
     * @return the multiframe status
     * @precondition <tt>true</tt>
     */
    public final boolean isMultiFrame() {
        return multiFrame;
    }

    /**
     * Sets the "Multiframe" characteristic of the study
     *
     * @param multiframe true or false
     * @precondition <tt>true</tt>
     */
    public final void setMultiFrame(boolean multiframe) {
        multiFrame = multiframe;
    }

    /**
     * Gets the description
     *
     * @return the description
     * @precondition <tt>true</tt>
     */
    public final String getDescription() {
        return description;
    }

    /**
     * Sets the description; a <tt>null</tt> value is ignored
     *
     * @param newDescription the new description
     */
    public final void setDescription(String newDescription) {
        // Null is ignored, which keeps the previous description instead of clearing it.
        if (newDescription != null) description = newDescription;
    }

    /**
     * Gets the description of the series
     *
     * @return the series description
     * @precondition <tt>true</tt>
     */
    public final String getSeriesDescription() {
        return seriesDescription;
    }

    /**
     * Sets the description of the series
     *
     * @param newSeriesDescription the new description
     * @postcondition getSeriesDescription() = newSeriesDescription
     */
    public final void setSeriesDescription(String newSeriesDescription) {
        seriesDescription = newSeriesDescription;
    }

    /**
     * Verifies if a file is legal or not
     *
     * @param fileToTest the file to test
     * @return <tt>true</tt> if the file is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalFile(File fileToTest) {
        // A missing or null file is still accepted when the current instance is TMR or bigger, so
        // associated files need not exist on disk there.
        return (((fileToTest != null) && (fileToTest.exists())) || (thisLorratecApplication.isCurrentInstanceTMRorBigger()));
    }

    /**
     * Associates a file with this study
     *
     * @param fileToAssociate the file to associate
     */
    public final void associateFile(File fileToAssociate) {
        // Duplicates are not rejected, so the same file can be associated twice.
        if (!isLegalFile(fileToAssociate)) {
            throw new IllegalArgumentException("Illegal file: " + fileToAssociate);
        } else {
            associatedFiles.addElement(fileToAssociate);
        }
    }

    public final void renameAssociatedFile(File newFile, File oldFile) {
           // Removes only the first entry equal to oldFile. newFile is appended at the end, so the
           // file's index changes, and newFile is added even if oldFile was not present. Unlike
           // associateFile, no legality check is done.
           associatedFiles.removeElement(oldFile);
           associatedFiles.addElement(newFile);
    }

    /**
     * Gets the number of files associated with this study
     *
     * @return the number of files associated with this study
     * @precondition <tt>true</tt>
     */
    public final int getNumberOfAssociatedFiles() {
        return (associatedFiles.size());
    }

    /**
     * Gets the associated file at the specified position (from 0 to numberOfAssociatedFiles - 1)
     *
     * @param index file position
     * @return the associated file at <tt>index</tt>
     * @precondition <tt>index</tt> >= 0 and <tt>index</tt> < getNumberOfAssociatedFiles()
     */
    public final File getAssociatedFile(int index) {
        return (associatedFiles.elementAt(index));
    }

    /**
     * Gets the associated files list
     *
     * @return the associated files list
     * @precondition <tt>true</tt>
     */
    public final List<File> getListAssociatedFile() {
        // Returns the live backing Vector, not a copy. Changes made through it bypass the
        // isLegalFile check.
        return this.associatedFiles;
    }

    public final int getNumberOfAssociatedFilters() {
        return numberOfAssociatedFilters;
    }

    /**
     * Notifies that a new filter has been associated with this object
     */
    public final void notifyNewFilterAssociated() {
        numberOfAssociatedFilters++;
    }

    /**
     * Notifies that a filter has been dissociated from this object
     */
    public final void notifyNewFilterDissociated() {
        // The count never drops below zero. Extra dissociations have no effect.
        if (numberOfAssociatedFilters > 0) numberOfAssociatedFilters--;
    }

    /**
     * Verifies if a String is legal or not
     *
     * @param idToTest the String to test
     * @return <tt>true</tt> if the String is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalString(String idToTest) {
        // Null and the empty string are rejected. A string made only of whitespace is accepted.
        return ((idToTest != null) && !idToTest.isEmpty());
    }

    /**
     * Hash code
     *
     * @return the hash code of the object
     * @precondition <tt>true</tt>
     */
    @Override
    public int hashCode() {
        // Built from most fields compared in equals, so equal objects give equal hashes.
        // seriesDescription and patientVipStatus are left out of the hash. Fields such as
        // technician, ordPhys, perfPhys, manufacturerModelName, seriesNumber and
        // optionalRecipients are not used in either method.
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + ((accessionNumber == null) ? 0 : accessionNumber.hashCode());
        result = PRIME * result + ((acquisitionDateAndTime == null) ? 0 : acquisitionDateAndTime.hashCode());
        // The Vector hash depends on its contents and order. Associating or renaming files
        // therefore changes the hash, so it should not be done while the object is a key in a
        // hash-based collection.
        result = PRIME * result + ((associatedFiles == null) ? 0 : associatedFiles.hashCode());
        result = PRIME * result + ((description == null) ? 0 : description.hashCode());
        result = PRIME * result + ((manufacturer == null) ? 0 : manufacturer.hashCode());
        result = PRIME * result + ((modality == null) ? 0 : modality.hashCode());
        result = PRIME * result + ((studyIUID == null) ? 0 : studyIUID.hashCode());
        result = PRIME * result + ((seriesIUID == null) ? 0 : seriesIUID.hashCode());
        result = PRIME * result + numberOfAssociatedFilters;
        result = PRIME * result + ((patientBirthDateAndTime == null) ? 0 : patientBirthDateAndTime.hashCode());
        // No null guard. personIdentifiers is non-null unless setPersonIdentifiers was given null.
        result = PRIME * result + personIdentifiers.hashCode();
        result = PRIME * result + ((patientName == null) ? 0 : patientName.hashCode());
        result = PRIME * result + ((patientSex == null) ? 0 : patientSex.hashCode());
        result = PRIME * result + ((patientBirthPlace == null) ? 0 : patientBirthPlace.hashCode());
        result = PRIME * result + ((referringPhysician == null) ? 0 : referringPhysician.hashCode());
        result = PRIME * result + ((seriesDateAndTime == null) ? 0 : seriesDateAndTime.hashCode());
        result = PRIME * result + ((studyDateAndTime == null) ? 0 : studyDateAndTime.hashCode());
        result = PRIME * result + ((studyType == null) ? 0 : studyType.hashCode());
        result = PRIME * result + ((room == null) ? 0 : room.hashCode());
        result = PRIME * result + (multiFrame ? 1 : 0);
        return result;
    }

    /**
     * Checks if these objects are equal : all the fields of this and object are equals
     *
     * @param obj object to be tested
     * @return true if objects are equals false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MedicalFile other = (MedicalFile) obj;
        if (accessionNumber == null) {
            if (other.accessionNumber != null)
                return false;
        } else if (!accessionNumber.equals(other.accessionNumber))
            return false;
        if (acquisitionDateAndTime == null) {
            if (other.acquisitionDateAndTime != null)
                return false;
        } else if (!acquisitionDateAndTime.equals(other.acquisitionDateAndTime))
            return false;
        if (associatedFiles == null) {
            if (other.associatedFiles != null)
                return false;
        } else if (!associatedFiles.equals(other.associatedFiles))
            return false;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (seriesDescription == null) {
            if (other.seriesDescription != null)
                return false;
        } else if (!seriesDescription.equals(other.seriesDescription))
            return false;
        if (manufacturer == null) {
            if (other.manufacturer != null)
                return false;
        } else if (!manufacturer.equals(other.manufacturer))
            return false;
        if (modality == null) {
            if (other.modality != null)
                return false;
        } else if (!modality.equals(other.modality))
            return false;
        if (studyIUID == null) {
            if (other.studyIUID != null)
                return false;
        } else if (!studyIUID.equals(other.studyIUID))
            return false;
        if (seriesIUID == null) {
            if (other.seriesIUID != null)
                return false;
        } else if (!seriesIUID.equals(other.seriesIUID))
            return false;
        if (numberOfAssociatedFilters != other.numberOfAssociatedFilters)
            return false;
        if (patientBirthDateAndTime == null) {
            if (other.patientBirthDateAndTime != null)
                return false;
        } else if (!patientBirthDateAndTime.equals(other.patientBirthDateAndTime))
            return false;
        if (personIdentifiers == null) {
            if (other.personIdentifiers != null)
                return false;
        } else if (!personIdentifiers.equals(other.personIdentifiers))
            return false;
        // The sex value is compared by identity, which is correct for an enum constant.
        if (patientSex == null) {
            if (other.patientSex != null)
                return false;
        } else if (patientSex != other.patientSex)
            return false;
        if (patientName == null) {
            if (other.patientName != null)
                return false;
        } else if (!patientName.equals(other.patientName))
            return false;
        if (patientBirthPlace == null) {
            if (other.patientBirthPlace != null)
                return false;
        } else if (!patientBirthPlace.equals(other.patientBirthPlace))
            return false;
        if (referringPhysician == null) {
            if (other.referringPhysician != null)
                return false;
        } else if (!referringPhysician.equals(other.referringPhysician))
            return false;
        if (seriesDateAndTime == null) {
            if (other.seriesDateAndTime != null)
                return false;
        } else if (!seriesDateAndTime.equals(other.seriesDateAndTime))
            return false;
        if (studyDateAndTime == null) {
            if (other.studyDateAndTime != null)
                return false;
        } else if (!studyDateAndTime.equals(other.studyDateAndTime))
            return false;
        // multiFrame is compared here and again at the end of the method. The result is the same
        // either way.
        if (isMultiFrame() != other.isMultiFrame())
            return false;
        if (studyType == null) {
            if (other.studyType != null)
                return false;
        } else if (!studyType.equals(other.studyType))
            return false;
        if (room == null) {
            if (other.room != null)
                return false;
        } else if (!room.equals(other.room))
            return false;
        if (multiFrame != other.multiFrame)
            return false;
        return true;
    }

    /**
     * @return a String form representation of this object
     * @precondition <tt>true</tt>
     * @postcondition <tt>result.isEmpty()==false</tt>
     */
    @Override
    public String toString() {
        String result = "Patient: " + this.getPatientName() + "(ID=" + this.getPatientId() +
                ") - Modality: " + getModality() + "(" + getManufacturer() + ") - Study date: " +
                this.getDicomStudyDate() + " - Series date: " + this.getDicomSeriesDate() + " - Acquisition date: " +
                this.getDicomAcquisitionDate() + " - seriesIUID: " + this.getSeriesIUID() +
                " - studyIUID:" + this.getStudyIUID() + " - Associated files: ";
        // Every entry, including the last, is followed by a comma and a space.
        for (int i = 0; i < this.getNumberOfAssociatedFiles(); i++) {
            result += this.getAssociatedFile(i) + ", ";
        }
        return result;
    }

    /**
     * Verifies if a date is legal or not
     *
     * @param dateToTest the date to test
     * @return <tt>true</tt> if the date is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalDate(String dateToTest) {
        return DateUtilities.isValidDate(dateToTest);
    }

    /**
     * Verifies if a date and time is legal or not
     *
     * @param dateToTest the date and time to test
     * @return <tt>true</tt> if the date and time is legal, <tt>false</tt> else
     * @precondition <tt>true</tt>
     */
    public static boolean isLegalDateAndTime(Calendar dateToTest) {
        // Only null is rejected. The Calendar's contents are never checked.
        return dateToTest != null;
    }

    /**
     * @param copy                  true if files must be duplicated
     * @param delete                true if files must be deleted
     * @param storeAfterSend        the directory the files are copied or moved to
     * @param emergencyAfterSend    the fallback directory used when the first one fails
     * @return FINISH_ERROR on the first failing file, EMERGENCY_MET_BUT_OK if the fallback
     *         directory was used, <tt>null</tt> otherwise
     */
    public DicomFilesStatus deleteOrMoveAssociatedFiles(boolean copy, boolean delete,
                                                        String storeAfterSend, String emergencyAfterSend) {
        // Processes the associated files in order and stops at the first FINISH_ERROR. Files
        // before it have already been moved, copied or deleted, and files after it are left
        // untouched. EMERGENCY_MET_BUT_OK is remembered and returned only when the whole loop
        // completes. When every file succeeds normally, or when neither copy nor delete is
        // requested, the result is null.
        boolean emergencyEncountered = false;
        // The list is indexed on each pass, so changing associatedFiles while this runs shifts
        // which file is handled.
        for (int j = 0; j < this.getNumberOfAssociatedFiles(); j++) {
            DicomFilesStatus errorStatus = deleteOrMoveFile(
                                            this.getAssociatedFile(j), copy, delete,
                                             storeAfterSend, emergencyAfterSend);
            if (errorStatus == null) {
                continue;
            }
            switch(errorStatus){
                case DELETED:
                    LOGGER.debug("The file {} has been successfully deleted", this.getAssociatedFile(j));
                    break;
                case MOVED:
                    LOGGER.debug("The file {} has succeffly been moved in {}", this.getAssociatedFile(j), storeAfterSend);
                    break;
                case FINISH_ERROR:
                    LOGGER.warn("An error occured during the move or deletion of The file {}", this.getAssociatedFile(j));
                    return errorStatus;
                case WAITING_FOR_SYNCHRO:
                    LOGGER.warn("The file {} is waiting for synchro", this.getAssociatedFile(j));
                    break;
                case COPIED:
                    LOGGER.debug("The file {} has been successfully copied in {}",
                            this.getAssociatedFile(j),storeAfterSend);
                    break;
                case KEPT:
                    LOGGER.debug("The file {} has been successfully kept", this.getAssociatedFile(j));
                    break;
                case EMERGENCY_MET_BUT_OK:
                    LOGGER.warn("An emergency has been met during the move or deletion of the file {} but it should be ok", this.getAssociatedFile(j));
                    // Falls through into default, which only breaks. The flag is what carries the
                    // emergency state to the end of the loop.
                    emergencyEncountered= true;
                default:
                    break;
            }
        }
        if(emergencyEncountered){
            return DicomFilesStatus.EMERGENCY_MET_BUT_OK;
        }
        return null;
    }

    /**
     * @param currentFile           the file to handle
     * @param copy                  true if files must be duplicated
     * @param delete                true if files must be deleted
     * @param storeAfterSend        the directory the file is copied or moved to
     * @param emergencyAfterSend    the fallback directory used when the first one fails
     * @return the resulting status, <tt>null</tt> if neither copy nor delete is requested
     */
    protected DicomFilesStatus deleteOrMoveFile(
            File currentFile, boolean copy, boolean delete,
            String storeAfterSend, String emergencyAfterSend) {
        // Stays null when both copy and delete are false, and callers receive that null as the
        // result. The flag pairs map as follows: copy plus delete means move, copy alone means
        // copy, delete alone means delete.
        DicomFilesStatus returnValue = null;
        String realName = currentFile.getAbsolutePath();
        File f = new File(realName);
        if (copy && delete) {
            // move this file in the directory storeAfterSend + f.getName()
            if (!FileUtilities.moveFile(realName, storeAfterSend + File.separator + f.getName())) {
                // Set before the fallback attempt. It is kept if the move into the emergency
                // directory succeeds and replaced by FINISH_ERROR if that move fails too.
                returnValue = DicomFilesStatus.EMERGENCY_MET_BUT_OK;
                if (!FileUtilities.moveFile(realName, emergencyAfterSend + File.separator + f.getName())) {
                    String error = "FilterManager.finishDICOMFiles: impossible to transfer DICOM images to the standard directory ["
                                    + storeAfterSend + "] neither to the emergency directory [" + emergencyAfterSend + "]";

                    // With the watchdog enabled the failure is logged and reported to it.
                    // Otherwise it goes only to the emergency display.
                    if (WatchdogManager.getInstance().isEnabled()) {
                        LOGGER.error(error);
                        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "acquisition_files",
                                "move-to-" + storeAfterSend, error);
                    } else {
                        System_Out_Display.addEmergency(error);
                    }
                    returnValue = DicomFilesStatus.FINISH_ERROR;
                }
            } else {
                returnValue = DicomFilesStatus.MOVED;
            }
        } else if (copy) {
            // copy this file in the directory storeAfterSend + f.getName()
            try {
                // A failure of the first copy is caught as Exception. A failure of the fallback
                // copy is caught as Throwable, so errors raised there are also turned into
                // FINISH_ERROR.
                FileUtilities.copyFile(realName, storeAfterSend + File.separator + f.getName());
                returnValue = DicomFilesStatus.COPIED;
            } catch (Exception e) {
                try {
                    // Assigned before the fallback copy, so a successful fallback leaves
                    // EMERGENCY_MET_BUT_OK.
                    returnValue = DicomFilesStatus.EMERGENCY_MET_BUT_OK;
                    FileUtilities.copyFile(realName, emergencyAfterSend + File.separator + f.getName());
                } catch (Throwable t) {
                    String error = "FilterManager.finishDICOMFiles: impossible to transfer DICOM images to the standard directory ["
                                    + storeAfterSend + "] neither to the emergency directory [" + emergencyAfterSend + "] : error is " + t.toString();
                    if (WatchdogManager.getInstance().isEnabled()) {
                        LOGGER.error(error);
                        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "acquisition_files",
                                "move-to-" + storeAfterSend, error);
                    } else {
                        System_Out_Display.addEmergency(error);
                    }
                    returnValue = DicomFilesStatus.FINISH_ERROR;
                }
            }
        } else if (delete) {
            // A failed delete counts as a problem only if the file still exists. A file already
            // gone is treated as deleted.
            boolean ok = f.delete();
            if ((!ok) && (f.exists())) {
                System_Out_Display.addSaveError("FilterManager.finishDICOMFiles: problem in del (1)");
                // One retry, after recording the first failure as a save error.
                ok = f.delete();
                if ((!ok) && (f.exists())) {
                    // Immediately overwritten below, so a file that cannot be deleted ends as
                    // FINISH_ERROR.
                    returnValue = DicomFilesStatus.EMERGENCY_MET_BUT_OK;
                    String error = "FilterManager.finishDICOMFiles: impossible to delete DICOM images : " + realName;
                    if (WatchdogManager.getInstance().isEnabled()) {
                        LOGGER.error(error);
                        WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "acquisition_files",
                                "delete-" + realName, error);
                    } else {
                        System_Out_Display.addEmergency(error);
                    }
                    returnValue = DicomFilesStatus.FINISH_ERROR;
                }
            } else if (f.exists()) {
                String error = "FilterManager.finishDICOMFiles: impossible to delete DICOM images (2) : " + realName;
                if (WatchdogManager.getInstance().isEnabled()) {
                    LOGGER.error(error);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "acquisition_files",
                            "delete-" + realName, error);
                } else {
                    System_Out_Display.addEmergency(error);
                }
                returnValue = DicomFilesStatus.FINISH_ERROR;
            } else {
                returnValue = DicomFilesStatus.DELETED;
            }
        }
        return returnValue;
    }

    /**
     * Checks a property definition string by resolving each parsed path against an empty
     * MedicalFile. Any throwable becomes an IllegalArgumentException that names the readable form
     * of the definition. This relies on both parsers producing entries in the same order and
     * count, since index i is used in both lists.
     */
    public static void checkPropertiesValididy(String propertiesStringDef) throws IllegalArgumentException {
        List<int[]> propertiesDefinition = PropertiesObjects.getPropertiesFromList(
                propertiesStringDef, 3);
        List<String> readableProperties = LorratecProperties.parseListProperty(propertiesStringDef, ",");
        MedicalFile mf = new MedicalFile();
        for (int i = 0; i < propertiesDefinition.size(); i++) {
            int[] propertyDef = propertiesDefinition.get(i);
            try {
                // Only whether resolution throws matters here. Values read from an empty instance
                // are defaults and are ignored.
                mf.getPropertyValues(propertyDef, 0);
            } catch (Throwable t) {
                throw new IllegalArgumentException("Property definition [" +
                        readableProperties.get(i) + "] is not valid");
            }
        }
    }

    @Override
    public Object getPropertyValue(int[] propertyDescription, int propertyPosition)
            throws PropertiesException {
        // Only the first value is returned. For the date code this is the acquisition date when it
        // is set, otherwise the series date, otherwise the study date.
        List<Object> l = getPropertyValues(propertyDescription, propertyPosition);
        return l.get(0);
    }

    public List<Object> getPropertyValues(int[] propertyDescription,
                                          int propertyPosition)
            throws PropertiesException {
        // Walks a numeric property path starting at propertyPosition. When the position equals the
        // array length the path is used up, so the object itself is the value. Unknown codes raise
        // PropertiesException. Every known code returns a list: one element for scalar properties,
        // several for multi-valued ones.
        List<Object> result = new Vector<Object>();
        int position = propertyPosition;
        if (position == propertyDescription.length) {
            result.add(this);
            return result;
        }
        // 3 is the file group prefix, which may precede the property code
        if (propertyDescription[position] == 3) {
            // The prefix is skipped only when something follows it. A path that ends right after
            // the prefix has no property code and is rejected below.
            position++;
            if (position >= propertyDescription.length) {
                throw new PropertiesException("MedicalFile", propertyDescription);
            }
        }
        switch (propertyDescription[position]) {
            // Each case returns at once. Falling out of the switch means the code is unknown and
            // ends in the exception after it.
            case 142:
                result.add(studyIUID);
                return result;
            case 144:
                result.add(seriesIUID);
                return result;
            case 145:
                result.add(seriesDescription);
                return result;
            case 103:
                result.add(description);
                return result;
            case 111:
                result.add(getModality());
                return result;
            case 112:
                result.add(studyType);
                return result;
            case 164:
                result.add(getDicomStudyDate());
                return result;
            case 175:
                result.add(room);
                return result;
            case 128:
                result.add(getCategory());
                return result;
            // Multi-valued date. The acquisition date and then the series date are added only when
            // their formatted value is non-null. The study date is always added last, even when it
            // is null. If all three dates are set, the list holds three entries in that order.
            case 105:
                if (getDicomAcquisitionDate() != null) {
                	result.add(getDicomAcquisitionDate());
                }
                if (getDicomSeriesDate() != null) {
                    result.add(getDicomSeriesDate());
                }
                result.add(getDicomStudyDate());
                return result;
            // One entry per non-null associated file, as its path string. With no files the list
            // is empty, so getPropertyValue on this code throws IndexOutOfBoundsException rather
            // than returning null.
            case 792:
                if (associatedFiles != null) {
                    for (File file : associatedFiles) {
                        if (file != null) {
                            result.add(file.toString());
                        }
                    }
                }
                return result;
            case 106:
                // The patient group needs one more code after it. If the path ends here, reading
                // the next element throws ArrayIndexOutOfBoundsException, not PropertiesException.
                position++;
                switch (propertyDescription[position]) {
                    case 101:
                        result.add(getPatientName());
                        return result;
                    case 100:
                        result.add(getPatientId());
                        return result;
                    case 200:
                        result.add(getDicomPatientBirthDate());
                        return result;
                    case 206:
                        result.add(getPatientBirthPlace());
                        return result;
                    default:
                        throw new PropertiesException("MedicalFile.patient",
                                propertyDescription);
                }
            case 602:
                result.add(referringPhysician);
                return result;
            case 107:
                result.add(getAccessionNumber());
                return result;
            case 108:
                result.add(ordPhys);
                return result;
            case 109:
                result.add(perfPhys);
                return result;
        }
        // Reached for any code not handled in the switch above.
        throw new PropertiesException("medicalFile", propertyDescription);
    }

    @Override
    public String getCategory() {
        return "dicomFile";
    }

    public Person.PersonSex getPatientSex()
    {
        return patientSex;
    }

    public void setPatientSex(Person.PersonSex patientSex)
    {
        this.patientSex = patientSex;
    }

    public boolean getPatientVipStatus() {
        return patientVipStatus;
    }

    public void setPatientVipStatus(boolean aVipStatus) {
        this.patientVipStatus = aVipStatus;
    }

    public long getFileSizeInBytes() {
        File associatedFile;
        long fileSize = 0;
        // Only the first associated file is measured. Without any files, or when the first file
        // does not exist, the size is 0.
        associatedFile = getNumberOfAssociatedFiles() > 0 ? getAssociatedFile(0) : null;
        if ((associatedFile != null) && (associatedFile.exists())) {
            fileSize = associatedFile.length();
        }
        return fileSize;
    }

    public long getFileSizeInKBytes() {
        // Integer division truncates. For example, 1500 bytes gives 1 and 1023 bytes gives 0.
        return getFileSizeInBytes() / 1024;
    }

    
    public String getManufacturerModelName() {
		return manufacturerModelName;
	}
    
    public void setManufacturerModelName(String manufacturerModelName) {
		this.manufacturerModelName = manufacturerModelName;
	}
    
    public String getTechnician() {
		return technician;
	}
    
    public void setTechnician(String technician) {
		this.technician = technician;
	}
    
    public int getSeriesNumber() {
		return seriesNumber;
	}
    
    public void setSeriesNumber(int seriesNumber) {
		this.seriesNumber = seriesNumber;
	}

	
	public List<String> getOptionalRecipients() {
		// This is a read-only view over the live list, so later additions show through it.
		return Collections.unmodifiableList(optionalRecipients);
	}
	public void addOptionalRecipients(List<String> recipients) {
		// Recipients are appended without removing duplicates. A null list throws
		// NullPointerException.
		this.optionalRecipients.addAll(recipients);
	}
	
	public void setRoom(String room) {
		this.room = room;
	}
	
	public String getRoom() {
		return room;
	}
}
