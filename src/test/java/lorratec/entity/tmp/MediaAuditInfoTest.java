/*
 * Round-trips a MediaAuditInfo through serialize and deserialize and expects an equal object back.
 */
package lorratec.entity.tmp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MediaAuditInfoTest {

	@Test
	void domainQualifiedOsUserComesBackUnchanged() {
		MediaAuditInfo info = new MediaAuditInfo();
		info.setUser("doctor1");
		info.setUserIp("127.0.0.1");
		info.setUserEntity("tmpc.hospital.fr");
		info.setOsUser("HOSPITAL\\nurse");

		// The backslash in the domain-qualified OS user must survive the round trip for the copy
		// to equal the original.
		assertEquals(info, MediaAuditInfo.deserialize(MediaAuditInfo.serialize(info)));
	}
}
