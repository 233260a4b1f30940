/*
 * Exports a list of documents in their native format into one destination directory, driving the
 * supplied ProgressModel once per document. A document is first downloaded through the DMManager,
 * with the export target set to the destination, when it is not local or cached or its first
 * element has a video photometric interpretation. A first element that is a bundle is then
 * uncompressed into the directory under its original file name, and given a unique name on
 * conflict. Renames are collected and shown in one warning dialog at the end. The progress model
 * is stopped however the loop ends.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.slf4j.Logger;

import lorratec.db.DocMM;
import lorratec.db.ElBundle;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MailboxDisplayer;
import lorratec.om.dm;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressModel;

public class ExportBundleCommand extends DMManagerCommand {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  private final List<DocMM> documents;
  private final File destination;

  private final ProgressModel progressModel;
  private final MailboxDisplayer md;

  /**
   * Create command to export dm
   *
   * @param documents documents to export
   * @param parent parentTopLevel of dialog of progression
   */
  public ExportBundleCommand(
      final List<DocMM> documents,
      JFrame parent,
      File destination,
      ProgressModel progressModel,
      MailboxDisplayer md) {
    this.documents = documents;
    this.destination = destination;
    this.progressModel = progressModel;
    this.md = md;

    // Marks the command cancelable; performCommand checks isCanceled alongside the progress
    // model's own cancel flag.
    setCancelable(true);
  }

  @Override
  public void performCommand(DMManager dmManager) {
    int count;
    ProgressModel controlerProgressModel = progressModel;

    controlerProgressModel.setRangeProperties(0, 1, 0, documents.size(), false);
    controlerProgressModel.setCancelable(true);
    // Pairs of original and new file name, gathered for the final warning.
    List<String[]> renamedFiles = new ArrayList<>();
    try {
      dm newDoc;

      count = 0;
      for (DocMM document : documents) {
        newDoc = new dm(document);

        // count is post-incremented, so below this line it is the 1-based position used in the
        // messages. For example, the first of three documents sets value 0 and shows 1 / 3.
        controlerProgressModel.setValue(count++);

        // Checked both before and after the download, so a cancel during a long download stops
        // before the bundle is unpacked. Returning still runs the finally block.
        if (controlerProgressModel.isCanceled() || isCanceled()) {
          return;
        }

        // Video content is downloaded even when the document is local or cached.
        if (!newDoc.isLocalOrCache()
            || DicomUtilities.isVideoPhotometricInterpretation(newDoc.getFirstElement())) {
          progressModel.setMessage(
              Language.translate("Download documents for exportation in native format")
                  + ": "
                  + count
                  + " / "
                  + documents.size()
                  + " ("
                  + Language.translate("Downloading elements")
                  + ")");

          dmManager.setExportTarget(destination);
          dmManager.downloadOnly(newDoc, md, null);
        }

        if (controlerProgressModel.isCanceled() || isCanceled()) {
          return;
        }

        progressModel.setMessage(
            Language.translate("Exporting documents in native format")
                + ": "
                + count
                + " / "
                + documents.size());
        if (newDoc.getFirstElement() instanceof ElBundle) {
          ElBundle bundleElt = (ElBundle) newDoc.getFirstElement();
          File destinationFile = new File(destination, bundleElt.getOriginalFileName());
          // On a name clash, FileUtilities builds a unique name from the base name and the
          // extension. The original and new names are recorded as a pair for the warning.
          if (destinationFile.exists()) {
            String orig = destinationFile.getName();
            destinationFile =
                FileUtilities.getUniqueFileName(
                    destination,
                    FileUtilities.getBaseFileName(destinationFile),
                    "." + FileUtilities.getExtension(destinationFile));
            renamedFiles.add(new String[] {orig, destinationFile.getName()});
          }

          // A null result is only logged at info level and the loop continues. Per the message,
          // this is expected for content that is not a zipped bundle, such as video.
          if (bundleElt.getCompressor().generateTempUncompressedFile(destination,
                  destinationFile.getName(), null) == null) {
            LOGGER.info(
                "Could not unzip bundle for export. Probably not a zipped bundle. "
                    + "If content was not a video, check for error !");
          }
        }
      }
      // The warning is shown only when the loop ran to its end; a cancel or an exception skips it.
      if (!renamedFiles.isEmpty()) {
        StringBuilder sb = new StringBuilder();
        sb.append(Language.translate("The following file(s) have been renamed due to conflicts"));
        sb.append(" :");
        for (String[] fname : renamedFiles) {
          sb.append("\n - ");
          sb.append(fname[0]);
          sb.append(" => ");
          sb.append(fname[1]);
        }
        JOptionPane.showMessageDialog(
            thisLorratecApplication.getReferenceFrame(),
            sb.toString(),
            Language.translate("Warning"),
            JOptionPane.WARNING_MESSAGE);
      }
    } catch (Exception e) {
      // Any failure is logged and rethrown unchecked; the finally block still stops the progress
      // model.
      LOGGER.error(e.getMessage(), e);
      throw new RuntimeException(e.getMessage(), e);
    } finally {
      controlerProgressModel.stop();
    }
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return "DMManagerCommand:ForwardDocumentsCommand";
  }
}
