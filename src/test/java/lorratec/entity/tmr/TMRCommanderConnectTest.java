/*
 * Runs a TMRCommander inside a throwaway installation in a temporary directory. Setup generates a
 * profile and keys with KeyCreator, writes a static and an entity configuration, points user.dir
 * there and builds the application. doctor1 is then signed in through a client session and a user
 * instance. The commander receives a failing CONNECT for another user, borneGUIrefreshing is
 * cleared, and a CONNECT for doctor1 follows; the flag rising again shows that the second CONNECT
 * was tried.
 */
package lorratec.entity.tmr;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.generic.userPreferences.UserInstance;
import lorratec.net.ClientSession;
import lorratec.net.ClientSessionManager;
import lorratec.security.keyCreator.KeyCreator;

/**
 * tmr driven by an EPR: after a CONNECT that fails, which signs doctor1 out, a CONNECT of doctor1 is tried
 * (not taken for a CONNECT of the signed-in user). Needs a display.
 */
class TMRCommanderConnectTest {

	@TempDir
	Path dir;

	@Test
	void aConnectOfTheUserSignedOutByAFailedConnectIsTried() throws Exception {
		// Skipped when no display is available, because the commander builds real windows.
		assumeFalse(GraphicsEnvironment.isHeadless());
		Path cfg = Files.createDirectories(dir.resolve("cfg"));
		Path profiles = dir.resolve("profiles");
		// A false result from KeyCreator fails the test before any configuration is written.
		assertTrue(new KeyCreator().process(new String[] { "-o" + profiles, "entity", "tmr", "tmr.hospital.fr", "tmr.hospital.fr", "127.0.0.1", "4019", "tmr" }));
		Files.writeString(dir.resolve("static.lorratec.cfg"), "globalName = tmr\nlocalCfgPath = " + cfg + "\nstandAlone = true\nuserInteractive = no\n");
		// localProfilePath and privateKeyPath both point at the KeyCreator output. Each browser
		// table is given one column and one sub-column.
		Files.writeString(cfg.resolve("tmr.lorratec.cfg"), "lorratecName = tmr.hospital.fr\nlocalProfilePath = " + profiles + "\nprivateKeyPath = " + profiles
				+ "\nforceUsingOldProfilesAndKeys = true\ncheckForEPRLink = yes\n"
				+ "columnList = study.patient.name\nsubList = study.patient.id\ncolumnListOnePatient = study.modality\nsubListOnePatient = study.description\n"
				+ "columnWidthOnePatient = 80\ncolumnSortOnePatient = 1\ncolumnListSeveralPatients = study.patient.name\nsubListSeveralPatients = study.description\n"
				+ "columnWidthSeveralPatients = 80\ncolumnSortSeveralPatients = 1\ncolumnListExamsOnePatient = study.examindex\nsubListExamsOnePatient = study.examtype\n"
				+ "columnWidthExamsOnePatient = 80\ncolumnSortExamsOnePatient = 1\ncolumnListExamsSeveralPatients = study.patient.name\n"
				+ "subListExamsSeveralPatients = study.examtype\ncolumnWidthExamsSeveralPatients = 80\ncolumnSortExamsSeveralPatients = 1\n");
		String userDir = System.getProperty("user.dir");
		// The old user.dir is kept so finally can restore it; the application is built with dir as
		// its working directory.
		System.setProperty("user.dir", dir.toString());
		try {
			new thisLorratecApplication();
			// The two window factories are loaded before the commander is built; their names are
			// used as they stand.
			ExtensionManager.loadExtension("telvetro.om.image.OrthoWindow.OrthoWindowFactory", "telvetro.om.image.mpr.MprImageWindowFactory");
			TMRCommander commander = new TMRCommander(new TMRCommand(new String[0]));
			// doctor1 signed in: its session and user instance
			ClientSession session = new ClientSession();
			session.setUserLogin("doctor1");
			ClientSessionManager.setSession(session);
			thisLorratecApplication.setCurrentUserInstance(new UserInstance(null, "doctor1@tms.hospital.fr", "doctor1",
					UserInstance.UserInstanceStatus.Active, UserInstance.TMHomeUserStatus.NotAllowed, false));

			// There is no server to reach, so this CONNECT fails; true is passed to both calls as
			// it stands.
			commander.checkLogin(new TMRCommand(new String[] { "-login=doctor2", "-password=wrong", "CONNECT" }), true); // fails: no server
			// Cleared by hand so that only the doctor1 CONNECT can raise it again.
			commander.borneGUIrefreshing = false;
			commander.checkLogin(new TMRCommand(new String[] { "-login=doctor1", "-password=secret1", "CONNECT" }), true);

			assertTrue(commander.borneGUIrefreshing); // raised just before the connection is tried
		} finally {
			// The session, user instance and user.dir are process-wide, so they are reset even
			// when an assertion fails.
			ClientSessionManager.setSession(null);
			thisLorratecApplication.setCurrentUserInstance(null);
			System.setProperty("user.dir", userDir);
		}
	}
}
