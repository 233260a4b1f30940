package lorratec.awt.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

import lorratec.awt.ViewerManager;
import lorratec.db.TmRequest;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.TmrSearchModel;
import lorratec.entity.tmr.commands.DMManagerCommand;
import lorratec.generic.SearchEngine;
import lorratec.generic.SearchPreset;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.Message;
import lorratec.service.RemoteSearchServerInfo;

/**
 * A command of the document manager refreshing the unread counters of search presets: the
 * requests of the presets are sent to the server in one {@link RefreshSearchPresetCounterMessage},
 * and each preset takes the count of unread elements of the answer (a preset unchanged since its
 * last count keeps its counter).
 */
public class RefreshSearchPresetCounterCommand extends DMManagerCommand
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private final List<SearchPreset> presets;

	/**
	 * @param presets the presets whose counters are refreshed
	 */
	public RefreshSearchPresetCounterCommand(Collection<SearchPreset> presets)
	{
		super();
		this.presets = new ArrayList<SearchPreset>(presets);
	}

	@Override
	public void performCommand(DMManager dm)
	{
		Object browser = ViewerManager.getReferenceBrowser();
		SearchEngine engine = browser instanceof SearchEngine ? (SearchEngine) browser : null;

		List<SearchPreset> counted = new ArrayList<SearchPreset>();
		List<TmRequest> requests = new ArrayList<TmRequest>();
		List<Object> timeStamps = new ArrayList<Object>();
		List<String> ids = new ArrayList<String>();
		List<List<RemoteSearchServerInfo>> remoteServers = new ArrayList<List<RemoteSearchServerInfo>>();
		List<Boolean> communityInbox = new ArrayList<Boolean>();
		for (SearchPreset preset : presets)
		{
			SearchPreset counterPreset = preset.getUnreadCounterPreset();
			if (counterPreset == null)
			{
				continue;
			}
			TmrSearchModel model = new TmrSearchModel(engine);
			model.fillFromSearchPreset(counterPreset);
			counted.add(preset);
			requests.add(model.getTmRequest());
			timeStamps.add(preset.getRefreshTimeStamp());
			ids.add(preset.getName());
			List<RemoteSearchServerInfo> servers = null;
			if (counterPreset.isRemoteSearch() && dm.getMomo() != null)
			{
				servers = dm.getMomo().getRemoteSearchServersList()
						.getSelectedSearchServers(counterPreset.getRemoteSearchServers(), false);
			}
			remoteServers.add(servers);
			communityInbox.add(counterPreset.isCommunityInbox());
		}
		if (counted.isEmpty())
		{
			return;
		}

		RefreshSearchPresetCounterMessage message = new RefreshSearchPresetCounterMessage(requests, timeStamps, ids,
				remoteServers, thisLorratecApplication.getCurrentUserInstance(), UUID.randomUUID().toString(), null,
				communityInbox);
		try
		{
			Message answer = dm.sendMessageAndRetryOnce(message, false);
			if (!(answer instanceof RefreshSearchPresetCounterAnswerMessage))
			{
				LOGGER.error("Unexpected answer to the refresh of the preset counters: " + answer);
				return;
			}
			RefreshSearchPresetCounterAnswerMessage counters = (RefreshSearchPresetCounterAnswerMessage) answer;
			List<Object> newTimeStamps = counters.getTimeStamps();
			List<List<String>> unread = counters.getUnreadCounts();
			for (int i = 0; i < counted.size() && i < unread.size(); i++)
			{
				SearchPreset preset = counted.get(i);
				if (i < newTimeStamps.size())
				{
					preset.setRefreshTimeStamp(newTimeStamps.get(i));
				}
				if (unread.get(i) != null)
				{
					preset.setUnreadCounter(unread.get(i).size());
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.error("Unable to refresh the preset counters", e);
		}
	}

	@Override
	public String toString()
	{
		return "DMManagerCommand:RefreshSearchPresetCounter (" + presets.size() + " presets)";
	}
}
