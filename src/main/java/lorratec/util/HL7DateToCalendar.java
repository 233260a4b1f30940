package lorratec.util;

import java.util.Calendar;

import ca.uhn.hl7v2.model.primitive.CommonDT;

/**
 * Turns an HL7 date (DT: YYYY[MM[DD]]) into a calendar at midnight; a missing month or day is
 * taken as January or the first day.
 */
public class HL7DateToCalendar {

	private final Calendar calendar;

	public HL7DateToCalendar(CommonDT date) {
		if (date == null || date.getYear() <= 0) {
			calendar = null;
			return;
		}
		Calendar c = Calendar.getInstance();
		// clear() zeroes every field, milliseconds included, which set() below does not touch;
		// without it the result would carry the current millisecond.
		c.clear();
		int month = (date.getMonth() > 0) ? date.getMonth() : 1;
		int day = (date.getDay() > 0) ? date.getDay() : 1;
		// Calendar months start at 0, so HL7 month 3 (March) is passed as 2.
		c.set(date.getYear(), month - 1, day, 0, 0, 0);
		calendar = c;
	}

	/**
	 * @return the date, null when the HL7 date is empty
	 */
	public Calendar getCalendar() {
		return calendar;
	}
}
