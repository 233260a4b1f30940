package lorratec.notes.message;

import lorratec.db.ElMM;
import lorratec.net.Message;
import lorratec.notes.Note;

/** A request to the tmr server for adding a note to a study. */
public class AddNoteMessage extends Message {

  private static final long serialVersionUID = -7796738500119694127L;

  /** note : the note that must be added
   * study : the study to which the note must be added
   * fromTmr : has this request been sent from a tmr
   */
  public AddNoteMessage(final Note note, final ElMM.StudyIdentifier study, final boolean fromTmr) {
    // Getters read values back by position, so the put order here (note, study, fromTmr) fixes
    // indexes 0, 1 and 2.
    super();
    put(note);
    put(study);
    put(fromTmr);
  }

  public Note getNote() {
    return (Note) get(0);
  }

  public ElMM.StudyIdentifier getStudyIdentifier() {
    return (ElMM.StudyIdentifier) get(1);
  }

  public boolean isFromTmr() {
    // Unboxes, so a null third value throws NullPointerException.
    return (Boolean) get(2);
  }
}
