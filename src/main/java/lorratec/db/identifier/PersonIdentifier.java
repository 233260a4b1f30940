/*
 * Holds a person identifier (value, type, format, issuer name, issuer uid, effective and
 * expiration dates) and persists it in two formats: tagged records in an object stream and tagged
 * line blocks in a text file, each writer paired with a reader that expects the same field order.
 * Issuer checks resolve the name/uid pair through the IssuerManager singleton and cache the result
 * in a transient field that every issuer setter clears. Integer property codes give generic read
 * access to the value, category, type and issuer parts.
 */
package lorratec.db.identifier;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.model.core.Identifier;
import com.lorratec.model.core.enums.IdType;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.TMSerialiser;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FileUtilities;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

public class PersonIdentifier extends Identifier implements IProperties, Cloneable {

    public static final String temporaryPrefix = "TmId-";
    private static final String SERIAL_NAME = "PID";
    private static final long serialVersionUID = 4971640647246312980L;
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final String TAG_FILE = "#<PersonIdentifier>";
    private static final String END_TAG_FILE = "#</PersonIdentifier>";
    /**
     * Lazily resolved issuer cache, rebuilt by getIssuerObject; cleared by both issuer setters and
     * cleanSavedIssuerInMemory so it never outlives a change of name or uid.
     */
    private transient Issuer issuerObject;

    public PersonIdentifier() {
        super();
    }

    /**
     * The issuer setters used here are this class's overrides, so a null issuer name or uid from
     * the source becomes an empty string.
     */
    public PersonIdentifier(Identifier identifier) {
        setIssuerUid(identifier.getIssuerUid());
        setIssuer(identifier.getIssuer());
        setType(identifier.getType());
        setEffectiveDate(identifier.getEffectiveDate());
        setExpirationDate(identifier.getExpirationDate());
        setValue(identifier.getValue());
        setFormat(identifier.getFormat());
    }

    public PersonIdentifier(String value) {
        super(value);
    }

    /**
     * The uid is applied after the parent constructor through the override, so a null issuerOid is
     * stored as an empty string.
     */
    public PersonIdentifier(IdType type, String value, String issuerName, String issuerOid, String format) {
        super(type, value, issuerName, format);
        setIssuerUid(issuerOid);
    }

    public PersonIdentifier(IdType type, String value, String issuerName, String format) {
        this(type, value, issuerName, null, format);
    }

    public PersonIdentifier(IdType idType, String value, Issuer issuer) {
        super();
        setType(idType);
        setIssuer(issuer);
        setValue(value);
    }

    /**
     *
     * @param oos
     *            ObjectOutputStream
     * @throws IOException
     *             on write failure
     */
    public final void writeToOOS(final ObjectOutputStream oos) throws IOException {
        // Fields are written in a fixed order between the start and end tags, and fillFromOIS
        // reads them back in exactly this order, so the two methods must change together; absent
        // dates go out as the text "null".
        oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_NAME));
        oos.writeObject(getValue());
        oos.writeObject(getType().name());
        oos.writeObject(getFormat());
        oos.writeObject(getIssuer());
        oos.writeObject(getIssuerUid());
        oos.writeObject(getEffectiveDateAsString());
        oos.writeObject(getExpirationDateAsString());
        oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_NAME));
    }

    /**
     *
     * @param oos ObjectOutputStream
     * @throws IOException on write failure
     */
    public static void writeEmptyToOOS(final ObjectOutputStream oos) throws IOException {
        // Writes the same eight-slot layout as writeToOOS with empty strings and the PRIMARY type
        // name, so fillFromOIS can read it and IdType.valueOf still gets a valid constant.
        oos.writeObject(new TMSerialiser.TAG("s" + SERIAL_NAME));
        oos.writeObject("");
        oos.writeObject(IdType.PRIMARY.name());
        oos.writeObject("");
        oos.writeObject("");
        oos.writeObject("");
        oos.writeObject("");
        oos.writeObject("");
        oos.writeObject(new TMSerialiser.TAG("e" + SERIAL_NAME));
    }

    // Intentionally empty: persistence goes through writeToOOS / fillFromOIS.
    private void writeObject(final ObjectOutputStream oos) throws IOException, ClassNotFoundException {
    }

    // Intentionally empty: persistence goes through writeToOOS / fillFromOIS.
    private void readObject(final java.io.ObjectInputStream stream) {
    }

    /**
     * @param ois ObjectInputStream
     * @throws Exception object not found
     */
    public final void fillFromOIS(final ObjectInputStream ois) throws Exception {
        TMSerialiser.seek(ois, "s" + SERIAL_NAME);
        final String END_TAG = "e" + SERIAL_NAME;
        setValue((String) TMSerialiser.getNextObject(ois, END_TAG));
        // The type slot may hold either an IdType object or its name, so records carrying either
        // form are accepted.
        final Object idType = TMSerialiser.getNextObject(ois, END_TAG);
        if (idType instanceof IdType) {
            setType((IdType) idType);
        } else {
            setType(IdType.valueOf((String) idType));
        }
        setFormat((String) TMSerialiser.getNextObject(ois, END_TAG));
        setIssuer((String) TMSerialiser.getNextObject(ois, END_TAG));
        setIssuerUid((String) TMSerialiser.getNextObject(ois, END_TAG));
        // Dates go through the FromOIS setters, which accept the "null" text and a date followed
        // by a time.
        setEffectiveDateFromOIS((String) TMSerialiser.getNextObject(ois, END_TAG));
        setExpirationDateFromOIS((String) TMSerialiser.getNextObject(ois, END_TAG));
        // Seeking the end tag leaves the stream positioned after this record, ready for the next
        // one.
        TMSerialiser.seek(ois, END_TAG);
    }

    public final void writeToFile(final DataOutputStream ois) throws IOException {
        ois.writeBytes(TAG_FILE + FileUtilities.lineSeparator);
        // Only the value is encoded with getBytes and the default charset; the other lines use
        // writeBytes, which keeps just the low byte of each char. A null format, issuer or uid is
        // written as the text "null" and read back by readFromFile as that string.
        ois.write((getValue() + FileUtilities.lineSeparator).getBytes());
        ois.writeBytes(getType().name() + FileUtilities.lineSeparator);
        ois.writeBytes(getFormat() + FileUtilities.lineSeparator);
        ois.writeBytes(getIssuer() + FileUtilities.lineSeparator);
        ois.writeBytes(getIssuerUid() + FileUtilities.lineSeparator);
        ois.writeBytes(getEffectiveDateAsString() + FileUtilities.lineSeparator);
        ois.writeBytes(getExpirationDateAsString() + FileUtilities.lineSeparator);
        ois.writeBytes(END_TAG_FILE + FileUtilities.lineSeparator);
    }

    /**
     * Create an empty object for problem.
     *
     * @param ois DataOutputStream
     * @throws IOException
     */
    public static final void writeEmptyToFile(final DataOutputStream ois) throws IOException {
        // Writes the tags with nothing between them; readFromFile then meets the end tag at once
        // and leaves every field unchanged.
        ois.writeBytes(TAG_FILE + FileUtilities.lineSeparator);
        ois.writeBytes(END_TAG_FILE + FileUtilities.lineSeparator);
    }

    /**
     * @param ois BufferedReader
     * @throws IOException object not found
     */
    public final void readFromFile(final BufferedReader ois) throws IOException {
        // The first line is consumed even when it is not the start tag, and in that case the
        // method returns without setting anything.
        final String tag = ois.readLine();
        if (!TAG_FILE.equals(tag)) {
            return;
        }
        // order counts data lines from 0, and cases 0 to 6 map them onto the seven fields in the
        // order writeToFile produced.
        int order = -1;
        do {
            final String line = ois.readLine();
            if (line.equals(END_TAG_FILE)) {
                break;
            }
            switch (++order) {
                case 0:
                    setValue(line);
                    break;
                case 1:
                    setType(IdType.valueOf(line));
                    break;
                case 2:
                    setFormat(line);
                    break;
                case 3:
                    setIssuer(line);
                    break;
                case 4:
                    setIssuerUid(line);
                    break;
                case 5:
                    setEffectiveDateFromOIS(line);
                    break;
                case 6:
                    setExpirationDateFromOIS(line);
                    break;
                default:
                    // Just In case we miss something or adds a tag on file writing.
            }
        } while (order <= 6);
    }

    public String getEffectiveDateAsString() {
        // The "null" text is the sentinel that setEffectiveDateFromOIS skips on reading.
        return getEffectiveDate() == null ? "null" : getEffectiveDate().toString();
    }

    public String getExpirationDateAsString() {
        return getExpirationDate() == null ? "null" : getExpirationDate().toString();
    }

    /**
     * Keeps only the date part via validateDate; when that yields null or "null", the current
     * effective date is left as it was rather than cleared.
     */
    public void setEffectiveDateFromOIS(String effectiveDate) {
        effectiveDate = validateDate(effectiveDate);
        if (effectiveDate == null || "null".equals(effectiveDate)) {
            return;
        }
        setEffectiveDate(LocalDate.parse(effectiveDate));
    }

    public void setExpirationDateFromOIS(String expirationDate) {
        expirationDate = validateDate(expirationDate);
        if (expirationDate == null || "null".equals(expirationDate)) {
            return;
        }
        setExpirationDate(LocalDate.parse(expirationDate));
    }

    @Override
    public Object getPropertyValue(final int[] propertyDescription, final int position) throws PropertiesException {
        if (position > propertyDescription.length) {
            throw new PropertiesException(this, propertyDescription);
        }
        if (position == propertyDescription.length) {
            return getValue();
        }
        switch (propertyDescription[position]) {
            case 100: // value
                return getValue();
            case 128: // category
                return getCategory();
            case 4971: // issuer
                return getIssuerPropertyValue(propertyDescription, position + 1);
            case 4972: // type
                return getType();
            default:
                throw new PropertiesException(this, propertyDescription, position);
        }
    }

    /**
     * Second level of the property path under the issuer code; the end of the array again selects
     * a default, here the issuer name.
     */
    private Object getIssuerPropertyValue(final int[] propertyDescription, final int position)
            throws PropertiesException {
        if (position > propertyDescription.length) {
            throw new PropertiesException(this, propertyDescription);
        }

        if (position == propertyDescription.length) {
            return getIssuer();
        }
        switch (propertyDescription[position]) {
            case 101: // issuer name
                return getIssuer();
            case 4979: // issuer uid
                return getIssuerUid();
            default:
                throw new PropertiesException(this, propertyDescription, position);
        }
    }

    /*---------*/
    // Manage Issuer.
    /*---------*/
    public boolean isLocal() {
        // Compares the manager's local issuer with this identifier's resolved issuer; isGlobal
        // below does the same with the global issuer.
        return Issuer.compare(IssuerManager.getInstance().getLocal(), getIssuerObject());
    }

    public boolean isTemporary() {
        // Before the manager's initialisation is done, no identifier counts as temporary.
        if (!IssuerManager.getInstance().initialisationDone) {
            return false;
        }
        return Issuer.compare(IssuerManager.getInstance().getTemp(), getIssuerObject());
    }

    public boolean isGlobal() {
        return Issuer.compare(IssuerManager.getInstance().getGlobal(), getIssuerObject());
    }

    public boolean isInternal() {
        return getIssuerObject().isInternal();
    }

    /**
     * Returns false for an issuer the manager does not know when the discard property is on, which
     * is its default. Otherwise, a name without a uid fills the uid from a namespace lookup, and a
     * uid without a name fills the name from an oid lookup; both cases return true even when the
     * lookup fails, and only an identifier with neither name nor uid returns false. Callers should
     * expect these fills as side effects.
     */
    public boolean hasValidIssuer() {
        if (thisLorratecApplication.getBooleanProperty("identification.patient.id.issuer.unknown.discard", true)
                && IssuerManager.getInstance().findIssuer(new Issuer(null, getIssuer(), getIssuerUid())) == null) {
            LOGGER.debug("Unknown issuer [{}]", getIssuerObject());
            return false;
        }
        if (StringUtils.isEmpty(getIssuerUid()) && StringUtils.isNotEmpty(getIssuer())) {
            final Issuer issuer = IssuerManager.getInstance().findIssuerFromNameSpace(getIssuer());
            if (issuer == null) {
                LOGGER.warn("Unknown issuer oid for namespace {}", getIssuer());
            } else {
                setIssuerUid(issuer.oid);
            }
            return true;
        }
        if (StringUtils.isNotEmpty(getIssuerUid())) {
            final Issuer oidIssuer = IssuerManager.getInstance().findIssuerFromOid(getIssuerUid());
            if (oidIssuer == null) {
                LOGGER.warn("Unknown issuer namespace for oid {}", getIssuerUid());
            } else {
                if (StringUtils.isEmpty(getIssuer())) {
                    setIssuer(oidIssuer.namespace);
                }
            }
            return true;
        }
        return false;
    }

    public boolean hasIssuer() {
        return StringUtils.isNotEmpty(getIssuer()) || StringUtils.isNotEmpty(getIssuerUid());
    }

    /**
     * Both fields are set through the overrides, so null parts become empty strings and the cache
     * is cleared.
     */
    public void setIssuer(@NotNull final Issuer issuer) {
        setIssuer(issuer.namespace);
        setIssuerUid(issuer.oid);
    }

    public Issuer getIssuerObject() {
        // Rebuilds the cache when it is missing or lacks an oid or a namespace, so an issuer that
        // stays incomplete is looked up again on every call.
        if (issuerObject == null || StringUtils.isEmpty(issuerObject.oid) || StringUtils.isEmpty(issuerObject.namespace)) {
            final Issuer tempIssuer = new Issuer(null, getIssuer(), getIssuerUid());
            // A local manager instance takes the issuer built from the stored strings without any
            // lookup; otherwise a registered match is preferred, with the built issuer as a
            // fallback.
            if (IssuerManager.getInstance().localInstance) {
                issuerObject = tempIssuer;
            } else {
                issuerObject = IssuerManager.getInstance().findIssuer(tempIssuer);
                if (issuerObject == null) {
                    issuerObject = tempIssuer;
                }
            }
        }
        return issuerObject;
    }

    public boolean isValid() {
        // Needs a non-empty value in addition to hasValidIssuer, and that check can fill in a
        // missing name or uid.
        return hasValidIssuer()
                && StringUtils.isNotEmpty(getValue());
    }

    public boolean isQualified() {
        final IssuerManager im = IssuerManager.getInstance();
        // The null check on the manager is made before it is used, so a missing manager gives
        // false rather than an exception.
        return StringUtils.isNotEmpty(getValue()) && im != null && im.isQualifiedIdentifierIssuer(getIssuerObject());
    }

    public void cleanSavedIssuerInMemory() {
        issuerObject = null;
    }

    /*---------*/
    // /Manage Issuer. FIN
    /*---------*/

    @Override
    public String getCategory() {
        return "Id";
    }

    @Override
    public PersonIdentifier clone() {
        try {
            // After the parent clone, the type and value are set again, and the issuer is taken
            // from the resolved issuer object. The copy can therefore carry a registered name or
            // uid that the original has not stored, and its own cache is cleared by that setter.
            final PersonIdentifier personIdentifier = (PersonIdentifier) super.clone();
            personIdentifier.setType(this.getType());
            personIdentifier.setValue(this.getValue());
            personIdentifier.setIssuer(this.getIssuerObject());
            return personIdentifier;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PersonIdentifier)) {
            return false;
        }

        final PersonIdentifier that = (PersonIdentifier) o;

        if (getValue() != null ? !getValue().equals(that.getValue()) : that.getValue() != null) {
            return false;
        }
        if (getIssuer() != null ? !getIssuer().equals(that.getIssuer()) : that.getIssuer() != null) {
            return false;
        }
        if (getIssuerUid() != null ? !getIssuerUid().equals(that.getIssuerUid()) : that.getIssuerUid() != null) {
            return false;
        }
        return true;
    }

    @Override
    public Identifier setIssuer(String issuer) {
        // Clearing the cache here keeps a renamed issuer from being answered by a stale resolved
        // object.
        issuerObject = null;
        if (issuer == null) {
            // Storing an empty string for null lets the empty checks and equals treat a missing
            // issuer name the same way everywhere.
            issuer = "";
        }
        return super.setIssuer(issuer);
    }

    @Override
    public void setIssuerUid(String issuerUid) {
        issuerObject = null;
        if (issuerUid == null) {
            issuerUid = "";
        }
        super.setIssuerUid(issuerUid);
    }

    /**
     * Returns just the ISO date part or null. With a space, the first token is returned if it
     * parses, otherwise the second token if it parses, otherwise null; without a space, the whole
     * string must parse. The sentinel "null" fails parsing, so it also yields null.
     */
    public static String validateDate(String date) {
        if (date == null) {
            return null;
        }
        final DateTimeFormatter dt = DateTimeFormatter.ISO_LOCAL_DATE;

        if (date.contains(" ")) {// with localTime

            final String[] dates = date.split(" ");
            try {
                dt.parse(dates[0]);

            } catch (final DateTimeParseException dateTimeParseException) {
                try {
                    dt.parse(dates[1]);
                    return dates[1];
                } catch (final DateTimeParseException dateTimeParseException1) {
                }
                return null;
            }
            return dates[0];
        } else { // without localTime

            try {
                dt.parse(date);
            } catch (final DateTimeParseException dateTimeParseException) {
                return null;
            }
            return date;
        }
    }
}
