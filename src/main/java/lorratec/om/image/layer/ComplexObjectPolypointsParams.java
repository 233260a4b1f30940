/*
 * Holds the point list and an optional polygonal ROI for a polypoints object. copySubParams
 * carries only the ROI reference to the target params; the point list is not copied.
 * getBasicPoints returns the live list, so changes made through it change this object.
 */
package lorratec.om.image.layer;

import java.util.ArrayList;
import java.util.List;

public class ComplexObjectPolypointsParams extends ComplexObjectParams{

	private static final long serialVersionUID = 20100401141958L;
	
	final static String SERIAL_TAG_NAME = "ComplexObjectPolypointsParams";
	
	protected List<BasicObjectPoint> basicPoints=new ArrayList<BasicObjectPoint>();
	
	private BasicObjectPolygonalROI polygonalROI;
	
	public ComplexObjectParams createNewComplexObjectParams() 
	{
		return new ComplexObjectPolypointsParams();
	}
	/**
	 * This method, getMyComplexObjectFromOIS and getType all return null here.
	 */
	public ComplexObject generateNewComplexObject() { return null; }

	public ComplexObject getMyComplexObjectFromOIS() { return null; }

	public ComplexObjectParamsFactory.ComplexObjectParamsType getType() { return null; }

	public void copySubParams(ComplexObjectParams params)
	{
		// A params object of another type makes this cast throw ClassCastException.
		ComplexObjectPolypointsParams polypointsParams=(ComplexObjectPolypointsParams)params;
		polypointsParams.polygonalROI = this.polygonalROI;
	}
	
	public BasicObjectPolygonalROI getPolygonalROI() {
		return polygonalROI;
	}
	
	public void setPolygonalROI(BasicObjectPolygonalROI polygonalROI) {
		this.polygonalROI = polygonalROI;
	}
	
	public List<BasicObjectPoint> getBasicPoints() {
		return basicPoints;
	}

}
