package lorratec.db;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.property.PropertyFieldCombo;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.DateUtilities;
import lorratec.util.Language;
import lorratec.util.properties.PropertiesException;

public class Patient extends Person {

    static final long serialVersionUID = 87654321L;

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Property used to get the key patient to does find multiple time the same patient
     */
    public static final String IDENTIFICATION_KEY_PROPERTY_NAME = "identification.patient.key";
    /**
     * Default value of the patient identification key property
     */
    public static final String IDENTITICATION_KEY_DEFAULT_VALUE = "patient.name,patient.birthdate.date,patient.id";

    /**
     * If account mapping id is used or not to identity this patient
     */
    public static final String IDENTIFICATION_KEY_USED_MPID = "identification.patient.key.replace.id.by.mpid";
    public static final Boolean IDENTIFICATION_KEY_USED_MPID_DEFAULT = false;

    public static final String IDENTIFICATION_KEY_SEPARATOR = ",";

    public static final int STATUS_NOT_SYNCHRONIZED = 0;
    public static final int STATUS_SYNCHRONIZED = 1;

    private static Patient before;

    private int mStatus = STATUS_NOT_SYNCHRONIZED;

    private int mPatientI;
    protected PersonSex sex = PersonSex.UNKNOWN;
    protected boolean vipStatus;
    protected String birthPlace;
    protected boolean isMfuAvailable;
    protected transient String patientKey;
    protected transient String patientKeyWithoutMPID;

    private static transient boolean isPatientIdentificationPropertyChecked;

    public static PropertyFieldCombo.DefaultPropertyFieldComboItem[] vip_values = {
            new PropertyFieldCombo.DefaultPropertyFieldComboItem(Language.translate("not VIP"), "false"),
            new PropertyFieldCombo.DefaultPropertyFieldComboItem(Language.translate("VIP"), "true")};

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public PersonSex getSex() {
        return sex;
    }

    public void setSex(PersonSex sex) {
        this.sex = sex;
    }

    public boolean getVipStatus() {
        return vipStatus;
    }

    /**
     * @param value If this object is a VIP
     */
    public void setVipStatus(boolean value) {
        vipStatus = value;
    }

    /**
     * Gets the global patient ID value
     *
     * @return globalPatientId value or null if it does not exist
     */
    public String getGlobalPatientIdValue() {
        if (personIdentifiers != null) {
            return (personIdentifiers.getGlobalIdentifier() != null) ? personIdentifiers.getGlobalIdentifier().getValue() : null;
        }
        return null;
    }

    /**
     * Gets the value of the other patients ids number list (mother id, ...)
     *
     * @return Id value or null if it does not exist
     */
    public String getOldOtherPatientIdValue() {
        if (personIdentifiers != null) {
            return (personIdentifiers.getOtherPatientId() != null) ? personIdentifiers.getOtherPatientId().getValue() : null;
        } else {
            return null;
        }
    }

    public List<PersonIdentifier> getOtherPatientIds() {
        return personIdentifiers.getOtherPatientIds();
    }

    /**
     * Should not be used in TMS, do not forget this patient may have several local identifier.
     *
     * @param identifier the identifier whose issuer is looked up
     * @return id if corresponding
     */
    public PersonIdentifier getIdentifierFromIssuer(@NotNull PersonIdentifier identifier) {
        return personIdentifiers.getIdentifierFromIssuer(identifier.getIssuerObject());
    }

    /**
     * @param issuer The issuer a person identifier must have
     * @return boolean search for ID clue or not
     */
    public boolean containsOtherPatientIdWithIssuer(Issuer issuer) {
        return personIdentifiers.containsOtherPatientIdWithIssuer(issuer);
    }

    /**
     * @param personIdentifier The issuer a person identifier must have
     * @return boolean We need to modify or add the identifier in DICOMPatient
     */
    public boolean needToModifyOrAddIdentifier(PersonIdentifier personIdentifier) {
        if (!personIdentifiers.containsOtherPatientIdWithIssuer(personIdentifier.getIssuerObject())) {
            return true;
        }
        PersonIdentifier p = personIdentifiers.getIdentifierFromIssuer(personIdentifier.getIssuerObject());
        return !personIdentifier.getValue().equals(p.getValue());
    }

    /**
     * @return localPatientID value formated list of ID (mother id, ...)
     */
    public List<PersonIdentifier> getAllPatientIds() {
        return personIdentifiers.getAllIdentifiers();
    }

    /**
     * @return localPatientID value formated list of ID (mother id, ...)
     */
    public List<PersonIdentifier> getAllPersonIdentifiers() {
        return personIdentifiers.getAllIdentifiers();
    }

    /**
     * @param otherPatientId other identifier of the patient
     */
    public void addOtherPatientId(String otherPatientId) {
        personIdentifiers.addOtherPatientId(otherPatientId);
    }


    public boolean setSex(String dicomEquivalent) {
        if (dicomEquivalent != null) {
            PersonSex sex = PersonSex.getSexFromDicomEquivalent(dicomEquivalent);
            setSex(sex);
        }
        return this.sex != null;
    }

    /**
     * Sets the sex of a patient received through an update patient notification.
     * Unlike setSex(String), an empty value leaves the sex null.
     *
     * @param sex the sex of the updated patient.
     */
    public void setSexForPatientUpdate(String sex) {
        if (!StringUtils.isEmpty(sex)) {
            setSex(sex);
        } else {
            this.sex = null;
        }
    }

    /**
     * Updates or creates new object PersonIdentifiers
     *
     * @param personIdentifiers the object identifier
     */
    public void setPersonIdentifiers(PersonIdentifiers personIdentifiers) {
        this.personIdentifiers = personIdentifiers;
    }

    public void setPrimaryIdentifier(PersonIdentifier personIdentifier) {
        personIdentifiers.setPrimaryIdentifier(personIdentifier);
    }

    public Patient(String name, Calendar birthDate) {
        super(name, birthDate);
    }

    /**
     * Creates new object Patient
     *
     * @param name               the name
     * @param personIdentifiers  the object personIdentifiers
     * @param birthDate          the birthDate
     */
    public Patient(String name, PersonIdentifiers personIdentifiers, Calendar birthDate) {
        super(name, personIdentifiers, birthDate);
    }

    public Patient(String name, PersonIdentifier primaryIdentifier, Calendar birthDate) {
        super(name, primaryIdentifier, birthDate);
    }

    /**
     * Creates an object Patient
     *
     * @param name final String
     * @param personIdentifiers  personIdentifiers
     * @param birthDate          final Calendar
     * @param birthPlace         final String
     * @param sex                final PersonSex
     * @param vipStatus          boolean
     */
    public Patient(final String name, PersonIdentifiers personIdentifiers, final Calendar birthDate,
                   final String birthPlace, final PersonSex sex,
                   final boolean vipStatus) {
        this(name, personIdentifiers, birthDate);
        setSex(sex);
        setVipStatus(vipStatus);
        setBirthPlace(birthPlace);
    }

    public Patient() {
        super();
    }

    @Override
    public String toString() {
        return toStringP() + "], " + getSex() + ((getGlobalPatientIdValue() != null) ? ", global patient ID = [" + getGlobalPatientIdValue() + "]" : "") +
                ", birthplace=" + birthPlace + " ,patientI=" + getPatientI();
    }

    public void setPatientI(int patientI) {
        mPatientI = patientI;
    }

    public int getPatientI() {
        return mPatientI;
    }

    /**
     * Each patient now need to have to knew their qualified uid
     *
     * @return true if patient have at least one qualified id
     */
    public boolean hasQualifiedIdentifier() {
        return personIdentifiers != null && personIdentifiers.hasQualifiedIssuer();
    }

    /**
     * A patient has the given identifier if the value is the same and the issuer is in the identifier list.
     *
     * @param identifier the identifier to lookup for.
     * @return true if the patient has this identifier, false otherwise.
     */
    public boolean hasIdentifier(@NotNull PersonIdentifier identifier) {
        PersonIdentifier id = getIdentifierFromIssuer(identifier);
        return id != null && StringUtils.equals(id.getValue(), identifier.getValue());
    }

    /**
     * Get the qualified identifiers.
     *
     * @return the qualified identifiers the patient has.
     */
    public List<PersonIdentifier> getQualifiedIdentifierList() {
        return personIdentifiers.getQualifiedIdentifierList();
    }

    public String getKey() {
        if (patientKey == null) {
            patientKey = computePatientKey();
        }
        return patientKey;
    }

    public String getKeyWithoutMPID() {
        if (patientKeyWithoutMPID == null) {
            patientKeyWithoutMPID = computePatientKeyWithoutMPID();
        }
        return patientKeyWithoutMPID;
    }

    public void setKey(String key) {
        this.patientKey = key;
    }

    public static boolean usedMPIDKey() {
        List<String> keys = thisLorratecApplication
                .getListProperty(IDENTIFICATION_KEY_PROPERTY_NAME, IDENTIFICATION_KEY_SEPARATOR, IDENTITICATION_KEY_DEFAULT_VALUE);
        return keys.stream()
                .filter(s -> s.contains("patient.mpid"))
                .findAny().isPresent();
    }

    public void setMfuAvailable(boolean isAvailable) {
        isMfuAvailable = isAvailable;
    }

    public boolean isMfuAvailable() {
        return isMfuAvailable;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    /**
     * Fills internal values from the given input stream
     * (java serialization standard). The TAG is supposed
     * to exist, but may be corrupted or badly formated...
     *
     * @param ois     ObjectInputStream : the stream from which we extract the information
     * @param version int : the version of the informational stream that describes that object
     * @return boolean. are the value correctly fill
     * @throws Exception if the input stream does not contain
     *                   a TM Object (version stored)
     */
    public boolean fillFromOIS(ObjectInputStream ois,
                               int version) throws Exception {
        if ((version == 4) || (version == 5)) {
            boolean containsData = false;
            try {
                // The "sPat" start tag must be found before any field is read; running out of
                // stream while seeking is reported as a missing TAG through
                // ClassNotFoundException.
                seek(ois, "sPat");                                // do not forget to add a "skip require "and "peek..",
                // sections and subsections
                Object obj = getNextObject(ois, "ePat");
                // The first value is a flag: zero means the record holds no patient data, and the
                // method then only skips to the "ePat" end tag and returns false.
                int yesOrNo = (Integer) obj;
                if (yesOrNo != 0) {
                    containsData = true;
                    // A fresh identifier set is created before the primary ID is stored, so
                    // identifiers from an earlier read are never kept.
                    personIdentifiers = new PersonIdentifiers();
                    // The fields must be read in the order writeToOOS writes them: primary ID,
                    // name, birth date, status, sex, other patient ID, VIP, MFU, birthplace, then
                    // the identifiers.
                    obj = getNextObject(ois, "ePat");
                    // An empty primary ID leaves the new identifier set without a primary
                    // identifier instead of storing an empty value.
                    if (StringUtils.isNotEmpty((String) obj)) {
                        setPrimaryIdValue((String) obj); // primaryIdentifier -> object PersonIdentifier
                    }
                    obj = getNextObject(ois, "ePat");
                    setName((String) obj);
                    obj = getNextObject(ois, "ePat");
                    setBirthDate(util_2.getCalendarFromString((String) obj, 0));
                    obj = getNextObject(ois, "ePat");
                    setStatus((Integer) obj);
                    obj = getNextObject(ois, "ePat");
                    setSex(PersonSex.getSexFromDicomEquivalent(((String) obj)));

                    // added to manage the other patient ID
                    obj = getNextObject(ois, "ePat");
                    if (StringUtils.isNotEmpty((String) obj)) {
                        getPersonIdentifiers().addOtherPatientId((String) obj); // otherIdentifiers ->
                        // object PersonIdentifiers
                    }
                    obj = getNextObject(ois, "ePat");
                    setVipStatus((Boolean) obj);
                    obj = getNextObject(ois, "ePat");
                    setMfuAvailable((Boolean) obj);

                    // added to manage the patient's birthplace
                    obj = getNextObject(ois, "ePat");
                    setBirthPlace((String) obj);
                    personIdentifiers.fillFromOIS(ois, "ePat");
                }
                // Any objects left before the end tag are skipped, so extra fields written by
                // another stream version do not shift the next object's read position.
                seek(ois, "ePat");
                return (yesOrNo != 0);                // returns whether or not the operation was successful !
            } catch (EOFException | OptionalDataException eof) {
                // need to parse the exception
                throw new ClassNotFoundException("TAG [Pat] not found in input stream");
            } catch (TMSerialiser.EndTAGException e) {
                // An end tag reached early means the record is shorter than expected; the fields
                // read so far are kept, and the result tells whether the data flag was set.
                return containsData;
            }
        } else if ((version > 0) && (version <= 3)) {
            // Versions 1 to 3 have no tags: a flag, then the primary ID, name and birth date, read
            // directly in that order.
            int yesOrNo = (Integer) ois.readObject();
            if (yesOrNo == 0) {
                return false;
            }

            setPrimaryIdValue((String) ois.readObject());
            setName((String) ois.readObject());
            setBirthDate(util_2.getCalendarFromString((String) ois.readObject(), 0));

            return true;
        } else {
            // Only versions 1 to 5 are accepted; any other value, including 0 or a negative
            // number, is rejected.
            throw new Exception("Patient.createFromOIS: invalid version [" + version
                    + "]");
        }
    }

    /**
     * The Java serialization form starts with the patient index and name before the primary ID,
     * whereas writeToOOS writes the Person fields through super; the two layouts are not
     * interchangeable.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
        oos.writeObject(new TMSerialiser.TAG("sPat"));
        oos.writeObject(getPatientI());
        oos.writeObject(getName());
        oos.writeObject(getPrimaryIdentifierValue());
        oos.writeObject(util_2.getStringFromDateCalendar(getBirthDate(), 0));
        oos.writeObject(mStatus);
        // A null sex is written as the UNKNOWN code, so a value that is always readable comes back
        // instead of a null.
        oos.writeObject((getSex() == null) ? PersonSex.UNKNOWN.getDicomEquivalent() : getSex().getDicomEquivalent());
        oos.writeObject(this.personIdentifiers.getOtherPatientIdValue());
        oos.writeObject(this.getVipStatus());
        oos.writeObject(this.isMfuAvailable());
        oos.writeObject(getBirthPlace());
        this.personIdentifiers.writeToOOS(oos);
        oos.writeObject(new TMSerialiser.TAG("ePat"));
    }

    /**
     * Write information we need in the output stream
     *
     * @param oos output stream
     */
    @Override
    public void writeToOOS(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
        oos.writeObject(new TMSerialiser.TAG("sPat"));
        super.writeToOOS(oos);
        oos.writeObject(mStatus);
        oos.writeObject((getSex() == null) ? PersonSex.UNKNOWN.getDicomEquivalent() : getSex().getDicomEquivalent());
        oos.writeObject(getOldOtherPatientIdValue());
        oos.writeObject(this.getVipStatus());
        oos.writeObject(this.isMfuAvailable());
        oos.writeObject(getBirthPlace());
        writePersonIdentifierToOOS(oos);
        oos.writeObject(new TMSerialiser.TAG("ePat"));
    }

    /*
     * Write Person Identifier information we need in the output stream
     *
     * @param oos output stream
     */
    public void writePersonIdentifierToOOS(ObjectOutputStream oos) throws IOException {
        personIdentifiers.writeToOOS(oos);
    }

    public static void writeEmptyPersonIdentifiersToOSS(ObjectOutputStream oss) throws IOException {
        PersonIdentifiers.writeEmptyToOOS(oss);
    }


    /**
     * @param oos the outputStream
     * @throws IOException            TODO To change behavior of caller see
     *                                {@link Patient#writeObject(java.io.ObjectOutputStream) writeObject}
     *                                (probably do nothing)
     * @throws ClassNotFoundException TODO To change behavior of caller see
     *                                {@link Patient#writeObject(java.io.ObjectOutputStream) writeObject}
     *                                (probably do nothing)
     */
    @Override
    public void writeEmptyPersonToOOS(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
        oos.writeObject(new TMSerialiser.TAG("sPat"));
        super.writeEmptyPersonToOOS(oos);
        oos.writeObject(new TMSerialiser.TAG("ePat"));
    }

    /**
     * Reads the fields in the exact order writeObject writes them. A cast failure or any other
     * error becomes an IOException, while an early end tag leaves the remaining fields at their
     * defaults.
     */
    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        try {
            // The identifier set is rebuilt first because serialization does not run the
            // constructors that would create it.
            personIdentifiers = new PersonIdentifiers();
            seek(ois, "sPat");
            Object obj = getNextObject(ois, "ePat");
            setPatientI((Integer) obj);
            obj = getNextObject(ois, "ePat");
            setName((String) obj);
            obj = getNextObject(ois, "ePat");
            if (StringUtils.isNotEmpty((String) obj)) {
                setPrimaryIdValue((String) obj);
            }
            obj = getNextObject(ois, "ePat");
            setBirthDate(util_2.getCalendarFromString((String) obj, 0));
            obj = getNextObject(ois, "ePat");
            setStatus((Integer) obj);
            obj = getNextObject(ois, "ePat");
            setSex(PersonSex.getSexFromDicomEquivalent(((String) obj)));

            // added to manage the other patient ID
            obj = getNextObject(ois, "ePat");
            if (StringUtils.isNotEmpty((String) obj)) {
                getPersonIdentifiers().addOtherPatientId((String) obj);
            }
            obj = getNextObject(ois, "ePat");
            setVipStatus((Boolean) obj);
            obj = getNextObject(ois, "ePat");
            setMfuAvailable((Boolean) obj);

            // added to manage the patient's birthplace
            obj = getNextObject(ois, "ePat");
            setBirthPlace((String) obj);
            fillPersonIdentifierFromOIS(ois, "ePat");
            seek(ois, "ePat");
        } catch (EOFException | OptionalDataException eof) {
            // need to parse the
            // exception
            throw new ClassNotFoundException("TAG [Pat] not found in input stream");
        } catch (TMSerialiser.EndTAGException e) {
            /* ignored */
        } catch (Exception e) {
            throw new IOException("Impossible to read the Patient: " + e);
        }
    }

    public void fillPersonIdentifierFromOIS(ObjectInputStream ois,
                                            String endParentTag) throws Exception {
        personIdentifiers.fillFromOIS(ois, endParentTag);
    }

    public void readPersonIdentifierFromFile(BufferedReader file) throws IOException {
        personIdentifiers.readFromFile(file);

        // A cloud server adds temporary identifiers; any other server manages its local identifier.
        if (thisLorratecApplication.getBooleanProperty("tm.community.cloud.server", false)) {
            addTemporaryIdAfterFillFromOis();
        } else {
            personIdentifiers.manageLocalIdentifier();
        }
    }

    public void completePersonIdentifiersFromFile(BufferedReader file) throws IOException {
        personIdentifiers.completeFromFile(file);

        // The post-processing is the same as in readPersonIdentifierFromFile, so both file paths
        // leave identifiers in the same state.
        if (thisLorratecApplication.getBooleanProperty("tm.community.cloud.server", false)) {
            addTemporaryIdAfterFillFromOis();
        } else {
            personIdentifiers.manageLocalIdentifier();
        }
    }


    /**
     * This copy is getting patient's identification plus his sex
     *
     * @param inputPatient the patient to copy, can be null
     * @return copy of the input patient
     */
    public static Patient copy(Patient inputPatient) {
        if (inputPatient == null) {
            return null;
        }
        Patient p = new Patient();
        p.setPatientI(inputPatient.getPatientI());
        if (inputPatient.getName() != null) {
            p.setName(inputPatient.getName()); // name
        }
        if (inputPatient.getBirthDate() != null) {
            // The birth date is cloned so that editing the copy's calendar cannot change the
            // source patient.
            p.setBirthDate((Calendar) inputPatient.getBirthDate().clone()); // birth date
        }
        p.setStatus(inputPatient.getStatus());

        if (inputPatient.getSex() != null) {
            p.setSex(inputPatient.getSex());
        }
        p.setVipStatus(inputPatient.getVipStatus());
        if (inputPatient.getBirthPlace() != null) {
            p.setBirthPlace(inputPatient.getBirthPlace());
        }
        if (inputPatient.patientKey != null) {
            // The cached key is carried over, so the copy compares equal to the source without
            // recomputing it from the identification property.
            p.patientKey = inputPatient.patientKey;
        }
        p.setMfuAvailable(inputPatient.isMfuAvailable());
        if (inputPatient.getPersonIdentifiers() != null) {
            // The identifier object is shared, not copied: changing identifiers on the copy also
            // changes them on the source patient.
            p.setPersonIdentifiers(inputPatient.getPersonIdentifiers());
        }
        return p;
    }

    /**
     * Gets the category used in the property-based classes
     *
     * @return "patient" : the category
     */
    @Override
    public String getCategory() {
        return "patient";
    }

    public static String getTitleFromProperty(int[] propertyDescription, int position) throws PropertiesException {
        return getTitleFromProperty(propertyDescription, position, null);
    }

    /**
     * Gets the complete title in the case of the property
     * circular property usage is not tested for
     *
     * @param propertyDescription : the property to extract the title from
     * @param position            position in the property to actualize
     * @param issuer              issuer to which the global patient id title applies.
     * @return the title
     * @throws PropertiesException if there is a problem with the
     *                             property
     */
    public static String getTitleFromProperty(int[] propertyDescription, int position, Issuer issuer) throws PropertiesException {
        // A position equal to the array length is an error here, unlike getPropertyValue, which
        // returns the name in that case.
        if (position >= propertyDescription.length) {
            throw new PropertiesException("Patient", propertyDescription);
        }

        switch (propertyDescription[position]) {
            case 100:
                return Language.translate("Patient ID");
            case 101:
            case 202:
                return Language.translate("Patient name");
            case 200:
                return Language.translate("Patient birth date");
            case 158:
                return Language.translate("Status");
            case 174:
            case 191:
                return Language.translate("Sex");
            case 181:
                if (issuer != null) {
                    return Language.translate("Identifier") + " " + Issuer.displayedForGui(issuer);
                } else {
                    return Language.translate("Global patient ID");
                }
            case 4975:
                return Language.translate("Other patient IDs");
            case 182:
                return Language.translate("VIP");
            case 201:
                return "%"; // no title
            case 205:
                return Language.translate("Key");
            case 206:
                return Language.translate("Patient birth place");
        }
        throw new PropertiesException("Patient", "" +
                propertyDescription[position]);
    }

    /**
     * Gets the translated value of this field for calibration,
     * typically used for layout
     * (is a subset of object actualization)
     * <p> expects a particular (non-background and foreground)
     * array, in particular when applied to ThisMedia
     * if the first element is "h" then we go further on
     * this is to avoid weird circular exceptions
     * BEWARE something strange in the porpertydescription and
     * we go to the last one.
     *
     * @param propertyDescription : the property to extract the value from
     * @param position            : the position in the array
     * @return the value or null if the Object does not contain
     * the corresponding field
     * @throws PropertiesException if the position is outside the property
     */
    public static Object getPropertyCalibrationValue(int[] propertyDescription, int position) throws PropertiesException {

        if (position >= propertyDescription.length) {
            throw new PropertiesException("Person", propertyDescription);
        }
        switch (propertyDescription[position]) {
            case 206:
                return "nameOfMyCity";
            case 181:
                return "1234567890123";
            case 174:
                return "Female";
            case 191:
                return "F";
            case 205:
                return "1234567890123FirstNameLastName";
            default:
                return Person.getPropertyCalibrationValue(propertyDescription, position);
        }
    }

    /**
     * Gets the corresponding value of a property for the object
     * (contains the actualization of the object)
     * circular property usage is not tested for
     * BEWARE for this method, if there is something
     * strange in the property, Exceptions are thrown
     * so the application stops.
     *
     * @param propertyDescription : the property to extract the value from
     * @param position            position in the property to actualize
     * @return the corresponding value
     * @throws PropertiesException if the position is outside the property
     */
    @Override
    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        if (position > propertyDescription.length) {
            throw new PropertiesException(this, propertyDescription);
        }
        // A position exactly at the end of the description means no sub-property was given, and
        // the patient name is used as the default value.
        if (position == propertyDescription.length) {                // no more
            return getName();
        }
        // A leading 106 code is skipped so that descriptions built from keys, such as those from
        // computePatientKey, resolve the field that follows it.
        if (propertyDescription[position] == 106) {
            position++;
            if (position >= propertyDescription.length) {
                throw new PropertiesException("Patient", propertyDescription);
            }
        }
        switch (propertyDescription[position]) {
            case 100:
                return personIdentifiers.getPropertyValue(propertyDescription, position);
            case 174:
                if (getSex() == null) {
                    return PersonSex.UNKNOWN;
                }
                return getSex();
            case 191:
                if (getSex() == null) {
                    return PersonSex.UNKNOWN.getDicomEquivalent();
                }
                return getSex().getDicomEquivalent();
            case 182:
                return getVipStatus();
            case 205:
                return getKey();
            case 4975:
            case 181:
            case 4981:
                return personIdentifiers.getPropertyValue(propertyDescription, position);
            case 4980: // allpatientID
                return personIdentifiers.getAllIdentifiers();
            case 4976:
                // Code 4976 hands the identifiers the position after itself, so they read their
                // own sub-property instead of 4976.
                return personIdentifiers.getPropertyValue(propertyDescription, position + 1);
            case 206:
                // An empty or null birthplace is returned as "", so key concatenation never adds
                // the text "null".
                return StringUtils.isNotEmpty(getBirthPlace()) ? getBirthPlace() : "";
            default:
                return super.getPropertyValue(propertyDescription, position);
        }
    }

    /**
     * Formats a property for the object, and returns a property title+value
     * circular property usage is not tested for
     *
     * @param propertyDescription : the property to extract the value from
     * @param position            position in the property to actualize
     * @return the corresponding formated property and its value
     * @throws PropertiesException in case of any kind of problem with the property
     *                             like index out of bounds or null
     */
    @Override
    public String getFormattedPropertyValue(int[] propertyDescription, int position) throws PropertiesException {

        if (position >= propertyDescription.length) {
            throw new PropertiesException("Patient", propertyDescription);
        }

        switch (propertyDescription[position]) {
            case 101:
                String name = getName();
                if ((name == null) || name.isEmpty()) {
                    name = NO_NAME;
                }
                return Language.translate("Patient") + ":" + name;
            case 200:
                return Language.translate("Birth date") + ":" + util_2.getStringFromCalendar(getBirthDate(), propertyDescription, position + 1);
            case 202:
                String nameP = getFormattedName();
                if ((nameP == null) || nameP.isEmpty()) {
                    nameP = NO_NAME;
                }
                return Language.translate("Patient") + ":" + nameP;
            case 203:
                String first = getFirstName();
                if ((first == null) || first.isEmpty()) {
                    first = NO_NAME;
                }
                return Language.translate("First name") + ":" + first;
            case 204:
                String last = getLastName();
                if ((last == null) || last.isEmpty()) {
                    last = NO_NAME;
                }
                return Language.translate("Last name") + ":" + last;
            case 205:
                return Language.translate("Key") + ":" + getKey();
            case 100: {
                String id = getPrimaryIdentifierValue();
                if ((id == null) || id.isEmpty()) id = NO_ID;
                return Language.translate("Patient ID") + ":" + id;
            }
            case 181:
                String opid = getOldOtherPatientIdValue();
                if ((opid == null) || opid.isEmpty()) {
                    opid = NO_ID;
                }
                return Language.translate("Other patient ID") + ":" + opid;
            case 158:
                // A status other than the two known values falls through to the sex case, so its
                // output is a sex entry and not a status.
                switch (mStatus) {
                    case STATUS_NOT_SYNCHRONIZED:
                        return Language.translate("Not synchronized");
                    case STATUS_SYNCHRONIZED:
                        return Language.translate("Synchronized");
                }
                // any other status falls through to the sex
            case 174:
                if (getSex() == null) {
                    return Language.translate("Sex") + ":" + PersonSex.UNKNOWN;
                }
                return Language.translate("Sex") + ":" + getSex().toString();
            case 191:
                if (getSex() == null) {
                    return PersonSex.UNKNOWN.getDicomEquivalent();
                }
                return getSex().getDicomEquivalent();
            case 182:
                return Language.translate("VIP") + ":" + (getVipStatus() ? "yes" : "no");
            case 206:
                return StringUtils.isNotEmpty(getBirthPlace()) ? Language.translate("Birth place") + ":" + getBirthPlace()
                        : "";
            default:
                throw new PropertiesException("Patient", propertyDescription[position] + "");
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Patient)) {
            return false;
        }
        Patient oPatient = (Patient) obj;
        // Two patients are equal when their identification keys match ignoring case, so patients
        // with different fields can be equal if the configured key does not include those fields.
        return this.getKey().equalsIgnoreCase(oPatient.getKey());
    }

    public boolean fullyEquals(Object obj) {
        if (!(obj instanceof Patient)) {
            return false;
        }
        Patient oPatient = (Patient) obj;
        return StringUtils.equals(this.getName(), oPatient.getName()) &&
                StringUtils.equals(this.getPrimaryIdentifierValue(), oPatient.getPrimaryIdentifierValue()) &&
                StringUtils.equals(this.getGlobalPatientIdValue(), oPatient.getGlobalPatientIdValue()) &&
                StringUtils.equals(DateUtilities.calendarToStandardDateFormat(this.getBirthDate()),
                        DateUtilities.calendarToStandardDateFormat(oPatient.getBirthDate())) &&

                StringUtils.equals((this.getSex() == null) ? null : this.getSex().getDicomEquivalent(),
                        (oPatient.getSex() == null) ? null : oPatient.getSex().getDicomEquivalent());
    }

    @Override
    public int hashCode() {
        final int prime = 23;
        int result = 1;
        // The hash uses only the key, which matches equals. The key is already lower-case, so
        // case-insensitive equality gives equal hashes. With result 1 and prime 23 this gives 1 +
        // 23 + key hash.
        result += prime * result + ((getKey() == null) ? 0 : getKey().hashCode());
        return result;
    }

    /**
     * The key is the concatenation of each configured property value. For example, name
     * "Doe^John", birth date and ID "A1" become something like "doe john<date>a1". A property that
     * cannot be resolved is logged and left out rather than failing.
     */
    protected String computePatientKey(List<String> keys) {
        StringBuilder computedKey = new StringBuilder();
        if (keys != null && !keys.isEmpty()) {
            for (String key : keys) {
                try {
                    int[] idElement = Correspondancies.getCompleteIDFromProperty(key.trim(), 106);
                    computedKey.append(getPropertyValue(idElement, 0));
                } catch (PropertiesException e) {
                    LOGGER.error("Unable to find the property [" + key + "] for the patient object", e);
                }
            }
        }
        // Some UID can have ^ inside ! The patient key should be the same if it is separated by space
        return computedKey.toString().replaceAll("\\^", " ").toLowerCase().trim();
    }

    /**
     * Computes the patient key from the values listed in the identification.patient.key property.
     *
     * @return the patient key
     */
    private String computePatientKey() {
        List<String> keys = thisLorratecApplication.getListProperty(IDENTIFICATION_KEY_PROPERTY_NAME,
                                                                   IDENTIFICATION_KEY_SEPARATOR, IDENTITICATION_KEY_DEFAULT_VALUE);
        // The property is checked once per JVM; the static flag is set before checking, so later
        // calls skip both the check and its error logs.
        if (!isPatientIdentificationPropertyChecked) {
            checkPatientIdentificationProperty(keys);
        }
        return computePatientKey(keys);
    }

    public String computeDefaultPatientKey() {
        // This overload takes the default value itself as the argument, with no separator given;
        // the result depends on how getListProperty treats that string.
        List<String> keys = thisLorratecApplication.getListProperty(IDENTITICATION_KEY_DEFAULT_VALUE);
        return computePatientKey(keys);
    }

    private String computePatientKeyWithoutMPID() {
        List<String> keys = thisLorratecApplication.getListProperty(IDENTIFICATION_KEY_PROPERTY_NAME,
                                                                   IDENTIFICATION_KEY_SEPARATOR,
                                                                   IDENTITICATION_KEY_DEFAULT_VALUE);
        if (!isPatientIdentificationPropertyChecked) {
            checkPatientIdentificationProperty(keys);
        }
        // Only the first entry that mentions "patient.mpid" is removed; a second such entry would
        // stay in the key.
        String k = keys.stream()
                .filter(s -> s.contains("patient.mpid"))
                .findFirst()
                .orElse(null);
        if (k != null) {
            // This removes an entry from the list returned by getListProperty, which relies on
            // that list being modifiable.
            keys.remove(k);
        }
        return computePatientKey(keys);
    }

    /**
     * We expect the minimum value to identify a patient correctly in this tms
     * Minimum value : <name, birth date, id><name/ birth date>
     *
     * @param keys the values of the identification property
     */
    private void checkPatientIdentificationProperty(List<String> keys) {
        isPatientIdentificationPropertyChecked = true;
        if (keys != null && !keys.isEmpty()) {
            // A key made of a single value is only accepted as patient.id; any other single value
            // is logged, because one field alone can match many patients.
            if (keys.size() == 1 && keys.get(0) != null && !"patient.id".equalsIgnoreCase(keys.get(0).trim())) {
                LOGGER.error("Property 'identification.patient.key' may not contain only one value, except for the patient.id");
            }
            for (String key : keys) {
                if (key == null || key.trim().isEmpty()) {
                    LOGGER.error("'identification.patient.key' property. One of the values is empty or invalid [" + getPatientKeyProperty() + "]");
                } else {
                    // Values are only logged, not rejected; computePatientKey still tries to
                    // resolve them.
                    if (!key.trim().startsWith("patient.")) {
                        LOGGER.error("'identification.patient.key' property: values must start with \"patient.\" [" + getPatientKeyProperty() + "]");
                    }
                }
            }
        } else {
            LOGGER.error("'identification.patient.key' property value is empty or invalid [" + getPatientKeyProperty() + "]");
        }
    }

    public static String getPatientKeyProperty() {
        return thisLorratecApplication.getProperties(IDENTIFICATION_KEY_PROPERTY_NAME, IDENTITICATION_KEY_DEFAULT_VALUE);
    }

    /**
     * Gets the values of the identification.patient.key property, each prefixed with "study.patient."
     * so they can be resolved on a study object.
     *
     * @return the property split by separator (default ,)
     */
    public static List<String> getSplitPatientKeyProperty() {
        List<String> keys = thisLorratecApplication.getListProperty(IDENTIFICATION_KEY_PROPERTY_NAME,
                                                                   IDENTIFICATION_KEY_SEPARATOR, IDENTITICATION_KEY_DEFAULT_VALUE);
        List<String> result = new ArrayList<>();
        for (String key : keys) {
            key = key.trim().toLowerCase();
            // Each key is mapped to the study form: a bare key gets "study.patient.", "patient.x"
            // becomes "study.patient.x", and "study.patient.x" is left unchanged. Keys are also
            // lower-cased.
            if (!key.startsWith("study.patient.") && (!key.startsWith("patient."))) {
                result.add("study.patient." + key);
            } else {
                if (key.startsWith("patient.")) {
                    result.add("study." + key);
                } else {
                    result.add(key);
                }
            }

        }
        return result;
    }

    /**
     * In merge mode only the names, primary IDs and identifier differences are logged. Otherwise
     * each changed field gives a sentence ending with ". ".
     */
    public static String getPatientDiffForAudit(Patient before, Patient after, boolean merge) {
        StringBuilder diff = new StringBuilder();
        if (merge) {
            diff.append("Merge Patient: ").append("[").append(before.getName()).append(" ")
                    .append(before.getPrimaryIdentifierValue()).append("] to ")
                    .append("[").append(after.getName()).append(" ")
                    .append(after.getPrimaryIdentifierValue()).append("]");

            if (!before.personIdentifiers.equals(after.getPersonIdentifiers())) {
                diff.append(PersonIdentifiers.getPersonIdentifiersDiffForAudit(before.personIdentifiers, after.personIdentifiers, true));
            }
            return diff.toString();
        }

        diff.append(valueChange("Name", before.getName(), after.getName()));
        if (!comparePatientBirthDate(before, after)) {
            // A birth date removed in the new version is not logged; only changed or added dates
            // are.
            if (after.getBirthDate() != null) {
                diff.append(valueChange("Birthdate", util_2.getStringFromDateCalendar(before.getBirthDate(), 0), util_2.getStringFromDateCalendar(after.getBirthDate(), 0)));
            }
        }

        diff.append(valueChange("Birthplace", before.getBirthPlace(), after.getBirthPlace()));
        if (before.getVipStatus() != after.getVipStatus()) {
            diff.append("Vip status changes: from ").append(before.getVipStatus()).append(" to ")
                    .append(after.getVipStatus()).append(". ");
        }
        // Sex is only compared when both are set, so a sex being added or cleared is not reported.
        if (before.getSex() != null && after.getSex() != null) {
            diff.append(valueChange("Sex", before.getSex().toString(), after.getSex().toString()));
        }

        if (!before.personIdentifiers.equals(after.getPersonIdentifiers())) {
            diff.append(PersonIdentifiers.getPersonIdentifiersDiffForAudit(before.personIdentifiers, after.personIdentifiers, false));
        }
        return diff.toString();
    }

    /**
     * Gives "Add x v. ", "Remove x v. " or "X changes: from a to b. ", or nothing when the values
     * are equal or both are empty.
     */
    private static StringBuilder valueChange(String valueName, String before, String after) {
        StringBuilder diff = new StringBuilder();
        if (StringUtils.isNotEmpty(before)) {
            if (!before.equals(after)) {
                if (StringUtils.isEmpty(after)) {
                    diff.append("Remove ").append(valueName.toLowerCase()).append(" ").append(before);
                } else {
                    diff.append(valueName).append(" changes: from ").append(before).append(" to ").append(after);
                }
                diff.append(". ");
            }
        } else {
            if (StringUtils.isNotEmpty(after)) {
                diff.append("Add ")
                        .append(valueName.toLowerCase())
                        .append(" ")
                        .append(after)
                        .append(". ");
            }
        }
        return diff;
    }

    /**
     * We compare identifiers
     * - if both lists are empty or are the same => true
     * - if list1 and list2 contains the same qualified identifiers but with different values (but we need to authorize temporary UID)=> false
     *
     * @param id1 the identifier to compare
     * @param id2 the other identifier to compare
     * @return true/false
     */
    public static boolean compareIdentifiersForReconciliation(PersonIdentifiers id1, PersonIdentifiers id2) {
        // Only issuers present in both sets are compared. An identifier in id2 that is temporary
        // never causes a mismatch, but a temporary one in id1 is still compared.
        for (PersonIdentifier id : id1.getAllIdentifiers()) {
            if (id2.containsOtherPatientIdWithIssuer(id.getIssuerObject())) {
                PersonIdentifier pid = id2.getIdentifierFromIssuer(id.getIssuerObject());
                if (!pid.isTemporary() && !pid.getValue().equals(id.getValue())) {
                    // qualified identifier are different
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Here we need to verify:
     * - if both names are not empty => names must be the same => true
     * - if one name is empty => true
     * - all other cases => false (both names are not empty and differ)
     *
     * @param p1 the first patient to compare
     * @param p2 the seconde patient to compare
     * @return true/false
     */
    public static boolean comparePatientName(Patient p1, Patient p2) {
        // Returns false only when both names are non-empty and different; the comparison is
        // case-sensitive.
        if (StringUtils.isNotEmpty(p1.getName())) {
            if (p1.getName().equals(p2.getName()) || StringUtils.isEmpty(p2.getName())) {
                return true;
            }
        } else {
            if (StringUtils.isNotEmpty(p2.getName())) {
                if (p2.getName().equals(p1.getName()) || StringUtils.isEmpty(p1.getName())) {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Here we need to verify:
     * - if at least one patient has a null date of birth => true
     * - if the first BD is before 1890 => false
     * - if BDs are the same => true else false.
     *
     * @param p1 the first patient for comparing
     * @param p2 the second patient for comparing
     * @return true/false
     */
    public static boolean comparePatientBirthDate(Patient p1, Patient p2) {
        Calendar calendar1890 = Calendar.getInstance();
        // Calendar months start at zero, so this is 1 February 1890, at the current time of day.
        calendar1890.set(1890, 1, 1);
        String bd1 = util_2.getStringFromDateCalendar(p1.getBirthDate(), 0);
        String bd2 = util_2.getStringFromDateCalendar(p2.getBirthDate(), 0);

        // A missing birth date on either side counts as a match, so incomplete records can still
        // be reconciled.
        if (p1.getBirthDate() == null || p2.getBirthDate() == null) {
            return true;
        } else {
            // Only the first patient's date is checked against the 1890 cutoff; a date on or
            // before it always gives false, even when both dates are equal.
            if (p1.getBirthDate() != null && p1.getBirthDate().after(calendar1890)) {
                return bd1 != null && bd1.equals(bd2);
            }
            return false;
        }
    }

}
