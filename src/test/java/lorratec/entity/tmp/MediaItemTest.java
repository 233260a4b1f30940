/*
 * Checks the queuing deadline that a daily publishing policy gives a MediaItem: the next 8:00
 * after its arrival time.
 */
package lorratec.entity.tmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaItemTest {

	@Test
	void dailyPolicyDeadlineIsTheNextOccurrenceAfterTheArrival(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("daily.filter");
		// The filter file uses "key = value" lines, and TMPFilter reads the policy from them.
		Files.writeString(file, "name = Daily\npublishing policy = daily 8:00am\n");
		MediaItem item = new MediaItem();
		item.setFilter(new TMPFilter(file.toString(), new Vector<>()));

		// arrival after 08:00 on the last day of a month: the deadline is 08:00 on the first of the next
		item.setArrivalTime(new GregorianCalendar(2020, Calendar.JANUARY, 31, 9, 30));

		Calendar deadline = item.getQueuingDeadline();
		// Only the instants are compared, through getTime, so other calendar fields cannot affect
		// the result.
		assertEquals(new GregorianCalendar(2020, Calendar.FEBRUARY, 1, 8, 0).getTime(), deadline.getTime());
	}
}
