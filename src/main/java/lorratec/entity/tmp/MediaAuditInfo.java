/*
 * Records who requested a medium (application user, IP address, entity and operating-system user)
 * and moves that record between formats. The static serialize and deserialize pair turns it into a
 * single line of key=value pairs joined by a separator and back, with java.util.Properties doing
 * the parsing. The private writeObject and readObject pair handles Java serialization by writing
 * the four fields between a start and an end tag and reading them back in the same order.
 * getFormattedPropertyValue maps numeric codes to single fields for formatted output.
 */
package lorratec.entity.tmp;

import com.lorratec.log.factory.LoggerFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StringReader;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.db.TMSerialiser;
import lorratec.util.properties.PropertiesException;

public class MediaAuditInfo extends TMSerialiser {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * Joins the key=value pairs on one line; deserialize turns each occurrence back into a newline
     * so Properties sees one pair per line, which means a value containing this sequence is split
     * at it when read back.
     */
    static final String SEPARATOR = "\u00a7\u00a7";
    static final String FIELD_USER_NAME = "user-name";
    static final String FIELD_USER_IP = "user-ip";
    static final String FIELD_USER_ENTITY = "user-entity";
    static final String FIELD_OS_USER = "os-user";

    private static final String SERIALISER_START_TAG = "sMediaAudit";
    private static final String SERIALISER_END_TAG = "eMediaAudit";

    protected String user;
    protected String userEntity;
    protected String userIp;
    protected String osUser;


    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUserEntity() {
        return userEntity;
    }

    public void setUserEntity(String userEntity) {
        this.userEntity = userEntity;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public String getOsUser() {
        return osUser;
    }

    public void setOsUser(String osUser) {
        this.osUser = osUser;
    }

    public static MediaAuditInfo deserialize(String string) {

        MediaAuditInfo auditInfo = new MediaAuditInfo();
        // Null or empty input yields an instance with all four fields null, not null itself.
        if (StringUtils.isEmpty(string))
            return auditInfo;

        // replaceAll treats SEPARATOR as a regex, but the section signs have no regex meaning, so
        // they match literally; for example "user-name=a§§user-ip=b" becomes two lines.
        string = string.replaceAll(SEPARATOR, "\n");
        // serialize writes values verbatim, so every backslash is literal text.
        string = string.replace("\\", "\\\\");
        Properties p = new Properties();
        try {
            // A key absent from the input leaves its field null; serialize writes a null field as
            // the text "null", so such a field comes back as that four-letter string rather than
            // null.
            p.load(new StringReader(string));
            auditInfo.setUser(p.getProperty(FIELD_USER_NAME));
            auditInfo.setUserIp(p.getProperty(FIELD_USER_IP));
            auditInfo.setUserEntity(p.getProperty(FIELD_USER_ENTITY));
            auditInfo.setOsUser(p.getProperty(FIELD_OS_USER));
            return auditInfo;
        } catch (IOException e) {
            LOGGER.error("Failed to desrialize MediaAuditInformaztion. Serialized data: {}", string, e);
            // Unlike the empty-input case, a load failure returns null, so callers must handle
            // both an empty instance and null.
            return null;
        }
    }

    public static String serialize(MediaAuditInfo auditInfo) {

        String result = "";
        // A null argument serializes to the empty string, which deserialize turns back into an
        // empty instance rather than null.
        if (auditInfo == null)
            return result;

        result += FIELD_USER_NAME + "=" + auditInfo.getUser();
        result += SEPARATOR;
        result += FIELD_USER_IP + "=" + auditInfo.getUserIp();
        result += SEPARATOR;
        result += FIELD_USER_ENTITY + "=" + auditInfo.getUserEntity();
        result += SEPARATOR;
        result += FIELD_OS_USER + "=" + auditInfo.getOsUser();
        return result;
    }

    /**
     * returns string describing property referenced at position (i.e. i-th element in property description).
     * If position is out of bounds, the whole object is returned in parentheses.
     * A leading 610 (the audit info itself) is skipped, adding one level of indirection.
     * Codes 611-614 select user, user ip, user entity and os user.
     * throws PropertiesException if the code is unknown
     */
    public String getFormattedPropertyValue(int[] propertyDescription, int position)
            throws PropertiesException {
        // Example: description {610, 611} at position 0 skips the 610, reads 611 and returns user,
        // or "" when user is null or empty; {610} at position 0 runs past the end after the skip
        // and returns the parenthesised toString.
        if (position >= propertyDescription.length)
            return "(" + toString() + ")";

        if (propertyDescription[position] == 610) {
            if ((++position) >= propertyDescription.length)
                return "(" + toString() + ")";
        }
        int pd = propertyDescription[position];
        switch (pd) {
            case 611:
                return (StringUtils.isNotEmpty(user) ? user : "");

            case 612:
                return (StringUtils.isNotEmpty(userIp) ? userIp : "");

            case 613:
                return (StringUtils.isNotEmpty(userEntity) ? userEntity : "");

            case 614:
                return (StringUtils.isNotEmpty(osUser) ? osUser : "");

            default:
                throw new PropertiesException("MediaAutitInfo", propertyDescription);
        }
    }

    /**
     * Save the object into output stream
     *
     * @param oos
     * @exception  IOException
     * @exception  ClassNotFoundException
     */
    private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
        // The write order here is user, entity, os user, ip; readObject reads in exactly this
        // order, so both methods must change together.
        oos.writeObject(new TAG(SERIALISER_START_TAG));
        oos.writeObject(user);
        oos.writeObject(userEntity);
        oos.writeObject(osUser);
        oos.writeObject(userIp);
        oos.writeObject(new TAG(SERIALISER_END_TAG));
    }

    /**
     * Read file and populate member fields
     *
     * @param ois
     * @exception IOException
     * @exception ClassNotFoundException
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {

        try {
            Object obj = null;
            seek(ois, SERIALISER_START_TAG);
            obj = getNextObject(ois, SERIALISER_END_TAG);
            setUser((String) obj);
            obj = getNextObject(ois, SERIALISER_END_TAG);
            setUserEntity((String) obj);
            obj = getNextObject(ois, SERIALISER_END_TAG);
            setOsUser((String) obj);
            obj = getNextObject(ois, SERIALISER_END_TAG);
            setUserIp((String) obj);
            seek(ois, SERIALISER_END_TAG);
        } catch (EOFException | OptionalDataException eof) {
            // Running out of stream data before the end tag is reported as ClassNotFoundException
            // naming the end tag.
            throw new ClassNotFoundException("TAG [" + SERIALISER_END_TAG + "] not found in input stream");
        } catch (EndTAGException e) {
            // no need to do anything
        } catch (Throwable t) {
            // Any other failure is only logged, and the object keeps whichever fields were set
            // before it.
            LOGGER.error("Cannot deserialize object", t);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison makes a subclass instance never equal to a plain MediaAuditInfo,
        // even with the same four fields.
        if (o == null || getClass() != o.getClass()) return false;
        MediaAuditInfo that = (MediaAuditInfo) o;
        return Objects.equals(user, that.user) &&
                Objects.equals(userEntity, that.userEntity) &&
                Objects.equals(userIp, that.userIp) &&
                Objects.equals(osUser, that.osUser);
    }

    @Override
    public int hashCode() {
        return Objects.hash(user, userEntity, userIp, osUser);
    }

    @Override
    public String toString() {
        return "MediaAuditInfo{" +
                "user='" + user + '\'' +
                ", userEntity='" + userEntity + '\'' +
                ", userIp='" + userIp + '\'' +
                ", osUser='" + osUser + '\'' +
                '}';
    }
}
