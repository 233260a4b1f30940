/*
 * Loads VTK's Java wrappers and the vtkLorratec native library from one folder through
 * vtkLibrariesLoader, then imports a 2x2x2 volume of shorts and reads one voxel back. The folder
 * is a temporary one filled with symbolic links to the Debian wrapper files and to the built
 * library. The test is skipped when either is absent. Loading comes before the first
 * vtkImageImportLorratec is created, since that object's native methods need the libraries in
 * place.
 */
package telvetro.vtk.implementations.lorratec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vtk.vtkImageImportLorratec;

/**
 * Loading VTK on Linux as the MPR does: the folder that localVtkLibrary names holds Debian's VTK 9
 * Java wrappers (libvtk9-java) and the vtkLorratec library (stubs/native, built into
 * target/native); then a volume of two slices is imported and read back through VTK.
 */
class VtkLibrariesLoaderTest {

	/**
	 * Searches every /usr/lib/<dir>/java folder for an entry named vtk-Linux-… and returns the
	 * first one found, or null. A java folder that cannot be listed counts as empty instead of
	 * ending the search.
	 */
	private static File debianVtkFolder() throws IOException {
		try (Stream<Path> folders = Files.list(Path.of("/usr/lib"))) {
			return folders.map(p -> p.resolve("java"))
					.filter(Files::isDirectory)
					.flatMap(p -> {
						try {
							return Files.list(p);
						} catch (IOException e) {
							return Stream.empty();
						}
					})
					.filter(p -> p.getFileName().toString().startsWith("vtk-Linux-"))
					.map(Path::toFile).findFirst().orElse(null);
		}
	}

	@Test
	void loadsTheWrappersAndImportsSlices(@TempDir Path folder) throws Exception {
		File debian = debianVtkFolder();
		File lorratec = new File("target/native/libvtkLorratec.so").getAbsoluteFile();
		// assumeTrue marks the test as skipped, not failed, on machines without these files.
		assumeTrue(debian != null && lorratec.exists(), "libvtk9-java or target/native/libvtkLorratec.so missing");
		// Each wrapper is linked under its own name, so the loader finds all libraries in the one
		// folder it is given.
		for (File wrapper : debian.listFiles()) {
			Files.createSymbolicLink(folder.resolve(wrapper.getName()), wrapper.toPath());
		}
		Files.createSymbolicLink(folder.resolve(lorratec.getName()), lorratec.toPath());

		new vtkLibrariesLoader(folder.toString()).loadVtkLibraries();

		vtkImageImportLorratec imageImport = new vtkImageImportLorratec();
		// A return of 0 is taken as success.
		assertEquals(0, imageImport.prepareImportBuffer(2, 2, 2, 2));
		imageImport.addShortSlice(0, new short[] { 1, 2, 3, 4 });
		imageImport.addShortSlice(1, new short[] { 5, 6, 7, 8 });
		imageImport.SetDataScalarTypeToShort();
		// Extent 0..1 on each axis gives 2x2x2 voxels, matching two slices of four values each.
		imageImport.SetDataExtent(0, 1, 0, 1, 0, 1);
		imageImport.SetWholeExtent(0, 1, 0, 1, 0, 1);
		imageImport.importAllSlices(true);
		imageImport.Update();
		// With x varying fastest, voxel (1,1) of slice 1 is index 1+2*1 = 3 of {5,6,7,8}, that is
		// 8.
		assertEquals(8.0, imageImport.GetOutput().GetScalarComponentAsDouble(1, 1, 1, 0));
		imageImport.cleanMemory();
	}
}
