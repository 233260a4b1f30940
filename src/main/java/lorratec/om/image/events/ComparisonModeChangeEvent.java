/*
 * Event typed on ImageSliceViewer whose only data is its source viewer.
 */
package lorratec.om.image.events;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.event.Event;

public class ComparisonModeChangeEvent extends Event<ImageSliceViewer>
{

	public ComparisonModeChangeEvent(ImageSliceViewer source)
	{
		super(source);
	}
}
