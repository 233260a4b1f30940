/*
 * Checks util_2.getStringFromCalendar against each date format code and a patient's formatted
 * birth date. The second element of each int array is the format code, and an unknown code must
 * throw PropertiesException.
 */
package lorratec.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import lorratec.util.properties.PropertiesException;

/**
 * Dates of the browser's columns: the format code after a date property (300 date and time, 303
 * date, 307 time, 308 day of week and time) chooses the text.
 */
class DateFormatCodeTest {

	/**
	 * 7 March 2024 at 14:05:09, with each field below 10 so that zero padding shows in the
	 * expected texts.
	 */
	private static final Calendar DATE = new GregorianCalendar(2024, Calendar.MARCH, 7, 14, 5, 9);

	@Test
	void formatCodesChooseTheText() throws Exception {
		assertEquals("2024-03-07 14:05:09", util_2.getStringFromCalendar(DATE, new int[] { 105, 300 }, 1));
		assertEquals("2024-03-07", util_2.getStringFromCalendar(DATE, new int[] { 105, 303 }, 1));
		assertEquals("14:05:09", util_2.getStringFromCalendar(DATE, new int[] { 105, 307 }, 1));
		// Code 308 is compared with the direct day-and-time formatter rather than with a fixed
		// text.
		assertEquals(util_2.getStringDDDHHMMFromCalendar(DATE, 0), util_2.getStringFromCalendar(DATE, new int[] { 105, 308 }, 1));
		// Property 200 of a patient with code 303 gives its label followed by the date part only.
		assertEquals("Birth date:1980-01-02", new Patient("Doe^John", new GregorianCalendar(1980, Calendar.JANUARY, 2))
				.getFormattedPropertyValue(new int[] { 200, 303 }, 0));
	}

	@Test
	void unknownFormatCodeIsAnError() {
		// 999 is not one of the four codes, so formatting throws rather than falling back to a
		// default.
		assertThrows(PropertiesException.class, () -> util_2.getStringFromCalendar(DATE, new int[] { 105, 999 }, 1));
	}
}
