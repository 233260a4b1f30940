/*
 * SUVEvent subtype adding no data; its class alone tells it apart.
 */
package lorratec.om.image.suv.measure;

import lorratec.om.image.suv.SUVParameters;

public class SUVPositionChangeEvent extends SUVEvent {
	
	public SUVPositionChangeEvent(SUVParameters source) {
		super(source);
	}
}
