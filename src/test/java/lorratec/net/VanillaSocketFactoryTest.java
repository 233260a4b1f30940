package lorratec.net;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/**
 * A program whose RMI port is taken by another one gets the bind failure from the socket factory.
 */
class VanillaSocketFactoryTest {

	@Test
	void portAlreadyInUseIsReportedToTheCaller() throws Exception {
		// Port 0 lets the system choose a free port; this socket holds it until the try block
		// ends.
		try (ServerSocket taken = new ServerSocket(0)) {
			assertThrows(IOException.class, () -> new VanillaSocketFactory().createServerSocket(taken.getLocalPort()));
		}
	}
}
