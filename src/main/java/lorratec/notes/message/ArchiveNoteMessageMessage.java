package lorratec.notes.message;

import lorratec.db.ElMM;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.Message;
import lorratec.notes.NoteMessage;

/**
 * A request to the tmr server for archiving or dearchiving a message.
 */
public class ArchiveNoteMessageMessage extends Message {

  private static final long serialVersionUID = 2210989745764287170L;

  /**
   * noteMessage : the message to archive/dearchive, study : the connected identifier of the study to which this message affects,
   * userInstance : current user
   */
  public ArchiveNoteMessageMessage(final NoteMessage noteMessage, final ElMM.StudyIdentifier study, final UserInstance userInstance,
      final boolean archive, final boolean fromTmr) {
    // The put order fixes the getter indexes: message 0, study 1, user 2, archive flag 3, fromTmr
    // 4. Reordering these breaks every reader.
    super();
    put(noteMessage);
    put(study);
    put(userInstance);
    put(archive);
    put(fromTmr);
  }

  public NoteMessage getNoteMessage() {
    return (NoteMessage) get(0);
  }

  public ElMM.StudyIdentifier getStudyIdentifier() {
    return (ElMM.StudyIdentifier) get(1);
  }

  public UserInstance getUserInstance() {
    return (UserInstance) get(2);
  }

  /**
   * Returns the archive flag given at construction: true asks to archive, false to dearchive.
   */
  public boolean isArchived() {
    return (Boolean) get(3);
  }

  public boolean isFromTmr() {
    return (Boolean) get(4);
  }
}
