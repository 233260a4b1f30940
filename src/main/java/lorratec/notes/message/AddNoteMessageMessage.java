package lorratec.notes.message;

import lorratec.db.ElMM;
import lorratec.net.Message;
import lorratec.notes.NoteMessage;

/** A request to the tmr server for adding a message to a study. */
public class AddNoteMessageMessage extends Message {

  private static final long serialVersionUID = -7796738500119694127L;

  /** Message : the message that must be added
   * study : the study to which the message must be added
   * fromTmr : has this request been sent from a tmr
   */
  public AddNoteMessageMessage(final NoteMessage message, final ElMM.StudyIdentifier study, final boolean fromTmr) {
    // Put order fixes the positions read back by the getters: message at 0, study at 1, fromTmr at
    // 2.
    super();
    put(message);
    put(study);
    put(fromTmr);
  }

  public NoteMessage getMessage() {
    return (NoteMessage) get(0);
  }

  public ElMM.StudyIdentifier getStudyIdentifier() {
    return (ElMM.StudyIdentifier) get(1);
  }

  public boolean isFromTmr() {
    // Unboxing a null value here would throw NullPointerException.
    return (Boolean) get(2);
  }
}
