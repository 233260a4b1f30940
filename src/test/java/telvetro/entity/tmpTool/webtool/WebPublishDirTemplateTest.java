package telvetro.entity.tmpTool.webtool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import lorratec.entity.tmpTool.Session;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecProperties;
import telvetro.entity.tmpTool.cdtool.CdSession;

/**
 * The web tool copies each medium into the folder of webPublishDir that its session key names; with the
 * shipped webPublishDirTemplate, two media (of two patients) get two folders, named after their media ids.
 */
class WebPublishDirTemplateTest {

	@Test
	void eachMediumGetsItsOwnFolder() throws Exception {
		LorratecProperties cfg = new LorratecProperties();
		// Reads the shipped tmpTool.lorratec.cfg, so the test checks the template actually
		// delivered, not one written here.
		thisLorratecApplication.includeThisFile("tmpTool.lorratec.cfg", "entity/tmpToolWeb/cfg", true, cfg);
		// Two media ids and two patient names: each key is the media id, so the two media get
		// different folders.
		assertEquals("tmp.hospital.fr-2", key(cfg, "tmp.hospital.fr-2", "CTPATIENT ALPHA"));
		assertEquals("tmp.hospital.fr-3", key(cfg, "tmp.hospital.fr-3", "PETPATIENT BETA"));
	}

	private static String key(LorratecProperties cfg, String mediaId, String mediaName) throws Exception {
		// Only the media id and the name differ between the calls.
		Session session = new Session(null, mediaId, "web", mediaName, 1, "ENG", -1, null, null);
		session.addProperty("webPublishDirTemplate", cfg.getMandatoryProperty("webPublishDirTemplate"));
		// The key comes from the template and the session alone; nothing is copied.
		return new CdSession(session).getSessionKey();
	}
}
