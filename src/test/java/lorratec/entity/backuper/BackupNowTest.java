/*
 * Covers two parts of the backuper. The first test writes a batch file holding a file pattern and
 * a zip name, points the backup properties at temporary folders, and loads the batch into a
 * BackupCommand. It then runs backup on a clone and waits for the zip to reach copyTo before
 * checking the zip in destinationPath. The second test starts two Job threads running ls on an
 * existing folder and on a missing one, and polls until they reach OK and KO.
 */
package lorratec.entity.backuper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;

/**
 * A command list judged by its exit code, and "Backup Now" of a batch file,
 * zipped into the destination and copied.
 */
class BackupNowTest {

	@TempDir
	Path tmp;

	@Test
	void batchIsZippedAndCopied() throws Exception {
		Files.createDirectories(tmp.resolve("batches"));
		Files.writeString(tmp.resolve("batches/source.batch"), "*.txt\nzipName=site.zip\n");
		Files.writeString(tmp.resolve("ignored.bat"), "");
		Files.createDirectories(tmp.resolve("source"));
		Files.writeString(tmp.resolve("source/note.txt"), "hello");
		thisLorratecApplication.setProperty("batchFolder", tmp.resolve("batches").toString());
		thisLorratecApplication.setProperty("sourcePath", tmp.resolve("source").toString());
		thisLorratecApplication.setProperty("destinationPath", tmp.resolve("backups").toString());
		thisLorratecApplication.setProperty("copyTo", tmp.resolve("copies").toString());
		thisLorratecApplication.setProperty("localTempPath", tmp.resolve("temp").toString());

		BackuperExec exec = new BackuperExec(null);
		// BackupCommand is an inner class, so it is created through the exec instance.
		BackuperExec.BackupCommand command = exec.new BackupCommand();
		assertTrue(command.loadBatch("source.batch"));
		exec.backup(command.cloneThis());

		Path copy = tmp.resolve("copies/site.zip");
		// The copy is awaited by polling up to 100 times every 100 ms, about 10 s. The asserts
		// below run either way.
		for (int i = 0; i < 100 && !Files.exists(copy); i++) {
			Thread.sleep(100);
		}
		try (ZipFile zip = new ZipFile(tmp.resolve("backups/site.zip").toFile())) {
			assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("note.txt")));
		}
		assertTrue(Files.exists(copy));
	}

	@Test
	void commandListIsJudgedByItsExitCode() throws Exception {
		Job ok = job("ls " + tmp);
		Job ko = job("ls " + tmp.resolve("missing"));
		// Uses the same bound of about 10 s, ending early once both jobs reach the expected
		// status.
		for (int i = 0; i < 100 && (ok.getStatus() != Job.JobStatus.OK || ko.getStatus() != Job.JobStatus.KO); i++) {
			Thread.sleep(100);
		}
		assertEquals(Job.JobStatus.OK, ok.getStatus());
		assertEquals(Job.JobStatus.KO, ko.getStatus());
	}

	/**
	 * ls exits non-zero on a missing folder; "1;2" and the message are the codes and text this job
	 * is given. The thread is a daemon, so a hanging command cannot keep the VM alive.
	 */
	private static Job job(String command) {
		Vector<String> commands = new Vector<>();
		commands.add(command);
		Vector<String> codes = new Vector<>();
		codes.add("1;2");
		Vector<String> messages = new Vector<>();
		messages.add("No such file");
		Job job = new Job(60, commands, codes, messages, command, command);
		job.setDaemon(true);
		job.start();
		return job;
	}
}
