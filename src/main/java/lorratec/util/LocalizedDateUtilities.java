package lorratec.util;

import java.util.Calendar;

/**
 * Date texts for the user, through {@link Language}.
 */
public class LocalizedDateUtilities {

	private static final long DAY_MS = 24L * 3600L * 1000L;

	private LocalizedDateUtilities() {
	}

	/**
	 * The time elapsed since a date, in the largest fitting unit: "2 y", "5 mo", "3 w" or "4 d"
	 * (unit letters translated).
	 *
	 * @param date the past date
	 * @param minimumOldness a duration ("1 day", "2 week"...): a date more recent than that gives
	 *            no text
	 * @return the text, null for a null date or a date too recent
	 */
	public static String pastDurationToShortString(Calendar date, String minimumOldness) {
		if (date == null) {
			return null;
		}
		long elapsed = System.currentTimeMillis() - date.getTimeInMillis();
		// A null or blank minimum gives a text for any date that is not in the future.
		long minimum = (minimumOldness == null || minimumOldness.trim().isEmpty()) ? 0 : DateUtilities.parseDurationProperty(minimumOldness);
		if (elapsed < minimum) {
			return null;
		}
		Calendar now = Calendar.getInstance();
		// Months by calendar fields, minus one while the day of month is not reached: January 31
		// to February 28 gives 0 months.
		int months = (now.get(Calendar.YEAR) - date.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - date.get(Calendar.MONTH);
		if (now.get(Calendar.DAY_OF_MONTH) < date.get(Calendar.DAY_OF_MONTH)) {
			months--;
		}
		// Days are whole 24-hour blocks of the elapsed time.
		long days = elapsed / DAY_MS;
		if (months >= 12) {
			return (months / 12) + " " + Language.translate("y");
		}
		if (months >= 1) {
			return months + " " + Language.translate("mo");
		}
		if (days >= 7) {
			return (days / 7) + " " + Language.translate("w");
		}
		// Math.max keeps a negative day count at "0 d".
		return Math.max(0, days) + " " + Language.translate("d");
	}
}
