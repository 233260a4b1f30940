/*
 * Declares message types and a Service annotated with MessageClasses, registers the service in one
 * manager shared by the class, and calls the manager's exported server through its RMI stub. The
 * process-wide RMISocketFactory binds server sockets to the loopback and is installed only when
 * none is set yet. The server is unexported after all tests have run. One test checks the values
 * that handleAsk and handleCount return; the other checks that an undeclared message and a
 * declared message with no handle method both throw UnknownRemoteServiceMessage.
 */
package lorratec.entity.tms.remoteService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import lorratec.generic.MessageClasses;
import lorratec.generic.RemoteService;

/**
 * A remote service registered in the manager answers, through the RemoteServiceServer that the
 * manager exposes, each message of its MessageClasses with its handle&lt;Message&gt; method; other
 * messages are refused. Calls go over RMI on the loopback, without a registry.
 */
class RemoteServiceServerManagerTest {

	/**
	 * RMI sends a copy of the message, so the answer set by handleAsk reaches the caller only in
	 * the object that execute returns.
	 */
	public static class Ask implements RemoteServiceMessage {
		private static final long serialVersionUID = 1L;
		String question;
		String answer;
	}

	public static class Count implements RemoteServiceMessage {
		private static final long serialVersionUID = 1L;
		List<String> items;
	}

	/** Declared by the service, which has no method for it. */
	public static class Orphan implements RemoteServiceMessage {
		private static final long serialVersionUID = 1L;
	}

	/** Declared by no service. */
	public static class Stranger implements RemoteServiceMessage {
		private static final long serialVersionUID = 1L;
	}

	@MessageClasses(messageClasses = { Ask.class, Orphan.class, Count.class })
	public static class Service implements RemoteService {
		public Ask handleAsk(Ask message) {
			message.answer = "answer to " + message.question;
			return message;
		}

		// Returns an Integer rather than the message, so a handler's result need not have the type
		// of its message; the test expects 3 for three items.
		public Integer handleCount(Count message) {
			return message.items.size();
		}
	}

	private static RemoteServiceServerManager manager;

	private static RemoteServiceServer remote;

	@BeforeAll
	static void serveOnLoopback() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// The socket factory can be set only once per JVM and a second set throws, hence the null
		// check.
		if (RMISocketFactory.getSocketFactory() == null) {
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				@Override
				public ServerSocket createServerSocket(int port) throws IOException {
					// A backlog of 50, with the socket bound to the loopback address only, so the
					// port accepts connections from this host alone.
					return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				}

				@Override
				public Socket createSocket(String host, int port) throws IOException {
					return new Socket(host, port);
				}
			});
		}
		manager = new RemoteServiceServerManager(-1);
		manager.registerRemoteService(new Service());
		// Calls through the stub go over RMI even inside one process, so the arguments and results
		// of execute are serialized as they would be for a real peer.
		remote = (RemoteServiceServer) RemoteObject.toStub(manager.getRemoteServer());
	}

	@AfterAll
	static void stop() throws Exception {
		// With true, the server is unexported even if calls are still in progress.
		UnicastRemoteObject.unexportObject(manager.getRemoteServer(), true);
	}

	@Test
	void eachMessageIsHandledByItsHandleMethod() throws Exception {
		Ask ask = new Ask();
		ask.question = "status";
		assertEquals("answer to status", ((Ask) remote.execute(ask)).answer);

		Count count = new Count();
		count.items = Arrays.asList("a", "b", "c");
		assertEquals(3, remote.execute(count));
	}

	@Test
	void messageWithoutHandlerIsRefused() {
		assertThrows(UnknownRemoteServiceMessage.class, () -> remote.execute(new Stranger()));
		// Orphan is listed in MessageClasses but Service has no method for it, so being declared
		// is not enough for a message to be handled.
		assertThrows(UnknownRemoteServiceMessage.class, () -> remote.execute(new Orphan()));
	}
}
