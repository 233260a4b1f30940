/*
 * Narrows the messages window action. It is enabled only when at least one provided document's
 * first element has messages that the current user may see. Even then, every rule of the parent
 * action must still pass.
 */
package lorratec.notes.tmr.actions;

import javax.swing.JFrame;

import lorratec.db.DocMM;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserExam;
import lorratec.notes.MessagesPermission;
import lorratec.om.IDocumentProvider;

public class DisplaySpecificMessagesWindowAction extends DisplayMessagesWindowAction {

  public DisplaySpecificMessagesWindowAction(final IDocumentProvider documentProvider, final JFrame parent) {
    super(documentProvider, parent);
  }

  public DisplaySpecificMessagesWindowAction(final BrowserExam exam, final JFrame parent) {
    super(exam, parent);
  }

  public DisplaySpecificMessagesWindowAction(final BrowserElement series, final JFrame parent) {
    super(series, parent);
  }

  @Override
  public boolean isActionEnabled() {
    // The first document with visible messages defers to the parent check, and null documents are
    // skipped. With no such document the action is disabled without asking the parent.
    for (final DocMM doc : (documentProvider.getDocMMs())) {
      if (doc != null && !MessagesPermission.filterNoteMessagesForCurrentUser(doc.getFirstElement().getNoteMessages()).isEmpty()) {
        return super.isActionEnabled();
      }
    }
    return false;
  }
}
