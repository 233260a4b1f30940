/*
 * Checks the web tool against its shipped configuration in two ways. Media keys are computed by
 * CdSession from the webPublishDirTemplate read from that configuration; two media ids and patient
 * names give keys equal to the media ids. A patient id update must throw when webPublishDir is a
 * plain file. The second test loads WebCopyDevice as the ICdDevice extension and unloads it in
 * finally.
 */
package telvetro.entity.tmpTool.webtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.db.identifier.PersonIdentifier;
import lorratec.entity.tmpTool.Session;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecProperties;
import telvetro.entity.tmpTool.cdtool.CdSession;
import telvetro.entity.tmpTool.cdtool.ICdDevice;

/**
 * The web tool copies each medium into the folder of webPublishDir that its session key names; with the
 * shipped webPublishDirTemplate, two media (of two patients) get two folders, named after their media ids.
 */
class WebPublishDirTemplateTest {

	@Test
	void eachMediumGetsItsOwnFolder() throws Exception {
		LorratecProperties cfg = new LorratecProperties();
		// Reads the shipped configuration into cfg, from which the template is taken.
		thisLorratecApplication.includeThisFile("tmpTool.lorratec.cfg", "entity/tmpToolWeb/cfg", true, cfg);
		assertEquals("tmp.hospital.fr-2", key(cfg, "tmp.hospital.fr-2", "CTPATIENT ALPHA"));
		assertEquals("tmp.hospital.fr-3", key(cfg, "tmp.hospital.fr-3", "PETPATIENT BETA"));
	}

	private static String key(LorratecProperties cfg, String mediaId, String mediaName) throws Exception {
		Session session = new Session(null, mediaId, "web", mediaName, 1, "ENG", -1, null, null);
		// The session carries only this property from cfg; CdSession builds the key from it and
		// the session's own values.
		session.addProperty("webPublishDirTemplate", cfg.getMandatoryProperty("webPublishDirTemplate"));
		return new CdSession(session).getSessionKey();
	}

	@Test
	void patientIdUpdateThatCannotBePublishedFailsForItsSender(@TempDir Path dir) throws Exception {
		// the publication folder is a file: the update cannot be written there
		thisLorratecApplication.setProperty("webPublishDir", Files.createFile(dir.resolve("web")).toString());
		thisLorratecApplication.setProperty("webFtpDestination", "");
		// WebTool reaches its device as the ICdDevice extension; the returned extension is kept so
		// finally can unload it.
		ExtensionManager.loadExtension(ICdDevice.class.getName(), WebCopyDevice.class.getName());
		Extension device = ExtensionManager.getMandatoryExtension(ICdDevice.class.getName(), ICdDevice.class);
		try {
			WebTool tool = new WebTool();
			tool.init(new String[0]);
			// Not public, so it is reached by reflection and made accessible.
			Method update = WebTool.class.getDeclaredMethod("patientIdUpdate", List.class);
			update.setAccessible(true);
			// invoke wraps any exception the method throws in InvocationTargetException, so this
			// checks only that the update threw.
			assertThrows(InvocationTargetException.class, () -> update.invoke(tool, List.of(new PersonIdentifier("P123"))));
		} finally {
			// Unloads the device even when the assertion fails, so later tests do not get
			// WebCopyDevice.
			ExtensionManager.unloadExtension(device);
		}
	}
}
