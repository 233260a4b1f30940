/*
 * Event carrying whether one-click compare was switched on or off, together with the study open at
 * that moment; both values are fixed at construction and only read afterwards.
 */
package lorratec.om.image.oneclickcompare.events;

import lorratec.db.ElMM;
import lorratec.util.event.Event;

public class ActivationOCCEvent extends Event
{
	private boolean isActivated;
	private ElMM currentOpenStudy;

	public ActivationOCCEvent(Object source,boolean isActivated,ElMM currentOpenStudy)
	{
		super(source);
		this.currentOpenStudy=currentOpenStudy;
		this.isActivated=isActivated;
	}
	
	public boolean isActivated()
	{
	    return isActivated;
	}

	public ElMM getCurrentOpenStudy()
	{
		return currentOpenStudy;
	}
}
