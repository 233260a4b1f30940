package lorratec.notes.message;

import lorratec.db.ElMM;
import lorratec.net.Message;
import lorratec.notes.Note;

/** A request to the tmr server for deleting a note of a connected study. */
public class DeleteNoteMessage extends Message {

  private static final long serialVersionUID = 2210989745764287170L;

  /** note : the note that must be deleted
   * study : the connected identifier of the study to which this note affects
   * fromTmr : has this request been sent from a tmr
   */
  public DeleteNoteMessage(final Note note, final ElMM.StudyIdentifier study, final boolean fromTmr) {
    // Put order sets the getter indexes: note 0, study 1, fromTmr 2.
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
    return (Boolean) get(2);
  }
}
