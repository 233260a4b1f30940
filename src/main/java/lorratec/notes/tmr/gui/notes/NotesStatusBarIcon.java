/*
 * Status-bar icon for a study viewer; its action is a DisplaySpecificNotesWindowAction built on
 * the viewer's document provider. It listens to the shared note notifier through a weak listener,
 * and for each ClientNoteEvent it updates the viewer's current document and then refreshes the
 * icon on the Swing thread.
 */
package lorratec.notes.tmr.gui.notes;

import javax.swing.SwingUtilities;

import lorratec.db.ElMM;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.notes.tmr.actions.DisplaySpecificNotesWindowAction;
import lorratec.notes.tmr.events.ClientNoteEvent;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DicomStudyViewerDocumentProvider;
import lorratec.om.image.StatusBarIcon;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

/**
 * Status for the notes
 *
 */
public class  NotesStatusBarIcon extends StatusBarIcon implements IEventListener {

    /**
     * The constructor
     * @param viewer The DicomStudyViewer
     */
	public NotesStatusBarIcon(DicomStudyViewer viewer) {
		super(viewer,new DisplaySpecificNotesWindowAction(new DicomStudyViewerDocumentProvider(viewer),viewer));
		ClientNotesAndMessagesNotifier.getInstance().getEventProducer().addEventListener(new WeakEventListener(this));
	}

	/**
	 * @see eventReceived from the class IEventListener
	 */
	public void eventReceived(final Event event) {
		if(event instanceof ClientNoteEvent) {
			ElMM elMM=getElMM();
			// Without a current document there is nothing to update, so the event is dropped.
			if(elMM==null) {
				return;
			}
			
			/** Update the document */
			((ClientNoteEvent)event).updateDocument(getElMM());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateIcon();
				}
			});
		}
	}
	
	
}
