package lorratec.om.image.previewer;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;

/**
 * Limits the history searched for a study to its last months: when enabled, only the studies
 * acquired at most limitMonth months before the current acquisition date are loaded. The choice
 * is read from, and saved to, the properties of the entity.
 */
public class PreviewerHistoryFilter {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	static final String PROPERTY_ENABLED = "previewer.historyFilter.enabled";
	static final String PROPERTY_LIMIT_MONTH = "previewer.historyFilter.limitMonth";
	static final String PROPERTY_MONTH_CHOICES = "previewer.historyFilter.monthChoices";
	private static final String DEFAULT_MONTH_CHOICES = "6,12,24,60";

	/** the numbers of months offered to the user */
	private final int[] months;
	private boolean enabled;
	private int limitMonth;
	/** acquisition date of the current study, the history is counted back from it */
	private Calendar currentAcquisitionDate = null;
	/** oldest acquisition date of the history loaded with the filter */
	private Calendar oldLimitDate = null;
	private boolean historyFullyLoaded = false;

	public PreviewerHistoryFilter() {
		// An empty list of choices falls back to the default list. The first choice becomes the
		// default limit when no limit is saved.
		int[] choices = thisLorratecApplication.getIntListFromProperty(thisLorratecApplication.getProperties(PROPERTY_MONTH_CHOICES, DEFAULT_MONTH_CHOICES));
		months = choices.length > 0 ? choices : thisLorratecApplication.getIntListFromProperty(DEFAULT_MONTH_CHOICES);
		enabled = thisLorratecApplication.getBooleanProperty(PROPERTY_ENABLED, false);
		limitMonth = thisLorratecApplication.getIntProperty(PROPERTY_LIMIT_MONTH, months[0]);
	}

	/**
	 * @return the numbers of months the user can choose from
	 */
	public int[] getMONTH() {
		// Returns a copy, so callers cannot change the offered choices.
		return months.clone();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getLimitMonth() {
		return limitMonth;
	}

	public void setLimitMonth(int limitMonth) {
		this.limitMonth = limitMonth;
	}

	public Calendar getCurrentAcquisitionDate() {
		return currentAcquisitionDate;
	}

	public void setCurrentAcquisitionDate(Calendar currentAcquisitionDate) {
		this.currentAcquisitionDate = currentAcquisitionDate;
	}

	/**
	 * @return the current acquisition date minus limitMonth months, null without a current date
	 */
	public Calendar getCalculateHistoricAcquisitionDate() {
		if (currentAcquisitionDate == null) {
			return null;
		}
		// The date is cloned because Calendar.add changes it in place and would otherwise move the
		// current acquisition date. A limit of 12 goes back one year. When the day does not exist
		// in the target month, add clamps it to that month's last day.
		Calendar historic = (Calendar) currentAcquisitionDate.clone();
		historic.add(Calendar.MONTH, -limitMonth);
		return historic;
	}

	public Calendar getOldLimitDate() {
		return oldLimitDate;
	}

	public void setOldLimitDate(Calendar oldLimitDate) {
		this.oldLimitDate = oldLimitDate;
	}

	public boolean isHistoryFullyLoaded() {
		return historyFullyLoaded;
	}

	public void setHistoryFullyLoaded(boolean historyFullyLoaded) {
		this.historyFullyLoaded = historyFullyLoaded;
	}

	/**
	 * @return the text of the filter button: the months kept, or all times
	 */
	public String getLabel() {
		// When the filter is disabled the label reads all times, whatever limitMonth holds.
		return enabled ? limitMonth + Language.translate(" months") : Language.translate("All times");
	}

	/**
	 * Keeps the current choice as the default of the entity, in its configuration file.
	 */
	public void saveProperties() {
		Map<String, String> toSave = new HashMap<String, String>();
		toSave.put(PROPERTY_ENABLED, String.valueOf(enabled));
		toSave.put(PROPERTY_LIMIT_MONTH, String.valueOf(limitMonth));
		// The values are first set on the running entity and only then written to the file.
		for (Map.Entry<String, String> property : toSave.entrySet()) {
			thisLorratecApplication.setEntityProperty(property.getKey(), property.getValue());
		}
		// The file is <localCfgPath>/<globalName>.lorratec.cfg.
		File entityConfigFile = new File(thisLorratecApplication.getProperties("localCfgPath"), thisLorratecApplication.getProperties("globalName") + ".lorratec.cfg");
		try {
			thisLorratecApplication.saveTheseProperties(entityConfigFile.getAbsolutePath(), toSave);
		} catch (IOException e) {
			// A failed write is only logged. The running entity still uses the new values until it
			// restarts.
			LOGGER.error("Cannot save the history filtering in " + entityConfigFile, e);
		}
	}

	@Override
	public String toString() {
		return "PreviewerHistoryFilter[" + (enabled ? limitMonth + " months" : "all times") + ", current=" + (currentAcquisitionDate == null ? null : currentAcquisitionDate.getTime()) + "]";
	}
}
