/*
 * Turns the mask volume of a measurement model into packed pixel bytes holding one bit per voxel.
 * setInputOfAcquisitor stores the model and its mask image and setNumberOfSlice fixes the slice
 * count. fetchPixelDataFromAcquisitor then reads Rows and Columns from the first image shown for
 * the model, pulls the mask's scalar array and extent from VTK once, and walks slice by slice and
 * column by column, writing eight rows per byte. A voxel sets its bit when its value reaches
 * INCLUSIF_THRESHOLD_FOR_MASK, and conversion errors are logged and give an empty array.
 */
package com.lorratec.dicom.acquisitors;

import com.lorratec.core.measure.model.MeasureDataModel;
import com.lorratec.core.measure.model.VolumeWithMaskDataModel;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.util.Arrays;

import org.slf4j.Logger;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;

import telvetro.vtk.interfaces.lorratec.ScalarDataAndInformation;

import vtk.vtkGetScalarPointer;
import vtk.vtkImageData;

public class VTKPixelData implements PixelDataAcquisitor<MeasureDataModel> {
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM);

    MeasureDataModel dataModel;
    /**
     * rows and columns come from the DICOM header and fix the output layout; numberOfSlice must be
     * set before fetching.
     */
    private int rows, columns, numberOfSlice;
    /**
     * Filled from the mask; dimension[0] is the number of samples in one column run and
     * dimension[1] the number of column runs per slice in scalarData.
     */
    private int[] dimension;
    /**
     * Inclusive index ranges from the VTK extent that place the mask inside the full image grid.
     */
    private int minRow, maxRow, minColumn, maxColumn, minSlice, maxSlice;
    /**
     * Samples at or above this value count as inside the mask.
     */
    public static final short INCLUSIF_THRESHOLD_FOR_MASK = 1000;
    ScalarDataAndInformation scalarDataAndInformation;
    vtkGetScalarPointer scalarPointer;
    vtkImageData vtkImage;

    @Override
    public byte[] fetchPixelDataFromAcquisitor() {
        if (dataModel != null) {
            // Size is rows × columns × slices / 8, so 512 × 512 × 10 gives 327680 bytes; integer
            // division drops any remainder.
            int sizeOfPixelData = computeSizeOfPixelData();
            if (vtkImage != null) {
                try {
                    // The scalar pointer and extent are read once and reused by later calls; a new
                    // mask set through setInputOfAcquisitor does not reset them.
                    if (scalarPointer == null) {
                        scalarPointer = retriveVTKinformations(vtkImage);
                    }
                    // The cast requires short scalars; any other type throws ClassCastException,
                    // which the catch turns into an empty result.
                    short[] scalarData = (short[]) scalarPointer.getScalarData();

                    if (sizeOfPixelData == 0) {
                        LOGGER.warn("The computed size of the PixelData equals zero.");
                        return new byte[] {};
                    }
                    byte[] pixelData = new byte[(sizeOfPixelData != 0) ? sizeOfPixelData : 2 * scalarData.length];
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Size of Data Pixel : {}", pixelData.length);
                    }

                    int slice, column, row;
                    // Each (slice, column) pair is one run of rows; the start is rounded down to a
                    // multiple of 8, so minRow 13 starts at 8 and runs begin on an output byte
                    // boundary.
                    for (slice = minSlice; slice <= maxSlice; slice++) {
                        for (column = minColumn; column <= maxColumn; column++) {
                            row = minRow - (minRow % 8);
                            row = writeVTKImage(scalarData, pixelData, slice, column, row);
                            // Checked only when assertions are enabled: a run must end on a byte
                            // boundary at or past maxRow.
                            assert (row % 8 == 0);
                            assert (row >= maxRow);
                        }
                    }

                    return pixelData;

                } catch (Exception e) {
                    // Falls through to the error log and empty return below.
                    LOGGER.error("Fail to convert the vtkImage : ", e);
                }
            }
        }
        LOGGER.error("VTKPixelData not initialized, failed to retrieve any inforamtions needed to compute PixelData.");
        return new byte[] {};
    }

    /**
     * Write one byte per time into the pixelData. The first or last byte can be
     * incomplete, in which case only the available bits are added to it.
     *
     * @return the row reached after writing
     */
    private int writeVTKImage(short[] scalarData, byte[] pixelData, int slice, int column, int r) {
        int internalRow = r;
        byte firstByte;
        int shift = 0;
        // The caller passes minRow rounded down to a multiple of 8, so a nonzero difference means
        // the first output byte also covers rows before minRow and only its remaining bits are
        // taken.
        if (Math.abs(minRow - internalRow) % 8 != 0) { // it is the first byte (maybe not complete)
            // Example: minRow 13 and r 8 differ by 5, so shift is 3 and the samples for rows 13,
            // 14 and 15 are read.
            shift = 8 - Math.abs(minRow - internalRow);
            firstByte = buildByteFromLessThan8Bits(Arrays.copyOfRange(scalarData,
                (slice - minSlice) * dimension[0] * dimension[1] + (column - minColumn) * dimension[0],
                (slice - minSlice) * dimension[0] * dimension[1] + (column - minColumn) * dimension[0] + shift), shift, true, dimension[0]);
            // The index counts bits across slice, column and row in the full grid and divides by
            // 8; += merges these bits into the byte already there.
            pixelData[(slice * columns * rows + column * rows + internalRow) / 8] += firstByte;
            internalRow += 8;

        }
        System.out.println("[after firt byte] row? " + internalRow + " (min " + minRow + " max " + maxRow + ")");

        // general bytes
        for (int vtkRow = shift; vtkRow <=  dimension[0] - 8; vtkRow += 8) {
            // The index points at the sample for the highest row of this byte, which
            // computeByteFromScalarData puts into the most significant bit.
            pixelData[(slice * columns * rows + column * rows + internalRow) / 8] = computeByteFromScalarData(scalarData,
                (slice - minSlice) * dimension[0] * dimension[1] + (column - minColumn) * dimension[0] + (internalRow + 7 - minRow));

            internalRow += 8;
        }
        System.out.println("[after general bytes] row? " + internalRow + " (min " + minRow + " max " + maxRow + ")");

        // last byte: the rows from internalRow to maxRow that the general bytes left out
        shift = maxRow + 1 - internalRow;
        // Rows left up to maxRow after the full bytes form a final partial byte; zero or less
        // means the run already ended on a boundary.
        if (shift > 0) {
            byte lastByte = buildByteFromLessThan8Bits(scalarData, shift, false,
                (slice - minSlice) * dimension[0] * dimension[1] + (column - minColumn) * dimension[0] + dimension[0]);
            pixelData[(slice * columns * rows + column * rows + internalRow) / 8] += lastByte;
            // Advancing by 8 keeps the returned row on a byte boundary for the caller's
            // assertions.
            internalRow += 8;
        }
        System.out.println(" [after last byte] row? " + internalRow + " (min " + minRow + " max " + maxRow + ")");
        return internalRow;
    }

    /**
     * Packs up to eight threshold tests into a byte; the first branch reads from index 0 and puts
     * index 0 in the top bit, so 3 bits all inside give 11100000, while the second reads backwards
     * from index maxRow - 1, used as an end index into scalarData, so 3 bits give 00000111.
     */
    static byte buildByteFromLessThan8Bits(short[] scalarData, int numberOfBitsToTake, boolean isFirstBitsMostSignificant, int maxRow) {
        int power;
        byte result = (byte) 0;
        if (isFirstBitsMostSignificant) {
            for (power = 0; power < 7; power++) {
                if (power < numberOfBitsToTake && scalarData[power] >= INCLUSIF_THRESHOLD_FOR_MASK) {
                    result++;
                }
                result <<= 1;

            }
        } else {
            for (power = 7; power > 0; power--) {
                if (power < numberOfBitsToTake && scalarData[maxRow - 1 - power] >= INCLUSIF_THRESHOLD_FOR_MASK) {
                    result++;
                }
                result <<= 1;
            }
            if (power < numberOfBitsToTake && scalarData[maxRow - 1] >= INCLUSIF_THRESHOLD_FOR_MASK) {
                result++;
            }
        }
        return result;

    }

    /**
     * Reads eight samples from startIndex down to startIndex - 7, with startIndex becoming the
     * most significant bit and startIndex - 7 the least, so startIndex must be at least 7.
     */
    static byte computeByteFromScalarData(short[] scalarData, int startIndex) {
        byte retour = (byte) 0;
        int power;
        for (power = 0; power < 7; power++) {
            if (scalarData[startIndex - power] >= INCLUSIF_THRESHOLD_FOR_MASK) {
                retour++;
            }

            retour <<= 1;

        }
        if (scalarData[startIndex - 7] >= INCLUSIF_THRESHOLD_FOR_MASK) {
            retour++;
        }
        return retour;
    }

    /**
     * Also fills dimension and the row, column and slice bounds, so it must run before
     * writeVTKImage; VTK orders the extent as x min, x max, y min, y max, z min, z max, mapped
     * here to rows, columns and slices.
     */
    private vtkGetScalarPointer retriveVTKinformations(vtkImageData vtkImage) {
        vtkGetScalarPointer scalarPointer = new vtkGetScalarPointer();
        scalarDataAndInformation = new ScalarDataAndInformation();
        scalarPointer.setImageData(vtkImage);
        scalarDataAndInformation.scalarData = scalarPointer.getScalarData();
        scalarDataAndInformation.dimensions = vtkImage.GetDimensions();
        dimension = scalarDataAndInformation.dimensions;
        scalarDataAndInformation.bounds = vtkImage.GetBounds();
        int[] extent = vtkImage.GetExtent();
        minRow = extent[0];
        maxRow = extent[1];
        minColumn = extent[2];
        maxColumn = extent[3];
        minSlice = extent[4];
        maxSlice = extent[5];

        return scalarPointer;
    }

    private int computeSizeOfPixelData() {
        // Takes the first viewer of the model's document and its first slice; an empty list
        // throws, and since this runs before the try in fetchPixelDataFromAcquisitor the exception
        // reaches the caller.
        ImageSlice imageSlice = (ImageSlice) ((ImageSliceViewer) ViewerManager.getViewerListForDoc(DocMM.getDocIdFromElId(dataModel.getAnnotatedSliceModel().getElId()))
            .get(0)).getImageSlices().get(0);
        // DICOM tags (0028,0010) Rows and (0028,0011) Columns
        rows = imageSlice.getViewerDicomStudy().getDicomImage(0).getDicomHeader().getTLV(2621456).getInt();
        columns = imageSlice.getViewerDicomStudy().getDicomImage(0).getDicomHeader().getTLV(2621457).getInt();
        int sizeOfPixelData = rows * columns * numberOfSlice / 8;
        return sizeOfPixelData;
    }

    @Override
    public void setInputOfAcquisitor(MeasureDataModel input) {
        // A null input is ignored and the previous model stays in place.
        if (input != null) {
            dataModel = input;
            // The model must be a VolumeWithMaskDataModel; otherwise this throws
            // ClassCastException after dataModel has already been replaced.
            vtkImage = ((VolumeWithMaskDataModel) dataModel).getVolumeMask();
        }
    }

    @Override
    public MeasureDataModel getInputOfAcquisitor() {
        return dataModel;
    }

    @Override
    public void setNumberOfSlice(int numberOfSlice) {
        this.numberOfSlice = numberOfSlice;
    }

}
