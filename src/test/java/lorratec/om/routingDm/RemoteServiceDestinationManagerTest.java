/*
 * Starts an RMI registry on a free loopback port, binds a RemoteServiceServerManager holding one
 * Service under "RemoteService", and saves three TMS profiles addressed to that port. Each test
 * hands a RemoteServiceMessageReceiverVector to the default routingDm and watches the outcome from
 * outside. Handled Note texts arrive in the shared received queue, Broken handling trips the
 * brokenCalled latch, and the vector's file is checked for deletion. Tests that end in failure use
 * destinations of their own, so a vector held for retry stays out of the queue DESTINATION's tests
 * wait on.
 */
package lorratec.om.routingDm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorratec.core.EntityType;

import lorratec.entity.tms.remoteService.RemoteServiceMessage;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.generic.MessageClasses;
import lorratec.generic.RemoteService;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.routingDm.RemoteServiceDestinationManager.RemoteServiceMessageReceiverVector;
import lorratec.profile.entityProfile;

/**
 * A RemoteServiceMessageReceiverVector queued in the routingDm, as the TM-Server queues them, reaches the
 * "RemoteService" of the destination TMS, whose address comes from its entity profile. The vector file is deleted once
 * the message is delivered or refused by the destination; a destination without profile is reported invalid; a
 * failure of the handler keeps the vector queued for a retry.
 */
class RemoteServiceDestinationManagerTest {

	/**
	 * Bounds every wait: the poll of received, the latch await and each waitFor loop.
	 */
	private static final long TIMEOUT_MILLIS = 10000;

	/**
	 * Listed by Service and handled by handleNote; its text is what the tests read back from
	 * received.
	 */
	public static class Note implements RemoteServiceMessage {
		private static final long serialVersionUID = 1L;
		final String text;

		Note(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return "Note " + text;
		}
	}

	/** Refused by the destination: no service declares it */
	public static class Stranger implements RemoteServiceMessage {
		private static final long serialVersionUID = 1L;
	}

	/** Its handler fails */
	public static class Broken implements RemoteServiceMessage {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Lists Note and Broken but not Stranger, and each listed class has a handle method taking
	 * that class.
	 */
	@MessageClasses(messageClasses = { Note.class, Broken.class })
	public static class Service implements RemoteService {
		// Records the text before returning TRUE; the queue is the only channel from the
		// destination back to the test thread.
		public Boolean handleNote(Note message) {
			received.add(message.text);
			return Boolean.TRUE;
		}

		// Counts the latch down before throwing, so a test can tell the handler ran even though
		// the delivery fails.
		public Boolean handleBroken(Broken message) {
			brokenCalled.countDown();
			throw new IllegalStateException("destination failure");
		}
	}

	/**
	 * Static because the single Service instance, created in startDestination, serves every test;
	 * texts stay queued until polled.
	 */
	static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	/**
	 * Starts at 1, so it opens on the first Broken handled; later Broken messages leave it at
	 * zero.
	 */
	static final CountDownLatch brokenCalled = new CountDownLatch(1);

	@TempDir
	static Path tmp;

	private static Registry registry;
	private static RemoteServiceServerManager server;
	/**
	 * nanoTime makes the logins unique to this run; the -b and -c suffixes give the failing and
	 * expiring tests their own destinations.
	 */
	private static final String DESTINATION = "routingtest-tms-" + System.nanoTime();
	private static final String FAILING_DESTINATION = DESTINATION + "-b";
	private static final String EXPIRED_DESTINATION = DESTINATION + "-c";

	@BeforeAll
	static void startDestination() throws Exception {
		// Every path property points into the class-level temporary directory, so saved profiles
		// and queued vector files land there.
		thisLorratecApplication.setProperty("globalName", "tmr");
		thisLorratecApplication.setProperty("localCfgPath", tmp.toString());
		thisLorratecApplication.setProperty("localProfilePath", tmp.resolve("profiles").toString());
		thisLorratecApplication.setProperty("localReceiverVectorPath", tmp.resolve("routingDm").toString());
		// A local profile is installed only when none exists, so a profile set earlier in the same
		// JVM is kept.
		if (!thisLorratecApplication.hasProfile()) {
			thisLorratecApplication.setProfile(new entityProfile("local", "routingtest-local", "127.0.0.1:1", EntityType.TMS.getId()));
		}
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// setSocketFactory can be called only once per JVM and throws if a factory is already set,
		// hence the null check. The factory binds each RMI server socket to loopback with a
		// backlog of 50.
		if (RMISocketFactory.getSocketFactory() == null) {
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				@Override
				public ServerSocket createServerSocket(int port) throws IOException {
					return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				}

				@Override
				public Socket createSocket(String host, int port) throws IOException {
					return new Socket(host, port);
				}
			});
		}
		int port;
		// Binding port 0 asks the system for a free port; this socket is closed before the
		// registry opens that port.
		try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		registry = LocateRegistry.createRegistry(port);
		server = new RemoteServiceServerManager(-1);
		server.registerRemoteService(new Service());
		registry.bind("RemoteService", server.getRemoteServer());
		// The three profiles share one address and differ only in login, which is what each vector
		// names as destination.
		for (String login : new String[] { DESTINATION, FAILING_DESTINATION, EXPIRED_DESTINATION }) {
			entityProfile destination = new entityProfile(login, login, "127.0.0.1:" + port, EntityType.TMS.getId());
			// read back by entityProfile.findProfile from the local profile directory
			destination.saveToDisk();
		}
	}

	@AfterAll
	static void stopDestination() throws Exception {
		// Unbinding, then force-unexporting the server object and the registry, releases the
		// listener and the port even if calls are pending.
		registry.unbind("RemoteService");
		UnicastRemoteObject.unexportObject(server.getRemoteServer(), true);
		UnicastRemoteObject.unexportObject(registry, true);
	}

	@Test
	void queuedMessageReachesTheDestinationService() throws Exception {
		RemoteServiceMessageReceiverVector vector = new RemoteServiceMessageReceiverVector(new Note("hello"), DESTINATION);
		File file = vector.getFile();
		assertTrue(file.exists(), "the vector is saved before it is sent");

		// The returned Vector lists addresses refused at queue time. Delivery runs in the
		// background, hence the timed poll and waitFor below.
		Vector invalid = routingDm.getDefaultRoutingDm().queueReceiverVector(vector);

		assertTrue(invalid.isEmpty(), "invalid addresses: " + invalid);
		// poll returns null on timeout, which fails the comparison instead of hanging.
		assertEquals("hello", received.poll(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
		assertTrue(waitFor(() -> !file.exists()), "the delivered vector is deleted");
	}

	@Test
	void refusedMessageIsDroppedAndTheNextIsSentWithoutDelay() throws Exception {
		// Stranger is queued before Note to the same destination, so Note waits behind the refusal
		// in one queue.
		RemoteServiceMessageReceiverVector refused = new RemoteServiceMessageReceiverVector(new Stranger(), DESTINATION);
		File refusedFile = refused.getFile();
		routingDm.getDefaultRoutingDm().queueReceiverVector(refused);
		routingDm.getDefaultRoutingDm().queueReceiverVector(new RemoteServiceMessageReceiverVector(new Note("after refusal"), DESTINATION));

		// a retryable failure would hold the next message back for 20 s
		assertEquals("after refusal", received.poll(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
		assertTrue(waitFor(() -> !refusedFile.exists()), "the refused vector is not kept for a retry");
	}

	@Test
	void destinationWithoutProfileIsReportedInvalid() {
		// No profile was saved for this login, so its lookup finds none.
		String unknown = "routingtest-unknown-" + System.nanoTime();
		RemoteServiceMessageReceiverVector vector = new RemoteServiceMessageReceiverVector(new Note("lost"), unknown);
		File file = vector.getFile();

		Vector invalid = routingDm.getDefaultRoutingDm().queueReceiverVector(vector);

		// The invalid entry is the login prefixed with ADDRESS_PREFIX, the same key shape the
		// failure test uses to find a manager.
		assertEquals(List.of(RemoteServiceDestinationManager.ADDRESS_PREFIX + unknown), new ArrayList<Object>(invalid));
		// Checked right after the call, without waitFor: the file is already gone when
		// queueReceiverVector returns.
		assertTrue(!file.exists(), "the vector for an invalid address is deleted");
	}

	@Test
	void failureOfTheDestinationKeepsTheMessageForRetry() throws Exception {
		RemoteServiceMessageReceiverVector vector = new RemoteServiceMessageReceiverVector(new Broken(), FAILING_DESTINATION);
		File file = vector.getFile();
		routingDm.getDefaultRoutingDm().queueReceiverVector(vector);
		// The latch proves the handler ran and threw before the queue length is read. Without it,
		// a length of 1 could just mean the first attempt had not happened yet.
		assertTrue(brokenCalled.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));

		AbstractDestinationManager manager = routingDm.getDefaultRoutingDm().destinationManagers
				.getManager(RemoteServiceDestinationManager.ADDRESS_PREFIX + FAILING_DESTINATION, false);
		assertNotNull(manager);
		// Polled, because the requeue happens on the delivery side after the failure.
		assertTrue(waitFor(() -> manager.getQueueLength() == 1), "the failed vector is queued again");
		assertTrue(file.exists(), "the failed vector is kept on disk");
	}

	@Test
	void expiredMessageThatFailsIsNotKeptOnDisk() throws Exception {
		RemoteServiceMessageReceiverVector vector = new RemoteServiceMessageReceiverVector(new Broken(), EXPIRED_DESTINATION);
		// Moving the expiration 1000 hours back makes the vector already expired when it is
		// queued.
		vector.expirationDate.add(Calendar.HOUR, -1000);
		File file = vector.getFile();
		routingDm.getDefaultRoutingDm().queueReceiverVector(vector);

		assertTrue(waitFor(() -> !file.exists()), "the expired vector is deleted once its delivery fails");
	}

	/**
	 * Checks the condition every 20 ms and returns true as soon as it holds. It returns false only
	 * when a check fails after TIMEOUT_MILLIS has passed, so a slow delivery still gets the full
	 * 10 s.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}
}
