/*
 * Defines the circle ROI measuring tool. The constructors set a translated name, an icon and
 * two-step instructions joined by a comma.
 */
package lorratec.om.image.layer.roi;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectCircleROI;
import lorratec.om.image.layer.actions.ActionObjectMeasure;
import lorratec.util.Language;

public class ActionObjectMeasureCircleROI extends ActionObjectMeasure
{
	public ActionObjectMeasureCircleROI()
	{
		this("MeasureCircleROI");
	}
	public ActionObjectMeasureCircleROI(String id)
	{
		super(id, false);
		
		setName(Language.translate("Circle ROI"));
		setIconName("circle_roi.gif");
		setInstructions(Language.translate("Click to mark the center and the radius of the circle") + "," + Language.translate("Right mouse click to stop"));
	}
	/**
	 * The slice is ignored here, so every call returns a fresh, empty circle ROI; the MPR subclass
	 * uses the slice to choose extra actions.
	 */
	public ComplexObject getNewComplexObject(ImageSlice slice)
	{
		return new ComplexObjectCircleROI();
	}
}
