package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import lorratec.util.CorrespondanciesCommon;
import lorratec.util.Language;
import lorratec.util.properties.CalendarPropertiesAdapter;

/**
 * Date cells of the browser's tables: the last exam date with or without a sub-code and the birth
 * date of a patient row, in the local date format.
 */
class BrowserDateCellTest {

	/**
	 * Seconds are set so the cells can show that they are left out: 14:05:09 is written 14:05.
	 */
	private static final Calendar DATE = new GregorianCalendar(2024, Calendar.MARCH, 7, 14, 5, 9);

	@Test
	void dateCellsAreWrittenInTheLocalFormat() throws Exception {
		// The expected text uses the same local format, so the result holds in any locale.
		String localDate = Language.getLocalDateFormat().format(DATE.getTime());
		int[] lastExam = CorrespondanciesCommon.getCompleteIDFromProperty("study.patientLastExamDate", 1);
		int[] lastExamDateTime = CorrespondanciesCommon.getCompleteIDFromProperty("study.patientLastExamDate.dateTime", 1);
		// The last position of each id is the one passed to the adapter.
		int position = lastExam.length - 1;

		assertEquals(localDate + " 14:05", BrowserTableCompoundObject.getCalendarPropertiesAdapter(lastExam, position, DATE).toString());
		assertEquals(localDate + " 14:05",
				BrowserTableCompoundObject.getCalendarPropertiesAdapter(lastExamDateTime, position, DATE).toString());
		// the birth date of a patient row (BrowserPatient)
		assertEquals(localDate, new CalendarPropertiesAdapter(DATE, Language.getLocalDateFormat()).getPropertyValue(new int[] { 318 }, 0).toString());
	}
}
