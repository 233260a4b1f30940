/*
 * Replaces storescu in localToolPath with a shell script that writes each argument it receives on
 * its own line. The test sends a folder holding one .dcm file through DCMTKDirSender and checks
 * that the last three arguments are the host, the port and the file's full path.
 */
package lorratec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomSendInfo;

/**
 * The files of the folder reach storescu (of localToolPath) each as a bare argument after the
 * address, not as one quoted "folder/*.*" that no shell expands.
 */
class DCMTKDirSenderTest {

	@Test
	void eachFileOfTheFolderIsOneArgument(@TempDir Path tmp) throws Exception {
		// The script needs a POSIX shell, so the test is skipped on Windows or where /bin/sh
		// cannot run.
		assumeTrue(File.separatorChar == '/' && new File("/bin/sh").canExecute());
		Path tools = Files.createDirectories(tmp.resolve("tools"));
		Path args = tmp.resolve("args.txt");
		// printf '%s\n' "$@" writes each argument exactly as received, so an unexpanded wildcard
		// would show up literally.
		Path storescu = Files.writeString(tools.resolve("storescu"), "#!/bin/sh\nprintf '%s\\n' \"$@\" > " + args + "\n");
		storescu.toFile().setExecutable(true);
		Path dir = Files.createDirectories(tmp.resolve("send"));
		Files.writeString(dir.resolve("a.dcm"), "a");
		thisLorratecApplication.setProperty("localToolPath", tools.toString());
		DicomSendInfo dsi = new DicomSendInfo("127.0.0.1", "11113", "TMR", "STORE", "STORE", "STORE");

		DCMTKDirSender.sendDirDCMTK(dir.toFile(), dsi, new DCMTKDirSender.IncrementalProgressMonitor(null, "", "", 0, 1), "");

		List<String> lines = Files.readAllLines(args);
		// Only the tail is compared; the options before the address are not checked.
		assertEquals(List.of("127.0.0.1", "11113", dir.resolve("a.dcm").toString()), lines.subList(lines.size() - 3, lines.size()));
	}
}
