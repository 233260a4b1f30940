package lorratec.awt.search;

import java.util.List;

import lorratec.net.Message;

/**
 * The answer to a {@link RefreshSearchPresetCounterMessage}: for each preset, the new time stamp
 * and the ids of the unread elements, null when nothing changed since the last count.
 */
public class RefreshSearchPresetCounterAnswerMessage extends Message
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param ids the ids of the presets
	 * @param timeStamps the time stamp of the count of each preset
	 * @param unreadCounts the ids of the unread elements of each preset, null when unchanged
	 */
	public RefreshSearchPresetCounterAnswerMessage(List<String> ids, List<Object> timeStamps,
			List<List<String>> unreadCounts)
	{
		setSecurityLevel(SEC_NONE_NONE);
		put(ids);
		put(timeStamps);
		put(unreadCounts);
	}

	@SuppressWarnings("unchecked")
	public List<String> getIds()
	{
		return (List<String>) get(0);
	}

	@SuppressWarnings("unchecked")
	public List<Object> getTimeStamps()
	{
		return (List<Object>) get(1);
	}

	@SuppressWarnings("unchecked")
	public List<List<String>> getUnreadCounts()
	{
		return (List<List<String>>) get(2);
	}
}
