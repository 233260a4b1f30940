/*
 * Starts an HTTP server on the loopback address and checks that launching a command that has both
 * a program line and a third-party URL still sends the request to that URL. The handler records
 * each request URI in a copy-on-write list, because the server's threads add to it while the test
 * thread reads it afterwards.
 */
package lorratec.extention;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import lorratec.util.properties.PropertiesObjects;

/**
 * A plugin command with thirdPartyCommandUrl calls that URL with a GET request.
 */
class CommandUtilitiesTest {

	@Test
	void thirdPartyUrlIsCalledAlsoWhenASoftwareIsConfigured() throws Exception {
		List<String> calls = new CopyOnWriteArrayList<>();
		// Port 0 lets the system choose a free port, which is read back from the server address to
		// build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			calls.add(exchange.getRequestURI().toString());
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/open?study=1.2.3";
			assertTrue(CommandUtilities.launchApplication(new PropertiesObjects(), "viewer --study 1.2.3", url, null, false, null, 0, true));
		} finally {
			server.stop(0);
		}
		// Exactly one request must arrive, with its path and query unchanged.
		assertEquals(List.of("/open?study=1.2.3"), calls);
	}
}
