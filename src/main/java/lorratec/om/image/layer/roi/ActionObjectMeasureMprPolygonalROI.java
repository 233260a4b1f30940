/*
 * Polygonal ROI tool variant that returns a new polygon with an action list built for the slice.
 * The list holds the enhancement-curve action only when the new ROI says the curve can be
 * performed for the slice's DICOM image, and it is set even when empty.
 */
package lorratec.om.image.layer.roi;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.irm.complexaction.ComplexObjectActionEnhancementCurve;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectPolygonalROI;

public class ActionObjectMeasureMprPolygonalROI extends ActionObjectMeasurePolygonalROI
{
	/**
	 * Only this constructor exists, so instances always use the parent's default ID.
	 */
	public ActionObjectMeasureMprPolygonalROI()
	{
		super();
	}
	
	public ComplexObject getNewComplexObject(ImageSlice slice)
	{
		ComplexObjectPolygonalROI polyRoi = new ComplexObjectPolygonalROI();
		List<AbstractAction> actions = new ArrayList<>();
		if (polyRoi.enhancementCurveCanBePerformed(slice.getDicomImage(), slice))
		{
			ComplexObjectActionEnhancementCurve actionEnhCurve = new ComplexObjectActionEnhancementCurve(polyRoi);
			actions.add(actionEnhCurve);
		}
		polyRoi.setActions(actions);
		return polyRoi;
	}
}
