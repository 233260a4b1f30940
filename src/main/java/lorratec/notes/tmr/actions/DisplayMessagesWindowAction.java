package lorratec.notes.tmr.actions;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;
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
import lorratec.generic.userPreferences.UserInstance;
import lorratec.notes.MessagesPermission;
import lorratec.notes.NoteMessage;
import lorratec.notes.tmr.gui.messages.MessagesWindow;
import lorratec.om.IDocumentProvider;
import lorratec.util.Condition;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;

/**
 * Opens the messages window for the documents of exactly one study.
 */
public class DisplayMessagesWindowAction extends Action {

  public static final String ID = "showMessagesWindow";

  private static final String ACTION_NAME = Language.translate("Messages");

  private static final String ICON_NAME = "message_32.png";

  protected final IDocumentProvider documentProvider;
  private final JFrame parent;

  public DisplayMessagesWindowAction(final IDocumentProvider documentProvider, final JFrame parent) {
    super(ID, ACTION_NAME, ICON_NAME);
    this.documentProvider = documentProvider;
    this.parent = parent;
  }

  public DisplayMessagesWindowAction(final BrowserExam exam, final JFrame parent) {
    super(ID, ACTION_NAME, ICON_NAME);
    // Documents are gathered on each call, so the list follows the exam's current headers. A null
    // header would throw here.
    this.documentProvider = new IDocumentProvider() {

      @Override
      public Vector<DocMM> getDocMMs() {
        final Vector<DocMM> docs = new Vector<DocMM>();
        if (exam != null && exam.getBasicElHeaders() != null) {
          for (final basicElHeader header : exam.getBasicElHeaders()) {
            docs.add(header.getDmRef());
          }
        }
        return docs;
      }
    };
    this.parent = parent;
  }

  /**
   * A series opens the messages of its parent exam.
   */
  public DisplayMessagesWindowAction(final BrowserElement series, final JFrame parent) {
    this(series.getParent(), parent);
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    // Enablement and permissions are checked again at click time since state may have changed
    // since the button was drawn.
    if (isActionEnabled() && isValid()) {
      final List<DocMM> docMMs = documentProvider.getDocMMs();
      if (docMMs.isEmpty()) {
        return;
      }
      final List<List<basicElHeader>> classifyAccordingToStudy = basicElHeader.classifyAccordingToStudy(docMMs);
      // Documents spanning several studies open nothing.
      if (classifyAccordingToStudy.size() == 1) { // only one study concerned
        final List<basicElHeader> headers = classifyAccordingToStudy.get(0);
        final MessagesWindow gui = new MessagesWindow(parent, headers);
        gui.setVisible(true);
      }
    }
  }

  @Override
  public boolean isActionEnabled() {
    final List<DocMM> docMMs = documentProvider.getDocMMs();
    // Nulls are removed before grouping so they cannot form a study group; this edits the list the
    // provider returned.
    VectorUtilities.removeIfNull(docMMs);
    final List<List<basicElHeader>> classifyAccordingToStudy = basicElHeader.classifyAccordingToStudy(docMMs);
    if (classifyAccordingToStudy.size() != 1) { // only one study concerned
      return false;
    }
    // The first header stands for the whole study when checking display rights and messages.
    final basicElHeader header = classifyAccordingToStudy.get(0).get(0);
    if (header.getDmRef() != null && !DMManager.canBeDisplayed(header.getDmRef())) {
      return false;
    }
    if (!isShowNotesMessages(header.getNoteMessages())) {
      return false;
    }
    return super.isActionEnabled();
  }

  @Override
  public boolean isValid() {
    return thisLorratecApplication.getCurrentUserInstance() != null && DMManager.getBrowserDMManager() != null
        && MessagesPermission.isCurrentUserAllowedTo(MessagesPermission.VIEW);
  }

  private static boolean isShowNotesMessages(final List<NoteMessage> messages) {
    // Viewing is allowed with the VIEW permission, or otherwise when the study already has
    // messages.
    return MessagesPermission.isCurrentUserAllowedTo(MessagesPermission.VIEW) || !messages.isEmpty();
  }

  /**
   * Returns null, not an empty list, when there are no documents; messages are taken only from the
   * first document's first element, filtered for the current user.
   */
  List<NoteMessage> getRelatedMessages() {
    if (documentProvider.getDocMMs() == null || documentProvider.getDocMMs().isEmpty()) {
      return null;
    }
    return MessagesPermission.filterNoteMessagesForCurrentUser(documentProvider.getDocMMs().get(0).getFirstElement().getNoteMessages());
  }

  List<NoteMessage> getUnreadMessages() {
    final List<NoteMessage> allMessages = getRelatedMessages();
    if (allMessages == null) {
      return null;
    }
    final UserInstance currentUser = thisLorratecApplication.getCurrentUserInstance();
    // Keeps non-null messages the current user has not read. Assumes a current user exists.
    return VectorUtilities.collect(allMessages, new Condition<NoteMessage>() {

      @Override
      public boolean test(final NoteMessage object) {
        return object != null && !object.isRead(currentUser.getId());
      }
    });
  }

  @Override
  public String getTooltip() {
    String tooltip = ACTION_NAME;
    final List<NoteMessage> unread = getUnreadMessages();
    if (unread != null && !unread.isEmpty()) {
      // The count goes through MessageFormat, so e.g. 3 unread gives "Messages (3 unread)" before
      // translation.
      final String unreadText = MessageFormat.format(Language.translate("{0} unread"), unread.size());
      tooltip += " (" + unreadText + ")";
    }
    return tooltip;
  }

  @Override
  public boolean isUsingNewGenerationIcon() {
    return true;
  }
}
