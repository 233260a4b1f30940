package lorratec.generic.searchperiod;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Objects;

import lorratec.util.Language;

/**
 * A period of time to search in, counted back from today: from the start calendar (midnight of
 * its first day) to now, or to the end calendar when the period ends before today (yesterday).
 * Built by {@link SearchPeriodFactory}.
 */
public class SearchPeriod implements Serializable {
	private static final long serialVersionUID = 1L;

	private final SearchPeriodType type;
	/** Length of the period for the types that take one (days or months), 0 otherwise. */
	private final int parameter;

	SearchPeriod(SearchPeriodType type, int parameter) {
		this.type = type;
		// Types without a length always hold 0, so a stray parameter cannot make equals or
		// hashCode split one type into several periods.
		this.parameter = type.hasParameter() ? parameter : 0;
	}

	public SearchPeriodType getType() {
		return type;
	}

	public int getParameter() {
		return parameter;
	}

	/**
	 * @return the first moment of the period (midnight of its first day), null for all times
	 */
	public Calendar getCorrespondingStartCalendar() {
		// Start from midnight today; each case only moves back whole days, months or years from
		// it.
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, 0);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		switch (type) {
		// The calendar built above is not used: all times has no start.
		case ALL_TIMES:
			return null;
		case TODAY:
			break;
		case YESTERDAY:
			start.add(Calendar.DAY_OF_MONTH, -1);
			break;
		case LAST_3DAYS:
			// Today counts as one of the three days, so two days back: on the 10th the period
			// starts on the 8th at midnight.
			start.add(Calendar.DAY_OF_MONTH, -2);
			break;
		case LAST_WEEK:
			// Same rule for the week: today plus the six days before.
			start.add(Calendar.DAY_OF_MONTH, -6);
			break;
		case LAST_MONTH:
			start.add(Calendar.MONTH, -1);
			break;
		case LAST_3MONTHS:
			start.add(Calendar.MONTH, -3);
			break;
		case LAST_6MONTHS:
			start.add(Calendar.MONTH, -6);
			break;
		case LAST_YEAR:
			start.add(Calendar.YEAR, -1);
			break;
		case LAST_DAYS:
			// Today counts as the first day: 10 days starts 9 days back; a parameter of 0 or 1
			// gives today only.
			start.add(Calendar.DAY_OF_MONTH, -Math.max(0, parameter - 1));
			break;
		case LAST_MONTHS:
			// Months do not count today: 1 month on 15 March starts on 15 February; from 31 March
			// Calendar clamps to the last day of February.
			start.add(Calendar.MONTH, -parameter);
			break;
		default:
			break;
		}
		return start;
	}

	/**
	 * @return the moment the period ends (excluded), null when it runs up to now
	 */
	public Calendar getCorrespondingEndCalendar() {
		// Only YESTERDAY ends before now; its end is midnight today, excluded, so it spans the
		// whole of yesterday.
		if (type != SearchPeriodType.YESTERDAY) {
			return null;
		}
		Calendar end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, 0);
		end.set(Calendar.MINUTE, 0);
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MILLISECOND, 0);
		return end;
	}

	/**
	 * @return the text the period is written as ("today", "days:10"...), read back by
	 *         {@link SearchPeriodFactory#getSearchPeriodFromSerialized(String)}
	 */
	public String toSerialized() {
		// Fixed types give the bare key; types with a length add ":" and the length.
		return type.hasParameter() ? type.getKey() + ":" + parameter : type.getKey();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SearchPeriod)) {
			return false;
		}
		SearchPeriod other = (SearchPeriod) obj;
		return type == other.type && parameter == other.parameter;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, parameter);
	}

	/**
	 * @return the name of the period for the user
	 */
	@Override
	public String toString() {
		switch (type) {
		case ALL_TIMES:
			return Language.translate("All times");
		case TODAY:
			return Language.translate("Today");
		case YESTERDAY:
			return Language.translate("Yesterday");
		case LAST_3DAYS:
			return Language.translate("Last 3 days");
		case LAST_WEEK:
			return Language.translate("Last week");
		case LAST_MONTH:
			return Language.translate("Last month");
		case LAST_3MONTHS:
			return Language.translate("Last 3 months");
		case LAST_6MONTHS:
			return Language.translate("Last 6 months");
		case LAST_YEAR:
			return Language.translate("Last year");
		case LAST_DAYS:
			return Language.translate("Last") + " " + parameter + " " + Language.translate("days");
		default:
			// Covers LAST_MONTHS and any type not listed above.
			return Language.translate("Last") + " " + parameter + " " + Language.translate("months");
		}
	}
}
