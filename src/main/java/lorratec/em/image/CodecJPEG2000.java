/*
 * Stores a series of images in one random-access file as JPEG 2000 code streams through a native
 * OpenJPEG encoder, and reads them back, either whole or as a virtual code stream built from the
 * packets received so far. The file starts with a preamble of fixed-size offset entries. One block
 * group per image follows: a gzip-serialized DICOM header, a serialized slice param, optional
 * colour info and the code stream. An index section with one entry per image comes last. Writing
 * runs Cinit, then setOriginalImage and compressAndStoreImage for each image, then
 * finishCompression, which appends the indexes and patches the preamble offsets. Reading runs a
 * Dinit overload, then for each slice getImageHeaderAndSetStartOfImage, decodeImageHeader and
 * DcreateVirtualCodestream feed setCodeStream, decompressImage and fillWithDecompressedImage,
 * while the state field lets clean() wait for work in progress.
 */
package lorratec.em.image;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.openJpeg.OpenJPEGJavaDecoder;
import org.openJpeg.OpenJPEGJavaEncoder;
import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.sliceParam;
import lorratec.util.ArrayUtilities;

/**
 * Acts as encoder or decoder for one file: the Cinit path builds an OpenJPEG encoder, the Dinit
 * paths build a decoder, and the same instance receives the native library's log callbacks. The
 * fields nbImages, raf, positionOfImage, state and errorMessage are inherited from
 * AbstractComplexCodec. Failures are reported through false or null return values, and many paths
 * also record a text in errorMessage.
 */
public class CodecJPEG2000 extends AbstractComplexCodec
                           implements OpenJPEGJavaEncoder.IJavaJ2KEncoderLogger,
                                      OpenJPEGJavaDecoder.IJavaJ2KDecoderLogger {

   private static final Logger LOGGER = com.lorratec.log.factory.LoggerFactory.getInstance().getDefaultLogger();

   /**
    * Static lock shared by every instance of this class, so only one native decode runs at a time
    * no matter how many codecs exist.
    */
   private static Object dummyVarForSynchro = new Object();

   //-------------------------- MARKERS DEFINITION ----------------------------

   private static final byte MARKER_POSITION_OF_IMAGE                   = (byte)0x21;
   /**
    * Tags the single preamble entry that follows the per-image entries and holds the offset of the
    * index section; like each MARKER_POSITION_OF_IMAGE entry it is one tag byte, a short length of
    * 8 and a long, 11 bytes in all.
    */
   private static final byte MARKER_POSITION_OF_IMAGE_INDEXES           = (byte)0x22;
   /**
    * Tags begin each per-image block, and every block is this byte, a four-byte int length and
    * that many payload bytes, written in the order DICOM header, slice param, optional colour
    * info, code stream.
    */
   private static final byte MARKER_DICOM_HEADER                        = (byte)0x81;
   private static final byte MARKER_SLICE_PARAM                         = (byte)0x82;
   private static final byte MARKER_COLOUR_INFO                         = (byte)0x83;
   private static final byte MARKER_CODE_STREAM                         = (byte)0x88;
   /**
    * Opens each image's entry in the index section, which finishCompression writes after all image
    * blocks.
    */
   private static final byte MARKER_INDEX                               = (byte)0xF1;

   /**
    * Next image slot to fill during compression; it advances only after an image's code stream
    * block is written and is also appended to every native log line.
    */
   private int imageIndex;

   /**
    * One parsed index per image, filled by compressAndStoreImage when writing or by the
    * DreadIndexFiles overloads when reading; tile offsets in it count from the start of that
    * image's code stream.
    */
   public J2KIndexFile[] indexFiles;

   /**
    * Per-image code stream main header bytes, sized to nbImages by Dinit and filled by
    * decodeImageHeader; DcreateVirtualCodestream copies the entry for its image, so
    * decodeImageHeader must have run for that image first.
    */
   private Vector codestreamHeaders;

   /**
    * File offset of the preamble recorded by writeFirstMarkers; while it stays -1,
    * finishCompression does not patch any preamble.
    */
   private long positionOfPositionMarkers = -1;
   /**
    * Offset of the index section, read from the preamble by DreadPositions or taken from the first
    * element of positionOfIndexFiles in the array-based Dinit.
    */
   private long positionOfFirstIndexFile  = -1;

   /**
    * Absolute file offset of each image's index entry, computed by DreadIndexFiles() from its
    * running parse offset.
    */
   public long[] positionOfIndexFiles;

   /**
    * Gzip-compressed Java serialization of the raw index section bytes, built when indexes are
    * read from a file so getZippedIndex can hand them to the array-based Dinit overload of another
    * codec.
    */
   private byte[] zippedIndexes;

   /**
    * One flag per image, allocated all false by both Dinit overloads.
    */
   public boolean[] imageHeaderSent;

   /**
    * True once the preamble holds real offsets; writeFirstMarkers(true) or finishCompression sets
    * it, and finishCompression patches the preamble only while it is false.
    */
   private boolean positionMarkersWrittenInRAF;

   private OpenJPEGJavaEncoder encoder;

   /*_______________________________decoding_____________________________________*/

   private OpenJPEGJavaDecoder  decoder;

   /**
    * Significant bit count used by setOriginalImage to mask 16-bit samples; compressAndStoreImage
    * resets it to 0 afterwards, so a depth set for one image does not apply to the next.
    */
   private int imageRealDepth;

   private boolean DremoveNegativeValues = true;

   /**
    * Prepares for writing: state stays CLOSED while the encoder and per-image arrays are created,
    * then writeFirstMarkers(false) reserves the preamble with zero offsets at the current file
    * pointer, so raf must already sit where the file should begin. finishCompression later
    * overwrites those zeros.
    */
   public boolean Cinit(int nbImages, RandomAccessFile raf) {
      state = STATE.CLOSED;
      encoder = new OpenJPEGJavaEncoder(thisLorratecApplication.getProperties("localOpenJPEGLibrary"), this);
      this.nbImages = nbImages;
      this.raf = raf;

      indexFiles = new J2KIndexFile[nbImages];
      positionOfImage = new long[nbImages];

      boolean returnValue = writeFirstMarkers(false);

      state = STATE.IDLE;
      return (returnValue);
   }

   /**
    * Writes nbImages entries of tag, short 8 and long offset, then one entry for the index
    * section, 11 bytes each, so the preamble takes 11 * (nbImages + 1) bytes; for 3 images that is
    * 44. With writeValuesNow false the longs are zero placeholders; with true they come from
    * positionOfImage and positionOfFirstIndexFile and the preamble counts as final.
    */
   public boolean writeFirstMarkers(boolean writeValuesNow) {
      try {

         // Remembered so finishCompression can seek back here and overwrite the placeholder longs.
         positionOfPositionMarkers = raf.getFilePointer();

         for (int i = 0; i < nbImages; i++) {
            raf.writeByte(MARKER_POSITION_OF_IMAGE);
            raf.writeShort(8);
            if(writeValuesNow) {
               raf.writeLong(positionOfImage[i]);
            }else {
               raf.writeLong(0L);
            }
         }
         raf.writeByte(MARKER_POSITION_OF_IMAGE_INDEXES);
         raf.writeShort(8);

         if(writeValuesNow) {
            raf.writeLong(positionOfFirstIndexFile);
         }else {
            raf.writeLong(0L);
         }
         errorMessage = null;
         if(writeValuesNow) {
            positionMarkersWrittenInRAF = true;
         }
         return (true);
      }catch (Throwable t) {
         errorMessage = "CodecJPEG2000.writeFirstMarkers: " + t.toString();
         LOGGER.error("Problem while writing first markers", t);
         return (false);
      }
   }

   /*______________________________decompression__________________________________*/

   public boolean Dinit(int nbImages, RandomAccessFile raf) {
      // Opens a file for reading: state is INIT during setup, then the preamble is parsed at the
      // current raf position and the whole index section is loaded. Either step failing leaves the
      // codec CLOSED, and those helpers also close raf and set it to null.
      state = STATE.INIT;
      decoder = new OpenJPEGJavaDecoder(
            thisLorratecApplication.getAbsolutePathProperty("localOpenJPEGLibrary"), this);
      this.nbImages = nbImages;
      this.raf = raf;
      DremoveNegativeValues = true;

      indexFiles = new J2KIndexFile[nbImages];
      positionOfImage = new long[nbImages];
      positionOfIndexFiles = new long[nbImages];

      codestreamHeaders = new Vector();
      // setSize fills the vector with nbImages null entries so decodeImageHeader can call
      // setElementAt for any image index.
      codestreamHeaders.setSize(nbImages);

      imageHeaderSent = new boolean[nbImages];
      for (int i = 0; i < nbImages; i++) {
         imageHeaderSent[i] = false;
      }

      // DreadPositions reads from the current file pointer, so raf must be positioned at the
      // preamble; DreadIndexFiles then seeks using the offset it found.
      if (!DreadPositions()) {
         state = STATE.CLOSED;
         return (false);
      }
      if (!DreadIndexFiles()) {
         state = STATE.CLOSED;
         return (false);
      }

      state = STATE.IDLE;
      return (true);
   }

   /**
    * Opens for reading from data extracted elsewhere: image offsets, index entry offsets and a
    * zipped index section as produced by getZippedIndex. No file is read here, so raf stays as it
    * was until DsetRAF supplies one for the methods that seek into the file.
    */
   public boolean Dinit(long[] positionOfImage,
         long[] positionOfIndexFiles, byte[] zippedIndexes) {

      state = STATE.INIT;
      decoder = new OpenJPEGJavaDecoder(
            thisLorratecApplication.getAbsolutePathProperty("localOpenJPEGLibrary"), this);
      nbImages = positionOfImage.length;
      DremoveNegativeValues = true;

      indexFiles = new J2KIndexFile[nbImages];
      codestreamHeaders = new Vector();
      codestreamHeaders.setSize(nbImages);

      this.positionOfImage = positionOfImage;
      this.positionOfIndexFiles = positionOfIndexFiles;

      imageHeaderSent = new boolean[nbImages];

      // The first index entry's offset is also the start of the index section; an empty
      // positionOfIndexFiles array throws here.
      positionOfFirstIndexFile = this.positionOfIndexFiles[0];

      if (!DreadIndexFiles(zippedIndexes)) {
         state = STATE.CLOSED;
         return (false);
      }

      state = STATE.IDLE;
      return (true);
   }

   /**
    * Replaces the file handle, as needed after the array-based Dinit or after a read failure
    * closed and dropped the previous one.
    */
   public void DsetRAF(RandomAccessFile raf) {
      this.raf = raf;
   }

   /**
    * Parses the preamble written by writeFirstMarkers, checking every tag and that every length is
    * 8, and fills positionOfImage and positionOfFirstIndexFile. The first mismatch returns false
    * with errorMessage set and the file pointer left inside the preamble.
    */
   private boolean DreadPositions() {
      int i;
      byte marker = 0;
      short size = -1;
      try {
         for (i = 0; i < nbImages; i++) {
            marker = raf.readByte();
            if (marker != MARKER_POSITION_OF_IMAGE) {
               errorMessage = "CodecJPEG2000.readPositions: bad marker: expecting MARKER_POSITION_OF_IMAGE " +
                  MARKER_POSITION_OF_IMAGE + " - received " + marker + " for image#" + i;
               LOGGER.error(errorMessage);
               return (false);
            }
            size = raf.readShort();
            if (size != 8) {
               errorMessage = "CodecJPEG2000.readPositions: bad size for POSITION OF IMAGE: expecting 8 - received " + size;
               LOGGER.error(errorMessage);
               return (false);
            }
            this.positionOfImage[i] = raf.readLong();
         }
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("positionOfImage = "
                  + ArrayUtilities.longArrayToString(positionOfImage));
         }
         marker = raf.readByte();
         if (marker != MARKER_POSITION_OF_IMAGE_INDEXES) {
            errorMessage = "SplitterJ2K.readPositions: bad marker: expecting MARKER_POSITION_OF_IMAGE_INDEXES " +
                  MARKER_POSITION_OF_IMAGE_INDEXES + " - received " + marker;
            LOGGER.error(errorMessage);
            return (false);
         }
         size = raf.readShort();
         if (size != 8) {
            errorMessage = "SplitterJ2K.readPositions: bad size for POSITION OF IMAGE INDEXES: expecting 8 - received " + size;
            LOGGER.error(errorMessage);
            return (false);
         }
         positionOfFirstIndexFile = raf.readLong();
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("positionOfFirstIndexFile = "
                  + positionOfFirstIndexFile);
         }
         return (true);
      }catch (Throwable ioe) {
         errorMessage = "CodecJPEG2000.DreadPositions: error = " + ioe.toString();
         LOGGER.error("Problem while reading positions", ioe);
         try {
            raf.close();
            raf = null;
         }catch (Exception e) {}
         return (false);
      }
   }

   /**
    * Loads everything from positionOfFirstIndexFile to the end of the file, keeps a
    * gzip-serialized copy in zippedIndexes, then walks the bytes. Each entry is a MARKER_INDEX
    * byte, a four-byte size and a body that J2KIndexFile.load parses and measures. The offset
    * after one entry is where the next must start, so a body measured wrongly shifts every later
    * entry and trips the marker check.
    */
   private boolean DreadIndexFiles() {
      int i, offset;
      byte marker = 0;
      int size = -1;
      byte[] indexes = null;

      try {
         raf.seek(positionOfFirstIndexFile);

         // Takes the index section to run to end of file, matching finishCompression, which writes
         // it after all image blocks.
         indexes = new byte[(int)(raf.length() - positionOfFirstIndexFile)];
         raf.readFully(indexes);
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(baos));
         oos.writeObject(indexes);
         oos.close();
         zippedIndexes = baos.toByteArray();
         baos.close();
         baos = null;
         oos = null;

         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("indexes size = " + indexes.length + ", zipped size = "
                  + zippedIndexes.length);
         }

         offset = 0;
         for (i = 0; i < nbImages; i++) {
            // Example: with the section at 10000 and a first entry of 1 + 4 + 200 bytes, image 0's
            // entry is at 10000 and image 1's at 10205.
            positionOfIndexFiles[i] = (positionOfFirstIndexFile + offset);
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("positionOfIndexFiles[" + i + "] = " + positionOfIndexFiles[i]);
            }
            marker = indexes[offset++];
            if (marker != MARKER_INDEX) {
               errorMessage = "CodecJPEG2000.readIndexFiles: bad marker: expecting MARKER_INDEX " +
                  MARKER_INDEX + " - received " + marker;
               LOGGER.error(errorMessage);
               return (false);
            }
            // The stored size is only logged; the offset advances by the count returned from load
            // instead.
            size = J2KIndexFile.readInt(indexes, offset);
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("size of index = " + size);
            }
            offset += 4;
            indexFiles[i] = new J2KIndexFile();
            offset += indexFiles[i].load(null, indexes, offset);
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("index(" + i + ") = " + indexFiles[i]);
            }
         }
      }catch (Throwable ioe) {
         errorMessage = "CodecJPEG2000.DreadIndexFiles: error = " + ioe.toString();
         LOGGER.error("Problem while reading index files", ioe);
         try {
            raf.close();
            raf = null;
         }catch (Exception e) {}
         return (false);
      }
      indexes = null;
      return (true);
   }

   /**
    * Same walk as DreadIndexFiles() but over bytes recovered from a zippedIndexes array, and
    * without recomputing positionOfIndexFiles, which the caller supplied.
    */
   private boolean DreadIndexFiles(byte[] zippedVersion) {
      int i, offset;
      byte marker = 0;
      byte[] indexes = null;

      try {
         ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(zippedVersion)));
         indexes = (byte[])ois.readObject();
         ois.close();
         ois = null;

         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("indexes size = " + indexes.length);
         }

         offset = 0;
         for (i = 0; i < nbImages; i++) {
            marker = indexes[offset++];
            if (marker != MARKER_INDEX) {
               errorMessage = "SplitterJ2K.readIndexFiles: bad marker: expecting MARKER_INDEX " +
                  MARKER_INDEX + " - received " + marker;
               LOGGER.error(errorMessage);
               return (false);
            }
            // The size field is read only to stay in step with the layout; its value is discarded
            // and its four bytes skipped.
            J2KIndexFile.readInt(indexes, offset);
            offset += 4;
            indexFiles[i] = new J2KIndexFile();
            offset += indexFiles[i].load(null, indexes, offset);
         }
      }catch (Throwable ioe) {
         errorMessage = "CodecJPEG2000.DreadIndexFiles: error = " + ioe.toString();
         LOGGER.error("Problem while reading zipped index files", ioe);
         try {
            raf.close();
            raf = null;
         }catch (Exception e) {}
         return (false);
      }
      indexes = null;
      return (true);
   }

   /**
    * Stays null until DreadIndexFiles() has read a file; the array-based Dinit does not store the
    * array it receives.
    */
   public byte[] getZippedIndex() {
      return (zippedIndexes);
   }

   /**
    * Configures whichever native side exists, encoder first: a Cinit instance gets 4 resolutions,
    * a single compression-ratio layer value of 0, no PSNR layers and an empty argument list, while
    * a Dinit instance only has its decoder argument list cleared.
    */
   public boolean setDefaultParameters() {
      if(encoder != null) {
         encoder.setNbResolutions(4);
         encoder.setRatioLayers(new float[] { 0 });
         encoder.setPsnrLayers(null);
         encoder.setEncoderArguments(new String[] {});
      }else if (decoder != null) {
         decoder.setDecoderArguments(new String[] {});
      }
      return (true);
   }

   /**
    * Converts a wanted resolution level into the number of levels the decoder skips. Example: an
    * image with 5 levels decoded at level 3 skips 5 - 3 = 2; level 5 skips none and level 0 skips
    * all 5. Values outside 0 to the maximum are refused.
    */
   public boolean DsetResolutions(int numberOfResolutionsInThisImage,
         int currentResolution) {
      if(currentResolution < 0 || currentResolution > numberOfResolutionsInThisImage) {
         errorMessage = "CodecJPEG2000.DsetResolutions: the current resolution must be in the range [0, max resolution]";
         return (false);
      }

      decoder.setSkippedResolutions(numberOfResolutionsInThisImage -
                                    currentResolution);

      return (true);
   }

   /**
    * Replaces both quality layer lists on the encoder, overriding setDefaultParameters; only the
    * Cinit path creates the encoder this needs.
    */
   public boolean CsetLayers(float[] psnrQualityLayers,
                             float[] compressionRatioQualityLayers) {
      encoder.setPsnrLayers(psnrQualityLayers);
      encoder.setRatioLayers(compressionRatioQualityLayers);
      return (true);
   }

   /**
    * Sets the encoder's dimensions and the significant bit depth before handing over the pixels,
    * so the masking in setOriginalImage(Object) applies to 16-bit data.
    */
   public boolean setOriginalImage(int imageRealDepth, int imageWidth,
         int imageHeight, Object image) {
      setImageSize(imageWidth, imageHeight);
      this.imageRealDepth = imageRealDepth;
      return (setOriginalImage(image));
   }

   /**
    * Chooses the encoder depth from the array type: byte[] as 8, short[] as 16 and int[] as 24,
    * refusing any other type. Width and height must be set first through setImageSize, which this
    * checks by looking for -1 on the encoder.
    */
   @Override
   public boolean setOriginalImage(Object image) {
      int i;

      if(encoder.getWidth() == -1 || encoder.getHeight() == -1) {
         errorMessage = "Width and Height of the image must be filled";
         return (false);
      }

      if(image instanceof byte[]) {
         encoder.setDepth(8);
         encoder.setImage8((byte[])image);
      }else if (image instanceof short[]) {
         if(imageRealDepth > 0) {
            // Mask of the low imageRealDepth bits; for a depth of 12 it is 4095, so a sample
            // 0xF123 becomes 0x0123. The caller's array is changed in place.
            long conv = (int)Math.pow(2, imageRealDepth) - 1;
            short[] imageShort = (short[])image;
            for (i = 0; i < imageShort.length; i++) {
               imageShort[i] &= conv;
            }
         }
         encoder.setDepth(16);
         encoder.setImage16((short[])image);
      }else if (image instanceof int[]) {
         encoder.setDepth(24);
         encoder.setImage24((int[])image);
      }else {
         errorMessage = "This CodecJPEG2000 can't deal with other image types than byte[] or short[]";
         return (false);
      }

      return (true);
   }

   /**
    * Always reports failure; compression goes through compressAndStoreImage, which also writes the
    * result to the file.
    */
   @Override
   public boolean compressImage() {
      return (false);
   }

   /**
    * Appends one image group at the file pointer: records its offset in positionOfImage, writes
    * the DICOM header, slice param and, for 24-bit images, a colour block, then runs the native
    * encoder on the pixels given to setOriginalImage and writes the code stream. A failing stage
    * returns false with state back to IDLE, but bytes from earlier stages stay in the file, and
    * imageIndex only advances after the final write.
    */
   public boolean compressAndStoreImage(dicomImage di) {
      dicomHeader dh = di.getDicomHeader();
      sliceParam sp = di.getSliceParam();

      state = STATE.WORKING;

      ByteArrayOutputStream baos = null;
      ObjectOutputStream oos = null;
      int len;

      long startTime = new java.util.Date().getTime();

      // Slots run from 0 to nbImages - 1; a call once all are used is refused before anything is
      // written.
      if(imageIndex > (nbImages - 1)) {
         errorMessage = "Trying to compress more images than the maximum number of images set for the codec";
         LOGGER.error(errorMessage);
         state = STATE.IDLE;
         return (false);
      }

      try { //marker for image position
         positionOfImage[imageIndex] = raf.getFilePointer();
      }catch (Throwable t) {
         errorMessage = "CodecJPEG2000.compressAndStoreImage(get POSITION_OF_IMAGE) : " + t.toString();
         LOGGER.error("get POSITION_OF_IMAGE", t);
         state = STATE.IDLE;
         return (false);
      }

      try { //store the dicom header into the raf + marker for dicom header
            //the dicom header is first serialized into a ByteArray then it is
            //written to disk.
         baos = new ByteArrayOutputStream();
         // Only this block is gzip-compressed; decodeImageHeader mirrors that by opening a
         // GZIPInputStream for the DICOM header alone.
         oos = new ObjectOutputStream(new GZIPOutputStream(baos));
         dh.toStream(oos);
         oos.flush();
         // Closing before toByteArray finishes the gzip data, so the stored length covers the
         // complete compressed payload.
         oos.close();
         raf.writeByte(MARKER_DICOM_HEADER);
         raf.writeInt(baos.toByteArray().length);
         raf.write(baos.toByteArray());
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("image " + imageIndex +
                     ": DICOM header size = " + baos.toByteArray().length);
         }
      }catch (Throwable t) {
         errorMessage = "CodecJPEG2000.compressAndStoreImage(store DICOM header) : " + t.toString();
         LOGGER.error("store DICOM header", t);
         state = STATE.IDLE;
         return (false);
      }

      try { //store the slice param into the raf + marker for slice param
            //the slice param is first serialized into a ByteArray then it is
            //written to disk.
         baos = new ByteArrayOutputStream();
         oos = new ObjectOutputStream(baos);
         oos.writeObject(sp);
         oos.flush();
         oos.close();
         raf.writeByte(MARKER_SLICE_PARAM);
         raf.writeInt(baos.toByteArray().length);
         raf.write(baos.toByteArray());
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("image " + imageIndex +
                     ": slice param size = " + baos.toByteArray().length);
         }
      }catch (Throwable t) {
         errorMessage = "CodecJPEG2000.compressAndStoreImage(store sliceParam): :" + t.toString();
         LOGGER.error("store sliceParam", t);
         state = STATE.IDLE;
         return (false);
      }

      if (di.getDepth() == 24) {
         try { //store the colour information into the raf + marker for colour info
            //the colour information is first serialized into a ByteArray then it is
            //written to disk.
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            Vector colour = new Vector();
            // Only 32 bits per pixel are accepted for 24-bit images; the block holds a vector with
            // one string tag, which decodeImageHeader hands back as it is.
            if(di.getPixelRaster().getBitsPerPixel() != 32) {
               throw(new Exception("Unsupported colour scheme"));
            }
            colour.addElement("DICOM_COULEUR");
            oos.writeObject(colour);
            oos.flush();
            oos.close();
            raf.writeByte(MARKER_COLOUR_INFO);
            raf.writeInt(baos.toByteArray().length);
            raf.write(baos.toByteArray());
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("image " + imageIndex +
                        ": colour information size = " +
                        baos.toByteArray().length);
            }
         }catch (Throwable t) {
            errorMessage = "CodecJPEG2000.compressAndStoreImage(store Colour Information) : " + t.toString();
            LOGGER.error("store Colour Information", t);
            state = STATE.IDLE;
            return (false);
         }
      }

      len = -1;

      try { //compress the image; the compressed stream is then written to disk.

         if (LOGGER.isDebugEnabled()) {
            // Debug-only range scan of 8-bit input; it compares signed bytes, so values above 127
            // show as negative.
            if(encoder.getImage8() != null) {
               int max = 0;
               int min = 1000000;
               for (int i = 0; i < encoder.getImage8().length; i++) {
                  if(encoder.getImage8()[i] > max) {
                     max = encoder.getImage8()[i];
                  }
                  if(encoder.getImage8()[i] < min) {
                     min = encoder.getImage8()[i];
                  }
               }
               LOGGER.debug("max = " + max + ", min = "+ min);
            }
         }

         long startCompressionTime = new java.util.Date().getTime();

         encoder.encodeImageToJ2K();

         LOGGER.info("Pure compression J2K ( image " +
               encoder.getWidth() + " x " + encoder.getHeight() + " x " +
               encoder.getDepth() +
               " bpp: compression time = " + (new java.util.Date().getTime() - startCompressionTime) + " msec");

         if (LOGGER.isDebugEnabled()) {
            byte[] compressedIndex = encoder.getCompressedIndex();
            LOGGER.info("compressedIndex size = " +
                   (compressedIndex != null ? compressedIndex.length : -1));

            String s = "";
            for (byte aCompressedIndex : compressedIndex) {
               s += (aCompressedIndex + " ");
            }
            LOGGER.debug("compressedIndex  = " + s);
         }

         // The encoder's index bytes are parsed into a J2KIndexFile, whose codestreamSize decides
         // how many bytes of the compressed stream get written; a size of 0 counts as a failed
         // encode, and errorMessage is not set on that path.
         indexFiles[imageIndex] =
               new J2KIndexFile(encoder.getCompressedIndex());
         len = indexFiles[imageIndex].codestreamSize;
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("indexFiles[" + imageIndex + "] = " +
                     indexFiles[imageIndex]);
         }

         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("after internal compress: len = " + len);
         }

         if(len == 0) {
            state = STATE.IDLE;
            return (false);
         }
         if (LOGGER.isDebugEnabled()) {
            byte[] compressedStream = encoder.getCompressedStream();
            LOGGER.debug("end of codestream = " +
                     compressedStream[len - 1] + " " +
                     compressedStream[len - 2] + " " +
                     compressedStream[len - 3] + " " +
                     compressedStream[len - 4] + " " +
                     compressedStream[len - 5]);
         }
      }catch (Throwable t) {
         errorMessage = "CodecJPEG2000.compressAndStoreImage(compression of the image) : " + t.toString();
         LOGGER.error("compression of the image", t);
         state = STATE.IDLE;
         return (false);
      }finally {
         // Runs on success and failure alike, so a later setOriginalImage(Object) call does not
         // mask unless the four-argument overload sets a depth again.
         imageRealDepth = 0;
      }

      try {
         raf.writeByte(MARKER_CODE_STREAM);
         raf.writeInt(len);
         // Only the first len bytes of the encoder's buffer belong to this code stream.
         raf.write(encoder.getCompressedStream(), 0, len);
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("image " + imageIndex +
                     ": compressed image size = " + len);
         }
      }catch (Throwable t) {
         errorMessage = "CodecJPEG2000.compressAndStoreImage(store compressed image) : " + t.toString();
         LOGGER.error("store compressed image", t);
         state = STATE.IDLE;
         return (false);
      }

      imageIndex++;

      baos = null;
      oos = null;

      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("total compression + storage time = " +
                  (new java.util.Date().getTime() - startTime) +
                  " msec");
      }

      state = STATE.IDLE;

      return (true);
   }

   /**
    * Overwrites the last two code stream bytes of a slice with 0xFF 0xD9, the same end pair
    * DcreateVirtualCodestream appends. The seek lands there only when positionOfImage[sliceIndex]
    * already points at the code stream start, as getImageHeaderAndSetStartOfImage leaves it; the
    * file pointer is not restored afterwards.
    */
   public boolean writeJ2K_MS_EOC(int sliceIndex) {
      try {
         raf.seek(positionOfImage[sliceIndex] + indexFiles[sliceIndex].codestreamSize - 2);
         raf.writeByte((byte)0xFF);
         raf.writeByte((byte)0xD9);
         return (true);
      }catch (Throwable t) {
         errorMessage = "CodecJPEG2000.writeJ2K_MS_EOC(store compressed image) : " + t.toString();
         LOGGER.error("Problem while writing J2K_MS_EOC");
         return (false);
      }
   }

   /**
    * Completes the layout: appends one MARKER_INDEX entry per image at the file pointer, then, if
    * the preamble still holds placeholders, seeks back to fill them, returns the pointer to the
    * end of the written data and releases the codec through clean().
    */
   @Override
   public boolean finishCompression() {
      state = STATE.WORKING;
      int i, j;
      long positionOfIndex = -1;

      try { //get position of image indexes

         positionOfIndex = raf.getFilePointer();

      }catch (Throwable t) {
         errorMessage = "CodecJPEG2000.finishCompression(getting position of indexes) : " + t.toString();
         LOGGER.error("getting position of indexes", t);
         state = STATE.IDLE;
         return (false);
      }

      long positionOfEOF = -1;

      try { //finish compression with writing the indexes

         // indexFiles needs an entry for every image, so nbImages images must have been
         // compressed; an empty slot throws and the method returns false.
         for (i = 0; i < nbImages; i++) {

            raf.writeByte(MARKER_INDEX);
            indexFiles[i].storeLengthAndCompressedVersion(raf);

         }

         positionOfEOF = raf.getFilePointer();

         errorMessage = null;

      }catch (Throwable t) {
         errorMessage = "CodecJPEG2000.finishCompression (writing index files) : " + t.
               toString();
         LOGGER.error("writing index files", t);
         state = STATE.IDLE;
         return (false);
      }

      if (!positionMarkersWrittenInRAF &&
          positionOfPositionMarkers != -1) {
         try {
            // Skipping the first tag and length (3 bytes) lands on the first long, and after each
            // long 3 more bytes pass the next entry's tag and length. Example with 2 images and
            // the preamble at 0: longs are written at 3, 14 and 25.
            raf.seek(positionOfPositionMarkers + 3);

            for (j = 0; j < nbImages; j++) {
               raf.writeLong(positionOfImage[j]);
               raf.skipBytes(3);
            }
            // The last slot receives the start of the index section, which DreadPositions later
            // returns as positionOfFirstIndexFile.
            raf.writeLong(positionOfIndex);

            raf.seek(positionOfEOF);
            positionMarkersWrittenInRAF = true;
         }catch (Throwable t) {
            errorMessage = "CodecJPEG2000.finishCompression (updating position markers) : " + t.toString();
            LOGGER.error("updating position markers", t);
            state = STATE.IDLE;
            return (false);
         }
      }

      // State goes back to IDLE before clean() because clean() waits up to 10 seconds while the
      // codec is WORKING.
      state = STATE.IDLE;
      clean();

      return (true);
   }

   /*______________________________decompression__________________________________*/

   @Override
   public boolean decompressImage() {
      // Runs the native decoder on the stream given to setCodeStream, with the size, depth, sign
      // and skipped resolutions set through the Dset methods; the pixels stay in the decoder until
      // fillWithDecompressedImage copies them out.
      state = STATE.WORKING;

      long startTime = new java.util.Date().getTime();

      try {
         int decompResult = 0;

         // The static lock serializes native decodes across every codec instance.
         synchronized (dummyVarForSynchro) {
            decompResult = decoder.decodeJ2KtoImage();
         }

         // A zero return from the native call signals failure; this path sets no errorMessage.
         if (decompResult == 0) {
            LOGGER.error("Impossible to decompress image: internal error in the decoder");
            state = STATE.IDLE;
            return (false);
         }
      }catch (Throwable t) {
         LOGGER.error("Impossible to decompress image", t);
         state = STATE.IDLE;
         return (false);
      }

      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("codestream length = " + decoder.getCodestreamLength());
         LOGGER.debug("size = " + decoder.getWidth() + " x " + decoder.getHeight() +
                  ": " + (new java.util.Date().getTime() - startTime) + " msec");
      }

      state = STATE.IDLE;
      return (true);
   }

   /**
    * Always returns null; callers pass their own array to fillWithDecompressedImage instead.
    */
   @Override
   public Object getDecompressedImage() {
      return (null);
   }

   /**
    * Copies decoded pixels into a caller-allocated array whose length must equal the decoded
    * sample count. The target type picks the source: short[] prefers the 16-bit result and falls
    * back to 8-bit data widened as unsigned, byte[] prefers 8-bit and falls back to the low byte
    * of each 16-bit sample, and int[] accepts only 24-bit data.
    */
   @Override
   public boolean fillWithDecompressedImage(Object image) {

      int[] ints = null;
      short[] shorts = null;
      byte[] bytes = null;

      if(image == null) {
         errorMessage = "image == null";
         LOGGER.error(errorMessage);
         return (false);
      }

      if(image instanceof short[]) {
         shorts = (short[])image;
         // A 16-bit buffer whose sampled pixels are all zero is treated as absent, so 8-bit
         // output, when present, is used instead.
         if(decoder.getImage16() != null && isNotEmpty(decoder.getImage16())) {
            if(decoder.getImage16().length != shorts.length) {
               errorMessage =
                     "image.length (" + shorts.length +
                     ") != decoded image length (" +
                     decoder.getImage16().length + ")";
               LOGGER.error(errorMessage);
               return (false);

            }

            System.arraycopy(decoder.getImage16(), 0, shorts, 0, shorts.length);
         }else if (decoder.getImage8() != null) {
            if (decoder.getImage8().length != shorts.length) {
               errorMessage =
                     "image.length (" + shorts.length +
                     ") != decoded image length (" +
                     decoder.getImage8().length + ")";
               LOGGER.error(errorMessage);
               return (false);

            }

            byte[] bytesArray = decoder.getImage8();

            for (int i = 0; i < bytesArray.length; i++) {
               // Masking with 0xFF keeps bytes unsigned: a stored -1 becomes 255.
               shorts[i] = (short)(bytesArray[i] & 0xFF);
            }

            LOGGER.info("image > 8 bpp has been decoded as 8 bpp ==> converted from byte[] to short[]");

         }else {
            errorMessage="16 bpp image requested, 16 bpp image not decompressed";
            LOGGER.error(errorMessage);
            return (false);
         }
      }else if(image instanceof byte[]) {
         bytes = (byte[])image;
         if(decoder.getImage8() != null) {
            if(decoder.getImage8().length != bytes.length) {
               errorMessage =
                     "image.length (" + bytes.length +
                     ") != decoded image length (" + decoder.getImage8().length +
                     ")";
               LOGGER.error(errorMessage);
               return (false);

            }
            System.arraycopy(decoder.getImage8(), 0, bytes, 0, bytes.length);
         }else if (decoder.getImage16() != null) {
            if(decoder.getImage16().length != bytes.length) {
               errorMessage =
                     "image.length (" + bytes.length +
                     ") != decoded image16 length (" + decoder.getImage16().length +
                     ")";
               LOGGER.error(errorMessage);
               return (false);

            }
            for (int i = 0; i < bytes.length; i++) {
               // Narrowing keeps only the low 8 bits, so a 16-bit value of 300 becomes 44.
               bytes[i] = (byte)(decoder.getImage16()[i] & 0xFF);
            }
         }else {
            errorMessage="8 bpp image requested, 8 bpp image not decompressed";
            LOGGER.error(errorMessage);
            return (false);
         }
      }else if(image instanceof int[]) {
         ints = (int[])image;
         if(decoder.getImage24() != null) {
            if(decoder.getImage24().length != ints.length) {
               errorMessage =
                     "image.length (" + ints.length +
                     ") != decoded image length (" + decoder.getImage24().length +
                     ")";
               LOGGER.error(errorMessage);
               return (false);

            }

            System.arraycopy(decoder.getImage24(), 0, ints, 0, ints.length);
         }else {
            errorMessage="24 bpp image requested, 24 bpp image not decompressed";
            LOGGER.error(errorMessage);
            return (false);
         }
      }else {
         errorMessage="bad image type : " + image.getClass();
         LOGGER.error(errorMessage);
         return (false);
      }
      return (true);
   }

   /**
    * Samples every 50th pixel from index 0 and reports true at the first non-zero one; an image
    * whose non-zero pixels all fall between samples counts as empty, as do null and zero-length
    * arrays.
    */
   private boolean isNotEmpty(short[] image) {
      if(image == null) {
         return (false);
      }
      for (int i = 0; i < image.length; i += 50) {
         if(image[i] != 0) {
            return (true);
         }
      }
      return (false);
   }

   /**
    * Returns the encoder's buffer; compressAndStoreImage wrote only its first codestreamSize bytes
    * to the file.
    */
   @Override
   public byte[] getEncodedCodeStream() {
      return (encoder.getCompressedStream());
   }

   @Override
   public void setCodeStream(byte[] codeStream) {
      decoder.setCompressedStream(codeStream);
   }

   /**
    * Sets the encoder dimensions that setOriginalImage(Object) checks; it needs the encoder
    * created by Cinit.
    */
   @Override
   public void setImageSize(int imageWidth, int imageHeight) {
      encoder.setWidth(imageWidth);
      encoder.setHeight(imageHeight);
   }

   /**
    * Decoder-side counterpart of setImageSize, for the size the decoded image should have.
    */
   public void DsetTargetSize(int imageWidth, int imageHeight) {
      decoder.setWidth(imageWidth);
      decoder.setHeight(imageHeight);
   }

   public void DsetTargetDepth(int imageDepth) {
      decoder.setDepth(imageDepth);
   }

   /**
    * Releases encoder, decoder, indexes, main headers and offset arrays and marks the codec
    * CLOSED; a second call returns at once. While another thread keeps the codec WORKING it polls
    * every 10 ms for up to 10 seconds, then proceeds regardless.
    */
   @Override
   public void clean() {
      if(state == STATE.CLOSED) {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("already cleaned");
         }
         return;
      }

      boolean go = false;
      long startTime, currentTime;
      currentTime = 0;
      startTime = 0;
      try {
         startTime = new java.util.Date().getTime();
         //give 10 sec for the image decompression ending before cleaning the codec
         while (state == STATE.WORKING && !go) {
            Thread.sleep(10);
            currentTime = new java.util.Date().getTime();
            if((currentTime - startTime) > 10000) {
               go = true;
            }
         }
      }catch (Throwable t) {
         // An interrupted sleep also ends the wait at once.
         go = true;
      }

      if (LOGGER.isDebugEnabled()) {
         if (currentTime != 0) {
            LOGGER.debug("waited " + (currentTime - startTime) + " msec before cleaning codec (end of image decompression)");
         }
      }

      positionOfImage = null;

      if(encoder != null) {
         encoder.reset();
      }
      if(decoder != null) {
         decoder.reset();
      }
      if(indexFiles != null) {
         for (int i = 0; i < indexFiles.length; i++) {
            if(indexFiles[i] != null) {
               indexFiles[i].finish();
            }
            indexFiles[i] = null;
         }
         indexFiles = null;
      }
      if(codestreamHeaders != null) {
         codestreamHeaders.removeAllElements();
         codestreamHeaders = null;
      }
      positionOfIndexFiles = null;
      System.gc();
      state = STATE.CLOSED;
   }

   /**
    * Parses the three elements that getImageHeaderAndSetStartOfImage inserted at originalOffset:
    * the block-group bytes, the main code stream header and the vector of tile headers. It appends
    * the DICOM header, slice param and any colour info to result, stores the main header in
    * codestreamHeaders and the tile headers in indexFiles[imgIndex], and returns the number of
    * elements consumed, 3, or 0 on any failure.
    */
   public int decodeImageHeader(Vector result, int imgIndex, Vector data, int originalOffset) {
      int offset = 0, dataOffset = 0;
      byte marker = 0;
      int fieldSize = 0;
      byte[] bytes = null, codedVersion = null;
      Vector tiles = null;
      ObjectInputStream ois = null;
      dicomHeader dh = new dicomHeader();
      Vector colourInfo = null;

      try {
         codedVersion = (byte[])data.elementAt(originalOffset + dataOffset++);

         //extract dicomHeader of the slice
         marker = codedVersion[offset++];
         if (marker != MARKER_DICOM_HEADER) {
            LOGGER.error("Bad marker: expecting MARKER_DICOM_HEADER " + MARKER_DICOM_HEADER + " - received " + marker);
            return (0);
         }
         fieldSize = J2KIndexFile.readInt(codedVersion, offset);
         offset += 4;
         // Each block is tag, four-byte length and payload; only the DICOM header payload is gzip
         // data, matching compressAndStoreImage.
         ois = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(codedVersion, offset, fieldSize)));
         dh.fromStream(ois);
         result.addElement(dh);
         ois.close();
         ois = null;
         offset += fieldSize;

         //extract slice param
         marker = codedVersion[offset++];
         if (marker != MARKER_SLICE_PARAM) {
            LOGGER.error("Bad marker: expecting MARKER_SLICE_PARAM " + MARKER_SLICE_PARAM + " - received " + marker);
            return (0);
         }
         fieldSize = J2KIndexFile.readInt(codedVersion, offset);
         offset += 4;
         ois = new ObjectInputStream(new ByteArrayInputStream(codedVersion, offset, fieldSize));
         sliceParam sp = (sliceParam)ois.readObject();
         result.addElement(sp);
         offset += fieldSize;

         //extract colour info
         marker = codedVersion[offset++];
         // The colour block is optional; when it is absent, the byte just read must already be the
         // code stream tag.
         if (marker == MARKER_COLOUR_INFO) {
            fieldSize = J2KIndexFile.readInt(codedVersion, offset);
            offset += 4;
            ois = new ObjectInputStream(new ByteArrayInputStream(codedVersion, offset, fieldSize));
            colourInfo = (Vector)ois.readObject();
            result.addElement(colourInfo);
            offset += fieldSize;

            marker = codedVersion[offset++];
         }

         if (marker != MARKER_CODE_STREAM) {
            LOGGER.error("Bad marker: expecting MARKER_CODE_STREAM " + MARKER_CODE_STREAM + " - received " + marker);
            return (0);
         }

         //extract codestream header immediately before first packet
         bytes = (byte[])data.elementAt(originalOffset + dataOffset++);
         // setElementAt needs codestreamHeaders sized by Dinit; otherwise it throws and the method
         // returns 0.
         codestreamHeaders.setElementAt(bytes, imgIndex);

         //extract tile headers
         tiles = (Vector)data.elementAt(originalOffset + dataOffset++);
         for (int i = 0; i < tiles.size(); i++) {
            // Tile headers are matched to tiles by their position in the vector, the order
            // getImageHeaderAndSetStartOfImage read them in.
            indexFiles[imgIndex].getTile(i).tileHeader = (byte[])tiles.elementAt(i);
         }
      }catch (Throwable t) {
         LOGGER.error("Problem", t);
         return (0);
      }finally {
         try {
            ois.close();
         }catch (Throwable e) {}
         ois = null;
         bytes = null;
         codedVersion = null;
         tiles = null;
         dh = null;
      }

      return (dataOffset);
   }

   /**
    * Builds a decodable code stream for request.image out of the main header, the headers of tiles
    * that received packets and the received packets in index order, with one zero byte for each
    * packet not received, followed by the two end bytes. Packets are taken from position
    * vectorOffset of the vector onward, and the result is null when the bytes written differ from
    * the size computed beforehand.
    */
   public byte[] DcreateVirtualCodestream(J2KRequest request, Vector packets, int vectorOffset) {
      //create a virtual JPEG2000 codestream which is composed by the necessary
      //headers + the packets sent by the server. Each packet that was not
      //received is replaced by a single empty byte.
      J2KPacket packet = null;
      byte[] bytes = null;
      int size, currentTileNumber, i, length, p;

      //check in tiles[] which tiles will be in the virtual codestream.
      boolean tiles[] =
            new boolean[indexFiles[request.image].nbXtiles *
            indexFiles[request.image].nbYTiles];
      for (i = 0; i < tiles.length; i++) {
         tiles[i] = false;
      }
      J2KPacket[] sortedPackets =
            new J2KPacket[indexFiles[request.image].getNbPackets()];
      for (i = 0; i < sortedPackets.length; i++) {
         sortedPackets[i] = null;
      }
      // Each tile starts at its header length plus one byte per packet it owns, its size if every
      // packet is missing; each received packet below then adds its length minus that placeholder
      // byte. Example: a 14-byte header, 3 packets and one received packet of 100 bytes give 14 +
      // 3 + 99 = 116.
      int[] tileSizes = new int[tiles.length];
      for (i = 0; i < tileSizes.length; i++) {
         tileSizes[i] = indexFiles[request.image].tiles[i].tileHeader.length;
         for (p = 0; p < indexFiles[request.image].nbPackets; p++) {
            if (indexFiles[request.image].packets[p].tile == i) {
               tileSizes[i]++;
            }
         }
      }

      // The main header spans bytes 0 to endMainHeaderPosition inclusive, hence the + 1.
      size = indexFiles[request.image].endMainHeaderPosition + 1;

      for (i = vectorOffset; i < packets.size(); i++) {
         packet = (J2KPacket)packets.elementAt(i);
         //check if tile is already known. If not, it is added to the list of tiles
         //which will compose the virtual codestream.
         tiles[packet.tile] = true;

         tileSizes[packet.tile] +=
               (packet.endOfPacket - packet.startOfPacket + 1 - 1);

         //adding index the the array which will store the sorted packet vector
         sortedPackets[packet.index] = packet;
         size += (packet.endOfPacket + 1 - packet.startOfPacket);
      }
      // Each packet not in the received range costs one placeholder byte; 20 packets with 15
      // received add 5.
      size += indexFiles[request.image].getNbPackets() - (packets.size() - vectorOffset); //one empty byte for each missing packet

      //add the size of the different tiles which will compose the virtual codestream
      for (i = 0; i < tiles.length; i++) {
         // Only tiles with at least one received packet contribute a header.
         if(tiles[i]) {
            size += indexFiles[request.image].getTile(i).tileHeader.length;
         }
      }

      bytes = new byte[size + 2]; //+2 for EOC marker
      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("virtual codestream size = " + size);
      }
      // size now serves as the write position, starting right after the copied main header.
      size = indexFiles[request.image].endMainHeaderPosition + 1;

      System.arraycopy(codestreamHeaders.elementAt(request.image), 0,
                       bytes, 0, size);

      currentTileNumber = -1;

      //write the header of the first tile present in the virtual codestream
      for (i = 0; i < tiles.length; i++) {
         // Writes the header of the lowest-numbered tile holding received packets, then patches
         // its length field six bytes into the header with the total from tileSizes.
         if(!tiles[i]) {
            continue;
         }
         length = indexFiles[request.image].getTile(i).tileHeader.length;
         System.arraycopy(indexFiles[request.image].getTile(i).tileHeader,
                          0, bytes, size, length);
         J2KIndexFile.writeIntArray(bytes, size + 6, new int[]{tileSizes[i]});
         size += length;
         currentTileNumber = i;
         break;
      }
      for (i = 0; i < sortedPackets.length; i++) {
         packet = sortedPackets[i];
         // A missing packet becomes one zero byte and brings no tile header, so only tiles with
         // received packets get headers.
         if(packet == null) {
            bytes[size++] = (byte)0;
            continue;
         }
         //if the header of the packet's tile has not been written yet, add it
         if(packet.tile > currentTileNumber) {
            length = indexFiles[request.image].getTile(packet.tile).tileHeader.length;
            System.arraycopy(indexFiles[request.image].getTile(packet.tile).tileHeader,
                             0, bytes, size, length);

            //fill corresponding tile lengths
            J2KIndexFile.writeIntArray(bytes, size+6, new int[]{tileSizes[packet.tile]});
            size += length;
            currentTileNumber = packet.tile;
         }
         //copy packet
         if ((packet.getPacket()[0] & 0xFF) == 0xFF &&
             (packet.getPacket()[1] & 0xFF) == 0x91) {
            System.arraycopy(packet.getPacket(), 2, bytes, size, packet.getPacket().length-2);
            size += packet.getPacket().length-2;
         }else {
            System.arraycopy(packet.getPacket(), 0, bytes, size, packet.getPacket().length);
            size += packet.getPacket().length;
         }
      }

      //Add end of codestream.
      bytes[size++] = (byte) 0xFF;
      bytes[size++] = (byte) 0xD9;

      // Any gap between the size computed up front and the bytes actually copied yields null
      // rather than a stream with a wrong layout.
      if (size != bytes.length) {
         LOGGER.error("virtual codestream size = " + size +
                      " <> supposed size = " + bytes.length);
         return (null);
      }

      return (bytes);
   }

   /**
    * Reports nbResolutions + 1 from the slice's index, so an index storing 5 reports 6; a slice
    * index at or past the number of slices gives -1 with errorMessage set.
    */
   public int getNumberOfResolutions(int sliceIndex) {
      if(sliceIndex >= indexFiles.length) {
         errorMessage =
               "getNumberOfResolutions: slice index [" + sliceIndex +
               "] is too big (max value = " + indexFiles.length + ")";
         return (-1);
      }
      return (indexFiles[sliceIndex].nbResolutions + 1);
   }

   /**
    * Chooses a progressive order of resolution levels from the larger image side, with log as its
    * truncated base-2 logarithm. With nbResolutions 5 and a 3000 x 2000 image, log is 11: the
    * first call (lastResolution -1) returns 5 - 2 = 3, a call with 3 returns 5 - 0 = 5, and any
    * later call returns 5. When log is below 9, the first call already returns nbResolutions.
    */
   public int getNextResolutionIndexToDownload(int sliceIndex,
                                               int lastResolution) {

      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("next resolution index to download : slice " + sliceIndex +
                ", last res = " + lastResolution);
      }

      J2KIndexFile index = indexFiles[sliceIndex];

      int imageSize = index.getImageWidth();
      if (index.getImageHeight()>imageSize) {
         imageSize = index.getImageHeight();
      }

      int log;
      log = (int)(Math.log(imageSize)/Math.log(2));


      if (lastResolution == -1) {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("next resolution index to download : next res = " +
                  Math.max(0, index.nbResolutions - (log - 9)));

         }
         if (log >= 9)
             return (Math.max(0, index.nbResolutions - (log - 9)));
         else
            return (index.nbResolutions);
      }else if (lastResolution == Math.max(0, index.nbResolutions - (log - 9))) {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("next resolution index to download : next res = " +
                  Math.max(0, index.nbResolutions - (log - 10)));
         }
         if (log >= 11)
             return (Math.max(0, index.nbResolutions - (log - 11)));
         else
            return (index.nbResolutions);
      }else {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("next resolution index to download : next res = " +
                  index.nbResolutions);
         }
         return (index.nbResolutions);
      }
   }

   /**
    * Reads a slice's block group from the file: it walks the DICOM header, slice param and
    * optional colour block only to add up their lengths, then rereads the whole run, plus the code
    * stream tag and length (the extra 5 bytes), as one array. It then reads the code stream main
    * header, moves positionOfImage[sliceIndex] to the code stream start and reads each tile header
    * from there. The arrays are inserted into result at vectorOffset only when imageHeaderNeeded
    * is true, but the reads and the position shift happen either way.
    */
   public void getImageHeaderAndSetStartOfImage(int sliceIndex, Vector result,
                                                int vectorOffset,
                                                boolean imageHeaderNeeded) throws IOException {
      raf.seek(positionOfImage[sliceIndex]);

      //read dicom header info
      byte marker = 0;
      int fieldSize;
      byte[] bytes = null;
      int headerSize = 0;

      marker = raf.readByte();
      if (marker != MARKER_DICOM_HEADER) {
         throw(new IllegalArgumentException("Bad marker: expecting MARKER_DICOM_HEADER " + MARKER_DICOM_HEADER + " - received " + marker));
      }
      fieldSize = raf.readInt();
      // Example: a 300-byte DICOM header and a 150-byte slice param give headerSize 305 + 155 =
      // 460, and with the 5 bytes of code stream tag and length the first array holds 465 bytes.
      headerSize += (5 + fieldSize); //5 = 1+4
      raf.skipBytes(fieldSize);

      marker = raf.readByte();
      if (marker != MARKER_SLICE_PARAM) {
         throw(new IllegalArgumentException("Bad marker: expecting MARKER_SLICE_PARAM " + MARKER_SLICE_PARAM + " - received " + marker));
      }
      fieldSize = raf.readInt();
      headerSize += (5 + fieldSize); //5 = 1+4
      raf.skipBytes(fieldSize);

      marker = raf.readByte();
      // Without a colour block the byte read here is the code stream tag, which the + 5 below
      // already covers.
      if (marker == MARKER_COLOUR_INFO) {
         fieldSize = raf.readInt();
         headerSize += (5 + fieldSize); //5 = 1+4
      }

      raf.seek(positionOfImage[sliceIndex]);
      bytes = new byte[headerSize + 5];

      raf.read(bytes);
      if (imageHeaderNeeded) {
         result.insertElementAt(bytes, vectorOffset);
      }

      // The file pointer already sits at the code stream start after the previous read, so this
      // picks up code stream bytes 0 to endMainHeaderPosition.
      bytes = new byte[indexFiles[sliceIndex].getEndMainHeaderPosition() + 1];
      raf.read(bytes);
      if (imageHeaderNeeded) {
         result.insertElementAt(bytes, vectorOffset + 1);
      }

      // From here on positionOfImage points at the code stream itself and tile starts are added to
      // it; each call shifts it again, so it must run once per slice.
      positionOfImage[sliceIndex] += (headerSize + 5); //to let the position at the begining of the codestream

      Vector tilesResult = new Vector();

      J2KIndexFile.J2KIndexFileTile[] tiles = indexFiles[sliceIndex].getTiles();
      for (int i = 0; i < tiles.length; i++) {
         raf.seek(positionOfImage[sliceIndex] + tiles[i].start);
         // A tile header spans start to endOfTileHeader inclusive.
         bytes = new byte[tiles[i].endOfTileHeader + 1 - tiles[i].start];
         raf.read(bytes);
         tilesResult.addElement(bytes);
      }

      if (imageHeaderNeeded) {
         result.insertElementAt(tilesResult, vectorOffset + 2);   //vector with different tiles headers
      }
   }

   /**
    * Looks up a packet description in a slice's index; an out-of-range slice or packet index gives
    * null instead of throwing.
    */
   public J2KPacket getPacket(int sliceIndex, int packetIndex) {
      if(sliceIndex < 0 || sliceIndex >= indexFiles.length) {
         return (null);
      }

      J2KIndexFile index = indexFiles[sliceIndex];
      J2KPacket packet = null;

      if(packetIndex < 0 || packetIndex >= index.packets.length) {
         packet = null;
      }else {
         packet = index.packets[packetIndex];
      }

      index = null;

      return (packet);
   }

   /**
    * Native log lines lose one trailing newline and get the compression image index appended;
    * errors go to the error level.
    */
   @Override
   public void logEncoderError(String message) {
      LOGGER.error("C error: " +
                (message.endsWith("\n") ?
                 message.substring(0, message.length() - 1) : message) +
                "  @ image#" + imageIndex);
   }

   @Override
   public void logEncoderMessage(String message) {
      // Native informational messages are logged only when debug is enabled.
      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("C message: " + (message.endsWith("\n") ?
                                    message.substring(0, message.length() - 1) :
                                    message) + "  @ image#" + imageIndex);
      }
   }

   /**
    * Decoder-side counterpart of logEncoderError, tagged with the same compression image index.
    */
   @Override
   public void logDecoderError(String message) {
      LOGGER.error("C error: " + (message.endsWith("\n") ? message.substring(0, message.length() - 1) : message) + "  @ image#" + imageIndex);
   }

   @Override
   public void logDecoderMessage(String message) {
      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("C message: " + (message.endsWith("\n") ? message.substring(0, message.length() - 1) : message) + "  @ image#" + imageIndex);
      }
   }

   /**
    * Forwards the pixel representation value to the decoder as its forced sign setting.
    */
   public void DsetTargetSign(short pixelRepresentation) {
      decoder.setForcedSign(pixelRepresentation);
   }
}
