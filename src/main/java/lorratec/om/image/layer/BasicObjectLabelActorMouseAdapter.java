/*
 * Handles clicks, presses and releases on a label actor, reading and writing the actor's
 * package-visible drag state directly. A press records the start position that the actor's drag
 * handler measures from. A release without a drag fires a selection event. Popup triggers are
 * checked on both press and release, and consumed events are skipped.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

import lorratec.util.geometry.ScreenPoint;

/** Maintains the mouse adapter for {@link BasicObjectLabelActor} */
public class BasicObjectLabelActorMouseAdapter extends MouseAdapter {
	BasicObjectLabelActor basicObjectLabelActor = null;

	/** Creator
	 * 
	 * @param basicObjectLabelActor the related BasicObjectLabelActor
	 */
	public BasicObjectLabelActorMouseAdapter(BasicObjectLabelActor basicObjectLabelActor) {
		this.basicObjectLabelActor = basicObjectLabelActor;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		// A Control-click on the current actor fires the label's select event.
		if (basicObjectLabelActor.isCurrent() && e.isControlDown()) {
			basicObjectLabelActor.relatedLabel.fireSelectEvent();
			e.consume();
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (e.isConsumed()) return;
		// A popup trigger opens the menu without marking a press or recording a start position.
		if (e.isPopupTrigger()) {
			basicObjectLabelActor.buildPopupMenu(new JPopupMenu(), e);
			e.consume();
			return;
		}
		basicObjectLabelActor.relatedLabel.setMousePressed(true);
		// onMouseDragged subtracts from this start position, so it must be set before any drag is
		// handled.
		basicObjectLabelActor.startFocusPosition2D = basicObjectLabelActor.getRelatedBasicObject().getComplexObject().toImagePoint(new ScreenPoint(e.getX(), e.getY()), basicObjectLabelActor.getImageSlice());
		e.consume();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// A consumed release still clears the drag flag, so the next press starts clean.
		if (e.isConsumed()) {
			basicObjectLabelActor.isBeingDragged = false;
			return;
		}
		basicObjectLabelActor.relatedLabel.setMousePressed(false);
		// A popup trigger on release opens the menu and fires a select event built with true.
		if (e.isPopupTrigger()) {
			e.consume();
			basicObjectLabelActor.buildPopupMenu(new JPopupMenu(), e);
			basicObjectLabelActor.getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(basicObjectLabelActor.relatedLabel, true));
			return;
		}
		// Only a press and release with no drag in between counts as a selection click.
		if (!basicObjectLabelActor.isBeingDragged) {
			basicObjectLabelActor.getEventProducer().fireEvent(new BasicObjectEvent.BasicObjectEventSelect(basicObjectLabelActor.relatedLabel));
		}
		basicObjectLabelActor.isBeingDragged = false;
	}

}
