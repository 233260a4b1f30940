package lorratec.entity.tms.dailyactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

/**
 * The shipped backup action file is read (against its DTD) as a backup_db action scheduled daily at 01:20.
 */
class BackupDBDailyActionFileTest {

	@Test
	void shippedBackupActionIsADailyDbBackup() throws Exception {
		// The path is relative to the working directory, so the test runs from the project root.
		DailyAction action = DailyAction.loadDailyAction(new File("entity/tms/dailyactions/backupdbaction.xml"), true);

		assertTrue(action instanceof BackupDBDailyAction);
		assertEquals("backup_db", action.getType());
		Calendar next = action.getNextExecutionStartTime();
		assertEquals(1, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(20, next.get(Calendar.MINUTE));
		// The next run is the next 01:20 from now, today or tomorrow, never a past one.
		assertTrue(next.after(Calendar.getInstance()));
	}
}
