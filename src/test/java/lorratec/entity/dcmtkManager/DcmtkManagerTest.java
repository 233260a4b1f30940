/*
 * Checks two static helpers of dcmtkManager. convertDrive returns an absolute folder unchanged and
 * puts a relative one under dicomStorePath for Store ports. getExeEnd returns the length of the
 * program part of a command line.
 */
package lorratec.entity.dcmtkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The port folders and programs that dcmtkManager reads from its configuration.
 */
class DcmtkManagerTest {

	@Test
	void portFolderIsUnderTheTypeFolderUnlessAbsolute() {
		// This is a static field, set for the whole VM.
		dcmtkManager.dicomStorePath = new File("/data/store");
		String absolute = new File("/tmp/us").getAbsolutePath();
		assertEquals(absolute, dcmtkManager.convertDrive(absolute, DcmtkHandler.PortType.Store));
		assertEquals("/data/store" + File.separator + "ct", dcmtkManager.convertDrive("ct", DcmtkHandler.PortType.Store));
	}

	@Test
	void programPathEndsAfterExeOrAtTheFirstBlank() {
		// With ".exe" the program ends right after it; without it, the program ends at the first
		// blank or at the end of the string.
		assertEquals("C:/dcmtk/storescp.exe".length(), dcmtkManager.getExeEnd("C:/dcmtk/storescp.exe -v +xa"));
		assertEquals("/usr/bin/storescp".length(), dcmtkManager.getExeEnd("/usr/bin/storescp -v +xa"));
		assertEquals("/usr/bin/echoscu".length(), dcmtkManager.getExeEnd("/usr/bin/echoscu"));
	}
}
