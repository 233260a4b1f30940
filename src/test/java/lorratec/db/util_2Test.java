package lorratec.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * A DICOM date range "202302" reaches up to the last day of February.
 */
class util_2Test {

	@Test
	void yearAndMonthHighTruncationEndsOnTheLastDayOfTheMonth() {
		// Argument 1 asks for the upper end of the range. 2023 is not a leap year, hence the 28th.
		Calendar end = util_2.getCalendarFromDicomString("202302", 1);

		assertEquals(2023, end.get(Calendar.YEAR));
		assertEquals(Calendar.FEBRUARY, end.get(Calendar.MONTH));
		assertEquals(28, end.get(Calendar.DAY_OF_MONTH));
	}
}
