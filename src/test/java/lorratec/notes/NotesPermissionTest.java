package lorratec.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The notesPermission value of the configuration decides whether the notes window shows and lets
 * the user add a note: levels are ordered, any case is accepted, an unknown value grants nothing.
 */
class NotesPermissionTest {

	@Test
	void configuredLevelGrantsItselfAndTheLevelsBelow() {
		// Mixed case must still map to MANAGE.
		NotesPermission manage = NotesPermission.computeFromPropertyValue("Manage");
		assertEquals(NotesPermission.MANAGE, manage);
		assertTrue(manage.isAllowedTo(NotesPermission.ADD) && manage.isAllowedTo(NotesPermission.VIEW));
		// A lower level never grants a higher one: VIEW does not allow ADD.
		assertFalse(NotesPermission.computeFromPropertyValue("view").isAllowedTo(NotesPermission.ADD));
		// A value that names no level maps to NONE instead of failing.
		assertEquals(NotesPermission.NONE, NotesPermission.computeFromPropertyValue("write"));
	}
}
