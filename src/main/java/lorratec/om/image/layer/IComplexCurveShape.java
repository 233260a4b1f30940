package lorratec.om.image.layer;

import java.util.List;

public interface IComplexCurveShape {
    /**
     * return the basic object managing the polyline of this complex curve.
     */
    public BasicObjectPolyline getBasicPolyline();

    /**
     * return whether the curve should be closed or not.
     */
    public boolean isCloseCurve();

    /**
     * The complex object that owns this curve.
     */
    public ComplexObject getThisComplexObject();

    public List<BasicObjectPoint> getBasicPoints();
    public List<BasicObjectLine> getBasicLines();

    /**
     * Changes whether the last point is joined back to the first.
     */
    public void setCloseCurve(boolean closeCurve);
}
