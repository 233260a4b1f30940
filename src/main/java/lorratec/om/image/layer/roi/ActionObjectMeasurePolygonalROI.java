/*
 * Defines the polygonal ROI measuring tool. The constructors set its translated name, icon and
 * three sentences of instructions, and each new-object request returns a fresh polygon without
 * looking at the slice.
 */
package lorratec.om.image.layer.roi;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.ComplexObject;
import lorratec.om.image.layer.ComplexObjectPolygonalROI;
import lorratec.om.image.layer.actions.ActionObjectMeasure;
import lorratec.util.Language;

public class ActionObjectMeasurePolygonalROI extends ActionObjectMeasure
{
	/**
	 * The no-argument constructor also uses this identifier.
	 */
	public static final String ID = "MeasurePolyROI";
	
	public ActionObjectMeasurePolygonalROI()
	{
		this(ID);
	}
	public ActionObjectMeasurePolygonalROI(String id)
	{
		super(id, false);
		
		setName(Language.translate("Polygonal ROI"));
		setIconName("polygonal-roi-32.png");
		setInstructions(	
				Language.translate("Click on the extremities of the new object")+".  "+
				Language.translate("Double click to finish object")+".  "+
				Language.translate("Left mouse double click to stop"));
	}
	public ComplexObject getNewComplexObject(ImageSlice slice)
	{
		return new ComplexObjectPolygonalROI();
	}
}
