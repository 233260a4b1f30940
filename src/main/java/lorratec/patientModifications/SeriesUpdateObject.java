/*
 * Holds a requested change to a stored series (new patient demographics, series date and time,
 * exam, study and description fields) and applies it, stores it or hands it to exporters. Callers
 * fill the fields through setters, then treatLocalDB writes the change to the database through
 * LorratecSQL, and export passes the object to registered extensions. The object can be persisted
 * in two ways: a line-based text record (saveToDisk and readFromFile), where field order and line
 * count must agree, and Java serialization (writeObject and readObject), bracketed by start and
 * end tags, where read order must mirror write order. getPropertyValue exposes the fields under
 * numeric codes for the properties framework.
 */
package lorratec.patientModifications;

import com.lorratec.log.factory.LoggerFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;

import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.TMSerialiser;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.util_2;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.util.StringUtilities;
import lorratec.util.couple;
import lorratec.util.properties.IFunctionProperties;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

public class SeriesUpdateObject extends TMSerialiser implements IFunctionProperties, IProperties {
    /**
     * Fixed serialization id; the private writeObject and readObject below decide what actually
     * goes into the stream.
     */
    static final long serialVersionUID = 87654321L;

    /**
     * First line of every text record written by saveToDisk; readFromFile parses the fields only
     * when this exact string matches, and otherwise skips the record.
     */
    private static final String VERSION = "SeriesUpdateObject.1";

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Only TYPE_UPDATE makes treatLocalDB touch the database, and only it is written to disk as
     * SERIES_UPDATE.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_UPDATE = 1;

    /**
     * Completion codes; treatLocalDB returns RESULT_OK or RESULT_ERROR.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_DONT_STORE = 2;

    /**
     * saveToDisk writes null fields as the literal text null, except series date and time, which
     * it writes as empty lines.
     */
    private int type = TYPE_UNKNOWN;
    private String seriesIUID = null;
    private String elId = null;
    private String docId = null;
    private Calendar seriesDate = null;
    private Calendar seriesTime = null;
    /**
     * Moment the update was raised; the constructor sets it to now and both persistence formats
     * restore it.
     */
    private Calendar eventDateTime = null;
    private Patient newPatient = null;
    private String newExamIndex = null;
    private String newExamOrientation = null;
    private String newExamType = null;
    private String newDescription = null;
    private String newStudyIUID = null;
    private String newRequestNumber = null;
    private String newDicomStudyDescription = null;
    private String newDicomSeriesDescription = null;
    private String newPerformingPhysician = null;
    private String newOrderingPhysician = null;
    private String newMedicalNumber =null;
    private String objectURL = null;

    public SeriesUpdateObject() {
        setEventDateTime(Calendar.getInstance());
    }

    public void setEventDateTime(final Calendar calendar) {
        eventDateTime = calendar;
    }

    /**
     * Only the instant from getTime() reaches the formatter, so the output uses the JVM default
     * time zone rather than the calendar's own zone.
     */
    public String getEventDate() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(eventDateTime.getTime());
    }
    public String getEventTime() {
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return sdf.format(eventDateTime.getTime());
    }

    public String getNewExamIndex() {
        return newExamIndex;
    }
    public void setNewExamIndex(final String accNum) {
        newExamIndex = accNum;
    }

    public Patient getNewPatient() {
        return newPatient;
    }
    public void setNewPatient(final Patient p) {
        newPatient = p;
    }
    /**
     * Each patient setter creates an empty Patient on first use, so any one of them makes
     * newPatient non-null, and later setters fill that same instance.
     */
    public void setNewPatientName(final String pName) {
        if (newPatient == null)
            newPatient = new Patient();
        newPatient.setName(pName);
    }
    public void setNewPatientID(final String pID) {
        if (newPatient == null)
            newPatient = new Patient();
        // The ID is trimmed, so " 123 " is stored as "123"; null is passed through unchanged.
        newPatient.setPrimaryIdValue(pID == null ? null : pID.trim());
    }
    public void setNewPatientBirthDate(final Calendar dob) {
        if (newPatient == null)
            newPatient = new Patient();
        newPatient.setBirthDate(dob);
    }
    public void setNewPatientBirthPlace(final String birthPlace) {
        if (newPatient == null)
            newPatient = new Patient();
        newPatient.setBirthPlace(birthPlace);
    }
    public void setNewPatientSex(final Person.PersonSex sex) {
        if (newPatient == null)
            newPatient = new Patient();
        newPatient.setSex(sex);
    }

    public Calendar getSeriesDate() {
        return seriesDate;
    }
    public Calendar getSeriesTime() {
        return seriesTime;
    }
    /**
     * Both fields receive the same Calendar instance, so a later change through either reference
     * shows in both; the separate setters below keep them distinct.
     */
    public void setSeriesDateTime(final Calendar dateTime) {
        seriesDate = dateTime;
        seriesTime = dateTime;
    }

    public void setSeriesTime(final Calendar time) {
        seriesTime = time;
    }
    public void setSeriesDate(final Calendar date) {
        seriesDate = date;
    }
    public String getSeriesIUID() {
        return seriesIUID;
    }
    public String getElId() {
        return elId;
    }
    public String getDocId() {
        return docId;
    }
    /**
     * Splits the comma-separated docId, so "a,b" gives [a, b]; handling of null or blank tokens is
     * left to StringUtilities.
     */
    public List<String> getDocIds() {
        return StringUtilities.getTokensList(getDocId(), ",");
    }
    public void setSeriesIUID(final String seriesIUID) {
        this.seriesIUID = seriesIUID;
    }
    public void setElId(final String el) {
        elId = el;
    }
    public void setDocId(final String dId) {
        docId = dId;
    }
    public int getType() {
        return type;
    }

    public void setType(final int ty) {
        type = ty;
    }

    /**
     * readFromFile matches the SERIES_UPDATE text to restore TYPE_UPDATE; the unknown-type label
     * reads back as TYPE_UNKNOWN.
     */
    public String getStringType() {
        String s;
        switch (type) {
            case TYPE_UPDATE:
                s = "SERIES_UPDATE";
                break;
            default: s = "SERIES_UPDATE   UNKNOWN TYPE"; break;
        }
        return s;
    }

    @Override
    public String toString() {
        String s =     getStringType() +
            " @" + util_2.getStringFromCalendar(eventDateTime, 0) +
            ", seriesIUID=[" + seriesIUID + "]" +
            ", elId=[" + elId + "]" +
            ", docId(s)=[" + docId + "]" +
            ", new Patient=[" + newPatient + "]" +
            ", new series date=[" + util_2.getStringFromDateCalendar(seriesDate, 0) + "]" +
            ", new series time=[" + util_2.getStringHHMMSSmmmFromTimeCalendar(seriesTime, 0) + "]" +
            ", new AN=[" + newExamIndex + "]" +
            ", url=[" + objectURL + "]";
        // Optional fields are appended only when non-null, whereas the core fields above always
        // appear and print null when unset.
        if (newExamOrientation != null)
            s += ", examOrientation=[" + newExamOrientation +"]";
        if (newExamType != null)
            s += ", examType=[" + newExamType +"]";
        if (newDescription != null)
            s += ", description=[" + newDescription +"]";
        if (newStudyIUID != null)
            s += ", studyIUID=[" + newStudyIUID +"]";
        if (newRequestNumber != null)
            s += ", requestNumber=[" + newRequestNumber +"]";
        if (newDicomStudyDescription != null)
            s += ", dicom study description=[" + newDicomStudyDescription +"]";
        if (newDicomSeriesDescription != null)
            s += ", dicom series description=[" + newDicomSeriesDescription +"]";
        if (newPerformingPhysician != null)
            s += ", performing physician=[" + newPerformingPhysician +"]";
        if (newOrderingPhysician != null)
            s += ", ordering physician=[" + newOrderingPhysician +"]";
        if (newMedicalNumber != null)
            s += ", medicalNumber=[" + newMedicalNumber +"]";
        return s;
    }


    /**
     * Save class to a specified disk file.
     */
    public void saveToDisk(final DataOutputStream refFile) throws Exception {
        // save relevant properties to disk
        // record version of class used to save the file and number of lines that follow
        refFile.writeBytes(VERSION + "\n");
        // Number of data lines after this one; readFromFile uses it to decide how many optional
        // trailing fields exist, so it must change whenever a line is added below or removed.
        final int nbLines = 23;
        refFile.writeBytes(nbLines + "\n");
        refFile.writeBytes(getStringType() + "\n");
        refFile.writeBytes(util_2.getStringFromCalendar(eventDateTime, 0) + "\n");
        refFile.writeBytes(seriesIUID + "\n");
        refFile.writeBytes(elId + "\n");
        refFile.writeBytes(docId + "\n");
        // Name, identifiers and free text go through getBytes(), which uses the platform default
        // charset and may produce several bytes per character; writeBytes keeps only the low eight
        // bits of each char.
        if (newPatient != null && newPatient.getName() != null)
            refFile.write((newPatient.getName() + "\n").getBytes());
        else
            refFile.writeBytes("null\n");
        if (newPatient != null && newPatient.getPrimaryIdentifierValue() != null)
            refFile.write((newPatient.getPrimaryIdentifierValue() + "\n").getBytes());
        else
            refFile.writeBytes("null\n");
        if (newPatient != null && newPatient.getBirthDate() != null)
            refFile.writeBytes(util_2.getStringFromDateCalendar(newPatient.getBirthDate(), 0) + "\n");
        else
            refFile.writeBytes("null\n");
        // Sex is written as its DICOM equivalent, and readFromFile passes that text back to
        // Patient.setSex.
        if (newPatient != null && newPatient.getSex() != null)
            refFile.writeBytes(newPatient.getSex().getDicomEquivalent() + "\n");
        else
            refFile.writeBytes("null\n");
        // Unlike the other optional fields, a missing series date or time is written as an empty
        // line rather than as null.
        refFile.writeBytes((seriesDate == null ? "" : util_2.getStringFromDateCalendar(seriesDate, 0)) + "\n");
        refFile.writeBytes((seriesTime == null ? "" : util_2.getStringHHMMSSmmmFromTimeCalendar(seriesTime, 0)) + "\n");
        refFile.writeBytes(newExamIndex + "\n");
        refFile.writeBytes((newExamOrientation == null ? "null" : newExamOrientation) + "\n");
        refFile.writeBytes((newExamType == null ? "null" : newExamType) + "\n");
        refFile.write(((newDescription == null ? "null" : newDescription) + "\n").getBytes());
        refFile.writeBytes((newStudyIUID == null ? "null" : newStudyIUID) + "\n");
        refFile.writeBytes((newRequestNumber== null ? "null" : newRequestNumber) + "\n");
        refFile.write(((newDicomStudyDescription == null ? "null" : newDicomStudyDescription) + "\n").getBytes());
        refFile.write(((newDicomSeriesDescription == null ? "null" : newDicomSeriesDescription) + "\n").getBytes());
        refFile.write(((newPerformingPhysician == null ? "null" : newPerformingPhysician) + "\n").getBytes());
        refFile.write(((newOrderingPhysician == null ? "null" : newOrderingPhysician) + "\n").getBytes());
        // Birth place is the 22nd data line, after the physician fields, so the patient values are
        // split across the record and the reader applies it separately.
        if (newPatient != null && newPatient.getBirthPlace() != null)
            refFile.write((newPatient.getBirthPlace() + "\n").getBytes());
        else
            refFile.writeBytes("null\n");
        refFile.writeBytes((newMedicalNumber == null ? "null" : newMedicalNumber) + "\n");

    }


    /**
     * fill object with data from a previously saved data file
     */
    @SuppressWarnings("unused")
    public void readFromFile(final BufferedReader refFile) throws Exception {
        // Reads the version line and the count line first; the count is parsed on the matching
        // branch, or tried on the other branch to skip the record.
        String version = refFile.readLine();
        String line = refFile.readLine();
        if (VERSION.equals(version)) { // read file with known format
            final int lineCount = Integer.parseInt(line);
            line = refFile.readLine();
            if ("SERIES_UPDATE".equals(line))
                setType(SeriesUpdateObject.TYPE_UPDATE);
            else
                setType(SeriesUpdateObject.TYPE_UNKNOWN);
            line = refFile.readLine();
            eventDateTime = util_2.getCalendarFromString(line, 0);
            line = refFile.readLine();
            // The literal text null marks an absent value and leaves the field as it was.
            if (!"null".equals(line))
                seriesIUID = line;
            line = refFile.readLine();
            if (!"null".equals(line))
                elId = line;
            line = refFile.readLine();
            if (!"null".equals(line))
                docId = line;
            // A fresh Patient collects the four demographic lines and replaces newPatient only if
            // at least one of them was not null; when all four are null, newPatient is left as it
            // was.
            final Patient patient = new Patient();
            line = refFile.readLine();
            boolean sth = false;
            if (!"null".equals(line)) {
                patient.setName(line);
                sth = true;
            }
            line = refFile.readLine();
            if (!"null".equals(line)) {
                patient.setPrimaryIdValue(line);
                sth = true;
            }
            line = refFile.readLine();
            if (!"null".equals(line)) {
                patient.setBirthDate(util_2.getCalendarFromString(line, 0));
                sth = true;
            }
            line = refFile.readLine();
            if (!"null".equals(line)) {
                // Restores sex from its DICOM text through the String overload of setSex.
                patient.setSex(line);
                sth = true;
            }
            if (sth)
                newPatient = patient;
            line = refFile.readLine();
            if (!"null".equals(line))
                seriesDate = util_2.getCalendarFromString(line, 0);
            line = refFile.readLine();
            if (!"null".equals(line))
                seriesTime = util_2.getCalendarFromString(line, 0);
            line = refFile.readLine();
            if (!"null".equals(line))
                newExamIndex = line;
            if (lineCount > 12) {
                line = refFile.readLine();
                if (!"null".equals(line))
                    newExamOrientation = line;
            }
            if (lineCount > 13) {
                line = refFile.readLine();
                if (!"null".equals(line))
                    newExamType = line;
            }
            if (lineCount > 14) {
                line = refFile.readLine();
                if (!"null".equals(line))
                    newDescription = line;
            }
            if (lineCount > 15) {
                line = refFile.readLine();
                if (!"null".equals(line))
                    newStudyIUID = line;
            }
            if (lineCount > 16) {
                line = refFile.readLine();
                if (!"null".equals(line))
                    newRequestNumber = line;
            }
            if (lineCount > 17) {
                line = refFile.readLine();
                if (!"null".equals(line))
                    newDicomStudyDescription = line;
            }
            if (lineCount > 18) {
                line = refFile.readLine();
                if (!"null".equals(line))
                    newDicomSeriesDescription = line;
            }
            if (lineCount > 19) {
                line = refFile.readLine();
                if (!"null".equals(line))
                    newPerformingPhysician = line;
            }
            if (lineCount > 20) {
                line = refFile.readLine();
                if (!"null".equals(line))
                    newOrderingPhysician = line;
            }
            if (lineCount > 21) {
                line = refFile.readLine();
                // Birth place is applied only when a patient exists, for example one built from
                // the demographic lines above; otherwise the stored birth place is dropped.
                if (!"null".equals(line) && newPatient != null)
                    newPatient.setBirthPlace(line);
            }
            if (lineCount > 22) {
                line = refFile.readLine();
                if (!"null".equals(line))
                    newMedicalNumber = line;
            }
        } else {
            // Oops: unknown format...
            try {
                // if we can be certain line is line count, read right number of lines
                int nbLines = Integer.parseInt(line);
                // For an unknown version, the number of lines given by the count line is consumed
                // so the reader ends after this record, and every field keeps its current value.
                // If the count is not a number, the error is logged and nothing more is read.
                for (int i=0; i<nbLines; i++) {
                    line = refFile.readLine();
                }
            } catch (Throwable t) {
                LOGGER.error("Failed to deserialize object", t);
            }
        }
    }

    /**
     * @return completion state
     */
    public int treatLocalDB(final LorratecSQL mLorratecSQL) {
        // Any type other than TYPE_UPDATE is reported as done without touching the database.
        switch (type) {
            case TYPE_UPDATE: return treatLocalDB_update(mLorratecSQL);
            default: return RESULT_OK;
        }
    }

    /**
     * @return completion state
     */
    private int treatLocalDB_update(final LorratecSQL mLorratecSQL) {
        try {
            // first, patient needs updating?
            int patientI = -1;
            // Patient work happens only if the new patient has a name, a birth date, a sex other
            // than UNKNOWN or a global patient ID. A patient holding only a primary ID or a birth
            // place is not looked up, and patientI stays -1 for updateSeries.
            if (newPatient != null && (newPatient.getName() != null || newPatient.getBirthDate() != null
                    || (newPatient.getSex() != null && newPatient.getSex().compareTo(Person.PersonSex.UNKNOWN) != 0)
                    || newPatient.getGlobalPatientIdValue() != null)) {

                //look for existing Patient and update if required
                patientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(mLorratecSQL, null, newPatient);
                // A result of 0 means no match, so a full patient row is created. Any other value
                // is taken as the existing patient's key and is copied into newPatient before
                // updatePatient, so the update targets that row.
                if (patientI == 0) {
                    // patient is not found, create whole record
                    patientI = mLorratecSQL.createPatientInDB(newPatient);
                } else {
                    newPatient.setPatientI(patientI);
                    //patient found, update it
                    mLorratecSQL.updatePatient(newPatient, null);
                }

                // Catches a create that returned 0 or a negative key, and a negative lookup result
                // that went through the update branch.
                if (patientI < 1) { // still no patient? => deep trouble...
                    LOGGER.error("Impossible to create patient [{}]", newPatient);
                    return RESULT_ERROR;
                }
            }
            // patientI is -1 when no patient change was requested; otherwise it is the key of the
            // created or updated patient.
            mLorratecSQL.updateSeries(seriesIUID, elId, patientI,
                    seriesDate, seriesTime,
                    newExamIndex, newExamOrientation, newExamType,
                    newDescription, newStudyIUID, newRequestNumber, newDicomStudyDescription,
                    newDicomSeriesDescription, newPerformingPhysician, newOrderingPhysician,
                    newMedicalNumber);

        } catch (NoDBconnectionException ndbc) {
            // A missing connection returns an error without logging; any other failure is logged
            // together with the full toString description.
            return RESULT_ERROR;
        } catch (Throwable t) {
            LOGGER.error("SeriesUpdateObject = {}", toString(), t);
            return RESULT_ERROR;
        }
        return RESULT_OK;
    }

    /**
     * Writes a tagged block: start tag, fields in a fixed order, then end tag. readObject reads in
     * the same order, so a field added here must be added there at the same position.
     */
    private void writeObject(final java.io.ObjectOutputStream oos) throws java.io.IOException, ClassNotFoundException {
        oos.writeObject(new TAG("sSUO"));
        // Written as a boxed Integer, which readObject casts back.
        oos.writeObject(type); // write the type of object, could be useful for deserializers
        oos.writeObject(util_2.getStringFromCalendar(eventDateTime, 0));
        // readObject parses the number after El2D. (5 here) and passes it to Patient.fillFromOIS
        // together with the stream.
        oos.writeObject("El2D.5"); // write Patient version, allows simpler version distinction in deserializers
        oos.writeObject(seriesIUID);
        oos.writeObject(elId);
        oos.writeObject(docId);

        // When there is no patient, an empty person is written in its place, so the reader finds a
        // patient block at this position either way.
        if (newPatient != null)
            newPatient.writeToOOS(oos);
        else
            new Patient().writeEmptyPersonToOOS(oos);

        // Series date and time go through util_2 even when null; readObject applies them only when
        // the object it reads back is non-null.
        oos.writeObject(util_2.getStringFromDateCalendar(seriesDate, 0));
        oos.writeObject(util_2.getStringHHMMSSmmmFromTimeCalendar(seriesTime, 0));
        oos.writeObject(newExamIndex);
        oos.writeObject(getNewExamOrientation());
        oos.writeObject(getNewExamType());
        oos.writeObject(getNewDescription());
        oos.writeObject(getNewStudyIUID());
        oos.writeObject(getNewRequestNumber());
        oos.writeObject(getNewDicomStudyDescription());
        oos.writeObject(getNewDicomSeriesDescription());
        oos.writeObject(getNewPerformingPhysician());
        oos.writeObject(getNewOrderingPhysician());
        oos.writeObject(getNewMedicalNumber());

        oos.writeObject(new TAG("eSUO"));
    }

    private void readObject(final ObjectInputStream ois) throws java.io.IOException, ClassNotFoundException
    {
        try {
            Object obj = null;
            // Skips ahead to the start tag. Each getNextObject call then takes the next value and
            // is given the end tag, so reaching that tag can stop the read early.
            seek(ois, "sSUO");
            final String eTAG = "eSUO";
            obj = getNextObject(ois, eTAG);
            setType(((Integer)obj).intValue());
            obj = getNextObject(ois, eTAG);
            setEventDateTime(util_2.getCalendarFromString((String)obj, 0));
            obj = getNextObject(ois, eTAG);
            final String hv = (String)obj;
            // "El2D.5" gives 5; a marker without the prefix leaves -1, which is passed to
            // fillFromOIS unchanged.
            int versionInt = -1;
            if (hv.startsWith("El2D.")) {
                versionInt = Integer.parseInt(hv.substring(5));
            }
            obj = getNextObject(ois, eTAG);
            setSeriesIUID((String)obj);
            obj = getNextObject(ois, eTAG);
            setElId((String)obj);
            obj = getNextObject(ois, eTAG);
            setDocId((String)obj);

            final Patient p = new Patient();
            // fillFromOIS reports whether it filled a patient; on false, newPatient is cleared.
            if (p.fillFromOIS(ois, versionInt))
                setNewPatient(p);
            else
                setNewPatient(null);

            obj = getNextObject(ois, eTAG);
            if (obj != null)
                setSeriesDate(util_2.getCalendarFromString((String)obj, 0));
            obj = getNextObject(ois, eTAG);
            if (obj != null)
                setSeriesTime(util_2.getCalendarFromString((String)obj, 0));
            obj = getNextObject(ois, eTAG);
            setNewExamIndex((String)obj);
            obj = getNextObject(ois, eTAG);
            setNewExamOrientation((String)obj);
            obj = getNextObject(ois, eTAG);
            setNewExamType((String)obj);

            obj = getNextObject(ois, eTAG);
            setNewDescription((String)obj);

            obj = getNextObject(ois, eTAG);
            setNewStudyIUID((String)obj);

            obj = getNextObject(ois, eTAG);
            setNewRequestNumber((String)obj);

            obj = getNextObject(ois, eTAG);
            setNewDicomStudyDescription((String)obj);

            obj = getNextObject(ois, eTAG);
            setNewDicomSeriesDescription((String)obj);

            obj = getNextObject(ois, eTAG);
            setNewPerformingPhysician((String)obj);

            obj = getNextObject(ois, eTAG);
            setNewOrderingPhysician((String)obj);

            obj = getNextObject(ois, eTAG);
            setNewMedicalNumber((String)obj);

            // Advances to the end tag. An EndTAGException raised while reading is treated below as
            // normal completion, so any fields after that point keep their current values.
            seek(ois, eTAG);
        } catch (EOFException eof) {
            // end of file, deserial done
            throw new ClassNotFoundException("TAG [SUO] not found in input stream");
        } catch (TMSerialiser.EndTAGException  etag) {
            // normal end of block
        } catch (OptionalDataException od) {
            // end of file, deserial done
            throw new ClassNotFoundException("TAG [SUO] not found in input stream");
        } catch (Throwable t) {
            // Any other failure is logged and swallowed, which leaves the object partly filled.
            LOGGER.error("Failed to deserialize object", t);
        }
    }

    /**
     * Passes this object and the command EXPORT to every extension registered as
     * seriesUpdateExporter. A null result is logged for each extension that returns one, and an
     * empty list means nothing is exported.
     */
    public void export() {
        //get the exporter
        final String[] cmd = new String[1];
        cmd[0] = "EXPORT";
        final List<Extension>ext = ExtensionManager.getExtension("seriesUpdateExporter");
        for (final Extension anExt : ext) {
            final String result = (String) anExt.execute(new couple<SeriesUpdateObject, String[]>(SeriesUpdateObject.this, cmd));
            if (result == null)
                LOGGER.error("Serie Udpate Exporter execution failed for ElId {}", elId);
        }
    }

    public String getNewExamOrientation() {
        return newExamOrientation;
    }

    public void setNewExamOrientation(String newExamOrientation) {
        this.newExamOrientation = newExamOrientation;
    }

    public String getNewExamType() {
        return newExamType;
    }

    public void setNewExamType(String newExamDescription) {
        this.newExamType = newExamDescription;
    }

    public String getNewDescription() {
        return newDescription;
    }

    public void setNewDescription(String newLabel) {
        this.newDescription = newLabel;
    }

    public String getNewStudyIUID() {
        return newStudyIUID;
    }

    public void setNewStudyIUID(String newStudyIUID2) {
        this.newStudyIUID = newStudyIUID2;
    }

    public String getNewMedicalNumber () {
        return newMedicalNumber;
    }

    public void setNewMedicalNumber(String nMN) {
        newMedicalNumber = nMN;
    }

    public void setNewRequestNumber(final String rn) {
        newRequestNumber = rn;

    }

    public String getNewRequestNumber() {
        return newRequestNumber;
    }

    public void setNewDicomStudyDescription(final String newDescription) {
        newDicomStudyDescription = newDescription;

    }

    public void setNewDicomSeriesDescription(final String newDescription) {
        newDicomSeriesDescription = newDescription;

    }

    public String getNewDicomStudyDescription() {
        return newDicomStudyDescription;
    }

    public String getNewDicomSeriesDescription() {
        return newDicomSeriesDescription;
    }

    /**
     * @param newPerformingPhysician the newPerformingPhysician to set
     */
    public void setNewPerformingPhysician(String newPerformingPhysician) {
        this.newPerformingPhysician = newPerformingPhysician;
    }

    /**
     * @return the newPerformingPhysician
     */
    public String getNewPerformingPhysician() {
        return newPerformingPhysician;
    }

    /**
     * @param newOrderingPhysician the newOrderingPhysician to set
     */
    public void setNewOrderingPhysician(String newOrderingPhysician) {
        this.newOrderingPhysician = newOrderingPhysician;
    }

    /**
     * @return the newOrderingPhysician
     */
    public String getNewOrderingPhysician() {
        return newOrderingPhysician;
    }

    @Override
    public String getCategory() {
        // Category name reported through IProperties.
        return "SeriesUpdateObject";
    }

    @Override
    public Object getPropertyValue(final int[] propertyDescription, int position) throws PropertiesException {
        if (position > propertyDescription.length)
            throw new PropertiesException(this, propertyDescription);
        // Reads the code at position. Code 106 steps to the next entry to choose a patient field:
        // {106, 101} at position 0 returns the patient name, and {106, 999} throws. Any code not
        // listed throws PropertiesException.
        switch (propertyDescription[position]) {
            // Codes 1000 to 1003 return the event and series date and time as formatted strings,
            // not as Calendars.
            case 1000 : return util_2.getStringFromDateCalendar(eventDateTime, 0);
            case 1001 : return util_2.getStringFromTimeCalendar(eventDateTime);
            case 1002 : return util_2.getStringFromDateCalendar(seriesDate, 0);
            case 1003 : return util_2.getStringFromTimeCalendar(seriesTime);
            case 176 : return newRequestNumber;
            case 171 : return docId;
            case 145 : return newDicomSeriesDescription;
            case 144 : return seriesIUID;
            case 143 : return newDicomStudyDescription;
            case 142 : return newStudyIUID;
            case 113 : return newExamOrientation;
            case 112 : return newExamType;
            case 109 : return newPerformingPhysician;
            case 108 : return newOrderingPhysician;
            case 107 : return newExamIndex;
            // With no patient, code 106 returns null without reading the sub-code.
            case 106 :
                if (newPatient != null) {
                    position++;
                    switch (propertyDescription[position]) {
                        case 100 : return newPatient.getPrimaryIdentifierValue();
                        case 101 : return newPatient.getName();
                        // Sex is returned as the PersonSex value itself, while the birth date is
                        // formatted to a string.
                        case 174 : return newPatient.getSex();
                        case 200 : return util_2.getStringFromDateCalendar(newPatient.getBirthDate(), 0);
                        case 206 : return newPatient.getBirthPlace();
                        default: throw new PropertiesException(this, propertyDescription);
                    }
                } else
                    return null;
            case 100 : return elId;
            default : throw new PropertiesException(this, propertyDescription);
        }
    }

}
