/*
 * Estimates the remaining time of a task from a progress model it listens to, and formats
 * durations as approximate text. Each change event can recalculate the total duration,
 * extrapolated from elapsed time and the fraction done, but only after an initial wait and at most
 * once per calculation interval. The remaining time is then pushed to the listener at most once
 * per update interval. reset clears the timing state, and setProgressModel calls it when switching
 * models.
 */
package lorratec.util;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TaskDurationHelper implements ChangeListener {

	static final long DEFAULT_WAIT_TIME_BEFORE_DURATION_CALCULATION = 5000L;
	static final long DEFAULT_DURATION_BETWEEN_CALCULATION = 10000L;
	static final long DEFAULT_DURATION_BETWEEN_UPDATE = 1000L;

	static final long SEC_IN_MS = 1000L;
	static final long MIN_IN_MS = 60000L;
	static final long HOUR_IN_MS = 3600000L;
	static final long DAY_IN_MS = 86400000L;

	/**
	 * Both arrays are indexed by MESSAGE ordinal, so their entries must stay in enum order.
	 */
	static final String[] SHORT_MESSAGES = { " s", "about %d sec.", "about %d min.", "about %d hours", "about %d h %d m", "about %d days",
		"about %d days %d h" };
	static final String[] LONG_MESSAGES = { " seconds", "about %d seconds", "about %d minutes", "about %d hours", "about %d hours %d minutes",
		"about %d days", "about %d days %d hours" };

	static final String LONG_PREFIX_MESSAGE = "Remaining time : ";
	static final String LONG_SUFFIX_MESSAGE = "";

	enum MESSAGE {
		SECONDS, ABOUT_SECONDS, ABOUT_MINUTES, ABOUT_HOURS, ABOUT_HOURS_MINUTES, ABOUT_DAYS, ABOUT_DAYS_HOURS
	};

	public static interface TaskDurationHelperListner {
		public void updateRemainingTime(long remainingTime);
	}

	ProgressModel progressModel;
	TaskDurationHelperListner listner;

	// _ state variables
	long startTime;
	long lastCalculationTime;
	long lastUpdateTime;
	long calculatedDuration;
	// _ parameters
	long waitTimeBeforeDurationCalculation = DEFAULT_WAIT_TIME_BEFORE_DURATION_CALCULATION;
	long durationBetweenCalculation = DEFAULT_DURATION_BETWEEN_CALCULATION;
	long durationBetweenUpdate = DEFAULT_DURATION_BETWEEN_UPDATE;

	public TaskDurationHelper(ProgressModel progressModel, TaskDurationHelperListner listner) {
		this.listner = listner;
		setProgressModel(progressModel);
	}

	public void setProgressModel(ProgressModel progressModel) {
		if (this.progressModel != null) {
			this.progressModel.removeChangeListener(this);
		}
		// Resetting before attaching makes the estimate for the new model start from its first
		// change event.
		reset();
		this.progressModel = progressModel;
		if (progressModel != null) {
			progressModel.addChangeListener(this);
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		recalculateDuration();
	}

	private void recalculateDuration() {
		long now = System.currentTimeMillis();
		int val = progressModel.getValue();
		int min = progressModel.getMinimum();
		int max = progressModel.getMaximum();
		// After reset startTime is 0, so the clock starts at the first change event rather than at
		// construction.
		if (startTime <= 0) {
			startTime = System.currentTimeMillis();
		}

		// lastCalculationTime starts at -1, so the interval test passes as soon as the initial
		// wait is over.
		if (((now - startTime) > waitTimeBeforeDurationCalculation) && ((now - lastCalculationTime) > durationBetweenCalculation)) {
			// Example: min 0, max 200, value 50 after 20 s gives 0.25 done and a total of 80 s.
			// With no progress yet the fraction is 0 and no estimate is stored.
			double percentageFinished = (double) (val - min) / (double) (max - min);
			long elapsed = now - startTime;
			if (percentageFinished > 0) {
				calculatedDuration = (long) (elapsed / percentageFinished);
				lastCalculationTime = now;
			}
		}
		if (calculatedDuration > 0) {
			if ((now - lastUpdateTime) > durationBetweenUpdate) {
				// Continuing the example, 0.75 remaining of 80 s sends 60000 ms to the listener.
				double percentageRemaining = (double) (max - val) / (double) (max - min);
				long timeRemaining = (long) (calculatedDuration * percentageRemaining);
				listner.updateRemainingTime(timeRemaining);
				lastUpdateTime = now;
			}
		}
	}

	/** Formats a duration given in ms as a short text. */
	public static String getShortDurationString(long duration) {
		return getDurationString(duration, SHORT_MESSAGES);
	}

	protected static String getDurationString(long duration, String[] messages) {
		int secs, mins, hours, days;
		double tmp = duration;

		// Splits the duration into days, hours, minutes and seconds by successive remainders:
		// 5,430,000 ms is 0 d, 1 h, 30 min, 30 s.
		days = (int) (tmp / DAY_IN_MS);
		tmp = tmp % (DAY_IN_MS);

		hours = (int) (tmp / HOUR_IN_MS);
		tmp = tmp % (HOUR_IN_MS);

		mins = (int) (tmp / MIN_IN_MS);
		tmp = tmp % MIN_IN_MS;

		secs = (int) (tmp / SEC_IN_MS);

		String ret;
		// Each message is looked up untranslated in the array and then passed through
		// Language.translate before formatting.
		if (duration < 5 * SEC_IN_MS) {
			// < 5 sec: "< 5 s"
			ret = "< 5" + Language.translate(messages[MESSAGE.SECONDS.ordinal()]);
		} else if (duration < MIN_IN_MS) {
			// < 1 min: "about {5...55} sec."
			secs = Math.round(secs / 5f) * 5;
			// Rounds to the nearest 5 seconds: 42 s shows "about 40 sec.", while 58 s rounds up to
			// "about 60 sec.".
			ret = String.format(Language.translate(messages[MESSAGE.ABOUT_SECONDS.ordinal()]), secs);
		} else if (duration < HOUR_IN_MS) {
			// < 1 hour: "about {1...60} min."
			// round at 30sec
			if (secs > 29) {
				mins++;
			}
			ret = String.format(Language.translate(messages[MESSAGE.ABOUT_MINUTES.ordinal()]), mins);
		} else if (duration < DAY_IN_MS) {
			// < 1 day
			if (mins < 10) {
				// about {1...24} hours
				ret = String.format(Language.translate(messages[MESSAGE.ABOUT_HOURS.ordinal()]), hours);
			} else if (mins > 50) {
				// about {1...24} hours
				ret = String.format(Language.translate(messages[MESSAGE.ABOUT_HOURS.ordinal()]), hours + 1);
			} else {
				// about {h h m}
				// round at 30sec
				if (secs > 29) {
					mins++;
				}
				// round at 5min
				mins = Math.round(mins / 5f) * 5;
				// With the earlier example, 30 s bumps the minutes to 31, which round to 30,
				// giving "about 1 h 30 m".
				ret = String.format(Language.translate(messages[MESSAGE.ABOUT_HOURS_MINUTES.ordinal()]), hours, mins);
			}
		} else if (hours < 2) {
			// about {1...n} days
			ret = String.format(Language.translate(messages[MESSAGE.ABOUT_DAYS.ordinal()]), days);
		} else if (hours > 20) {
			// about {2...n} days
			ret = String.format(Language.translate(messages[MESSAGE.ABOUT_DAYS.ordinal()]), days + 1);
		} else {
			// Below 2 hours the days round down and above 20 hours they round up; otherwise days
			// and hours are shown, with 30 or more minutes adding an hour. For example, 1 d 5 h 40
			// min gives "about 1 days 6 h".
			if (mins > 29) {
				hours++;
			}
			// about {d d h}
			ret = String.format(Language.translate(messages[MESSAGE.ABOUT_DAYS_HOURS.ordinal()]), days, hours);
		}

		return ret;
	}

	public void reset() {
		// A startTime of 0 means not started, and -1 means no calculation, update or estimate yet,
		// so getCalculatedDuration returns -1 until a first estimate exists.
		startTime = 0;
		lastCalculationTime = -1;
		lastUpdateTime = -1;
		calculatedDuration = -1;
	}

	public long getWaitTimeBeforeDurationCalculation() {
		return waitTimeBeforeDurationCalculation;
	}

	public void setWaitTimeBeforeDurationCalculation(long waitTimeBeforeDurationCalculation) {
		this.waitTimeBeforeDurationCalculation = waitTimeBeforeDurationCalculation;
	}

	public long getDurationBetweenCalculation() {
		return durationBetweenCalculation;
	}

	public void setDurationBetweenCalculation(long delayBetweenCalculation) {
		this.durationBetweenCalculation = delayBetweenCalculation;
	}

	public long getDurationBetweenUpdate() {
		return durationBetweenUpdate;
	}

	public void setDurationBetweenUpdate(long delayBetweenUpdate) {
		this.durationBetweenUpdate = delayBetweenUpdate;
	}

	public long getCalculatedDuration() {
		return calculatedDuration;
	}

	public static String getLongDurationString(long remainingTime) {
		// Prepends the translated "Remaining time : " prefix to the long-form text.
		String ret = Language.translate(LONG_PREFIX_MESSAGE);
		ret += getDurationString(remainingTime, LONG_MESSAGES);
		return ret;
	}
}
