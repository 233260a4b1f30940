/*
 * Event telling listeners that a history study header was highlighted or unhighlighted, and
 * whether its series should be shaded; all three values are set once in the constructor and read
 * through getters.
 */
package lorratec.om.image.oneclickcompare.events;

import lorratec.db.basicElHeader;
import lorratec.util.event.Event;

public class HighlightHistoryStudyEvent extends Event
{
	private basicElHeader highligthedHeader;
	private boolean isHighlighted;
	private boolean shadeSeries;

	public HighlightHistoryStudyEvent(Object source, basicElHeader highligthedHeader, boolean isHighlight, boolean shadeSeries)
	{
		super(source);
		this.highligthedHeader = highligthedHeader;
		this.isHighlighted = isHighlight;
		this.shadeSeries = shadeSeries;
	}
	
	public basicElHeader getSelectedStudy()
	{
		return highligthedHeader;
	}

	public boolean isHighlighted()
	{
		return isHighlighted;
	}
	
	public boolean isShadeSeries()
    {
        return shadeSeries;
    }
}
