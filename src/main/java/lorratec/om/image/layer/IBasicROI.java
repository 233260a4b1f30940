/*
 * Computes values from a dicomImage, returns them as ROIData and carries an in-enhancement-curve
 * flag.
 */
package lorratec.om.image.layer;

import lorratec.om.image.dicomImage;

public interface IBasicROI {
	void computeValues(dicomImage dicomImage);
	
	ROIData getValues();
	
	void setInEnhancementCurve(boolean inCurve);
	
	boolean isInEnhancementCurve();
}
