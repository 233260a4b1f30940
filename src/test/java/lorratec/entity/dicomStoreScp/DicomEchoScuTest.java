package lorratec.entity.dicomStoreScp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomSendInfo;
import lorratec.util.LorratecProperties;

/**
 * Before a DICOM send, tmrhe echoes the destination with the dicomEcho command of its shipped configuration,
 * filled with the preset's AE titles, host and port; a destination where nothing listens does not answer, a store SCP
 * does.
 */
class DicomEchoScuTest {

	@Test
	void tmrheEchoesThePresetsDestination() throws Exception {
		// Skipped where dcmtk is not installed in /usr/bin.
		assumeTrue(new File("/usr/bin/echoscu").canExecute() && new File("/usr/bin/storescp").canExecute(), "dcmtk is missing");
		LorratecProperties cfg = new LorratecProperties();
		// The shipped configuration is only read; only the two echo keys are copied into the
		// application properties.
		thisLorratecApplication.includeThisFile("tmrhe.lorratec.cfg", "entity/tmrhe/cfg", true, cfg);
		for (String key : new String[] { "dicomEcho", "dicomEchoSuccessWord" }) {
			thisLorratecApplication.setProperty(key, cfg.getMandatoryProperty(key));
		}
		int port;
		// Binding port 0 yields a free port. It is closed again, so nothing listens there and the
		// first echo must fail.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		DicomEchoScu echo = new DicomEchoScu(new DicomSendInfo("127.0.0.1", String.valueOf(port), "TMRHE", "TMAA", "TMAA", "TMAA"));
		assertEquals("/usr/bin/echoscu -v -aet TMRHE -aec TMAA 127.0.0.1 " + port, echo.getCommand());
		assertFalse(echo.run());

		Process scp = new ProcessBuilder("/usr/bin/storescp", "-aet", "TMAA", String.valueOf(port)).start();
		try {
			boolean answered = false;
			// storescp needs time to start listening, so the echo is tried up to 10 times, one
			// second apart.
			for (int i = 0; i < 10 && !answered; i++) {
				Thread.sleep(1000);
				answered = echo.run();
			}
			assertTrue(answered);
		} finally {
			// Destroyed in finally, so storescp does not outlive a failed assertion.
			scp.destroy();
		}
	}
}
