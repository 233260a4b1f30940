/*
 * Sets up a TMAA inside the test JVM. An RMI registry on a free loopback port binds the
 * FilterDispatcher and its generic dispatcher, and an entity profile saved to a temporary folder
 * points the TMAA name at that port. A waiting instance queued beforehand makes the in-treatment
 * count at least one. Tests check that refresh reads that count and fires one event, that an
 * unreachable port or an unknown name reads as not connected, and that clearing a recipients model
 * clears a JList selection; teardown removes the instance and unexports the objects.
 */
package lorratec.entity.tmaac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lorratec.core.EntityType;

import lorratec.entity.tmaa.FilterDispatcher;
import lorratec.entity.tmaa.FilterInstance;
import lorratec.entity.tmaa.FilterInstanceProcessingQueue;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.entityProfile;
import lorratec.util.event.Event;

/**
 * The TMAAC's connection to a TM-AutoAcquisition: the FilterDispatcher and FilterDispatcherGeneric of the TMAA, bound
 * in the RMI registry at the address of its entity profile, give the counts of documents; a TMAA that cannot be
 * reached, or has no profile, is reported as not connected without an exception.
 * <p>
 * TmaacConnectionsManager and TmaasListModel are not used: the manager needs a TMAACGui (a JFrame) for its
 * preferences node, which cannot be built headless.
 */
class TmaacConnectionManagerTest {

	@TempDir
	static Path tmp;

	private static Registry registry;
	private static FilterDispatcher dispatcher;
	private static final FilterInstance waiting = new FilterInstance();
	/**
	 * The nanoTime suffix keeps the profile name distinct from those of other runs.
	 */
	private static final String TMAA = "tmaactest-tmaa-" + System.nanoTime();

	@BeforeAll
	static void startTmaa() throws Exception {
		// Properties are set before any profile or dispatcher is created, so all files go under
		// the temporary folder.
		thisLorratecApplication.setProperty("globalName", "tmr");
		thisLorratecApplication.setProperty("localCfgPath", tmp.toString());
		thisLorratecApplication.setProperty("localProfilePath", tmp.resolve("profiles").toString());
		thisLorratecApplication.setProperty("localSysInfoPath", tmp.toString());
		thisLorratecApplication.setProperty("localFilterPath", Files.createDirectories(tmp.resolve("filters")).toString());
		// Exported stubs carry this host, so clients call back on loopback.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// A socket factory can be set only once per JVM and a second call throws, so it is set
		// only when none exists.
		if (RMISocketFactory.getSocketFactory() == null) {
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				@Override
				public ServerSocket createServerSocket(int port) throws IOException {
					// Server sockets accept connections on the loopback address only.
					return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				}

				@Override
				public Socket createSocket(String host, int port) throws IOException {
					return new Socket(host, port);
				}
			});
		}
		// The port comes from a probe socket that is then closed, leaving it free for the
		// registry.
		int port = freePort();
		registry = LocateRegistry.createRegistry(port);
		dispatcher = FilterDispatcher.getInstance();
		registry.bind("FilterDispatcher", dispatcher);
		registry.bind("FilterDispatcherGeneric", dispatcher.getFilterDispatcherGeneric());
		// The profile's address is the registry's host:port, which the connection manager looks up
		// by name.
		new entityProfile(TMAA, TMAA, "127.0.0.1:" + port, EntityType.TMAA.getId()).saveToDisk();

		// a document queued for sending, not before tomorrow
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Due only tomorrow, so the pool does not process it during the tests and it stays
		// counted.
		waiting.setDoNotProcessBefore(tomorrow);
		FilterInstanceProcessingQueue.getUniqueInstance().add(waiting);
	}

	@AfterAll
	static void stopTmaa() throws Exception {
		// Removed from the singleton queue so it does not linger for later test classes.
		FilterInstanceProcessingQueue.getUniqueInstance().remove(waiting);
		registry.unbind("FilterDispatcher");
		registry.unbind("FilterDispatcherGeneric");
		// force true unexports even while calls are in progress.
		UnicastRemoteObject.unexportObject(dispatcher.getFilterDispatcherGeneric(), true);
		UnicastRemoteObject.unexportObject(dispatcher, true);
		UnicastRemoteObject.unexportObject(registry, true);
	}

	@Test
	void refreshReadsTheCountsOfTheTmaa() {
		TmaacConnectionManager connection = new TmaacConnectionManager(TMAA, true);
		List<Event> events = new ArrayList<Event>();
		// Collects every event the connection manager fires.
		connection.getEventProducer().addEventListener(events::add);

		connection.refresh();

		assertTrue(connection.isConnected());
		// The dispatcher serves the same singleton queue, so the remote count equals the local
		// one.
		assertEquals(FilterInstanceProcessingQueue.getUniqueInstance().getFilterInstancesCount(), connection.getInTreatmentCount());
		assertTrue(connection.getInTreatmentCount() >= 1);
		assertEquals(1, events.size(), "the listeners (TmaasListModel) are told of the new counts");
	}

	@Test
	void unreachableOrUnknownTmaaIsNotConnected() throws Exception {
		String unreachable = TMAA + "-down";
		// The profile points at a port that was just freed, where nothing listens.
		new entityProfile(unreachable, unreachable, "127.0.0.1:" + freePort(), EntityType.TMAA.getId()).saveToDisk();

		// The second name has no saved profile.
		for (String name : new String[] { unreachable, "tmaactest-noprofile-" + System.nanoTime() }) {
			TmaacConnectionManager connection = new TmaacConnectionManager(name, true);
			// Both cases return false without throwing.
			assertFalse(connection.verifyConnection(), name);
			connection.refresh();
			assertFalse(connection.isConnected(), name);
		}
	}

	@Test
	void clearingTheRecipientsDropsTheSelectedRecipient() {
		RecipientsListModel model = new RecipientsListModel();
		model.addRecipient("doctor1@tms.hospital.fr");
		model.addRecipient("doctor2@tms.hospital.fr");
		JList list = new JList(model);
		// The second recipient is selected before the model is cleared.
		list.setSelectedIndex(1);

		// as TMAACGui.refreshRecipientsList does when another document is selected
		model.clear();
		// After clear, re-adding one recipient leaves nothing selected, so the index is -1.
		model.addRecipient("doctor1@tms.hospital.fr");

		// the removal indexes are read back from the selection (TMAACGui.removeRecipient)
		assertEquals(-1, list.getSelectedIndex());
	}

	private static int freePort() throws IOException {
		// Port 0 asks the system for any free port; the socket closes on return, so another
		// process could take the port before it is reused.
		try (ServerSocket free = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}
}
