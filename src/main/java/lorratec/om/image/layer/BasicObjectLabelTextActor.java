/*
 * A screen actor for a text label that replaces the inherited mouse handling and adds a dialog for
 * editing the text. A ctrl-click selects the label, a popup trigger opens a menu, and a plain
 * release fires a select event unless a drag is under way. A double-click opens the edit dialog,
 * writes the new text into the label params and fires a change event. getActions adds a
 * modify-label action to the label's own list.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.JPopupMenu;

import lorratec.om.image.ImageSlice;
import lorratec.util.Language;
import lorratec.util.LorratecInputDialog;
import lorratec.util.geometry.ScreenPoint;

/**
 * @invisible
 */
public class BasicObjectLabelTextActor extends BasicObjectLabelActor {

	/**
	 * Kept with its text-specific type so the params come back as BasicObjectLabelTextParams.
	 */
	private final BasicObjectLabelText relatedLabelText;

	public BasicObjectLabelTextActor(final BasicObjectLabelText relatedLabelText, final ImageSlice imageSlice) {
		super(relatedLabelText, imageSlice);
		this.relatedLabelText = relatedLabelText;
		// This runs after the parent constructor, so this adapter is the one left in the
		// mouseAdapter field.
		this.modifyMouseActions();

	}

	private void modifyMouseActions() {

		this.mouseAdapter = new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				if (BasicObjectLabelTextActor.this.isCurrent() && e.isControlDown()) {
					BasicObjectLabelTextActor.this.relatedLabelText.fireSelectEvent();
					e.consume();
				}
			}

			public void mousePressed(final MouseEvent e) {

				if (e.isConsumed()) {
					return;
				}

				// The popup trigger is checked on both press and release because Swing platforms
				// report it on different events.
				if (e.isPopupTrigger()) {
					BasicObjectLabelTextActor.this.buildPopupMenu(new JPopupMenu(), e);
					e.consume();
					return;
				}

				// Stores where the press hit, in image coordinates, as the start point for a later
				// drag.
				BasicObjectLabelTextActor.this.startFocusPosition2D = BasicObjectLabelTextActor.this.getRelatedBasicObject().getComplexObject()
						.toImagePoint(new ScreenPoint(e.getX(), e.getY()), BasicObjectLabelTextActor.this.getImageSlice());
			}

			public void mouseReleased(final MouseEvent e) {
				if (e.isConsumed()) {
					return;
				}
				
				// Processing goes on after the dialog, so a double-click still ends up firing a
				// select event below.
				if(e.getClickCount()==2) {
					BasicObjectLabelTextActor.this.displayDialogAndSave();
				}
				
				if (e.isPopupTrigger()) {
					BasicObjectLabelTextActor.this.buildPopupMenu(new JPopupMenu(), e);
					e.consume();

					BasicObjectLabelTextActor.this.getEventProducer().fireEvent(
                            new BasicObjectEvent.BasicObjectEventSelect(BasicObjectLabelTextActor.this.relatedLabel, true));
				} else if (!BasicObjectLabelTextActor.this.isBeingDragged) {
					// Forward selection event to producer
					BasicObjectLabelTextActor.this.getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(BasicObjectLabelTextActor.this.relatedLabel));

				}

				// The drag flag is reset here so the next release that is not a drag selects the
				// label again.
				BasicObjectLabelTextActor.this.isBeingDragged = false;
				e.consume();
			}

		};
	}

	/**
	 * Display the query dialog for the label input and save it
	 */
	protected void displayDialogAndSave() {

		// The dialog starts with the text lines joined with no separator; {"ab","cd"} shows as
		// "abcd".
		final LorratecInputDialog dialog = new LorratecInputDialog(Language.translate("Label"), Language.translate("Enter the label"), this.imageSlice.getImageSliceViewer(), this.relatedLabelText.getParams().getLabelTextAsString(), true);
		dialog.setIcon(LorratecInputDialog.ICON_QUESTION);
		dialog.setButtons(Language.translate("OK"), Language.translate("Cancel"));
		dialog.setVisible(true);
		final int result = dialog.getResult();
		// A result of 1 is the cancel button; nothing is changed.
		if (result == 1) {
			return; // means cancel
		}
		final String name = dialog.getInputText();
		if(name == null) {
			return;
		}
		// Every edit becomes one line, so a multi-line label collapses into a single entry.
		this.relatedLabelText.getParams().setLabelText(new String[]{name});

		// Advertise the modification
		this.relatedLabelText.getEventProducer().fireEvent(
				new BasicObjectEvent.BasicObjectEventChange(this.relatedLabelText));

	}
	
	public List<Action> getActions() {
		final List<Action> actions = this.relatedLabelText.getActions();
		actions.add(new BasicObjectAction.BasicObjectActionModifyLabel(this));
		return actions;
	}
}
