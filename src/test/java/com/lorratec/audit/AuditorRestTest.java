/*
 * Drives the audit client end to end. configure sets the audit properties on the application and
 * reinitialises Auditor from the config built from them, then the failed login built by
 * failedLogin is audited. One test starts a loopback JDK HttpServer that records requests to
 * /audit and parses the body back into an ATNA message. The other points at a port nothing listens
 * on and expects the message to be kept as one .audit file in the reject directory. auditOff runs
 * after each test, so the enabled state set by configure does not carry over.
 */
package com.lorratec.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.ActiveParticipantContents;
import com.lorratec.audit.model.atna.AuditMessage;
import com.lorratec.audit.model.atna.AuditMessageBuilder;
import com.lorratec.audit.model.atna.AuditSourceTypeEnum;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.audit.AuditClientConfigEntityHelper;
import lorratec.generic.thisLorratecApplication;

/**
 * A server records its events through Auditor, configured as the programs do (REST type): the ATNA
 * message is posted to {@code <audit.server.url>/audit}, or kept in the reject directory when the
 * audit server cannot be reached.
 */
class AuditorRestTest {

	/**
	 * JUnit gives each test a fresh directory, so the reject directory starts out absent and any
	 * file in it comes from the audit call under test.
	 */
	@TempDir
	Path tmp;

	@AfterEach
	void auditOff() {
		// Both the property and Auditor's configuration are process-wide, so they are reset here
		// rather than left as the last test set them.
		thisLorratecApplication.setProperty("audit.enabled", "false");
		Auditor.init(null);
	}

	/** A failed login, as SessionImpl_3.auditLogin builds it. */
	private static AuditorBuilder failedLogin() {
		return AuditorBuilder.create()
				.withUserSource("u42", "Doe^John", "127.0.0.1")
				.withServerDestination("tms-test", "127.0.0.1")
				.withAuditSource("tms-test", AuditSourceTypeEnum.APPLICATION_SERVER)
				.withSuccess(false)
				.withAuditorEventType(AuditorEventType.AUDIT_LOGIN);
	}

	private static void configure(String url, Path rejectDir) throws AuditException {
		thisLorratecApplication.setProperty("audit.enabled", "true");
		thisLorratecApplication.setProperty("audit.server.url", url);
		thisLorratecApplication.setProperty("audit.reject.dir", rejectDir.toString());
		// Called only after the three properties are set, so the config handed to Auditor is built
		// while they hold this test's values.
		Auditor.init(new AuditClientConfigEntityHelper().getAuditConfig());
	}

	@Test
	void eventIsPostedAsAtnaXmlToTheAuditPath() throws Exception {
		BlockingQueue<String[]> posted = new LinkedBlockingQueue<>();
		// Port 0 lets the system pick a free port, read back later through getAddress. Binding to
		// loopback keeps the server local, and backlog 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// Accepts /audit with or without a trailing slash. Any other path gets 404 and is not
			// recorded, so a post to the wrong path shows up as a null poll.
			boolean audit = exchange.getRequestURI().getPath().matches("/audit/?");
			if (audit) {
				posted.add(new String[] { exchange.getRequestMethod(), exchange.getRequestHeaders().getFirst("Content-Type"), body });
			}
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(audit ? 204 : 404, -1);
			exchange.close();
		});
		server.start();
		try {
			Path reject = tmp.resolve("reject");
			configure("http://127.0.0.1:" + server.getAddress().getPort(), reject);

			Auditor.audit(failedLogin());

			// A timed poll, so the test neither hangs nor depends on which thread makes the post.
			String[] request = posted.poll(2, TimeUnit.SECONDS);
			assertNotNull(request, "no audit message posted");
			assertEquals("POST", request[0]);
			// startsWith lets a charset parameter follow the media type.
			assertTrue(request[1].startsWith("application/xml"), request[1]);
			AuditMessage message = AuditMessageBuilder.fromXml(request[2], false);
			// These are the codes expected for AUDIT_LOGIN, and 12 is the outcome indicator
			// expected for withSuccess(false).
			assertEquals("110114", message.getEventIdentification().getEventID().getCsdCode());
			assertEquals("110122", message.getEventIdentification().getEventTypeCode().get(0).getCsdCode());
			assertEquals("12", message.getEventIdentification().getEventOutcomeIndicator());
			assertEquals("tms-test", message.getAuditSourceIdentification().getAuditSourceID());
			// The user source comes first and is the requestor; the server destination that
			// follows is not.
			ActiveParticipantContents user = message.getActiveParticipant().get(0);
			assertEquals("u42", user.getUserID());
			assertEquals("Doe^John", user.getUserName());
			assertTrue(user.isUserIsRequestor());
			assertFalse(message.getActiveParticipant().get(1).isUserIsRequestor());
			// Files.exists guards Files.list, which throws when the reject directory was never
			// created.
			assertFalse(Files.exists(reject) && Files.list(reject).findAny().isPresent(), "sent message also rejected");
		} finally {
			// Stops at once, without waiting for exchanges in progress.
			server.stop(0);
		}
	}

	@Test
	void unreachableServerLeavesTheMessageInTheRejectDirectory() throws Exception {
		int closedPort;
		// Binding port 0 and closing the socket yields a port that was just free, which the audit
		// post then targets with no server behind it.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = free.getLocalPort();
		}
		Path reject = tmp.resolve("reject");
		configure("http://127.0.0.1:" + closedPort, reject);

		Auditor.audit(failedLogin());

		List<Path> kept;
		// Files.list throws if the reject directory does not exist, so the test also requires the
		// client to have created it. try-with-resources closes the directory stream.
		try (Stream<Path> files = Files.list(reject)) {
			kept = files.collect(Collectors.toList());
		}
		// Exactly one file is expected: the single failed post must be kept once.
		assertEquals(1, kept.size(), kept.toString());
		assertTrue(kept.get(0).getFileName().toString().endsWith(".audit"), kept.toString());
		assertTrue(Files.size(kept.get(0)) > 0);
	}
}
