/*
 * Shows a clickable notes marker in one corner of an image slice, drawn as the icon of a
 * DisplaySpecificNotesWindowAction, with that action's tooltip as its text. The action supplies
 * the icon, the tooltip, the validity and the enabled state, and clicking the marker runs it. The
 * marker listens to the client notes notifier. On each ClientNoteEvent it writes the received
 * notes into the viewer's study, builds a new action from the updated study and repaints the
 * slice.
 */
package lorratec.notes.tmr.gui.notes;

import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;

import lorratec.awt.actions.Action;
import lorratec.notes.tmr.ClientNotesAndMessagesNotifier;
import lorratec.notes.tmr.actions.DisplaySpecificNotesWindowAction;
import lorratec.notes.tmr.events.ClientNoteEvent;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.DicomStudyViewerDocumentProvider;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.actors.ISliceActorWithTooltip;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displayedtexts.DisplayedTextActor;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.label.DisplayedTextImagePainter;
import lorratec.util.StringUtilities;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class DisplayedTextNotes extends DisplayedTextActor implements
ISliceActorWithTooltip, DisplayedTextImagePainter.ImageProvider, IEventListener {

	/**
	 * Shared by getImage, getText, getTooltipText, isValid, isVisible and the click listener, and
	 * replaced on every handled ClientNoteEvent, so every reader sees the latest notes.
	 */
	private Action action;
	private MouseListener mouseListener;

	public DisplayedTextNotes(final ImageSlice imageSlice, DisplayedTextList.Corner corner) {
		// Delegates with a priority of 0.
		this(imageSlice, corner, 0.0F);
	}

	public DisplayedTextNotes(final ImageSlice imageSlice, DisplayedTextList.Corner corner,
			float priority) {
		super(imageSlice, corner, priority);

		// The painter is given this object both as actor and as ImageProvider, so what it draws is
		// whatever getImage returns.
		setPainter(new DisplayedTextImagePainter(this, this));
		action = new DisplaySpecificNotesWindowAction(
				new DicomStudyViewerDocumentProvider(imageSlice
						.getImageSliceViewer()), imageSlice
				.getImageSliceViewer());

		// on s'enregistre au service de transfer de mesures et de notes:
		ClientNotesAndMessagesNotifier.getInstance().getEventProducer()
		.addEventListener(new WeakEventListener(this));

		// The click is consumed and the action run only when the action is valid; otherwise the
		// event is left for other listeners. The image slice is the source of the ActionEvent.
		mouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (action.isValid()) {
					if (action.isValid()) {
						e.consume();
						action.actionPerformed(new ActionEvent(
								getImageSlice(), 0, ""));
					}
				}
			}
		};
	}

	@Override
	public Image getImage() {
		if (action != null) {
			// Requires the action's icon to be an ImageIcon, or the cast throws
			// ClassCastException.
			return ((ImageIcon) action.getIcon()).getImage();
		}
		return null;
	}

	@Override
	public Object getText() {
		if (action != null) {
			return action.getTooltip();
		}
		return null;
	}

	@Override
	public boolean isValid() {
		// All three conditions must hold: the base actor is valid, the slice parameters allow
		// text, and a non-null action reports itself valid.
		if (!super.isValid()) {
			return false;
		}

		if (!getImageSlice().getSliceParam().isTextDisplayed()) {
			return false;
		}

		if (action != null && action.isValid()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isVisible() {
		// Each check in turn can hide the marker. Because getText returns null when action is
		// null, this first check also guarantees that action is non-null at the isActionEnabled
		// call below.
		if (this.getText() == null) {
			return false;
		}
		if (!isSliceLargeEnoughToDisplayText()) {
			return false;
		}
		final ImageSliceViewer imageSliceViewer = getImageSlice()
				.getImageSliceViewer();
		if (getImageSlice().getSliceParam() == null) {
			return false;
		}
		if (imageSliceViewer == null) {
			return false;
		}
		if (imageSliceViewer.getInfoPanel().isVisible()) {
			return false;
		}
		if (!imageSliceViewer.getImageWindowParam().getDisplayText()) {
			return false;
		}

		if (getImageSlice().isNavigating()) {
			return false;
		}
		// By this point action cannot be null, because of the getText check at the top.
		if (!action.isActionEnabled()) {
			return false;
		}
		if (getImageSlice().isSpecialPaintMode()) {
			return false;
		}
		return true;
	}

	@Override
	public MouseListener getMouseListener() {
		return mouseListener;
	}

	@Override
	public Point getTooltipPosition(MouseEvent mouseEvent) {
		// Lifts the tooltip 20 pixels per text line above the marker. For example, tokens "a",
		// "b", "" count as 2 lines, so y drops by 40. A trailing empty token is not counted, and
		// at least one line is always used.
		if (this.getTooltipText() != null) {
			final String[] tokens = StringUtilities.getTokens(
					getTooltipText(), "\n", false);
			int nbLines = tokens.length;
			if (tokens != null
					&& tokens[tokens.length - 1].isEmpty()) {
				nbLines--;
			}
			if (nbLines < 1) {
				nbLines = 1;
			}
			final Point location = this.getBounds().getLocation();
			location.y -= nbLines * 20;
			return location;
		}
		return this.getBounds().getLocation();
	}

	@Override
	public String getTooltipText() {
		if (action != null) {
			return action.getTooltip();
		}
		return null;
	}

	@Override
	public void eventReceived(Event event) {
		// Handles the event only when the slice, its viewer and the viewer's study all exist. Any
		// other event, or an incomplete chain, is ignored.
		if (event instanceof ClientNoteEvent && getImageSlice() != null
				&& getImageSlice().getImageSliceViewer() != null
				&& getImageSlice().getImageSliceViewer().getDicomStudy() != null) {
			DicomStudyViewer viewer = getImageSlice().getImageSliceViewer();
			dicomStudy dicomStudy = viewer.getDicomStudy();
			// mise a jour du dicomStudy avec les notes toutes justes recues:
			((ClientNoteEvent) event).updateDocument(dicomStudy);
			// Built after updateDocument, so the new action's icon and tooltip reflect the notes
			// that just arrived.
			action = new DisplaySpecificNotesWindowAction(
					new DicomStudyViewerDocumentProvider(viewer),
					getImageSlice().getImageSliceViewer());
			// repaint
			getImageSlice().repaint();
		}
	}
}
