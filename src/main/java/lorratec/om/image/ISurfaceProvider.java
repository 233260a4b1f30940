/*
 * Gives a surface measure together with a default arrow position as a BasicObjectPoint.
 */
package lorratec.om.image;

import lorratec.om.image.layer.BasicObjectPoint;

public interface ISurfaceProvider {


    double getSurfaceMeasure();

    BasicObjectPoint getSurfaceDefaultArrowPosition();

}
