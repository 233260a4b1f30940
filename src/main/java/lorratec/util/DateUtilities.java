package lorratec.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Conversions between calendars and the date strings of the application: the standard format
 * (yyyy-MM-dd HH:mm:ss), the DICOM format (yyyyMMdd, HHmmss) and a few others.
 */
public class DateUtilities {

	/** Standard date format of the application */
	public static final String STANDARD_DATE_PATTERN = "yyyy-MM-dd";
	/** Standard date and time format of the application */
	public static final String STANDARD_DATE_AND_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final String DICOM_DATE_PATTERN = "yyyyMMdd";
	public static final String DICOM_TIME_PATTERN = "HHmmss";

	/** The date (and time) formats read by dateStringToCalendar, the longest first */
	private static final String[] READ_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd", "yyyyMMddHHmmss", "yyyyMMddHHmm", "yyyyMMdd", "yyyy.MM.dd", "yyyy/MM/dd" };

	/**
	 * Thrown when a string is not a valid date or time.
	 */
	public static class InvalidDateOrTimeException extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		public InvalidDateOrTimeException(String message) {
			super(message);
		}
	}

	private DateUtilities() {
	}

	private static String format(Calendar calendar, String pattern) {
		if (calendar == null) {
			return "";
		}
		// A new SimpleDateFormat per call, as one instance is not safe to share between threads.
		// It uses the calendar's own time zone, so the fields printed are those of the calendar.
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(calendar.getTimeZone());
		return sdf.format(calendar.getTime());
	}

	private static Calendar parse(String value, String pattern) {
		// The length must equal the pattern without its quotes, because non-lenient parsing still
		// accepts short fields and ignores trailing text. "2020-1-2" and "20200102x" are therefore
		// rejected, and "yyyy-MM-dd'T'HH:mm:ss" needs exactly 19 characters.
		if (value == null || value.length() != pattern.replace("'", "").length()) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// Non-lenient, so a date like 2020-02-30 is rejected instead of rolling into March.
		sdf.setLenient(false);
		try {
			Date date = sdf.parse(value);
			// Parsed and returned in the default time zone.
			Calendar result = Calendar.getInstance();
			result.setTime(date);
			return result;
		} catch (ParseException e) {
			return null;
		}
	}

	// ------------------------------------------------------------------ calendar to string

	/**
	 * @return the calendar as yyyy-MM-dd HH:mm:ss, "" for null
	 */
	public static String calendarToStandardDateAndTimeFormat(Calendar calendar) {
		return format(calendar, STANDARD_DATE_AND_TIME_PATTERN);
	}

	/**
	 * @return the calendar as yyyy-MM-dd, "" for null
	 */
	public static String calendarToStandardDateFormat(Calendar calendar) {
		return format(calendar, STANDARD_DATE_PATTERN);
	}

	/**
	 * @return the calendar as a DICOM date yyyyMMdd, null for null
	 */
	public static String calendarToDicomDateFormat(Calendar calendar) {
		return calendar == null ? null : format(calendar, DICOM_DATE_PATTERN);
	}

	/**
	 * @return the calendar as a DICOM time HHmmss, "" for null
	 */
	public static String calendarToDicomTimeFormat(Calendar calendar) {
		return format(calendar, DICOM_TIME_PATTERN);
	}

	/**
	 * @return the date, as yyyy-MM-dd, "" for null
	 */
	public static String formatDate(Calendar calendar) {
		return format(calendar, STANDARD_DATE_PATTERN);
	}

	/**
	 * @return the date and the hours separated by a space: yyyy-MM-dd HH:mm, or yyyy-MM-dd
	 *         HH:mm:ss with the seconds; "" for null
	 */
	public static String formatDateAndHours(Calendar calendar, boolean withSeconds) {
		return format(calendar, withSeconds ? STANDARD_DATE_AND_TIME_PATTERN : "yyyy-MM-dd HH:mm");
	}

	/**
	 * @return the date and time as yyyyMMdd_HHmmss, fit for a file name
	 */
	public static String dateTimeToFileNameDateTimeFormat(Date date) {
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(date);
	}

	/**
	 * @return a date (DICOM yyyyMMdd or any format read by dateStringToCalendar) as yyyy-MM-dd,
	 *         the value itself when it is no date
	 */
	public static String stringToStandardDateFormat(String date) {
		try {
			// Null makes dateStringToCalendar throw, so null is returned as it came.
			return calendarToStandardDateFormat(dateStringToCalendar(date));
		} catch (InvalidDateOrTimeException e) {
			return date;
		}
	}

	/**
	 * Completes a DICOM time (HH, HHmm or HHmmss, fractions allowed) to HHmmss: "08" gives
	 * "080000", "0830" gives "083000".
	 */
	public static String formattedHour(String time) {
		// Nothing here checks digits or ranges; callers validate first. "10:30" gives "103000",
		// "08.5" gives "080000", null or blank gives "000000", and longer input is cut to 6
		// characters.
		String t = (time == null) ? "" : time.trim();
		int dot = t.indexOf('.');
		if (dot >= 0) {
			t = t.substring(0, dot);
		}
		t = t.replace(":", "");
		StringBuilder sb = new StringBuilder(t);
		while (sb.length() < 6) {
			sb.append('0');
		}
		return sb.substring(0, 6);
	}

	/**
	 * @return the duration as text, for example "2 h 5 min 3 sec" ("0 sec" for less than a second)
	 */
	public static String durationToString(long millis) {
		// 7503000 ms gives 7503 s, shown as "2 h 5 min 3 sec"; 3600000 ms gives "1 h", as zero
		// parts are left out.
		long seconds = Math.abs(millis) / 1000;
		long days = seconds / 86400;
		long hours = (seconds % 86400) / 3600;
		long minutes = (seconds % 3600) / 60;
		long secs = seconds % 60;
		StringBuilder sb = new StringBuilder(millis < 0 ? "-" : "");
		if (days > 0) {
			sb.append(days).append(days > 1 ? " days " : " day ");
		}
		if (hours > 0) {
			sb.append(hours).append(" h ");
		}
		if (minutes > 0) {
			sb.append(minutes).append(" min ");
		}
		// A length of 1 or less means only the sign or nothing was written, so 0 gives "0 sec" and
		// -500 ms gives "-0 sec".
		if (secs > 0 || sb.length() <= 1) {
			sb.append(secs).append(" sec");
		}
		return sb.toString().trim();
	}

	/**
	 * @return the short date pattern of the system locale with its fields separated by "-" (for
	 *         example "dd-MM-yyyy" or "M-d-yy")
	 */
	public static String getDatePatternUsedByOS() {
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		// Falls back to dd-MM-yyyy when the locale format is not a SimpleDateFormat.
		String pattern = (df instanceof SimpleDateFormat) ? ((SimpleDateFormat) df).toPattern() : "dd-MM-yyyy";
		// Each run of characters other than y, M and d becomes one '-', and a leading or trailing
		// '-' is removed. "d/M/yy" gives "d-M-yy"; "dd.MM.yy." gives "dd-MM-yy".
		return pattern.replaceAll("[^yMd]+", "-").replaceAll("^-|-$", "");
	}

	// ------------------------------------------------------------------ string to calendar

	/**
	 * Reads a date, with or without a time, in one of the formats of the application: yyyy-MM-dd
	 * [HH:mm[:ss[.fraction]]], yyyyMMdd[HHmm[ss]], yyyy.MM.dd, yyyy/MM/dd.
	 *
	 * @throws InvalidDateOrTimeException when the string is in none of these formats
	 */
	public static Calendar dateStringToCalendar(String date) {
		if (date != null) {
			String value = date.trim();
			// fractions of seconds of any length ("2020-01-02 10:11:12.0" as a database gives)
			java.util.regex.Matcher fraction = java.util.regex.Pattern.compile("(.*\\d{2}:\\d{2}:\\d{2})\\.(\\d{1,9})").matcher(value);
			if (fraction.matches()) {
				// Throws when the part before the fraction is itself no date.
				Calendar result = dateStringToCalendar(fraction.group(1));
				// The fraction is padded and cut to milliseconds: ".5" gives 500, ".05" gives 50,
				// ".123456" gives 123.
				result.set(Calendar.MILLISECOND, Integer.parseInt((fraction.group(2) + "00").substring(0, 3)));
				return result;
			}
			// The first pattern that parses wins. The exact length check keeps "202001021011" from
			// being read by yyyyMMdd.
			for (String pattern : READ_PATTERNS) {
				Calendar result = parse(value, pattern);
				if (result != null) {
					return result;
				}
			}
		}
		// Null lands here too and throws.
		throw new InvalidDateOrTimeException("Invalid date [" + date + "]");
	}

	/**
	 * Reads a DICOM date (yyyyMMdd) and a DICOM time (HHmmss, HHmm or HH, fractions of seconds
	 * allowed, HH:mm:ss too).
	 *
	 * @throws InvalidDateOrTimeException when either is invalid
	 */
	public static Calendar dateAndTimeStringsToCalendar(String date, String time) {
		Calendar day = dateStringToCalendar(date);
		// Validated before formattedHour, which checks nothing.
		if (time == null || !isValidTime(time)) {
			throw new InvalidDateOrTimeException("Invalid time [" + time + "]");
		}
		String t = formattedHour(time);
		day.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t.substring(0, 2)));
		day.set(Calendar.MINUTE, Integer.parseInt(t.substring(2, 4)));
		day.set(Calendar.SECOND, Integer.parseInt(t.substring(4, 6)));
		// Fractions are dropped here, unlike in dateStringToCalendar.
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	/**
	 * Reads a date and time coming from outside (DICOM/HL7 yyyyMMdd[HHmm[ss]] or the formats read
	 * by dateStringToCalendar).
	 *
	 * @return the calendar, null when the string is empty or no date
	 */
	public static Calendar convertExternalStringDateTime(String dateTime) {
		if (dateTime == null || dateTime.trim().isEmpty()) {
			return null;
		}
		String value = dateTime.trim();
		// drop the fractions of seconds and the time zone of a DICOM/HL7 date time
		if (value.matches("\\d{8,14}(\\.\\d+)?([+-]\\d{4})?")) {
			value = value.replaceAll("(\\.\\d+)?([+-]\\d{4})?$", "");
			// Pads a time of length 2 or 4. "2020010210" becomes "20200102100000", which lets
			// hours alone be read, a form READ_PATTERNS lacks.
			if (value.length() > 8 && value.length() < 14) {
				value = value.substring(0, 8) + formattedHour(value.substring(8));
			}
		}
		try {
			return dateStringToCalendar(value);
		} catch (InvalidDateOrTimeException e) {
			// Returns null where dateStringToCalendar would throw.
			return null;
		}
	}

	/**
	 * @return the number of milliseconds of a duration such as "500 ms", "10 sec", "5 min", "2 h",
	 *         "1 day" or "1 week"
	 * @throws NumberFormatException when the text is no duration
	 */
	public static long parseDurationProperty(String duration) {
		return LorratecProperties.parseDuration(duration);
	}

	// ------------------------------------------------------------------ tests

	/**
	 * @return true for a valid DICOM date yyyyMMdd (or another format read by
	 *         dateStringToCalendar)
	 */
	public static boolean isValidDate(String date) {
		try {
			dateStringToCalendar(date);
			return true;
		} catch (InvalidDateOrTimeException e) {
			return false;
		}
	}

	/**
	 * @param month 1 to 12
	 * @return true when the day exists
	 */
	public static boolean isValidDate(int year, int month, int day) {
		// Checked before building the calendar, which would otherwise roll month 13 into the next
		// year.
		if (month < 1 || month > 12 || day < 1) {
			return false;
		}
		Calendar c = new GregorianCalendar(year, month - 1, 1);
		// The actual maximum follows leap years: February 2024 allows 29, February 2023 allows 28.
		return day <= c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * @return true for a valid time: HH:mm, HH:mm:ss, or DICOM HH, HHmm, HHmmss[.ffffff]
	 */
	public static boolean isValidTime(String time) {
		if (time == null) {
			return false;
		}
		String t = time.trim();
		// Each colon is optional, so "10:30", "1030" and "1030:45" all pass. A fraction of up to 6
		// digits is allowed only after the seconds.
		if (!t.matches("\\d{2}(:?\\d{2}(:?\\d{2}(\\.\\d{1,6})?)?)?")) {
			return false;
		}
		String f = formattedHour(t);
		int h = Integer.parseInt(f.substring(0, 2));
		int m = Integer.parseInt(f.substring(2, 4));
		int s = Integer.parseInt(f.substring(4, 6));
		// "24" or a seconds value of "60" is rejected here.
		return h < 24 && m < 60 && s < 60;
	}

	/**
	 * @return true when both are the same day (false when one is null)
	 */
	public static boolean isSameDay(Calendar c1, Calendar c2) {
		if (c1 == null || c2 == null) {
			return false;
		}
		// Compares the fields in each calendar's own time zone.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * @return true when the date is later than today's midnight (start of today) minus
	 *         toleranceSeconds
	 */
	public static boolean isAfterTodayMidnight(Calendar date, int toleranceSeconds) {
		if (date == null) {
			return false;
		}
		// Midnight of today in the default time zone.
		Calendar midnight = Calendar.getInstance();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		// Multiplied as a long so large tolerances do not overflow int. A tolerance of 3600 moves
		// the limit to 23:00 the day before, and the date must be strictly later.
		return date.getTimeInMillis() > midnight.getTimeInMillis() - toleranceSeconds * 1000L;
	}
}
