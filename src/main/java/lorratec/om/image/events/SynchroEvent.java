/*
 * Event from an ImageSliceViewer with one flag, set in the constructor and read through
 * isOutOfScope.
 */
package lorratec.om.image.events;

import lorratec.om.image.ImageSliceViewer;
import lorratec.util.event.Event;

public class SynchroEvent extends Event<ImageSliceViewer>
{

	private static final long serialVersionUID = -7623739835310116957L;
	/**
	 * The false default is always overwritten by the constructor.
	 */
	boolean outOfScope = false;

	public SynchroEvent(ImageSliceViewer source, boolean out)
	{
		super(source);
		outOfScope = out;
	}

	public boolean isOutOfScope()
	{
		return outOfScope;
	}
}
