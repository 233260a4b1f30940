package lorratec.interactivity.tms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import lorratec.interactivity.InteractiveUser;

/**
 * The presence list that tms keeps for the TM-Reception users who marked themselves available for interactivity:
 * "Share this viewer" offers the users of this list; a user who is no longer available leaves it.
 */
class InteractivePresenceManagerTest {

	@Test
	void listsTheUsersAvailableForInteractivity() {
		InteractivePresenceManager presence = InteractivePresenceManager.getInstance();
		InteractiveUser doctorTwo = user("Doctor Two", "Ext 2424");
		InteractiveUser doctorThree = user("Doctor Three", "Ext 2525");

		presence.set(doctorTwo, true);
		presence.set(doctorThree, true);
		// Setting false removes a user who had been marked available, so only doctorTwo stays.
		presence.set(doctorThree, false);

		List<InteractiveUser> available = presence.getList();
		assertEquals(List.of(doctorTwo), available);
		// The listed user keeps the phone that was set.
		assertEquals("Ext 2424", available.get(0).getPhone());
		presence.set(doctorTwo, false);
		assertFalse(presence.getList().contains(doctorTwo));
	}

	private static InteractiveUser user(String name, String phone) {
		InteractiveUser user = new InteractiveUser();
		user.setName(name);
		user.setPhone(phone);
		// Both users share one IP, so the list must tell them apart by more than the address.
		user.setIp("127.0.0.1");
		return user;
	}
}
