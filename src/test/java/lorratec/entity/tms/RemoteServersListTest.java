/*
 * Writes one remote server file whose forward_hop attribute lists two domains separated by a comma
 * and a space, points localRemoteServersPath at that folder and reloads the shared
 * RemoteServersList. An address in either domain must then resolve to that hub.
 */
package lorratec.entity.tms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;

class RemoteServersListTest {

	@Test
	void forwardHopDomainsListedWithSpacesAreFound(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("hub.server.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE remote_server [\n"
				+ "<!ELEMENT remote_server EMPTY>\n"
				+ "<!ATTLIST remote_server name CDATA #REQUIRED lorratec_name CDATA #REQUIRED forward_hop CDATA #IMPLIED>\n"
				+ "]>\n"
				+ "<remote_server name=\"Hub\" lorratec_name=\"tms.hub.fr\" forward_hop=\"clinic-a.fr, clinic-b.fr\"/>\n");
		thisLorratecApplication.setProperty("localRemoteServersPath", dir.toString());
		// getInstance returns a shared list, so loadFromFiles is called after the path property is
		// set in order to read this folder.
		RemoteServersList list = RemoteServersList.getInstance();
		list.loadFromFiles();

		assertEquals("tms.hub.fr", list.getForwardHopServerForAddress("doctor1@tms.clinic-a.fr", true).getLorratecName());
		// clinic-b.fr follows the comma and the space, so this lookup succeeds only if that space
		// is not kept as part of the domain.
		assertEquals("tms.hub.fr", list.getForwardHopServerForAddress("doctor1@tms.clinic-b.fr", true).getLorratecName());
	}
}
