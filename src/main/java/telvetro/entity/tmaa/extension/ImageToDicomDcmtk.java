package telvetro.entity.tmaa.extension;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.jpeg.JpegDirectory;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.operator.TransposeDescriptor;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * Class allowing to import image files with DCMTK
 * 
 */
public class ImageToDicomDcmtk extends FileToDicomDcmtk {

  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
  private final static String IMG2DCM_PROCESS = "img2dcm.exe";

  private static final ImageToDicomDcmtk INSTANCE = new ImageToDicomDcmtk();

  private ImageToDicomDcmtk() {
  }

  public static ImageToDicomDcmtk getInstance() {
    return INSTANCE;
  }

  @Override
  public File postProcessFile(File file) throws IOException, MetadataException {
    return rotateFile(file);
  }

  @Override
  public String getProccess() {
    return IMG2DCM_PROCESS;
  }

  @Override
  protected String getProcessArgs() {
    // Extra arguments appended to the img2dcm command line.
    return " -vlp ";
  }

  private static class ImageInformation {
    public final int orientation;
    public final int width;
    public final int height;

    public ImageInformation(int orientation, int width, int height) {
      this.orientation = orientation;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Read the image information from metadata
   * 
   * @param imageFile
   *          the input file
   * @return image informations (extracted from metadata), or null if no metadata is present
   */
  private static ImageInformation readImageInfo(File imageFile) {
    try {
      LOGGER.debug("Read metadata image");
      Metadata metadata = ImageMetadataReader.readMetadata(imageFile);
      Directory ifd0Directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
      // The JPEG directory is not null-checked; for a non-JPEG image the resulting
      // NullPointerException is not caught here and escapes to the caller.
      JpegDirectory jpegDirectory = metadata.getFirstDirectoryOfType(JpegDirectory.class);

      // EXIF orientation 1 means no transformation is needed.
      int orientation = 1; // normal orientation by default
      if (ifd0Directory != null && ifd0Directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
        orientation = ifd0Directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
      } else {
        LOGGER.warn("Could not get orientation for image {}.  Assuming a 'normal' orientation",
            imageFile.getAbsoluteFile());
      }
      int width = jpegDirectory.getImageWidth();
      int height = jpegDirectory.getImageHeight();
      return new ImageInformation(orientation, width, height);
    } catch (ImageProcessingException | IOException e) {
      LOGGER.warn("No metadata in jpeg file [{}]", imageFile);
    } catch (MetadataException | NoClassDefFoundError metadataException) {
      LOGGER.warn("Unable to read metadata in jpeg file [{}]", imageFile);
    }
    return null;
  }

  /**
   * Rotate image to correct orientation (i.e. so that this image "looks normal"). If image has no
   * proper metadata, file is left untouched. If image is already correctly oriented, the old file
   * is returned without modification.
   * 
   * @param inputFile
   *          the image file
   * @return the rotated temporary file, or the input file if no rotation was needed
   */
  private static File rotateFile(File inputFile) throws IOException, MetadataException {
    ImageInformation info = readImageInfo(inputFile);
    // if we have no meta image we just send the image as is
    if (info == null) {
      return inputFile;
    }

    // Orientation 1 skips decoding and re-encoding entirely and the original file is returned.
    if (info.orientation != 1) {
      BufferedImage image = ImageIO.read(inputFile);

      PlanarImage newImage;
      PlanarImage srcImage = PlanarImage.wrapRenderedImage(image);

      // EXIF orientation values
      switch (info.orientation) {
      case 1:
        newImage = srcImage; // Horizontal (normal)
        break;
      case 2:
        // mirror horizontal
        newImage = JAI.create("transpose", srcImage, TransposeDescriptor.FLIP_HORIZONTAL);
        break;
      case 3:
        // rotation 180
        newImage = JAI.create("transpose", srcImage, TransposeDescriptor.ROTATE_180);
        break;
      case 4:
        // flip vertical
        newImage = JAI.create("transpose", srcImage, TransposeDescriptor.FLIP_VERTICAL);
        break;
      case 6:
        // rotate 90 clockwise
        newImage = JAI.create("transpose", srcImage, TransposeDescriptor.ROTATE_90);
        break;
      case 8:
        // rotate 270
        newImage = JAI.create("transpose", srcImage, TransposeDescriptor.ROTATE_270);
        break;
      default:
        newImage = srcImage;
        LOGGER.warn("Invalid rotation tag {} in image {} ==> let's keep it like that",
            info.orientation, srcImage);
        break;
      }

      if (LOGGER.isDebugEnabled() && !newImage.equals(srcImage)) {
        LOGGER.debug("Image {} has been rotated", inputFile);
      }

      // The rotated copy is a temporary file removed at JVM exit; callers must not rely on it
      // after that.
      File outputFile = File
          .createTempFile(FilenameUtils.getBaseName(inputFile.getName()) + "-", ".tmp");
      outputFile.deleteOnExit();

      ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
      ImageWriteParam iwp = writer.getDefaultWriteParam();
      iwp.setCompressionMode(javax.imageio.ImageWriteParam.MODE_EXPLICIT);
      // Re-encoding is lossy; 0.94 trades some quality for size on every rotated image.
      iwp.setCompressionQuality(0.94f); // quality between 0 and 1 (highest).
      IIOImage outputImage = new IIOImage(newImage, null, null);
      FileImageOutputStream output = new FileImageOutputStream(outputFile);
      writer.setOutput(output);
      writer.write(null, outputImage, iwp);
      writer.dispose();
      // The stream is closed only on success; an exception during write leaves it open.
      output.close();
      return outputFile;
    }
    return inputFile;
  }
}
