/*
 * Computes a ratio between two surfaces picked from shapes already on the image, with each
 * measurement held in a new ComplexObjectSurfaceRatio. Selection is widened to circle, rectangle,
 * ellipse and polyline actors and their ROI variants. The user clicks one existing shape as the
 * first surface and another as the second.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.om.image.layer.BasicObjectCircleActor;
import lorratec.om.image.layer.BasicObjectCircleROIActor;
import lorratec.om.image.layer.BasicObjectEllipseActor;
import lorratec.om.image.layer.BasicObjectPolygonalROIActor;
import lorratec.om.image.layer.BasicObjectPolylineActor;
import lorratec.om.image.layer.BasicObjectRectangleActor;
import lorratec.om.image.layer.BasicObjectRectangleROIActor;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectSurfaceRatio;
import lorratec.util.Language;

public class ActionObjectMeasureSurfaceRatio extends ActionObjectMeasure {

	public ActionObjectMeasureSurfaceRatio() {
		this("SurfaceRatio");
	}

	public ActionObjectMeasureSurfaceRatio(final String actionName) {
		// Always registers as "SurfaceRatio" with stopAfterOneLine false, whatever name is passed,
		// matching the no-argument constructor.
		this("SurfaceRatio", false);
	}

	public ActionObjectMeasureSurfaceRatio(final String actionName, boolean stopAfterOneLine) {
		// stopAfterOneLine is handed to the parent unchanged.
		super(actionName, stopAfterOneLine);
		{
			setName(Language.translate("Surface ratio"));
			setIconName("surface-ratio_32.png");
			setInstructions(Language.translate("Click to select the first surface, then select the second surface") + "," + Language.translate("Right mouse click to stop"));
		}
	}

	@Override
	public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
		return new ComplexObjectSurfaceRatio();
	}

	@Override
	public boolean isValidOnlyForTMRHE() {
		return true;
	}

	@Override
	public boolean isSelectable(BasicObjectActor boa) {
		// Seven actor types are added on top of the parent's rule. Any other actor, such as a line
		// actor, is selectable only if the parent already allows it.
		return super.isSelectable(boa) || boa instanceof BasicObjectCircleActor || boa instanceof BasicObjectCircleROIActor || boa instanceof BasicObjectRectangleActor || boa instanceof BasicObjectRectangleROIActor || boa instanceof BasicObjectPolylineActor || boa instanceof BasicObjectPolygonalROIActor || boa instanceof BasicObjectEllipseActor;
	}
}
