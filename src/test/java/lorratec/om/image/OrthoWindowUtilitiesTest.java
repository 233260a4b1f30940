package lorratec.om.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;

/**
 * The viewer of tmd (Manage studies, Open) builds its MPR actions from the default layout: with the
 * extensions that tmd ships, the fixed default "OrthoNew" is no layout of the MPR factory and the
 * first available one is taken.
 */
class OrthoWindowUtilitiesTest {

	@Test
	void defaultLayoutFallsBackToTheFirstLayoutOfTheShippedFactory() {
		// The path is resolved against the working directory, which must be the project root.
		thisLorratecApplication.setProperty("localExtension", new File("entity/tmd/cfg/extension.lorratec.cfg").getAbsolutePath());
		ExtensionManager.loadExtensionsFromConfigFile();

		// "OrthoNew" is not a layout of this factory, so the first available layout is taken.
		assertEquals(OrthoWindowUtilities.getAvailableLayouts().get(0).getId(), OrthoWindowUtilities.getDefaultLayout().getId());
		assertEquals("Axial", OrthoWindowUtilities.getDefaultLayout().getId());
	}
}
