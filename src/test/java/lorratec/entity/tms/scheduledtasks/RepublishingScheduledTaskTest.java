package lorratec.entity.tms.scheduledtasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;

/**
 * tmp reads republishing.task.xml of localScheduledTasksPath at start and schedules the task when it has an interval.
 */
class RepublishingScheduledTaskTest {

	/**
	 * %s are the hour, then the FTP credentials, as comma-separated values.
	 */
	private static final String TASK = "<daily_action name=\"republish\" hour=\"%s\" repetition=\"daily\"><description>Republishing</description>"
			+ "<republishing><ftp_credentials>%s</ftp_credentials></republishing></daily_action>";

	@Test
	void badValuesLeaveTheTaskUnscheduledUntilTheFileIsRight(@TempDir Path dir) throws Exception {
		thisLorratecApplication.setProperty("localScheduledTasksPath", dir.toString());
		Path file = dir.resolve("republishing.task.xml");
		// Two credential values are not enough: the task stays unscheduled, with interval 0.
		Files.writeString(file, String.format(TASK, "01:00", "ftp.hospital.fr,republish"));

		RepublishingScheduledTask task = RepublishingScheduledTask.getInstance();
		assertEquals(0, task.getExecutionInterval());

		// Three credential values, but an hour that does not parse: still 0.
		Files.writeString(file, String.format(TASK, "01:xx", "ftp.hospital.fr,republish,secret"));
		task.loadConfiguration();
		assertEquals(0, task.getExecutionInterval());

		Files.writeString(file, String.format(TASK, "01:00", "ftp.hospital.fr,republish,secret"));
		// Once the file is right, loadConfiguration schedules the task without a restart.
		task.loadConfiguration();
		assertEquals(3600, task.getExecutionInterval());
	}
}
