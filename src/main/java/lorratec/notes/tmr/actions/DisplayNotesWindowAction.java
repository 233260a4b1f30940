/*
 * Opens the notes window for the documents of exactly one study. The documents come from a given
 * provider, or from the headers of an exam or of a series's parent exam. isActionEnabled decides
 * from study count, display rights and notes permission, and isValid needs a user, a browser
 * manager and VIEW rights. Both are checked again when the action runs.
 */
package lorratec.notes.tmr.actions;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;

import lorratec.awt.actions.Action;
import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.notes.Note;
import lorratec.notes.NotesPermission;
import lorratec.notes.tmr.gui.notes.NotesWindow;
import lorratec.om.IDocumentProvider;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

public class DisplayNotesWindowAction extends Action {

  public static final String ID = "showNotesWindow";

  private static final String ACTION_NAME = Language.translate("Notes");

  private static final String ICON_NAME = "note_32.png";

  protected final IDocumentProvider documentProvider;
  private final JFrame parent;

  public DisplayNotesWindowAction(final IDocumentProvider documentProvider, final JFrame parent) {
    super(ID, ACTION_NAME, ICON_NAME);
    this.documentProvider = documentProvider;
    this.parent = parent;
  }

  public DisplayNotesWindowAction(final BrowserExam exam, final JFrame parent) {
    super(ID, ACTION_NAME, ICON_NAME);
    // Builds a new list on every call from the exam's header DM references, skipping null headers;
    // a null exam or header list gives an empty list.
    this.documentProvider = new IDocumentProvider() {

      @Override
      public List<DocMM> getDocMMs() {
        final Vector<DocMM> docs = new Vector<DocMM>();
        if (exam != null && exam.getBasicElHeaders() != null) {
          for (final basicElHeader header : exam.getBasicElHeaders()) {
            if (header != null) {
              docs.add(header.getDmRef());
            }
          }
        }
        return docs;
      }
    };
    this.parent = parent;
  }

  public DisplayNotesWindowAction(final BrowserElement series, final JFrame parent) {
    // A series uses its parent exam, so it shows the notes of that whole exam.
    this(series.getParent(), parent);
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // Checked again here because documents or rights may have changed since the button was
    // enabled.
    if (isActionEnabled() && isValid()) {
      final List<DocMM> docMMs = documentProvider.getDocMMs();
      if (docMMs.isEmpty()) {
        return;
      }
      final List<List<basicElHeader>> classifyAccordingToStudy = basicElHeader.classifyAccordingToStudy(docMMs);
      // When the documents belong to two or more studies, nothing opens.
      if (classifyAccordingToStudy.size() == 1) { // only one study concerned
        final List<basicElHeader> headers = classifyAccordingToStudy.get(0);
        final NotesWindow gui = new NotesWindow(parent, headers);
        gui.setVisible(true);
      }
    }
  }

  @Override
  public boolean isActionEnabled() {
    final List<DocMM> docMMs = documentProvider.getDocMMs();
    // Null documents are dropped before classification here, but not in actionPerformed.
    VectorUtilities.removeIfNull(docMMs);
    final List<List<basicElHeader>> classifyAccordingToStudy = basicElHeader.classifyAccordingToStudy(docMMs);
    if (classifyAccordingToStudy.size() != 1) { // only one study concerned
      return false;
    }
    // The first header of the single study stands for it: only its DM is checked for display and
    // only its notes are checked.
    final basicElHeader header = classifyAccordingToStudy.get(0).get(0);
    if (header.getDmRef() != null && !DMManager.canBeDisplayed(header.getDmRef())) {
      return false;
    }
    if (!isShowNotesAuthorized(header.getNotes())) {
      return false;
    }
    return super.isActionEnabled();
  }

  @Override
  public boolean isValid() {
    return thisLorratecApplication.getCurrentUserInstance() != null && DMManager.getBrowserDMManager() != null
        && NotesPermission.isCurrentUserAllowedTo(NotesPermission.VIEW);
  }

  /**
   * A user with ADD may open an empty notes window; without ADD, the study must already have at
   * least one note.
   */
  private static boolean isShowNotesAuthorized(final List<Note> notes) {
    return NotesPermission.isCurrentUserAllowedTo(NotesPermission.ADD) || !notes.isEmpty();
  }

  @Override
  public boolean isUsingNewGenerationIcon() {
    return true;
  }
}
