/*
 * Narrows the notes window action. It is enabled only when at least one provided document's first
 * element already has notes, and then the parent's study, display and permission checks still
 * apply.
 */
package lorratec.notes.tmr.actions;

import javax.swing.JFrame;

import lorratec.db.DocMM;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.om.IDocumentProvider;

public class DisplaySpecificNotesWindowAction extends DisplayNotesWindowAction {

  public DisplaySpecificNotesWindowAction(final IDocumentProvider documentProvider, final JFrame parent) {
    super(documentProvider, parent);
  }

  public DisplaySpecificNotesWindowAction(final BrowserExam exam, final JFrame parent) {
    super(exam, parent);
  }

  public DisplaySpecificNotesWindowAction(final BrowserElement series, final JFrame parent) {
    super(series, parent);
  }

  @Override
  public boolean isActionEnabled() {
    // Null documents are skipped, and the first document that has notes defers to the parent
    // check. An empty provider list disables the action.
    for (final DocMM doc : (documentProvider.getDocMMs())) {
      if (doc != null && !doc.getFirstElement().getNotes().isEmpty()) {
        return super.isActionEnabled();
      }
    }
    return false;
  }
}
