package lorratec.notes.message;

import java.util.Collection;

import lorratec.db.ElMM;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.Message;
import lorratec.notes.NoteMessage;

/**
 * A request to the tmr server for changing the read status of messages.
 */
public class UpdateReadStatusNoteMessageMessage extends Message {

  private static final long serialVersionUID = 2210989745764287170L;

  /**
   * message : the messages of which the read status must be changed, study : the connected identifier of the study to which these
   * messages affect, userInstance : current user
   */
  public UpdateReadStatusNoteMessageMessage(final Collection<NoteMessage> message, final ElMM.StudyIdentifier study,
      final UserInstance userInstance, final boolean read, final boolean fromTmr) {
    // Put order sets the getter indexes: messages 0, study 1, user 2, read flag 3, fromTmr 4.
    super();
    put(message);
    put(study);
    put(userInstance);
    put(read);
    put(fromTmr);
  }

  /**
   * The collection is stored untyped, so this cast is unchecked; a wrong element type fails only
   * when an element is used.
   */
  @SuppressWarnings("unchecked")
  public Collection<NoteMessage> getNoteMessages() {
    return (Collection<NoteMessage>) get(0);
  }

  public ElMM.StudyIdentifier getStudyIdentifier() {
    return (ElMM.StudyIdentifier) get(1);
  }

  public UserInstance getUserInstance() {
    return (UserInstance) get(2);
  }

  /**
   * The target read status for all listed messages, not the current one.
   */
  public boolean isRead() {
    return (Boolean) get(3);
  }

  public boolean isFromTmr() {
    return (Boolean) get(4);
  }
}
