/*
 * Turns a two-point line into an infinite red reference line fitted to the current image.
 * setPoints asks getPointsBounded for two points. If both given points lie inside the image
 * rectangle, it keeps them. Otherwise getCrossPoints intersects the segment with each of the four
 * edges in turn. Only when exactly two points come back are they stored; then the line is marked
 * infinite and the object is disabled. A segment that meets no edge makes the object remove
 * itself.
 */
package lorratec.om.image.layer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorratec.om.image.dicomImage;
import lorratec.util.geometry.ImagePoint;

public class ComplexObjectRefLine extends ComplexObjectLine {
    
    @Override
    public void setPoints(ImagePoint p1, ImagePoint p2) {
        // bounded may hold 0 or 1 points after the object has removed itself; nothing is stored
        // then.
        List<ImagePoint> bounded = getPointsBounded(p1, p2) ;
        
        if (bounded.size() == 2) {
            // Points must be stored before the line is flagged infinite, because the flag goes on
            // the params of the basic line that these points define.
            super.setPoints(bounded.get(0), bounded.get(1)) ;
            
        //The line to draw is an infinite straight line
            getParams().getBasicLine().getParams().setInfiniteLine(true) ;

            // Disabled only after a valid pair of points has been stored, so a rejected call
            // leaves the enabled state unchanged.
            setEnabled(false) ;
        }
    }

    /**
     * Return a list of at most 2 points necessary for drawing the reference line
     */
    private List<ImagePoint> getPointsBounded(ImagePoint p1, ImagePoint p2) {
        List<ImagePoint> result = new ArrayList<ImagePoint>() ;
        
        dicomImage myDicomImage = getDicomImage() ;
        
        // The limit is the last pixel index in full-image coordinates. For example, width 512 with
        // ratio 0.5 gives 512*0.5-1 = 255.
        float xmax = myDicomImage.getWidth()*myDicomImage.getXratioFullImageCurrentImage() - 1.0f ;
        float ymax = myDicomImage.getHeight()*myDicomImage.getYratioFullImageCurrentImage() - 1.0f ;
        
        // Bounds are inclusive, so a point exactly on an edge, such as x = 0 or x = xmax, counts
        // as inside.
        if (p1.getX() >= 0.0 && p1.getX() <= xmax 
                && p1.getY() >= 0.0 && p1.getY() <= ymax) {
            result.add(p1) ;
        }
        
        if (p2.getX() >= 0.0 && p2.getX() <= xmax 
                && p2.getY() >= 0.0 && p2.getY() <= ymax) {
            result.add(p2) ;
        }

        if (result.size() == 2) {
            return result ;
        }
        
        // The lower limits are 0 on both axes, matching the inside test above.
        List<ImagePoint> crosses = getCrossPoints(p1, p2, 0.0f, xmax, 0.0f, ymax);
        if (!crosses.isEmpty()) {
            if (crosses.size() == 2) {
                result.clear() ;
                result.add(crosses.get(0)) ;
                result.add(crosses.get(1)) ;
            } else {
                result.clear() ;
                // Fallback for an odd count of crossings: the caller still gets two points and
                // stores the raw, possibly out-of-range points.
                result.add(p1) ;
                result.add(p2) ;
            }
        } else {
            // No edge crossing at all. The object deletes itself, and the list, holding 0 or 1
            // points, keeps setPoints from storing anything.
            removeMe() ;
        }
                
        return result ;
    }

    /**
     * Checks the vertical edges xmin and xmax, then the horizontal edges ymin and ymax, in that
     * order. It keeps a crossing only if its other coordinate falls within the edge's range.
     */
    private List<ImagePoint> getCrossPoints(ImagePoint p1, ImagePoint p2, float xmin, float xmax, float ymin, float ymax) {
        List<ImagePoint> crosses = new Vector<ImagePoint>() ;
        
        // These flags make sure a crossing reported at p1 or p2 is added once only. Without them,
        // an endpoint on a corner would be counted for both edges that meet there.
        boolean point1OnAxisFound = false ;
        boolean point2OnAxisFound = false ;
        
        CrossResult crossResult ;
        double crossY  ;
        
        crossResult = crossesXAxis(p1, p2, xmin) ;
        if (crossResult != CrossResult.NO_CROSS) {
            
            crossY = crossPointXAxis(p1, p2, xmin) ;
                
            if (crossY >= ymin && crossY <= ymax) {
                // A MIDDLE_CROSS is always added. An endpoint crossing is added only if that
                // endpoint has not been recorded on an earlier edge.
                if (crossResult == CrossResult.MIDDLE_CROSS) {
                    crosses.add(new ImagePoint(xmin, crossY)) ;
                } else if (crossResult == CrossResult.POINT1_CROSS && !point1OnAxisFound) {
                    crosses.add(new ImagePoint(xmin, crossY)) ;
                    point1OnAxisFound = true ;
                } else if (crossResult == CrossResult.POINT2_CROSS && !point2OnAxisFound) {
                    crosses.add(new ImagePoint(xmin, crossY)) ;
                    point2OnAxisFound = true ;
                }
            }
        }

        crossResult = crossesXAxis(p1, p2, xmax)  ;
        if (crossResult != CrossResult.NO_CROSS) {
            
            crossY = crossPointXAxis(p1, p2, xmax) ;
                
            if (crossY >= ymin && crossY <= ymax) {
                if (crossResult == CrossResult.MIDDLE_CROSS) {
                    crosses.add(new ImagePoint(xmax, crossY)) ;
                } else if (crossResult == CrossResult.POINT1_CROSS && !point1OnAxisFound) {
                    crosses.add(new ImagePoint(xmax, crossY)) ;
                    point1OnAxisFound = true ;
                } else if (crossResult == CrossResult.POINT2_CROSS && !point2OnAxisFound) {
                    crosses.add(new ImagePoint(xmax, crossY)) ;
                    point2OnAxisFound = true ;
                }
            }
        }
        
        crossResult = crossesYAxis(p1, p2, ymin)  ;
        if (crossResult != CrossResult.NO_CROSS) {
            
            double crossX = crossPointYAxis(p1, p2, ymin) ;
                
            if (crossX >= xmin && crossX <= xmax) {
                if (crossResult == CrossResult.MIDDLE_CROSS) {
                    crosses.add(new ImagePoint(crossX, ymin)) ;
                } else if (crossResult == CrossResult.POINT1_CROSS && !point1OnAxisFound) {
                    crosses.add(new ImagePoint(crossX, ymin)) ;
                    point1OnAxisFound = true ;
                } else if (crossResult == CrossResult.POINT2_CROSS && !point2OnAxisFound) {
                    crosses.add(new ImagePoint(crossX, ymin)) ;
                    point2OnAxisFound = true ;
                }
            }
        }

        crossResult = crossesYAxis(p1, p2, ymax)  ;
        if (crossResult != CrossResult.NO_CROSS) {
            
            double crossX = crossPointYAxis(p1, p2, ymax) ;
                
            if (crossX >= xmin && crossX <= xmax) {
                if (crossResult == CrossResult.MIDDLE_CROSS) {
                    crosses.add(new ImagePoint(crossX, ymax)) ;
                } else if (crossResult == CrossResult.POINT1_CROSS && !point1OnAxisFound) {
                    crosses.add(new ImagePoint(crossX, ymax)) ;
                    point1OnAxisFound = true ;
                } else if (crossResult == CrossResult.POINT2_CROSS && !point2OnAxisFound) {
                    crosses.add(new ImagePoint(crossX, ymax)) ;
                    point2OnAxisFound = true ;
                }
            }
        }
        
        return crosses ;
    }
    
    @Override
    public Color getColor() {
        // Always red, whatever colour was set on the object.
        return Color.RED ;
    }
    
    @Override
    protected boolean isActionReevaluationNeeded() {
        return false ;
    }
    
}
