/*
 * Defines the rectangle ROI measuring tool, with a translated name, an icon and corner-marking
 * instructions. Each new-object request returns a fresh rectangle ROI whatever slice is given.
 */
package lorratec.om.image.layer.roi;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectRectangleROI;
import lorratec.om.image.layer.actions.ActionObjectMeasure;
import lorratec.util.Language;

public class ActionObjectMeasureRectangleROI extends ActionObjectMeasure
{
	public ActionObjectMeasureRectangleROI()
	{
		this("MeasureRectangleROI");
	}
	public ActionObjectMeasureRectangleROI(String id)
	{
		super(id, false);
		
		// The display name and the instructions are assigned to inherited fields directly, while
		// the icon goes through the setter.
		displayName = Language.translate("Rectangle ROI");
		super.setIconName("rectangle-roi_32.png");
		instructions = Language.translate("Click to mark the top left and the bottom right corners of the rectangle") + "," + Language.translate("Right mouse click to stop");
	}
	public ComplexObject getNewComplexObject(ImageSlice slice)
	{
		return new ComplexObjectRectangleROI();
	}
}
