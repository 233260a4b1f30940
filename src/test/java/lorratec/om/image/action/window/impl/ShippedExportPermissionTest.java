package lorratec.om.image.action.window.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.LorratecProperties;

/**
 * The 2D viewer's File > "Export As" (and with it the M.P.R. window's "Export in DICOM" and the video
 * window's export, whose subsequence buttons need its action) is offered only with exportPermission = yes:
 * every shipped viewer sets it.
 */
class ShippedExportPermissionTest {

	@Test
	void everyViewerOffersExportAs() throws Exception {
		for (String viewer : new String[] {"tmr", "tmrhe", "tmrgp", "tmrl"}) {
			LorratecProperties cfg = new LorratecProperties(true);
			cfg.includeThisFile(viewer + ".lorratec.cfg", "entity/" + viewer + "/cfg", true, "=");
			thisLorratecApplication.setProperty("exportPermission", cfg.getProperty("exportPermission", ""));
			assertTrue(new FileExportAsAction(null).isValid(), viewer);
		}
	}
}
