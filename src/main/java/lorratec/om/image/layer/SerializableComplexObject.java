/*
 * Contract for objects built from ImagePoints one at a time, finished by onComplete, exposing
 * their points, a type string and a ComplexObject.
 */
package lorratec.om.image.layer;

import java.util.List;

import lorratec.util.geometry.ImagePoint;

public interface SerializableComplexObject {
	void addBasicObjects(ImagePoint point);
	
	List<BasicObjectPoint> getPoints();
	
	void onComplete();
	
	String getTypeOfDataStruct();
	
	ComplexObject getComplexObject();
}
