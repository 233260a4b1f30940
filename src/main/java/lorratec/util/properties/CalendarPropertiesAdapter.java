package lorratec.util.properties;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import lorratec.util.CalendarUtilities;
import lorratec.util.CorrespondanciesCommon;

/**
 * Gives the properties of a date: at the end of a property path the adapter itself (written as the
 * date, and time when it has one), "date" (or "datelocal") for the date alone, "time" for the time
 * alone and "datetime" (or "datetimelocal") for both.
 */
public class CalendarPropertiesAdapter implements IProperties, Comparable<CalendarPropertiesAdapter> {

	private final Calendar calendar;

	/** Format of the dates written; null for yyyy-MM-dd */
	private final DateFormat dateFormat;

	/**
	 * @param calendar the date, may be null
	 */
	public CalendarPropertiesAdapter(Calendar calendar) {
		this(calendar, null);
	}

	/**
	 * @param calendar the date, may be null
	 * @param dateFormat the format of the dates written, null for yyyy-MM-dd
	 */
	public CalendarPropertiesAdapter(Calendar calendar, DateFormat dateFormat) {
		this.calendar = calendar;
		this.dateFormat = dateFormat;
	}

	/**
	 * @return the date
	 */
	public Calendar getCalendar() {
		return calendar;
	}

	@Override
	public String getCategory() {
		return "date";
	}

	@Override
	public Object getPropertyValue(int[] propertyDescription, int position) throws PropertiesException {
		// Only position == length means the path ends here; a position beyond it is refused.
		if (position > propertyDescription.length) {
			throw new PropertiesException(this, propertyDescription);
		}
		if (position == propertyDescription.length) {
			return this;
		}
		switch (getSubPropertyName(propertyDescription, position)) {
		case "date":
		case "datelocal":
			// A null date gives the text "" and a value that sorts before every dated one.
			return new CalendarPropertiesValue(calendar, formatDate(calendar));
		case "time":
			return new CalendarPropertiesValue(calendar, formatTime(calendar));
		case "datetime":
		case "datetimelocal":
			// Same text as the adapter itself at the end of a path, but as a value sorted by the
			// date.
			return new CalendarPropertiesValue(calendar, toString());
		default:
			throw new PropertiesException(this, propertyDescription, position);
		}
	}

	/**
	 * @return the type of the values of the property path, starting at position in a date
	 */
	public static Class getPropertyType(int[] propertyDescription, int position) throws PropertiesException {
		if (position > propertyDescription.length) {
			throw new PropertiesException("CalendarPropertiesAdapter.getPropertyType", propertyDescription);
		}
		if (position == propertyDescription.length) {
			// These names must stay the same as those handled by getPropertyValue.
			return CalendarPropertiesAdapter.class;
		}
		switch (getSubPropertyName(propertyDescription, position)) {
		case "date":
		case "datelocal":
		case "time":
		case "datetime":
		case "datetimelocal":
			return CalendarPropertiesValue.class;
		default:
			throw new PropertiesException("CalendarPropertiesAdapter.getPropertyType", propertyDescription, position);
		}
	}

	private static String getSubPropertyName(int[] propertyDescription, int position) {
		// An unknown code gives "", which falls to the default case and throws.
		String name = CorrespondanciesCommon.getTypeName(propertyDescription[position]);
		return name == null ? "" : name.toLowerCase();
	}

	/**
	 * @return the date as yyyy-MM-dd, null for null
	 */
	public static String getStringFromDateCalendar(Calendar date, int truncation) {
		return CalendarUtilities.getStringFromDateCalendar(date, truncation);
	}

	private String formatDate(Calendar date) {
		if (date == null) {
			return "";
		}
		if (dateFormat == null) {
			return CalendarUtilities.getStringFromDateCalendar(date, 0);
		}
		// A DateFormat is not thread safe and one instance may be passed to several adapters, so
		// every use locks it.
		synchronized (dateFormat) {
			return dateFormat.format(date.getTime());
		}
	}

	private static String formatTime(Calendar date) {
		if (date == null) {
			return "";
		}
		// A new SimpleDateFormat on each call, since one must not be shared between threads. The
		// time is written in the default time zone, not the calendar's own.
		return new SimpleDateFormat("HH:mm").format(date.getTime());
	}

	/**
	 * @return the date and time (yyyy-MM-dd HH:mm:ss, or the date in the adapter's format followed by
	 *         HH:mm), empty for no date
	 */
	@Override
	public String toString() {
		if (calendar == null) {
			return "";
		}
		if (dateFormat == null) {
			return CalendarUtilities.getStringFromCalendar(calendar, 0);
		}
		return formatDate(calendar) + " " + formatTime(calendar);
	}

	/**
	 * Orders by date, the adapters without a date first.
	 */
	@Override
	public int compareTo(CalendarPropertiesAdapter other) {
		if (calendar == null || other.calendar == null) {
			// With a null on either side the result is 0 when both are null, -1 when only this one
			// is, and 1 when only the other is.
			return (calendar == null ? 0 : 1) - (other.calendar == null ? 0 : 1);
		}
		return Long.compare(calendar.getTimeInMillis(), other.calendar.getTimeInMillis());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CalendarPropertiesAdapter)) {
			return false;
		}
		Calendar other = ((CalendarPropertiesAdapter) obj).calendar;
		// Equal when both dates are null or both give the same instant; the time zone and the
		// format do not count, which matches hashCode.
		return calendar == null ? other == null : other != null && calendar.getTimeInMillis() == other.getTimeInMillis();
	}

	@Override
	public int hashCode() {
		return calendar == null ? 0 : Long.hashCode(calendar.getTimeInMillis());
	}

	/**
	 * A part of a date (its date or its time) as written, which sorts by the date itself rather
	 * than by the text.
	 */
	public static class CalendarPropertiesValue implements Comparable<CalendarPropertiesValue> {

		private final Calendar calendar;
		private final String text;

		public CalendarPropertiesValue(Calendar calendar, String text) {
			this.calendar = calendar;
			this.text = text;
		}

		/**
		 * @return the date the value was written from
		 */
		public Calendar getCalendar() {
			return calendar;
		}

		/**
		 * Values without a date come first.
		 */
		@Override
		public int compareTo(CalendarPropertiesValue other) {
			if (calendar == null || other.calendar == null) {
				// Same ordering as the adapter: 0 for two nulls, -1 when only this one is null, 1
				// when only the other is.
				return (calendar == null ? 0 : 1) - (other.calendar == null ? 0 : 1);
			}
			return Long.compare(calendar.getTimeInMillis(), other.calendar.getTimeInMillis());
		}

		@Override
		public String toString() {
			return text;
		}
	}
}
