/*
 * Provides a density probe that shows values while the mouse moves and fixes one on a click. move
 * creates a ComplexObjectHoundsfield as soon as none exists, so the object follows the pointer
 * before any click. stop passes the releasing event to that object and finishes it once it reports
 * completion. Both validity checks limit the action to CT studies or to studies with no modality.
 */
package lorratec.om.image.layer.actions;

import java.awt.event.MouseEvent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectHoundsfield;
import lorratec.util.Language;

public class ActionObjectMeasureHoundsfield extends ActionObjectDrawOrMeasure {

	public ActionObjectMeasureHoundsfield() {
		this("HoundsFieldDensity");
	}

	public ActionObjectMeasureHoundsfield(final String actionName) {
		super(actionName, false);
		{
			this.displayName = Language.translate("Hounsfield Density");
			super.setIconName("houndsfield.gif");
			this.instructions = Language.translate("Move the mouse to display the Houndsfield densities and click to fix a value") + ".  " + Language.translate("Right mouse click to stop");
		}
	}

	@Override
	public void move(ImageSlice is, MouseEvent me) {
		if (myObject == null)
			createObject(is);
		super.move(is, me);
	}

	@Override
	public void stop(final ImageSlice is, MouseEvent mouseEvent) {
		// Events from slices that do not belong to this action are left untouched and not
		// consumed.
		boolean isMySlice = isMySlice(is);
		if (!isMySlice)
			return;

		boolean isClick = true;
		// Over a basic object actor, the release is handled only when isClick accepts the event.
		// Over anything else, every release is treated as a click.
		if (is.getActorsList().getCurrentActor() instanceof BasicObjectActor) {
			isClick = isClick(mouseEvent);
		}
		if (!isClick)
			return;

		// The event can already have been consummed by previous ActorObjects or
		// Layer objects => they should in this case have been dropped
		// before consuming the event... but just in case
		if (mouseEvent.isConsumed())
			return;

		if (myObject == null)
			return;

		myObject.mouseEventSent(mouseEvent);

		// The object may need more than one click, so finishObject runs only once isComplete
		// reports true.
		if (myObject.isComplete()) {
			finishObject(is);
		}

		is.repaint();
		mouseEvent.consume();
		// Clearing the stored press position means the next press starts with no leftover state
		// from this one.
		pressMousePosition = null;
	}

	@Override
	public boolean isValidOnlyForTMRHE() {
		return true;
	}

	@Override
	public boolean isActionValid(final ImageSliceViewer viewer) {
		String modality = viewer.getDicomStudy().getModality();
		// A null modality passes, so studies without one stay allowed. Any other value, for
		// example "MR", makes the action invalid.
		if (modality != null && !"CT".equals(modality))
			return false;
		return super.isActionValid(viewer);
	}

	@Override
	public boolean isActionEnabled(final ImageSliceViewer window) {
		// Same rule as isActionValid, but the modality is read from the study currently displayed
		// in the window.
		String modality = window.getCurrentDisplayedStudy().getDicomStudy().getModality();
		if (modality != null && !"CT".equals(modality))
			return false;
		return super.isActionEnabled(window);
	}

	@Override
	public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
		return new ComplexObjectHoundsfield();
	}
}
