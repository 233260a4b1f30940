/*
 * Circle ROI tool variant whose new circles also carry a list of extra actions chosen for the
 * slice. The enhancement-curve action is added only when the new ROI reports that the curve can be
 * performed for the slice's DICOM image.
 */
package lorratec.om.image.layer.roi;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.irm.complexaction.ComplexObjectActionEnhancementCurve;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectCircleROI;

public class ActionObjectMeasureMprCircleROI extends ActionObjectMeasureCircleROI
{
	public ActionObjectMeasureMprCircleROI()
	{
		super();
	}
	public ActionObjectMeasureMprCircleROI(String id)
	{
		super(id);
	}
	
	public ComplexObject getNewComplexObject(ImageSlice slice)
	{
		ComplexObjectCircleROI circleRoi = new ComplexObjectCircleROI();
		List<AbstractAction> actions = new ArrayList<>();
		// A null slice fails here with a NullPointerException.
		if (circleRoi.enhancementCurveCanBePerformed(slice.getDicomImage(), slice))
		{
			ComplexObjectActionEnhancementCurve actionEnhCurve = new ComplexObjectActionEnhancementCurve(circleRoi);
			actions.add(actionEnhCurve);
		}
		// The list is set even when it stays empty, so every ROI from this tool receives an action
		// list.
		circleRoi.setActions(actions);
		return circleRoi;
	}
}
