package lorratec.awt.search;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import com.lorratec.log.factory.LoggerFactory;

import lorratec.generic.SearchEngine;
import lorratec.generic.SearchPreset;
import lorratec.generic.SearchPresetManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.Info;

/**
 * A background thread asking the search engine, at a regular interval, to refresh the unread
 * counters of the search presets that have one. The interval, in seconds, is read from the
 * property "searchPresetUnreadCounterCheckPeriod" (60 by default); 0 or less stops the checks.
 */
public class SearchPresetUnreadCounterCheckWorker extends Thread
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** The property giving the interval between two checks, in seconds. */
	public static final String PERIOD_PROPERTY = "searchPresetUnreadCounterCheckPeriod";

	private final SearchEngine searchEngine;

	/**
	 * @param searchEngine the engine that refreshes the counters
	 */
	public SearchPresetUnreadCounterCheckWorker(SearchEngine searchEngine)
	{
		super("SearchPresetUnreadCounterCheckWorker");
		this.searchEngine = searchEngine;
		setDaemon(true);
		setPriority(Thread.MIN_PRIORITY);
	}

	@Override
	public void run()
	{
		while (!isInterrupted())
		{
			int period;
			try
			{
				period = thisLorratecApplication.getIntProperty(PERIOD_PROPERTY, 60);
			}
			catch (RuntimeException e)
			{
				LOGGER.warn("Invalid value of " + PERIOD_PROPERTY + ", using 60 seconds");
				period = 60;
			}
			if (period <= 0)
			{
				return;
			}
			try
			{
				List<SearchPreset> presets = getPresetsWithCounter();
				if (!presets.isEmpty() && searchEngine != null)
				{
					searchEngine.refreshPresetsCounter(presets);
				}
			}
			catch (RuntimeException e)
			{
				LOGGER.error("Unable to refresh the preset counters", e);
			}
			try
			{
				Thread.sleep(period * 1000L);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private static List<SearchPreset> getPresetsWithCounter()
	{
		List<SearchPreset> presets = new ArrayList<SearchPreset>();
		SearchPresetManager manager = SearchPresetManager.getPresetManager();
		if (manager == null)
		{
			return presets;
		}
		for (Info info : manager.getAllPreset())
		{
			SearchPreset preset = (SearchPreset) info;
			if (preset.isValid() && preset.isPresetWithUnreadCounter())
			{
				presets.add(preset);
			}
		}
		return presets;
	}
}
