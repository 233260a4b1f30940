package lorratec.notes.message;

import lorratec.db.ElMM;
import lorratec.net.Message;
import lorratec.notes.NoteMessage;

/**
 * A request to the tmr server for deleting a message in a connected study.
 */
public class DeleteNoteMessageMessage extends Message {

  private static final long serialVersionUID = 2210989745764287170L;

  /**
   * noteMessage : the message that must be deleted, study : the connected identifier of the study to which this message affects,
   * fromTmr : has this request been sent from a tmr
   */
  public DeleteNoteMessageMessage(final NoteMessage noteMessage, final ElMM.StudyIdentifier study, final boolean fromTmr) {
    // Put order sets the getter indexes: message 0, study 1, fromTmr 2.
    super();
    put(noteMessage);
    put(study);
    put(fromTmr);
  }

  public NoteMessage getNoteMessage() {
    return (NoteMessage) get(0);
  }

  public ElMM.StudyIdentifier getStudyIdentifier() {
    return (ElMM.StudyIdentifier) get(1);
  }

  public boolean isFromTmr() {
    return (Boolean) get(2);
  }
}
