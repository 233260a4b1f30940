/*
 * Event reporting whether a history search is running; isSearchInProgress returns the flag given
 * at construction, so a listener can tell true (running) from false.
 */
package lorratec.om.image.oneclickcompare.events;

import lorratec.entity.tmr.BrowserPatientList;
import lorratec.util.event.Event;

public class ComputingSearchForHistoryEvent extends Event
{
	private boolean searchInProgress;

	public ComputingSearchForHistoryEvent(Object source, boolean searchInProgress, BrowserPatientList hisoryData)
	{
		super(source);
		this.searchInProgress = searchInProgress;
	}

	public boolean isSearchInProgress()
	{
		return searchInProgress;
	}
	

}
