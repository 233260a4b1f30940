package lorratec.notes;

import java.util.Calendar;

import lorratec.util.properties.IPropertyObject;

/**
 * Read-only view of an authored, dated note; also exposes its fields as named properties through
 * IPropertyObject.
 */
public interface INote extends IPropertyObject {
    /**
     * Returns an id that uniquely identifies this object within the class
     *
     * @return the id that uniquely identifies this instance
     */
    String getId();

    /**
     * @return the user that authored this instance
     */
    String getUser();

    /**
     * @return the id of the user that authored this instance
     */
    String getUserId();

    /**
     * @return the date the note was created
     */
    Calendar getCreationDate();

    /**
     * @return the content of this note
     */
    String getContent();

}
