package telvetro.om.image.mpr.workspaces;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import lorratec.generic.thisLorratecApplication;

/**
 * The layout actions of an M.P.R. window (Display > "New MPR layout" and the layout keys).
 */
class MprWorkSpacesManagerTest {

	@Test
	void layoutActionsAreRebuiltAfterAVrtPermissionChange() {
		// The permission is granted first, so the first count includes the 3D layouts that the
		// later revocation removes.
		thisLorratecApplication.setProperty("vrt.permission", "yes");
		MprWorkSpacesManager manager = new MprWorkSpacesManager();
		int actions = manager.getActions().size();

		thisLorratecApplication.setProperty("vrt.permission", "no");
		// The change is announced explicitly. The manager's action list is expected to follow this
		// notification.
		thisLorratecApplication.getProperties().firePropertiesChanged();

		// the 3D layouts are gone, the others stay
		int after = manager.getActions().size();
		assertTrue(after > 0 && after < actions, actions + " actions, then " + after);
	}
}
