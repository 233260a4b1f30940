/*
 * Adds a status bar icon to a DICOM study viewer. Its action opens the messages window for the
 * viewer's document. Each ClientMessageEvent from the notifier is applied to the viewer's ElMM
 * document, and then the icon is refreshed on the event dispatch thread. The icon registers with
 * the notifier through a WeakEventListener wrapper.
 */
package lorratec.notes.tmr.gui.messages;

import javax.swing.SwingUtilities;

import lorratec.db.ElMM;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.notes.tmr.actions.DisplaySpecificMessagesWindowAction;
import lorratec.notes.tmr.events.ClientMessageEvent;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DicomStudyViewerDocumentProvider;
import lorratec.om.image.StatusBarIcon;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class MessagesStatusBarIcon extends StatusBarIcon implements IEventListener
{

// Constructor
// ///////////////////////////////////////////////////////////////////////////

	public MessagesStatusBarIcon(DicomStudyViewer viewer)
	{
		// The document provider resolves the study from the viewer when the action runs.
		super(viewer, new DisplaySpecificMessagesWindowAction(new DicomStudyViewerDocumentProvider(viewer), viewer));
		updateIcon();
		// The icon is set once before it starts listening, so it has a state before any event
		// arrives.
		ClientNotesAndMessagesNotifier.getInstance().getEventProducer().addEventListener(new WeakEventListener(this));
	}

// Public Methods
// ///////////////////////////////////////////////////////////////////////////

	@Override
	public void eventReceived(Event event)
	{
		// Only message events are handled. Other note events are ignored.
		if (event instanceof ClientMessageEvent)
		{
			ElMM elMM = getElMM();
			// Without a document the event is dropped and the icon is not refreshed.
			if ( elMM != null)
			{
				((ClientMessageEvent) event).updateDocument(getElMM());
				// The document is updated on the calling thread, and only the icon refresh is
				// posted to the event dispatch thread.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						updateIcon();
					}
				});
			}
		}
	}

}
