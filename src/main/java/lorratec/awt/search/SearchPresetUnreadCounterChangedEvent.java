package lorratec.awt.search;

import lorratec.generic.SearchPreset;
import lorratec.util.event.Event;

/**
 * Fired by a search preset when its count of unread elements changes.
 */
public class SearchPresetUnreadCounterChangedEvent extends Event<SearchPreset>
{

	/**
	 * @param preset the preset whose counter changed
	 */
	public SearchPresetUnreadCounterChangedEvent(SearchPreset preset)
	{
		super(preset);
	}

	/**
	 * @return the new count of the preset
	 */
	public int getUnreadCounter()
	{
		return getSource().getUnreadCounter();
	}
}
