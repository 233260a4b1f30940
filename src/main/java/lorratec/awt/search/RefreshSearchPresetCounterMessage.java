package lorratec.awt.search;

import java.util.HashMap;
import java.util.List;

import lorratec.db.TmRequest;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.Message;
import lorratec.service.RemoteSearchServerInfo;

/**
 * Asks the server for the documents behind the counters of search presets: for each preset, its
 * request, the time stamp of the last count (nothing is computed again when nothing changed since)
 * and the remote servers to ask as well.
 */
public class RefreshSearchPresetCounterMessage extends Message
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param requests the request of each preset
	 * @param timeStamps the time stamp of the last count of each preset
	 * @param ids the ids of the presets
	 * @param remoteSearchServers for each preset, the remote servers to ask too (may be null)
	 * @param userInstance the user asking, used when the connection has none
	 * @param queryId the id of the query
	 * @param properties properties overriding the server settings, may be null
	 * @param communityInboxCounter for each preset, whether it counts documents of the community
	 *        inbox rather than messages
	 */
	public RefreshSearchPresetCounterMessage(List<TmRequest> requests, List<Object> timeStamps, List<String> ids,
			List<List<RemoteSearchServerInfo>> remoteSearchServers, UserInstance userInstance, String queryId,
			HashMap<String, String> properties, List<Boolean> communityInboxCounter)
	{
		setSecurityLevel(SEC_NONE_NONE);
		put(requests);
		put(timeStamps);
		put(ids);
		put(remoteSearchServers);
		put(userInstance);
		put(queryId);
		put(properties);
		put(communityInboxCounter);
	}

	@SuppressWarnings("unchecked")
	public List<TmRequest> getRequests()
	{
		return (List<TmRequest>) get(0);
	}

	@SuppressWarnings("unchecked")
	public List<Object> getTimeStamps()
	{
		return (List<Object>) get(1);
	}

	@SuppressWarnings("unchecked")
	public List<String> getIds()
	{
		return (List<String>) get(2);
	}

	@SuppressWarnings("unchecked")
	public List<List<RemoteSearchServerInfo>> getRemoteSearchServers()
	{
		return (List<List<RemoteSearchServerInfo>>) get(3);
	}

	public UserInstance getUserInstance()
	{
		return (UserInstance) get(4);
	}

	public String getQueryId()
	{
		return (String) get(5);
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, String> getProperties()
	{
		return (HashMap<String, String>) get(6);
	}

	@SuppressWarnings("unchecked")
	public List<Boolean> getCommunityInboxCounter()
	{
		return (List<Boolean>) get(7);
	}
}
