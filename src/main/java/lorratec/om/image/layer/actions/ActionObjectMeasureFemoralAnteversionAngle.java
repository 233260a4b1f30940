package lorratec.om.image.layer.actions;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectFemoralAnteversionAngle;
import lorratec.om.image.layer.ComplexObjectLine;
import lorratec.om.image.layer.ComplexObjectPoint;
import lorratec.om.image.layer.StudyLayerObjects;
import lorratec.util.Language;

public class ActionObjectMeasureFemoralAnteversionAngle extends ActionObjectDrawOrMeasureWithManyObjects {

	private ComplexObject firstPoint;

	private ComplexObject secondPoint;

	private ComplexObject firstLine;

	private static int objectsCount = 3;

	/**
	 * SOP instance UIDs of the slices where the two points were placed. The list is replaced at
	 * the start of each new measurement.
	 */
	private List<String> slices = new ArrayList<>();

	public ActionObjectMeasureFemoralAnteversionAngle() {
		this("FemoralAnteversionAngle");
	}

	public ActionObjectMeasureFemoralAnteversionAngle(final String actionName) {
		super(actionName, true);
		displayName = Language.translate("Femoral anteversion angle");
		super.setIconName("femoral_anteversion_angle.gif");
		this.instructions = Language.translate("Click to mark the two extremities of the femoral head axis and the axis concerning the intercondylar notch") + "," + Language.translate("Right mouse click to stop");
	}

	@Override
	protected void createObject(final ImageSlice is) {
		setLastImageSliceViewer(is);

		if (drawnObjectsCount == 0) {
			// The first object of a measurement creates the shared container msobj on the viewer's
			// current layer. The cast assumes that layer is a StudyLayerObjects.
			final StudyLayerObjects slo = (StudyLayerObjects) is.getImageSliceViewer().getCurrentLayer();
			msobj = slo.createObject(true, "FemoralAnteversion");
			slices = new ArrayList<>();
		}
		if (msobj != null && drawnObjectsCount == 0) {
			myObject = new ComplexObjectPoint();
			myObject.setReference(is, msobj);
			firstPoint = myObject;
			// Example: points clicked on two different axial slices add two UIDs here, so the
			// finished angle is shown on both slices.
			slices.add(is.getDicomImage().getDicomHeader().getSOPInstanceUID());

		} else if (msobj != null && drawnObjectsCount == 1) {
			myObject = new ComplexObjectPoint();
			myObject.setReference(is, msobj);
			slices.add(is.getDicomImage().getDicomHeader().getSOPInstanceUID());
			secondPoint = myObject;

		} else if (msobj != null && drawnObjectsCount == 2) {
			myObject = new ComplexObjectLine(false, true);
			myObject.setReference(is, msobj);

			firstLine = myObject;
		}
	}

	@Override
	public Dimension getHelpImageDimension() {
		return new Dimension(100, 110);
	}

	@Override
	protected int getObjectsCount() {
		return objectsCount;
	}

	@Override
	protected void toDoWhenAllObjectsAreCreated() {
		// The casts assume createObject has already run for counts 0, 1 and 2, leaving firstPoint,
		// secondPoint and firstLine set with their matching types.
		myObject = new ComplexObjectFemoralAnteversionAngle((ComplexObjectPoint) firstPoint, (ComplexObjectPoint) secondPoint, ((ComplexObjectLine) firstLine).getParams().getBasicLine());
		myObject.setReference(firstLine.getImageSlice(), msobj);
		myObject.displayOnSlices(slices);
		recordMeasure("Femoral anteversion angle");
	}

}
