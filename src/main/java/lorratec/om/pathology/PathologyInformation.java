/*
 * Holds a pathology as a classification id plus a keyword, and offers ways to compare it, print
 * it, encode it as a text id and rebuild it from that id. writeObject and readObject keep a tagged
 * stream layout: a start tag, the id, the keyword and an end tag, read back in the same order.
 * equals and hashCode both ignore case, so they stay consistent. getPropertyValue exposes the same
 * values through the IProperties lookup by numeric code.
 */
package lorratec.om.pathology;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;

import lorratec.db.TMSerialiser;
import lorratec.util.System_Out_Display;
import lorratec.util.properties.IProperties;
import lorratec.util.properties.PropertiesException;

public class PathologyInformation implements Serializable, IProperties {

    static final long serialVersionUID = 123456L;
    /**
     * This name, prefixed with "s" or "e", forms the start and end tags that bracket this object's
     * data in the stream.
     */
    static final String serialTagName = PathologyInformation.class.getName();

    private String dictionaryId;
    private String keyword;

    protected PathologyInformation(String dictionaryId, String keyword) {
        this.dictionaryId = dictionaryId;
        this.keyword = keyword;
    }

    public String getClassificationId() {
        return dictionaryId;
    }

    public void setClassificationId(String dictionaryId) {
        this.dictionaryId = dictionaryId;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @SuppressWarnings("unused")
    private void writeObject(ObjectOutputStream oos) throws IOException, ClassNotFoundException {
        // The field order here must match the read order in readObject.
        oos.writeObject(new TMSerialiser.TAG("s" + serialTagName));
        oos.writeObject(getClassificationId());
        oos.writeObject(getKeyword());
        oos.writeObject(new TMSerialiser.TAG("e" + serialTagName));
    }

    @SuppressWarnings("unused")
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        try {
            // Reads are bounded by the end tag, so older streams holding fewer fields stop at that
            // tag instead of reading into the next object.
            TMSerialiser.seek(ois, "s" + serialTagName);

            String serialTag = "e" + serialTagName;
            setClassificationId((String) TMSerialiser.getNextObject(ois, serialTag));
            setKeyword((String) TMSerialiser.getNextObject(ois, serialTag));

            // Skips any extra objects up to the end tag, which leaves the stream just past this
            // object.
            TMSerialiser.seek(ois, serialTag);
        } catch (EOFException | OptionalDataException eof) {
            // Running out of stream before a tag is found is reported as a missing class.
            throw new ClassNotFoundException("TAG [" + serialTagName + "] not found in input stream");
        } catch (TMSerialiser.EndTAGException e) {

        } catch (Throwable t) {
            // Any other failure is only reported and not rethrown, so the surrounding load goes
            // on.
            System_Out_Display.addSaveError(t, "In " + serialTagName);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PathologyInformation that = (PathologyInformation) o;

        // Each field is compared ignoring case, and two nulls count as equal, so ("ICD", "Flu")
        // equals ("icd", "FLU").
        if (dictionaryId != null ? !dictionaryId.equalsIgnoreCase(that.dictionaryId) : that.dictionaryId != null) {
            return false;
        }
        if (keyword != null ? !keyword.equalsIgnoreCase(that.keyword) : that.keyword != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Both fields are hashed case-insensitively so that objects equal under equals get the
        // same hash.
        int result = caseInsensitiveHash(dictionaryId);
        result = 31 * result + caseInsensitiveHash(keyword);
        return result;
    }

    private static int caseInsensitiveHash(String s) {
        if (s == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // Folding each char to upper and then lower case gives one code for any chars that
            // equalsIgnoreCase treats as equal, so "Flu" and "fLU" both hash as "flu".
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    public boolean isEmpty() {
        // Only the keyword decides emptiness; a null classification id alone does not make the
        // object empty.
        return keyword == null || keyword.isEmpty();
    }

    public String getUniqueId() {
        if (isEmpty()) {
            // The literal "null" has no colon, so createFromUniqueId rejects it instead of
            // building an object.
            return "null";
        }
        // For example "ICD" and "flu" give "ICD:flu"; a null id gives "null:flu".
        return dictionaryId + ":" + keyword;
    }

    public static PathologyInformation createFromUniqueId(String uniqueId) {
        if (uniqueId == null || uniqueId.isEmpty()) {
            return null;
        }

        // format dictionaryId:keyword
        int index = uniqueId.indexOf(':');
        // The split is at the first colon and needs at least one char before it: "ICD:a:b" gives
        // "ICD" and "a:b", while ":flu" and "flu" are reported and give null.
        if (index > 0) {
            String dicId = uniqueId.substring(0, index);
            String keyword = uniqueId.substring(index + 1);
            return new PathologyInformation(dicId, keyword);
        } else {
            System_Out_Display.addSaveError("Impossible to find Pathology Dictionary Id in '" + uniqueId + "'");
            return null;
        }
    }

    @Override
    public String toString() {
        return "#<" + getUniqueId() + " " + hashCode() + ">";
    }

    @Override
    public String getCategory() {
        return "pathology";
    }

    @Override
    public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
        // A position equal to the array length means the path is used up, so the keyword is this
        // object's value. A larger position throws. Otherwise the code at that position picks the
        // value: 100 gives the unique id, 169 the keyword, 170 the classification id, and any
        // other code gives null.
        if (position == propertyDescription.length) {
            return getKeyword();
        }
        if (position >= propertyDescription.length) {
            throw new PropertiesException("basicElHeader", propertyDescription);
        }
        switch (propertyDescription[position]) {
            case 100:
                return getUniqueId();
            case 169:
                return getKeyword();
            case 170:
                return getClassificationId();
        }
        return null;
    }

    public String getDisplayedName() {
        if (isEmpty()) {
            return "";
        }
        // For example "flu (ICD)".
        return getKeyword() + " (" + getClassificationId() + ")";
    }
}
