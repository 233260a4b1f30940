/*
 * Checks how tmas element contexts are loaded. Each test writes a small tab-separated context file
 * into a per-test temporary folder, loads it into a SunrasterElementCtx or through
 * ColoredImageRoughManager, and asserts on the public fields or on the shared ElementCtxManager.
 * The folder test builds its Folder tree in memory and uses no file.
 */
package lorratec.entity.tmas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.cti.ImportManager;
import telvetro.entity.tmas.coloredImage.ColoredImageElementCtx;
import telvetro.entity.tmas.coloredImage.ColoredImageRoughManager;
import telvetro.entity.tmas.sunraster.SunrasterElementCtx;

/**
 * The element context files of tmas: their RECEIVER lines give the receivers of the documents, their FORCENAME
 * lines the name read from the input; a folder emptied completely loses all its sub-folders.
 */
class ElementCtxTest {

	/**
	 * An instance field, so JUnit gives each test a fresh folder and no context file carries over
	 * between tests.
	 */
	@TempDir
	Path tmp;

	@Test
	void receiverLinesGiveTheReceiversAndTheReceiversToParse() throws Exception {
		// The NAME line gives one receiver; the PARSE line's four trailing fields become one
		// entry, kept as a list of its own.
		Path ctx = Files.writeString(tmp.resolve("a.sunraster.elctx"),
				"RECEIVER\tNAME\tdoctor1\nRECEIVER\tPARSE\tPATIENT\tNONE\tx\ty\n");
		ElementCtx elementCtx = new SunrasterElementCtx();
		elementCtx.loadFromFile(ctx.toString());
		assertEquals(List.of("doctor1"), elementCtx.receiver);
		assertEquals(List.of(List.of("PATIENT", "NONE", "x", "y")), elementCtx.toParseReceiver);
	}

	@Test
	void forceNameLineTakesTheNameFromTheInput() throws Exception {
		// "HEADER0123" is exactly 10 characters, so offset 10 starts at SMITH^ANN. The 12 bytes
		// read from there cover those 9 characters and the three NULs.
		Path input = Files.writeString(tmp.resolve("scan.v"), "HEADER0123SMITH^ANN\0\0\0");
		Path ctx = Files.writeString(tmp.resolve("b.sunraster.elctx"), "FORCENAME\t10\t12\tstring\tDr-\t-CT\n");
		ElementCtx elementCtx = new SunrasterElementCtx();
		elementCtx.loadFromFile(ctx.toString());
		// Must follow loadFromFile, because the FORCENAME rule (offset, length, prefix Dr-, suffix
		// -CT) comes from the file.
		elementCtx.setName(new ImportManager(input.toString()));
		assertEquals("Dr-SMITH^ANN-CT ", elementCtx.name);
	}

	@Test
	void folderEmptiedCompletelyLosesAllItsSubFolders() {
		Folder folder = new Folder();
		folder.setFolderInfo(new FolderInfo(0, FolderInfo.DOCUMENT, "patient"));
		// Two empty sub-folders; the expected result is an empty list, not a null one.
		folder.setRefFolder(new Vector<>(List.of(new Folder(), new Folder())));
		folder.removeFolderContentCompletely();
		assertEquals(List.of(), folder.getRefFolder());
	}

	@Test
	void coloredImageElementContextFilesAreLoaded() throws Exception {
		Files.writeString(tmp.resolve("photo.coloredImage.elctx"), "RECEIVER\tNAME\tdoctor1\n");
		// Points the manager at the temporary folder, where the file's .coloredImage.elctx suffix
		// marks it as a colored-image context.
		thisLorratecApplication.setProperty("localCtxFiles", tmp.toString());
		new ColoredImageRoughManager().loadTheElementCtx();
		// Counts only colored-image contexts, because the ElementCtxManager singleton may already
		// hold contexts of other kinds.
		assertEquals(1, ElementCtxManager.getInstance().getElementCtxs().stream().filter(ColoredImageElementCtx.class::isInstance).count());
	}
}
