package lorratec.generic.searchperiod;

import java.util.Calendar;

import lorratec.db.util_2;

/**
 * Builds the search periods. The periods of fixed length are shared constants, so that two
 * requests on the same period hold the same object.
 */
public final class SearchPeriodFactory {

	public static final SearchPeriod ALL_TIMES = new SearchPeriod(SearchPeriodType.ALL_TIMES, 0);
	public static final SearchPeriod TODAY = new SearchPeriod(SearchPeriodType.TODAY, 0);
	public static final SearchPeriod YESTERDAY = new SearchPeriod(SearchPeriodType.YESTERDAY, 0);
	public static final SearchPeriod LAST_3DAYS = new SearchPeriod(SearchPeriodType.LAST_3DAYS, 0);
	public static final SearchPeriod LAST_WEEK = new SearchPeriod(SearchPeriodType.LAST_WEEK, 0);
	public static final SearchPeriod LAST_MONTH = new SearchPeriod(SearchPeriodType.LAST_MONTH, 0);
	public static final SearchPeriod LAST_3MONTHS = new SearchPeriod(SearchPeriodType.LAST_3MONTHS, 0);
	public static final SearchPeriod LAST_6MONTHS = new SearchPeriod(SearchPeriodType.LAST_6MONTHS, 0);
	public static final SearchPeriod LAST_YEAR = new SearchPeriod(SearchPeriodType.LAST_YEAR, 0);

	/** The fixed periods, from the shortest to the longest. */
	private static final SearchPeriod[] FIXED_PERIODS = { TODAY, YESTERDAY, LAST_3DAYS, LAST_WEEK, LAST_MONTH, LAST_3MONTHS, LAST_6MONTHS,
			LAST_YEAR, ALL_TIMES };

	private SearchPeriodFactory() {
	}

	/**
	 * @return the fixed periods, from the shortest to the longest
	 */
	public static SearchPeriod[] getFixedPeriods() {
		// A copy, so callers cannot reorder or replace the shared array.
		return FIXED_PERIODS.clone();
	}

	/**
	 * @param typeId the id of a {@link SearchPeriodType}
	 * @param parameter the length of the period for the types that take one
	 * @throws IllegalArgumentException for an unknown type
	 */
	public static SearchPeriod getSearchPeriodFromType(int typeId, int parameter) {
		SearchPeriodType type = SearchPeriodType.fromId(typeId);
		// Types with a length get a new object on each call; the others return the shared
		// constant.
		if (type.hasParameter()) {
			return new SearchPeriod(type, parameter);
		}
		for (SearchPeriod period : FIXED_PERIODS) {
			if (period.getType() == type) {
				return period;
			}
		}
		// Reached only for a type without a length that is missing from FIXED_PERIODS.
		throw new IllegalArgumentException("Unknown search period type: " + typeId);
	}

	/**
	 * Reads a period written by {@link SearchPeriod#toSerialized()}.
	 *
	 * @throws IllegalArgumentException if the text is not a period
	 */
	public static SearchPeriod getSearchPeriodFromSerialized(String serialized) {
		if (serialized == null || serialized.trim().isEmpty()) {
			throw new IllegalArgumentException("No search period");
		}
		String text = serialized.trim();
		int separator = text.indexOf(':');
		SearchPeriodType type = SearchPeriodType.fromKey(separator < 0 ? text : text.substring(0, separator));
		int parameter = 0;
		// For a type without a length, any text after ':' is ignored and the parameter stays 0.
		if (type.hasParameter()) {
			if (separator < 0) {
				throw new IllegalArgumentException("Search period without length: " + serialized);
			}
			try {
				// "days:10" gives 10; "days:" or "days:x" throws IllegalArgumentException with the
				// NumberFormatException as cause.
				parameter = Integer.parseInt(text.substring(separator + 1).trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Wrong search period length: " + serialized, e);
			}
			// Zero and negative lengths are refused here, though the SearchPeriod constructor
			// alone would accept them.
			if (parameter <= 0) {
				throw new IllegalArgumentException("Wrong search period length: " + serialized);
			}
		}
		return getSearchPeriodFromType(type.getId(), parameter);
	}

	/**
	 * @return the shortest fixed period that starts on or before the date and runs up to now
	 */
	public static SearchPeriod getMinSearchPeriod(Calendar minDate) {
		if (minDate == null) {
			return ALL_TIMES;
		}
		for (SearchPeriod period : FIXED_PERIODS) {
			Calendar start = period.getCorrespondingStartCalendar();
			// YESTERDAY is skipped as it ends before now. A period fits when its start is not
			// after minDate; ALL_TIMES has no start and always fits. Example: minDate two days ago
			// at noon skips TODAY and returns LAST_3DAYS.
			if (period.getCorrespondingEndCalendar() == null && (start == null || !start.after(minDate))) {
				return period;
			}
		}
		return ALL_TIMES;
	}

	/**
	 * @param lowDate the lowest date of a date criterion, may be null
	 * @param highDate the highest date, used when there is no lowest one
	 * @return the shortest period holding the dates, all times when no date can be read
	 */
	public static SearchPeriod getMinSearchPeriodForDates(String lowDate, String highDate) {
		// The lowest date wins; the highest is used only when the lowest is missing or cannot be
		// read.
		Calendar date = readDate(lowDate);
		if (date == null) {
			date = readDate(highDate);
		}
		return date == null ? ALL_TIMES : getMinSearchPeriod(date);
	}

	private static Calendar readDate(String date) {
		if (date == null || date.trim().isEmpty()) {
			return null;
		}
		// Any RuntimeException while reading counts as no date, which ends in ALL_TIMES.
		try {
			return util_2.getCalendarFromString(date.trim(), 0);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
