/*
 * Checks tmp's republishing task. Changing republishing.task.xml and calling loadConfiguration
 * sets the execution interval, which stays 0 while the hour or the FTP credentials are bad. A
 * request read from FTP is handled through the private treatFileContent on an FtpDestination whose
 * delete and rename only record the call, with no database.
 */
package lorratec.entity.tms.scheduledtasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.LorratecDatabaseInterface;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.FtpDestination;

/**
 * tmp reads republishing.task.xml of localScheduledTasksPath at start and schedules the task when it has an interval.
 * A request file of the FTP server is removed once all its republish actions are queued; when only some are, it is
 * kept as ".err".
 */
class RepublishingScheduledTaskTest {

	/**
	 * Filled with the hour, then the FTP credentials, as host,user,password.
	 */
	private static final String TASK = "<daily_action name=\"republish\" hour=\"%s\" repetition=\"daily\"><description>Republishing</description>"
			+ "<republishing><ftp_credentials>%s</ftp_credentials></republishing></daily_action>";

	@Test
	void badValuesLeaveTheTaskUnscheduledUntilTheFileIsRight(@TempDir Path dir) throws Exception {
		// Set before getInstance, since the assertion just after it relies on the configuration
		// having been read from this folder.
		thisLorratecApplication.setProperty("localScheduledTasksPath", dir.toString());
		Path file = dir.resolve("republishing.task.xml");
		// Credentials without a password leave the task unscheduled.
		Files.writeString(file, String.format(TASK, "01:00", "ftp.hospital.fr,republish"));

		RepublishingScheduledTask task = RepublishingScheduledTask.getInstance();
		assertEquals(0, task.getExecutionInterval());

		// Full credentials but a bad hour: still unscheduled.
		Files.writeString(file, String.format(TASK, "01:xx", "ftp.hospital.fr,republish,secret"));
		task.loadConfiguration();
		assertEquals(0, task.getExecutionInterval());

		Files.writeString(file, String.format(TASK, "01:00", "ftp.hospital.fr,republish,secret"));
		task.loadConfiguration();
		// Only with a valid hour and full credentials does the interval become nonzero.
		assertEquals(3600, task.getExecutionInterval());
	}

	@Test
	void requestWithAFailedActionIsKeptAsErr() throws Exception {
		// the first action has no series (queued as done), the second one fails: no database answers
		String action = "<RespublishAction layout=\"Std\" publicationQueue=\"1\" format=\"Std\"><Study uid=\"1.2.3\">"
				+ "<Patient><PatientName>DUPONT^HELENE</PatientName></Patient><Series>%s</Series></Study></RespublishAction>";
		// Two actions: the first with an empty Series, the second with one series. The second
		// needs the database, which is null here.
		String request = "<TmRequest><Header><Id>1</Id><Datim>20261217100000</Datim><Source>ris</Source><Destinations/></Header><Actions>"
				+ String.format(action, "") + String.format(action, "<Serie uid=\"1.2.3.1\"/>") + "</Actions></TmRequest>";
		List<String> done = new ArrayList<>();
		// Overrides record the file operations instead of reaching a server.
		FtpDestination ftp = new FtpDestination("ftp.hospital.fr", "republish", "secret") {
			@Override
			public void deleteFile(String fileName) {
				done.add("delete " + fileName);
			}

			@Override
			public void renameFile(String fileName, String newFileName) {
				done.add("rename " + fileName + " " + newFileName);
			}
		};

		// The method is private, so it is reached through reflection; the null argument is the
		// database.
		Method treat = RepublishingScheduledTask.class.getDeclaredMethod("treatFileContent", FtpDestination.class, LorratecDatabaseInterface.class, Map.Entry.class);
		treat.setAccessible(true);
		treat.invoke(RepublishingScheduledTask.getInstance(), ftp, null,
				Map.<String, InputStream>entry("request1.xml", new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))));

		// A request with a failed action must be renamed to .err and never deleted.
		assertEquals(List.of("rename request1.xml request1.xml.err"), done);
	}
}
