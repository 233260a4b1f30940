/*
 * Loads a DICOM file's header and decodes its pixel data into dicomImage objects, using external
 * tools to convert encodings when needed. Construction opens the file through getRafFromFile,
 * which may return a converted temporary copy in place of the original. It then fills a
 * dicomHeader and records where the pixel data begins. Later, getPicture reopens the file, seeks
 * to that position with positionToPictureStart, and reads one frame after another through the
 * extract method chosen by depth, photometric interpretation and transfer syntax. The header, the
 * cached width and height and the pixel-data offset are state these steps share, so the header
 * must be read before any pixel extraction; static helpers build palette and VOI lookup tables
 * from header elements and rewrite headers through a templated dcmodify command.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.identifier.PersonIdentifiers;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.RandomAccessByteArray;
import lorratec.net.SocketFile;
import lorratec.om.DicomImageLoader;
import lorratec.om.image.mammo.factory.DicomImageFactory;
import lorratec.util.ArrayUtilities;
import lorratec.util.DicomUtilities;
import lorratec.util.ExecuteCommand;
import lorratec.util.FileTemplate;
import lorratec.util.FileTemplateException;
import lorratec.util.FileUtilities;
import lorratec.util.Operation;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;
import lorratec.util.properties.PropertiesObjects;
import lorratec.util.properties.VectorPropertiesAdapter;

/**
 * Reads DICOM files: header, pixel data and the conversions of their
 * encoding.
 */
public final class dicomFileManager {

    /**
     * Static, so the static helpers log through it as well as instances.
     */
    private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * exception thrown when a file is empty
     * 
     */
    public static class FileEmptyException extends IOException {
        /**
         * Thrown inside getRafFromFile and caught there, so an empty file leads to an .err rename
         * and a null return rather than reaching callers.
         */
        public FileEmptyException(final String s) {
            super(s);
        }
    }

    /**
     * Cached frame width; 0 means not yet read, so getWidth rereads the header element until it
     * yields a non-zero value.
     */
    private short width = 0;
    /**
     * Cached frame height, with the same 0-means-unread rule as width.
     */
    private short height = 0;
    /**
     * Filled by filename or passed in; every getter and extractor reads from it, and some
     * extraction steps write back into it, such as the rescale intercept rewritten by the 32-bit
     * extractor.
     */
    private dicomHeader dh = null;
    /**
     * getPicture reopens this file on every call; it stays null when the manager is built from a
     * header alone.
     */
    private File file = null;
    /**
     * becomes true only when the constructor has succeeded
     */
    private boolean validFile = false;

    /**
     * Set by positionToPictureStart: true only when the pixel-data element is an OB with undefined
     * length.
     */
    private boolean lastDicomFileExplicit = false;

    /**
     * offset in the dicom file of the pixel data
     */
    private long positionOfPixelData = -1;

    /**
     * Selectors for createCLUT: the three palette channels and the VOI LUT sequence; they are
     * switch cases, not tag values.
     */
    private final static int COLOR_RED = 0;
    private final static int COLOR_BLUE = 1;
    private final static int COLOR_GREEN = 2;
    private final static int COLOR_VOI_LUT = 3;

    /**
     * Set when getRafFromFile returns a TempRandomAccessFile over a converted copy instead of the
     * original.
     */
    private boolean converted = false;

    /**
     * Wraps an existing header without reading any file: file stays null, validFile false and
     * positionOfPixelData -1.
     */
    public dicomFileManager(final dicomHeader dhP) {
        super();
        this.dh = dhP;
    }

    /**
     * Reads the header with conversion enabled and errors logged.
     */
    public dicomFileManager(final String name) {
        filename(new File(name), true, false);
    }

    /**
     * silent suppresses error logging while the header is read.
     */
    public dicomFileManager(final File file, final boolean convertImageFormat,
            final boolean silent) {
        filename(file, convertImageFormat, silent);
    }

    public dicomFileManager(final String name,
            final boolean convertImageFormat) {
        filename(new File(name), convertImageFormat, false);
    }

    public dicomFileManager(final File name,
            final boolean convertImageFormat) {
        filename(name, convertImageFormat, false);
    }

    /**
     * Shared body of the file constructors. A fresh header is created before opening, so a failed
     * read leaves an empty header rather than null. validFile becomes true only after
     * fillThisDicomHeader returns. The pointer is closed on every path; when it is a
     * TempRandomAccessFile, closing it deletes the converted copy, so getPicture converts again
     * when it reopens the file.
     */
    private void filename(final File file, final boolean convertImageFormat,
            final boolean silent) {
        this.file = file;
        RandomAccessFile raf = null;
        dh = new dicomHeader();

        try {
            raf = getRafFromFile(file, convertImageFormat);
            if (raf == null) {
                validFile = false;
                return;
            }
            // The returned offset is later used by positionToPictureStart to seek directly; it is
            // measured in whatever file getRafFromFile returned, which may be a converted copy.
            this.positionOfPixelData = dh.fillThisDicomHeader(raf);
            validFile = true;
        } catch (final FileNotFoundException fnfe) {
            // A missing file is not logged here because getRafFromFile has already logged it.
            validFile = false;
        } catch (final Exception e) {
            if (!silent) {
                LOGGER.error(e.getMessage(), e);
            }
            validFile = false;
        } finally {
            // This message is written at error level, but only when debug logging is enabled and
            // silent is false.
            if (!validFile) {
                if (LOGGER.isDebugEnabled() && !silent) {
                    LOGGER.error("dicomFileManager.fileName: error in "
                            + "dh.fillThisDicomHeader: probably error in DICOM "
                            + "file " + file);
                }
            }
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (final Exception e1) {
                if (!silent) {
                    LOGGER.error("dicomFileManager.fileName: error in closing"
                                    + " file " + file + " : " + e1.getMessage(),
                            e1);
                }
            }
        }
    }

    /**
     * Stays -1 when no header was read from a file.
     */
    public long getPixelDataPositionInRawFile() {
        return this.positionOfPixelData;
    }

    /**
     * Delegates to the header; the int form takes the same packed tag numbers the getters below
     * pass.
     */
    public dicomTLV getTLV(final int tag) {
        return dh.getTLV(tag);
    }

    public dicomTLV findATLV(final int g, final int sg) {
        return dh.getTLV(g, sg);
    }

    public dicomTLV findATLV(final List<DicomGroupSubgroup> tags) {
        return dh.getTLV(tags);
    }

    public String getSequence() {
        // (0020,0011)
        return dh.getTLVString(2097169);
    }

    /**
     * get the patient name.
     */
    public String getName() {
        return dh.getTLVString(1048592);
    }

    /**
     * True when the element holds any non-blank text; a missing or blank value gives false.
     */
    public boolean getVipStatus() {
        // (0040,3001): confidentiality constraint on patient data
        String s = dh.getTLVString(4206593);
        return (s != null) && !s.trim().isEmpty();
    }

    public PersonIdentifiers getPersonIdentifiers() {
        return dh.extractPersonIdentifiers();
    }

    /**
     * Unlike the getTLVString getters, this calls getString directly on the element returned by
     * getTLV.
     */
    public String getManufacturor() {
        return dh.getTLV(524400).getString();
    }

    public String getManufacturorModelName() {
        return dh.getTLV(528528).getString();
    }

    public String getModality() {
        return dh.getTLVString(524384);
    }

    public String getAccessionNumber() {
        return dh.getTLVString(524368);
    }

    public String getStudyIUID() {
        return dh.getTLV(2097165).getString();
    }

    public String getStudyDate() {
        return dh.getTLV(524320).getString();
    }

    public String getStudyTime() {
        return dh.getTLV(524336).getString();
    }

    public String getSeriesDate() {
        return dh.getTLV(524321).getString();
    }

    public String getSeriesTime() {
        return dh.getTLV(524337).getString();
    }

    public String getAcquisitionDate() {
        return dh.getTLV(524322).getString();
    }

    public String getAcquisitionTime() {
        return dh.getTLV(524338).getString();
    }

    public String getStudyDescription() {
        return dh.getTLVString(528432);
    }

    public String getIUID() {
        return dh.getTLVString(524312);
    }

    public String getSeriesIUID() {
        return dh.getTLVString(2097166);
    }

    public String getSeriesDescription() {
        return dh.getTLVString(528446);
    }

    public String getImageType() {
        return dh.getTLV(524296).getString();
    }

    public String getAcquisitionNumber() {
        return dh.getTLVString(2097170);
    }

    /**
     * Lazily caches the value; because a header value of 0 cannot be told apart from "not cached",
     * it is reread on every call.
     */
    public short getWidth() {
        if (width == 0) {
            width = dh.getTLV(2621457).getShort();
        }
        return width;
    }

    public short getHeight() {
        if (height == 0) {
            height = dh.getTLV(2621456).getShort();
        }
        return height;
    }

    /**
     * The existing element object is fetched, removed, rewritten with the new value and added
     * back, so the same instance ends up in the header. The int is narrowed to short, so 70000
     * becomes 4464.
     */
    public void setWidth(final int w) {
        dicomTLV tlv = new dicomTLV();
        tlv = dh.getTLV(2621457);
        dh.removeTLV(tlv);
        tlv.createFromShort(2621457, (short) w);
        dh.addATLV(tlv);
    }

    /**
     * Same remove, rewrite and re-add pattern as setWidth, for the height element.
     */
    public void setHeight(final int h) {
        dicomTLV tlv = new dicomTLV();
        tlv = dh.getTLV(2621456);
        dh.removeTLV(tlv);
        tlv.createFromShort(2621456, (short) h);
        dh.addATLV(tlv);
    }

    /**
     * Same pattern as setWidth, with a string value.
     */
    public void setModality(final String mod) {
        dicomTLV tlv = new dicomTLV();
        tlv = dh.getTLV(524384);
        dh.removeTLV(tlv);
        tlv.createFromString(524384, mod);
        dh.addATLV(tlv);
    }

    public void setImageComment(final String comment) {
        dicomTLV tlv = new dicomTLV();
        tlv = dh.getTLV(2113536);
        dh.removeTLV(tlv);
        tlv.createFromString(2113536, comment);
        dh.addATLV(tlv);
    }

    /**
     * Form without progress reporting, study insertion or numbering.
     */
    public dicomImage[] getPicture(final boolean extractOnce) {
        return getPicture(extractOnce, null, null, 0);
    }

    /**
     * Decodes every frame, or only the middle one when extractOnce is set, from a freshly opened
     * file pointer. Returns null when the header is not an image header, bits allocated is not a
     * multiple of 8, the file cannot be opened or positioned, or the end of file is reached early.
     * The pointer is closed on every path.
     */
    public dicomImage[] getPicture(final boolean extractOnce,
            final DicomImageLoader loaderInterface,
            final dicomStudy theReferenceElement, int insertionNumber) {
        if (!DicomUtilities.isImageHeader(dh)) {
            return null;
        }

        // Any transfer syntax under this UID prefix counts as JPEG here; extractDicomImage then
        // reads non-implicitly, since implicit is passed as !jpeg.
        boolean jpeg = false;
        // (0002,0010): transfer syntax
        if (getTLV(131088).getString()
                .startsWith("1.2.840.10008.1.2.4")) {
            jpeg = true;
        }

        final dicomTLV bits = dh.getTLV(2621696);
        final short depth = bits.getShort();
        // For example, depth 12 gives 12 % 8 = 4 and aborts, while 8, 16 and 32 pass.
        if ((depth % 8) != 0) {
            LOGGER.error("dicomFileManager.getPicture: depth is " + depth);
            return null;
        }

        // Loads the cached width and height before the per-frame extractors read the fields
        // directly, as extractNextPicture1bit does.
        if (this.height == 0) {
            getHeight();
        }

        if (this.width == 0) {
            getWidth();
        }
        int numberOfImages = 1;
        final dicomTLV nbFrames = getTLV(2621448);
        // An empty frame-count element keeps the default of one frame.
        if (nbFrames.getLength() != 0) {
            numberOfImages = nbFrames.getInt();
            try {
                // A video file counts as one picture whatever its frame count; a missing file is
                // only logged here.
                if (DicomUtilities.isDicomMPEGFile(file)) {
                    // an MPEG is a single "picture" in a sense
                    numberOfImages = 1;
                }
            } catch (final FileNotFoundException e) {
                LOGGER.error("File " + file + "not found", e);
            }
        }

        final PhotometricInterpretation photo = PhotometricInterpretation
                .fromString(getTLV(2621444).getString());
        
        // Optional per-frame headers; when one exists for a frame, it replaces the shared header
        // for that frame.
        final MultiFrameDicomHeaderBuilder frameHeaders = MultiFrameDicomHeaderBuilder.MultiFrameDicomHeaderBuilderFactory(dh);
        
        RandomAccessFile inFile = null;
        try {
            // The file is always reopened with conversion requested, whatever flag was given to
            // the constructor.
            inFile = getRafFromFile(file, true);
            if (inFile == null) {
                return null;
            }
            // Leaves the pointer at the first frame's bytes; a negative return means the
            // pixel-data element was not found or could not be reached.
            if (this.positionToPictureStart(inFile) < 0) {
                return null;
            }

            dicomImage[] images = new dicomImage[numberOfImages];
            // extractOnce allocates a single slot, but the loop still reads every frame up to the
            // middle one to advance the pointer.
            if (extractOnce) {
                images = new dicomImage[1];
            }

            for (int k = 0; k < numberOfImages; k++) {
                if (loaderInterface != null) {
                    // Reports progress in percent before each frame; for example, 4 frames report
                    // 0, 25, 50 and 75.
                    loaderInterface.framePercentageChanged(k * 100
                            / numberOfImages);
                }
                dicomImage di;
                // Baseline JPEG frames are kept encoded; every other syntax goes through
                // extractDicomImage.
                if (!DicomUtilities.isJPEGBaseline(dh.getTransfertSyntax())) {
                    di = extractDicomImage(inFile, photo, jpeg);
                } else {
                    // JPEG DCT is coded by blocks: cannot extract raw bytes...
                    di = extractDicomJpegImage(inFile);
                }
                
                // extractDicomImage returns null for photometric interpretations it does not
                // handle; such a frame is wrapped as video over the same pointer.
                if (di == null) {
                    // MPEGS are treated differently
                    di = extractDicomImageFromVideo(inFile);
                }
                
                dicomHeader diDh = dh;
                if (frameHeaders != null) {
                    final dicomHeader frameHeader = frameHeaders.getDicomHeaderForFrame(k);
                    if (frameHeader != null) {
                        diDh = frameHeader;
                    }
                }

                // Runs after extraction because it attaches the header to the image before
                // standardizing it and adding it to the study.
                initImageParams(di, theReferenceElement, insertionNumber, diDh);
                if (extractOnce) {
                    // The middle frame is chosen by integer division: 5 frames return frame 2, and
                    // 4 frames also return frame 2. The layers loop below is then skipped.
                    if (k == (numberOfImages / 2)) {
                        images[0] = di;
                        return images;
                    }
                } else {
                    // Frames receive consecutive insertion numbers, starting from the value passed
                    // in.
                    images[k] = di;
                    if (loaderInterface != null) {
                        loaderInterface.refreshSlice(insertionNumber);
                    }
                    insertionNumber++;
                }
            }
            // Runs only after every frame has been stored in the array.
            for (final dicomImage image : images) {
                //Now set all the image layers (i.e. detect the texts to be put on top of th image)
                image.getImageLayers().setImageLayers(theReferenceElement);
            }
            return images;

        } catch (final FileNotFoundException e) {
            // A missing file or an early end of file yields null rather than a partial array.
            return null;
        } catch (final EOFException eof) {
            return null;
        } finally {
            try {
                if (inFile != null) {
                    inFile.close();
                }
            } catch (final Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Attaches a header to a freshly extracted frame and prepares it. The header must be set
     * first, because checkNegativeValue and the YBR-to-RGB conversion read it, and the conversion
     * rewrites it. Numbering, aspect correction, anatomical precomputation and insertion into the
     * study happen only when a study is given.
     */
    private void initImageParams(final dicomImage di,
                                 final dicomStudy ds,
                                 final int number,
                                 final dicomHeader dicomHead) {
        di.dh = dicomHead;
        di.checkNegativeValue();
        standardizeImage(di);
        di.setElementPhotometricInterpretation(di
                .getPhotometricInterpretation());
        DicomUtilities.putLorratecTrackingInfo(di.dh);
        di.setState(0);

        if (ds != null) {
            di.number = number;
            di.slicepar.setSliceNumber(di.number);

            di.fix();
            try {
                // Aspect-correction failures are logged and swallowed, so the slice is still added
                // to the study.
                di.correctAspect(-1.0F);
            } catch (final Throwable t) {
                LOGGER.error("problem when trying to"
                        + " stretch image. Stretching abandoned.: "
                        + t.getMessage(), t);
            }

            di.precomputeAnatomicalData();
            final String photo = (String) dicomHead
                    .getTlvValue(2621444);
            // The study-level photometric interpretation follows the last slice that carried a
            // non-empty value.
            if ((photo != null) && !photo.isEmpty()) {
                ds.setPhotometricInterpretation(PhotometricInterpretation
                        .fromString(photo));
            }
            ds.addThisSliceToStudy(di, number);
        }
    }

    /**
     * Chooses the decoder from the photometric interpretation: monochrome frames as plain samples,
     * RGB and YBR_FULL as packed 24-bit color, and palette color as indexed samples with a color
     * model built from the header LUTs. Any other interpretation returns null.
     */
    public dicomImage extractDicomImage(final RandomAccessFile inFile,
            final PhotometricInterpretation photo, final boolean jpeg) {
        dicomImage di = null;
        if (DicomUtilities.isMonochrome(photo)) {
            di = createDicomImage(inFile, !jpeg);
        } else if ((photo == PhotometricInterpretation.RGB) ||
                   (photo == PhotometricInterpretation.YBR_FULL)) {
            boolean planar = false;
            final dicomTLV planarConf = getTLV(2621446);
            // A planar configuration above zero means all samples of the first channel come first,
            // then all of the second, then all of the third.
            if (planarConf.getShort() > 0) {
                planar = true;
            }
            // 8 bits with one sample per pixel is read as a plain byte raster flagged as color;
            // otherwise three samples are packed into each pixel.
            if ((getDepth() == 8) && (getSamplesPerPixel() == 1)) {
                di = createRGB8bitsDicomImage(inFile, !jpeg);
            } else {
                di = createRGBDicomImage(inFile, planar, !jpeg);
            }
            di.getPixelRaster().setColor(true);
        } else if (photo == PhotometricInterpretation.PALETTE_COLOR) {
            di = createDicomImage(inFile, !jpeg);
            di.getPixelRaster().setColor(true);
            final ColorModel cm = createPaletteColorModel(dh, getDepth());
            di.setColorModel(cm);
        }
        return di;
    }

    /**
     * Wraps the open pointer for video playback; no pixel bytes are read, and the pointer position
     * is left unchanged.
     */
    public dicomImage extractDicomImageFromVideo(final RandomAccessFile inFile) {
        final dicomImage di = DicomImageFactory.getInstance().getDicomImage(
                getWidth(), getHeight(), getDepth());
        di.setDicomMPEGFile(inFile);
        return di;
    }

    /**
     * Same body as extractDicomImageFromVideo.
     */
    public dicomImage extractDicomImageFromUSMultiFrame(
                                                        final RandomAccessFile inFile) {
        final dicomImage di = DicomImageFactory.getInstance().getDicomImage(
                getWidth(), getHeight(), getDepth());
        di.setDicomMPEGFile(inFile);
        return di;
    }

    /**
     * Reads the next encapsulated item and keeps it compressed in a JpegImagePixelRaster;
     * signedness comes from the header.
     */
    public dicomImage extractDicomJpegImage(final RandomAccessFile inFile) {
        final dicomImage di = DicomImageFactory.getInstance().getDicomImage(
                getWidth(), getHeight(), getDepth());
        final PixelRaster pixels = extractNextPictureJpeg(inFile, getWidth(),
                getHeight());
        di.setPixelRaster(pixels);
        di.getPixelRaster().setSigned(getDicomHeader().isSigned());
        return di;
    }

    /**
     * Defaults to 1. RGB and YBR types default to 3 and take the header's samples-per-pixel value
     * only when it is positive, so RGB with that element reading 0 still gives 3.
     */
    private int getSamplesPerPixel() {
        int samples = 1;
        PhotometricInterpretation photo = PhotometricInterpretation.MONOCHROME2;
        final dicomTLV tlv = getTLV(2621444);
        if (tlv != null) {
            photo = PhotometricInterpretation.fromString(tlv.getString());
        }
        if (photo == PhotometricInterpretation.RGB
                || photo == PhotometricInterpretation.YBR_FULL
                || photo == PhotometricInterpretation.YBR_FULL_422) {
            samples = 3;
            final dicomTLV t = getTLV(2621442);
            if ((t != null) && (t.getShort() > 0)) {
                samples = t.getShort();
            }
        }
        return samples;
    }

    /**
     * Reads one frame of raw samples sized by bits allocated. The row length is multiplied by
     * samples per pixel, so a 100-pixel-wide RGB 8-bit frame reads 300 bytes per row. Depths other
     * than 1, 8, 16 and 32 leave the raster null.
     */
    public dicomImage createDicomImage(final RandomAccessFile raf,
            final boolean implicit) {
        final dicomImage di = DicomImageFactory.getInstance().getDicomImage(
                getWidth(), getHeight(), getDepth());
        PixelRaster pixels = null;
        switch (getDepth()) {
        case 1:
            pixels = extractNextPicture1bit(raf, getSamplesPerPixel()
                    * getWidth(), getHeight(), implicit);
            break;
        case 8:
            pixels = extractNextPicture8bits(raf, getSamplesPerPixel()
                    * getWidth(), getHeight(), implicit);
            break;
        // The 16- and 32-bit paths always read non-implicitly, whatever implicit flag the caller
        // passed.
        case 16:
            pixels = extractNextPicture16bits(raf, getSamplesPerPixel()
                    * getWidth(), getHeight());
            break;
        case 32:
            pixels = extractNextPicture32bits(raf, getSamplesPerPixel()
                    * getWidth(), getHeight());
            break;
        }
        di.setPixelRaster(pixels);
        di.getPixelRaster().setSigned(getDicomHeader().isSigned());
        return di;
    }

    /**
     * Only YBR_FULL is converted; other interpretations, including YBR_FULL_422, are left as read.
     */
    public void standardizeImage(final dicomImage di) {
        // standardize RGB images
        final PhotometricInterpretation photo = di.getPhotometricInterpretation();
        if (photo == PhotometricInterpretation.YBR_FULL) {
            convertYBRFullToRGB(di);
        }
    }

    /**
     * Converts each packed pixel in place with rounded coefficients clamped to 0..255, then
     * records RGB as the image header's photometric interpretation.
     */
    private void convertYBRFullToRGB(final dicomImage di) {
        final PixelRaster pixelRaster = di.getPixelRaster();
        for (int j = 0; j < pixelRaster.getHeight(); j++) {
            for (int i = 0; i < pixelRaster.getWidth(); i++) {
                final int pixel = pixelRaster.getPixel(i, j);
                // The packed layout read here has Cr in bits 16 and up, Cb in bits 8 to 15 and Y
                // in the low byte.
                final int cr = pixel >> 16;
                final int cb = (pixel - (cr << 16)) >> 8;
                final int y = pixel - (cr << 16) - (cb << 8);
                // Example: Y 100, Cb 128 and Cr 200 give R = round(100 + 1.402*72) = 201, G =
                // round(100 - 0.71414*72) = 49 and B = 100.
                final int r = Math.max(0, Math.min(255,
                        (int) Math.round(y + (1.402 * (cr - 128)))));
                final int g = Math.max(0, Math.min(255,
                        (int) Math.round(y - (0.34414 * (cb - 128))
                        - (0.71414 * (cr - 128)))));
                final int b = Math.max(0, Math.min(255,
                        (int) Math.round(y + (1.772 * (cb - 128)))));
                // The result packs R in the low byte and B in bits 16 to 23, matching the
                // DirectColorModel masks used by createRGBDicomImage.
                pixelRaster.setPixel(i, j, r + (g << 8) + (b << 16));
            }
        }

        di.getDicomHeader()
                .modifyTLV(2621444, "RGB");
    }

    /**
     * Builds a 24-bit image from a raw sample raster that has three samples per pixel. Samples are
     * addressed by a flat index passed as the x coordinate of row 0. Only the low byte of each
     * sample is kept, so 16-bit samples are truncated rather than scaled.
     */
    private dicomImage createRGBDicomImage(final RandomAccessFile raf,
            final boolean planar, final boolean implicit) {
        final dicomImage di = DicomImageFactory.getInstance().getDicomImage(
                getWidth(), getHeight(), 24);
        final dicomImage originalDi = createDicomImage(raf, implicit);
        final PixelRaster originalPixels = originalDi.getPixelRaster();
        final int[] tempInt = di.getPixelsInt();
        // Caps the pixel count at the size of the destination array.
        final int length = Math.min(tempInt.length, getWidth() * getHeight());
        if (!planar) {
            // Interleaved layout: pixel i takes samples 3i, 3i+1 and 3i+2, so pixel 1 takes
            // samples 3, 4 and 5.
            for (int i = 0; i < length; i++) {
                final int a = originalPixels.getPixel(3 * i, 0) & 0xff;
                final int b = originalPixels.getPixel((3 * i) + 1, 0) & 0xff;
                final int c = originalPixels.getPixel((3 * i) + 2, 0) & 0xff;
                tempInt[i] = a + (b << 8)
                        + (c << 16);
            }
        } else {
            // Planar layout: for a 2x2 frame length is 4, so pixel 1 takes samples 1, 5 and 9.
            final int length2 = 2 * length;
            for (int i = 0; i < length; i++) {
                final int a = originalPixels.getPixel(i, 0) & 0xff;
                final int b = originalPixels.getPixel(i + length, 0) & 0xff;
                final int c = originalPixels.getPixel(i + length2, 0) & 0xff;
                tempInt[i] = a + (b << 8)
                        + (c << 16);
            }
        }
        // The new image reports 8 bits allocated, since each channel now holds one byte.
        if (getDepth() != 8) {
            di.getDicomHeader().modifyTLV(2621696,
                    (short) 8);
        }
        // Red in the low byte and blue in the high byte, matching the packing above.
        di.setColorModel(new DirectColorModel(24, 0xFF, 0xFF00, 0xFF0000));
        return di;
    }

    /**
     * Reads one byte per pixel; no packing or color model is applied here.
     */
    private dicomImage createRGB8bitsDicomImage(final RandomAccessFile raf,
            final boolean implicit) {
        final dicomImage di = DicomImageFactory.getInstance().getDicomImage(
                getWidth(), getHeight());
        di.setPixelRaster(extractNextPicture8bits(raf, getWidth(), getHeight(),
                implicit));
        return di;
    }

    /**
     * Returns null when the header has no VOI LUT sequence; otherwise the first item's LUT, or
     * null if that LUT cannot be built.
     */
    public static VoiLut extractVOILutColorModel16bits(final dicomHeader dh) {
        // (0028,3010): VOI LUT sequence
        if (dh.findATLV(2633744) == null) {
            return null;
        }
        return createCLUT(dh, COLOR_VOI_LUT);
    }

    /**
     * Builds a palette only when the photometric string starts with "PALETTE COLOR"; otherwise
     * returns null.
     */
    public static ColorModel extractPaletteColorModel(final dicomHeader dh,
            final int nbBits) {
        final String tlvValue = (String) dh.getTlvValue(2621444);
        if ((tlvValue != null) && tlvValue.startsWith("PALETTE COLOR")) {
            return createPaletteColorModel(dh, nbBits);
        }
        return null;
    }

    /**
     * A channel whose LUT cannot be built falls back to a 256-entry identity ramp with first
     * mapped value 0. The color model has 2^nbBits entries, so 8 bits gives 256 and 16 bits gives
     * 65536, and each LUT is asked for exactly that many values.
     */
    public static ColorModel createPaletteColorModel(final dicomHeader dh,
                                                     final int nbBits) {

        VoiLut redLut = createCLUT(dh, COLOR_RED);
        VoiLut greenLut = createCLUT(dh, COLOR_GREEN);
        VoiLut blueLut = createCLUT(dh, COLOR_BLUE);

        if (redLut == null) {
            redLut = new VoiLut(createDefaultClut(), 0);
        }
        
        if (greenLut == null) {
            greenLut = new VoiLut(createDefaultClut(), 0);
        }
        
        if (blueLut == null) {
            blueLut = new VoiLut(createDefaultClut(), 0);
        }
        
        final int nbEntries = (int) Math.pow(2, nbBits);
        final ColorModel cm = new IndexColorModel(nbBits, nbEntries,
                redLut.getLutData(nbEntries, null, false),
                greenLut.getLutData(nbEntries, null, false),
                blueLut.getLutData(nbEntries, null, false));
        return cm;
    }

    /**
     * Reads the three-value descriptor (entry count, first mapped value, bits per entry) and the
     * LUT data for one channel. Any failure, including a missing element, is logged and yields
     * null. A bits-per-entry value below 8 also yields null.
     */
    private static VoiLut createCLUT(final dicomHeader dicomHead,
                                     final int color) {
        try {
            dicomTLV paramsTLV = null;
            byte[] data = null;

            // descriptor and data tags of the palette LUTs (0028,110x) and (0028,120x)
            switch (color) {
                case COLOR_RED:
                    paramsTLV = dicomHead.findATLV(2625793);
                    data = dicomHead.getTLV(2626049)
                            .getValue();
                    break;
                case COLOR_BLUE:
                    paramsTLV = dicomHead.findATLV(2625795);
                    data = dicomHead.getTLV(2626051)
                            .getValue();
                    break;
                case COLOR_GREEN:
                    paramsTLV = dicomHead
                            .findATLV(2625794);
                    data = dicomHead.getTLV(2626050)
                            .getValue();
                    break;
                case COLOR_VOI_LUT:
                    // For the VOI case only the first sequence item is used, and any error inside
                    // it yields null without logging.
                    try {
                        final dicomTLV lutSeq = dicomHead
                                .findATLV(2633744);
                        if (lutSeq != null) {
                            final Vector<Vector<dicomTLV>> related = lutSeq
                                    .getRelatedTLV();
                            if ((related != null) && !related.isEmpty()) {
                                final List<dicomTLV> firstItem = related.get(0);
                                paramsTLV = dicomHeader
                                        .findTLVInVector(
                                                2633730,
                                                (Vector) firstItem);
                                data = dicomHeader
                                        .findTLVInVector(
                                                2633734,
                                                (Vector) firstItem)
                                        .getValue();
                            }
                        }
                    } catch (final Throwable e) {
                        return null;
                    }
            }

            // The descriptor is decoded as three 16-bit values, using the header's pixel-data byte
            // order and signedness.
            final short[] params = (short[]) extractNextPicture16bits(dicomHead,
                    paramsTLV.getValue(), 0, 3, 1).getArrayOfPixels();
            int nbEntries = params[0];
            // An entry count of 0 stands for 65536 entries.
            if (nbEntries == 0) {
                nbEntries = 65_536;
            }
            final int firstOffset = params[1];
            final int nbBits = params[2];

            if (nbBits == 8) {
                final byte[] extractData = (byte[]) extractNextPicture8bits(
                        data, 0, nbEntries, 1).getArrayOfPixels();
                final short[] clut = new short[nbEntries];
                for (int i = 0; i < clut.length; i++) {
                    // Masks to 0..255 so bytes above 127 are not sign-extended; for example, byte
                    // -1 becomes 255.
                    clut[i] = (short) (extractData[i] & 0xFF);
                }
                return new VoiLut(clut, firstOffset);
            } else if (nbBits > 8) {
                // Wider entries are read as unsigned 16-bit values; a LUT that is all zero is
                // treated as absent.
                final short[] extractData = (short[]) extractNextPicture16bits(
                        dicomHead, data, 0, nbEntries, 1, false)
                        .getArrayOfPixels();
                if (ArrayUtilities.getMaximum(extractData) == 0) {
                    return null;
                }
                return new VoiLut(extractData, firstOffset);
            }
        } catch (final Throwable t) {
            LOGGER.error("creating linear 8-bit CLUT for " + color, t);
        }
        return null;
    }

    /**
     * Identity ramp in which entry i maps to i, for i from 0 to 255.
     */
    private static short[] createDefaultClut() {
        final short[] clut = new short[256];
        for (int i = 0; i < clut.length; i++) {
            clut[i] = (short) i;
        }
        return clut;
    }

    /**
     * get the int offset of the picture start and the length of the pixel data
     * in the DICOM file described by the file pointer passed in parameter
     * DOES NOT CLOSE THE PASSED FILE POINTER, A.K.A. RAF
     * 
     * @return the length of the pixel data to read or -1 in case of error
     * @param raf
     *            the rAFile to read the header from
     * @throws EOFException
     */
    public long positionToPictureStart(
            final RandomAccessFile raf) throws EOFException {
        dicomTLV t = new dicomTLV();

        long length = -1;
        // On this path the returned length is that of the first non-empty item, so an empty
        // offset-table item of length 0 is skipped. The result is -1 when the pixel data is not
        // OB.
        if (DicomUtilities.isDicomVideoNotCompatibleWithXuggle55(dh)) {
            // some versions of the Xuggle library are not able to decode
            // MPEG4 sequences in the DICOM VideoFile format:
            // the DICOM header is stripped here
            // (7FE0,0010): pixel data
            t = dicomHeader
                    .positionASpecifiedTLV(32736, 16, raf);
            if ("OB".equals(t.type)) {
                // positionASpecifiedTLV has positioned the file after the
                // pixel data TLV we want to find the length of the first
                // item (assuming that it is really a few bytes long,
                // i.e. the preambule itself is encapsulated in an item TLV)
                final dicomTLV.Endianness endianness = dh
                        .getTransferSyntaxForGroup(32736);
                // Reads the item header and then its four-byte length, in the pixel-data byte
                // order.
                t.retrieveTLVWithoutValue(raf, null, endianness);
                length = t.readFour(raf, endianness);
                while (length == 0) {
                    // there might be more than one item... ignore them all
                    // offset table and basic offset table might
                    // also be empty
                    t.retrieveTLVWithoutValue(raf, null, endianness);
                    length = t.readFour(raf, endianness);
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Found video start at TLV " + t
                            + ", length = " + length);
                }
                    
            } else {
                    LOGGER
                        .error("No sequence found in the pixel data for the DICOM MPEG 4");
            }
            return length;

        }

        // When the offset was recorded while reading the header, the pointer seeks straight there
        // and reads the element header; otherwise the file is scanned for the pixel-data element.
        if (positionOfPixelData != -1) {
            try {
                raf.seek(positionOfPixelData);
            } catch (final IOException e) {
                LOGGER.error(e.getMessage(), e);
                return -1;
            }
            t.retrieveTLVWithoutValue(raf, null, dh
                    .getTransferSyntaxForGroup(32736));
            length = t.getLength();
        } else {
            t = dicomHeader.positionASpecifiedTLV(32736,
                    16, raf);
            length = t.getLength();
        }
        if (t == null) {
            return -1;
        }

        // Undefined-length OB pixel data means encapsulated data. The call below reads the next
        // item with width and height -1, which advances past it without building a raster, and the
        // file is flagged explicit. Any other element clears the flag.
        this.lastDicomFileExplicit = true;
        if ((t.type.compareTo("OB") == 0) && (t.length == -1)) {
            extractNextPicture8bits(raf, -1, -1, false);
            // Only a known length above 8 is reduced by 8; an undefined length of -1 is returned
            // unchanged.
            if (length > 8) {
                length -= 8;
            }
        } else {
            this.lastDicomFileExplicit = false;
        }
        return length;
    }

    /**
     * extract a picture in byte format from the passed file
     * 
     * @param newWidth
     *            of the image in pixels
     * @param newHeight
     *            of the image in pixels
     * @param implicit
     *            the picture is in so-called implicit format where a "75\"75"
     *            is used instead of a tag 0x3330
     */
    public PixelRaster extractNextPicture8bits(final RandomAccessFile raf,
            final int newWidth, final int newHeight, final boolean implicit) {
        // A width or height of -1 still reads the data but returns null instead of a raster.
        final byte[] res = extractNextPicture(raf, newWidth, newHeight,
                implicit, 1);
        PixelRaster raster = null;
        if ((res != null) && (newWidth != -1) && (newHeight != -1)) {
            raster = PixelRaster.createImagePixels(newWidth, newHeight, 8, res,
                    false);
        }
        return raster;
    }

    /**
     * extract a picture in byte format from the passed file
     * 
     * @param newWidth
     *            of the image in pixels
     * @param newHeight
     *            of the image in pixels
     * @param implicit
     *            the picture is in so-called implicit format where a "75\"75"
     *            is used instead of a tag 0x3330
     */
    public PixelRaster extractNextPicture1bit(final RandomAccessFile raf,
            final int newWidth, final int newHeight, final boolean implicit) {
        // The buffer size comes from the cached fields, not the arguments, with rows padded to
        // whole bytes: width 13 and height 10 give 2 bytes per row, so 20 bytes. The implicit flag
        // is not used.
        byte[] res = new byte[this.height * ((this.width + 7) / 8)];
        try {
            final long position = raf.getFilePointer();
            final int ret = raf.read(res);
            // A return of -1 at end of file nulls the buffer; a short read keeps the partly filled
            // buffer and logs a warning.
            if (ret == -1) {
                // means nothing else to read in the file
                res = null;
            } else if (ret != res.length) {
                LOGGER.warn("File [{}]: expecting {} bytes for the image"
                        + " while only {} are available."
                        + " Position before reading: {}", new Object[] { file,
                        Integer.valueOf(res.length), Integer.valueOf(ret),
                        Long.valueOf(position) });
            }
        } catch (final Exception e) {
            LOGGER.error(e.getMessage(), e);
            res = null;
        }
        PixelRaster raster = null;
        // width and height unknown (-1): the next picture is read but no
        // raster is constructed
        if ((newWidth != -1) && (newHeight != -1)) {
            raster = PixelRaster
                    .createImagePixels(newWidth, newHeight, 1, res, false);
        }
        return raster;
    }

    /**
     * Retries the read once after a five-second pause when the first attempt throws IOException,
     * and returns null if the second attempt also fails. Other failures are already turned into
     * null inside extractNextPicture_sub.
     */
    private byte[] extractNextPicture(final RandomAccessFile raf,
            final int newWidth, final int newHeight, final boolean implicit,
            final int nbBytes) {
        byte[] answer = null;
        try {
            answer = extractNextPicture_sub(raf, newWidth, newHeight, implicit,
                    nbBytes);
        } catch (final IOException e) {
            // retry once after a pause
            try {
                Thread.sleep(5000);
            } catch (final InterruptedException e1) {
            }
            try {
                answer = extractNextPicture_sub(raf, newWidth, newHeight,
                        implicit, nbBytes);
            } catch (final IOException ioe) {
                return null;
            }
        }
        return answer;
    }

    private byte[] extractNextPicture_sub(final RandomAccessFile raf,
            final int newWidth, final int newHeight, final boolean implicit,
            final int nbBytes) throws IOException {
        // Holds width*height*nbBytes bytes; with width and height both -1 this is a 1-byte buffer.
        byte[] res = new byte[newWidth * newHeight * nbBytes];
        if (!implicit) {
            dicomTLV t = null;
            try {
                // Encapsulated data is read one pixel-data item at a time, and the item value
                // replaces the preallocated buffer.
                if (dh.isJpeg() || dh.isJpeg2000()) {
                    t = new dicomTLV();
                    t.readPixelDataItem(raf, true, dh
                            .getTransferSyntaxForGroup(32736));
                    // (FFFE,E0DD): sequence delimitation item
                    if ((t.group == 65534)
                            && (t.sgroup == 57565)) {
                        return null;
                    }
                    res = t.value;
                    // With width -1 (the skip call from positionToPictureStart) or baseline JPEG,
                    // the raw item is returned. Lossless 8-bit items go through convertLJpeg;
                    // other sample widths log an error and return a zero-filled buffer of the
                    // expected size.
                    if ((newWidth == -1)
                            || DicomUtilities.isJPEGBaseline(dh
                                    .getTransfertSyntax())) {
                        return res;
                    }
                    // for baseline JPEG, JPEG is read into a BufferedImage and
                    // decoded automatically by Java (cannot decode DCT!)
                    if (nbBytes == 1) { // 8 bits
                        res = convertLJpeg(res);
                    } else {
                        LOGGER
                                .error("dicomFileManager.extractNextPicture: JPEG encapsulated pixel data item with "
                                        + (8 * nbBytes) + " bits");
                        return new byte[newWidth * newHeight * nbBytes];
                    }
                    return res;
                }// end of JPEG and JPEG 2000
                 // begin RLE
                if (dh.isRle()) {
                    LOGGER
                            .error("dicomFileManager.extractNextPicture: RLE encapsulated pixel data");
                    return null;
                }
                // Native data must fill the whole buffer; readFully throws at end of file, and the
                // exception is rethrown below so extractNextPicture can retry.
                raf.readFully(res);
                return res;
            } catch (final IOException e) {
                LOGGER.error(e.getMessage(), e);
                throw e;                
            } catch (final Exception e) {
                LOGGER.error(e.getMessage(), e);
                return null;
            }
        } else {
            try {
                // Implicit reading accepts a short read: a warning is logged and the partly filled
                // buffer is returned with its tail left zero.
                final int r = raf.read(res);
                if (r == -1) {
                    return null;
                } else if (r == res.length) {
                    return res;
                } else {
                    LOGGER
                            .warn(" File [" + file + "]: expecting " + res.length
                                    + " bytes for the image while only " + r
                                    + " are available");
                    return res;
                }
            } catch (final Exception e) {
                LOGGER.error(".(" + this.width + ", " + this.height + ", "
                                + implicit + ", " + nbBytes + ": "
                                + e.getMessage(), e);
                return null;
            }
        }
    }

    /**
     * skip nbImages of the image described by the passed file pointer
     */
    public void skipPixels(final RandomAccessFile raf, final boolean implicit,
            final int nbImages) {
        // The implicit flag is honored only for 8-bit data; at other depths, encapsulated JPEG is
        // skipped item by item.
        final boolean implicit1 = getDepth() == 8 ? implicit : false;
        try {
            for (int i = 0; i < nbImages; i++) {
                if (!implicit1 && (dh.isJpeg() || dh.isJpeg2000())) {
                    final dicomTLV t = new dicomTLV();
                    t.readPixelDataItem(raf, false, dh
                            .getTransferSyntaxForGroup(32736));
                } else {
                    // Native frames are skipped by a fixed size; for example, 3 samples at 512x512
                    // and 8 bits skip 786432 bytes each. An error stops the loop and is only
                    // logged.
                    raf.skipBytes(getSamplesPerPixel() * getWidth() * getHeight()
                            * (getDepth() / 8));
                }
            }
        } catch (Throwable e) {
            //Is this end of file while we are expecting more images
            LOGGER.error("could not skip: "+e.getMessage(), e);
        }
    }

    /**
     * extract a picture in byte format from the passed data
     * 
     * @param newWidth
     *            of the image in pixels
     * @param newHeight
     *            of the image in pixels
     */
    private static PixelRaster extractNextPicture8bits(final byte[] data,
            int index, final int newWidth, final int newHeight) {
        // Copies bytes from index until the frame is full or the data runs out, leaving any
        // missing bytes zero; null or empty data yields null.
        if ((data == null) || (data.length == 0)) {
            return null;
        }
        final byte[] res = new byte[newHeight * newWidth];
        for (int i = 0; (i < res.length) && (index < data.length); i++) {
            final byte b = data[index++];
            res[i] = b;
        }
        final PixelRaster raster = PixelRaster.createImagePixels(newWidth,
                newHeight, 8, res, false);
        return raster;
    }

    /**
     * extract a picture in short format from the passed file
     * 
     * @param newWidth
     *            of the image in pixels
     * @param newHeight
     *            of the image in pixels
     */
    public PixelRaster extractNextPicture16bits(final RandomAccessFile raf,
            final int newWidth, final int newHeight) {
        // Reads width*height*2 bytes non-implicitly and decodes them with the header's signedness.
        final byte[] res = extractNextPicture(raf, newWidth, newHeight, false,
                2);
        return extractNextPicture16bits(dh, res, 0, newWidth, newHeight);
    }

    /**
     * extract a picture in short format from the passed data
     * 
     * @param newWidth
     *            of the image in pixels
     * @param newHeight
     *            of the image in pixels
     */
    private static PixelRaster extractNextPicture16bits(final dicomHeader dh,
                                                        final byte[] data,
                                                        final int index,
                                                        final int newWidth,
                                                        final int newHeight) {
        // Null data yields null; otherwise signedness is taken from the header.
        if (data == null) {
            return null;
        }
        return extractNextPicture16bits(dh, data, index, newWidth, newHeight,
                !dh.isSigned());
    }

    /**
     * extract a picture in short format from the passed data
     * 
     * @param newWidth
     *            of the image in pixels
     * @param newHeight
     *            of the image in pixels
     * @param unsigned
     *            tells if 16-bit vector is signed or not
     */
    private static PixelRaster extractNextPicture16bits(final dicomHeader dh,
                                                        final byte[] data,
                                                        int index,
                                                        final int newWidth,
                                                        final int newHeight,
                                                        final boolean unsigned) {
        // Each pixel takes two bytes starting at index, in the byte order the header gives for the
        // pixel-data group.
        final int size = newWidth * newHeight;
        final short[] result = new short[size];

        final dicomTLV.Endianness transferSyntax = dh
                .getTransferSyntaxForGroup(32736);
        for (int pixelIndex = 0; pixelIndex < size; pixelIndex++) {
            result[pixelIndex] = (short) dicomTLV.readTwo(data, index, transferSyntax);
            index += 2;
        }

        // The signed flag passed to the raster is the inverse of unsigned.
        final PixelRaster raster = PixelRaster.createImagePixels(newWidth,
                newHeight, 16, result, !unsigned);
        return raster;

    }

    /**
     * extract a encapsulated JPEG picture in short/byte format from the passed
     * file
     * 
     * @param newWidth
     *            of the image in pixels
     * @param newHeight
     *            of the image in pixels
     */
    private PixelRaster extractNextPictureJpeg(final RandomAccessFile raf,
            final int newWidth, final int newHeight) {
        final byte[] res = extractNextPicture(raf, newWidth, newHeight, false,
                1);
        PixelRaster pixelRaster;
        // The bytes stay encoded; width and height only size the read buffer, which the
        // encapsulated path replaces with the item value.
        pixelRaster = new JpegImagePixelRaster(res);
        return pixelRaster;
    }

    /**
     * extract a picture in int format from the passed file
     * 
     * @param newWidth
     *            of the image in pixels
     * @param newHeight
     *            of the image in pixels
     */
    public PixelRaster extractNextPicture32bits(final RandomAccessFile raf,
            final int newWidth, final int newHeight) {
        // Reads four bytes per pixel non-implicitly.
        final byte[] res = extractNextPicture(raf, newWidth, newHeight, false,
                4);
        return extractNextPicture32bits(res, 0, newWidth, newHeight);
    }

    /**
     * extract a picture in int format from the passed data
     * 
     * @param newWidth
     *            of the image in pixels
     * @param newHeight
     *            of the image in pixels
     */
    private PixelRaster extractNextPicture32bits(final byte[] data,
            int index, final int newWidth, final int newHeight) {
        // Null data yields null.
        if (data == null) {
            return null;
        }
        // A pixel representation of 0 means unsigned; any other value treats the samples as
        // signed.
        final int pixelRep = getDicomHeader().getTLV(
                2621699).getShort();
        final boolean unsigned = pixelRep == 0;
        int min = Integer.MAX_VALUE;
        final int conv = (int) Math.pow(2, 32);
        final int[] result = new int[newWidth * newHeight];

        for (int i = 0; i < newHeight; i++) {
            for (int j = 0; j < newWidth; j++) {
                int temp = (int) dicomTLV.readFour(data, index, dh
                        .getTransferSyntaxForGroup(32736));
                // min is tracked over every value but is used only on the signed path.
                min = Math.min(min, temp);
                if (unsigned && (temp < 0)) {
                    temp += conv;
                }
                result[(i * newWidth) + j] = temp;
                index += 4;
            }
        }

        // unsigned and translated if needed
        if (!unsigned) {
            // Signed samples are shifted so the smallest becomes 0, and the rescale intercept
            // absorbs the shift. For example, samples -5 and 10 with intercept 2 become 0 and 15
            // with intercept -3, so stored value plus intercept still gives -3 and 12. The old
            // intercept is truncated to an int before adding.
            for (int i = 0; i < result.length; i++) {
                result[i] -= min;
            }
            int shift = 0;
            // (0028,1052): rescale intercept
            final int tag = 2625618;
            dicomTLV t = getDicomHeader().getTLV(tag);
            if (t.getLength() != 0) {
                shift = new Float(t.getValueAsString()).intValue();
                getDicomHeader().removeTLV(t);
            }
            shift += min;
            t = new dicomTLV();
            t.createFromString(tag, String.valueOf(shift));
            getDicomHeader().addATLV(t);
        }

        final PixelRaster raster = PixelRaster.createImagePixels(newWidth,
                newHeight, 32, result, !unsigned);
        return raster;
    }

    /**
     * get the instance's depth on bits
     */
    public int getDepth() {
        // Bits allocated, read from the header on each call and not cached.
        final dicomTLV t = dh.getTLV(2621696);
        final int depth = t.getShort();
        return depth;
    }

    /**
     * Bits stored, read from its own header element on each call.
     */
    public int getBitsStored() {
        final dicomTLV t = dh.getTLV(2621697);
        final int depth = t.getShort();
        return depth;
    }

    /**
     * returns true if the DICOM is encapsulated in the declared file
     */
    public boolean isValid() {
        // False for a header-only manager and after any failed read.
        return validFile;
    }

    /**
     * Internal conversion to transform a complete DICOM encapsulated image into
     * an binary array
     */
    private byte[] convertLJpeg(final byte[] value) {
        // Decodes one lossless JPEG item by writing it to a temporary file, running the configured
        // converter from localToolPath, and reading the output back after skipping its first 15
        // bytes. The same two file names in localTempPath are used on every call. Returns null if
        // no output file appears or any step throws.
        byte[] coded = null;
        final String base = thisLorratecApplication.getProperties("localTempPath");
        final String origLJpeg = base + File.separator + "orig.jpgls";
        final String resultPNM = base + File.separator + "result.pnm";
        try {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(origLJpeg);
                fos.write(value);
                fos.close();
            } catch (final Exception e) {
                try {
                    fos.close();
                } catch (final Exception e1) {
                }
                LOGGER.error("file [" + base + "orig.jpgls] : "+e.getMessage(), e);
            }
            final String command = FileUtilities
                    .quotePath(new File(thisLorratecApplication
                            .getProperties("localToolPath"),
                            thisLorratecApplication
                                    .getProperties("jpegConverter")))
                    + " "
                    + FileUtilities.quotePath(origLJpeg)
                    + " "
                    + FileUtilities.quotePath(resultPNM);
            final File f = new File(resultPNM);
            // The previous result is deleted first, so only output written by this run can pass
            // the existence check.
            f.delete();
            final Process p = Runtime.getRuntime().exec(command);
            p.waitFor();
            p.destroy();
            if (!f.exists()) {
                LOGGER.error("no converted image produced in " + resultPNM);
                return null;
            }
            final FileInputStream in = new SentinelFileInputStream(resultPNM);
            // skip the header
            for (int headerIndex = 0; headerIndex < 15; headerIndex++) {
                in.read();
            }
            // Reads whatever the stream reports as available after the skipped header.
            coded = new byte[in.available()];
            in.read(coded);
            in.close();
            return coded;
        } catch (final Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * returns true if the last dicom file being read had explicit encoding
     */
    public boolean isLastDicomFileExplicit() {
        return lastDicomFileExplicit;
    }

    /**
     * gets the object holding the dicom header for this image
     */
    public dicomHeader getDicomHeader() {
        return dh;
    }

    /**
     * method to get the name of the dicom file
     * 
     * @return the pathname of the file
     */
    public String getDicomName() {
        return file.getAbsolutePath();
    }
    
    /**
     * @return the number of frames that are actually encapsulated in the file
     */
    public int getNumberOfInternalFrames() {
        // Falls back to 1 when the frame-count element is empty; unlike getPicture, it does not
        // count a video file as one frame.
        int number = 1;

        final dicomTLV t = getTLV(2621448);

        if (t.getLength() != 0) {
            number = t.getInt();
        } else {
            number = 1;
        }
        return number;
    }

    /**
     * Converts the DICOM in a little endian implicit encoding. May return the
     * file itself of course if the DICOM is already in the right encoding
     */
    public static File convertToLittleImplicit(final File file)
            throws Throwable {
        // Opens the source only to read its transfer syntax, then dispatches on it: one specific
        // UID goes to dcmconv, JPEG and JPEG 2000 go to their converters, and RLE lossless goes to
        // dcmdrle. Any other syntax, and a JPEG syntax not configured for conversion, returns
        // null, which getRafFromFile reads as no conversion. The source pointer is always closed.
        RandomAccessFile inFile = null;

        if (file instanceof SocketFile) {
            inFile = new RandomAccessByteArray(((SocketFile) file)
                    .getByteArray());
        } else {
            inFile = new SentinelRandomAccessFile(file, "r");
        }
        
        try {
            final String syntax = dicomHeader.getDataSetTransferSyntax(inFile);
            // A missing transfer syntax throws, and getRafFromFile logs the exception and returns
            // null.
            if (syntax == null) {
                throw new Exception(
                        "no transfer syntax in source File: probably error in DICOM file " + file);
            }
            File f = null;
            try {
                if (syntax.equals("1.2.840.10008.1.2.2")) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER
                                .debug("dicomFileManager.getLittleImplicitFile: file "
                                        + file
                                        + " with syntax "
                                        + syntax
                                        + ". Converting it to little endian implicit");
                    }
                    f = convertFile("dicomFileConverter", "dcmconv +ti", file);
                } else if (DicomUtilities.isJpegTransferSyntax(syntax)) {
                    f = convertJpeg(syntax, file);
                } else if (DicomUtilities.isJpeg2000TransferSyntax(syntax)) {
                    f = convertJpeg2000(syntax, file);
                } else if (DicomUtilities.isRLELossless(syntax)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER
                                .debug("dicomFileManager.getLittleImplicitFile: file "
                                        + file
                                        + " with RLE syntax "
                                        + syntax
                                        + ". Converting it to little endian implicit");
                    }

                    f = convertFile("dicomRLEConverter", "dcmdrle +ti", file);
                }
            } catch (final Throwable e1) {
                // Converter failures are rethrown as a generic Exception whose message names the
                // file and syntax; the original cause is not attached.
                throw new Exception("file " + file + " with syntax " + syntax
                        + " could not be converted");
            }

            return f;
        } finally {
            try {
                inFile.close();
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Returns the pointer to read DICOM data from: the original file, the original reopened after
     * a converted copy replaced it, or a temporary converted copy that deletes itself on close.
     * Returns null for empty files, conversion failures and other open errors; only a missing file
     * throws. The caller owns the returned pointer and must close it.
     */
    public RandomAccessFile getRafFromFile(final File file,
            final boolean convertToLittleImplicit)
            throws FileNotFoundException {
        RandomAccessFile inFile = null;
        try {
            if (file instanceof SocketFile) {
                inFile = new RandomAccessByteArray(((SocketFile) file)
                        .getByteArray());
            } else {
                inFile = new SentinelRandomAccessFile(file, "r");
            }

            // An empty file is renamed with an .err suffix (unless it already has one) and null is
            // returned.
            if (FileUtilities.isFileEmpty(inFile, 1000)) {
                throw new FileEmptyException("File is empty (only contains 0s)");
            }

        } catch (final FileEmptyException e) {
            try {
                inFile.close();
            } catch (final Exception e1) {
            }
            if (!file.getName().endsWith(".err")) {
                file
                        .renameTo(new File(file.getParent(),
                                file.getName() + ".err"));
            }
            return null;
        } catch (final FileNotFoundException e) {
            LOGGER.error("Source File Not Present", e);
            try {
                if (inFile != null) {
                    inFile.close();
                }
            } catch (final Throwable e1) {
            }
            throw e;
        } catch (final Exception e) {
            LOGGER.error(e.getMessage(), e);
            try {
                if (inFile != null) {
                    inFile.close();
                }
            } catch (final Throwable e1) {
            }
            return null;
        }

        // On a read-only file system, and for DICOMDIRs and RTDOSE files, the original pointer is
        // returned without conversion.
        if (thisLorratecApplication.isReadOnlyFileSystem()) {
            return inFile;
        }

        // (0004,1200): only present in a DICOMDIR
        final dicomTLV dirOffset = dicomHeader.findATLV(
                     266752, inFile);
        if (dirOffset != null) {
            // it is a DICOMDIR
            return inFile;
        }

        // RTDOSE files are left unconverted
        final dicomTLV modality = dicomHeader.findATLV(
                524384, inFile);
        if (modality != null && "RTDOSE".equals(modality.getString())) {
            // no conversion required
            return inFile;
        }

        File f = null;
        // Without conversion requested, f stays null and the original pointer is returned below.
        if (convertToLittleImplicit) {
            try {
                f = convertToLittleImplicit(file);
            } catch (final Throwable e) {
                LOGGER.error(e.getMessage(), e);
                try {
                    inFile.close();
                } catch (final Exception e1) {
                }
                return null;
            }
        }

        // case where filename is to be returned: do not return pointer to
        // contents... (a file given back unconverted, as convertJpeg does when no conversion is
        // configured, is read in place: the converted copy is deleted on close, not the source)
        if (f != null && !f.equals(file)) {
            try {
                inFile.close();
            } catch (final Exception e) {
            }

            // Replacement happens only in replace mode with a writable original: the converted
            // copy is moved over the original, which is then reopened. Otherwise the copy is read
            // through TempRandomAccessFile and converted is set.
            try {
                final File originalFile = file;
                // dicomFileManager has requested overwriting the files
                if (replaceFilesWithConversion() && originalFile.canWrite()) {
                    FileUtilities.moveFile(f, originalFile);

                    if (file instanceof SocketFile) {
                        inFile = new RandomAccessByteArray(((SocketFile) file)
                                .getByteArray());
                    } else {
                        inFile = new SentinelRandomAccessFile(file, "r");
                    }
                    return inFile;
                } else {
                    converted = true;
                    return new TempRandomAccessFile(f, "r");
                }
            } catch (final Throwable e) {
                LOGGER.error("converted file " + file
                                + " was created but could not be returned", e);
                return null;
            }
        }

        return inFile;

    }

    /**
     * Deletes its backing file when closed, so each converted copy lasts only as long as its
     * pointer.
     */
    private static class TempRandomAccessFile extends SentinelRandomAccessFile {
        File f = null;

        public TempRandomAccessFile(final File f, final String mode)
                throws IOException {
            super(f, mode);
            this.f = f;
        }

        @Override
        public void close() throws IOException {
            super.close();
            f.delete();
        }
    };

    /**
     * Runs one external converter: the tool named by the property, or the default when the
     * property is unset, taken from localToolPath. It is given the source path and a new temporary
     * file under localTempPath. A non-zero exit code deletes the temporary file and throws; on
     * success the caller owns that file.
     */
    private static File convertFile(final String convProp,
            final String convDefault, final File fileToConvert)
            throws Throwable {
        String converter = thisLorratecApplication.getProperties(convProp);
        if ((converter == null) || converter.isEmpty()) {
            converter = convDefault;
            LOGGER
                    .info("dicomFileManager.getLittleImplicitFile: "
                            + convProp
                            + " property not set, using default: "
                            + converter);
        }
        final String parentDir = thisLorratecApplication
                .getProperties("localTempPath");
        final File f = FileUtilities.getTempFileName(new File(parentDir),
                "conv", "");
        try {
            final String command = FileUtilities
                    .quotePath(new File(thisLorratecApplication
                            .getProperties("localToolPath"), converter))
                    + " "
                    + FileUtilities.quotePath("\"" + fileToConvert + "\"")
                    + " " + FileUtilities.quotePath(f);
            final ExecuteCommand com = new ExecuteCommand(command);
            com.run();
            if (com.getExitCode() != 0) {
                LOGGER.error("error in conversion " + command + ": "
                        + com.getErrorOutput());
                f.delete();
                throw new Exception();
            }
            return f;
        } catch (final Throwable t) {
            LOGGER.error(t.getMessage(), t);
            try {
                f.delete();
            } catch (final Exception e) {
            }
            throw t;
        }
    }

    private static File convertJpeg(final String syntax, final File file)
            throws Throwable {
        // Keeps the text after the first 20 characters, so "1.2.840.10008.1.2.4.70" gives "70",
        // and converts only when dicomJPEGToConvert contains that text.
        final String suffix = syntax.substring(20);
        final String jpg = thisLorratecApplication
                .getProperties("dicomJPEGToConvert");
        if ((jpg != null) && !jpg.isEmpty() && jpg.contains(suffix)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER
                        .debug("dicomFileManager.getLittleImplicitFile: file "
                                + file + " with jpeg syntax " + syntax
                                + ". Converting it to native");
            }
            try {
                return convertFile("dicomJPEGConverter", "dcmdjpeg +ti", file);
            } catch (final Throwable t) {
                throw t;
            }
        }
        // not converted (as convertJpeg2000): the caller then reads the file itself
        return null;
    }

    /**
     * Returns null without converting when no JPEG 2000 converter property is set; because of that
     * check, the default tool name passed to convertFile is never reached.
     */
    private static File convertJpeg2000(final String syntax, final File file)
            throws Throwable {
        try {
            if (thisLorratecApplication.getProperties("dicomJPEG2000Converter", "").isEmpty()) {
                LOGGER
                        .error("Error: the DICOM JPEG2000 to RAW converter is not present. "
                                + "Impossible to convert a DICOM containing a JPEG 2000 image");
                return null;
            }
            return convertFile("dicomJPEG2000Converter", "dcmdjp2k_e.exe",
                    file);
        } catch (final Throwable t) {
            throw t;
        }
    }

    /**
     * copies the files to the modified files and applies the header changes
     * to the copies with dcmodify
     * 
     * @param files
     *            the source files
     * @param modifiedFiles
     *            the files to write, one per source file
     * @return the modified files. If the command line could not be
     *         generated, returns an empty list
     */
    public static List<File> modifyHeaders(final List<File> files,
            final List<File> modifiedFiles, final dicomHeader dicomHeaderChanges)
            throws IOException {
        // Both lists must be the same size. Every target is copied before any command is built, so
        // a template failure still leaves the copies in place.
        if (modifiedFiles.size() != files.size()) {
            throw new IllegalArgumentException(
                    "files and modifiedFiles must have the same length");
        }

        // Placeholder for spaces inside values, so the command can be split on spaces without
        // breaking a value; it is swapped back to a space before running.
        final String REPLACE_BLANK_CODE = "FC280983";

        
        try {
            //copying the file to modified directory
            for (int i = 0; i < modifiedFiles.size(); i++) {
                try {
                    FileUtilities.copyFile(files.get(i).getAbsolutePath(), modifiedFiles.get(i).getAbsolutePath());
                } catch (final Exception e) {
                    throw new IOException(e.getMessage());
                }
            }
            
            
            //building the -i options command line
            String dcmodifyArgs = "";
            // Each non-identifier element becomes -i "(group,element)=value", with unpadded hex
            // numbers, NULs and quotes removed, and spaces replaced. For example, group 0x10,
            // element 0x20 and value "A B" give -i "(10,20)=AFC280983B".
            for (int tlvIndex = 0; tlvIndex < dicomHeaderChanges.getTlvs().size(); tlvIndex++) {
                final dicomTLV tlv = dicomHeaderChanges.getTlvs().get(tlvIndex);
                if (!PersonIdentifiers.MPID_DICOM_TAG.contains(tlv.getTag())) {
                    dcmodifyArgs+="-i \"("+Integer.toHexString(tlv.getGroup())+","+Integer.toHexString(tlv.getSubGroup())+
                    ")="+tlv.getValueAsString().replaceAll("\0", "").replace("\"", "").replaceAll(" ", REPLACE_BLANK_CODE).trim()+"\" ";
                }
            }
            //process the person identifiers separatly
            final PersonIdentifiers personIdentifiers = dicomHeaderChanges.extractPersonIdentifiersWithoutModification();
            // Person-identifier tags are written by PersonIdentifiers, and only when a primary id
            // or other ids exist.
            if (personIdentifiers != null) {
                if (personIdentifiers.getPrimaryIdentifier() != null || !personIdentifiers.getOtherPatientIds().isEmpty()) {
                    dcmodifyArgs += PersonIdentifiers.addDcmodifyArgumentForIdentifiers(personIdentifiers);
                }
            }
            
            //create the files name
            final List<String> fileNames = VectorUtilities.collect(modifiedFiles, new Operation<File, String>() {
                @Override
                public String perform(final File object) {
                    return FileUtilities.quotePath(object.getAbsolutePath());
                }
            });
            final String fileNamesString = StringUtilities.concatenateStrings(fileNames, " ");
            //generating command
            final PropertiesObjects context = new PropertiesObjects();
            // These context names are the ones the dicomModifyCommandLine template can look up;
            // the property value is made an absolute path before being used as the template
            // string.
            context.put("header", dicomHeaderChanges); //lookup name
            context.put("filesList", new VectorPropertiesAdapter<String>(fileNames)); //lookup name
            context.put("fileNames", fileNamesString); //lookup name
            context.put("file", StringUtilities.concatenateStrings(fileNames, "\" \""));
            context.put("change", dcmodifyArgs);
            
            final FileTemplate template = new FileTemplate(context);
            final String commandTemplate = new File(thisLorratecApplication.getProperties("dicomModifyCommandLine")).getAbsolutePath();
            // Double spaces left by empty template fields are collapsed to single spaces.
            final String command = template.generateFromString(commandTemplate).replaceAll("  ", " ");
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("DcmModify command = "+command.replaceAll(REPLACE_BLANK_CODE, " "));
            }
            final ExecuteCommand execution = new ExecuteCommand(command.replaceAll(REPLACE_BLANK_CODE, " "));
            // On macOS the command is split on spaces into separate arguments, each with spaces
            // restored and quotes dropped, and it runs with a dedicated environment.
            if (thisLorratecApplication.isMacOsX()) {
                final String[] args = command.split(" ");
                for (int j = 0; j < args.length; j++) {
                    args[j] = args[j].replace(REPLACE_BLANK_CODE, " ");
                    args[j] = args[j].replaceAll("\"", "");
                    args[j] = args[j].trim();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("DcmModify Mac arguments (" + j + ") = " + args[j]);
                    }
                }
                execution.setCommands(args);
                execution.setEnvp(DicomUtilities.getMacEnvironment());
            }
            execution.run();

            final String errorString = thisLorratecApplication.getProperties("dicomModifyFailedString");
            //checking for modify error
            if (errorString != null && !errorString.isEmpty()) {
                // Failure is detected only by finding the configured string in either output
                // stream; the exit code is not checked.
                if (execution.getErrorOutput().contains(errorString) || execution.getOutput().contains(errorString)) {
                    throw new IOException("dicomFileManager: Internal Error: Failed to modify the dicom file");
                }
            } else {
                LOGGER.error("property 'dicomModifyFailedString' not defined!");
            }
            //delete the backup files
            for (final String fileName : fileNames) {
                // Deletes the backup file next to each target path.
                new File(fileName+".bak").delete();
            }
            //return the modified file list
            return modifiedFiles;
        } catch (final FileTemplateException e) {
            LOGGER.error("Failed to generate dicomModify commandline (see property dicomModifyCommandLine)", e);
            // A template error returns an empty list instead of throwing.
            return new ArrayList<File>();
        }
    }
    
    /**
     * @return Returns the sliceLocation.
     */
    public Float getSliceLocation() {
        return getSliceLocation(this.dh);
    }
    
    /**
     * @return Returns the sliceLocation.
     */
    public static Float getSliceLocation(final dicomHeader dh) {
        // Null when the element is empty or does not parse as a float; parse errors are logged.
        Float result = null;
        try {
            final String sliceLocationAsString = dh.getTLV(2101313).getString();
            if ((sliceLocationAsString != null) && !sliceLocationAsString.isEmpty()) {
                result = new Float(sliceLocationAsString);
            }
        } catch (final Exception e) { // to catch NumberFormatException
            LOGGER.error(e.getMessage(), e);
        }
        return result;
    }
    
    /**
     * @return Returns the Imager Position.
     */
    public float[] getImagePosition() {
        return getImagePosition(this.dh);
    }
    
    /**
     * @return Returns the Imager Position.
     */
    public static float[] getImagePosition(final dicomHeader dh) {
        // Null when the header's position cannot be parsed; the error is logged.
        try {
            return dh.getImagePositionSingleFrame();
        } catch (final Exception e) { // to catch NumberFormatException
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return Returns the Image Orientation.
     */
    public float[] getImageOrientation() {
        return this.dh.getImageOrientation();
    }
    
    public Integer getInstanceNumber() {
        return getInstanceNumber(this.dh);
    }
    
    public static Integer getInstanceNumber(final dicomHeader dh) {
    
        // Takes the first token split on spaces and tabs, passes it through dicomTLV.removePlus
        // and parses it, so "12 " gives 12. A non-numeric token throws NumberFormatException.
        final String instanceNumber = dh.getTLV(2097171).getString();
        if ((instanceNumber != null) && !instanceNumber.trim().isEmpty()) {
            final StringTokenizer st = new StringTokenizer(instanceNumber, " \t");
            if (st.countTokens() == 0) {
                return null;
            }
            final String value = dicomTLV.removePlus(st.nextToken());
            return Integer.parseInt(value);
        }
        return null;
    }

    /**
     * True only on a writable file system when dicomJPEGToConvert contains "replace"; the same
     * property also lists the JPEG syntaxes to convert.
     */
    public static boolean replaceFilesWithConversion() {
        final String jpg = thisLorratecApplication.getProperties("dicomJPEGToConvert");
        return !thisLorratecApplication.isReadOnlyFileSystem() && jpg != null && jpg.contains("replace");
    }

    protected boolean isConverted() {
        return converted;
    }
    
    public short getPixelRepresentation() {
        return getDicomHeader().getTLV(2621699).getShort();
    }
    
    /**
     * @return true if the file could be read and analyzed and some pixel data was found
     */
    public boolean hasImage() {
        // Needs both an image header and a pixel-data offset above 0, so the -1 default or a
        // failed read gives false.
        return DicomUtilities.isImageHeader(dh) && getPixelDataPositionInRawFile()>0;      
    }
}
