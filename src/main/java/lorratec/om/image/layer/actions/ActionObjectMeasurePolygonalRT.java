/*
 * Draws an RT structure outline as a polyline that is always closed, using the polygonal icon. As
 * a SecondaryActionObject it supplies a follow-up ActionObjectCreateRTStructPolyline. That
 * follow-up uses the same "DrawPoly" name with the draw-again icon.
 */
package lorratec.om.image.layer.actions;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectPolyline;
import lorratec.om.image.layer.SecondaryActionObject;

public class ActionObjectMeasurePolygonalRT extends ActionObjectDrawPolyline implements SecondaryActionObject {
	private static final String ICON = "rt-draw-polygonal_32.png";
	private static final String ICON_AGAIN = "rt-draw-again_32.png";

	public ActionObjectMeasurePolygonalRT() {
		this("DrawPoly");
	}

	public ActionObjectMeasurePolygonalRT(final String actionName) {
		super(actionName);
		setIconName(ICON);
	}

	@Override
	public ActionObject getSecondaryActionObject() {
		return new ActionObjectCreateRTStructPolyline("DrawPoly", ICON_AGAIN);
	}

	@Override
	public ComplexObject getNewComplexObject(final ImageSlice imageSlice) {
		ComplexObjectPolyline complexObjectPolyline = new ComplexObjectPolyline();
		// The flag marks the polyline as always closed, so it is handled as a polygon rather than
		// an open line.
		complexObjectPolyline.setAlwaysClosedObject(true);
		return complexObjectPolyline;
	}

}
