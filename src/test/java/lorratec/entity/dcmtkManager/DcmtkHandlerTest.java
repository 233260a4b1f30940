/*
 * Writes a ports file holding a comment and entries for ports 104 and 1040, then removes port 104
 * through a DcmtkHandler. The file must keep the comment and the 1040 line, so the match is on the
 * whole port number, not on a prefix.
 */
package lorratec.entity.dcmtkManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;

/**
 * The ports file of dcmtkManager when a port is removed.
 */
class DcmtkHandlerTest {

	@TempDir
	Path tmp;

	@Test
	void removingAPortKeepsThePortsThatStartWithItsDigits() throws Exception {
		Path ports = Files.writeString(tmp.resolve("store.ports"),
				"# CT room 1\n104 = CT;Debian dcmtk;R1;-v +xa;ct\n1040 = MR;Debian dcmtk;R2;-v +xa;mr\n");
		// storePortsFile is static, so this setting holds for every test in the VM.
		dcmtkManager.storePortsFile = ports.toString();
		thisLorratecApplication.setProperty("localCfgPath", tmp.toString());

		DcmtkHandler handler = new DcmtkHandler(DcmtkHandler.PortType.Store, 104, "-v +xa", "Debian dcmtk", "ct", "CT", "R1",
				tmp.resolve("ct").toString());

		assertTrue(handler.removeInFile());
		// The remaining lines must stay in their original order.
		assertEquals(List.of("# CT room 1", "1040 = MR;Debian dcmtk;R2;-v +xa;mr"), Files.readAllLines(ports));
	}
}
