/*
 * Reads and writes a multi-image container of DICOM slices through a RandomAccessFile laid out as
 * a position table, one framed packet per image, then a block of gzip-compressed DICOM headers.
 * Writing runs Cinit (which reserves the table with zeros), then setOriginalImage and
 * compressAndStoreImage once per image, then finishCompression, which appends the headers and
 * back-fills the table. Reading starts with a Dinit form that loads positions and the header
 * block, and headers are decompressed into dicomHeaders. Packets are then fetched whole or in 1 MB
 * video pieces and rebuilt by decodeThisSliceV7. The sub-codec, raf, offsets and header maps are
 * instance state shared by every one of these calls.
 */
package lorratec.em.image;

import com.sun.media.jai.codec.ByteArraySeekableStream;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipException;

import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.DicomHeaderCorruptedException;
import lorratec.om.image.DicomImageData;
import lorratec.om.image.ImageNotSuitableForCompressionException;
import lorratec.om.image.JpegImagePixelRaster;
import lorratec.om.image.VideoData;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomTLV;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.om.image.sliceParam;
import lorratec.util.ArrayUtilities;
import lorratec.util.DefaultProgressModel;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.ProgressModelManager;

/**
 * Title : CodecV7
 * Description : Codec for Lorratec V7 format of dicomImages
 */
public class CodecV7 extends AbstractComplexCodec {

    /**
     * DECOMP_LOGGER receives the position-table and header-wait messages of the reading side, and
     * LOGGER receives everything else, including all errors.
     */
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger DECOMP_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DECOMPRESSION);

    public static class InvalidDocumentFormatException extends Exception {

        private static final long serialVersionUID = 1L;

        public InvalidDocumentFormatException() {
        }

        public InvalidDocumentFormatException(String message) {
            super(message);
        }
    }

    /**
     * The sub-codec for the proper image type
     */
    private Icodec codec;
    /**
     * The image data to compress
     */
    private CodecV7Data workingData;
    /**
     * The current stack index for image storage. Values: [0 - nbImages]
     */
    private int theCurrentImageIndex = -1;
    /**
     * The parameters of the current compression. Type [Lossless, Lossy], Version [ZIP 6.0, JPEG]
     */
    private CompressionDefinition compressionDef;
    /**
     * The dicom headers. One per image
     */
    private Map<Integer, dicomHeader> dicomHeaders = new HashMap<Integer, dicomHeader>();
    /**
     * The dicom headers. Compressed and separated.
     */
    private Map<Integer, byte[]> compressedSeparatedDH = new HashMap<Integer, byte[]>();
    /**
     * The dicom headers as a whole. Compressed.
     */
    private byte[] compressedDicomHeaders;
    /**
     * description for logs. Typically a file name
     */
    private String descriptionForLogs;
    /**
     * Marker bytes that frame the file. 0x23 and 0x21 lead the two parts of the position table,
     * 0x22 starts each image packet and 0x81 starts the header block. Readers compare each one
     * before trusting the bytes that follow it.
     */
    public static final byte MARKER_POSITION_OF_IMAGES = 0x21;
    public static final byte MARKER_POSITION_OF_DICOM_HEADERS = (byte) 0x23;
    public static final byte MARKER_START_OF_IMAGE = (byte) 0x22;
    public static final byte MARKER_START_OF_DICOM_HEADERS = (byte) 0x81;
    /**
     * Absolute offsets of the reserved long slots, recorded by writeFirstMarkers so that
     * finishCompression can seek back and fill in the real values. Both are -1 until the table has
     * been written.
     */
    private long positionOfImagePositionMarkers = -1L;
    private long positionOfDicomHeadersMarkers = -1L;
    /**
     * Absolute offset of the 0x81 header block. It also bounds the last image packet in
     * getCodeStreamForImageIndex and the last video piece in getCodeStreamForVideo. It stays -1
     * until known, a value DwriteDicomHeadersIntoStream refuses.
     */
    protected long positionOfDicomHeaders = -1L;
    /**
     * Set by compressAndStoreImage when one of the two uncompressed video branches is taken. Each
     * selects how the payload is copied from the video file, and isUSVideo also makes
     * finishCompression write a single header.
     */
    private boolean isDicomMPEG;
    private boolean isUSVideo;
    /**
     * Piece size for video reads, 1024 * 1024 = 1,048,576 bytes. Because it is a long, index *
     * MEGABYTE_SIZE is computed in long arithmetic.
     */
    public static final long MEGABYTE_SIZE = 1024 * 1024;
    public File originalFile;

    /**
     * Returns at once when state is already CLOSED. Otherwise it first waits while state is
     * WORKING, then drops the positions, both header maps and the sub-codec before the superclass
     * cleanup runs.
     */
    @Override
    public void clean() {
        if (state == STATE.CLOSED) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Codec already cleaned");
            }
            return;
        }
        boolean go = false;
        long startTime = 0;
        long currentTime = 0;
        try {
            startTime = new Date().getTime();
            // Polls every 10 ms and stops when state leaves WORKING or once more than 10,000 ms
            // have passed. An interrupted sleep also ends the wait, so cleaning always proceeds.
            while (state == STATE.WORKING && !go) {
                Thread.sleep(10);
                currentTime = new Date().getTime();
                if (currentTime - startTime > 10000) {
                    go = true;
                }
            }
        } catch (Throwable t) {
            go = true;
        }
        // currentTime stays 0 when the loop body never ran, meaning state was not WORKING, so
        // nothing is logged in that case.
        if (LOGGER.isDebugEnabled() && currentTime != 0) {
            LOGGER.debug("Waited " + (currentTime - startTime) + " msec before cleaning codec (end of image decompression)");
        }
        positionOfImage = null;
        if (codec != null) {
            codec.clean();
        }
        // The maps are cleared and then set to null. After this, getDicomHeaderForSlice returns
        // null for every index.
        if (dicomHeaders != null) {
            dicomHeaders.clear();
            dicomHeaders = null;
        }
        if (compressedSeparatedDH != null) {
            compressedSeparatedDH.clear();
            compressedSeparatedDH = null;
        }
        if (dicomHeaders != null) {
            dicomHeaders.clear();
        }
        super.clean();
    }

    /**
     * Cleans the sub-codec and drops the reference, so the next encode or decode builds a fresh
     * one. Failures from the sub-codec's own clean are logged and swallowed. decodeThisSliceV7
     * calls this after a failed decode.
     */
    void cleanCodec() {
        if (codec != null) {
            try {
                codec.clean();
            } catch (Throwable t) {
                LOGGER.error("Impossible to clean the codec", t);
            }
            codec = null;
        }
    }

    /**
     * Always false, because this codec compresses and stores in a single step inside
     * compressAndStoreImage.
     */
    @Override
    public boolean compressImage() {
        return false;
    } //Compressing and storing at once

    /**
     * Appends workingData as the next packet at the file pointer and records the packet offset in
     * positionOfImage. Cinit and setOriginalImage must come first. An IOException is rethrown,
     * while any other caught failure gives false. Both failure paths seek back to the packet start
     * and decrement the index, so the next call overwrites the partial packet.
     */
    public boolean compressAndStoreImage() throws IOException {
        // theCurrentImageIndex starts at -1. With nbImages = 3, the calls for indexes 0, 1 and 2
        // pass, and the fourth sees 3 <= 3 and returns false.
        if (positionOfImage.length <= theCurrentImageIndex + 1) {
            return false; // Careful with the +1. If you fill this index, something is wrong.
        }
        // The recorded offset points at the marker byte. This is the position that
        // getCodeStreamForImageIndex and writeCodedImageInStream seek to.
        positionOfImage[++theCurrentImageIndex] = raf.getFilePointer();// set the position for this image
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            raf.writeByte(MARKER_START_OF_IMAGE);

            // The per-image header is a Java object stream gzipped in memory. Its field order must
            // match the reads in decodeThisSliceV7: depth, optional type tag and palette, width,
            // height, optional right shift, slice param.
            ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(out));
            byte[] tempByteArray = null;
            int depth = workingData.getDepth();
            oos.writeObject(depth);
            int width = workingData.getWidth();
            int height = workingData.getHeight();

            // Lossless ZIP path. For depth 24 a type tag follows the depth: DICOM_COULEUR when the
            // raster has 32 bits per pixel, otherwise COLOR_PALETTE followed by the red, green and
            // blue maps.
            if ((compressionDef.getCompressionType() == Correspondancies.getIFromCompressionType("Lossless"))
                    && (compressionDef.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("Zip 6.0"))) {
                if (depth == 24) {
                    if (workingData.getDicomImage().getPixelRaster().getBitsPerPixel() == 32) {
                        oos.writeObject("DICOM_COULEUR");
                    } else {
                        oos.writeObject("COLOR_PALETTE");
                        // If the color model is not an IndexColorModel, the ClassCastException
                        // falls into the Throwable handler below, which rolls back and returns
                        // false.
                        IndexColorModel icm = (IndexColorModel) workingData.getDicomImage().getColorModel();
                        byte[] red = new byte[icm.getMapSize()];
                        byte[] green = new byte[icm.getMapSize()];
                        byte[] blue = new byte[icm.getMapSize()];
                        icm.getReds(red);
                        icm.getGreens(green);
                        icm.getBlues(blue);
                        oos.writeObject(red);
                        oos.writeObject(green);
                        oos.writeObject(blue);
                        blue = null;
                        green = null;
                        red = null;
                    }
                }
                // The sub-codec is reused across images when it is already of the required class,
                // and created otherwise.
                if ((codec == null) || !(codec instanceof CodecLosslessZIP)) {
                    codec = new CodecLosslessZIP();
                }
                //Store the dicomHeader in a separate byte array. It will be stored in the corresponding List or in the file itself.
                storeDicomHeaderInCompressedForm(theCurrentImageIndex, workingData.getDicomHeader());
                oos.writeObject(width);
                oos.writeObject(height);
                // Sub-codec failures are turned into exceptions so they reach the shared rollback
                // in the catch blocks.
                if (!(codec.setOriginalImage(workingData.getDicomImage()))) {
                    throw new Exception(codec.getErrorMessage());
                }
                if (!(codec.compressImage())) {
                    throw new Exception(codec.getErrorMessage());
                }
                // The slice param comes after width and height, and the ZIP codec's output becomes
                // the payload.
                oos.writeObject(workingData.getSliceParam());
                tempByteArray = codec.getEncodedCodeStream();
            } else if ((compressionDef.getCompressionType() == Correspondancies.getIFromCompressionType("Lossy"))
                    && (compressionDef.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("JPEG"))) {
                // rightShift stays -1 unless the 12-bit codec runs, so 8-bit JPEG images store -1,
                // which the decoder reads and discards.
                int rightShift = -1;
                if (depth == 24) { //to be implemented
                    LOGGER.error("JPEG compression of color images not implemented");
                    return false;
                }
                if (depth == 8) {
                    if ((codec != null) && (codec instanceof codecJPEG8)) {
                        codec.setImageSize(width, height);
                    } else {
                        codec = new codecJPEG8(width, height);
                    }
                    ((codecJPEG8) codec).setQuality(compressionDef.getSingleCompressionQuality());
                } else if ((depth > 8) && (depth <= 16)) {
                    // Depths 9 to 16 use the 12-bit JPEG codec. Its right shift is reset to 0
                    // before compressing, and the value it holds after compressImage is the one
                    // stored for decoding.
                    if ((codec != null) && (codec instanceof codecJPEG12)) {
                        codec.setImageSize(width, height);
                    } else {
                        codec = new codecJPEG12(width, height);
                    }
                    ((codecJPEG12) codec).setQuality(compressionDef.getSingleCompressionQuality());
                    ((codecJPEG12) codec).setRightShift(0);
                }
                //Store the dicomHeader in a separate byte array. It will be stored in the corresponding List or in the file itself.
                storeDicomHeaderInCompressedForm(theCurrentImageIndex, workingData.getDicomHeader());
                oos.writeObject(width);
                oos.writeObject(height);
                // The JPEG codecs take the raw pixel array, whereas the ZIP codec above takes the
                // whole dicomImage.
                if (!(codec.setOriginalImage(workingData.getDicomImage().getPixelRaster().getArrayOfPixels()))) {
                    throw new Exception(codec.getErrorMessage());
                }
                if (!(codec.compressImage())) {
                    // A JPEG compression failure is raised as
                    // ImageNotSuitableForCompressionException. It is still caught by the Throwable
                    // handler, rolled back and turned into false.
                    throw new ImageNotSuitableForCompressionException(codec.getErrorMessage());
                }
                if ((depth > 8) && (depth <= 16)) {
                    rightShift = ((codecJPEG12) codec).getRightShift();
                }
                oos.writeObject(rightShift);
                oos.writeObject(workingData.getSliceParam());
                tempByteArray = codec.getEncodedCodeStream();
            } else if ((compressionDef.getCompressionType() == Correspondancies.getIFromCompressionType("Lossy"))
                    && (compressionDef.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("NativeJpegBaseline"))) {
                //Store the dicomHeader in a separate byte array. It will be stored in the corresponding List or in the file itself.
                storeDicomHeaderInCompressedForm(theCurrentImageIndex, workingData.getDicomHeader());
                oos.writeObject(width);
                oos.writeObject(height);
                oos.writeObject(workingData.getSliceParam());
                // NativeJpegBaseline runs no sub-codec. The raster must already be a
                // JpegImagePixelRaster, and its encoded bytes become the payload unchanged.
                tempByteArray = ((JpegImagePixelRaster) workingData.getDicomImage().getPixelRaster()).getEncodedPixels();
            } else if ((compressionDef.getCompressionType() == Correspondancies.getIFromCompressionType("None"))
                    && (compressionDef.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("None"))
                    && (DicomUtilities.isVideoPhotometricInterpretation(workingData.getBasicElHeader())
                    && (workingData.isVideoContent()) && (((VideoData) workingData).getRAFVideoFile() != null))) {
                //Store the dicomHeader in a separate byte array. It will be stored in the corresponding List or in the file itself.
                storeDicomHeaderInCompressedForm(theCurrentImageIndex, workingData.getDicomHeader());
                // Uncompressed DICOM video branch. It needs a VideoData with an open video file,
                // and the header holds only width, height and slice param. The flag selects the
                // file copy below instead of a payload array.
                oos.writeObject(width);
                oos.writeObject(height);
                oos.writeObject(workingData.getSliceParam());
                isDicomMPEG = true;
            } else if ((compressionDef.getCompressionType() == Correspondancies.getIFromCompressionType(
                    "None"))
                    && (compressionDef.getCompressionVersion()
                    == Correspondancies.getIFromCompressionVersion("None"))
                    && (DicomUtilities.isUSVideo(workingData.getDicomHeader()) && (workingData.isVideoContent())
                    && (((VideoData) workingData).getRAFVideoFile() != null))) {
                int rightShift = -1;
                //Store the dicomHeader in a separate byte array. It will be stored in the corresponding List or in the file itself.
                storeDicomHeaderInCompressedForm(theCurrentImageIndex, workingData.getDicomHeader());
                // Ultrasound video branch. It has the same header fields, and its flag selects the
                // whole-file copy below.
                oos.writeObject(width);
                oos.writeObject(height);
                oos.writeObject(workingData.getSliceParam());
                isUSVideo = true;
            } else {
                return false;
            }
            //Write out the compressed image header
            oos.flush();
            // Closing the object stream finishes the gzip trailer, so toByteArray must come after
            // close to get a complete header.
            out.flush();
            oos.close();
            out.close();
            byte[] headerBytes = out.toByteArray();
            // Packet framing after the marker is an 8-byte header length, the header bytes, an
            // 8-byte payload length and the payload. For example, a 200-byte header puts the
            // payload length at packet offset 209 and the payload at 217.
            raf.writeLong(headerBytes.length);
            raf.write(headerBytes);
            oos = null;
            out = null;

            // Array payloads come from a codec or the native JPEG raster. The video branches leave
            // tempByteArray null and stream from the file instead.
            if (tempByteArray != null) {
                raf.writeLong(tempByteArray.length);
                raf.write(tempByteArray);
            } else if (isDicomMPEG) {
                // The copy runs from the video file's current pointer to its end, so bytes before
                // that pointer are left out. The length written first is exactly that remainder.
                RandomAccessFile mpeg_raf = ((VideoData) workingData).getRAFVideoFile();
                long mpegSize = mpeg_raf.length() - mpeg_raf.getFilePointer();
                raf.writeLong(mpegSize);

                ProgressModelManager progressModelManager = thisLorratecApplication.getProgressModelManager();
                ProgressModel progressModel;
                // Reuses the registered "Compression" progress model when present, otherwise
                // creates one and registers it if a manager exists.
                if ((progressModelManager != null) && (progressModelManager.getProgressModelMap() != null) && (progressModelManager.getProgressModelMap().get("Compression") != null)) {
                    progressModel = progressModelManager.getProgressModelMap().get("Compression").getProgressModel();
                } else {
                    progressModel = new DefaultProgressModel();
                    if (progressModelManager != null) {
                        progressModelManager.addProgressModel("Compression", progressModel, "Compression", true);
                    }
                }
                // Progress is counted in KB so file offsets fit in an int. For example, a 50 MB
                // video gives a maximum of 51,200.
                progressModel.setMinimum((int) (mpeg_raf.getFilePointer() / 1024));
                progressModel.setMaximum((int) (mpeg_raf.length() / 1024));
                progressModel.setMessage("Building tme file...");
                byte[] buf = new byte[1000000];
                // Whole 1,000,000-byte blocks are copied while strictly more than a block remains.
                // A remainder of exactly 1,000,000 bytes, or anything smaller, goes to the single
                // tail copy below.
                while ((mpeg_raf.length() - mpeg_raf.getFilePointer()) > buf.length) {
                    mpeg_raf.read(buf);
                    raf.write(buf);
                    progressModel.setValue((int) (mpeg_raf.getFilePointer() / 1024));
                }
                if ((mpeg_raf.length() - mpeg_raf.getFilePointer()) > 0) {
                    int remain = new Long(mpeg_raf.length() - mpeg_raf.getFilePointer()).intValue();
                    byte[] endOfFile = new byte[remain];
                    mpeg_raf.read(endOfFile);
                    raf.write(endOfFile);
                    progressModel.setMaximum((int) (mpeg_raf.length() / 1024));
                }
                // Resets the shared progress model so it starts from zero for the next use.
                progressModel.setValue(0);
                progressModel.setMessage("");
            } else if (isUSVideo) {
                // Ultrasound video is copied from offset 0 regardless of the file's current
                // pointer, in 8096-byte blocks plus a tail.
                RandomAccessFile mpeg_raf = ((VideoData) workingData).getRAFVideoFile();
                long mpegSize = mpeg_raf.length();
                mpeg_raf.seek(0);
                raf.writeLong(mpegSize);
                byte[] buf = new byte[8096];
                while ((mpeg_raf.length() - mpeg_raf.getFilePointer()) > 8096) {
                    mpeg_raf.read(buf);
                    raf.write(buf);
                }
                if ((mpeg_raf.length() - mpeg_raf.getFilePointer()) > 0) {
                    int remain = new Long(mpeg_raf.length() - mpeg_raf.getFilePointer()).intValue();
                    byte[] endOfFile = new byte[remain];
                    mpeg_raf.read(endOfFile);
                    raf.write(endOfFile);
                }
            }
            // The sub-codec is cleaned but kept, so the next image of the same kind can reuse it.
            if (codec != null) {
                codec.clean();
            }
            tempByteArray = null;
            return true;
        } catch (IOException ioe) {
            LOGGER.error("Error: " + ioe.toString(), ioe);
            if (codec != null) {
                codec.clean();
            }
            // Seeking back to this packet's start and decrementing the index lets the next call
            // rewrite the slot. Bytes already written beyond that point remain until they are
            // overwritten.
            raf.seek(positionOfImage[theCurrentImageIndex--]);
            throw ioe;
        } catch (Throwable e) {
            LOGGER.error("Error: " + e.toString(), e);
            if (codec != null) {
                codec.clean();
            }
            raf.seek(positionOfImage[theCurrentImageIndex--]);
            return false;
        }
    }

    /**
     * Stores the given dicomHeader, compressed, in a separate byte array. It will be stored later in the corresponding
     * List or in the file itself.
     */
    private void storeDicomHeaderInCompressedForm(int theCurrentImageIndex, dicomHeader dh) {
        // Each header becomes its own gzip object stream. Errors are only logged, so a missing
        // entry surfaces later as a false return from finishCompression.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(baos));
            dh.toStream(oos);
            oos.close();
            compressedSeparatedDH.put(theCurrentImageIndex, baos.toByteArray());
            baos.close();
        } catch (Throwable t) {
            LOGGER.error("Impossible to store the DICOM Header for image #" + theCurrentImageIndex, t);
        }
    }

    /**
     * Takes CodecV7Data as is or wraps a bare dicomImage in DicomImageData. Anything else, null
     * included, returns false and leaves workingData unchanged.
     */
    @Override
    public boolean setOriginalImage(Object object) {
        if (object instanceof CodecV7Data) {
            return setCodecData((CodecV7Data) object);
        } else if (object instanceof dicomImage) {
            DicomImageData content = new DicomImageData((dicomImage) object);
            return setCodecData(content);
        } else {
            return false;
        }
    }

    /**
     * Replaces the data that compressAndStoreImage writes next. A null argument is refused and the
     * previous data kept.
     */
    public boolean setCodecData(CodecV7Data data) {
        if (data != null) {
            this.workingData = data;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Initialization of compression
     */
    public boolean Cinit(int numberOfImages, RandomAccessFile randomAccessFile, CompressionDefinition quality) throws IOException {
        // Must run before compressAndStoreImage. It sizes positionOfImage to numberOfImages and
        // writes the zeroed table at the current file pointer, which is where DreadPositions later
        // expects to find it.
        if (randomAccessFile == null) {
            throw new IOException("Invalid null RandomAccessFile");
        } //end if
        state = STATE.INIT;
        nbImages = numberOfImages;
        this.raf = randomAccessFile;
        this.compressionDef = quality;
        positionOfImage = new long[nbImages];
        boolean returnValue = writeFirstMarkers(false);
        state = STATE.IDLE;
        return returnValue;
    }

    /**
     * Writes the start of the stream: MARKER_POSITION_OF_DICOM_HEADERS followed by the position of the dicom headers
     * (8 bytes), then MARKER_POSITION_OF_IMAGES followed by the position of each image (8 bytes each).
     * When writeValuesNow is false, zeros are written and filled in later by finishCompression.
     */
    public boolean writeFirstMarkers(boolean writeValuesNow) {
        // The table takes 1 + 8 + 1 + 8 * nbImages bytes. Starting at offset 0 with 3 images, the
        // header slot is at 1, the image slots start at 10, and the first packet begins at 34.
        // With writeValuesNow true, the known offsets are written instead of zeros.
        try {
            raf.writeByte(MARKER_POSITION_OF_DICOM_HEADERS);
            this.positionOfDicomHeadersMarkers = raf.getFilePointer();
            if (writeValuesNow) {
                raf.writeLong(positionOfDicomHeaders); //Position of Dicom Headers
            } else {
                raf.writeLong(0L); //Position of Dicom Headers
            }
            raf.writeByte(MARKER_POSITION_OF_IMAGES);
            this.positionOfImagePositionMarkers = raf.getFilePointer();
            for (int i = 0; i < nbImages; i++) {//Offset of each image
                if (writeValuesNow) {
                    raf.writeLong(positionOfImage[i]);
                } else {
                    raf.writeLong(0L);
                }
            }
            errorMessage = null;
            return true;
        } catch (Throwable t) {
            errorMessage = "CodecV7.writeFirstMarkers: " + t.toString();
            LOGGER.error("Failed to write first markers", t);
            return false;
        }
    }

    @Override
    public boolean finishCompression() {
        // Appends the header block after the last packet: a marker, an 8-byte length placeholder,
        // then a 4-byte length and the compressed bytes for each image. It then seeks back to fill
        // the block length, the block offset in the table and every image offset. The file pointer
        // ends just after the image slots.
        try {
            this.positionOfDicomHeaders = raf.getFilePointer();
            raf.writeByte(MARKER_START_OF_DICOM_HEADERS);
            raf.writeLong(0L);
//Then the DicomHeaders:
            long posStartOfDicomHeadersByteArray = raf.getFilePointer();
            int real_nbImages = nbImages;
            if (isUSVideo) {
                real_nbImages = 1;
            }
            // Ultrasound video writes one header. Otherwise every index needs an entry, and a
            // missing one returns false before anything is back-filled, leaving the table zeros in
            // place.
            for (int i = 0; i < real_nbImages; i++) {
                byte[] compressedDH = compressedSeparatedDH.get(i);
                if (compressedDH == null) {
                    LOGGER.error("Missing dicom header for image #" + i);
                    return false;
                }
                raf.writeInt(compressedDH.length);  //Length of dicom header
                raf.write(compressedDH); //Data of the dicom header
            }
            // The length excludes the marker and the length field itself, which matches
            // DreadDicomHeaders reading exactly that many bytes after them. For example, headers
            // of 300 and 500 bytes give 4 + 300 + 4 + 500 = 808.
            long lengthOfDicomHeaders = raf.getFilePointer() - posStartOfDicomHeadersByteArray;
//Fill in the length of the dicom headers block, right after its marker:
            raf.seek(positionOfDicomHeaders + 1L);
            raf.writeLong(lengthOfDicomHeaders);
//Fill in the positions reserved by writeFirstMarkers:
            raf.seek(positionOfDicomHeadersMarkers);
            raf.writeLong(this.positionOfDicomHeaders);
            raf.seek(positionOfImagePositionMarkers);
            // Slots for indexes never reached still hold the array's initial 0.
            for (long positionOfImage : this.positionOfImage) {
                raf.writeLong(positionOfImage);
            }
        } catch (IOException t) {
            errorMessage = "CodecV7.finishCompression (writing position of images) : " + t.toString();
            LOGGER.error("Failed to finish compression (writing position of images)", t);
            state = STATE.IDLE;
            return false;
        }
        return true;
    }

    /**
     * The generic decompression entry points are inert here. Images are rebuilt by
     * decodeThisSliceV7 from packets returned by getCodeStreamForImageIndex.
     */
    @Override
    public boolean decompressImage() {
        return false;
    }

    @Override
    public boolean fillWithDecompressedImage(Object image) {
        return false;
    }

    @Override
    public Object getDecompressedImage() {
        return null;
    }

    @Override
    public byte[] getEncodedCodeStream() {
        return null;
    }

    @Override
    public void setCodeStream(byte[] codeStream) {
        return;
    }

    // ---------------------------------------------------------
    // ---------------------------------------------------------
    //                        DECOMPRESSION
    // ---------------------------------------------------------
    // ---------------------------------------------------------
    public boolean Dinit(short numberOfImages, RandomAccessFile randomAccessFile, String descriptionForLogs) {
        // File-based init. It reads the table at the raf's current pointer, then seeks to the
        // header block and loads it raw into compressedDicomHeaders without decompressing. Any
        // failure leaves state CLOSED, and the read helpers also close the file and null raf.
        state = STATE.INIT;
        nbImages = numberOfImages;
        this.raf = randomAccessFile;
        positionOfImage = new long[numberOfImages];
        this.descriptionForLogs = descriptionForLogs;
        if (DreadPositions() == false) {
            state = STATE.CLOSED;
            return false;
        }
        if (DreadDicomHeaders() == false) {
            state = STATE.CLOSED;
            return false;
        }
        state = STATE.IDLE;
        return true;
    }

    /**
     * Init from offsets and a compressed header block obtained elsewhere, with no file read.
     * Headers are decompressed before returning, so when it returns true every slice header is
     * present in dicomHeaders.
     */
    public boolean Dinit(long[] positionOfImage, long positionOfDicomHeaders, byte[] compressedDicomHeaders, String descriptionForLogs)
            throws ExecutionException, InterruptedException, DicomHeaderCorruptedException {
        state = STATE.INIT;
        nbImages = positionOfImage.length;
        this.positionOfImage = positionOfImage;
        this.positionOfDicomHeaders = positionOfDicomHeaders;
        this.compressedDicomHeaders = compressedDicomHeaders;
        this.descriptionForLogs = descriptionForLogs;

        // For more than 50 images, decompression runs on a single-thread executor, but future.get
        // blocks until it finishes. A DicomHeaderCorruptedException is unwrapped from the
        // ExecutionException so callers get the same type as in the small-series branch.
        if (nbImages > 50) {
            // Large series: read the dicom headers datastream in another thread
            ExecutorService service = Executors.newSingleThreadExecutor();
            Callable<Boolean> callable
                    = new Callable<Boolean>() {
                @Override
                public Boolean call() throws DicomHeaderCorruptedException {
                    return CodecV7.this.decompressDicomHeaders();
                }
            };
            try {
                Future<Boolean> future = service.submit(callable);
                return future.get();
            } catch (InterruptedException | ExecutionException exception) {
                if (exception.getCause() instanceof DicomHeaderCorruptedException) {
                    throw (DicomHeaderCorruptedException) exception.getCause();
                } else {
                    throw exception;
                }

            } finally {
                // Shutting down lets the executor's thread end once its single task is done.
                service.shutdown();
            }
        } else {
            if (!decompressDicomHeaders()) {
                return false;
            }
            state = STATE.IDLE;
            return true;
        }
    }

    /**
     * Reads what writeFirstMarkers wrote: marker 0x23, the header block offset, marker 0x21, then
     * nbImages image offsets. The table carries no count, so nbImages from the caller must equal
     * the number written. A wrong marker sets errorMessage and returns false.
     */
    private boolean DreadPositions() {
        byte marker = 0;
        try {
            marker = raf.readByte();
            if (marker != MARKER_POSITION_OF_DICOM_HEADERS) {
                errorMessage = "Bad marker: expecting MARKER_POSITION_OF_DICOM_HEADERS " + MARKER_POSITION_OF_DICOM_HEADERS + " - received " + marker + " at the beginning of the stream";
                LOGGER.error(errorMessage);
                return false;
            } // end if
            positionOfDicomHeaders = raf.readLong();
            DECOMP_LOGGER.info("Position of Dicom headers. positionOfDicomHeaders = " + positionOfDicomHeaders);
            marker = raf.readByte();
            if (marker != MARKER_POSITION_OF_IMAGES) {
                errorMessage = "Bad marker: expecting MARKER_POSITION_OF_IMAGES " + MARKER_POSITION_OF_IMAGES + " - received " + marker + " at the beginning of the stream";
                LOGGER.error(errorMessage);
                return false;
            } // end if
            for (int i = 0; i < nbImages; i++) {
                positionOfImage[i] = raf.readLong();
            }
            DECOMP_LOGGER.info("PositionOfImage = " + ArrayUtilities.longArrayToString(positionOfImage));
            return true;
        } catch (Throwable ioe) {
            errorMessage = "CodecV7.DreadPositions: error = " + ioe.toString();
            LOGGER.error("Could not read positions", ioe);
            try {
                raf.close();
                raf = null;
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Reads the compressed dicom headers block: MARKER_START_OF_DICOM_HEADERS (1 byte), the length of the block
     * (8 bytes), then the compressed bytes.
     */
    private boolean DreadDicomHeaders() {
        // The length read is the one finishCompression back-filled, so the array holds the
        // length-prefixed headers. A wrong marker is thrown and handled like an I/O error, which
        // closes the file.
        try {
            raf.seek(positionOfDicomHeaders);
            byte marker = raf.readByte();
            if (marker != MARKER_START_OF_DICOM_HEADERS) {
                throw new Exception("Wrong marker at position of dicom headers. I've read " + marker + " but expected " + MARKER_START_OF_DICOM_HEADERS);
            }
            long byteArrayLength = raf.readLong();
            compressedDicomHeaders = new byte[(int) byteArrayLength];
            raf.read(compressedDicomHeaders);
            return true;
        } catch (Throwable ioe) {
            errorMessage = "CodecV7.DreadDicomHeaders: error = " + ioe.toString();
            LOGGER.error("Could not read dicom headers", ioe);
            try {
                raf.close();
                raf = null;
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * First treats the block as one gzip object stream holding nbImages headers back to back. The
     * layout written by finishCompression starts with a 4-byte length rather than the gzip
     * signature, so GZIPInputStream rejects it with a ZipException, an IOException.
     * decompressDicomHeaders2 then parses that layout.
     */
    public boolean decompressDicomHeaders() throws DicomHeaderCorruptedException {
        try {
            try (ByteArrayInputStream in = new ByteArrayInputStream(compressedDicomHeaders);
                    ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(in))) {
                long startTime = new Date().getTime();
                dicomHeader firstDh = null;
                for (int i = 0; i < nbImages; i++) {
                    dicomHeader dh = new dicomHeader();
                    dh.fromStream(ois);
                    // An empty or corrupted header stops the load. Entries already put stay in
                    // dicomHeaders.
                    if (dh.isEmpty() || dh.isCorrupted()) {
                        LOGGER.error("Missing or corrupted dicom header for image #" + i);
                        throw new DicomHeaderCorruptedException();
                    }
                    dicomHeaders.put(i, dh);
                    if (i == 0) {
                        firstDh = dh;
                    } else {
                        // Slices without a Shared Functional Groups sequence
                        // take it from slice#0
                        copyRemovedSequences(firstDh, dh);
                    }
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(nbImages + " dicomHeaders correctly read from file in " + (new Date().getTime() - startTime) + " msec for " + descriptionForLogs);
                }
            }
            return true;
        } catch (IOException e) {
            return decompressDicomHeaders2();
        } catch (Throwable ioe) {
            errorMessage = "CodecV7.decompressDicomHeaders: error = " + ioe.toString();
            LOGGER.error("Failed to decompress Dicom headers", ioe);
            return false;
        }
    }

    /**
     * Adds slice 0's Shared Functional Groups Sequence, tag (5200,9229), to a later header that
     * lacks one. A header that already has its own keeps it.
     */
    private void copyRemovedSequences(dicomHeader src, dicomHeader dest) {
        dicomTLV sourceSharedFunctionalGroupsSeq = src.findATLV(0x52009229);
        dicomTLV destSharedFunctionalGroupsSeq = dest.findATLV(0x52009229);
        if ((sourceSharedFunctionalGroupsSeq != null) && (destSharedFunctionalGroupsSeq) == null) {
            dest.addATLV(sourceSharedFunctionalGroupsSeq);
        }
    }

    /**
     * Each entry is a 4-byte big-endian length, as written by RandomAccessFile.writeInt, followed
     * by that many gzip bytes holding one header. For example, lengths 300 and 500 put the second
     * length at offset 304 and its data at 308. Corruption and gzip format errors propagate as
     * DicomHeaderCorruptedException, while other failures give false.
     */
    private boolean decompressDicomHeaders2() throws DicomHeaderCorruptedException {
        byte[] thisZippedHeader = null;
        int thisZippedHeaderSize;
        long startTime = new Date().getTime();
        try {
            try (ByteArraySeekableStream in = new ByteArraySeekableStream(compressedDicomHeaders)) {
                dicomHeader firstDh = null;
                for (int i = 0; i < nbImages; i++) {
                    thisZippedHeaderSize = in.readInt();
                    thisZippedHeader = new byte[thisZippedHeaderSize];
                    in.read(thisZippedHeader);
                    try (ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(thisZippedHeader)))) {
                        dicomHeader dh = new dicomHeader();
                        dh.fromStream(ois);
                        if (dh.isEmpty() || dh.isCorrupted()) {
                            LOGGER.error("Missing or corrupted dicom header for image #" + i);
                            throw new DicomHeaderCorruptedException("Missing or corrupted dicom header for image #" + i);
                        }
                        dicomHeaders.put(i, dh);
                        if (i == 0) {
                            firstDh = dh;
                        } else {
                            // Slices without a Shared Functional Groups sequence
                            // take it from slice#0
                            copyRemovedSequences(firstDh, dh);
                        }
                    }
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(nbImages + " dicomHeaders correctly read from file in " + (new Date().getTime() - startTime) + " msec for " + descriptionForLogs);
                }
            }
            return true;
        } catch (DicomHeaderCorruptedException e) {
            throw e;
        } catch (ZipException e) {
            throw new DicomHeaderCorruptedException(e);
        } catch (Throwable ioe) {
            errorMessage = "CodecV7.decompressDicomHeaders: error = " + ioe.toString();
            LOGGER.error("Failed to decompress Dicom headers", ioe);
            return false;
        }
    }

    /**
     * @return true if at least one dicom header has been decompressed
     */
    public boolean hasDecompressedDicomHeaders() {
        // True as soon as slice 0 is present, even while a load is still running or after one
        // stopped partway.
        return !dicomHeaders.isEmpty();
    }

    /**
     * Returns the raw block, as loaded by DreadDicomHeaders or passed to Dinit. This is the form
     * the array-based Dinit takes.
     */
    public byte[] getCompressedHeaders() {
        return compressedDicomHeaders;
    }

    /**
     * Returns null when the maps were dropped by clean or the index is at or beyond nbImages.
     * Otherwise it waits for the header to appear, for example while the executor thread is still
     * filling dicomHeaders.
     */
    public dicomHeader getDicomHeaderForSlice(int sliceIndex) {
        if (dicomHeaders == null) {
            return null;
        }
        if (sliceIndex >= nbImages) {
            return null;
        }
        dicomHeader dh = dicomHeaders.get(sliceIndex);
        if (dh == null) { // Sleep & wait if called before the dh are decompressed
            DECOMP_LOGGER.info("Slice #" + sliceIndex + " not decoded yet: sleeping until done");
            // Polls every 20 ms and returns only when the header appears or the thread is
            // interrupted. On interrupt, the flag is restored and null returned.
            while (dh == null) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
                dh = dicomHeaders.get(sliceIndex);
            }
            DECOMP_LOGGER.info("Slice #" + sliceIndex + " is now available");
        }
        return dh;
    }

    /**
     * Returns the stream for image numbered index
     *
     * @param index [0, nbImages [
     * @return The byte array for this code stream
     * @throws IndexOutOfBoundsException if index is not in [0, nbImages [
     */
    public byte[] getCodeStreamForImageIndex(int index) throws IndexOutOfBoundsException, IOException {
        // Returns the whole packet, marker included, in the framing decodeThisSliceV7 parses.
        if ((index >= 0) && (index < nbImages)) {
            raf.seek(positionOfImage[index]);
            // Packets are contiguous, so each ends where the next begins and the last ends at the
            // header block. For example, offsets {34, 434} with headers at 900 give 400 and 466
            // bytes.
            byte[] result = new byte[(int) ((index == (nbImages - 1) ? positionOfDicomHeaders : positionOfImage[index + 1]) - positionOfImage[index])];
            // A single read is trusted only if it fills the whole array. A shorter read is
            // reported as an IOException.
            int nbBytesRead = raf.read(result);
            if (nbBytesRead != result.length) {
                throw new IOException("Impossible to read all data for image #" + index + ": expecting " + result.length + ", read " + nbBytesRead + " bytes");
            } else {
                return result;
            }
        } else {
            throw new IndexOutOfBoundsException("CodecV7.getCodeStreamForImageIndex: index (" + index + ") is out of bounds [0, " + nbImages + "[");
        }
    }

    /**
     * Treats everything from the first packet's start to the header block as one byte range cut
     * into 1 MB pieces. Piece 0 therefore begins with the packet marker and header framing.
     */
    public byte[] getCodeStreamForVideo(int index) throws IndexOutOfBoundsException, IOException {
        if (index < 0) {
            throw new IndexOutOfBoundsException("CodecV7.getCodeStreamForImageIndex: index (" + index + ") is out of bounds [0, " + nbImages + "[");
        }

        long startPos = positionOfImage[0] + index * MEGABYTE_SIZE;
        raf.seek(startPos);
        // Each piece is capped at the bytes left before the header block. For example, with offset
        // 1,000 and headers at 2,500,000, piece 2 starts at 2,098,152 and holds 401,848 bytes.
        byte[] result = new byte[(int) (((positionOfDicomHeaders - startPos) > MEGABYTE_SIZE) ? MEGABYTE_SIZE : (positionOfDicomHeaders - startPos))];
        int nbBytesRead = raf.read(result);
        if (nbBytesRead != result.length) {
            throw new IOException("Impossible to read all data for paquet #" + index + ": expecting " + result.length + ", read " + nbBytesRead + " bytes");
        } else {
            return result;
        }
    }

    /**
     * The field itself is returned, so changes made by the caller alter the offsets this codec
     * uses.
     */
    public long[] getPositionOfImages() {
        return positionOfImage;
    }

    /**
     * Rebuilds a dicomImage from one packet. Header fields are read in the order
     * compressAndStoreImage wrote them. compressionVersion picks the sub-codec for non-24-bit
     * depths, while depth 24 always uses the ZIP codec. Failures other than OutOfMemoryError are
     * logged and give null.
     */
    public dicomImage decodeThisSliceV7(int imageIndex, byte[] packet, byte compressionType, byte compressionVersion) throws IllegalArgumentException {
        dicomImage di = null;
        sliceParam sp = null;
        boolean res = false;
        ByteArrayInputStream bis = null;
        ObjectInputStream ois = null;
        try {
            byte[] imageHeader;
            byte[] compressedImage;
            try (ByteArraySeekableStream bass = new ByteArraySeekableStream(packet)) {
                // Offset 1 skips the marker byte. What follows is the header length, the header,
                // the payload length and the payload.
                bass.seek(1);
                imageHeader = new byte[(int) (bass.readLong())];
                bass.read(imageHeader);
                ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(imageHeader)));
                compressedImage = new byte[(int) (bass.readLong())];
                bass.read(compressedImage);
            }
            // The slice header is fetched before parsing and may block until the header loading
            // has reached this index.
            dicomHeader dh = getDicomHeaderForSlice(imageIndex);
            int lDepth = (Integer) ois.readObject();
            if (lDepth == 24) {
                Object oo = ois.readObject();
                String type = (String) oo;
                // The ZIP codec yields either an int[] of packed RGB or 8-bit data. The RGB masks
                // take red from the low byte and blue from the third byte.
                if ("DICOM_COULEUR".equals(type)) {
                    int width = (Integer) ois.readObject();
                    int height = (Integer) ois.readObject();
                    try {// Fall back to a default slice param if it cannot be read
                        sp = (sliceParam) ois.readObject();
                    } catch (Exception e) {
                        LOGGER.error("Failed to  read slice param", e);
                        sp = new sliceParam();
                        sp.setSliceNumber(0);
                    }
                    codec = new CodecLosslessZIP();
                    codec.setCodeStream(compressedImage);
                    // A failed decode of a 24-bit image gives a null result rather than a flagged
                    // image.
                    synchronized (compressedImage) {
                        res = codec.decompressImage();
                    }
                    if (res) {
                        if (codec.getDecompressedImage() instanceof int[]) // RGB
                        {
                            di = DicomImageFactory.getInstance().getDicomImage(width, height, 24);
                            di.setColorModel(new DirectColorModel(24, 0X0000FF, 0X00FF00, 0XFF0000));
                        } else // 8 bits
                        {
                            di = DicomImageFactory.getInstance().getDicomImage(width, height, 8);
                            // Need to set the color flag to true for later treatment, when we check if the image is color or byte array:
                            di.getPixelRaster().setColor(true);
                        }
                        codec.fillWithDecompressedImage(di.getPixelRaster().getArrayOfPixels());
                        di.setDicomHeader(dh);
                        di.setSliceParam(sp);
                    } else {
                        di = null;
                    }
                } else if ("COLOR_PALETTE".equals(type)) {
                    // The maps come back in the order written (red, green, blue), so the second
                    // array read, held in blue, is the green map. Passing the arrays in read order
                    // matches the red, green, blue order of the IndexColorModel constructor.
                    byte[] red = (byte[]) ois.readObject();
                    byte[] blue = (byte[]) ois.readObject();
                    byte[] green = (byte[]) ois.readObject();
                    IndexColorModel icm = new IndexColorModel(8, 256, red, blue, green);
                    int width = (Integer) ois.readObject();
                    int height = (Integer) ois.readObject();
                    try {// Fall back to a default slice param if it cannot be read
                        sp = (sliceParam) ois.readObject();
                    } catch (Exception e) {
                        LOGGER.error("Failed to read slice param", e);
                        sp = new sliceParam();
                        sp.setSliceNumber(0);
                    }
                    codec = new CodecLosslessZIP();
                    codec.setCodeStream(compressedImage);
                    synchronized (compressedImage) {
                        res = codec.decompressImage();
                    }
                    if (res) {
                        di = DicomImageFactory.getInstance().getDicomImage(width, height, 8);
                        di.getPixelRaster().setColor(true);
                        di.setColorModel(icm);
                        codec.fillWithDecompressedImage(di.getPixelRaster().getArrayOfPixels());
                        di.setDicomHeader(dh);
                        di.setSliceParam(sp);
                    } else {
                        di = null;
                    }
                } else {
                    return null;
                }
            } else {
                // Width and height follow the depth directly. The image is created before the
                // codec is chosen so the native JPEG branch can replace its raster.
                int width = (Integer) ois.readObject();
                int height = (Integer) ois.readObject();
                di = DicomImageFactory.getInstance().getDicomImage(width, height, lDepth);
                di.setDicomHeader(dh);
                if (compressionVersion == Correspondancies.getIFromCompressionVersion("JPEG")) {
                    if (lDepth == 8) {
                        codec = new codecJPEG8(width, height);
                        try {
                            ois.readObject(); // right shift, unused for 8-bit images
                        } catch (Exception e) {
                            LOGGER.error("Failed to read rightShift", e);
                        }
                    } else if ((lDepth > 8) && (lDepth <= 16)) {
                        codec = new codecJPEG12(width, height);
                        int rightShift = 0;
                        try {
                            // A right shift that cannot be read falls back to 0.
                            rightShift = (Integer) ois.readObject();
                        } catch (Exception e) {
                            LOGGER.error("Failed to read rightShift", e);
                        }
                        ((codecJPEG12) codec).setRightShift(rightShift);
                    }
                } else if (compressionVersion == Correspondancies.getIFromCompressionVersion(
                        "Zip 6.0")) {
                    codec = new CodecLosslessZIP();
                } else if (compressionVersion == Correspondancies.getIFromCompressionVersion("NativeJpegBaseline")) {
                    // Native JPEG keeps the compressed bytes as the raster itself and decodes them
                    // through CodecNative.
                    di.setPixelRaster(new JpegImagePixelRaster(compressedImage));
                    codec = new CodecNative();
                }
                // When codec is still null at this point, no image is returned.
                if (codec == null) {
                    return null;
                }
                try {
                    // A ClassCastException gives a default slice param numbered 0 without logging.
                    // Other read failures are logged first and get the same default.
                    sp = (sliceParam) ois.readObject();
                } catch (ClassCastException e) {
                    sp = new sliceParam();
                    sp.setSliceNumber(0);
                } catch (Exception e) {
                    LOGGER.error("Failed to set slice param", e);
                    sp = new sliceParam();
                    sp.setSliceNumber(0);
                }
                di.setSliceParam(sp);
                codec.setCodeStream(compressedImage);
                synchronized (compressedImage) {
                    res = codec.decompressImage();
                }
                if (res) {
                    if (codec != null) {
                        synchronized (codec) {
                            codec.fillWithDecompressedImage(di.getPixelRaster().getArrayOfPixels());
                        }
                    }
                } else {
                    // A failed grayscale decode still returns the image, flagged with state 3 and
                    // a translated "Erroneous image" remark.
                    di.setRemark(Language.translate("Erroneous image"));
                    di.setState(3);
                }
            }
            if (di != null) {
                di.fix();
                di.precomputeAnatomicalData();
            }
            return di;
        } catch (OutOfMemoryError e) {
            LOGGER.error("Memory issue in thread [" + Thread.currentThread() + "]", e);
            throw e;
        } catch (Throwable e) {
            // Any other failure drops the sub-codec and falls through to return null.
            LOGGER.error("Failed to decode slice in thread [" + Thread.currentThread() + "]", e);
            cleanCodec();
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception e) {
            }
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public boolean DwriteDicomHeadersIntoStream() {
        // Rewrites the header block at its known offset in the framing DreadDicomHeaders reads:
        // marker, 8-byte length, then the bytes. It needs compressedDicomHeaders, from
        // DreadDicomHeaders or the array-based Dinit, and a non-negative offset.
        if ((compressedDicomHeaders != null) && (positionOfDicomHeaders >= 0)) {
            try {
                raf.seek(positionOfDicomHeaders);
                raf.writeByte(MARKER_START_OF_DICOM_HEADERS);
                raf.writeLong(compressedDicomHeaders.length);
                raf.write(compressedDicomHeaders);
                return true;
            } catch (IOException e) {
                LOGGER.error("Failed to write Dicom headers", e);
                return false;
            }
        } else {
            LOGGER.error("Either compressedDicomHeaders byte[] is null or positionOfDicomHeaders is not valid");
            return false;
        }
    }

    public long getPositionOfDicomHeaders() {
        return positionOfDicomHeaders;
    }

    /**
     * A null file is ignored, keeping the current raf.
     */
    public void setFile(RandomAccessFile raf) {
        if (raf != null) {
            this.raf = raf;
        }
    }

    public boolean writeCodedImageInStream(int sliceIndex, byte[] codedImage) {
        if ((sliceIndex >= 0) && (sliceIndex < nbImages)) {
            // Writes a whole packet, as returned by getCodeStreamForImageIndex, back at its
            // recorded offset. The first byte must be the image marker, or nothing is written.
            if ((codedImage != null) && (codedImage[0] == MARKER_START_OF_IMAGE)) {
                try {
                    raf.seek(positionOfImage[sliceIndex]);
                    raf.write(codedImage);
                    return true;
                } catch (Throwable t) {
                    LOGGER.error("Failed writing coded image for image #" + sliceIndex, t);
                    return false;
                }
            } else {
                LOGGER.error("CodedImage is null or invalid for slice {}", sliceIndex);
                return false;
            }
        } else {
            LOGGER.error("SliceIndex {} is out of bounds", sliceIndex);
            return false;
        }
    }

    public boolean writeCodedImageInStreamForVideo(int sliceIndex, byte[] codedImage, RandomAccessFile pureVideoFile) {
        if (sliceIndex < 0) {
            LOGGER.error("SliceIndex {} is out of bounds", sliceIndex);
            return false;
        } else {
            // Rebuilds the raw video from getCodeStreamForVideo pieces. Piece 0 must start with
            // the image marker and has its framing stripped, while later pieces are written whole.
            // Every write goes at pureVideoFile's current pointer, so pieces must arrive in index
            // order.
            if ((codedImage != null) && ((sliceIndex != 0) || (codedImage[0] == MARKER_START_OF_IMAGE))) {
                try {
                    if (sliceIndex == 0) {
                        // The helper returns an absolute file offset, and subtracting
                        // positionOfImage[0] turns it into an offset inside piece 0. With a
                        // 200-byte header, that offset is 217.
                        long offset = computeStreamPayloadStartOffset(codedImage, positionOfImage);
                        offset -= positionOfImage[0];
                        pureVideoFile.write(codedImage, (int) offset, (int) (codedImage.length - offset));
                    } else {
                        pureVideoFile.write(codedImage);
                    }
                    return true;
                } catch (Throwable t) {
                    LOGGER.error("Failed writing coded image for image #" + sliceIndex, t);
                    return false;
                }
            } else {
                LOGGER.error("CodedImage is null or invalid for slice {}", sliceIndex);
                return false;
            }
        }
    }

    /**
     * Does nothing, because sizes come from workingData when each image is compressed.
     */
    @Override
    public void setImageSize(int width, int height) {
    }

    /**
     * Get the first bytes of the coded image and build the start position to write
     */
    public static long computeStreamPayloadStartOffset(byte[] codedImage, long[] positionOfImage) {
        // Skips the marker, reads the header length and steps over the header, then adds 8 for the
        // payload length field. The result is positionOfImage[0] + 1 + 8 + L + 8, so with offset
        // 34 and L = 200 it returns 251. An IOException yields 0.
        ByteArraySeekableStream bass = null;
        try {
            bass = new ByteArraySeekableStream(codedImage);
            bass.seek(1);
            byte[] compressedImage = new byte[(int) (bass.readLong())];
            bass.read(compressedImage);
            long result = positionOfImage[0] + bass.getFilePointer() + 8;
            return result;
        } catch (IOException e) {
            LOGGER.error("Failed to compute Payload start offset", e);
            return 0;
        } finally {
            if (bass != null) {
                bass.close();
            }
        }
    }
} //End of class CodecV7
