/*
 * Groups every file listed in a descriptor into one BundleStudy, after moving the first movie file
 * to the front so the bundle is built from it. It then hands the bundle to the study handler and
 * marks every file, and the descriptor itself, as processed.
 */
package telvetro.entity.tmaa.extension;

import java.io.File;

import lorratec.entity.tmaa.AcquisitionDirectoryReader;
import lorratec.om.BundleStudy;

import telvetro.entity.tmaa.extension.descriptor.DescriptorInfo;

public class TMAADicomMpegXmlExtension extends TMAANonDicomXmlExtension {

  /**
   * Default constructor.
   */
  public TMAADicomMpegXmlExtension() {
  }

  @Override
  protected void processBundles(DescriptorInfo descriptor, File descriptorFile,
      AcquisitionDirectoryReader.IMedicalStudyHandler studyHandler, AcquisitionDirectoryReader readerToNotify,
      boolean deleteDescriptorFile) {
    BundleStudy bundle = null;
    // move the first movie file to the head of the list
    if (descriptor.getFiles().size() > 1) {
      for (int i = 1; i < descriptor.getFiles().size(); i++) {
        String fileName = descriptor.getFiles().get(i).getPath();
        // Trailing ".err" suffixes are stripped only for the extension test, so "x.mp4.err.err"
        // counts as a movie; the test is case-sensitive, so ".MP4" does not.
        while (fileName.endsWith(".err")) {
          fileName = fileName.substring(0, fileName.length() - 4);
        }
        if (fileName.endsWith(".mp4") || fileName.endsWith(".mpg") || fileName.endsWith(".avi")) {
          File temp = descriptor.getFiles().get(0);
          descriptor.getFiles().set(0, descriptor.getFiles().get(i));
          descriptor.getFiles().set(i, temp);
          break;
        }
      }
    }
    for (int i = 0; i < descriptor.getFiles().size(); i++) {
      if (bundle == null) {
        bundle = new BundleStudy(descriptor.getFiles().get(i));
      } else {
        bundle.associateFile(descriptor.getFiles().get(i));
      }
    }

    // An empty file list leaves bundle null, and this call then throws a NullPointerException.
    bundle.addOtherAssociatedFile(descriptor.getDescriptorFile());

    fillBundle(bundle, descriptor.getWkObject());
    studyHandler.handleStudy(bundle);

    // Files are marked only after handleStudy returns, each one pointing at the same bundle.
    for (int i = 0; i < descriptor.getFiles().size(); i++) {
      readerToNotify.markAsProcessed(descriptor.getFiles().get(i), bundle);
    }

    // mark the descriptor file as processed
    readerToNotify.markAsProcessed(descriptorFile, bundle);
  }

}
