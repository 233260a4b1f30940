package lorratec.interactivity.tms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import lorratec.interactivity.InteractiveUser;

/**
 * The presence list that tms keeps for the TM-Reception users who marked themselves available for interactivity:
 * "Share this viewer" offers the users of this list; a user who is no longer available leaves it. A user travels
 * between tmrhe and tms in the tagged form of its class.
 */
class InteractivePresenceManagerTest {

	@Test
	void listsTheUsersAvailableForInteractivity() {
		InteractivePresenceManager presence = InteractivePresenceManager.getInstance();
		InteractiveUser doctorTwo = user("Doctor Two", "Ext 2424");
		InteractiveUser doctorThree = user("Doctor Three", "Ext 2525");

		presence.set(doctorTwo, true);
		presence.set(doctorThree, true);
		presence.set(doctorThree, false);

		List<InteractiveUser> available = presence.getList();
		assertEquals(List.of(doctorTwo), available);
		assertEquals("Ext 2424", available.get(0).getPhone());
		presence.set(doctorTwo, false);
		assertFalse(presence.getList().contains(doctorTwo));
	}

	@Test
	void aUserGoesToTmsInTheTaggedForm() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(user("Doctor Two", "Ext 2424"));
		}

		assertTrue(bytes.toString(StandardCharsets.ISO_8859_1).contains("slorratec.interactivity.InteractiveUser"));
		InteractiveUser read = (InteractiveUser) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("Ext 2424", read.getPhone());
		assertEquals(user("Doctor Two", "Ext 2424"), read);
	}

	private static InteractiveUser user(String name, String phone) {
		InteractiveUser user = new InteractiveUser();
		user.setName(name);
		user.setPhone(phone);
		user.setIp("127.0.0.1");
		return user;
	}
}
