/*
 * Rectangle ROI tool variant that returns a new rectangle carrying an action list built for the
 * given slice. The list holds the enhancement-curve action only when the new ROI reports that the
 * curve can be performed for that slice's DICOM image; otherwise the list is set empty.
 */
package lorratec.om.image.layer.roi;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.irm.complexaction.ComplexObjectActionEnhancementCurve;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectRectangleROI;

public class ActionObjectMeasureMprRectangleROI extends ActionObjectMeasureRectangleROI
{
	public ActionObjectMeasureMprRectangleROI()
	{
		super();
	}
	public ActionObjectMeasureMprRectangleROI(String id)
	{
		super(id);
	}
	
	public ComplexObject getNewComplexObject(ImageSlice slice)
	{
		// A null slice fails with a NullPointerException at the getDicomImage call.
		ComplexObjectRectangleROI rectRoi = new ComplexObjectRectangleROI();
		List<AbstractAction> actions = new ArrayList<>();
		if (rectRoi.enhancementCurveCanBePerformed(slice.getDicomImage(), slice))
		{
			ComplexObjectActionEnhancementCurve actionEnhCurve = new ComplexObjectActionEnhancementCurve(rectRoi);
			actions.add(actionEnhCurve);
		}
		rectRoi.setActions(actions);
		return rectRoi;
	}
}
