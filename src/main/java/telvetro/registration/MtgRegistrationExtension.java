package telvetro.registration;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;
import java.util.Map;

import org.IXSAVEL.registration.RegistrationInterface;
import org.slf4j.Logger;

import lorratec.extension.Extension;
import lorratec.om.image.IAnatomicalComparison;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.anatomicalcomparison.v2.AnatomicalComparisonOffsets;
import lorratec.om.image.anatomicalcomparison.v2.AnatomicalComparisonV2;
import lorratec.om.image.viewer.ViewerType;

import telvetro.om.image.mpr.MprImageWindow;
import telvetro.vtk.implementations.vtkImageDataImpl;

import vtk.vtkImageData;

public class MtgRegistrationExtension implements Extension, IAnatomicalComparison {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    
    /** Name of the class to be loaded from the MTG registration lib. */
    private static final String REGISTRATOR_CLASS_NAME = "org.IXSAVEL.registration.Itk3DMRRigidRegistrationJava";
    /** List of libraries to be loaded. */
    private static final String[] LIB_LIST = new String[] {"libwinpthread-1", "libMTGImage", "lib3DRegistrationITK"};
    /** A flag that indicates if the libraries are loaded and the registrator ready or not. */
    private static boolean isLoaded = false;
    /** Extension index. */
    private String index;
    /** Object used to register datasets. */
    private RegistrationInterface registrator;

    @Override
    public AnatomicalComparisonOffsets compareAnatomy(List<ImageSliceViewer> viewers) {
        // Initiate the registrator.
        if (!isLoaded) {
            // Libraries are loaded once per process because isLoaded is static.
            loadLibraries();
            isLoaded = true;
        }
        // The registrator is per instance and is created on first use or after a failed attempt.
        if (registrator == null) {
            try {
                Class registratorClass = Class.forName(REGISTRATOR_CLASS_NAME);
                registrator = (RegistrationInterface) registratorClass.newInstance();
            }
            catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                // All this is instantiation stuff, it should not happen.
                LOGGER.error("Error during the initialization of the registrator.", e);
            }
        }
        if (registrator == null) {
            return null;
        }

        // At least two viewers are needed: index 0 is the fixed study, index 1 the moving one;
        // further viewers are ignored.
        if (viewers == null || viewers.size() < 2) {
            LOGGER.error("The MGT registration needs at least 2 displayed studies to compare");
            return null;
        }
        LOGGER.info("Anatomical comparison using MTG Registration mechanism");
        // Only two 3D viewers are handled; any other combination returns null.
        if (viewers.get(0).getImageWindowParam().getViewerType() == ViewerType.VIEWER_3D &&
                viewers.get(1).getImageWindowParam().getViewerType() == ViewerType.VIEWER_3D) {
            
            // The class MTG Registration needs the imageData vtk associated to the viewers.
            MprImageWindow fixedViewer = (MprImageWindow) viewers.get(0);
            MprImageWindow movingViewer = (MprImageWindow) viewers.get(1);
            
            // Registration needs the underlying vtkImageData; another output type returns null.
            if (fixedViewer.getCurrentVoxelData().getOutput() instanceof vtkImageDataImpl
                    && movingViewer.getCurrentVoxelData().getOutput() instanceof vtkImageDataImpl) {
                
                vtkImageData fixedData =
                        ((vtkImageDataImpl) fixedViewer.getCurrentVoxelData().getOutput()).getObject();
                vtkImageData movingData =
                        ((vtkImageDataImpl) movingViewer.getCurrentVoxelData().getOutput()).getObject();

                // Calculate the offset.
                registrator.SetFixedImage(fixedData);
                registrator.SetMovingImage(movingData);
                registrator.Run();
                // The result holds voxel offsets for x, y, z at indexes 0 to 2.
                double[] offsets = registrator.GetOutput();

                //The MTG registration returns a vector of offsets in voxels,
                // so we have to use the DICOM properties to convert the offsets.

                // Takes the middle dicom image into account to calculate
                // the pixel spacings of the series.

                int nbImages = movingViewer.getDicomStudy().getNbSlices();

                // Average slice thickness: total z extent over slice count, made positive, e.g.
                // 150 mm over 100 slices gives 1.5 mm.
                float zExtend = AnatomicalComparisonV2.getZExtendOfStudy(movingViewer.getDicomStudy());
                zExtend = zExtend / nbImages;
                zExtend = Math.abs(zExtend);
                // The middle slice stands for the whole series' pixel spacing, e.g. index 50 of
                // 100 slices.
                float pixelSpacingX = movingViewer.getDicomImages().get(nbImages / 2).getPixelSpacingX();
                float pixelSpacingY = movingViewer.getDicomImages().get(nbImages / 2).getPixelSpacingY();

                // Voxel offsets times spacing, truncated toward zero, e.g. 3.7 voxels × 0.8 mm
                // gives 2.
                return new AnatomicalComparisonOffsets((int) (offsets[0] * pixelSpacingX),
                        (int) (offsets[1] * pixelSpacingY), (int) (offsets[2] * zExtend));
            }
        }
        return null;
    }

    @Override
    public boolean setIndex(String index) {
        this.index = index;
        return true;
    }

    @Override
    public boolean loadExtension(Map<String, String> args) {
        return true;
    }

    @Override
    public boolean init(String[] args) {
        return true;
    }

    @Override
    public boolean finish() {
        return true;
    }

    @Override
    public Object execute(Object command) {
        return null;
    }

    @Override
    public String getIndex() {
        return index;
    }

    /**
     * Load the required libraries for MTG registration on 64 bits systems other than Mac OS X.
     */
    private void loadLibraries() {
        String sunArchDataModel = System.getProperty("sun.arch.data.model");
        String osName = System.getProperty("os.name");
        boolean is64Bit = sunArchDataModel != null && sunArchDataModel.equals("64");
        boolean isMacOsX = osName != null && osName.equalsIgnoreCase("Mac OS X");
        // On Mac OS X or a 32-bit JVM nothing is loaded; instantiating the registrator may then
        // fail.
        if (isMacOsX || !is64Bit) {
            LOGGER.error("MTG registration libraries not available for window 32bit and Mac OS X.");
        }
        else {
            for (String libName : LIB_LIST) {
                try {
                    System.loadLibrary(libName);
                }
                catch (Throwable e) {
                    // JVM error.
                    LOGGER.error("Error loading MTG registration library [{}].", libName, e);
                }
            }
        }
    }
}
