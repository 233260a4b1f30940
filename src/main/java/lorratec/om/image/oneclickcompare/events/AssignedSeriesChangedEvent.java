/*
 * Event about a change of assigned series; getDicomStudy returns the header that was passed to the
 * constructor and stored in ds.
 */
package lorratec.om.image.oneclickcompare.events;

import lorratec.db.basicElHeader;
import lorratec.util.event.Event;

public class AssignedSeriesChangedEvent extends Event
{
	private basicElHeader ds;

	public AssignedSeriesChangedEvent(Object source, basicElHeader ds, boolean isAssigned)
	{
		super(source);
		this.ds = ds;
	}

	public basicElHeader getDicomStudy()
	{
		return ds;
	}

}
