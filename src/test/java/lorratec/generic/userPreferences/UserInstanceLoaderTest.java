/*
 * Sets up a database with the group's user, then builds a folder of files for two more users. It
 * calls the private directory loader of UserInstanceLoader through reflection and checks that a
 * preset of a loaded user can be fetched afterwards. Each user gets a copied profile, a three-byte
 * key file, a user configuration pointing at its own preset folder, and one preset of a category
 * the other user lacks.
 */
package lorratec.generic.userPreferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.LorratecSQL;
import lorratec.db.LorratecSqlHelper;
import lorratec.db.UserParam;
import lorratec.generic.thisLorratecApplication;
import lorratec.profile.profile;

/**
 * tms's "Load ALL users from shared keys directory" reads each user's profile, key and presets from the chosen folder,
 * moves the presets that all users share to DEFAULT and saves the users (here two users of the group doctor1).
 * Skipped when no MariaDB answers at test.database.url.
 */
class UserInstanceLoaderTest {

	@TempDir
	Path dir;

	@Test
	void usersWithPresetsOfOtherCategoriesAreSaved() throws Exception {
		// The returned manager is what later looks up doctor4 by login once loading is done.
		ServerUserInstancesManager manager = MessageRecipientsCacheTest.connect(dir);
		// Generated keys are written under the temporary folder.
		thisLorratecApplication.setProperty("profileCreationPath", dir.resolve("generatedKeys").toString());
		LorratecSQL sql = new LorratecSQL("tms1.site", null);
		sql.init();
		UserParam doctor = new UserParam();
		doctor.setName("Doctor 1");
		doctor.setTmAddress("doctor1");
		doctor.setReferenceTms("tms1.site");
		doctor.setPublicKey(profile.readFromSpecificFile("entity/tms/profiles/doctor1.profile").getPublicKey());
		doctor.setLanguage("EN");
		// The existing user doctor1 is added with the public key of its shipped profile. Each test
		// user's profile below is a copy of that same file.
		LorratecSqlHelper.addUser(sql, doctor, true, null);
		Path users = Files.createDirectories(dir.resolve("users"));
		String[][] presetOfUser = { { "doctor3", "dicomSend", "STORE.dicomSend" }, { "doctor4", "clut", "Scale91.clut" } };
		for (String[] user : presetOfUser) {
			Path presets = Files.createDirectories(dir.resolve(user[0] + "-presets").resolve(user[1]));
			Files.copy(Path.of("entity/tmrhe/presets", user[1], user[2]), presets.resolve(user[2]));
			Files.copy(Path.of("entity/tms/profiles/doctor1.profile"), users.resolve(user[0] + ".profile"));
			Files.write(users.resolve(user[0] + ".key"), new byte[] { 1, 2, 3 });
			// userPresetPath names the parent of the category folder: for doctor4, the file is
			// dir/doctor4-presets/clut/Scale91.clut and the path is dir/doctor4-presets.
			Files.writeString(users.resolve(user[0] + ".user.lorratec.cfg"), "userPresetPath = " + presets.getParent() + "\n");
		}

		// The method is private and takes a File array. The cast to Object below keeps invoke from
		// spreading the array into separate arguments.
		Method load = UserInstanceLoader.class.getDeclaredMethod("loadFromDirectory", File[].class);
		load.setAccessible(true);
		assertEquals(true, load.invoke(UserInstanceLoader.getInstance(sql),
				(Object) new File[] { users.resolve("doctor3.profile").toFile(), users.resolve("doctor4.profile").toFile() }));

		// The preset is looked up by category and by name without its .clut extension.
		assertNotNull(ServerPresetDataManager.getInstance().getPresetData(manager.getUserInstanceFromLogin("doctor4"), "clut", "Scale91", null));
	}
}
