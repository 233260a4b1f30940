/*
 * Gives a perimeter measure together with a default arrow position as a BasicObjectPoint.
 */
package lorratec.om.image;

import lorratec.om.image.layer.BasicObjectPoint;

public interface IPerimeterProvider {
	
    double getPerimeterMeasure();
   
    BasicObjectPoint getPerimeterDefaultArrowPosition();
   
}
