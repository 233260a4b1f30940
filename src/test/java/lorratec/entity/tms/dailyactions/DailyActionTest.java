/*
 * Builds a monthly action for today's weekday and week of the month at 0:00, so this month's slot
 * has already passed. It runs the action once, with a perform that always succeeds, and checks
 * that the next start falls in the following month. The default locale is set to US and restored
 * afterwards, because WEEK_OF_MONTH depends on the locale's first day of the week.
 */
package lorratec.entity.tms.dailyactions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.util.XmlUtilities;

class DailyActionTest {

	/**
	 * Indexed with DAY_OF_WEEK - 1, because Calendar numbers Sunday as 1.
	 */
	private static final String[] DAYS = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };

	@Test
	void monthlyActionInAGivenWeekRunsAgainTheNextMonth(@TempDir Path dir) throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			// this month's slot, already past: today (or a week earlier) at 00:00
			Calendar slot = Calendar.getInstance();
			// Only some months reach a sixth week; going back seven days keeps the same weekday
			// and lowers the week to five.
			if (slot.get(Calendar.WEEK_OF_MONTH) > 5) {
				slot.add(Calendar.DATE, -7);
			}
			File file = Files.writeString(dir.resolve("monthly.action.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<!DOCTYPE dailyaction [\n"
					+ "<!ELEMENT dailyaction (description?, noop)>\n"
					+ "<!ATTLIST dailyaction name CDATA #REQUIRED repetition CDATA #REQUIRED day CDATA #IMPLIED hour CDATA #REQUIRED week_of_month CDATA #IMPLIED>\n"
					+ "<!ELEMENT description (#PCDATA)>\n"
					+ "<!ELEMENT noop EMPTY>\n"
					+ "]>\n"
					+ "<dailyaction name=\"Monthly\" repetition=\"monthly\" day=\"" + DAYS[slot.get(Calendar.DAY_OF_WEEK) - 1]
					+ "\" week_of_month=\"" + slot.get(Calendar.WEEK_OF_MONTH) + "\" hour=\"0:00\"><noop/></dailyaction>\n").toFile();
			DailyAction action = new DailyAction(new XmlUtilities(file)) {
				@Override
				protected boolean perform() {
					return true;
				}
			};

			action.performAction();

			Calendar next = action.getNextExecutionStartTime();
			// The month difference is counted across years: for a slot in December 2025 and a next
			// start in January 2026, (2026 - 2025) * 12 + 0 - 11 = 1.
			int months = (next.get(Calendar.YEAR) - slot.get(Calendar.YEAR)) * 12 + next.get(Calendar.MONTH) - slot.get(Calendar.MONTH);
			assertEquals(1, months);
		} finally {
			Locale.setDefault(locale);
		}
	}
}
