/*
 * Opens tmpc's physician editor on a physician who has one of two layouts, after loading the
 * issuer configuration that the dialog needs. It then checks that the dialog's selected layouts
 * are that one alone.
 */
package lorratec.entity.tmpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import lorratec.db.Doctor;
import lorratec.db.identifier.IssuerManager;
import lorratec.entity.tmpTool.LayoutLight;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.couple;

/**
 * tmpc's physician editor (Doctors > Referring physicians, Edit) opens on the layouts that the physician has, so
 * OK keeps them. Needs a display.
 */
class NewReferringTest {

	@Test
	void editingAPhysicianKeepsItsOwnLayouts() {
		// The dialog is Swing, so the test is skipped without a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		thisLorratecApplication.setProperty(IssuerManager.ID_ISSUERS_PROPERTY_NAME, "HOSP,Hospital Id,1.2.250.1");
		thisLorratecApplication.setProperty(IssuerManager.LOCAL_OID_PROPERTY_NAME, "1.2.250.1");
		// Reload so the IssuerManager singleton uses the two properties just set before the dialog
		// reads it.
		IssuerManager.getInstance().reloadIssuerMap();
		Vector<LayoutLight> layouts = new Vector<>(List.of(new LayoutLight("web", "Web", null), new LayoutLight("cd", "CD", null)));
		// The physician has only "cd"; "web" is offered but not selected.
		NewReferring dialog = new NewReferring(new Doctor("SMITH^ANNA", "1234", null), List.of(new couple<>("cd", null)), layouts);

		// The first element of each couple is the layout name.
		assertEquals(List.of("cd"), dialog.getDoctorLayouts().stream().map(c -> ((couple<?, ?>) c).getFirst()).toList());
	}
}
