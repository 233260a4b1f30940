/*
 * Compares the start and end calendars of the predefined and parametrised search periods with
 * midnights computed by a local helper. It also checks that the serialised form reads back and
 * that malformed input is rejected, and which predefined period is the shortest one that still
 * contains a given date. Expected values are taken from the current day when the test runs.
 */
package lorratec.generic.searchperiod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * The search period chosen in the viewer becomes the date range of the server's search: from
 * midnight of its first day up to now (or up to today's midnight for yesterday).
 */
class SearchPeriodRangeTest {

	/**
	 * Returns midnight of the day n days before today in the default time zone; the time fields
	 * are cleared before the day is subtracted, so midnight(1) is yesterday at 00:00:00.000.
	 */
	private static Calendar midnight(int daysBack) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// add on DAY_OF_MONTH carries into month and year, so subtracting 1 on the first of a
		// month gives the last day of the previous month.
		day.add(Calendar.DAY_OF_MONTH, -daysBack);
		return day;
	}

	@Test
	void periodsStartAtMidnightOfTheirFirstDay() {
		assertEquals(midnight(0), SearchPeriodFactory.TODAY.getCorrespondingStartCalendar());
		// TODAY has a start but a null end, so it has no upper bound.
		assertNull(SearchPeriodFactory.TODAY.getCorrespondingEndCalendar());
		assertEquals(midnight(1), SearchPeriodFactory.YESTERDAY.getCorrespondingStartCalendar());
		// Yesterday ends at today's midnight, so it covers exactly one day.
		assertEquals(midnight(0), SearchPeriodFactory.YESTERDAY.getCorrespondingEndCalendar());
		assertEquals(midnight(2), SearchPeriodFactory.LAST_3DAYS.getCorrespondingStartCalendar());
		// Last week counts today as one of its seven days, so it starts at midnight six days back.
		assertEquals(midnight(6), SearchPeriodFactory.LAST_WEEK.getCorrespondingStartCalendar());
		assertNull(SearchPeriodFactory.ALL_TIMES.getCorrespondingStartCalendar());
	}

	@Test
	void lastNDaysCountsTodayAsTheFirstDay() {
		// Example: days:10 starts at midnight nine days back, because today is day one of the ten.
		assertEquals(midnight(9), SearchPeriodFactory.getSearchPeriodFromSerialized("days:10").getCorrespondingStartCalendar());
		assertEquals(SearchPeriodFactory.LAST_3DAYS.getCorrespondingStartCalendar(),
				SearchPeriodFactory.getSearchPeriodFromType(SearchPeriodType.LAST_DAYS.getId(), 3).getCorrespondingStartCalendar());
		// With a count of 1 the period covers today only.
		assertEquals(midnight(0), SearchPeriodFactory.getSearchPeriodFromType(SearchPeriodType.LAST_DAYS.getId(), 1).getCorrespondingStartCalendar());
	}

	@Test
	void serializedPeriodsReadBack() {
		SearchPeriod tenDays = SearchPeriodFactory.getSearchPeriodFromType(SearchPeriodType.LAST_DAYS.getId(), 10);
		// A parametrised period needs only to be equal after reading back, while the predefined
		// one must come back as the very same constant.
		assertEquals(tenDays, SearchPeriodFactory.getSearchPeriodFromSerialized(tenDays.toSerialized()));
		assertSame(SearchPeriodFactory.TODAY, SearchPeriodFactory.getSearchPeriodFromSerialized("Today"));
		// A count of 0 would give an empty period, and the next case has no count at all; both
		// must be refused.
		assertThrows(IllegalArgumentException.class, () -> SearchPeriodFactory.getSearchPeriodFromSerialized("days:0"));
		assertThrows(IllegalArgumentException.class, () -> SearchPeriodFactory.getSearchPeriodFromSerialized("days"));
	}

	@Test
	void shortestPeriodHoldingADate() {
		// Today's midnight fits in TODAY, two days back is the first day of LAST_3DAYS, and five
		// days back lies outside three days but inside the week.
		assertSame(SearchPeriodFactory.TODAY, SearchPeriodFactory.getMinSearchPeriod(midnight(0)));
		assertSame(SearchPeriodFactory.LAST_3DAYS, SearchPeriodFactory.getMinSearchPeriod(midnight(2)));
		assertSame(SearchPeriodFactory.LAST_WEEK, SearchPeriodFactory.getMinSearchPeriod(midnight(5)));
		// A null date falls back to ALL_TIMES.
		assertSame(SearchPeriodFactory.ALL_TIMES, SearchPeriodFactory.getMinSearchPeriod(null));
	}
}
