/*
 * SUVEvent subtype exposing the radius held by its source parameters.
 */
package lorratec.om.image.suv.measure;

import lorratec.om.image.suv.SUVParameters;

public class SUVSphereRadiusChangeEvent extends SUVEvent {

	public SUVSphereRadiusChangeEvent(SUVParameters source) {
		super(source);
	}

	/**
	 * @return the new radius in mm
	 */
	public float getNewRadiusInMM() {
		// No radius is stored here; it is read from the source on each call.
		return getSource().getSuvLengthInMM();
	}
}
