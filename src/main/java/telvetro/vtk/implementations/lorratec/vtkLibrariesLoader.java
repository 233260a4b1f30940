/*
 * Loads the native VTK libraries and vtkLorratec once per JVM, choosing file names, folders and
 * extra runtime libraries by operating system. A static flag, set only after a full load sequence
 * succeeds, makes later calls return at once. macOS uses file names with a version suffix. Linux
 * loads only the Java wrapper files found in the configured folder. Other systems first put C++
 * runtime libraries at the front and, on a 32-bit JVM, load older runtimes before the rest. Every
 * branch goes through loadLibraries, which loads from the folder when the file exists and
 * otherwise by name through java.library.path.
 */
package telvetro.vtk.implementations.lorratec;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

import telvetro.vtk.enums.VtkLoggerSubCategory;

public class vtkLibrariesLoader {

    /**
     * Static, so all loader instances share it; it becomes true only when a whole load sequence
     * finishes without an exception.
     */
    private static boolean libraryLoaded = false;
    /**
     * Folder holding the native libraries. On the branch that is neither macOS nor Linux, a 64-bit
     * JVM uses its W64 subfolder instead.
     */
    private final String vtkLibraryPathProperty;
    /**
     * When true, every library is resolved by name through java.library.path and the folder is
     * ignored.
     */
    private boolean useLoadLibraryApi = false;

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR, VtkLoggerSubCategory.VTK);

    public vtkLibrariesLoader(String vtkLibraryPathProperty) {
        this.vtkLibraryPathProperty = vtkLibraryPathProperty;
    }

    /**
     * Exceptions raised while loading are turned into UnsatisfiedLinkError carrying their message.
     * An UnsatisfiedLinkError thrown inside is an Error, not an Exception, so it passes through
     * unchanged.
     */
    public void loadVtkLibraries() throws UnsatisfiedLinkError {
        try {
            if (!libraryLoaded) {
                String sunArchDataModel = System.getProperty("sun.arch.data.model");
                String osName = System.getProperty("os.name");
                // A JVM that does not report its data model counts as 32-bit.
                boolean is64Bit = sunArchDataModel != null && sunArchDataModel.equals("64");
                boolean isMacOsX = (osName != null && osName.equalsIgnoreCase("Mac OS X"));
                boolean isLinux = (osName != null && osName.equalsIgnoreCase("Linux"));

                // Combined with ".1" in the macOS branch to form the suffix of the versioned file
                // names.
                String vtkVersion = "-8.1";

                // Libraries load in list order, and vtkLorratec comes last.
                String[] librariesArray = new String[]{
                        "vtksys",
                        "vtkCommonCore",
                        "vtkCommonColor",
                        "vtkCommonMath",
                        "vtkCommonMisc",
                        "vtkCommonSystem",
                        "vtkCommonTransforms",
                        "vtkCommonDataModel",
                        "vtkCommonExecutionModel",
                        "vtkCommonComputationalGeometry",
                        "vtkImagingCore",
                        "vtkImagingColor",
                        "vtkImagingSources",
                        "vtkImagingGeneral",
                        "vtkFiltersCore",
                        "vtkFiltersGeneral",
                        "vtkImagingFourier",
                        "vtkImagingHybrid",
                        "vtkalglib",
                        "vtkzlib",
                        "vtklz4",
                        "vtkjpeg",
                        "vtkpng",
                        "vtktiff",
                        "vtkmetaio",
                        "vtkDICOMParser",
                        "vtkexpat",
                        "vtkhdf5",
                        "vtkhdf5_hl",
                        "vtkfreetype",
                        "vtkgl2ps",
                        "vtkglew",
                        "vtkproj4",
                        "vtklibharu",
                        "vtkjsoncpp",
                        "vtkWrappingJava",
                        "vtkCommonCoreJava",
                        "vtkCommonColorJava",
                        "vtkCommonMathJava",
                        "vtkCommonMiscJava",
                        "vtkCommonSystemJava",
                        "vtkCommonTransformsJava",
                        "vtkCommonDataModelJava",
                        "vtkCommonExecutionModelJava",
                        "vtkCommonComputationalGeometryJava",
                        "vtkImagingCoreJava",
                        "vtkImagingColorJava",
                        "vtkImagingSourcesJava",
                        "vtkImagingGeneralJava",
                        "vtkFiltersCoreJava",
                        "vtkFiltersGeneralJava",
                        "vtkImagingFourierJava",
                        "vtkImagingHybridJava",
                        "vtkIOCore",
                        "vtkIOCoreJava",
                        "vtkIOLegacy",
                        "vtkIOLegacyJava",
                        "vtkIOImage",
                        "vtkIOImageJava",
                        "vtkIOXMLParser",
                        "vtkIOXMLParserJava",
                        "vtkIOXML",
                        "vtkIOXMLJava",
                        "vtkIOEnSight",
                        "vtkIOEnSightJava",
                        "vtkParallelCore",
                        "vtkParallelCoreJava",
                        "vtkFiltersCore",
                        "vtkFiltersCoreJava",
                        "vtkFiltersStatistics",
                        "vtkFiltersStatisticsJava",
                        "vtkFiltersGeneral",
                        "vtkFiltersGeneralJava",
                        "vtkFiltersSources",
                        "vtkFiltersSourcesJava",
                        "vtkFiltersGeometry",
                        "vtkFiltersGeometryJava",
                        "vtkFiltersExtraction",
                        "vtkFiltersExtractionJava",
                        "vtkFiltersModeling",
                        "vtkFiltersModelingJava",
                        "vtkFiltersImaging",
                        "vtkFiltersImagingJava",
                        "vtkRenderingCore",
                        "vtkRenderingCoreJava",
                        "vtkFiltersHybrid",
                        "vtkFiltersHybridJava",
                        "vtkRenderingVolume",
                        "vtkRenderingVolumeJava",
                        "vtkRenderingFreetype",
                        "vtkRenderingFreetypeJava",
                        "vtkRenderingAnnotation",
                        "vtkRenderingAnnotationJava",
                        "vtkRenderingOpenGL2",
                        "vtkRenderingOpenGL2Java",
                        "vtkImagingMath",
                        "vtkImagingMathJava",
                        "vtkImagingMorphological",
                        "vtkImagingMorphologicalJava",
                        "vtkImagingStatistics",
                        "vtkImagingStatisticsJava",
                        "vtkImagingStencil",
                        "vtkImagingStencilJava",
                        "vtkInteractionStyle",
                        "vtkInteractionStyleJava",
                        "vtkInteractionWidgets",
                        "vtkInteractionWidgetsJava",
                        "vtkInteractionImage",
                        "vtkInteractionImageJava",
                        "vtkRenderingLOD",
                        "vtkRenderingLODJava",
                        "vtkRenderingImage",
                        "vtkRenderingImageJava",
                        "vtkRenderingContext2D",
                        "vtkRenderingContext2DJava",
                        "vtkRenderingGL2PSOpenGL2",
                        "vtkRenderingGL2PSOpenGL2Java",
                        "vtkRenderingLabel",
                        "vtkRenderingLabelJava",
                        "vtkRenderingContextOpenGL2",
                        "vtkRenderingContextOpenGL2Java",
                        "vtkRenderingVolumeOpenGL2",
                        "vtkRenderingVolumeOpenGL2Java",
                        "vtkInfovisCore",
                        "vtkInfovisCoreJava",
                        "vtkInfovisLayout",
                        "vtkInfovisLayoutJava",
                        "vtkChartsCore",
                        "vtkChartsCoreJava",
                        "vtkIOExport",
                        "vtkIOExportJava",
                        "vtkIOExportOpenGL2",
                        "vtkIOExportOpenGL2Java",
                        "vtkViewsCore",
                        "vtkViewsCoreJava",
                        "vtkViewsContext2D",
                        "vtkViewsContext2DJava",
                        "vtkViewsInfovis",
                        "vtkViewsInfovisJava",
                        "vtkGeovisCore",
                        "vtkGeovisCoreJava",
                        "vtkLorratec"

                };
                // Copied into a mutable list because the branch for other systems inserts runtime
                // library names at its front.
                List<String> libraries = new ArrayList<String>(Arrays.asList(librariesArray));
                if (isMacOsX) {
                    String arch = System.getProperty("os.arch");
                    // A PowerPC Mac is rejected before any library is loaded.
                    if ("ppc".equals(arch)) {
                        throw new UnsatisfiedLinkError("VTK not available on Mac OS X (PowerPC)");
                    }
                    List<String> librariesMac = new ArrayList<>();
                    for (String library : libraries) {
                        // On macOS, the Java wrapper and vtkLorratec files are unversioned, while
                        // the core libraries and vtkWrappingJava carry the version suffix, e.g.
                        // libvtkCommonCore-8.1.1.dylib.
                        if (library.equals("vtkLorratec") || (library.contains("Java") && !library.equals("vtkWrappingJava"))) {
                            // E.g. vtkImagingCoreJava becomes libvtkImagingCoreJava.dylib, while
                            // vtkzlib becomes libvtkzlib-8.1.1.dylib.
                            librariesMac.add("lib" + library + ".dylib");
                        } else {
                            librariesMac.add("lib" + library + vtkVersion + ".1.dylib");
                        }

                    }
                    // On macOS, a load failure is logged and rethrown, so libraryLoaded stays
                    // false.
                    File vtkPath = new File(vtkLibraryPathProperty).getAbsoluteFile();
                    try {
                        // The names are already full file names, so mapping is turned off.
                        loadLibraries(librariesMac, vtkPath, false);
                        LOGGER.info("All librariesMac has been loaded, now lets load vtkLorratec");
                    } catch (Exception e) {
                        LOGGER.error("Could not load some VTK libraries from " + vtkPath, e);
                        // Wrapped so that callers only ever see UnsatisfiedLinkError from this
                        // branch.
                        throw new UnsatisfiedLinkError("Can't initialize VTK ! " + e.getMessage());
                    }
                } else if (isLinux) {
                    // Linux (Debian's libvtk9-java): the folder holds the Java wrappers
                    // lib<name>Java.so, which find their versioned VTK libraries through the
                    // system linker; the wrappers of the list that the folder holds are loaded,
                    // after jawt that the rendering wrappers link against, then vtkLorratec (from
                    // the folder, else from java.library.path).
                    loadJavaLibraries();
                    File vtkPath = new File(vtkLibraryPathProperty).getAbsoluteFile();
                    // Publishes the resolved folder as the vtk.lib.dir system property.
                    System.setProperty("vtk.lib.dir", vtkPath.getAbsolutePath());
                    List<String> librariesLinux = new ArrayList<>();
                    for (String library : libraries) {
                        // System.mapLibraryName gives the platform file name, e.g.
                        // vtkCommonCoreJava becomes libvtkCommonCoreJava.so. Wrappers missing from
                        // the folder are skipped, and vtkLorratec is kept even when it is absent.
                        if ((library.endsWith("Java") && new File(vtkPath, System.mapLibraryName(library)).exists()) || library.equals("vtkLorratec")) {
                            librariesLinux.add(library);
                        }
                    }
                    loadLibraries(librariesLinux, vtkPath, true);
                } else {

                    // The C++ runtime libraries are put at the front of the list, so they load
                    // before the VTK libraries.
                    libraries.add(0, "concrt140");
                    // Each insert at index 0 goes before the previous one, so the final order is
                    // vcruntime140, msvcp140, concrt140, then the VTK list.
                    libraries.add(0, "msvcp140");
                    libraries.add(0, "vcruntime140");

                    // On this branch a jawt failure is only logged, and loading continues.
                    try {
                        loadJavaLibraries();
                    } catch (UnsatisfiedLinkError e) {
                        LOGGER.error("Problem while loading", e);
                    }
                    File vtkPath;
                    // A 64-bit JVM takes its libraries from the W64 subfolder.
                    if (is64Bit) {
                        vtkPath = new File(vtkLibraryPathProperty, "W64");
                    } else {
                        vtkPath = new File(vtkLibraryPathProperty);
                    }

                    // Publishes the chosen folder as vtk.lib.dir, the same property the Linux
                    // branch sets.
                    System.setProperty("vtk.lib.dir", vtkPath.getAbsolutePath());

                    // 32 bit JVM: load the matching runtime libraries first, depending on the OS version
                    if (!is64Bit) {
                        // 5.1 is the fallback when os.version does not parse as a float; e.g.
                        // "6.1" parses to 6.1 and takes the first branch.
                        float osVersion = 5.1f;
                        try {
                            osVersion = Float.parseFloat(System.getProperty("os.version"));
                        } catch (NumberFormatException e) {
                            LOGGER.error("Impossible to find OS version: " + System.getProperty("os.version"));
                        }
                        try {
                            List<String> librariesOsVersion = new ArrayList<>();
                            // Versions of 5.1 and above load two runtime libraries, lower versions
                            // four. A failure here is only logged and the main load still runs.
                            if (osVersion >= 5.1f) {
                                librariesOsVersion.add("msvcr71");
                                librariesOsVersion.add("msvcp71");
                                loadLibraries(librariesOsVersion, vtkPath, true);
                            } else {
                                librariesOsVersion.add("msvcr71");
                                librariesOsVersion.add("msvcp71");
                                librariesOsVersion.add("msvcr90");
                                librariesOsVersion.add("msvcp90");
                                loadLibraries(librariesOsVersion, vtkPath, true);
                            }
                        } catch (UnsatisfiedLinkError e) {
                            LOGGER.error("Problem while checking versions", e);
                        }
                    }

                    // Any library that cannot be found raises FileNotFoundException, which the
                    // outer catch turns into UnsatisfiedLinkError, leaving libraryLoaded false.
                    loadLibraries(libraries, vtkPath, true);
                }

                // Reached only when the chosen branch finished without throwing.
                libraryLoaded = true;
            }

        } catch (Exception e) {
            throw new UnsatisfiedLinkError("Can't initialize VTK ! " + e.getMessage());
        }
    }

    /**
     * Loads jawt from the bin folder of the running JVM. If that fails and a VTK folder is
     * configured, it tries that folder instead. If the first attempt fails and no folder is set,
     * jawt stays unloaded without an error. A failed fallback becomes UnsatisfiedLinkError.
     */
    private void loadJavaLibraries() throws UnsatisfiedLinkError {
        try {
            File path = new File(System.getProperty("java.home"), "bin");
            List<String> libraries = new ArrayList<>();
            libraries.add("jawt");
            try {
                loadLibraries(libraries, path, true);
            } catch (Exception e) {
                if (vtkLibraryPathProperty != null && !vtkLibraryPathProperty.isEmpty()) {
                    path = new File(vtkLibraryPathProperty);
                    loadLibraries(libraries, path, true);
                }
            }
        } catch (Exception e) {
            throw new UnsatisfiedLinkError("Can't load java library ! " + e.getMessage());
        }
    }

    /**
     * Loads each name in order and stops at the first failure. With mapLibraryNames, each name is
     * first turned into a platform file name. An existing regular file in the folder is loaded by
     * absolute path. Otherwise System.loadLibrary searches java.library.path by name, and a
     * failure there becomes FileNotFoundException naming the file. With useLoadLibraryApi set, the
     * folder is skipped and loadLibrary errors propagate unchanged.
     */
    private void loadLibraries(List<String> libraries, File directory, boolean mapLibraryNames) throws FileNotFoundException {
        for (String library : libraries) {
            String libraryName = mapLibraryNames ? System.mapLibraryName(library) : library;
            File absolutePath = new File(directory, libraryName).getAbsoluteFile();
            if (useLoadLibraryApi) {
                System.loadLibrary(library);
            } else {
                if (absolutePath.exists() && !absolutePath.isDirectory()) {
                    Runtime.getRuntime().load(absolutePath.getAbsolutePath());
                } else {
                    try {
                        System.loadLibrary(library);
                    } catch (Throwable e) {
                        throw new FileNotFoundException(libraryName);
                    }
                }
            }
        }
    }

    public boolean useLoadLibraryApi() {
        return this.useLoadLibraryApi;
    }

    /**
     * Only affects loads made after it is set, and has no effect once libraryLoaded is true.
     */
    public void setUseLoadLibraryApi(boolean useLoadLibraryApi) {
        this.useLoadLibraryApi = useLoadLibraryApi;
    }

}
