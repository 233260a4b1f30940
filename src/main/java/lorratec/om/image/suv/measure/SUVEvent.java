/*
 * Event whose source is an SUVParameters object; SUV change events extend it.
 */
package lorratec.om.image.suv.measure;

import lorratec.om.image.suv.SUVParameters;
import lorratec.util.event.Event;

public class SUVEvent extends Event<SUVParameters> {
	
	public SUVEvent(SUVParameters source) {
		super(source);
	}
}
