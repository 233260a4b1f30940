package lorratec.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import lorratec.util.properties.CalendarPropertiesAdapter;
import lorratec.util.properties.PropertiesException;

/**
 * Conversions between calendars and the database date strings: yyyy-MM-dd HH:mm:ss for a date and
 * time, yyyy-MM-dd for a date.
 *
 * Truncation tells how missing fields are filled: 0 (low truncation) gives the first value
 * (January, day 1, 00:00:00.000), any other value gives the last one (December, last day of the
 * month, 23:59:59.999).
 */
public class CalendarUtilities {

	private static final Random RANDOM = new Random();

	private static final String[] WEEK_DAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };

	private CalendarUtilities() {
	}

	// ------------------------------------------------------------------ string to calendar

	/**
	 * Reads yyyy[-MM[-dd[ HH[:mm[:ss[.SSS]]]]]], filling the missing fields along the truncation.
	 *
	 * @return the calendar, null for a null or empty string
	 * @throws NumberFormatException when a field is not a valid number
	 */
	public static Calendar getCalendarFromString(String date, int truncation) throws NumberFormatException {
		if (date == null || date.trim().isEmpty()) {
			return null;
		}
		// Any run of '-', space, ':', '.', 'T' or '/' separates fields; fields after the seventh
		// are ignored.
		String[] parts = date.trim().split("[-\\s:.T/]+");
		int[] values = new int[7];
		// Per field, in order: year, month, day, hour, minute, second, millisecond; low fills for
		// truncation 0, high otherwise.
		int[] low = { 0, 1, 1, 0, 0, 0, 0 };
		int[] high = { 9999, 12, 31, 23, 59, 59, 999 };
		for (int i = 0; i < values.length; i++) {
			if (i < parts.length) {
				values[i] = Integer.parseInt(parts[i]);
				if (values[i] < low[i] || values[i] > high[i]) {
					throw new NumberFormatException("getCalendarFromString: [" + parts[i] + "] is out of range in [" + date + "]");
				}
			} else {
				values[i] = (truncation == 0) ? low[i] : high[i];
			}
		}
		Calendar cal = Calendar.getInstance();
		// Clears every field so nothing from the current time (milliseconds, for example) leaks
		// into the result.
		cal.clear();
		// The day is set to 1 first so getActualMaximum gives the length of the requested month;
		// setting 31 on a 30-day month would roll over into the next month.
		cal.set(values[0], values[1] - 1, 1, values[3], values[4], values[5]);
		int lastDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// A day that is given and past the end of the month is rejected; a day that is filled
		// (high is 31) is clamped below, so a year and month with high truncation give the last
		// real day, e.g. 30 or 29.
		if (parts.length > 2 && values[2] > lastDay) {
			throw new NumberFormatException("getCalendarFromString: [" + values[2] + "] is not a valid day in [" + date + "]");
		}
		cal.set(Calendar.DAY_OF_MONTH, Math.min(values[2], lastDay));
		cal.set(Calendar.MILLISECOND, values[6]);
		return cal;
	}

	/**
	 * Reads a time of day HH[:mm[:ss]] (today's date), filling the missing fields along the
	 * truncation.
	 *
	 * @return the calendar, null for a null or empty string
	 * @throws NumberFormatException when a field is not a valid number
	 */
	public static Calendar getCalendarFromDayTimeString(String time, int truncation) throws NumberFormatException {
		if (time == null || time.trim().isEmpty()) {
			return null;
		}
		// Keeps today's date; only the hour, minute and second are replaced.
		String[] parts = time.trim().split("[:\\s]+");
		int[] high = { 23, 59, 59 };
		Calendar cal = Calendar.getInstance();
		int[] fields = { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
		for (int i = 0; i < fields.length; i++) {
			int value;
			if (i < parts.length) {
				value = Integer.parseInt(parts[i]);
				if (value < 0 || value > high[i]) {
					throw new NumberFormatException("getCalendarFromDayTimeString: [" + parts[i] + "] is out of range in [" + time + "]");
				}
			} else {
				value = (truncation == 0) ? 0 : high[i];
			}
			cal.set(fields[i], value);
		}
		// The milliseconds come from the truncation alone, even when the seconds are given.
		cal.set(Calendar.MILLISECOND, (truncation == 0) ? 0 : 999);
		return cal;
	}

	/**
	 * Reads a time of day written hh:mm am/pm (a/p, any case) (today's date).
	 *
	 * @return the calendar, null for a null or empty string
	 * @throws NumberFormatException when the string is not such a time
	 */
	public static Calendar getCalendarFromTimeString(String time, int truncation) throws NumberFormatException {
		if (time == null || time.trim().isEmpty()) {
			return null;
		}
		String t = time.trim().toLowerCase();
		// "p" or "pm" means afternoon, "a" or "am" morning; the strip below removes these trailing
		// letters and spaces before the time is read.
		boolean pm = t.endsWith("pm") || t.endsWith("p");
		boolean am = t.endsWith("am") || t.endsWith("a");
		if (!pm && !am) {
			throw new NumberFormatException("getCalendarFromTimeString: no am/pm in [" + time + "]");
		}
		t = t.replaceAll("[apm\\s]+$", "");
		Calendar cal = getCalendarFromDayTimeString(t, truncation);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// A 12-hour clock: hour 0 or above 12 is rejected, even though
		// getCalendarFromDayTimeString accepts it.
		if (hour < 1 || hour > 12) {
			throw new NumberFormatException("getCalendarFromTimeString: [" + hour + "] is not a valid hour in [" + time + "]");
		}
		// 12 am gives 0, 12 pm gives 12, 1 pm gives 13.
		cal.set(Calendar.HOUR_OF_DAY, (hour % 12) + (pm ? 12 : 0));
		return cal;
	}

	/**
	 * Reads a date string whose format is given by the property description: with no format code
	 * left at position, the date and time format of getCalendarFromString.
	 *
	 * @return the calendar, null for a null or empty string
	 * @throws PropertiesException when the string is not a valid date
	 */
	public static Calendar getCalendarFromString(String date, int[] propertyDescription, int position) throws PropertiesException {
		try {
			return getCalendarFromString(date, 0);
		} catch (NumberFormatException e) {
			throw new PropertiesException("CalendarUtilities.getCalendarFromString", propertyDescription);
		}
	}

	// ------------------------------------------------------------------ calendar to string

	private static String twoDigits(int value) {
		return StringUtilities.zeroPrepend(value, 2);
	}

	/**
	 * @return the date as yyyy-MM-dd, null for null (truncation is kept for the callers: a
	 *         calendar has all its fields)
	 */
	public static String getStringFromDateCalendar(Calendar date, int truncation) {
		if (date == null) {
			return null;
		}
		return StringUtilities.zeroPrepend(date.get(Calendar.YEAR), 4) + "-" + twoDigits(date.get(Calendar.MONTH) + 1) + "-"
				+ twoDigits(date.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * @return the date as yyyy-MM-dd HH:mm:ss, null for null
	 */
	public static String getStringFromCalendar(Calendar date, int truncation) {
		return getStringFromCalendar(date, truncation, false, false);
	}

	/**
	 * @param displayCentiSec true to add the hundredths of second (yyyy-MM-dd HH:mm:ss.cc)
	 * @param displayMilliSec true to add the thousandths of second (yyyy-MM-dd HH:mm:ss.SSS); wins
	 *            over displayCentiSec
	 * @return the date and time, null for null
	 */
	public static String getStringFromCalendar(Calendar date, int truncation, boolean displayCentiSec, boolean displayMilliSec) {
		if (date == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(getStringFromDateCalendar(date, truncation));
		sb.append(' ').append(twoDigits(date.get(Calendar.HOUR_OF_DAY))).append(':').append(twoDigits(date.get(Calendar.MINUTE))).append(':')
				.append(twoDigits(date.get(Calendar.SECOND)));
		if (displayMilliSec) {
			sb.append('.').append(StringUtilities.zeroPrepend(date.get(Calendar.MILLISECOND), 3));
		} else if (displayCentiSec) {
			// Milliseconds divided by 10 are truncated, not rounded: 999 gives 99.
			sb.append('.').append(twoDigits(date.get(Calendar.MILLISECOND) / 10));
		}
		return sb.toString();
	}

	/**
	 * Writes a date along the format code at position of the property description: 300 date and
	 * time (yyyy-MM-dd HH:mm:ss, also with no code left), 302 date in the local format and time,
	 * 303 date (yyyy-MM-dd), 307 time (HH:mm:ss).
	 *
	 * @return the string (empty for no date), null for a format code this class does not write
	 *         (the caller handles it)
	 */
	public static String getStringFromCalendar(Calendar date, int[] propertyDescription, int position) throws PropertiesException {
		// With no format code, a null date gives null here, not the "" returned for the known
		// codes.
		if (propertyDescription == null || position >= propertyDescription.length) {
			return getStringFromCalendar(date, 0);
		}
		int code = propertyDescription[position];
		if (code != 300 && code != 302 && code != 303 && code != 307) {
			return null;
		}
		if (date == null) {
			return "";
		}
		switch (code) {
		case 302:
			return new CalendarPropertiesAdapter(date, Language.getLocalDateFormat()).toString();
		case 303:
			return getStringFromDateCalendar(date, 0);
		case 307:
			// Drops the first 11 characters ("yyyy-MM-dd "), leaving HH:mm:ss.
			return getStringFromCalendar(date, 0).substring(11);
		default:
			return getStringFromCalendar(date, 0);
		}
	}

	/**
	 * @return the date and time a little after the next midnight (next day 00:59:59), as
	 *         yyyy-MM-dd HH:mm:ss: an upper bound for the searches that tolerates clocks a little
	 *         ahead
	 */
	public static String getStringForApproxNextMidnight(Calendar now) {
		Calendar cal = (Calendar) now.clone();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		// The milliseconds keep their value from now; they are not written in the string.
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		return getStringFromCalendar(cal, 0);
	}

	// ------------------------------------------------------------------ others

	/**
	 * @return true when the dates, once sorted, are consecutive days (no day missing between the
	 *         first and the last)
	 */
	public static boolean areDatesJoined(List<Calendar> dates) {
		if (dates == null || dates.isEmpty()) {
			return false;
		}
		List<Calendar> sorted = new ArrayList<>(dates);
		Collections.sort(sorted);
		// Calendars are compared by time; a single date is joined.
		for (int i = 1; i < sorted.size(); i++) {
			Calendar expected = (Calendar) sorted.get(i - 1).clone();
			expected.add(Calendar.DAY_OF_MONTH, 1);
			Calendar current = sorted.get(i);
			// Several dates on the same day are allowed and do not break the sequence.
			boolean sameDay = DateUtilities.isSameDay(current, sorted.get(i - 1));
			if (!sameDay && !DateUtilities.isSameDay(current, expected)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param since start of the period, HH:mm or "DDD HH:mm" (day of the week: sun, mon...)
	 * @param until end of the period, same format
	 * @return the first moment after base falling at a random time between since and until
	 */
	public static Calendar getRandomTimeBetweenLimits(Calendar base, String since, String until) {
		Calendar start = nextOccurrence(base, since);
		// The end is searched from the start, so an until earlier in the day than since falls on
		// the following day; equal times give a span of 0 and the start itself.
		Calendar end = nextOccurrence(start, until);
		long span = end.getTimeInMillis() - start.getTimeInMillis();
		Calendar result = (Calendar) start.clone();
		if (span > 0) {
			// nextDouble is in [0, 1), so the result is never the end itself.
			result.setTimeInMillis(start.getTimeInMillis() + (long) (RANDOM.nextDouble() * span));
		}
		return result;
	}

	/**
	 * @return the first moment at or after base matching "HH:mm" or "DDD HH:mm"
	 */
	private static Calendar nextOccurrence(Calendar base, String spec) {
		String s = spec.trim().toLowerCase();
		int dayOfWeek = -1;
		// A day name is looked for only when the text is longer than 3 characters and starts with
		// a letter. An unknown name is still stripped and leaves any day allowed.
		if (s.length() > 3 && Character.isLetter(s.charAt(0))) {
			for (int i = 0; i < WEEK_DAYS.length; i++) {
				if (s.startsWith(WEEK_DAYS[i])) {
					// Calendar.SUNDAY is 1, matching index 0 of WEEK_DAYS plus one.
					dayOfWeek = i + 1;
				}
			}
			s = s.replaceAll("^[a-z]+\\s*", "");
		}
		Calendar time = getCalendarFromDayTimeString(s, 0);
		Calendar result = (Calendar) base.clone();
		result.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
		result.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		result.set(Calendar.SECOND, time.get(Calendar.SECOND));
		// With milliseconds at 0, a base in the same second but with milliseconds is before the
		// result, and the result moves one day on.
		result.set(Calendar.MILLISECOND, 0);
		// At most seven steps: one to pass base, then up to six more to reach the day of the week.
		while (result.before(base) || (dayOfWeek > 0 && result.get(Calendar.DAY_OF_WEEK) != dayOfWeek)) {
			result.add(Calendar.DAY_OF_MONTH, 1);
		}
		return result;
	}
}
