/*
 * Turns JPEG image files, or a single MPEG movie, into DICOM content. Each path is wrapped in a
 * ColoredImageRoughInfo, and CreateADocument builds documents through the nested
 * DMDocumentCreator. Only the first element of the first document produced is used after that.
 * jpeg2dicom and mpeg2dicom pass that element and its slices to DicomStudySaver to write files,
 * while jpeg2DocMM copies header values from the first image into the study and returns the
 * document. The creator's static counter is shared by every conversion in the process, and each
 * public conversion method catches Throwable and returns null on failure.
 */
package telvetro.entity.tmaa.extension;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Descriptor;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.zip.CRC32;

import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.db.DocMM;
import lorratec.db.basicElHeader;
import lorratec.db.util_2;
import lorratec.dicom.PhotometricInterpretation;
import lorratec.entity.tmaa.DocumentIdMaker;
import lorratec.entity.tmas.RoughInfo;
import lorratec.entity.tmas.interfaces.CreatorManager;
import lorratec.entity.tmas.interfaces.DicomImageDocumentCreator;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.DicomStudySaver;
import lorratec.om.image.DisplayedImageParam;
import lorratec.om.image.ExportedFileInfo;
import lorratec.om.image.ReadDicomAndCompress;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.LorratecDBException;
import lorratec.worklist.WkObject;

import telvetro.entity.tmas.coloredImage.ColoredImageRoughInfo;
import telvetro.entity.tmas.coloredImage.CreateADocument;

/**
 * Utility class that transform a JPEG into a DicomStudy
 * 
 */
public final class ImageToDicom {

  private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  /**
   * Every entry point is static, so the class is never instantiated.
   */
  private ImageToDicom() {

  }

  /**
   * Convert an array of JPEG file into DICOM files
   * 
   * @param jpegFiles
   *          the JPEG file to be read.
   * @param baseDicomFile
   *          the destination base file.
   * @return the exported files, or null on failure.
   */
  public static List<ExportedFileInfo> jpeg2dicom(File[] jpegFiles, String baseDicomFile, WkObject wkObject) {
    // The array is copied into a list so that the list overload does all the work; a null array
    // throws a NullPointerException here, before that overload's catch can turn it into null.
    List<File> jpegFileList;
    jpegFileList = new ArrayList<File>();
    for (File jpegFile : jpegFiles) {
      jpegFileList.add(jpegFile);
    }
    return jpeg2dicom(jpegFileList, baseDicomFile, wkObject);

  }

  /**
   * Convert a list of JPEG file into DICOM files
   * 
   * @param jpegFiles
   *          the JPEG file to be read.
   * @param baseDicomFile
   *          the destination base file.
   * @return the exported files, or null on failure.
   */
  public static List<ExportedFileInfo> jpeg2dicom(List<File> jpegFiles, String baseDicomFile,
      WkObject wkObject) {
    try {
      // The flag is set on the caller's worklist object before any document is built, so the whole
      // conversion sees it; a null wkObject fails here, is caught, and the method returns null.
      wkObject.setOverwriteDicomValues(true);
      // analyze JPEG headers
      Vector<RoughInfo> inputFiles = new Vector<RoughInfo>();
      // This list runs parallel to jpegFiles and to the slices read later, so slice i uses the
      // orientation of file i.
      List<String> imageOrientations = new ArrayList<String>();
      for (File jpegFile : jpegFiles) {
        String orientation = "";
        // Throwable is caught per file, so one unreadable header costs only that file's
        // orientation and not the whole conversion.
        try {
          Metadata metadata = ImageMetadataReader.readMetadata(jpegFile);
          if (metadata != null) {
            ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (directory != null) {
              ExifIFD0Descriptor descriptor = new ExifIFD0Descriptor(directory);
              if (descriptor != null && descriptor.getOrientationDescription() != null) {
                orientation = descriptor.getOrientationDescription();
              }
            }
          }
        } catch (Throwable e) {
          LOGGER.error("ImagetoDicom.jpeg2dicom: impossible to extract EXIF data from file " + jpegFile);
        }
        // The add sits outside the try, so every file gets an entry (an empty string when EXIF
        // reading failed) and the positions stay aligned.
        imageOrientations.add(orientation);
        inputFiles.addElement(new ColoredImageRoughInfo(jpegFile.getAbsolutePath()));
      }
      // generate VirtualDicomStudy
      CreatorManager creator = new CreateADocument();
      Vector documents = creator.createDocuments(inputFiles, new DMDocumentCreator(), wkObject);
      // Only the first document is used; an empty result vector makes elementAt(0) throw, and the
      // method returns null.
      DocMM document = (DocMM) documents.elementAt(0);
      // altering demographic information
      document.updateDemographicsParams(wkObject);
      // analyze DicomStudy Header
      basicElHeader bel = document.getFirstElement();
      // Only a DicomOriginated element can be handed to the saver; any other element ends the
      // conversion with null before anything is written.
      if (bel == null || !(bel instanceof DicomOriginated)) {
        return null;
      }
      DicomOriginated ds = (DicomOriginated) bel;
      // retrieve the images
      Vector images = new Vector();
      // If the study has more slices than there were input files, imageOrientations.get(i) throws,
      // which is caught below and gives null.
      for (int i = 0; i < ds.getNbSlices(); i++) {
        DicomInstance di = (DicomInstance) ds.getData().get(i);
        if (di != null && di.getDicomHeader() != null) {
          wkObject.modifyDicomHeader(di.getDicomHeader(), false);
        }

        // startsWith means only the leading words of the library's orientation description must
        // match; an empty orientation string fails all three tests, so the slice is left as it is.
        if (imageOrientations.get(i).startsWith("Right side, top")) {
          // has to be rotated 90 deg anti-clockwise
          DisplayedImageParam dip = new DisplayedImageParam(((dicomImage) di).getSliceParam());
          dip.postProcess(dicomImage.PostProcessingType.ROTATE_90);
          ((dicomImage) di).getSliceParam().setManualPostProcessings(dip.getManualPostProcessings());
          LOGGER.info("ImageToDicom.jpeg2dicom: image [" + jpegFiles.get(i)
              + "] was rotated 90 deg anti-clockwise. Corrected.");
        } else if (imageOrientations.get(i).startsWith("Left side, bottom")) {
          // has to be rotated 90 deg clockwise
          DisplayedImageParam dip = new DisplayedImageParam(((dicomImage) di).getSliceParam());
          dip.postProcess(dicomImage.PostProcessingType.ROTATE_270);
          ((dicomImage) di).getSliceParam().setManualPostProcessings(dip.getManualPostProcessings());
          LOGGER.info("ImageToDicom.jpeg2dicom: image [" + jpegFiles.get(i)
              + "] was rotated 90 deg clockwise. Corrected.");
        } else if (imageOrientations.get(i).startsWith("Bottom, right side")) {
          // has to be rotated 180 deg
          DisplayedImageParam dip = new DisplayedImageParam(((dicomImage) di).getSliceParam());
          dip.postProcess(dicomImage.PostProcessingType.ROTATE_180);
          ((dicomImage) di).getSliceParam().setManualPostProcessings(dip.getManualPostProcessings());
          LOGGER.info("ImageToDicom.jpeg2dicom: image [" + jpegFiles.get(i)
              + "] was rotated 180 deg. Corrected.");
        }
        // Every slice is added in slice order, whether or not it was rotated.
        images.addElement(di);
      }
      
      // This list is handed to the saver and returned after save(), so its contents are whatever
      // the saver put into it.
      List<ExportedFileInfo> dicomFiles = new ArrayList<ExportedFileInfo>();
      DicomStudySaver saver = new DicomStudySaver(ds, images, new File(baseDicomFile), true,
          dicomFiles, null);
      saver.save();
      return dicomFiles;
    } catch (Throwable e) {
      // The failure is only printed to the error stream, and the caller gets null.
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Convert a list of JPEG file into a representation of DocMM
   * 
   * @param jpegFiles
   *          the JPEG file to be read.
   * @return the DocMM created, or null on failure.
   */
  public static DocMM jpeg2DocMM(List<File> jpegFiles, WkObject wkObject) {
    try {
      wkObject.setOverwriteDicomValues(true);
      // prepare the input files
      Vector<RoughInfo> inputFiles = new Vector<RoughInfo>();
      for (File jpegFile : jpegFiles) {
        inputFiles.addElement(new ColoredImageRoughInfo(jpegFile.getAbsolutePath()));
      }
      // generate VirtualDicomStudy
      CreatorManager creator = new CreateADocument();
      Vector<dm> documents = creator.createDocuments(inputFiles, new DMDocumentCreator(), wkObject);
      DocMM document = documents.elementAt(0);

      // altering demographic information
      document.updateDemographicsParams(wkObject);
      document.setObjectType(false);
      // analyze DicomStudy Header
      dicomStudy element = (dicomStudy) document.getFirstElement();
      // The original file count is the number of input JPEGs, not the number of slices in the
      // study.
      element.setOriginalNbFiles(jpegFiles.size());
      // Study-level values below are all copied from the first image's header alone.
      dicomHeader firstDH = element.getDicomImage(0).getDicomHeader();
      // copy values from the first image header
      element.setBitsStored(firstDH.getTLV(2621697).getShort()); // (0028,0101) Bits Stored
      element.setSeriesNumber(firstDH.getTLV(2097169).getShort()); // (0020,0011) Series Number
      element.setDicomSOPClassUID((String) firstDH.getTlvValue(524310)); // (0008,0016) SOP Class UID
      element.setManufacturerModelName((String) firstDH.getTlvValue(528528)); // (0008,1090)
      element.setPhotometricInterpretation(PhotometricInterpretation.fromString((String) firstDH
          .getTlvValue(2621444))); // (0028,0004) Photometric Interpretation
      // (0008,0023) Content Date and (0008,0033) Content Time
      element.setAcquisitionDate(util_2.getCalendarFromString(ReadDicomAndCompress.getDateTime(firstDH,
          524323, 524339), 0));
      // calculate Content CRC
      StringBuffer buffer = new StringBuffer();

      for (dicomImage image : element.getData()) {
        // (0008,0018) SOP Instance UID
        String iuid = (String) image.getDicomHeader().getTlvValue(524312);
        if (iuid != null) {
          buffer.append(iuid);
        }
      }
      CRC32 crc32 = new CRC32();
      crc32.update(buffer.toString().getBytes());
      element.setContentCRC(crc32.getValue());

      return document;
    } catch (Throwable e) {
      LOGGER.error("A problem occurs during the generation of the DocMM", e);
    }
    return null;
  }

  /**
   * Document creator used for the conversions
   */
  protected static class DMDocumentCreator implements DicomImageDocumentCreator {

    /**
     * The counter is shared by all DMDocumentCreator instances and starts at 0 when the class
     * loads; only non-backend ids consume it.
     */
    private static int importNumber = 0;

    public String getDocumentCreator() {
      return "TEST";
    }

    public dm createTheTMDocument() {
      dm ref = new dm();
      String docId;
      // A backend takes its id from DocumentIdMaker. Elsewhere the id is creator, timestamp and
      // counter joined by dots, with each space and colon in the timestamp turned into a dash (for
      // example "a b:c" becomes "a-b-c"). The first such id ends ".0" and the next ".1", so ids
      // built from the same timestamp still differ.
      if (thisLorratecApplication.isCurrentInstanceABackend()) {
        docId = DocumentIdMaker.createStandaloneDocumentId();
      } else {
        docId = getDocumentCreator() + "."
            + util_2.getStringFromCalendar(Calendar.getInstance(), 0).replace(' ', '-').replace(':', '-')
            + "." + (importNumber++);
      }
      ref.setId(docId);
      // If any setter throws, the failure is logged and null is returned instead of a partly
      // filled dm.
      try {
        ref.setDescription("Manually generated");
        ref.setCreator(getDocumentCreator());
        ref.setName("TMRHE created document ...");
        ref.setLastModifDate(Calendar.getInstance());
        return ref;
      } catch (Exception e) {
        ImageToDicom.LOGGER.error("DMDocumentCreator.createTheTMDocument : " + e.toString());
      }
      return null;
    }

    /**
     * The progress and refresh callbacks do nothing and no frame is supplied, so document creation
     * runs without any user interface.
     */
    @Override
    public void framePercentageChanged(int purcentage) {
    }

    @Override
    public Frame getFrame() {
      return null;
    }

    @Override
    public void refreshSlice(int slice) {
    }

    @Override
    public void slicePercentageChanged(int purcentage) {
    }

  }

  /**
   * A manual run: it initializes Correspondancies, printing any failure and going on, then
   * converts a fixed MPEG path with a null worklist, so mpeg2dicom skips the demographic update.
   */
  public static void main(String[] args) {
    try {
      Correspondancies.initialize(null, false);
    } catch (LorratecDBException e) {
      e.printStackTrace();
    }
    WkObject wko = new WkObject();
    wko.setPatientName("Test Patient");
    wko.setPatientId("1234");
    wko.setPatientBirthdate("1950-01-28");
    wko.setPatientSex("M");
    wko.setAccessionNumber("666666");
    wko.setStudyDateAndTime("2006-08-24");
    wko.setSeriesDescription("Test Series Description");
    wko.setDescription("Test Description");
    File[] jpegFiles = new File[] { new File("C:\\MyFiles\\Video\\photo1.jpg") };

    mpeg2dicom(new File("C:/MyFiles/Video/Video_001.mpg"), "C:\\MyFiles\\Video\\etiam", null);
  }

  /**
   * Convert a MPEG file to a DICOM Movie
   * 
   * @param mpegFile
   *          the MPEG file to be read.
   * @param baseDicomFile
   *          the destination base file.
   * @return the destination File
   */
  public static File mpeg2dicom(File mpegFile, String baseDicomFile, WkObject wkObject) {
    try {
      Vector inputFiles = new Vector();
      // The movie is the only input, so the study built from it holds that one file.
      inputFiles.addElement(new ColoredImageRoughInfo(mpegFile.getAbsolutePath()));
      // generate VirtualDicomStudy
      CreatorManager creator = new CreateADocument();
      Vector documents = creator.createDocuments(inputFiles, new DMDocumentCreator(), wkObject);
      DocMM document = (DocMM) documents.elementAt(0);
      // altering demographic information
      if (wkObject != null) {
          document.updateDemographicsParams(wkObject);
      }

      // analyze DicomStudy Header
      basicElHeader bel = document.getFirstElement();
      if (bel == null || !(bel instanceof DicomOriginated)) {
        return null;
      }
      DicomOriginated ds = (DicomOriginated) bel;
      // retrieve the images
      Vector images = new Vector();
      // All slices are copied in order with no orientation handling, unlike the JPEG path.
      for (int i = 0; i < ds.getNbSlices(); i++) {
        DicomInstance di = (DicomInstance) ds.getData().get(i);
        images.addElement(di);
      }
      Vector dicomFiles = new Vector();
      DicomStudySaver saver = new DicomStudySaver(ds, images, new File(baseDicomFile), true,
          dicomFiles, null);
      saver.save();
      // Only the first written path is returned; if the saver wrote nothing, get(0) throws and the
      // method returns null.
      return new File((String) saver.getWrittenFilePaths().get(0));
    } catch (Throwable e) {
      LOGGER.error("A problem occurs during the generation of the Dicom files", e);
      return null;
    }
  }

}
