/*
 * Keeps a browser table model in step with note and message changes. The constructor registers the
 * listener with the shared client notifier, and each ClientNoteAndMessageEvent is moved onto the
 * Swing event thread. There, every row's ElMM is updated by the event and the row is repainted.
 * Events of any other kind are ignored.
 */
package lorratec.notes.tmr;

import java.util.Vector;

import javax.swing.SwingUtilities;

import lorratec.db.ElMM;
import lorratec.entity.tmr.BrowserElement;
import lorratec.entity.tmr.BrowserTableModelHash;
import lorratec.entity.tmr.BrowserTableObject;
import lorratec.notes.tmr.events.ClientNoteAndMessageEvent;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class BrowserTableModelNotesAndMessageListener implements IEventListener {

  private final BrowserTableModelHash model;

  public BrowserTableModelNotesAndMessageListener(final BrowserTableModelHash model) {
    this.model = model;
    ClientNotesAndMessagesNotifier.getInstance().getEventProducer().addEventListener(this);
  }

  @Override
  public void eventReceived(final Event event) {
    if (event instanceof ClientNoteAndMessageEvent) {
      // The model changes and the row-update notices are posted to the event dispatch thread,
      // because the table views read this model there.
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          updateModelForEvent((ClientNoteAndMessageEvent) event);
        }
      });
    }
  }

  private void updateModelForEvent(final ClientNoteAndMessageEvent event) {
    for (int i = 0; i < model.getRowCount(); i++) {
      final BrowserTableObject valueAtRow = (BrowserTableObject) model.getValueAtRow(i);
      // Global dummy rows are skipped, and only the first element of each other row is checked, so
      // a row whose first element is not an ElMM is left untouched.
      if (!valueAtRow.isGlobalDummy()) {
        final Vector<BrowserElement> elements = valueAtRow.getElements();
        final BrowserElement element = elements.get(0);
        if (element.getElement() instanceof ElMM) {
          final ElMM elmm = (ElMM) element.getElement();
          event.updateDocument(elmm);
          model.fireTableRowsUpdated(i, i);
        }
      }
    }
  }
}
