/*
 * Lets the user pick a single point on a slice and exposes the resulting ComplexObjectPosition
 * through getPosition. A reference object set beforehand is handed to each new position. Every
 * event the position raises is relayed to the event producer from ActionObjectDrawOrMeasure, so
 * listeners there hear of it. The object is created on the first mouse move, and the action is
 * always enabled and valid.
 */
package lorratec.om.image.layer.actions;

import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectPosition;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

public class ActionObjectMeasurePosition extends ActionObjectDrawOrMeasure {

	/**
	 * The most recently created position. It is replaced each time getNewComplexObject runs.
	 */
	ComplexObjectPosition position;
	Object referenceObject;

	public ActionObjectMeasurePosition() {
		this("Position");
	}

	public ComplexObjectPosition getPosition() {
		return position;
	}

	public ActionObjectMeasurePosition(final String actionName) {
		super(actionName, false);
		{
			this.displayName = Language.translate("Position");
			super.setIconName("plugin_64.png");
			this.instructions = Language.translate("Click to select a point") + ".  " + Language.translate("Right mouse click to cancel");
		}
	}

	@Override
	public void move(ImageSlice is, MouseEvent me) {
		if (myObject == null)
			createObject(is);
		super.move(is, me);
	}

	@Override
	public boolean isValidOnlyForTMRHE() {
		return true;
	}

	@Override
	public boolean isActionEnabled(final ImageSliceViewer viewer) {
		return true;
	}

	@Override
	public boolean isActionValid(final ImageSliceViewer viewer) {
		return true;
	}

	@Override
	public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
		position = new ComplexObjectPosition();
		// The reference is copied only at creation, so setReferenceObject must be called before
		// the next object is built to affect it.
		if (referenceObject != null)
			position.setReferenceObject(referenceObject);
		position.getEventProducer().addEventListener(new IEventListener() {

			@Override
			public void eventReceived(Event<?> event) {
				// Relaying through ActionObjectDrawOrMeasure.getEventProducer lets listeners
				// registered there receive position events without holding this action or the
				// position.
				ActionObjectDrawOrMeasure.getEventProducer().fireEvent(event);
			}
		});
		return position;
	}

	public void setReferenceObject(Object referenceObject) {
		this.referenceObject = referenceObject;
	}

	public Object getReferenceObject() {
		return referenceObject;
	}
}
