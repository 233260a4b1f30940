/*
 * Gives a volume measure, a default arrow position and a MultiSliceObject built from polylines.
 */
package lorratec.om.image;

import lorratec.om.image.layer.BasicObjectPoint;
import lorratec.om.image.layer.MultiSliceObject;

public interface IVolumeProvider {
	
    double getVolumeMeasure();
    
    
    BasicObjectPoint getVolumeDefaultArrowPosition();
    
    
    MultiSliceObject getPolylinesMultiSliceObject();
}
