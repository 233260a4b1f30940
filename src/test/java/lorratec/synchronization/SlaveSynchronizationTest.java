/*
 * Starts SlaveSynchronization with a free local port and a temporary base path. It then plays two
 * master messages straight into the slave's remote server: a folder deletion, then a file. The
 * test checks that the old file is gone and that the new file holds the bytes sent.
 */
package lorratec.synchronization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.entity.tms.remoteService.RemoteServiceServer;
import lorratec.entity.tms.remoteService.RemoteServiceServerManager;
import lorratec.generic.thisLorratecApplication;

/**
 * A slave entity (tmwkl, tms, tmaa) receives the folders that its master synchronizes: the folder's
 * former content goes, the master's files come into the folder.
 */
class SlaveSynchronizationTest {

	@TempDir
	Path dir;

	@Test
	void syncedFolderHoldsTheFilesOfTheMaster() throws Exception {
		int port;
		// Opening a ServerSocket on port 0 lets the system pick a free port; the socket closes at
		// once, so the remote service can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		thisLorratecApplication.setProperty("localBasePath", dir.toString());
		thisLorratecApplication.setProperty("remoteServicePort", "" + port);
		thisLorratecApplication.setProperty("rmi.server.bind.address", "127.0.0.1");
		Path clients = Files.createDirectories(dir.resolve("cfg/clients"));
		// This file is content the master no longer has, so it has to be gone after DELETE_FOLDER.
		Files.writeString(clients.resolve("OLD.worklistClient.xml"), "old");

		new SlaveSynchronization().run();
		// The cast gives access to execute, which delivers the messages below with no connection
		// to a master.
		RemoteServiceServer slave = (RemoteServiceServer) RemoteServiceServerManager.getInstance().getRemoteServer();
		// as the master sends its folder cfg/clients
		slave.execute(new SynchronizationMessage(SynchronizationMessage.SynchroType.DELETE_FOLDER, "cfg/clients"));
		// The relative name cfg/clients/CT1.worklistClient.xml must end up under dir, the
		// localBasePath, which is where the assertions look for it.
		slave.execute(new SynchronizationMessage(SynchronizationMessage.SynchroType.FILE, new File("cfg/clients/CT1.worklistClient.xml"),
				"cfg/clients/CT1.worklistClient.xml", "<client/>".getBytes(StandardCharsets.UTF_8)));

		assertFalse(Files.exists(clients.resolve("OLD.worklistClient.xml")));
		assertEquals("<client/>", Files.readString(clients.resolve("CT1.worklistClient.xml")));
	}
}
