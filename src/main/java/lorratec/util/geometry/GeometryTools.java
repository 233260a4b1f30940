package lorratec.util.geometry;

import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class containing geometry tools.
 */
public final class GeometryTools {
    
    /**
     * Return the the minimum angle in radian that is equal to the angle in parameter.
     *
     * @param angle The angle to get the minimum angle for.
     * @return The minimum angle in radian. The returned value is between -PI and +PI.
     */
    public static double getMinimumRadianAngle(double angle) {
        // Java's % keeps the sign of the dividend, so the result lies in (-2PI, 2PI) and one
        // correction brings it into [-PI, PI].
        angle = angle % (2.0 * Math.PI);
        if (angle > Math.PI) {
            angle -= 2.0 * Math.PI;
        } else if (angle < -Math.PI) {
            angle += 2.0 * Math.PI;
        }
        return angle;
    }
    
    /**
     * Return the the minimum angle in degree that is equal to the angle in parameter.
     *
     * @param angle The angle to get the minimum angle for.
     * @return The minimum angle in degree. The returned value is between -180° and +180°.
     */
    public static double getMinimumDegreeAngle(double angle) {
        // Same method in degrees. For example 540 % 360 = 180, which is kept; -270 becomes -270 +
        // 360 = 90.
        angle = angle % (360.0);
        if (angle > 180.0) {
            angle -= 360.0;
        } else if (angle < -180.0) {
            angle += 360.0;
        }
        return angle;
    }
    
    /** Return the length of the vector.
        @param v a vector.
        @return the length of the vector. */
    public static double vectorLength(final float[] v) {
        if ( v == null ) {
            throw new IllegalArgumentException("The argument cannot be null");
        }
        if (v.length < 2) {
            throw new IllegalArgumentException("The vector length has to be equal or greater than 2");
        }
        double result=0;
        // Any length of 2 or more is accepted, so 2D and 3D vectors both work.
        for (final double x : v ) { result+=Math.pow(x, 2); }
        result = Math.sqrt(result);
        return result;
    }
    
    /** Return the scalar product of v1 and v2.
        @param v1 a vector.
        @param v2 a vector.
        @return the scalar product of v1 and v2. */
    public static double scalarProduct(final float[] v1, final float[] v2) {
        if ((v1==null) || (v2==null)){
            throw new IllegalArgumentException("The arguments cannot be null");
        }
        if ((v1.length < 2) || (v2.length < 2)){
            throw new IllegalArgumentException("The vector length has to be equal or greater than 2");
        }
        if (v1.length != v2.length) {
            throw new IllegalArgumentException("v1 and v2 must have the same length");
        }
        double result=0;
        for (int i=0;i < v1.length;i++) { result+=v1[i]*v2[i]; }
        return result;
    }
    
    /** Return the difference in degree between two vectors
        @param v1 a vector.
        @param v2 a vector.
        @return the difference in degree between two vectors */
    public static double angleBetweenVector(final float[] v1, final float[] v2) {
        if((v1==null) || (v2==null)) {
            throw new IllegalArgumentException("The arguments cannot be null");
        }
        if (v1.length < 2 || v2.length < 2){
            throw new IllegalArgumentException("The vector length has to be equal or greater than 2");
        }
        if (v1.length!=v2.length) {
            throw new IllegalArgumentException("v1 and v2 must have the same length");
        }
        // A zero-length vector makes this NaN. The cosine is clamped to [-1, 1], so rounding just
        // past 1 still gives an angle.
        final double result = GeometryTools.scalarProduct(v1,v2)/(GeometryTools.vectorLength(v1)*GeometryTools.vectorLength(v2));
        return Math.abs(Math.acos(Math.max(-1.0, Math.min(1.0, result))))*180.0/Math.PI;
    }
    
    /** Remove self intersections of a points list
        @param imagePoints points potentially auto intersecting
        @return a points list with no auto intersection */
    public static List<ImagePoint> removeIntersections(final List<ImagePoint> imagePoints) {
        List<ImagePoint> resultPoints = new ArrayList<>();
        final Path path = new Path();
        // Clipper works on integer coordinates. Scaling by 100 keeps two decimals, so 12.345
        // becomes 1234 and comes back as 12.34.
        final long factor  = 100;
        for (final ImagePoint point : imagePoints) {
            path.add(new Point.LongPoint((long)(point.getX()*factor),(long)(point.getY()*factor),(long)(point.getZ()*factor)));
        }
        final Paths simplifiedPolygons = DefaultClipper.simplifyPolygon(path);
        Path simplifiedPolygon = null;
        int nbPoints = 0;
        double maxPathLength = 0.0f;
        // Simplifying may split the polygon into several pieces; the one with the longest
        // perimeter is kept and the others are dropped.
        for (final Path polygon : simplifiedPolygons) {
            final double pathLength = GeometryTools.pathLength(polygon);
            if ( pathLength > maxPathLength) {
                nbPoints = polygon.size();
                maxPathLength = pathLength;
                simplifiedPolygon = polygon;
            }
        }
        if (simplifiedPolygon != null) {
            for (final Point.LongPoint point : simplifiedPolygon) {
                // Z is scaled into the path but not restored, since the result points are built
                // from x and y only.
                resultPoints.add(new ImagePoint(point.getX()/(double)factor, point.getY()/(double)factor));
            }
        } else {
            // If simplifying yields nothing, the input list itself is returned, not a copy.
            resultPoints = imagePoints;
        }
        return resultPoints;
    }
    
    /** Length of the path.
        @param path the path.
        @return the length of the path */
    public static double pathLength(final Path path) {
        double length = 0;
        for (int i=0 ; i<path.size() ; i++) {
            final Point.LongPoint p1 = path.get(i);
            // Wraps from the last point back to the first, so this measures a closed perimeter.
            final Point.LongPoint p2 = path.get(i<path.size()-1?i+1:0);
            length += GeometryTools.vectorLength(new float[] {p2.getX()-p1.getX(),p2.getY()-p1.getY(),p2.getZ()-p1.getZ()});
        }
        return length;
    }
    
    /** Check whether a point lies inside a polygon.
        @param imagePoint the point to test
        @param polylineImagePoints the vertices of the polygon
        @return true if the point is inside the polygon */
    public static boolean isPointInsidePolygon(final ImagePoint imagePoint, final List<ImagePoint> polylineImagePoints) {
        boolean result = false;
        // Even-odd ray casting: j trails i, so each edge (j, i), including the closing edge, is
        // tested once.
        for (int i=0, j=polylineImagePoints.size()-1;   i<polylineImagePoints.size();   j=i++) {
            final ImagePoint currentPointI = polylineImagePoints.get(i);
            final ImagePoint currentPointJ = polylineImagePoints.get(j);
            // The y-straddle test comes first, which keeps horizontal edges away from the
            // division.
            if ( (currentPointI.getY()>imagePoint.getY()) != (currentPointJ.getY()>imagePoint.getY()) && (imagePoint.getX() < (currentPointJ.getX()-currentPointI.getX())*(imagePoint.getY()-currentPointI.getY()) / (currentPointJ.getY()-currentPointI.getY()) + currentPointI.getX()) ) {
                result=!result; // This is a raycasting method.
            }
        }
        return result;
    }
}
