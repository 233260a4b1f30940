/*
 * Event carrying a vertical and a horizontal scroll position; the constructor takes vertical
 * first, while the getters are named by axis.
 */
package lorratec.om.image.oneclickcompare.events;

import lorratec.util.event.Event;

public class AdjustScrollbarsEvent extends Event
{
	int vPosition;
	int hPosition;

	public AdjustScrollbarsEvent(Object source, int vPosition, int hPosition)
	{
		super(source);
		this.vPosition = vPosition;
		this.hPosition = hPosition;
	}
	
	public int getHorizontalPosition()
	{
	    return hPosition;
	}
	
	public int getVerticalPosition()
	{
	    return vPosition;
	}
}
