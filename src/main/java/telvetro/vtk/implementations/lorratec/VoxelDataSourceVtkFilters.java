/*
 * Builds and feeds a VTK image pipeline that turns imported voxel slices into a vtkImageData
 * volume. The first doImport call builds the import source through updateVtkPipeLine and sizes its
 * native buffer. Each doImport call stores one slice and copies it to other positions. The two
 * decompression callbacks push the buffered slices into VTK and rebuild the output chain, which
 * runs the import, an optional RGB extraction, optional fusion filters and an EmptyVtkFilter. Two
 * flags shared by these methods, importInitialized and areSlicesImported, decide whether objects
 * are created and whether the pipeline is updated and its geometry read back.
 */
package telvetro.vtk.implementations.lorratec;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

import telvetro.vtk.enums.VtkLoggerSubCategory;
import telvetro.vtk.interfaces.lorratec.VoxelDataSourceVtkFiltersInterface;
import telvetro.vtk.interfaces.lorratec.vtkLorratecObjectBaseInterface;

import vtk.vtkImageData;
import vtk.vtkImageExtractComponents;
import vtk.vtkImageImportLorratec;

/**
 * Registered with VTK's Java object manager through its base class, and reports
 * VoxelDataSourceVtkFiltersInterface as its interface class.
 */
public class VoxelDataSourceVtkFilters extends VtkLorratecObjectBase {
    static final String LOG_PREFIX = "VoxelDataSourceVtkFilters: ";

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR, VtkLoggerSubCategory.VTK);

    private static final Logger IMPORT_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MPR, VtkLoggerSubCategory.VTK_IMPORT);

    /**
     * Source of every output chain; created by updateVtkPipeLine while importInitialized is false,
     * and set to null by cleanMemory.
     */
    private vtkImageImportLorratec imageImport;
    /**
     * End of the current output chain, replaced on every updateVtkPipeLine call and handed out by
     * getOutput.
     */
    private vtkImageData output;
    /**
     * Last stage appended to every output chain; built once in the constructor.
     */
    private EmptyVtkFilter emptyFilter;

    /**
     * Created only for colour data (see isColorData); it keeps components 0 to 2 of the
     * four-component import.
     */
    private vtkImageExtractComponents extractComponents;

    /**
     * Set once doImport has allocated the native buffer; from then on updateVtkPipeLine reuses the
     * existing import and extraction objects instead of creating new ones.
     */
    private boolean importInitialized = false;

    /**
     * Set by the decompression callbacks; until then updateVtkPipeLine neither updates the
     * pipeline nor fills bounds, spacing, dimensions or extent in its result.
     */
    private boolean areSlicesImported = false;

    /**
     * Replaced by each entry point with the params it receives, so it always holds the most recent
     * ones.
     */
    private VoxelDataSourceVtkFiltersParam params;

    /**
     * Created the first time the params carry fusion settings, then reused.
     */
    private VoxelDataSourceFusionVtkFilters fusionVtkFilters;

    public VoxelDataSourceVtkFilters() {
        emptyFilter = new EmptyVtkFilter();
    }

    /**
     * Stores one slice of pixels at a z position of the native buffer, then copies it to each
     * position in imagePositionsToUpdate. The sizes come from filtersParam, which also replaces
     * the stored params. The Java type of the pixel array picks the add method. Any other type is
     * logged and not stored, but the copies still run.
     */
    public void doImport(Object arrayOfPixels, int position,
                         int[] imagePositionsToUpdate,
                         VoxelDataSourceVtkFiltersParam filtersParam) throws RemoteException {
        this.params = filtersParam;
        int xSize = this.params.getxSize();
        int ySize = this.params.getySize();
        int zSize = this.params.getzSize();
        int dataSize = params.getDataSize();
        if (!importInitialized) {
            // Asks the JVM to collect garbage before the large native allocation that follows.
            System.gc();
            updateVtkPipeLine(this.params);

            // E.g. 512 x 512 x 300 slices of 2 bytes gives 157286400 bytes, logged as 150 MB; the
            // long cast keeps the product from overflowing int.
            LOGGER.info(MessageFormat.format(LOG_PREFIX + "malloc of {0} Mbytes (x size={1}, y size={2}, z size={3}, data size={4} bytes)",
                    Math.round((long) xSize * ySize * zSize * dataSize / 1048576),
                    xSize, ySize, zSize, dataSize));

            // A negative result means the native allocation failed. One retry follows two more GC
            // requests, and a second failure raises OutOfMemoryError with importInitialized still
            // false.
            if (imageImport.prepareImportBuffer(xSize, ySize, zSize, dataSize) < 0) {
                LOGGER.warn(LOG_PREFIX + "Malloc failed. Do some GC and try again");
                System.gc();
                System.gc();
                if (imageImport.prepareImportBuffer(xSize, ySize, zSize, dataSize) < 0) {
                    LOGGER.error("Malloc failed Again. Abort.");
                    throw new OutOfMemoryError(
                            "Not enough 'C' Memory available. If possible, decrease the value of the -mx Java VM argument.");
                } else {
                    LOGGER.info(LOG_PREFIX + "Malloc succeeded this time.");
                }
            }
            LOGGER.info(LOG_PREFIX + "Malloc succeeded.");
            // Later calls skip both pipeline creation and allocation.
            importInitialized = true;

        }
        if (IMPORT_LOGGER.isTraceEnabled()) {
            IMPORT_LOGGER.trace(LOG_PREFIX + "importing image at position " + position);
        }
        // The array type must match the scalar type chosen from dataSize in updateVtkPipeLine.
        if (arrayOfPixels instanceof short[]) {
            short[] pixelsArray = (short[]) arrayOfPixels;
            imageImport.addShortSlice(position, pixelsArray);
        } else if (arrayOfPixels instanceof int[]) {
            int[] pixelsArray = (int[]) arrayOfPixels;
            imageImport.addIntSlice(position, pixelsArray);
        } else if (arrayOfPixels instanceof byte[]) {
            byte[] pixelsArray = (byte[]) arrayOfPixels;
            imageImport.addByteSlice(position, pixelsArray);
        } else {
            IMPORT_LOGGER.warn(LOG_PREFIX + "doImport: unmanaged data type : " + arrayOfPixels.getClass().getName());
        }

        // An empty array copies nothing; each target receives a copy of the slice just stored.
        for (int target : imagePositionsToUpdate) {
            if (IMPORT_LOGGER.isTraceEnabled()) {
                IMPORT_LOGGER.trace(LOG_PREFIX + "copying image from position " + position + " to " + target);
            }
            imageImport.copyImage(position, target);
        }
    }

    /**
     * Builds or rewires the output chain and returns it with its geometry. Before the buffer
     * exists, it creates a new import source and picks the scalar type from dataSize. Afterwards
     * it only reselects the import or extraction output. It then appends the fusion filters and
     * the empty filter. Once slices have been imported, it updates each stage and copies bounds,
     * spacing, dimensions and extent into the result.
     */
    public ImageDataAndInformation updateVtkPipeLine(VoxelDataSourceVtkFiltersParam params) throws RemoteException {
        this.params = params;
        int dataSize = params.getDataSize();
        int bitsStored = params.getBitsStored();
        int samplesPerPixel = params.getSamplesPerPixel();

        if (!importInitialized) {
            imageImport = new vtkImageImportLorratec();
            output = imageImport.GetOutput();
            // Colour data also has dataSize 4, so the colour test must run before the plain 4-byte
            // int case. 2 bytes map to unsigned short and 1 byte to unsigned char; any other size
            // sets no scalar type.
            if (dataSize == 2) {
                imageImport.SetDataScalarTypeToUnsignedShort();
            } else if (isColorData(dataSize, bitsStored, samplesPerPixel)) {
                // RGBA import, only the RGB components are kept
                imageImport.SetDataScalarTypeToUnsignedChar();
                imageImport.SetNumberOfScalarComponents(4);
                extractComponents = new vtkImageExtractComponents();
                extractComponents.SetInputData(imageImport.GetOutput());
                extractComponents.SetComponents(0, 1, 2);
                output = extractComponents.GetOutput();
            } else if (dataSize == 4) {
                imageImport.SetDataScalarTypeToInt();
            } else if (dataSize == 1) {
                imageImport.SetDataScalarTypeToUnsignedChar();
            }

            // Lets VTK free the import's output data once downstream filters have consumed it.
            imageImport.ReleaseDataFlagOn();

            int xSize = this.params.getxSize();
            int ySize = this.params.getySize();
            int zSize = this.params.getzSize();

            // Extents are inclusive index ranges, so a 512-voxel-wide volume spans 0 to 511.
            imageImport.SetDataExtent(0, xSize - 1, 0,
                    ySize - 1, 0, zSize - 1);
            imageImport.SetWholeExtent(0, xSize - 1, 0,
                    ySize - 1, 0, zSize - 1);

            LOGGER.info(MessageFormat.format(LOG_PREFIX + "malloc of {0} Mbytes (x size={1}, y size={2}, z size={3}, data size={4} bytes)",
                    Math.round((long) xSize * ySize * zSize * dataSize / 1048576),
                    xSize, ySize, zSize, dataSize));
        } else {
            // extractComponents exists only if the first build saw colour data.
            if (isColorData(dataSize, bitsStored, samplesPerPixel)) {
                output = extractComponents.GetOutput();
            } else {
                output = imageImport.GetOutput();
            }
        }

        VoxelDataSourceFusionVtkFiltersParam fusionParams = this.params.getFusionParams();
        if (fusionParams != null) {
            if (fusionVtkFilters == null) {
                fusionVtkFilters = new VoxelDataSourceFusionVtkFilters();
            }
            // The fusion stage takes the current end of the chain and returns the new one.
            output = fusionVtkFilters.updateVtkPipeLine(output, fusionParams);
        }

        emptyFilter.SetInput(output);
        output = emptyFilter.GetOutput();

        ImageDataAndInformation result = new ImageDataAndInformation();
        if (areSlicesImported) {
            // Stages are updated upstream first, before geometry is read from the final output.
            imageImport.Update();
            if (isColorData(dataSize, bitsStored, samplesPerPixel)) {
                extractComponents.Update();
            }
            emptyFilter.Update();
            result.setBounds(output.GetBounds());
            result.setSpacing(output.GetSpacing());
            result.setDimensions(output.GetDimensions());
            result.setWholeExtent(output.GetExtent());
        }
        result.setOutput(output);
        // The modification time lets callers tell whether the returned output has changed.
        result.setOutputModificationTimeStamp(output.GetMTime());
        return result;
    }

    /**
     * Colour data means 4 bytes per voxel, 8 bits stored and 3 samples per pixel, imported as RGBA
     * bytes; e.g. (4, 8, 3) is colour, while (4, 16, 1) is plain int.
     */
    public boolean isColorData(int dataSize, int bitsStored, int samplesPerPixel) {
        return (dataSize == 4
                && bitsStored == 8
                && samplesPerPixel == 3);
    }

    public vtkImageData getOutput() {
        return output;
    }

    VoxelDataSourceVtkFiltersParam getParams() {
        return params;
    }

    /**
     * Frees the native buffer and drops every pipeline reference; importInitialized and
     * areSlicesImported keep their values.
     */
    public void cleanMemory() throws RemoteException {
        if (imageImport != null) {
            imageImport.cleanMemory();
        }
        imageImport = null;
        extractComponents = null;
        output = null;
        params = null;
        emptyFilter = null;
        fusionVtkFilters = null;
    }

    /**
     * Resets the import extents from params, pushes all buffered slices into VTK and marks slices
     * as imported, so the following updateVtkPipeLine updates the pipeline and reports geometry.
     * The import must already exist.
     */
    public ImageDataAndInformation onFirstDecompressionFinished(boolean areAllImagesTransfered, VoxelDataSourceVtkFiltersParam params) throws RemoteException {
        this.params = params;
        imageImport.SetDataExtent(0, this.params.getxSize() - 1, 0,
                this.params.getySize() - 1, 0, this.params.getzSize() - 1);
        imageImport.SetWholeExtent(0, this.params.getxSize() - 1, 0,
                this.params.getySize() - 1, 0, this.params.getzSize() - 1);
        if (IMPORT_LOGGER.isDebugEnabled()) {
            IMPORT_LOGGER.debug(LOG_PREFIX + "importing all images into VTK (" + Arrays.toString(imageImport.GetDataExtent()) + " voxels as " + imageImport.GetDataScalarTypeAsString() + ")");
        }
        imageImport.importAllSlices(areAllImagesTransfered);
        areSlicesImported = true;
        return updateVtkPipeLine(this.params);
    }

    /**
     * Each entry holds two positions, and the pairs are swapped in list order, so the result of
     * overlapping pairs depends on that order.
     */
    public void swapImages(List<int[]> swapPositions) throws RemoteException {
        for (int[] swapPosition : swapPositions) {
            int position1 = swapPosition[0];
            int position2 = swapPosition[1];
            imageImport.swapImages(position1, position2);
        }
    }

    /**
     * Pushes the buffered slices again, passing whether all images have arrived. It marks the
     * import modified so that Update re-executes it before the chain is rebuilt with params.
     */
    public ImageDataAndInformation onNextDecompressionFinished(boolean areAllImagesTransfered, VoxelDataSourceVtkFiltersParam params) throws RemoteException {
        if (areAllImagesTransfered) {
            imageImport.importAllSlices(true);
            imageImport.Modified();
            imageImport.Update();
        } else {
            imageImport.importAllSlices(false);
            imageImport.Modified();
            imageImport.Update();
        }
        areSlicesImported = true;
        return updateVtkPipeLine(params);
    }

    /**
     * Divides each spacing component by minDimension; e.g. (0.5, 0.5, 1.0) with 0.5 gives (1, 1,
     * 2). Does nothing while no import exists.
     */
    public void onPixelSizeChanged(double[] pixelSize, double minDimension) throws RemoteException {
        if (imageImport != null) {
            imageImport.SetDataSpacing(pixelSize[0] / minDimension, pixelSize[1] / minDimension, pixelSize[2] / minDimension);
            imageImport.Update();
        }
    }

    /**
     * Returns null when no import exists, including after cleanMemory.
     */
    public Object getScalarData(int pos) throws RemoteException {
        if (imageImport == null) {
            return null;
        } else {
            return imageImport.getSlice(pos);
        }
    }

    @Override
    public Class<? extends vtkLorratecObjectBaseInterface> getInterfaceClass() {
        return VoxelDataSourceVtkFiltersInterface.class;
    }
}
