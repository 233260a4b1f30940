/*
 * Stands in a shell script for findscu that writes each argument it receives on its own line. A
 * study-level query then runs through QrDcmtkProvider, and one of those lines must be the key as
 * tag=value with its double quotes kept. Runs only where an executable /bin/sh exists.
 */
package lorratec.dicom.qr;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;

/**
 * A query key reaches findscu (of localToolPath) as one argument holding the value as it is, double quotes
 * of the value included.
 */
class QrDcmtkProviderTest {

	@Test
	void keyValueReachesFindscuAsItIs(@TempDir Path tmp) throws Exception {
		assumeTrue(File.separatorChar == '/' && new File("/bin/sh").canExecute());
		Path args = tmp.resolve("args.txt");
		// printf with '%s\n' writes each argument on its own line, so an argument split, joined or
		// re-quoted shows up as a different line.
		Path findscu = Files.writeString(tmp.resolve("findscu.exe"), "#!/bin/sh\nprintf '%s\\n' \"$@\" > " + args + "\n");
		findscu.toFile().setExecutable(true);
		// The tool and temp paths both point at the temporary folder, where the script sits under
		// the name findscu.exe.
		thisLorratecApplication.setProperty("localToolPath", tmp.toString());
		thisLorratecApplication.setProperty("localTempPath", tmp.toString());

		new QrDcmtkProvider("TMS").executeQueryAndWaitCommand("PACS", "127.0.0.1", "11114", QueryRetrieveLevel.STUDY,
				List.of(new QueryRetrieveKey(0x00100010, "DOE^JOHN \"JACK\"")), null);

		List<String> lines = Files.readAllLines(args);
		// Tag 0x00100010 appears as group,element in hex, 0010,0010, followed by the value
		// unchanged.
		assertTrue(lines.contains("0010,0010=DOE^JOHN \"JACK\""), lines.toString());
	}
}
