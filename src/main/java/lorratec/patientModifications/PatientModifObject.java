/*
 * Carries one patient demographics change (create, update, merge or delete) as old and new name,
 * birth date, sex, VIP flag, birthplace and identifier sets. It applies that change to the local
 * database through LorratecSQL, or to the worklist database through LorratecWkDbSql. treatLocalDB
 * and treatLocalWklDB dispatch on the type field. The update and merge paths find stored patients
 * by the old identifiers, compare fields with isUpdateNeeded, fold duplicates together with
 * transferNewToOldPatients and mergeExistingPatientInDB, and patch birth date, sex, VIP and
 * birthplace with one UPDATE statement. These paths fall back into each other, and they rewrite
 * the type field and the inWklMergeFallback flag to steer those fallbacks or stop them. The object
 * can also be written to a line-based text file and to Java serialization, applied to an ElMM's
 * patient, audited, and, for event originators, turned into a routed 'Patient Arrived' summary
 * document.
 */
package lorratec.patientModifications;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.core.collection.CollectionsUtils;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OptionalDataException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.DocMM;
import lorratec.db.ElMM;
import lorratec.db.NoDBconnectionException;
import lorratec.db.Patient;
import lorratec.db.Person;
import lorratec.db.SearchEngineExtension;
import lorratec.db.TMSerialiser;
import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.LorratecWkDbSql;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.identifier.PersonIdentifiers;
import lorratec.db.util_2;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.om.dm;
import lorratec.om.image.dicomStudy;
import lorratec.om.routingDm.routingDm;
import lorratec.service.events.PatientMergedEvent;
import lorratec.service.events.PatientUpdatedEvent;
import lorratec.util.DateUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDBException;
import lorratec.worklist.WkObject;

import telvetro.entity.tmaa.extension.ImageToDicom;

/**
 * Holds one change request, and the same instance is changed while it is processed: the treat
 * methods rewrite type and, in the local update path, the old identifiers, name, birth date and
 * birthplace.
 */
public class PatientModifObject extends PM_ObjectURL {

    static final long serialVersionUID = 87654321L;

    /**
     * First line of the saveToDisk text format; readFromFile parses the remaining lines only when
     * the first line equals this text exactly.
     */
    private static final String VERSION = "PatientModifObject.1";

    /**
     * Property keys read by generateAndStorePatientSummary: the modality defaults to PS, the
     * description to Patient summary, and a non-blank comma-separated recipients list is what
     * enables the summary document at all.
     */
    private static final String PATIENT_ARRIVED_MODALITY = "patient.arrived.modality";
    private static final String PATIENT_ARRIVED_DESCRIPTION = "patient.arrived.description";
    private static final String PATIENT_ARRIVED_RECIPIENTS = "patient.arrived.recipients";

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_PATIENT);

    /**
     * Values for the type field; treatLocalDB handles every one of them except TYPE_UNKNOWN, while
     * treatLocalWklDB handles only TYPE_UPDATE and TYPE_MERGE.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_UPDATE = 1;
    public static final int TYPE_MERGE = 2;
    public static final int TYPE_NEW = 3;
    public static final int TYPE_DELETE = 4;

    /**
     * Results of the treat methods. RESULT_OK is the smallest value, which treatLocalDB_update
     * relies on when it folds the outcomes for several patients with Math.min.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_DONT_STORE = 2;

    /* members variable */

    private int type;
    /**
     * When the change happened. The default constructor sets it to now, setEventDate and
     * setEventTime patch parts of it in place, and either of them sets it to null when parsing
     * fails.
     */
    private java.util.Calendar eventDateTime;

    /**
     * The old values identify the stored patient or patients to change: the treat methods search
     * with the old identifiers plus the old name, and the update paths also add the old birth
     * date.
     */
    private String oldPatientName;
    private java.util.Calendar oldPatientBirthDate;
    private String oldPatientBirthplace;

    /**
     * The new values are applied to the patient, and a null field means that attribute is not
     * being changed: isUpdateNeeded, createNewPatientForUpdate, modifyElMM and the merge UPDATE
     * statements all skip nulls.
     */
    private String newPatientName;
    private java.util.Calendar newPatientBirthDate;
    private String newPatientSex;
    /**
     * A Boolean rather than a boolean, so that null can mean no VIP change;
     * disableVipUpdateFromHl7 sets it to null for exactly that reason.
     */
    private Boolean newPatientVip;
    private String newPatientBirthplace;

    /**
     * Both sets start empty. Callers must keep them non-null: many methods here dereference them
     * directly, and only setOldPatientID, setNewPatientID and setNewPatientIdentifier recreate a
     * missing set.
     */
    private PersonIdentifiers oldPersonIdentifiers = new PersonIdentifiers();
    private PersonIdentifiers newPersonIdentifiers = new PersonIdentifiers();

    /**
     * Transient, so it is false again after deserialization; together with the recipients
     * property, it decides whether generateAndStorePatientSummary does anything.
     */
    private transient boolean isEventOriginator;

    /**
     * Where the change came from. It is only read back through getSource and getSourceDescription,
     * and toString includes the latter.
     */
    public enum Source {
        MANUAL, RELAYED, AUTOMATIC
    };

    /**
     * Transient. When the object is deserialized, Java does not run this initializer, so source is
     * null afterwards, and getSourceDescription reports that as unknown.
     */
    private transient Source source = Source.MANUAL;

    /**
     * Appended in parentheses by getSourceDescription when it is not null.
     */
    private transient String sourceAdditionalInfo;

    /**
     * Transient. When set, audits in the update and merge paths record this user as the source,
     * and mergeExistingPatientInDB passes it to deletePatient.
     */
    private transient UserInstance userInstance = null;

    /**
     * Set by treatLocalWklDB_merge while it falls back to treatLocalWklDB_Update, so that the
     * update does not jump straight back into the merge. A finally block resets it, so an
     * exception cannot leave it set.
     */
    private transient boolean inWklMergeFallback = false;

    /**
     * Starts as TYPE_UNKNOWN, so treatLocalDB returns RESULT_DONT_STORE and treatLocalWklDB
     * returns RESULT_ERROR until setType is called.
     */
    public PatientModifObject() {
        type = TYPE_UNKNOWN;
        setEventDateTime(java.util.Calendar.getInstance());
    }

    /**
     * Shallow copy: the Calendars and both identifier sets are shared with sourcePmo, so
     * setEventDate or setEventTime on either object changes the event time of both. The transient
     * fields (source, originator flag, user and fallback flag) are not copied and keep their
     * defaults.
     */
    public PatientModifObject(PatientModifObject sourcePmo) {
        this.type = sourcePmo.type;
        this.eventDateTime = sourcePmo.eventDateTime;
        this.oldPatientName = sourcePmo.oldPatientName;
        this.oldPatientBirthDate = sourcePmo.oldPatientBirthDate;
        this.oldPatientBirthplace = sourcePmo.oldPatientBirthplace;
        this.newPatientName = sourcePmo.newPatientName;
        this.newPatientBirthDate = sourcePmo.newPatientBirthDate;
        this.newPatientSex = sourcePmo.newPatientSex;
        this.newPatientVip = sourcePmo.newPatientVip;
        this.newPatientBirthplace = sourcePmo.newPatientBirthplace;
        this.oldPersonIdentifiers = sourcePmo.oldPersonIdentifiers;
        this.newPersonIdentifiers = sourcePmo.newPersonIdentifiers;
    }

    /* get, set, is */

    public int getType() {
        return (type);
    }

    public void setType(int type) {
        this.type = type;
    }

    public Calendar getEventDateTime() {
        return (eventDateTime);
    }

    public void setEventDateTime(Calendar eventDateTime) {
        this.eventDateTime = eventDateTime;
    }

    /**
     * Parses strictly, with lenient mode off, using the given SimpleDateFormat pattern, then
     * copies only year, month and day into eventDateTime and keeps its time of day. If
     * eventDateTime is null, it is first created as now. On a parse error eventDateTime becomes
     * null, so a following setEventTime starts again from the current date.
     */
    public void setEventDate(String date, String format) {
        try {
            if (eventDateTime == null) {
                eventDateTime = java.util.Calendar.getInstance();
            }

            java.text.DateFormat df = new java.text.SimpleDateFormat(format);
            df.setLenient(false);
            // The parsed value goes into a separate Calendar so that only the chosen fields are
            // transferred; the time part that a date-only pattern leaves in it is never copied.
            java.util.Calendar d = java.util.Calendar.getInstance();
            d.setTime(df.parse(date));
            eventDateTime.set(java.util.Calendar.YEAR, d.get(java.util.Calendar.YEAR));
            eventDateTime.set(java.util.Calendar.MONTH, d.get(java.util.Calendar.MONTH));
            eventDateTime.set(java.util.Calendar.DAY_OF_MONTH, d.get(java.util.Calendar.DAY_OF_MONTH));
        } catch (java.text.ParseException e) {
            eventDateTime = null;
            LOGGER.error("error in parsing [" + date + "]");
        }
    }

    /**
     * Works like setEventDate, but for hour, minute and second. Milliseconds keep whatever
     * eventDateTime already held, and a parse error likewise sets eventDateTime to null.
     */
    public void setEventTime(String time, String format) {
        try {
            if (eventDateTime == null) {
                eventDateTime = java.util.Calendar.getInstance();
            }

            java.text.DateFormat df = new java.text.SimpleDateFormat(format);
            df.setLenient(false);
            java.util.Calendar d = java.util.Calendar.getInstance();
            d.setTime(df.parse(time));
            eventDateTime.set(java.util.Calendar.HOUR_OF_DAY, d.get(java.util.Calendar.HOUR_OF_DAY));
            eventDateTime.set(java.util.Calendar.MINUTE, d.get(java.util.Calendar.MINUTE));
            eventDateTime.set(java.util.Calendar.SECOND, d.get(java.util.Calendar.SECOND));
        } catch (java.text.ParseException e) {
            eventDateTime = null;
            LOGGER.error("error in parsing [" + time + "]");
        }
    }

    public String getNewPatientID() {
        return (newPersonIdentifiers.getPrimaryIdentifier().getValue());
    }

    /**
     * Creates the set when it is null, then sets the primary value through setIdentifierValue;
     * readObject rebuilds the new primary ID this way before the full identifier block is read.
     */
    public void setNewPatientID(String newPatientID) {
        if (newPersonIdentifiers == null) {
            newPersonIdentifiers = new PersonIdentifiers();
        }
        newPersonIdentifiers.setIdentifierValue(newPatientID);
    }

    /**
     * Replaces the primary identifier object itself, issuer included, whereas setNewPatientID only
     * sets a value.
     */
    public void setNewPatientIdentifier(PersonIdentifier personIdentifier) {
        if (newPersonIdentifiers == null) {
            newPersonIdentifiers = new PersonIdentifiers();
        }
        newPersonIdentifiers.setPrimaryIdentifier(personIdentifier);
    }
    
    /**
     * Reads getPrimaryValue of the new set; equals compares two objects through this getter.
     */
    public String getNewOtherPatientId() {
        return (newPersonIdentifiers.getPrimaryValue());
    }
    
    /**
     * Both overloads append to the other-ID list of the new set; readFromFile and readObject use
     * the String form to restore the saved global or other ID.
     */
    public void setNewOtherPatientId(PersonIdentifier newOtherPatientId) {
        newPersonIdentifiers.addOtherPatientId(newOtherPatientId);
    }
    
    public void setNewOtherPatientId(String newOtherPatientId) {
        newPersonIdentifiers.addOtherPatientId(newOtherPatientId);
    }

    public PersonIdentifiers getOldPersonIdentifiers() {
        return oldPersonIdentifiers;
    }
    
    public PersonIdentifiers getNewPersonIdentifiers() {
        return newPersonIdentifiers;
    }

    /**
     * Returns an empty string, not null, when the old set has no primary identifier; it returns
     * null only if that identifier holds a null value.
     */
    public String getOldPatientID() {
        if (oldPersonIdentifiers.getPrimaryIdentifier() != null) {
            return (oldPersonIdentifiers.getPrimaryIdentifier().getValue());
        }
        return "";
    }

    /**
     * Builds the routing file name from the old primary ID value. If that is null, it uses the
     * global ID, else the first stored identifier, else unknownid followed by a random number from
     * 0 to 999. Because getOldPatientID returns an empty string when there is no primary
     * identifier, these fallbacks are reached only when a primary identifier exists with a null
     * value.
     */
    public String getFileNameForRoutingDM() {
        if (getOldPatientID() == null) {
            if (oldPersonIdentifiers != null && oldPersonIdentifiers.getAllIdentifiers().size() > 0) {
                if (StringUtils.isNotEmpty(oldPersonIdentifiers.getGlobalPatientIdValue())) {
                    return oldPersonIdentifiers.getGlobalPatientIdValue();
                } else {
                    return oldPersonIdentifiers.getAllIdentifiers().get(0).getValue();
                }
            }
            // Math.random is always below 1, so the suffix runs from 0 to 999; for example, 0.4567
            // gives unknownid456. Two calls can therefore produce different names.
            return "unknownid" + ((int) (1000 * Math.random()));
        } else {
            return getOldPatientID();
        }
    }

    /**
     * Sets the old primary value, creating the set first when it is null; readFromFile and
     * readObject restore the old primary ID through the identifier setters in the same way.
     */
    public void setOldPatientID(String oldPatientID) {
        if (oldPersonIdentifiers == null) {
            oldPersonIdentifiers = new PersonIdentifiers();
        }
        oldPersonIdentifiers.setIdentifierValue(oldPatientID);
    }
    
    public void setOldPersonIdentifiers(PersonIdentifiers personIdentifiers) {
        oldPersonIdentifiers = personIdentifiers;
    }

    public java.util.Calendar getOldPatientBirthDate() {
        return (oldPatientBirthDate);
    }

    public void setOldPatientBirthDate(Calendar oldPatientBirthDate) {
        this.oldPatientBirthDate = oldPatientBirthDate;
    }
    
    public String getOldPatientBirthplace() {
        return (oldPatientBirthplace);
    }
    
    public void setOldPatientBirthplace(String birthplace) {
        this.oldPatientBirthplace = birthplace;
    }
    
    public String getNewPatientBirthplace() {
        return (newPatientBirthplace);
    }
    
    public void setNewPatientBirthplace(String birthplace) {
        this.newPatientBirthplace = birthplace;
    }
    
    public void setNewPersonIdentifiers(PersonIdentifiers personIdentifiers) {
        newPersonIdentifiers = personIdentifiers;
    }

    /**
     * Parses strictly with the given pattern into a fresh Calendar, which replaces the old birth
     * date entirely, time fields included. On a parse error the field becomes null, and the
     * failure is only logged.
     */
    public void setOldPatientBirthDate(String oldPatientBD, String format) {
        try {
            java.text.DateFormat df = new java.text.SimpleDateFormat(format);
            df.setLenient(false);
            oldPatientBirthDate = java.util.Calendar.getInstance();
            oldPatientBirthDate.setTime(df.parse(oldPatientBD));
        } catch (java.text.ParseException e) {
            oldPatientBirthDate = null;
            LOGGER.error("error in parsing [" + oldPatientBD + "]");
        }
    }

    public String getOldPatientName() {
        return (oldPatientName);
    }

    public void setOldPatientName(String oldPatientName) {
        this.oldPatientName = oldPatientName;
    }

    public java.util.Calendar getNewPatientBirthDate() {
        return (newPatientBirthDate);
    }

    /**
     * Parses the same strict way as setOldPatientBirthDate. Because a null new birth date means no
     * change downstream, a string that fails to parse is treated as not changing the birth date at
     * all.
     */
    public void setNewPatientBirthDate(String newPatientBD, String format) {
        try {
            java.text.DateFormat df = new java.text.SimpleDateFormat(format);
            df.setLenient(false);
            newPatientBirthDate = java.util.Calendar.getInstance();
            newPatientBirthDate.setTime(df.parse(newPatientBD));
        } catch (java.text.ParseException e) {
            newPatientBirthDate = null;
            LOGGER.error("error in parsing [" + newPatientBD + "]");
        }
    }

    public void setNewPatientBirthDate(Calendar date) {
        newPatientBirthDate = date;
    }

    public String getNewPatientName() {
        return (newPatientName);
    }

    public void setNewPatientName(String newPatientName) {
        this.newPatientName = newPatientName;
    }

    public String getNewPatientSex() {
        return (newPatientSex);
    }

    /**
     * Keeps the previous value when Person.PersonSex.isValidSex rejects the input, and only logs a
     * warning. readObject goes through this check too, so an invalid stored sex is left null after
     * reading.
     */
    public void setNewPatientSex(String newPatientSex) {
        if (Person.PersonSex.isValidSex(newPatientSex)) {
            this.newPatientSex = newPatientSex;
        } else {
            LOGGER.warn("invalid sex [" + newPatientSex + "] for patient modif object " + this);
        }
    }

    public Boolean getNewPatientVip() {
        return newPatientVip;
    }

    public void setNewPatientVip(Boolean newPatientVip) {
        this.newPatientVip = newPatientVip;
    }

    /**
     * Text used by toString and as the type line of saveToDisk. TYPE_DELETE and TYPE_UNKNOWN share
     * the fallback text, so readFromFile restores both of them as TYPE_UNKNOWN.
     */
    private String getStringType() {
        switch (type) {
        case TYPE_MERGE:
            return ("PATIENT_MERGE");
        case TYPE_UPDATE:
            return ("PATIENT_UPDATE");
        case TYPE_NEW:
            return ("PATIENT_CREATE");
        }
        return ("PATIENT_MODIFICATION" + "   UNKNOWN TYPE");
    }

    @Override
    public String toString() {
        String s;
        // The old fields are always printed, but the new ones only when set, in line with the rule
        // that a null new field means no change.
        s = getStringType() + " @" + util_2.getStringFromCalendar(eventDateTime, 0);
        s += ", old PI=[" + oldPersonIdentifiers.getPrimaryValue() + "]";
        s += ", old PN=[" + oldPatientName + "]";
        s += ", old PBD=[" + util_2.getStringFromDateCalendar(oldPatientBirthDate, 0) + "]";
        s += ", new PI=[" + newPersonIdentifiers.getPrimaryValue() + "]";
        if (newPatientName != null) {
            s += ", PN=[" + newPatientName + "]";
        }
        if (newPatientBirthDate != null) {
            s += ", PBD=[" + util_2.getStringFromDateCalendar(newPatientBirthDate, 0) + "]";
        }
        if (newPatientSex != null) {
            s += ", sex=[" + newPatientSex + "]";
        }
        if (newPatientVip != null) {
            s += ", vip=[" + newPatientVip + "]";
        }
        if (newPersonIdentifiers.getGlobalPatientIdValue() != null) {
            s += ", newOtherPatientId=[" + newPersonIdentifiers.getGlobalPatientIdValue() + "]";
        }
        // The loop starts at index 1, so the first entry of the other-ID list is not printed by
        // it.
        if (newPersonIdentifiers.getOtherPatientIds().size() > 1) {
            for (int i = 1; i < newPersonIdentifiers.getOtherPatientIds().size(); i++) {
                s += ", newOtherPatientId=[" + newPersonIdentifiers.getOtherPatientIds().get(i).getValue() + "]";
            }
        }
        if (newPatientBirthplace != null) {
            s += ", newBirthPlace=[" + newPatientBirthplace + "]";
        }
        s += ", url=[" + getObjectURL() + "], Source = [" + getSourceDescription() + "]";
        if (isEventOriginator) {
            s += ", event originator";
        }
        return (s);
    }

    /**
     * Writes the line-based format that readFromFile parses. The order is: version, a count line,
     * type, event time, old and new primary values, new name, new birth date, new sex, old name,
     * old birth date, new global ID and new birthplace, then the new and old identifier blocks.
     * Missing optional values become empty lines, which readFromFile turns back into null. refFile
     * must be a DataOutputStream, because the identifier blocks are written through a cast.
     */
    public void saveToDisk(DataOutput refFile) throws Exception {
        refFile.writeBytes(VERSION + "\n");
        // Count line; readFromFile reads it but does not use its value.
        refFile.writeBytes(7 + "\n");
        refFile.writeBytes(getStringType() + "\n");
        refFile.writeBytes((util_2.getStringFromCalendar(eventDateTime, 0)) + "\n");

        // Free-text fields use write(getBytes()) rather than writeBytes, because writeBytes keeps
        // only the low byte of each char and would corrupt non-ASCII names; getBytes uses the
        // platform default charset.
        refFile.write(((oldPersonIdentifiers.getPrimaryValue()) + "\n").getBytes());
        refFile.write(((newPersonIdentifiers.getPrimaryValue()) + "\n").getBytes());
        refFile.write(((newPatientName == null ? "" : newPatientName) + "\n").getBytes());
        refFile.writeBytes((newPatientBirthDate == null ? "" : util_2.getStringFromCalendar(newPatientBirthDate,
                0)) + "\n");
        refFile.writeBytes((newPatientSex == null ? "" : newPatientSex) + "\n");
        refFile.write(((oldPatientName == null ? "" : oldPatientName) + "\n").getBytes());
        refFile.writeBytes((oldPatientBirthDate == null ? "" : util_2.getStringFromCalendar(oldPatientBirthDate,
                0)) + "\n");
        refFile.write(((newPersonIdentifiers.getGlobalPatientIdValue() == null ? "" : newPersonIdentifiers
                .getGlobalPatientIdValue()) + "\n").getBytes());
        refFile.write(((newPatientBirthplace == null ? "" : newPatientBirthplace) + "\n").getBytes());

        //write new patient ids and old patient ids
        newPersonIdentifiers.writeToFile((DataOutputStream) refFile);
        if (oldPersonIdentifiers != null) {
            oldPersonIdentifiers.writeToFile((DataOutputStream) refFile);
        }
    }

    /**
     * Reads the format written by saveToDisk, in exactly the same line order. A first line other
     * than VERSION leaves the object unchanged after two lines have been consumed. Empty lines
     * leave the matching field unset, and oldPatientBirthplace is not part of the format.
     */
    public void readFromFile(BufferedReader refFile) throws Exception {
        String version = refFile.readLine(); //(generic PM OBJ version..)
        String line = refFile.readLine(); //number of lines to read
        if (VERSION.equals(version)) {
            line = refFile.readLine();
            switch (line) {
            case "PATIENT_UPDATE":
                setType(TYPE_UPDATE);
                break;
            case "PATIENT_MERGE":
                setType(TYPE_MERGE);
                break;
            case "PATIENT_CREATE":
                setType(TYPE_NEW);
                break;
            default:
                setType(TYPE_UNKNOWN);
            }

            line = refFile.readLine();
            eventDateTime = util_2.getCalendarFromString(line, 0);
            // The primary values are set on the current sets first; the identifier blocks at the
            // end are then read into these same sets.
            oldPersonIdentifiers.setIdentifierValue(refFile.readLine());
            newPersonIdentifiers.setIdentifierValue(refFile.readLine());
            line = refFile.readLine();
            if (!line.isEmpty()) {
                newPatientName = line;
            }
            line = refFile.readLine();
            if (!line.isEmpty()) {
                newPatientBirthDate = util_2.getCalendarFromString(line, 0);
            }
            line = refFile.readLine();
            if (!line.isEmpty()) {
                newPatientSex = line;
            }
            line = refFile.readLine();
            if (!line.isEmpty()) {
                oldPatientName = line;
            }
            line = refFile.readLine();
            if (!line.isEmpty()) {
                oldPatientBirthDate = util_2.getCalendarFromString(line, 0);
            }
            // The global-ID line written by saveToDisk is added back through addOtherPatientId.
            line = refFile.readLine();
            if (!line.isEmpty()) {
                newPersonIdentifiers.addOtherPatientId(line);
            }
            line = refFile.readLine();
            if (!line.isEmpty()) {
                newPatientBirthplace = line;
            }

            newPersonIdentifiers.readFromFile(refFile);
            oldPersonIdentifiers.readFromFile(refFile);
        }
    }

    /**
     * treat a PatientModifObject into the local database
     * 
     * return RESULT_OK if action was done
     * RESULT_ERROR if a database error, or an out of memory error occurred. In this case, the PatientModifObject could
     * be treated again. RESULT_DONT_STORE if we don't have modify anything.
     */
    public int treatLocalDB(LorratecSQL mLorratecSQL) {
        // TYPE_UNKNOWN and any value outside the constants fall through to RESULT_DONT_STORE.
        switch (type) {
        case TYPE_UPDATE:
            return treatLocalDB_update(mLorratecSQL);
        case TYPE_MERGE:
            return treatLocalDB_merge(mLorratecSQL,0);
        case TYPE_NEW:
            return treatLocalDB_new(mLorratecSQL);
        case TYPE_DELETE:
            return treatLocalDB_delete(mLorratecSQL);
        }
        return (RESULT_DONT_STORE);
    }

    /**
     * Only updates and merges apply to the worklist database. Every other type, TYPE_NEW included,
     * returns RESULT_ERROR here, whereas treatLocalDB returns RESULT_DONT_STORE for unknown types.
     */
    public int treatLocalWklDB(LorratecWkDbSql lorratecWkDbSql) {
        switch (type) {
        case TYPE_UPDATE:
            return treatLocalWklDB_Update(lorratecWkDbSql);
        case TYPE_MERGE:
            return treatLocalWklDB_merge(lorratecWkDbSql);
        }
        return (RESULT_ERROR);
    }

    /**
     * Update path for the local database. It first asks findPatientIAndUpdateIfNeeded for a
     * patient matching the new data; if one is found, it merges onto that patient and returns when
     * the merge succeeds. Otherwise it searches by the old identifiers, name and birth date. With
     * no match the patient is created as new; several identifier-only matches are reconciled
     * first; every remaining match is updated where isUpdateNeeded says so. The result is
     * RESULT_OK if any patient changed, otherwise RESULT_DONT_STORE.
     */
    private int treatLocalDB_update(LorratecSQL mLorratecSQL) {
        try {
            // Search for other HospitalId in LorratecID/LocalID
            Patient newPatient = createNewPatientForUpdate();
            int patientI = 0;
            patientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(mLorratecSQL, null, newPatient, this);

            int result = RESULT_DONT_STORE;
            if (patientI > 0) {
                // Reached when treatLocalDB_merge found no new patient and came back here with
                // type TYPE_MERGE. A found patient is then enough, and returning here avoids a
                // second merge call that would bounce between the two methods.
                if (type == TYPE_MERGE) {//no need to continue
                    return RESULT_OK;
                }
                // Forces TYPE_UPDATE before merging, so that if treatLocalDB_merge again finds no
                // new patient it returns RESULT_ERROR instead of calling back into this method.
                type = TYPE_UPDATE;
                newPatient.setPatientI(patientI);
                // Read before the merge, so that afterwards the old identifiers held by this
                // object, which PatientUpdatedEvent listeners receive through this object, are
                // those the stored patient had before it changed.
                Patient before_merge = LorratecSqlHelper.getPatient(mLorratecSQL, patientI);
                // Passing patientI lets treatLocalDB_merge return RESULT_OK at once when the only
                // old match is this same patient. Any result other than RESULT_OK falls through to
                // the identifier search below.
                result = treatLocalDB_merge(mLorratecSQL, patientI);
                if (before_merge != null) {
                    this.setOldPersonIdentifiers(before_merge.getPersonIdentifiers());
                }
                if (result == RESULT_OK) {
                    LorratecSQL.getEventProducer().fireEvent(new PatientUpdatedEvent(this, newPatient, mLorratecSQL));
                    return (result);
                }
            }
            // Perform a search with other HospId, PBD/PN
            List<Patient> patients = mLorratecSQL.findPatientIFromIdentifiers(oldPersonIdentifiers, oldPatientName, oldPatientBirthDate);

            // Merging the old identifiers into the new set keeps them on the created patient.
            // Setting TYPE_UPDATE makes treatLocalDB_new skip its existing-patient lookup, which
            // was already done above; that method then sets TYPE_NEW itself.
            if (patients == null) { // if we don't have the old patient in db, then store the received new as NEW
                newPersonIdentifiers = PersonIdentifiers.mergePersonIdentifiers(newPersonIdentifiers, oldPersonIdentifiers);
                type = TYPE_UPDATE;
                return (treatLocalDB_new(mLorratecSQL));
            } else {
                // An identifier-only search that hits several patients is ambiguous.
                // patientReconciliation merges look-alike duplicates in the database and removes
                // them from the list; if more than one patient is still left, nothing is changed.
                if (patients.size() > 1 && oldPatientName == null && oldPatientBirthDate == null) {
                    patientReconciliation(patients, mLorratecSQL);
                    if (patients.size() > 1) {
                        LOGGER.error("Several patients found with identifiers [{}]", oldPersonIdentifiers);
                        return RESULT_DONT_STORE;
                    }
                }

                for (Patient oldPatient : patients) {
                    newPatient.setPatientI(oldPatient.getPatientI());
                    // Each match receives the same new data under its own patientI, and a match
                    // that already holds the new values is skipped.
                    if (isUpdateNeeded(newPatient, oldPatient)) {
                        mLorratecSQL.updatePatient(newPatient, oldPatient);
                        auditPatientModif(newPatient, oldPatient, userInstance);
                        // Records the stored values that were replaced, so later readers of this
                        // object see the real previous state; with several matches, the last
                        // updated patient wins.
                        updateOldPatientInformation(oldPatient);
                        // We inform that locally update occurred
                        LorratecSQL.getEventProducer().fireEvent(new PatientUpdatedEvent(this, newPatient, mLorratecSQL));
                        try {
                            // A missing extension is skipped, and extension failures are only
                            // logged, so they do not change the result.
                            SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
                            if (extension != null) {
                                extension.patientUpdate(oldPatient, newPatient);
                            }
                        } catch (Exception e) {
                            LOGGER.error("Impossible to update patients in the SearchEngine", e);
                        }
                        // Math.min keeps RESULT_OK (0) once any patient has been updated. For two
                        // matches where only the first changes, the result goes from 2 to 0 and
                        // then stays at min(0, 2) = 0.
                        result = Math.min(result, RESULT_OK);
                    } else {
                        result = Math.min(result, RESULT_DONT_STORE);
                    }
                }
                if (result == RESULT_OK) {
                    // Does nothing unless this object is an event originator and recipients are
                    // configured; see mustCreatePatientArrivedDocument.
                    generateAndStorePatientSummary(mLorratecSQL);
                }
                return (result);
            }

        } catch (NoDBconnectionException ndbc) {
            // A lost connection gives RESULT_ERROR without logging; any other Throwable, Errors
            // included, is logged along with this object's toString text and also gives
            // RESULT_ERROR.
            return (RESULT_ERROR);
        } catch (Throwable t) {
            LOGGER.error("PatientModifObject = " + toString(), t);
            return (RESULT_ERROR);
        }
    }

    /**
     * Copies only name, birth date and birthplace from the stored patient; the old identifiers are
     * left as they were.
     */
    private void updateOldPatientInformation(Patient oldPatient) {
        oldPatientName = oldPatient.getName();
        oldPatientBirthDate = oldPatient.getBirthDate();
        oldPatientBirthplace = oldPatient.getBirthPlace();
    }

    /**
     * Merges duplicate patients in place. For each patient still in the list, every other patient
     * with a different patientI whose name, birth date and identifiers match is merged into it in
     * the database and then removed from the list. The outer loop walks a copy so that removals
     * from patients do not disturb the iteration, and the caller checks the shrunken list
     * afterwards.
     */
    private void patientReconciliation(List<Patient> patients, LorratecSQL lorratecSQL) throws LorratecDBException, NoDBconnectionException, SQLException {
        for (Patient patient : new ArrayList<>(patients)) {
            // Skips a patient already merged away; identity is used because equal keys do not
            // mean the same row.
            if (patients.stream().noneMatch(x -> x == patient)) {
                continue;
            }
            Patient lastPatient = null;
            // Candidates are collected into a new list before iterating, so removing a merged
            // patient from patients does not affect this loop; lastPatient skips a candidate whose
            // patientI equals that of the one just before it.
            for (Patient p : patients.parallelStream().filter(p1 -> p1.getPatientI() != patient.getPatientI()).collect(Collectors.toList())) {
                if (lastPatient == null || lastPatient.getPatientI() != p.getPatientI()) {
                    lastPatient = p;
                    // if patients are similar and have common person identifiers, merge patients together with elMMs
                    if (comparePatientForReconciliation(patient, p)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Merge of similar patient {} and {}", patient, p);
                        }
                        // The outer patient of each similar pair survives and receives the other
                        // patient's elements and identifiers.
                        if (mergeExistingPatientInDB(patient, p, patient.getPersonIdentifiers(), lorratecSQL)) {
                            patients.removeIf(x -> x == p);
                        }
                    }
                }
            }
        }
    }

    /**
     * Folds oldPatient into newPatient in one transaction. Elements, identifier rows, the primary
     * identifier, the supplied identifier set and measure trackers all move to newPatient's
     * patientI, and oldPatient is deleted unless both are the same row. Any failure rolls back and
     * rethrows. The audit, the PatientMergedEvent and the search-engine update happen only after
     * the commit, so listeners never see a merge that was rolled back. It returns true whenever it
     * returns normally.
     */
    private boolean mergeExistingPatientInDB(Patient newPatient, Patient oldPatient, PersonIdentifiers ids, LorratecSQL mLorratecSQL)
            throws NoDBconnectionException, SQLException, LorratecDBException {
        Integer oldPatientI = oldPatient.getPatientI();
        List<Integer> elIs;
        try {
            mLorratecSQL.startTransaction();
            elIs = mLorratecSQL.getElIFromPatientI(oldPatientI);
            // Elements are moved only when there are some and the two patients differ; for the
            // same patientI this step would change nothing.
            if (!elIs.isEmpty() && newPatient.getPatientI() != oldPatientI) {
                mLorratecSQL.updateMMelFromPatientI(elIs, newPatient.getPatientI());
            }
            mLorratecSQL.updatePersonIdentifiersFromPatientI(oldPatientI, newPatient.getPatientI());
            mLorratecSQL.updatePrimaryIdentifier(newPatient, oldPatient, newPatient.getPatientI());
            mLorratecSQL.updatePersonIdentifiers(ids, newPatient.getPatientI());
            if (newPatient.getPatientI() != oldPatientI) { // If PID(old)==PID(new) we update but don't delete
                mLorratecSQL.deletePatient(oldPatient, getUserInstance());
            }
            List<String> patientMeasureTrackers = mLorratecSQL.getPatientMeasureTrackers(oldPatient);
            if (!patientMeasureTrackers.isEmpty()) {
                mLorratecSQL.mergePatientsMeasures(patientMeasureTrackers, newPatient.getPatientI());
                // These log lines show this object's old and new primary values, which can differ
                // from the two patients actually merged, for example during reconciliation.
                LOGGER.info("Tracker Measure(s) reassigned from = [" + oldPersonIdentifiers.getPrimaryValue() + "] to = ["
                        + newPersonIdentifiers.getPrimaryValue() + "]");
            } else {
                LOGGER.info("No Tracker Measure to reassign from = [" + oldPersonIdentifiers.getPrimaryValue() + "] to = ["
                        + newPersonIdentifiers.getPrimaryValue() + "]");
            }
        } catch (Throwable t) { // Catch everything to perform rollback and then rethrow
            mLorratecSQL.rollbackTransaction();
            throw t;
        }
        mLorratecSQL.commitTransaction();
        // Audited as a merge only when this object's type is TYPE_MERGE; on the update path it is
        // recorded as a modification.
        auditPatientModif(newPatient, oldPatient, userInstance, this.type == TYPE_MERGE);

        LorratecSQL.getEventProducer().fireEvent(
                new PatientMergedEvent(this, newPatient.getPatientI(), oldPatientI, elIs, mLorratecSQL));
        try {
            SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
            if (extension != null) {
                extension.patientUpdate(oldPatient, newPatient);
            }
        } catch (Exception e) {
            LOGGER.error("Impossible to merge patients in the SearchEngine", e);
        }
        return true;
    }

    /**
     * All three checks must hold, and each one is delegated to a Patient helper.
     */
    private boolean comparePatientForReconciliation(Patient p1, Patient p2) {
        return Patient.comparePatientName(p1, p2)
                && Patient.comparePatientBirthDate(p1, p2)
                && Patient.compareIdentifiersForReconciliation(p1.getPersonIdentifiers(), p2.getPersonIdentifiers());
    }

    /**
     * Worklist counterpart of treatLocalDB_update. A patient matching the new data sends the
     * request to treatLocalWklDB_merge, unless that merge is what called this method. Otherwise
     * the patients found by the old identifiers, name and birth date are updated in place,
     * identifiers included. It never creates a patient: no match, or an ambiguous identifier-only
     * match, gives RESULT_DONT_STORE. It returns RESULT_OK even when no field needed changing, and
     * only the three caught exception types become RESULT_ERROR; any other exception propagates.
     */
    private int treatLocalWklDB_Update(LorratecWkDbSql lorratecWkDbSql) {
        int patientI;
        Patient newPatient = createNewPatientForUpdate();
        try {

            // Search for other HospitalId in LorratecID/LocalID
            patientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(lorratecWkDbSql, null, newPatient, this);
            // The inWklMergeFallback check breaks the cycle: the merge falls back to this method
            // when it finds no new patient, and without the flag this call would send it straight
            // back.
            if (patientI > 0 && !inWklMergeFallback) {
                return treatLocalWklDB_merge(lorratecWkDbSql);
            }

            // Perform a search with other HospId, PBD/PN
            List<Patient> patients = lorratecWkDbSql.findPatientIFromIdentifiers(oldPersonIdentifiers, oldPatientName, oldPatientBirthDate);
            if (patients == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("no patient with local ID = [" + oldPersonIdentifiers.getPrimaryValue() + "], name = [" + oldPatientName
                            + "], birthDate=[" + util_2.getStringFromCalendar(oldPatientBirthDate, 0) + "], birthPlace=["
                            + oldPatientBirthplace + "]");
                }
                return RESULT_DONT_STORE;
            } else {
                if (patients.size() > 1 && oldPatientName == null && oldPatientBirthDate == null) { // Do nothing if name/date is not given and we have several patients
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("several patients have local ID = [" + oldPersonIdentifiers.getPrimaryValue() + "], name = [" + oldPatientName
                                + "], birthDate=[" + util_2.getStringFromCalendar(oldPatientBirthDate, 0) + "], birthPlace=["
                                + oldPatientBirthplace + "]: " + patients);
                    }
                    return RESULT_DONT_STORE;
                }

                for (Patient oldPatient : patients) {
                    patientI = oldPatient.getPatientI();
                    newPatient.setPatientI(patientI);
                    // Call update only if an update is needed
                    if (isUpdateNeeded(newPatient, oldPatient)) {
                        // Unlike the local-database path, identifiers are written explicitly here,
                        // and no event, search-engine call or summary document follows.
                        lorratecWkDbSql.updatePatient(newPatient, oldPatient);
                        lorratecWkDbSql.updatePrimaryIdentifier(newPatient, oldPatient, patientI);
                        lorratecWkDbSql.updatePersonIdentifiers(newPatient.getPersonIdentifiers(), patientI);
                        auditPatientModif(newPatient, oldPatient, userInstance);
                    }
                }
                return RESULT_OK;
            }
        } catch (NoDBconnectionException | LorratecDBException | SQLException e) {
            return (RESULT_ERROR);
        }
    }

    /**
     * Builds the Patient that carries the new data. VIP and birthplace are copied only when set,
     * so that null keeps meaning no change, and sex goes through setSexForPatientUpdate. It may
     * also make a changed temporary identifier the new primary identifier.
     */
    private Patient createNewPatientForUpdate() {
        Patient newPatient = new Patient(newPatientName, newPersonIdentifiers, newPatientBirthDate);
        newPatient.setSexForPatientUpdate(newPatientSex);
        if (newPatientVip != null) {
            newPatient.setVipStatus(newPatientVip);
        }
        if (newPatientBirthplace != null) {
            newPatient.setBirthPlace(newPatientBirthplace);
        }
        //HL7 conversion only : should be on the identifying fields only but simpler here
        if (oldPersonIdentifiers.getTemporaryId() != null
                && newPersonIdentifiers.getTemporaryId() != null
                && !oldPersonIdentifiers.getTemporaryId().getValue().equals(newPersonIdentifiers.getTemporaryId().getValue())
                && !newPersonIdentifiers.getTemporaryId().getValue().startsWith("TmId")) {

            // Runs when old and new temporary IDs both exist, differ in value, and the new one
            // does not start with TmId: a copy of the new temporary ID is given the local issuer
            // and becomes the primary identifier of newPersonIdentifiers. Cloning leaves the
            // temporary entry itself unchanged, but the new primary still affects later steps that
            // read newPersonIdentifiers, such as the merge searches.
            PersonIdentifier personIdentifier = newPersonIdentifiers.getTemporaryId().clone(); // prevent side effect
            personIdentifier.setIssuer(IssuerManager.getInstance().getLocal());
            newPersonIdentifiers.setPrimaryIdentifier(personIdentifier);
        }
        return newPatient;
    }

    /**
     * Deletes only on a prototype installation; elsewhere the request is logged and answered with
     * RESULT_OK, so it is consumed without effect. A patient that cannot be found also gives
     * RESULT_OK; only exceptions give RESULT_ERROR.
     */
    private int treatLocalDB_delete(LorratecSQL mLorratecSQL) {
        if (thisLorratecApplication.isPrototype()) {
            try {
                // Search for other HospitalId in LorratecID/LocalID
                Patient newPatient = new Patient(newPatientName, newPersonIdentifiers, newPatientBirthDate);
                newPatient.setSex(newPatientSex);
                if (newPatientVip != null) {
                    newPatient.setVipStatus(newPatientVip);
                }
                int patientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(mLorratecSQL, null, newPatient, this);

                if (patientI != 0) {
                    // Perform a delete from the patient table if the patient exists in db
                    if (mLorratecSQL.deletePatientInDB(newPatient)) {
                        LOGGER.info("Patient {} has been deleted", newPatient);
                    }
                    return RESULT_OK;
                } else {
                    LOGGER.warn("Cannot delete patient {}, it doesn't exist", newPatient);
                    return RESULT_OK;
                }
            } catch (NoDBconnectionException ndbc) {
                LOGGER.error("Error in PMO: " + ndbc);
                return (RESULT_ERROR);
            } catch (Throwable t) {
                LOGGER.error("PatientModifObject = " + toString(), t);
                return (RESULT_ERROR);
            }
        }

        LOGGER.warn("Patient deletion is only available in prototype mode");
        return RESULT_OK;
    }

    /**
     * Creates the patient from the new data. Unless the type is TYPE_UPDATE, meaning the update
     * path's not-found fallback, which has already searched, it first looks for an existing
     * patient and returns RESULT_OK without creating one if it finds it. The search engine is told
     * only when createPatientInDB returns a non-negative patientI, while the summary document is
     * attempted in either case.
     */
    private int treatLocalDB_new(LorratecSQL mLorratecSQL) {
        try {
            Patient newPatient = new Patient(newPatientName, newPersonIdentifiers, newPatientBirthDate);
            newPatient.setSex(newPatientSex);
            if (newPatientVip != null) {
                newPatient.setVipStatus(newPatientVip);
            }
            if (newPatientBirthplace != null) {
                newPatient.setBirthPlace(newPatientBirthplace);
            }

            if (type != TYPE_UPDATE) {
                // Search for other HospitalId in LorratecID/LocalID
                int patientI = LorratecSqlHelper.findPatientIAndUpdateIfNeeded(mLorratecSQL, null, newPatient, this);

                if (patientI > 0) {
                    return RESULT_OK;
                }
            }
            // Perform a creation into the patient table
            int i = mLorratecSQL.createPatientInDB(newPatient, this);
            // Set after the insert whatever type the caller passed, so from here on this object
            // describes a creation, for example in toString.
            type = TYPE_NEW;

            if (i >= 0) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("New Patient successfully inserted into the database with patientI= " + i + ": " + newPatient);
                }
                try {
                    SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
                    if (extension != null) {
                        extension.patientCreate(newPatient);
                    }
                } catch (Exception e) {
                    LOGGER.error("Impossible to create patients in the SearchEngine", e);
                }
            }
            generateAndStorePatientSummary(mLorratecSQL);
            return (RESULT_OK);
        } catch (NoDBconnectionException ndbc) {
            LOGGER.error("Error in PMO: " + ndbc);
            return (RESULT_ERROR);
        } catch (Throwable t) { //catch everything because otherwise, the message is stuck in the document
            LOGGER.error("PatientModifObject = " + toString(), t);
            return (RESULT_ERROR);
        }
    }

    /**
     * True when at least one stored patient differs from the new data; a null or empty list gives
     * false. Because of the |= operator, every patient is still compared after the first true
     * result.
     */
    private boolean isUpdateNeeded(Patient newPatient, List<Patient> oldPatients) {
        if (oldPatients == null || oldPatients.isEmpty()) {
            return false;
        } else {
            boolean needed = false;
            for (Patient oldPatient : oldPatients) {
                needed |= isUpdateNeeded(newPatient, oldPatient);
            }
            return needed;
        }
    }

    /**
     * Checks the new data field by field and stops at the first difference; a null new value never
     * counts as a difference. Birth dates are compared as getStringFromDateCalendar text rather
     * than as Calendars. For sex, any new value counts against a stored null, while UNKNOWN never
     * overrides a stored value. VIP is taken from this object's newPatientVip, and the last test
     * compares whole identifier sets, so one added other ID is enough to trigger an update.
     */
    private boolean isUpdateNeeded(Patient newPatient, Patient oldPatient) {
        boolean updateNeeded = false;
        if (newPatient.getName() != null && !newPatient.getName().equals(oldPatient.getName())) {
            updateNeeded = true;
        } else if (newPatient.getPrimaryIdentifierValue() != null
                && !newPatient.getPrimaryIdentifierValue().equals(oldPatient.getPrimaryIdentifierValue())) {
            updateNeeded = true;
        } else if (newPatient.getBirthDate() != null && !util_2.getStringFromDateCalendar(newPatient.getBirthDate(), 0).equals(
                util_2.getStringFromDateCalendar(oldPatient.getBirthDate(), 0))) {
            updateNeeded = true;
        } else if (newPatient.getBirthPlace() != null && !newPatient.getBirthPlace().equals(oldPatient.getBirthPlace())) {
            updateNeeded = true;
        } else if (newPatient.getSex() != null && oldPatient.getSex() == null) {
            updateNeeded = true;
        } else if (newPatient.getSex() != null && newPatient.getSex() != Person.PersonSex.UNKNOWN
                && !newPatient.getSex().getDicomEquivalent().equals(oldPatient.getSex().getDicomEquivalent())) {
            updateNeeded = true;
        } else if (newPatientVip != null && newPatientVip != oldPatient.getVipStatus()) {
            updateNeeded = true;
        } else if (newPersonIdentifiers != null && !newPersonIdentifiers.equals(oldPatient.getPersonIdentifiers())) {
            updateNeeded = true;
        }
        return updateNeeded;
    }

    /**
     * merging 2 patients : 1. merge old patient ID and new patient ID 2. updatePatient the PN/PBD/PS from oldPatient
     * new Patient might not exist
     */
    private int treatLocalDB_merge(LorratecSQL mLorratecSQL, int patientI) {
        // Old patients are found by old identifiers and old name only, and new patients by new
        // identifiers and new name; the birth date is added only when several new patients remain.
        // patientI is non-zero only when treatLocalDB_update has already located the target. The
        // result is RESULT_DONT_STORE when no old patient exists or nothing differs; RESULT_OK
        // after merging or when an ambiguity is only logged; RESULT_ERROR when no new patient is
        // found on the update path or on an exception; otherwise whatever treatLocalDB_update
        // returns.
        try {
            boolean severalPatients = false;
            List<Patient> oldPatients;
            Patient newPatient;
            List<Patient> newPatients;

            //oldPatients (hopefully 1 patient)
            oldPatients = mLorratecSQL.findPatientIFromIdentifiers(oldPersonIdentifiers, oldPatientName, null);
            if (oldPatients == null) {
                LOGGER.info("no patient with local identifier = [" + oldPersonIdentifiers.getPrimaryValue() + "], name = [" + oldPatientName
                        + "], birthDate=[" + util_2.getStringFromCalendar(oldPatientBirthDate, 0) + "]");
                return RESULT_DONT_STORE; // we don't have any patient in the db with this identification
            } else {
                // The patient that the update path found is the only old match, so there is
                // nothing to merge into it.
                if (oldPatients.size() == 1 && patientI != 0 && oldPatients.get(0).getPatientI() == patientI) {
                    return RESULT_OK;
                }
                newPatient = createNewPatientForUpdate();
                if (!isUpdateNeeded(newPatient, oldPatients)) {
                    return RESULT_DONT_STORE;
                }
                newPatients = mLorratecSQL.findPatientIFromIdentifiers(newPersonIdentifiers, newPatientName, null);
                if (newPatients != null) {
                    // New patients whose default patient key matches no old patient are dropped,
                    // which can leave an empty list; that empty case is handled below as a plain
                    // update of the old patients.
                    Set<String> oldPatientKeys = oldPatients.stream().map(Patient::computeDefaultPatientKey).collect(Collectors.toSet());
                    //We look if the new patients are compatible with the old patients
                    newPatients = newPatients.stream().filter(patient -> oldPatientKeys.contains(patient.computeDefaultPatientKey())).collect(
                            Collectors.toList());//Filtering should be useless but it's safe to put it
                }
                // With no new patient, a merge request is retried as an update with type
                // TYPE_MERGE, which lets treatLocalDB_update return as soon as it finds the
                // target. A call that already came from the update path (TYPE_UPDATE) stops here
                // instead.
                if (newPatients == null) {
                    if (type != TYPE_UPDATE) {
                        type = TYPE_MERGE;
                        return treatLocalDB_update(mLorratecSQL);
                    } else {
                        //We shouldn't be in this case but if we are we create a problem
                        return RESULT_ERROR;
                    }
                } else {
                    // transferNewToOldPatients collapses equivalent duplicates to one target and
                    // moves the rest into oldPatients. If the duplicates are not all equivalent,
                    // it leaves both lists untouched, which the size check that follows detects.
                    if (newPatients.size() > 1) {
                        transferNewToOldPatients(newPatients, oldPatients);
                    }
                    if (newPatients.size() > 1) {//If there is several new patient the rest can't be merged
                        // if several new patient, find the one with identifer + name + birth
                        newPatients = mLorratecSQL.findPatientIFromIdentifiers(newPersonIdentifiers, newPatientName, newPatientBirthDate, true);
                        // no new patient with new PID: the merge doesn't make sense
                        if (newPatients == null) {
                            LOGGER.error("several patients have local identifier = [" + newPersonIdentifiers.getPrimaryValue()
                                    + "] but no patient has correct new PN+PID+PBD ==> Don't know what to do");
                            // The ambiguity is reported as RESULT_OK rather than RESULT_ERROR; up
                            // to this point only searches have run, so the database is unchanged.
                            return RESULT_OK;
                        } else {
                            if (newPatients.size() > 1) {
                                transferNewToOldPatients(newPatients, oldPatients);
                                if (newPatients.size() > 1) {
                                    LOGGER.error("several patients have same local identifiers = [" + newPersonIdentifiers.getPrimaryValue()
                                            + "] ==> Don't know what to do");
                                    return RESULT_OK;
                                }
                            }
                        }
                    }
                }
            }

            // auto merge BD-PN first patient with BD-PN second patient
            if (newPatients.isEmpty()) {// revient à dire que new == oldPatients et on veut juste faire un update
                // The first old patient becomes the target here: it is updated with the new data,
                // its patientI is copied into newPatient, and it is removed from oldPatients so it
                // is not merged into itself. The remaining old patients are updated as well and
                // then merged into it below.
                mLorratecSQL.updatePatient(newPatient, oldPatients.get(0));
                newPatient.setPatientI(oldPatients.get(0).getPatientI());
                oldPatients.remove(oldPatients.get(0));
                for (Patient oldPatient : oldPatients) {
                    mLorratecSQL.updatePatient(newPatient, oldPatient);
                }
            } else {
                //Find the real patient in the new
                newPatient = newPatients.get(0);
            }
            // merging needed (one primary identifier is the primary one and must be maintained, others are added
            PersonIdentifiers ids = newPatient.getPersonIdentifiers();
            // Every remaining old patient is merged into the target using the target's own
            // identifier set; an old patient that is the same row is updated but kept, which
            // mergeExistingPatientInDB checks.
            for (Patient oldPatient : oldPatients) {
                mergeExistingPatientInDB(newPatient, oldPatient, ids, mLorratecSQL);
            }

            // Builds one UPDATE for the target. Explicit new values win. Otherwise sex and
            // birthplace are taken from the old patients, through getMostCommonValue, when the
            // target has none, and VIP likewise when the target is not VIP. Each assignment ends
            // with a comma, and the last comma is cut off before the WHERE clause.
            String sql = "UPDATE patient SET ";
            if (newPatientBirthDate != null) {
                sql += " birthdate=" + util_2.Quote(util_2.getStringFromDateCalendar(newPatientBirthDate, 0)) + ",";
            }
            if (newPatientSex != null) {
                sql += "sex=" + util_2.Quote(newPatientSex) + ",";
            } else if (newPatient.getSex() == null) {
                // The key is the DICOM form of each old patient's sex, and the clause is skipped
                // when getMostCommonValue gives null.
                String sex = CollectionsUtils.getMostCommonValue(oldPatients, new CollectionsUtils.KeyExtractor<String, Patient>() {
                    @Override
                    public String getKey(Patient patient) {
                        return patient == null ? null : (patient.getSex() == null ? null : patient.getSex().getDicomEquivalent());
                    }
                });
                if (sex != null) {
                    sql += "sex=" + util_2.Quote(sex) + ",";
                }
            }
            if (newPatientVip != null) {
                sql += "vipStatus=" + (newPatientVip ? "1" : "0") + ",";
            } else if (!newPatient.getVipStatus()) {
                // Boolean.TRUE.equals turns a null result into false, so vipStatus=0 is written
                // when the old patients give no value.
                boolean vip = Boolean.TRUE.equals(CollectionsUtils.getMostCommonValue(oldPatients, patient -> patient == null ? null : patient.getVipStatus()));
                sql += "vipStatus=" + (vip ? "1" : "0") + ",";
            }
            if (newPatientBirthplace != null && !newPatientBirthplace.isEmpty()) {
                sql += "birthPlace =" + util_2.Quote(newPatientBirthplace) + ",";
            } else if (newPatient.getBirthPlace() == null || newPatient.getBirthPlace().isEmpty()) {
                String birthPlace = CollectionsUtils.getMostCommonValue(oldPatients, new CollectionsUtils.KeyExtractor<String, Patient>() {
                    @Override
                    public String getKey(Patient patient) {
                        return patient == null ? null : patient.getBirthPlace();
                    }
                });
                if (birthPlace != null) {
                    sql += "birthPlace =" + util_2.Quote(birthPlace) + ",";
                }
            }
            // The prefix UPDATE patient SET has 19 characters, so a length above 25 means at least
            // one assignment was appended; vipStatus=0 plus its comma, for example, brings the
            // length to 31. The substring then drops the trailing comma.
            if (sql.length() > 25) { //bidouille sql
                mLorratecSQL.executeUpdate(sql.substring(0, sql.length() - 1) + " WHERE patientI=" + newPatient.getPatientI());
            }
            if (severalPatients) {
                return (RESULT_DONT_STORE);
            } else {
                generateAndStorePatientSummary(mLorratecSQL);
                return (RESULT_OK);
            }
        } catch (NoDBconnectionException ndbc) {
            return (RESULT_ERROR);
        } catch (Throwable t) {
            LOGGER.error("PatientModifObject = " + toString(), t);
            return (RESULT_ERROR);
        }
    }

    /**
     * Worklist counterpart of treatLocalDB_merge. It does not filter new patients by default key,
     * and a missing new patient falls back to treatLocalWklDB_Update under the inWklMergeFallback
     * guard. Each old patient is merged into the first new patient in its own transaction and
     * followed by a search-engine update; there is no audit and no merge event. The closing UPDATE
     * follows the same rules as in the local merge.
     */
    private int treatLocalWklDB_merge(LorratecWkDbSql lorratecWkDbSql) {
        try {
            Patient newPatientWoID;
            boolean severalPatients = false;
            List<Patient> oldPatients;
            List<Patient> newPatients;

            oldPatients = lorratecWkDbSql.findPatientIFromIdentifiers(oldPersonIdentifiers, oldPatientName, null);
            if (oldPatients == null) { // we don't have the old patient in db, do nothing
                LOGGER.info("no patient with hospitalID = [" + oldPersonIdentifiers.getPrimaryValue() + "], name = [" + oldPatientName + "], birthDate=["
                        + util_2.getStringFromCalendar(oldPatientBirthDate, 0) + "]");
                return RESULT_DONT_STORE;
            } else {

                newPatientWoID = createNewPatientForUpdate();
                if (!isUpdateNeeded(newPatientWoID, oldPatients)) {
                    return RESULT_DONT_STORE;
                }

                newPatients = lorratecWkDbSql.findPatientIFromIdentifiers(newPersonIdentifiers, newPatientName, null);
                if (newPatients == null) {
                    // new patient not found: fall back to an update
                    inWklMergeFallback = true;
                    try {
                        // The finally block clears the guard even when the update throws, so later
                        // calls on this object do not stay in update-only mode.
                        return treatLocalWklDB_Update(lorratecWkDbSql);
                    } finally {
                        inWklMergeFallback = false;
                    }
                } else { // new PID exists for at least one patient, merge the identifiers
                    if (newPatients.size() > 1) {
                        transferNewToOldPatients(newPatients, oldPatients);
                    }
                    if (newPatients.size() > 1) {
                        // if several new patient, find the one with identifer + name + birth
                        newPatients = lorratecWkDbSql.findPatientIFromIdentifiers(newPersonIdentifiers, newPatientName, newPatientBirthDate, true);

                        // no new patient with new PID: the merge doesn't make sense
                        if (newPatients == null) {
                            LOGGER.error("several patients have local identifier = [" + newPersonIdentifiers.getPrimaryValue()
                                    + "] but no patient has correct new PN+PID+PBD ==> Don't know what to do");
                            return RESULT_OK;
                        } else {
                            if (newPatients.size() > 1) {
                                transferNewToOldPatients(newPatients, oldPatients);
                                if (newPatients.size() > 1) {
                                    LOGGER.error("several patients have the same local identifier = [" + newPersonIdentifiers.getPrimaryValue()
                                            + "] ==> Don't know what to do");
                                    return RESULT_OK;
                                }
                            }
                        }
                    }
                }
            }
            // auto merge BD-PN first patient with BD-PN second patient
            // merging needed (one primary identifier is the primary one and must be maintained, others are added.
            PersonIdentifiers ids = newPatientWoID.getPersonIdentifiers();
            // The merged identifiers come from the patient built from this object's new data, not
            // from the target's stored set as in the local merge.
            Patient newPatient = newPatients.get(0);

            for (Patient oldPatient : oldPatients) { // merge only old patients with the new.
                Integer oldPatientI = oldPatient.getPatientI();
                try {
                    lorratecWkDbSql.startTransaction();
                    lorratecWkDbSql.updatePersonIdentifiersFromPatientI(oldPatientI, newPatient.getPatientI());
                    lorratecWkDbSql.updatePrimaryIdentifier(newPatient, oldPatient, newPatient.getPatientI());
                    lorratecWkDbSql.updatePersonIdentifiers(ids, newPatient.getPatientI());
                    if (newPatient.getPatientI() != oldPatientI) { // si PID(old)==PID(new) alors on update mais on delete pas
                        lorratecWkDbSql.deletePatient(oldPatient);
                    }
                    // Each old patient is committed separately, so a failure on a later one leaves
                    // the earlier merges in place; the exception then reaches the outer catch and
                    // gives RESULT_ERROR.
                    lorratecWkDbSql.commitTransaction();
                } catch (Throwable t) { // Catch everything to perform rollback and then rethrow
                    lorratecWkDbSql.rollbackTransaction();
                    throw t;
                }
                try {
                    SearchEngineExtension extension = ExtensionManager.getSearchEngineExtension();
                    if (extension != null) {
                        extension.patientUpdate(oldPatient, newPatient);
                    }
                } catch (Exception e) {
                    LOGGER.error("Impossible to merge patients in the SearchEngine", e);
                }
            }
            String sql = "UPDATE patient SET ";
            if (newPatientBirthDate != null) {
                sql += " birthdate=" + util_2.Quote(util_2.getStringFromDateCalendar(newPatientBirthDate, 0)) + ",";
            }
            if (newPatientSex != null) {
                sql += "sex=" + util_2.Quote(newPatientSex) + ",";
            } else if (newPatient.getSex() == null) {
                String sex = CollectionsUtils.getMostCommonValue(oldPatients,
                        patient -> patient == null ? null : (patient.getSex() == null ? null : patient.getSex().getDicomEquivalent()));
                if (sex != null) {
                    sql += "sex=" + util_2.Quote(sex) + ",";
                }
            }
            if (newPatientVip != null) {
                // Written as the int 1 or 0, which gives the same text as the string literals used
                // in the local merge.
                sql += "vipStatus=" + (newPatientVip ? 1 : 0) + ",";
            } else if (!newPatient.getVipStatus()) {
                boolean vip = CollectionsUtils.getMostCommonValue(oldPatients, new CollectionsUtils.KeyExtractor<Boolean, Patient>() {
                    @Override
                    public Boolean getKey(Patient patient) {
                        return patient == null ? null : patient.getVipStatus();
                    }
                });
                sql += "vipStatus=" + (vip ? 1 : 0) + ",";
            }
            if (newPatientBirthplace != null && !newPatientBirthplace.isEmpty()) {
                sql += "birthPlace =" + util_2.Quote(newPatientBirthplace) + ",";
            } else if (newPatient.getBirthPlace() == null || newPatient.getBirthPlace().isEmpty()) {
                String birthPlace = CollectionsUtils.getMostCommonValue(oldPatients, patient -> patient == null ? null : patient.getBirthPlace());
                if (birthPlace != null) {
                    sql += "birthPlace =" + util_2.Quote(birthPlace) + ",";
                }
            }
            if (sql.length() > 25) { //bidouille sql
                // The WHERE clause uses newPatients.get(0), which is the same target as
                // newPatient.
                lorratecWkDbSql.executeUpdate(sql.substring(0, sql.length() - 1) + " WHERE patientI=" + newPatients.get(0).getPatientI());
            }

            if (severalPatients) {
                return (RESULT_DONT_STORE);
            } else {
                return (RESULT_OK);
            }
        } catch (NoDBconnectionException ndbc) {
            return (RESULT_ERROR);
        } catch (Throwable t) {
            LOGGER.error("PatientModifObject = " + toString(), t);
            return (RESULT_ERROR);
        }
    }

    /**
     * Tries to reduce several new patients to one target. Every candidate must match the first on
     * name after removeGivenCharacters with the characters ^, comma and space, on primary
     * identifier value, on identifiers accepted by compareIdentifiersForReconciliation, and on
     * birth day; any mismatch returns with both lists unchanged. When all match, the first
     * candidate whose name contains a caret becomes the target, or the first candidate if none
     * does. All others are appended to oldPatients so that they get merged into it.
     */
    private void transferNewToOldPatients(List<Patient> newPatients, List<Patient> oldPatients) {
        //Finding the real new patient in newPatients
        Patient realNewPatient = null;
        for (Patient p : newPatients) {
            if (realNewPatient == null) {
                realNewPatient = p;
            } else {
                String pName = StringUtilities.removeGivenCharacters(p.getName(), "^, ");
                String realpName = StringUtilities.removeGivenCharacters(realNewPatient.getName(), "^, ");
                if ((pName == null && realpName != null) || (pName != null && realpName == null) || pName != null && !pName.equals(realpName)) {
                    return;
                }
                if (!realNewPatient.getPrimaryIdentifierValue().equals(p.getPrimaryIdentifierValue())) {
                    return;
                }
                if (!Patient.compareIdentifiersForReconciliation(realNewPatient.getPersonIdentifiers(), p.getPersonIdentifiers())) {
                    return;
                }
                if ((realNewPatient.getBirthDate() == null && p.getBirthDate() != null)
                        || (realNewPatient.getBirthDate() != null && p.getBirthDate() == null)
                        || (realNewPatient.getBirthDate() != null && p.getBirthDate() != null
                                && !DateUtilities.isSameDay(realNewPatient.getBirthDate(), p.getBirthDate()))) {
                    return;
                }
            }
        }
        realNewPatient = null;
        for (Patient p : newPatients) {
            // For example, of candidates named DOE JOHN and DOE^JOHN, the second is kept as the
            // target.
            if (p.getName().contains("^")) {
                realNewPatient = p;
                break;
            }
        }
        if (realNewPatient == null) {
            realNewPatient = newPatients.get(0);
        }
        for (Patient p : newPatients) {
            if (p != realNewPatient) {
                oldPatients.add(p);
            }
        }
        newPatients.clear();
        newPatients.add(realNewPatient);
    }

    /**
     * Custom serialization: the fields are written as separate objects between the sPMO and ePMO
     * tags, in the exact order that readObject reads them. Dates travel as getStringFromCalendar
     * strings, and the full identifier sets follow the single values. Transient fields are not
     * written.
     */
    private void writeObject(java.io.ObjectOutputStream oos) throws IOException, ClassNotFoundException {
        oos.writeObject(new TMSerialiser.TAG("sPMO"));
        oos.writeObject(this.type);
        oos.writeObject(util_2.getStringFromCalendar(eventDateTime, 0));
        oos.writeObject(oldPersonIdentifiers.getPrimaryValue());
        oos.writeObject(newPersonIdentifiers.getPrimaryValue());
        oos.writeObject(newPatientName);
        oos.writeObject(util_2.getStringFromCalendar(newPatientBirthDate, 0));
        oos.writeObject(newPatientSex);
        oos.writeObject(oldPatientName);
        oos.writeObject(util_2.getStringFromCalendar(oldPatientBirthDate, 0));
        oos.writeObject(newPatientVip);
        // A missing other-ID value is written as an empty string rather than as null.
        oos.writeObject(newPersonIdentifiers.getOtherPatientIdValue() == null ? "" : newPersonIdentifiers.getOtherPatientIdValue());
        oos.writeObject(oldPatientBirthplace);
        oos.writeObject(newPatientBirthplace);

        newPersonIdentifiers.writeToOOS(oos);
        oldPersonIdentifiers.writeToOOS(oos);

        oos.writeObject(new TMSerialiser.TAG("ePMO"));
    }

    /**
     * Reads the writeObject layout in the same order. An EndTAGException is treated as normal
     * completion and keeps whatever fields have been read; end of stream or optional data becomes
     * a ClassNotFoundException, and any other problem is only logged.
     */
    private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException {
        try {
            seek(ois, "sPMO");
            /**
             * newPersonIdentifiers and oldPersonIdentifiers must be initialised before they are used...
             */
            newPersonIdentifiers = new PersonIdentifiers();
            oldPersonIdentifiers = new PersonIdentifiers();
            Object obj;

            obj = getNextObject(ois, "ePMO");
            setType((Integer) obj);

            obj = getNextObject(ois, "ePMO");
            setEventDateTime(util_2.getCalendarFromString((String) obj, 0));

            obj = getNextObject(ois, "ePMO");
            // The setters used here apply their own rules: setNewPatientSex drops an invalid
            // value, and the identifier setters write into the fresh sets created above.
            setOldPatientID((String) obj);

            obj = getNextObject(ois, "ePMO");
            setNewPatientID((String) obj);

            obj = getNextObject(ois, "ePMO");
            setNewPatientName((String) obj);

            obj = getNextObject(ois, "ePMO");
            setNewPatientBirthDate(util_2.getCalendarFromString((String) obj, 0));

            obj = getNextObject(ois, "ePMO");
            setNewPatientSex((String) obj);

            obj = getNextObject(ois, "ePMO");
            setOldPatientName((String) obj);

            obj = getNextObject(ois, "ePMO");
            setOldPatientBirthDate(util_2.getCalendarFromString((String) obj, 0));

            obj = getNextObject(ois, "ePMO");
            setNewPatientVip((Boolean) obj);

            obj = getNextObject(ois, "ePMO");
            setNewOtherPatientId((String) obj);

            obj = getNextObject(ois, "ePMO");
            setOldPatientBirthplace((String) obj);

            obj = getNextObject(ois, "ePMO");
            setNewPatientBirthplace((String) obj);

            // These blocks replace both identifier sets outright, so the primary and other-ID
            // values set above survive only if reading stops before this point.
            PersonIdentifiers personIdentifiers = new PersonIdentifiers();
            personIdentifiers.fillFromOIS(ois, "ePMO");
            setNewPersonIdentifiers(personIdentifiers);
            PersonIdentifiers oldPids = new PersonIdentifiers();
            oldPids.fillFromOIS(ois, "ePMO");
            setOldPersonIdentifiers(oldPids);

            seek(ois, "ePMO");
        } catch (EOFException | OptionalDataException eof) {
            throw new ClassNotFoundException("TAG [PMO] not found in input stream");
        } catch (TMSerialiser.EndTAGException e) {
            //OK
        } catch (Throwable t) {
            LOGGER.error("In PatientModifObject", t);
        }
    }

    /**
     * elmm may or may not belong to this pmo !
     */
    public void modifyElMM(ElMM elmm) {
        // Only TYPE_UPDATE and TYPE_MERGE change the ElMM, and its two branches apply the same
        // changes; every other type leaves it untouched.
        switch (type) {
        case TYPE_UPDATE:
            modifyElMM_update(elmm);
            break;
        case TYPE_MERGE:
            modifyElMM_merge(elmm);
            break;
        }
    }

    /**
     * Rewrites the ElMM's patient: the identifiers are replaced by the new set, while other
     * attributes change only where a new value exists. The patient is then set back on the ElMM,
     * and an ElMM without a patient is left alone.
     */
    private void modifyElMM_update(ElMM elmm) {
        Patient p;

        p = elmm.getPatient();
        if (p == null) {
            return;
        }

        p.setPersonIdentifiers(newPersonIdentifiers);
        if (newPatientName != null) {
            p.setName(newPatientName);
        }
        if (newPatientBirthDate != null) {
            p.setBirthDate(newPatientBirthDate);
        }
        if (newPatientSex != null) {
            p.setSex(newPatientSex);
        }
        if (newPatientBirthplace != null) {
            p.setBirthPlace(newPatientBirthplace);
        }
        elmm.setPatient(p);
    }

    /**
     * Applies exactly the same changes as modifyElMM_update.
     */
    private void modifyElMM_merge(ElMM elmm) {
        Patient p;

        p = elmm.getPatient();
        if (p == null) {
            return;
        }

        p.setPersonIdentifiers(newPersonIdentifiers);

        if (newPatientName != null) {
            p.setName(newPatientName);
        }
        if (newPatientBirthDate != null) {
            p.setBirthDate(newPatientBirthDate);
        }
        if (newPatientSex != null) {
            p.setSex(newPatientSex);
        }
        if (newPatientBirthplace != null) {
            p.setBirthPlace(newPatientBirthplace);
        }
        elmm.setPatient(p);
    }

    /**
     * Compares only the fields that are set on the argument, so a null value in o matches anything
     * in this object. Type, event time and the source fields are not compared, and birth dates are
     * compared as getStringFromDateCalendar text.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return (false);
        }
        if (!(o instanceof PatientModifObject)) {
            return (false);
        }

        PatientModifObject pmo = (PatientModifObject) o;
        if (pmo.getOldPatientID() != null) {
            if (!pmo.getOldPatientID().equals(getOldPatientID())) {
                return (false);
            }
        }
        if (pmo.getNewPatientID() != null) {
            if (!pmo.getNewPatientID().equals(getNewPatientID())) {
                return (false);
            }
        }
        if (pmo.getNewPatientName() != null) {
            if (!pmo.getNewPatientName().equals(getNewPatientName())) {
                return (false);
            }
        }
        String bd = util_2.getStringFromDateCalendar(pmo.getNewPatientBirthDate(), 0);
        if (bd != null) {
            if (!bd.equals(util_2.getStringFromDateCalendar(getNewPatientBirthDate(), 0))) {
                return (false);
            }
        }
        if (pmo.getOldPatientName() != null) {
            if (!pmo.getOldPatientName().equals(getOldPatientName())) {
                return (false);
            }
        }
        bd = util_2.getStringFromDateCalendar(pmo.getOldPatientBirthDate(), 0);
        if (bd != null) {
            if (!bd.equals(util_2.getStringFromDateCalendar(getOldPatientBirthDate(), 0))) {
                return (false);
            }
        }
        if (pmo.getNewPatientSex() != null) {
            if (!pmo.getNewPatientSex().equals(getNewPatientSex())) {
                return (false);
            }
        }
        if (pmo.getNewPatientVip() != null && !pmo.getNewPatientVip().equals(getNewPatientVip())) {
            return false;
        }
        if (pmo.getNewOtherPatientId() != null) {
            if (!pmo.getNewOtherPatientId().equals(getNewOtherPatientId())) {
                return (false);
            }
        }
        if (pmo.getOldPatientBirthplace() != null) {
            if (!pmo.getOldPatientBirthplace().equals(getOldPatientBirthplace())) {
                return (false);
            }
        }
        if (pmo.getNewPatientBirthplace() != null) {
            if (!pmo.getNewPatientBirthplace().equals(getNewPatientBirthplace())) {
                return (false);
            }
        }

        return (true);
    }

    /**
     * Combines the primary values, names, birth dates, sex, VIP, global ID and birthplaces with
     * the usual multiply-by-31 scheme, counting each null as 0.
     */
    @Override
    public int hashCode() {
        int result = (oldPersonIdentifiers.getPrimaryValue() != null ? oldPersonIdentifiers.getPrimaryValue().hashCode() : 0);
        result = 31 * result + (oldPatientName != null ? oldPatientName.hashCode() : 0);
        result = 31 * result + (oldPatientBirthDate != null ? oldPatientBirthDate.hashCode() : 0);
        result = 31 * result + (newPersonIdentifiers.getPrimaryValue() != null ? newPersonIdentifiers.getPrimaryValue().hashCode() : 0);
        result = 31 * result + (newPatientName != null ? newPatientName.hashCode() : 0);
        result = 31 * result + (newPatientBirthDate != null ? newPatientBirthDate.hashCode() : 0);
        result = 31 * result + (newPatientSex != null ? newPatientSex.hashCode() : 0);
        result = 31 * result + (newPatientVip != null ? newPatientVip.hashCode() : 0);
        result = 31 * result + (newPersonIdentifiers.getGlobalPatientIdValue() != null ? newPersonIdentifiers.getGlobalPatientIdValue().hashCode() : 0);
        result = 31 * result + (oldPatientBirthplace != null ? oldPatientBirthplace.hashCode() : 0);
        result = 31 * result + (newPatientBirthplace != null ? newPatientBirthplace.hashCode() : 0);
        return result;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    /**
     * Sets both fields, whereas the one-argument overload leaves sourceAdditionalInfo as it was.
     */
    public void setSource(Source source, String additionalInfo) {
        this.source = source;
        this.sourceAdditionalInfo = additionalInfo;
    }

    public Source getSource() {
        return source;
    }

    /**
     * For debugging / logging purposes
     */
    public String getSourceDescription() {
        // For example, Source.RELAYED with additional info HL7 gives RELAYED (HL7); without
        // additional info it gives just RELAYED.
        return source == null ? "unknown" : (source.toString() + (sourceAdditionalInfo != null ? " (" + sourceAdditionalInfo + ")" : ""));
    }

    /**
     * Is this PMO coming from an event we created ? (We must react to this one, in the general case). This information
     * is not persistent
     */
    public boolean isEventOriginator() {
        return isEventOriginator;
    }

    public void setEventOriginator(boolean eventOriginator) {
        isEventOriginator = eventOriginator;
    }

    /**
     * When the disable.vip.update.from.hl7 property is true, newPatientVip is set to null, which
     * every treat path reads as no VIP change. The merge UPDATE may still take VIP from the old
     * patients when the target is not VIP.
     */
    public void disableVipUpdateFromHl7() {
        if (thisLorratecApplication.getBooleanProperty("disable.vip.update.from.hl7", false)) {
            setNewPatientVip(null);
        }
    }

    /**
     * Builds and routes a 'Patient Arrived' summary. It draws the new demographics onto a 512x512
     * JPEG, wraps the JPEG in a DocMM with DICOM values taken from a WkObject, addresses it to the
     * configured recipients, and hands it to the default routing. Every failure is logged and
     * swallowed, so the caller's result is not affected, and the temporary JPEG is deleted in all
     * cases.
     */
    private void generateAndStorePatientSummary(LorratecSQL sql) {
        if (!mustCreatePatientArrivedDocument()) {
            return;
        }

        File tempFile = null;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating 'Patient Arrived' document for {}", this);
        }

        try {
            BufferedImage img = new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = img.createGraphics();

            g2d.setBackground(Color.black);
            g2d.setColor(Color.black);
            g2d.fillRect(0, 0, 512, 512);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Seven text lines are drawn at 30-pixel steps from y=30, so the last one sits at
            // y=210, inside the 512-pixel height; the font is the default font resized to 20
            // points.
            int ySpacing = 30;
            int yPos = ySpacing;
            int xPos = 20;
            Font originalFont = g2d.getFont().deriveFont((float) 20);

            g2d.setColor(Color.WHITE);

            g2d.setFont(originalFont.deriveFont(Font.BOLD));
            g2d.drawString(newPatientName != null ? newPatientName : "-", xPos, yPos);
            g2d.setFont(originalFont);

            yPos += ySpacing;
            g2d.drawString("Patient ID : " + (StringUtils.isNotBlank(newPersonIdentifiers.getPrimaryValue()) ? newPersonIdentifiers.getPrimaryValue()
                    : "-"), xPos, yPos);

            yPos += ySpacing;
            g2d.drawString("Global Patient ID : "
                    + (StringUtils.isNotBlank(newPersonIdentifiers.getGlobalPatientIdValue()) ? newPersonIdentifiers.getGlobalPatientIdValue() : "-"),
                    xPos, yPos);

            yPos += ySpacing;
            g2d.drawString(
                    "Birth date : " + (newPatientBirthDate != null ? new SimpleDateFormat("yyyy-MM-dd").format(newPatientBirthDate.getTime()) : "-"), xPos,
                    yPos);

            yPos += ySpacing;
            g2d.drawString("Birth place : " + (StringUtils.isNotBlank(newPatientBirthplace) ? newPatientBirthplace : "-"), xPos, yPos);

            yPos += ySpacing;
            g2d.drawString("Sex : " + (StringUtils.isNotBlank(newPatientSex) ? newPatientSex : "-"), xPos, yPos);

            yPos += ySpacing;
            // An unset VIP flag draws an empty line.
            g2d.drawString(newPatientVip != null ? (newPatientVip ? "Patient is VIP" : "Patient is not VIP") : "", xPos, yPos);

            g2d.dispose();

            // Files go to a PMO subfolder of localTempPath. createNewFile returns false when the
            // name already exists, so the loop draws new UUID names until one is free.
            File tempDirectory = new File(thisLorratecApplication.getProperties("localTempPath"), "PMO");
            tempDirectory.mkdirs();
            tempFile = new File(tempDirectory.getPath(), UUID.randomUUID() + ".jpg");
            while (!tempFile.createNewFile()) {
                tempFile = new File(tempDirectory.getPath(), UUID.randomUUID() + ".jpg"); // Retry
            }

            ImageIO.write(img, "jpg", tempFile);

            WkObject wko = new WkObject();
            // The accession number is PAT- followed by the new primary value; for example, primary
            // value 12345 gives PAT-12345.
            wko.setAccessionNumber("PAT-" + newPersonIdentifiers.getPrimaryValue());
            wko.setDescription(Language.translate(thisLorratecApplication.getProperties(PATIENT_ARRIVED_DESCRIPTION, "Patient summary")));
            wko.setExamStationAET("Server");
            wko.setExamType(Language.translate(thisLorratecApplication.getProperties(PATIENT_ARRIVED_DESCRIPTION, "Patient summary")));
            wko.setModality(thisLorratecApplication.getProperties(PATIENT_ARRIVED_MODALITY, "PS"));
            wko.setOverwriteDicomValues(true);
            wko.setPatientBirthdate(newPatientBirthDate);
            wko.setPatientSex(newPatientSex);
            if (newPatientVip != null) {
                wko.setVipStatus(newPatientVip);
            }
            wko.setPatientId(newPersonIdentifiers.getPrimaryValue());
            wko.setPatientName(newPatientName);
            wko.setPatientBirthPlace(newPatientBirthplace);
            wko.setStudyDateAndTime(Calendar.getInstance());
            wko.setSeriesDescription(Language.translate(thisLorratecApplication.getProperties(PATIENT_ARRIVED_DESCRIPTION, "Patient summary")));
            // A fresh study UID is made on each call, so each summary becomes a separate study.
            wko.setStudyUID(DicomUtilities.getNewStudyInstanceUID());

            DocMM docmm = ImageToDicom.jpeg2DocMM(Collections.singletonList(tempFile), wko);

            if (docmm == null) {
                LOGGER.error("Impossible to generate document 'Patient Arrived' for {}", this);
            } else {
                docmm.setCreator(thisLorratecApplication.getProfile().getAddress());
                basicElHeader element = docmm.getFirstElement();
                element.setCreator(thisLorratecApplication.getProfile().getLogin());
                docmm.setName("PS " + newPatientName);
                element.setName("PS " + newPatientName);
                element.setStatus("[DUMMY][PATAR]");

                // Entries are split on commas without trimming, so any spaces around a name reach
                // addRecipient unchanged.
                String[] recipients = thisLorratecApplication.getProperties(PATIENT_ARRIVED_RECIPIENTS).split(",");
                for (String recipient : recipients) {
                    element.addRecipient(recipient);
                }
                // Order matters here: the recipients are added first and then copied into the
                // still-to-deliver list; next the first element, cast to dicomStudy, is
                // compressed, and the header is saved before routing. A failed cast lands in the
                // catch below like any other exception.
                docmm.fullFillRecipientsStillToDeliver();
                ((dicomStudy) element).getCompressor().generateCodedVersion();
                docmm.saveHeaderOnlyToDisk();

                routingDm.getDefaultRoutingDm().forwardDm(new dm(docmm), false, false, null, null);

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("I've requested the server to store the successfully created document 'Patient Arrived' for {}", this);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Impossible to generate or store the 'Patient Arrived' document for {}", this, e);
        } finally {
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    /**
     * Requires both the originator flag and a non-blank recipients property.
     */
    private boolean mustCreatePatientArrivedDocument() {
        return isEventOriginator && !thisLorratecApplication.getProperties(PATIENT_ARRIVED_RECIPIENTS).trim().isEmpty();
    }

    /**
     * Audits an update, without the merge flag.
     */
    public static void auditPatientModif(Patient newPatient, Patient oldPatient, UserInstance userInstance) {
        auditPatientModif(newPatient, oldPatient, userInstance, false);
    }

    /**
     * Emits one AUDIT_MODIFY_PATIENT record. With no old patient it is a creation: the ID is the
     * primary value, or the issuer display name, then ::, then the value when the patient has only
     * a global ID, as in HOSP::42. Otherwise the record carries Patient.getPatientDiffForAudit,
     * the old local ID replaces the primary value when the new patient has no local ID, and the
     * user is added when known. AuditException is only logged.
     */
    public static void auditPatientModif(Patient newPatient, Patient oldPatient, UserInstance userInstance, boolean merge) {
        try {
            String id = newPatient.getPrimaryIdentifierValue();
            if (oldPatient == null) {// patient creation
                if (newPatient.getLocalId() == null && newPatient.getGlobalId() != null) {
                    PersonIdentifier pid = newPatient.getGlobalId();
                    id = pid.getIssuerObject().displayName + "::" + pid.getValue();
                }
                AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder().withPatientInformation(id,
                        newPatient.getName() == null ? "" : newPatient.getName()).withAuditorEventType(AuditorEventType.AUDIT_MODIFY_PATIENT);
                Auditor.audit(auditorBuilder);
            } else { //patient update/merge
                if (newPatient.getLocalId() == null && oldPatient.getLocalId() != null) {
                    id = oldPatient.getLocalId().getValue();
                }

                AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateServerSideBuilder()
                        .withPatientInformation(id, newPatient.getName() == null ? "" : newPatient.getName(),
                                Patient.getPatientDiffForAudit(oldPatient, newPatient, merge))
                        .withAuditorEventType(AuditorEventType.AUDIT_MODIFY_PATIENT);
                if (userInstance != null) {
                    auditorBuilder.withUserSource(userInstance.getId(), userInstance.getName(), userInstance.getLastLoginAddress());
                }
                Auditor.audit(auditorBuilder);
            }
        } catch (AuditException e) {
            LOGGER.error("Impossible to construct the audit element", e);
        }
    }

    
    public UserInstance getUserInstance() {
        return userInstance;
    }

    
    /**
     * Read by the audits on the update and merge paths, and by the patient deletion inside
     * mergeExistingPatientInDB.
     */
    public void setUserInstance(UserInstance userInstance) {
        this.userInstance = userInstance;
    }

}
