package lorratec.om.image.dicomprint.ui.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;

/**
 * The default film layout, taken from the last used layouts with the old single default as fallback.
 */
class DicomPrintLayoutPresetManagerTest {

	@TempDir
	static Path dir;

	private static DicomPrintLayoutPresetManager manager;

	@BeforeAll
	static void writeTwoLayouts() throws Exception {
		// user parameters kept on a server (none here), so the last used list is not written to a file
		thisLorratecApplication.setUserPropertiesSavedOnServer();
		Path layoutDir = Files.createDirectories(dir.resolve("dicomPrintLayout"));
		Files.writeString(layoutDir.resolve("one.dcmPrtLayout"), "name=One\nrows=1\ncolumns=1\nportrait=true\ndescription=\nboxes=0\n");
		Files.writeString(layoutDir.resolve("four.dcmPrtLayout"), "name=Four\nrows=2\ncolumns=2\nportrait=true\ndescription=\nboxes=0,1,2,3\n");
		// One manager is shared by both tests, so each test sets the properties it relies on.
		manager = new DicomPrintLayoutPresetManager(dir.toFile());
	}

	@Test
	void lastUsedLayoutsThatWereAllDeletedFallBackToAnExistingLayout() {
		// No layout is named "Deleted", so the last used list yields nothing.
		thisLorratecApplication.setProperty("filmer.layouts.lastUsed", "Deleted");

		String first = manager.getAllPreset().get(0).getName();
		assertEquals(first, manager.getDefaultPreset());
	}

	@Test
	void oldDefaultLayoutIsKeptWhenNoLayoutWasUsedYet() {
		String first = manager.getAllPreset().get(0).getName();
		// The other layout is picked so that the result cannot come from the first-layout
		// fallback.
		String other = first.equals("One") ? "Four" : "One";
		// An empty last used list means no layout was used yet, so the old single default applies.
		thisLorratecApplication.setProperty("filmer.layouts.lastUsed", "");
		thisLorratecApplication.setProperty("defaultDicomPrintLayout", other);

		assertEquals(other, manager.getDefaultPreset());
	}
}
