/*
 * Uses the shared database setup to create two users and gives each a different value of the same
 * property. It then copies every USER-owned property of the first user onto the second. Reading
 * both users back checks the direction of the copy: the target now holds the source's value, and
 * the source keeps its own.
 */
package lorratec.generic.userPreferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Admin's copy of one user's settings onto another user: the target takes the values, the source keeps them.
 * Skipped when no MariaDB answers at test.database.url.
 */
class ServerUserPropertyManagerTest {

	@TempDir
	Path dir;

	@Test
	void copyOntoAnotherUserKeepsTheSourceProperties() throws Exception {
		ServerUserInstancesManager manager = MessageRecipientsCacheTest.connect(dir);
		ServerUserPropertyManager properties = ServerUserPropertyManager.getInstance();
		UserInstance from = manager.saveUserInstance(new UserInstance(null, "doctor2@tms1.site", "doctor2", UserInstance.UserInstanceStatus.Active,
				UserInstance.TMHomeUserStatus.NotAllowed, false), null, null, null, null, false);
		UserInstance to = manager.saveUserInstance(new UserInstance(null, "doctor3@tms1.site", "doctor3", UserInstance.UserInstanceStatus.Active,
				UserInstance.TMHomeUserStatus.NotAllowed, false), null, null, null, null, false);
		// Giving each user a different value makes the copy visible, because before it the target
		// holds Doctor Three.
		properties.saveUserProperty(from, new UserProperty("", "defaultReportDoctor", "Doctor Two", "", null, null, "", ""), "", null);
		properties.saveUserProperty(to, new UserProperty("", "defaultReportDoctor", "Doctor Three", "", null, null, "", ""), "", null);

		// The source owner type and id come first and the target's second; swapping the pairs
		// would copy Doctor Three onto the source instead.
		properties.updateAllOwnerPropertiesWithOtherOwnerProperties(UserProperty.UserPropertyOwner.USER, from.getId(),
				UserProperty.UserPropertyOwner.USER, to.getId(), null);

		assertEquals("Doctor Two", properties.getUserProperty(to, "defaultReportDoctor", "").getValue());
		// The check on the source makes sure the values were duplicated rather than moved.
		assertEquals("Doctor Two", properties.getUserProperty(from, "defaultReportDoctor", "").getValue());
	}
}
