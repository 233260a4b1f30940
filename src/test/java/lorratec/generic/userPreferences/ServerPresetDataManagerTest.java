package lorratec.generic.userPreferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A user's preset saved on tms is that user's row: a preset that carries the id of another user's row (a copy of
 * that user's preset) gives the saving user its own row. Skipped when no MariaDB answers at test.database.url.
 */
class ServerPresetDataManagerTest {

	@TempDir
	Path dir;

	@Test
	void presetWithAnotherUsersIdLeavesThatUsersRow() throws Exception {
		ServerUserInstancesManager manager = MessageRecipientsCacheTest.connect(dir);
		ServerPresetDataManager presets = ServerPresetDataManager.getInstance();
		// saveUserInstance returns the saved user, whose id the preset rows refer to.
		UserInstance owner = manager.saveUserInstance(new UserInstance(null, "doctor2@tms1.site", "doctor2", UserInstance.UserInstanceStatus.Active,
				UserInstance.TMHomeUserStatus.NotAllowed, false), null, null, null, null, false);
		UserInstance other = manager.saveUserInstance(new UserInstance(null, "doctor3@tms1.site", "doctor3", UserInstance.UserInstanceStatus.Active,
				UserInstance.TMHomeUserStatus.NotAllowed, false), null, null, null, null, false);
		PresetData preset = new PresetData(null, null, "", null, "PACS", "dicomSend", "aet=PACS1", "");
		presets.savePresetData(owner, preset, "", null);

		// This preset carries the owner's row id, as a copy of that preset would. Saving it for
		// the other user must give that user a row of its own and leave the owner's row alone.
		presets.savePresetData(other, new PresetData(null, null, "", preset.getId(), "PACS", "dicomSend", "aet=PACS2", ""), "", null);

		PresetData ownersPreset = presets.getPresetData(owner, "dicomSend", "PACS", null);
		// The owner's row keeps both its properties and its owner id.
		assertEquals("aet=PACS1", ownersPreset.getProperties());
		assertEquals(owner.getId(), ownersPreset.getOwnerId());
		assertEquals("aet=PACS2", presets.getPresetData(other, "dicomSend", "PACS", null).getProperties());
	}
}
