/*
 * Signals a change of an image window parameter, sent by an ImageSliceViewer with an int property
 * code; PROPERTY_TEXT is the only code defined.
 */
package telvetro.om.image.mpr.events;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.event.Event;

public class ImageWindowParamEvent extends Event {
	/** Selected node text has been changed */
	public static final int PROPERTY_TEXT = 0;	

	private final int property;

	public ImageWindowParamEvent(ImageSliceViewer source, int property) {
		super(source);
		this.property = property;
	}
}
