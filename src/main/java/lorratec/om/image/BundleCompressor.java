/*
 * Writes and reads the stored "coded version" of an ElBundle element. generateCodedVersion picks
 * the writer. A file whose extension marks it as video is encoded through CodecV7, with private
 * size and duration tags and a thumbnail. Any other file, given NO_COMPRESSION, is written as a
 * gzip-compressed Java object stream that holds its raw bytes and an optional second file.
 * generateTempUncompressedFile reverses these for version-5 data, and instantiate reads the main
 * part through extractMainPart before retrieving version-7 data through momo or opening the bundle
 * in an external viewer. versionOfCoded, desplitter and codecV7 are instance state shared by these
 * paths, so one compressor should serve one bundle.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.ProgressMonitor;

import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.db.ElBundle;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.em.image.CodecV7;
import lorratec.em.image.CodecV7Data;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tms.ServiceClassRspGenerator;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.Desplitter;
import lorratec.momo.ICompressor;
import lorratec.momo.RetrieveAndDisplayParameters;
import lorratec.momo.SplitterV7;
import lorratec.momo.momo;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.util.Controlable;
import lorratec.util.FileSetProgressModel;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.SentinelFileInputStream;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.StorageUtilities;
import lorratec.util.LorratecDBException;

import telvetro.video2.utils.VideoSizeAndPreview;
import telvetro.video2.utils.VideoUtils;

public class BundleCompressor implements ICompressor {
  private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * The only coding value generateCodedVersion accepts for non-video files; any other value logs
   * an error and returns false.
   */
  public final static int NO_COMPRESSION = 12;
  /**
   * The only version extractMainPart accepts, and the one that makes instantiate retrieve through
   * momo instead of the external viewer.
   */
  static final String CODED_VERSION_IMAGE_LORRATEC_7 = "image.Lorratec.7";
  /**
   * The only version generateTempUncompressedFile unpacks.
   */
  static final String CODED_VERSION_IMAGE_LORRATEC_5 = "image.Lorratec.5";

  /**
   * Starts as version 5 and is the tag written first by generateCodedVersionWithoutCompression;
   * extractMainPart overwrites it with whatever version it reads, even one it then rejects.
   */
  String versionOfCoded = BundleCompressor.CODED_VERSION_IMAGE_LORRATEC_5;

  /**
   * When set, extractMainPart also hands every object it reads to it as a local cache;
   * cancelDesplitter, closeDesplitter and finish clear it.
   */
  transient Desplitter desplitter = null;
  /**
   * Decoding codec built by createCodecV7; extractVideoFile writes every decoded video slice
   * through it.
   */
  transient CodecV7 codecV7 = null;

  private ElBundle myElBundle = null;
  private ProgressMonitor progressMonitor;

  /**
   * Reused by every exportVideoFile call, which clears it first; callers reach it through
   * getExportProgressModel to follow or cancel an export.
   */
  private FileSetProgressModel exportProgressModel = new FileSetProgressModel();

  public BundleCompressor(ElBundle ds) {
    myElBundle = ds;
  }

  /**
   * Same as the three-argument form with no additional file.
   */
  public boolean generateCodedVersion(int coding, File decompressedFile) throws IOException {
    return generateCodedVersion(coding, decompressedFile, null);
  }

  /**
   * A video extension wins over the coding argument. Otherwise only NO_COMPRESSION is handled. An
   * IOException from either writer makes this method delete the bundle's target file before
   * rethrowing, so no partial blob is left; other exceptions are not caught here.
   */
  public boolean generateCodedVersion(int coding, File decompressedFile, File addtionalFile) throws IOException {
    if (myElBundle == null)
      throw new IllegalArgumentException("myElBundle is null!");

    try {
      if (VideoUtils.isVideoFileByInspectingExtension(decompressedFile)) {
        return generateCodedVersionForVideoBundle(decompressedFile);
      } else {
        // A single case: any other value falls out of the switch to the error log and false.
        switch(coding) {
          case BundleCompressor.NO_COMPRESSION : return generateCodedVersionWithoutCompression(decompressedFile, addtionalFile);          
        }
      }

      LOGGER.error("Compressor.generateCodedVersion: invalid coding type :" + coding);
      return false;
    }
    catch (IOException ioe) {
      // A failed delete is swallowed so that the caller receives the original IOException.
      try {
        File f = StorageUtilities.getFileFromUrl(myElBundle.getUrl());
        f.delete();
      } catch (Throwable e) {
        //nothing
      }
      throw ioe;
    }
  }

  /**
   * Returns true only when the codec stores the image. Any Throwable is logged and turns into
   * false. The finally block closes both files, cleans the codec and removes the temporary
   * converted video.
   */
  private boolean generateCodedVersionForVideoBundle(File videoFile) {
    try {
      // A failure to set the compression markers is only logged; encoding goes on.
      myElBundle.setCompressionType(Correspondancies.getIFromCompressionType("None"));
      myElBundle.setCompressionVersion(Correspondancies.getIFromCompressionVersion("None"));
    } catch (IllegalArgumentException | LorratecDBException e1) {
      LOGGER.error(e1.getMessage(), e1);
    }

    // A bundle without a URL gets its default one, and the "em" folder under the localHeaderPath
    // property is created if missing.
    if (myElBundle.getUrl() == null) {
      myElBundle.setUrl(myElBundle.getDefaultUrl());
      File test = new File(thisLorratecApplication.getProperties("localHeaderPath") + File.separator + "em");
      if (!test.exists())
        test.mkdirs();
    }

    RandomAccessFile rof = null;    
    RandomAccessFile videoRAF = null;
    
    CodecV7 codec = null;    
    File tempDir = VideoUtils.getTempDirectory();
    
    if (!tempDir.exists()) tempDir.mkdirs();
    
    // Same name as the source but in the video temp directory. removeAudioStreamIfNeeded may write
    // here, and the finally block deletes it.
    File tempConvertedVideoFile = new File(tempDir, videoFile.getName());

    try {
      // Element 1 of the returned Vector is the RandomAccessFile that the codec writes the coded
      // element into.
      Vector result = ReadDicomAndCompress.openStreamAndWriteFirstInfo(myElBundle.getCompressionDefinition(),
          new DicomCompressorAdapter(), myElBundle, 1);
      rof = (RandomAccessFile) result.elementAt(1);
      
      dicomHeader usedHeader = ServiceClassRspGenerator.createDicomFromDBHeader(myElBundle);
      // From here on, size, thumbnail and type come from fileToUse, which may be the converted
      // copy instead of videoFile.
      File fileToUse = VideoUtils.removeAudioStreamIfNeeded(videoFile, tempConvertedVideoFile);
      videoRAF = new SentinelRandomAccessFile(fileToUse, "r");

      // Null when inspection fails; the duration tag is then skipped and the bundle's icon and
      // sizes are left unchanged.
      VideoSizeAndPreview vidInfoAndPreview = setVideoThumbnailAndSizeOnBundle(myElBundle, fileToUse);
      if (VideoUtils.isStreamableVideoFileByInspectingExtension(fileToUse)) {
        myElBundle.setPhotometricInterpretation(PhotometricInterpretation.BUNDLE_VIDEO_STREAMABLE_PHOTOMETRIC_INTERPRETATION);
      } else {
        myElBundle.setPhotometricInterpretation(PhotometricInterpretation.BUNDLE_VIDEO_PHOTOMETRIC_INTERPRETATION);
      }

      // Private tag holding the video file size
      dicomTLV fileSizeTLV = new dicomTLV();
      // The size is stored as a decimal string of the byte count, e.g. "5242880" for a 5 MiB file.
      fileSizeTLV.createFromString(3211264, Long.toString(fileToUse.length()));
      usedHeader.addAPrivateTLV(fileSizeTLV);

      // A duration is added only when one was found and is positive.
      if (vidInfoAndPreview != null && vidInfoAndPreview.getDuration() > 0) {
        // Private tag holding the video duration
        dicomTLV durationTLV = new dicomTLV();
        durationTLV.createFromString(3211265, Long.toString(vidInfoAndPreview.getDuration()));
        usedHeader.addAPrivateTLV(durationTLV);
      }
      
      // Encode
      CodecV7Data codecV7Content = new BundleVideoData(myElBundle, usedHeader, videoRAF);

      codec = new CodecV7();
      // The calls must run in this order: Cinit, setCodecData, compressAndStoreImage,
      // finishCompression. Any failure before storing ends in the catch block and false.
      if (!codec.Cinit(1, rof, myElBundle.getCompressionDefinition()))
        throw new IOException("Impossible to initialise Codec V7 compressor");
      if (!codec.setCodecData(codecV7Content))
        throw new Exception(codec.getErrorMessage());
      if (codec.compressAndStoreImage()) {
        codec.finishCompression();
        // The final blob size is the length of the file written at the bundle URL.
        File f = StorageUtilities.getFileFromUrl(myElBundle.getUrl());
        if (f != null)
          myElBundle.setFinalBlobSize(f.length());
        return true;
      }
    } catch (Throwable e) {
      LOGGER.error(e.getMessage(), e);
    } finally {
      if ( rof!=null) try {
       rof.close();
      } catch ( IOException e) {
      }
      
      if (videoRAF != null)
        try {
          videoRAF.close();
      } catch (IOException e1) {
      }
      
      if (codec != null) {
        codec.clean();
      }
      
      // If the temp file cannot be deleted now, its deletion is scheduled for JVM exit.
      if (tempConvertedVideoFile.exists() && !tempConvertedVideoFile.delete()) tempConvertedVideoFile.deleteOnExit();
    }
    return false;
  }
  
  @Override
  public String getVersionOfCoded() {
    return versionOfCoded;
  }

  /**
   * The original file (or a copy of it) must be included in the bundle
   * 
   * @param originalFile the file stored in the bundle
   * @param additionalFile an optional secondary file stored after the original one
   * @return true if the coded version was written
   * @throws IOException if writing the coded version fails
   */
  private boolean generateCodedVersionWithoutCompression(File originalFile, File additionalFile) throws IOException {
    try {
      myElBundle.setCompressionType(Correspondancies.getIFromCompressionType("None"));
      myElBundle.setCompressionVersion(Correspondancies.getIFromCompressionVersion("None"));
    } catch (IllegalArgumentException | LorratecDBException e1) {
      LOGGER.error(e1.getMessage(), e1);
    }

    if (myElBundle.getUrl() == null) {
      myElBundle.setUrl(myElBundle.getDefaultUrl());
      File test = new File(thisLorratecApplication.getProperties("localHeaderPath") + File.separator + "em");
      if (!test.exists())
        test.mkdirs();
    }

    ObjectOutputStream finalOos = null;
    boolean result = false;

    try {
      File file = StorageUtilities.getFileFromUrl(myElBundle.getUrl());
      // Stream layout: version string, coded header, "None", "None", original file name, Long
      // length, raw bytes, then optionally Long length, file name and raw bytes of the additional
      // file. instantiateWithoutCompression reads the same order, so both must change together.
      finalOos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)));
      // The listeners below can only capture effectively final locals, and finalOos is assigned
      // twice.
      final ObjectOutputStream fifiOos = finalOos;
      finalOos.writeObject(getVersionOfCoded());
      ReadDicomAndCompress.writeCodedVersionHeader(finalOos, myElBundle.getId());
      // compressionType
      finalOos.writeObject("None");
      // compressionVersion
      finalOos.writeObject("None");
      myElBundle.setCompressionType(Correspondancies.getIFromCompressionType("None"));
      myElBundle.setCompressionVersion(Correspondancies.getIFromCompressionVersion("None"));
      finalOos.writeObject(myElBundle.getOriginalFileName());
      long length = originalFile.length();
      // The dialog appears only in graphical mode. It decides after 500 ms whether to show and
      // pops up if the task is predicted to take over 1000 ms.
      if (thisLorratecApplication.isGraphical()) {
        progressMonitor = new ProgressMonitor(null,
            Language.translate("Compressing"), Language.translate("Generation of a non compressed version of the element"), 0,
            (int) length);

        progressMonitor.setMillisToPopup(1000);
        progressMonitor.setMillisToDecideToPopup(500);
      }
      // The byte count precedes the data so that the reader knows how many raw bytes to copy
      // before the next object.
      finalOos.writeObject(new Long(length));

      final int packetSize = 100000;
      // The listener can only return a boolean, so a write error's message is stored here and
      // becomes the text of the IOException thrown when loading stops.
      final StringBuffer exceptionText = new StringBuffer();
      FileUtilities.IByteFileLoaderListener listener = new FileUtilities.IByteFileLoaderListener() {
        @Override
        public boolean bytesLoaded(byte[] bytes, int packetNbr, int nbOfPackets) {
          // Write the bytes into the target file
          try {
            fifiOos.write(bytes);
          } catch (IOException e) {
            exceptionText.append(e.getMessage());
            return false;
          }

          // Progress is packet number times packet size, e.g. packet 3 reports 300000 bytes.
          int offset = packetNbr * packetSize;
          if (progressMonitor != null) {
            progressMonitor.setProgress(offset);
          }

          return true;
        }
      };

      if (!FileUtilities.loadBytesInPackets(originalFile, packetSize, listener)) {
        throw new IOException(exceptionText.toString());
      }

      // The additional file's length and name come before its bytes; this listener writes the
      // bytes but does not update progress.
      if (additionalFile != null) {        
        finalOos.writeObject(new Long(additionalFile.length()));
        // add the file name to be able to extract it later
        finalOos.writeObject(additionalFile.getName());
        listener = new FileUtilities.IByteFileLoaderListener() {
          @Override
          public boolean bytesLoaded(byte[] bytes, int packetNbr, int nbOfPackets) {
            // Write the bytes into the target file
            try {
              fifiOos.write(bytes);
            } catch (IOException e) {
              exceptionText.append(e.getMessage());
              return false;
            }

            return true;
          }
        };
        if (!FileUtilities.loadBytesInPackets(additionalFile, packetSize, listener)) {
          throw new IOException(exceptionText.toString());
        }
      }
      // Set only after every write succeeded; the stream is still closed by the finally block.
      result = true;
    }
    catch(IOException ioe) {
      throw ioe;
    }
    catch (Throwable e1) {
      LOGGER.error(e1.getMessage(), e1);
      return false;
    } finally {
      // Close errors are logged, not thrown, so result can stay true.
      try {
      if (finalOos != null) {
        finalOos.flush();
        finalOos.close();
      }
      } catch (Exception ee) {
        LOGGER.error(ee.getMessage(), ee);
      }
      if (progressMonitor != null)
        progressMonitor.close();
    }

    // Measured after close so the gzip trailer is included in the blob size.
    if (result) {
      // Adjust the final blob size
      File f = StorageUtilities.getFileFromUrl(myElBundle.getUrl());
      myElBundle.setFinalBlobSize(f.length());
    }

    return result;
  }

  /**
   * Reads the layout written by generateCodedVersionWithoutCompression. It restores the bundle's
   * compression markers, original name and size from the stream, writes the main file and any
   * secondary file, and returns the main file.
   */
  private File instantiateWithoutCompression(File directory, String filename, Controlable control) throws Exception {
    InputStream in = null;
    ObjectInputStream ois = null;

    try {
      if (myElBundle.getUrl() == null)
        throw new IOException("No URL");
      in = new SentinelFileInputStream(StorageUtilities.getFileFromUrl(myElBundle.getUrl()));
      ois = new ObjectInputStream(new GZIPInputStream(in));
      // versionOfCoded
      ois.readObject();
      // ReadDicomAndCompress.writeCodedVersionHeader
      ois.readObject();
      // compressionType
      myElBundle.setCompressionType(Correspondancies.getIFromCompressionType((String) ois.readObject()));
      // compressionVersion
      myElBundle.setCompressionVersion(Correspondancies.getIFromCompressionVersion((String) ois.readObject()));
      // originalFileName
      String originalFN = (String) ois.readObject();
      // A null stored name keeps the bundle's current original name.
      if (originalFN != null)
        myElBundle.setOriginalFileName(originalFN);
      // Without a filename, a temp name is built in directory from "bundle" and the original file
      // name.
      File destFile;
      if (filename != null) {
        destFile = new File(directory, filename);
      } else {
        destFile = FileUtilities.getTempFileName(directory, "bundle", myElBundle.getOriginalFileName());
      }
      (new File(destFile.getParent())).mkdirs();

      // The stored byte count is also recorded as the bundle's original size.
      long fileLength = ((Long) ois.readObject()).longValue();
      myElBundle.setOriginalFileSize(fileLength);
      FileOutputStream os = null;
      boolean fileCreatingOK = false;
      // Up to 10 attempts. After a FileNotFoundException the name becomes a random number prefixed
      // to filename, e.g. "48213report.pdf" in directory.
      int retry = 10;
      while (!fileCreatingOK && retry > 0) {
        try {
          os = new FileOutputStream(destFile);
          fileCreatingOK = true;
        } catch (FileNotFoundException t) {
          retry--;
          LOGGER.error("retrying with another file name for at least " + retry + " retries", t);
          destFile = new File(directory, Math.abs(new Random().nextInt()) + filename);
        }
      }
      try {
        byte[] bytes = new byte[100000];
        int numread;
        // Copies until fileLength bytes are counted; these raw bytes follow the Long object in the
        // stream.
        for (long offset = 0; offset < fileLength; offset += numread) {
          numread = ois.read(bytes);
          os.write(bytes, 0, numread);
        }
      } finally {
        // Close the output stream
        if (os != null)
          os.close();
      }
      
      // Any failure here, including the end of a stream that holds no additional file, is only
      // logged as a warning, and the main file is still returned.
      try {
        // Optional secondary file stored after the main one
        long secondaryFileLength = ((Long) ois.readObject()).longValue();
        String secondaryFileName = (String) ois.readObject();        
        
        File secondaryDir = new File(destFile.getParent());
        File secondaryFile = new File(secondaryDir, secondaryFileName);
        // The separator is appended so a sibling prefix does not pass the check, e.g. directory
        // "/out" must not accept "/outside/x". A name such as "../x" resolves outside and is
        // refused.
        String secondaryDirPath = secondaryDir.getCanonicalPath();
        if (!secondaryDirPath.endsWith(File.separator))
          secondaryDirPath += File.separator;
        if (!secondaryFile.getCanonicalPath().startsWith(secondaryDirPath))
          throw new IOException("Secondary file name outside of the destination directory: [" + secondaryFileName + "]");
        // Reuses os, which the finally block closes.
        os = new FileOutputStream(secondaryFile);
        byte[] bytes = new byte[100000];
        int numread;
        for (long offset = 0; offset < secondaryFileLength; offset += numread) {
          numread = ois.read(bytes);
          os.write(bytes, 0, numread);
        }        
      }
      catch ( Throwable t) {
        LOGGER.warn("Warning: No secondary file to extract from the bundle [" + filename + "]");
      } finally {
        // Close the output stream
        if (os != null)
          os.close();
      }
      // Only the main file is returned; the secondary file sits beside it.
      return destFile;
    } catch (IOException e1) {
      LOGGER.error(e1.getMessage(), e1);
      throw e1;
    } finally {
      if (ois != null)
        ois.close();
      if (in != null)
        in.close();
    }
  }

  /**
   * Uses the bundle's pure data file when it exists on disk; otherwise it decodes the video from
   * the archive at the bundle URL. A non-video bundle or a missing URL throws.
   */
  private File exportVideoFile(File directory, String filename, Controlable control) throws Exception {
    File destFile = null;
    if (myElBundle.getUrl() != null) {
      if (myElBundle.isVideoBundle()) {
        File pureDataFile = StorageUtilities.getFileFromUrl(myElBundle.getPureDataFilename());
        if (pureDataFile.exists()) {
          destFile = exportVideoFile(directory, filename, pureDataFile);
        } else {
          destFile = extractVideoFile(directory, filename, myElBundle.getUrl());
        }
      } else {
        throw new Exception("BundleCompressor: exportVideoFile on non video bundle!");
      }
    } else {
      throw new IOException("BundleCompressor: exportVideoFile, bundle has no URL");
    }

    return destFile;
  }

  /**
   * getPackets(-1, -1) yields the element header, whose elements 1 and 2 are the image positions
   * and the header position. getPackets(-2, -1) yields the compressed header bytes. Together they
   * initialise codecV7 before any slice is written.
   */
  private File extractVideoFile(File directory, String filename, String urlInArchive) throws Exception {
    File destFile = null;
    SplitterV7 splitter = new SplitterV7(myElBundle, StorageUtilities.getFileFromUrl(urlInArchive), false);
    if (splitter.initDecompressionCodec()) {
      Vector elementHeader = (Vector) splitter.getPackets(-1, -1);
      byte[] partialBytes = (byte[]) splitter.getPackets(-2, -1);
      createCodecV7((long[]) elementHeader.elementAt(1), ((Long) elementHeader.elementAt(2)).longValue(), partialBytes);
      RandomAccessFile raf = null;
      try {
        if (filename != null) {
          destFile = new File(directory, filename);
        } else {
          destFile = FileUtilities.getTempFileName(directory, "bundle", myElBundle.getOriginalFileName());
        }

        (new File(destFile.getParent())).mkdirs();

        raf = new RandomAccessFile(destFile, "rw");

        // One slice per started MiB of blob, e.g. 2,500,000 bytes gives 2,500,000 / 1,048,576 = 2,
        // plus 1, so 3 slices.
        int nbSlices = (int) (myElBundle.getFinalBlobSize() / (1024 * 1024)) + 1;
        for (int slice = 0; slice < nbSlices; slice++) {
          // Each slice's code stream comes from the splitter's codec and is written by this
          // compressor's codecV7 into raf.
          byte[] bytes = splitter.getCodec().getCodeStreamForVideo(slice);
          codecV7.writeCodedImageInStreamForVideo(slice, bytes, raf);
        }
      } catch (IOException e) {
        LOGGER.error("BundleCompressor: exception while exporting video file", e);
        throw e;
      } finally {
        if (raf != null)
          raf.close();
        if (splitter != null)
          splitter.finish();
      }
    } else {
      // The splitter is finished before the failure is thrown.
      splitter.finish();
      throw new Exception("Video extraction: Could not initialize splitter");
    }
    return destFile;
  }

  /**
   * Copies videoFile to the destination in 100000-byte reads and reports each read to
   * exportProgressModel. The number of bytes copied is the length of the bundle's pure data file.
   */
  public File exportVideoFile(File directory, String filename, File videoFile) throws IOException {
    InputStream in = null;
    FileOutputStream os = null;
    File destFile = null;

    // A fresh, cancelable progress state is set up for each export.
    exportProgressModel.clear();
    exportProgressModel.setCancelable(true);
    try {
      exportProgressModel.addFile(videoFile);
      in = new SentinelFileInputStream(videoFile);

      if (filename != null) {
        destFile = new File(directory, filename);
      } else {
        destFile = FileUtilities.getTempFileName(directory, "bundle", myElBundle.getOriginalFileName());
      }

      (new File(destFile.getParent())).mkdirs();
      long fileLength = (new File(myElBundle.getPureDataFilename())).length();
      os = new FileOutputStream(destFile);
      byte[] bytes = new byte[100000];
      int numread;
      for (long offset = 0; offset < fileLength; offset += numread) {
        numread = in.read(bytes);
        os.write(bytes, 0, numread);
        exportProgressModel.addConsumedBytes(numread);

        // Cancellation stops the copy after the current chunk.
        if (exportProgressModel.isCanceled())
          break;
      }
    } catch (IOException e1) {
      LOGGER.error(e1.getMessage(), e1);
      throw e1;
    } finally {
      if (in != null)
        in.close();
      if (os != null)
        os.close();
      // A cancelled export deletes the partial file, though destFile is still returned.
      if (exportProgressModel.isCanceled()) {
        destFile.delete();
      }
    }
    return destFile;
  }

  /**
   * Does nothing for an already instantiated bundle. The source is chosen in order: in-memory byte
   * array, URL, then backup URL.
   */
  public void instantiate(Controlable control, boolean bothStudyAndCompressorLocks, boolean useInstantiationSynchro,
      HangingProtocolParam forcedViewerParams) throws DicomInstantiationException {

    if (myElBundle.isInstantiated())
      return;

    InputStream in = null;
    ObjectInputStream ois = null;
    try {
      if (myElBundle.getByteArray() != null)
        in = new ByteArrayInputStream(myElBundle.getByteArray());
      else if (myElBundle.getUrl() != null && !myElBundle.getUrl().isEmpty())
        in = new SentinelFileInputStream(StorageUtilities.getFileFromUrl(myElBundle.getUrl()));
      else if (myElBundle.getBackupURL() != null && !myElBundle.getBackupURL().isEmpty())
        in = new SentinelFileInputStream(StorageUtilities.getFileFromUrl(myElBundle.getBackupURL()));
      else
        throw new IOException("No URL");
    } catch (Exception eee) {
      // in is still null here unless its constructor succeeded, so the close attempt is guarded.
      LOGGER.error("dicomStudyCompressor.instantiate [" + myElBundle.getId() + "] : " + eee.getMessage(), eee);
      try {
        in.close();
      } catch (Exception eeee) {
      }
      in = null;
      throw new DicomInstantiationException(eee, "bundle.instantiate [" + myElBundle.getId() + "]");
    }

    try {

      InputStream in2 = null;
      try {
        // First read as a plain object stream; extractMainPart returns null unless the version is
        // 7 and the stored id matches the bundle.
        ois = new ObjectInputStream(in);
        if (extractMainPart(ois, true) == null) {
          throw new DicomInstantiationException(null, "bundleCompressor.instantiate [" + myElBundle.getId() + "] DecodeMainPart");
        }
      } catch (StreamCorruptedException sce) {
        try {
          if (myElBundle.getByteArray() != null)
            in2 = new ByteArrayInputStream(myElBundle.getByteArray());
          else
            in2 = new SentinelFileInputStream(StorageUtilities.getFileFromUrl(myElBundle.getUrl()));
        } catch (Exception eee) {
          LOGGER.error("bundleCompressor.instantiate [" + myElBundle.getId() + "] : " + eee.getMessage(), eee);
          try {
            in2.close();
          } catch (Exception eeee) {
          }
          in2 = null;
          throw new DicomInstantiationException(eee, "bundle.instantiate [" + myElBundle.getId() + "]");
        }

        ois = new ObjectInputStream(new GZIPInputStream(in2));
      } finally {
        try {
          ois.close();
        } catch (Exception eeee) {
        }
        try {
          in.close();
        } catch (Exception eeee) {
        }
        try {
          in2.close();
        } catch (Exception eeee) {
        }
        ois = null;
        in = null;
        in2 = null;
      }
      // Marked instantiated before viewing, so a failure below does not reset the flag.
      myElBundle.setInstantiated(true);

      if (versionOfCoded != null && versionOfCoded.equals(BundleCompressor.CODED_VERSION_IMAGE_LORRATEC_7)) {
        try {
          // Reuses the browser manager's momo when present and otherwise creates one.
          momo m = DMManager.getBrowserDMManager().getMomo();
          if (m == null)
            m = new momo(false);
          RetrieveAndDisplayParameters params = new RetrieveAndDisplayParameters(false, true, false, true, null, null, useInstantiationSynchro,
              thisLorratecApplication.getUserIdentification());
          m.retrieveDM(myElBundle.getDmRef(), params, control, null);
        } catch (OutOfMemoryError e2) {
          throw new DicomInstantiationException(e2, "bundleCompressor.instantiate");
        } catch (Throwable e2) {
          LOGGER.error("bundle = [" + myElBundle.getId() + "]", e2);
          throw new DicomInstantiationException(e2, "Instantiation");
        }
      }
      else {
        Frame frame = thisLorratecApplication.getReferenceFrame();
        myElBundle.openInExternalViewer(frame, forcedViewerParams);
      }      
    } // try
    catch (Throwable e) {
      LOGGER.error("bundle.instantiate (" + myElBundle.getId() + "): " + e.getMessage(), e);

      if (e instanceof OutOfMemoryError)
        throw (OutOfMemoryError) e;
      if (e instanceof DicomInstantiationException)
        throw (DicomInstantiationException) e;

      throw new DicomInstantiationException(e, "bundle.instantiate [" + myElBundle.getId() + "]");
    }
  }

  /**
   * Returns the unpacked file, or null after logging any failure or a version other than 5.
   */
  public File generateTempUncompressedFile(File targetDirectory, String filename, Controlable control) {
    File uncompressedFile = null;

    try {
      // Throws "No URL" when neither the URL nor the backup URL is set.
      if (myElBundle.getUrl() != null)
        StorageUtilities.getFileFromUrl(myElBundle.getUrl());
      else if (myElBundle.getBackupURL() != null)
        StorageUtilities.getFileFromUrl(myElBundle.getBackupURL());
      else
        throw new IOException("No URL");
      if (BundleCompressor.CODED_VERSION_IMAGE_LORRATEC_5.equals(versionOfCoded)) {
        if (myElBundle.isVideoBundle())
          uncompressedFile = exportVideoFile(targetDirectory, filename, control);
        else
          uncompressedFile = instantiateWithoutCompression(targetDirectory, filename, control);
      } else
        LOGGER.error("bundle.instantiate: bad version of coded = [ " + versionOfCoded + "]");
    } catch (Throwable t) {
      LOGGER.error("Error during instantiation of an ElBundle" + t.getMessage(), t);
    }
    return uncompressedFile;
  }

  /**
   * Prepares codecV7 for decoding with the element id, or "null?" when there is no bundle. A Dinit
   * failure is only logged, leaving the new uninitialised codec in place; if the constructor
   * throws, the previous codec stays.
   */
  @Override
  public void createCodecV7(long[] positionOfImages, long positionOfDicomHeaders, byte[] compressedDicomHeaders) {
    try {
      codecV7 = new CodecV7();
      codecV7.Dinit(positionOfImages, positionOfDicomHeaders, compressedDicomHeaders, myElBundle != null ? myElBundle.getId() : "null?");
    } catch (Throwable t) {
      LOGGER.error("BunldeCompressor.createCodecV7: impossible to load the Codec", t);
    }
  }

  @Override
  public CodecV7 getCodec() {
    return codecV7;
  }

  /**
   * True whenever a desplitter is set, which is what enables local caching in extractMainPart.
   */
  @Override
  public boolean isDesplitter() {
    return desplitter != null;
  }

  @Override
  public boolean setDesplitter(Desplitter d)
  {
    desplitter = d;
    return true;
  }

  @Override
  public Desplitter getDesplitter() {
    return desplitter;
  }

  /**
   * Cancels any current desplitter and then clears the field.
   */
  @Override
  public void cancelDesplitter() {
    if (desplitter != null)
      desplitter.cancel();
    desplitter = null;
  }

  /**
   * Closes any current desplitter and then clears the field.
   */
  @Override
  public void closeDesplitter() {
    if (desplitter != null)
      desplitter.close();
    desplitter = null;
  }

  /**
   * The desplitter is cancelled and cleared first, so closeDesplitter then finds null and only
   * sets null again.
   */
  public void finish() {
    if (desplitter != null) {
      desplitter.cancel();
      desplitter = null;
    }
    closeDesplitter();
  }

  /**
   * Reads the main part and re-serialises it into a byte array. Returns those bytes, or null after
   * logging any failure.
   */
  @Override
  public byte[] extractMainPart(ObjectInputStream ois, boolean writeLocalCache) {
    // Caching happens only when requested and a desplitter is set.
    writeLocalCache = writeLocalCache && isDesplitter();
    ByteArrayOutputStream out = null;
    ObjectOutputStream oos = null;
    try {
      out = new ByteArrayOutputStream();
      oos = new ObjectOutputStream(out);

      // VERSION
      versionOfCoded = (String) ois.readObject();
      if (writeLocalCache)
        desplitter.addObject(versionOfCoded);
      oos.writeObject(versionOfCoded);
      if (!BundleCompressor.CODED_VERSION_IMAGE_LORRATEC_7.equals(versionOfCoded)) {
        throw new Exception("version of coded element not supported : [" + versionOfCoded + "]");
      }

      // Coded version header, starting with the element id
      byte[] ba = (byte[]) ois.readObject();
      oos.writeObject(ba);
      if (writeLocalCache)
        desplitter.addObject(ba);

      // The header bytes are a gzip object stream whose first object is the element id; it must
      // equal the bundle id.
      ObjectInputStream headerOis = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(ba)));
      String code = (String) headerOis.readObject();
      if (code.compareTo(myElBundle.getId()) != 0)
        throw new Exception("Hash code conflict");
      headerOis.close();
      headerOis = null;
      ba = null;

      // nOfSlice
      Integer numberOfSlice = (Integer) ois.readObject();
      oos.writeObject(numberOfSlice);
      if (writeLocalCache)
        desplitter.addObject(numberOfSlice);

      // COMPRESSIONTYPE
      Integer compressionType = (Integer) ois.readObject();
      // COMPRESSIONVERSION
      Integer compressionVersion = (Integer) ois.readObject();
      // The Integer values are narrowed to byte before being stored on the bundle.
      myElBundle.setCompressionType((byte) compressionType.intValue());
      myElBundle.setCompressionVersion((byte) compressionVersion.intValue());
      oos.writeObject(compressionType);
      oos.writeObject(compressionVersion);
      if (writeLocalCache) {
        desplitter.addObject(compressionType);
        desplitter.addObject(compressionVersion);
      }

      // Flushed and closed before toByteArray so buffered object data reaches out.
      try {
        oos.flush();
      } catch (Exception ee) {
      }
      try {
        out.flush();
      } catch (Exception ee) {
      }
      try {
        oos.close();
      } catch (Exception ee) {
      }
      oos = null;
      return out.toByteArray();
    } catch (Throwable e) {
      // On failure the streams are closed quietly and null is returned; instantiate turns that
      // null into a DicomInstantiationException.
      try {
        oos.flush();
      } catch (Exception ee) {
      }
      try {
        out.flush();
      } catch (Exception ee) {
      }
      try {
        oos.close();
      } catch (Exception ee) {
      }
      oos = null;
      out = null;
      LOGGER.error(e.getMessage(), e);
      return null;
    }
  }
  
  /**
   * Builds a 128 by 128 preview, stores it as the bundle's JPEG icon and copies the video width
   * and height onto the bundle. Returns null after logging any failure.
   */
  private VideoSizeAndPreview setVideoThumbnailAndSizeOnBundle(ElBundle bundle, File videoContent ) {
    try {
      VideoSizeAndPreview vidInfoAndPreview = VideoUtils.getVideoSizesAndPreview(videoContent, 128, 128);
      bundle.setIcon(ImageUtilities.createJPEGByteArrayFromImage(vidInfoAndPreview.getPreviewImage(), 128, 45));
      bundle.setxSize(vidInfoAndPreview.getWidth());
      bundle.setySize(vidInfoAndPreview.getHeight());
      return vidInfoAndPreview;
    }
    catch ( Exception e) {
      LOGGER.error("Couldn't inspect bundle to get video thumbnail, probably not a video file...", e);  
      return null;
    }
  } 

  /**
   * The same model instance every exportVideoFile call uses; read it to show progress or to
   * cancel.
   */
  public FileSetProgressModel getExportProgressModel() {
    return exportProgressModel;
  }

  /**
   * Always throws UnsupportedOperationException.
   */
  @Override
  public boolean splitVersion(Vector data, Vector slices, File file) {
    throw new UnsupportedOperationException("splitVersion");
  }
}
