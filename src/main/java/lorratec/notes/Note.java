package lorratec.notes;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lorratec.db.TMSerialiser;
import lorratec.db.util_2;
import lorratec.util.FileUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.CalendarPropertiesAdapter;
import lorratec.util.properties.IStringProperties;
import lorratec.util.properties.PropertiesException;

/**
 * class Note to model the notes
 *
 */
public final class Note implements Serializable, INote, Cloneable, IStringProperties {

    /**
     * Changing this value makes previously serialised notes unreadable through standard Java
     * serialisation.
     */
    static final long serialVersionUID = 23011984L;
    /**
     * The start and end tags are this class name prefixed with "s" and "e", so renaming or moving
     * the class breaks reading older streams.
     */
    static final String serialTagName = Note.class.getName();
    //maximum allowed size for content
    public static int MAX_NOTE_LENGTH = 65775;
    //id of the note
    private java.lang.String id;
    //user
    private java.lang.String user;
    //User ID
    private java.lang.String userId;
    //Date creation of the note
    private java.util.Calendar creationDate;
    //Content of the note
    private String content;

    /**
     * Empty constructor.
     */
    public Note() {
    }

    /**
     * Note - Constructor.
     *
     * @param id the identifier of the note
     * @param user the user to whom the note is associated with
     * @param creation the creation date of the note
     * @param content the content of the note
     */
    public Note(java.lang.String id, java.lang.String user, java.util.Calendar creation, String content) {
        this.id = id;
        this.user = user;
        this.creationDate = creation;
        this.content = content;
    }

    /**
     * Constructor.
     *
     * @param id the id of the note
     * @param user the name of the user authoring the note
     * @param userId the id of the user authoring the note
     * @param creation note creation date
     * @param content the text of the note
     */
    public Note(java.lang.String id, java.lang.String user, java.lang.String userId, java.util.Calendar creation, String content) {
        this.id = id;
        this.user = user;
        this.userId = userId;
        this.creationDate = creation;
        this.content = content;

    }

    /**
     * Constructor.
     *
     * @param userId - userId
     * @param user - user authoring the note
     * @param content the content of the note
     */
    public Note(java.lang.String userId, java.lang.String user, java.lang.String content) {

        // No id yet; the creation date is taken from the current time.
        this.id = null;
        this.user = user;
        this.userId = userId;
        this.creationDate = Calendar.getInstance();
        this.content = content;

    }

    /**
     * @return the id of the note
     */
    @Override
    public java.lang.String getId() {
        return id;
    }

    /**
     * @return the user associated to the note
     */
    @Override
    public java.lang.String getUser() {
        return user;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    /**
     * @return the creation date of the note
     */
    @Override
    public java.util.Calendar getCreationDate() {
        return creationDate;
    }

    /**
     * @return the content of the note
     */
    @Override
    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "id: " + id + " / user: " + user + " / content length: " + (content == null ? 0 : content.length());
    }

    /**
     * method to get the object in input
     *
     * @param in the input stream
     * @exception ClassNotFoundException if the class is not found
     * @exception IOException if an input/output exception occurred
     */
    public void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
        // Fields are read in the exact order writeObject writes them; any change to one side must
        // be mirrored in the other.
        try {
            TMSerialiser.seek(in, "s" + serialTagName);
            String serialTag = "e" + serialTagName;
            this.id = (String) TMSerialiser.getNextObject(in, serialTag);
            this.user = (String) TMSerialiser.getNextObject(in, serialTag);
            this.userId = (String) TMSerialiser.getNextObject(in, serialTag);
            String creationDateString = (String) TMSerialiser.getNextObject(in, serialTag);
            // Format code 1 must match the one passed to getStringFromCalendar when writing.
            this.creationDate = util_2.getCalendarFromString(creationDateString, 1);
            this.content = (String) TMSerialiser.getNextObject(in, serialTag);
            // Skips ahead to the end tag so any trailing fields from a newer writer are ignored.
            TMSerialiser.seek(in, serialTag);

        } catch (java.io.EOFException eof) {
            // A missing tag is reported as ClassNotFoundException rather than an I/O failure.
            throw new java.lang.ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
        } catch (TMSerialiser.EndTAGException e) {
        } catch (java.io.OptionalDataException e) {
            throw new java.lang.ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
        } catch (Throwable t) {
            // Any other failure is logged and then reported to the caller as an I/O failure.
            lorratec.util.System_Out_Display.addSaveError(t, "In " + serialTagName);
            if (t instanceof java.io.IOException) {
                throw (java.io.IOException) t;
            }
            throw new java.io.IOException("In " + serialTagName, t);
        }
    }

    /**
     * method to save the object in output
     *
     * @param out the output stream
     * @exception ClassNotFoundException if the class is not found
     * @exception IOException if an input/output exception occurred
     */
    public void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException, java.lang.ClassNotFoundException {

        out.writeObject(new TMSerialiser.TAG("s" + serialTagName));
        out.writeObject(this.id);
        out.writeObject(this.user);
        out.writeObject(this.userId);
        out.writeObject(lorratec.db.util_2.getStringFromCalendar(creationDate, 1));
        out.writeObject(this.content);
        out.writeObject(new TMSerialiser.TAG("e" + serialTagName));
    }

    /**
     * Reads the five-line text form written by the DataOutputStream variant; a literal "null"
     * line, in any case, becomes null. Throws NullPointerException if the file ends early.
     */
    public void readObject(BufferedReader refFile) throws IOException {

        // Unlike the other fields, the id is not trimmed.
        id = refFile.readLine();
        id = StringUtils.equalsIgnoreCase("null", id) ? null : id;
        String temp = refFile.readLine().trim();
        user = StringUtils.equalsIgnoreCase("null", temp) ? null : temp;
        temp = refFile.readLine().trim();
        userId = StringUtils.equalsIgnoreCase("null", temp) ? null : temp;
        temp = refFile.readLine().trim();
        creationDate = StringUtils.equalsIgnoreCase("null", temp) ? null : util_2.getCalendarFromString(temp, 1);
        temp = refFile.readLine().trim();
        // Content is a single line, so it must not contain line breaks when written.
        content = StringUtils.equalsIgnoreCase("null", temp) ? null : temp;
    }

    public void writeObject(DataOutputStream refFile) throws IOException {
        // Null fields are written as the text "null", which the reader maps back to null.
        refFile.writeBytes(this.id + FileUtilities.lineSeparator);
        refFile.writeBytes(this.user + FileUtilities.lineSeparator);
        refFile.writeBytes(this.userId + FileUtilities.lineSeparator);
        refFile.writeBytes((creationDate == null ? "null" : lorratec.db.util_2.getStringFromCalendar(creationDate, 1)) + FileUtilities.lineSeparator);
        refFile.writeBytes(this.content + FileUtilities.lineSeparator);

    }

    @Override
    public Note clone() throws CloneNotSupportedException {

        //First, clone itself
        Note clone = (Note) super.clone();

        // Shallow copy: the clone shares the same Calendar instance, so mutating one date changes
        // both.
        clone.id = this.id;
        clone.content = this.content;
        clone.user = this.user;
        clone.userId = this.userId;
        clone.creationDate = this.creationDate;

        return clone;
    };

    @Override
    public String getCategory() {
        return "note";
    }

    @Override
    public Object getPropertyValue(String property) throws PropertiesException {
        if ("content".equalsIgnoreCase(property)) {
            return getContent();
        } else if ("creationDate".equalsIgnoreCase(property)) {
            // Wrapped in an adapter so the date can be handled as a property object.
            return new CalendarPropertiesAdapter(getCreationDate());
        } else if ("id".equalsIgnoreCase(property)) {
            return getId();
        } else if ("user".equalsIgnoreCase(property)) {
            return getUser();
        }

        throw new PropertiesException(this, property);
    }

    @Override
    public List<String> getAvailablePropertyNames() {
        // userId is not exposed as a property, matching getPropertyValue.
        return Arrays.asList("content", "creationDate", "id", "user");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class check; with Note being final this equals instanceof.
        if (o == null || getClass() != o.getClass()) return false;

        Note note = (Note) o;

        if (content != null ? !content.equals(note.content) : note.content != null) return false;
        if (creationDate != null ? !creationDate.equals(note.creationDate) : note.creationDate != null) return false;
        if (id != null ? !id.equals(note.id) : note.id != null) return false;
        if (user != null ? !user.equals(note.user) : note.user != null) return false;
        if (userId != null ? !userId.equals(note.userId) : note.userId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals, so equal notes hash equally.
        int result;
        result = (id != null ? id.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        result = 31 * result + (userId != null ? userId.hashCode() : 0);
        result = 31 * result + (creationDate != null ? creationDate.hashCode() : 0);
        result = 31 * result + (content != null ? content.hashCode() : 0);
        return result;
    }
}
