/*
 * Exports a list of documents as DICOM files into a target directory, creating the directory if
 * needed. Each problem is recorded as text in an error list that callers read through isInError
 * and getErrors. Documents are grouped by study identifier, and a document that is not local or
 * cached is downloaded first. Each DICOM-originated element is decompressed through a
 * DicomExportDecompressionListener and, when that listener asks for it, saved as one multiframe
 * file; each bundle element is converted from PDF to DICOM and copied into the directory. One
 * audit export event is sent per study, and the optional ProgressModel's cancel flag aborts the
 * export.
 */
package lorratec.entity.tmr.commands;

import com.lorratec.audit.AuditException;
import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.MediaTypeEnum;
import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.DocMM;
import lorratec.db.ElBundle;
import lorratec.db.ElMM;
import lorratec.db.basicElHeader;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.DicomExportDecompressionListener;
import lorratec.generic.IDecompressionListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSessionManager;
import lorratec.om.MailboxDisplayer;
import lorratec.om.dm;
import lorratec.om.image.DecompressionControlable;
import lorratec.om.image.DicomInstantiationException;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.DicomStudySaver;
import lorratec.om.image.dicomStudy;
import lorratec.util.Controlable;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.LorratecDialog;
import lorratec.util.triple;
import lorratec.worklist.WkObject;

import telvetro.entity.tmaa.extension.PdfToDicomDcmtk;

/**
 * Command to export document in DICOM.
 *
 */
public class ExportInDicomCommand extends DMManagerCommand {
  private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

  private final List<DocMM> documents;

  private final String directoryName;

  private final MailboxDisplayer md;

  private final ProgressModel progressModel;

  private final WkObject wko;

  /**
   * Filled during performCommand and not cleared by it, so running the same command twice keeps
   * the earlier errors.
   */
  private List<String> errors = new ArrayList<>();

  /**
   * New ExportInDicomCommand
   *
   * @param documents List of documents
   * @param directoryName Target directory
   * @param md Mailbox displayer
   * @param progressModel Progress monitor
   */
  public ExportInDicomCommand(
      final List<DocMM> documents,
      final String directoryName,
      final MailboxDisplayer md,
      final ProgressModel progressModel) {

    // Delegates with a null worklist object.
    this(documents, directoryName, md, progressModel, null);
  }

  /**
   * New ExportInDicomCommand
   *
   * @param documents List of documents
   * @param directoryName Target directory
   * @param md Mailbox displayer
   * @param progressModel Progress monitor
   * @param wko Worklist object unspecified for video PDF.
   */
  public ExportInDicomCommand(
      final List<DocMM> documents,
      final String directoryName,
      final MailboxDisplayer md,
      final ProgressModel progressModel,
      WkObject wko) {

    this.documents = documents;

    this.directoryName = directoryName;

    this.md = md;

    this.progressModel = progressModel;

    // performCommand tolerates a null progress model by checking it before each use.
    setCancelMonitor(progressModel);

    this.wko = wko;
  }

  /** {@inheritDoc} */
  @Override
  public void performCommand(final DMManager dmManager) {
    String path = directoryName;

    // A null list or a null directory ends the command with an error entry and no exception; only
    // the directory case shows a dialog.
    if (documents == null) {
      errors.add("Document to retrieve is NULL");
      return;
    }

    if (path == null) {
      LorratecDialog.dialog(
          Language.translate("Error"),
          Language.translate("Impossible to export the document(s)")
              + "\n"
              + Language.translate("No correct directory is specified"),
          Language.translate("OK"),
          null,
          thisLorratecApplication.getReferenceFrame(),
          LorratecDialog.ICON_ERROR);
      errors.add("Target directory is null");
      return;
    }

    // The trimmed-off separator does not matter later, because this path is also passed as the
    // parent of each output File below.
    path = path + File.separator;

    File pathDirectory = new File(path);

    // mkdirs also creates missing parent directories; its result only matters when the directory
    // does not exist yet.
    if (!pathDirectory.exists() && !pathDirectory.mkdirs()) {
      LOGGER.error("DMManager.exportInDICOM: impossible to create [" + path + "]");
      LorratecDialog.dialog(
          Language.translate("Error"),
          Language.translate("Impossible to export the document(s)")
              + "\n"
              + Language.translate("Directory impossible to create"),
          Language.translate("OK"),
          null,
          thisLorratecApplication.getReferenceFrame(),
          LorratecDialog.ICON_ERROR);
      errors.add("Target directory doesn't exist and impossible to create");
      return;
    }

    try {
      if (progressModel != null) {
        progressModel.setMessage(Language.translate("Exporting documents in DICOM") + " ...");
        progressModel.setMinimum(0);
        // Each document owns 200 units of the range. After a document is done, the value is
        // 200*(i+1), and the midpoint i*200+100 is the start given to both the download and the
        // decompression listener. With 3 documents the maximum is 600, and the second document (i
        // = 1) moves from 300 to 400.
        progressModel.setMaximum(documents.size() * 200);
      }

      // groupingBy keeps each study's documents in list order, but the study keys come out in map
      // order, so studies may be exported in a different order than given.
      Map<ElMM.StudyIdentifier, List<DocMM>> docMMByStudyIdentifier = documents.stream()
              .collect(Collectors.groupingBy(DocMM::getUniqueStudyIdentifier));
      // Counts documents across all studies, so the i + 1 / size messages and the progress slices
      // continue from one group to the next.
      int i = 0;
      for (ElMM.StudyIdentifier studyIdentifier : docMMByStudyIdentifier.keySet()) {
        for (DocMM document : docMMByStudyIdentifier.get(studyIdentifier)) {
          if (progressModel != null) {
            progressModel.setMessage(
                Language.translate("Exporting documents in DICOM")
                    + ": "
                    + (i + 1)
                    + " / "
                    + documents.size());

            if (progressModel.isCanceled()) {
              // Thrown out of both loops to the handler at the end, which records the abort; the
              // audit for the current study is then not sent.
              throw new Controlable.ControlerAbortException();
            }
          }

          dm doc = new dm(document);

          boolean docIsLocalOrCache = doc.isLocalOrCache();

          // Without a DMManager nothing is downloaded, and only the content already local or
          // cached is exported.
          if (!docIsLocalOrCache && dmManager != null) {
            // Download only for DICOM export
            if (progressModel != null) {
              progressModel.setMessage(
                      Language.translate("Exporting documents in DICOM")
                              + ": "
                              + (i + 1)
                              + " / "
                              + documents.size()
                              + " ("
                              + Language.translate("Downloading elements")
                              + ")");
            }

            int min = i * 200 + 100;
            // min is this document's midpoint, for example 300 for i = 1.
            dmManager.downloadOnly(doc, this.md, new triple<>(min, 100, true));
          }

          if (progressModel != null) {
            progressModel.setValue(i * 200 + 100);
          }

          // Elements that are neither DICOM-originated nor bundles are skipped.
          for (basicElHeader bel : doc.getElementsVector()) {
            if (bel instanceof DicomOriginated) {
              DicomOriginated ds = (DicomOriginated) bel;

              if (progressModel != null) {
                progressModel.setMessage(
                    Language.translate("Exporting documents in DICOM")
                        + ": "
                        + (i + 1)
                        + " / "
                        + documents.size()
                        + " ("
                        + Language.translate("Decompressing images")
                        + ")");

                if (progressModel.isCanceled()) {
                  throw new Controlable.ControlerAbortException();
                }
              }

              // stepByStep is forced to no while an element is decompressed and restored in the
              // finally block. This happens only when a DMManager is present, and the restore only
              // when the old value was not null.
              String step = null;

              if (dmManager != null) {
                step = thisLorratecApplication.getProperties("stepByStep");
                thisLorratecApplication.setProperty("stepByStep", "no");
              }

              try {
                // The listener is given a file in the target directory named after the element id,
                // and the document midpoint as its progress start.
                DecompressionControlable control =
                    new DecompressionControlable(
                        new DicomExportDecompressionListener(
                            ds,
                            new File(path, ds.getElMM().getId()),
                            wko,
                            progressModel,
                            i * 200 + 100));

                IDecompressionListener listener = control.getListener();

                // Decompression runs under the control above; afterwards the listener is asked
                // whether the element must also be saved as a multiframe file.
                ds.getCompressor().instantiate(control, true);

                if (progressModel != null) {
                  progressModel.setMessage(
                      Language.translate("Exporting documents in DICOM")
                          + ": "
                          + (i + 1)
                          + " / "
                          + documents.size()
                          + " ("
                          + Language.translate("Export slices")
                          + ")");

                  if (progressModel.isCanceled()) {
                    throw new Controlable.ControlerAbortException();
                  }
                }

                // The multiframe save writes to the same file name the listener was given, under
                // the target directory.
                if (((DicomExportDecompressionListener) listener).mustBeMultiframe()) {
                  new DicomStudySaver(
                      ds, ds.getData(), new File(path, ds.getElMM().getId()), true, null, null)
                      .save();
                }
              } catch (DicomInstantiationException e) {
                LOGGER.error("Error while instantiating", e);
                errors.add("Error during DICOM export: " + e);
              } catch (Exception t) {
                LOGGER.error("ExportInDICOM", t);
                errors.add("Error during DICOM export: " + t);
              } finally {
                if (dmManager != null && step != null) {
                  thisLorratecApplication.setProperty("stepByStep", step);
                }
              }

              // clearInstantiateVersion is called only for elements downloaded for this export;
              // local or cached ones are left as they are.
              if (ds instanceof dicomStudy && !docIsLocalOrCache) {
                ((dicomStudy) ds).clearInstantiateVersion(false);
              }
            } else if (bel instanceof ElBundle) {
              ElBundle bundle = (ElBundle) bel;
              File pdfFile = bundle.extractsContent();
              WkObject wkObject = WkObject.createWkObjectFromBasicElHeader(bundle);
              // With no current user, the login is an empty string rather than null.
              String login =
                  thisLorratecApplication.getCurrentUserInstance() == null
                      ? ""
                      : thisLorratecApplication.getCurrentUserInstance().getLogin();
              // The PDF extracted from the bundle is converted using the bundle's original file
              // name and a worklist object built from the bundle, not the wko field.
              List<File> dicomFiles =
                  PdfToDicomDcmtk.getInstance()
                      .file2dicom(
                          Collections.singletonList(pdfFile),
                          bundle.getOriginalFileName(),
                          wkObject,
                          login);
              for (File dicomFile : dicomFiles) {
                try {
                  // DCMTK already generate the DICOM name
                  FileUtils.copyFileToDirectory(dicomFile, pathDirectory);
                  // The generated file is deleted only after a successful copy; a failed copy
                  // leaves it in place and records an error.
                  FileUtils.deleteQuietly(dicomFile);
                } catch (IOException e) {
                  LOGGER.error(
                      "Unable to copy or delete the generated dicom pdf file in " + pathDirectory,
                      e);
                  errors.add("Unable to copy or delete the generated dicom pdf file");
                }
              }
              // The extracted PDF is removed after the copy loop, even when some copies failed.
              FileUtils.deleteQuietly(pdfFile);
            }
          }

          if (progressModel != null) {
            // Marks this document complete, for example 400 for i = 1.
            progressModel.setValue(200 * (i + 1));
          }

          i++;
        }
        // Audit export event
        try {
          // The audit is built from the first document of the study and then gets one series entry
          // per document. Any failure here is only logged; it neither stops the export nor adds to
          // errors.
          ElMM elmm = (ElMM) docMMByStudyIdentifier.get(studyIdentifier).get(0).getFirstElement();
          AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateExportBuilder(
                  ClientSessionManager.getCurrentSession(), elmm, directoryName, MediaTypeEnum.DCM_URI)
                  .withAuditorEventType(AuditorEventType.AUDIT_EXPORT);
          docMMByStudyIdentifier.get(studyIdentifier).forEach(element -> {
            try {
              // A failure to add one series is logged, and the remaining series are still added.
              auditorBuilder.withSerieInstance(StringUtils.trim(((ElMM) element.getFirstElement()).getSeriesInstanceUID()), element.getId());
            } catch (AuditException e1) {
              LOGGER.error("Impossible to construct the audit element", e1);
            }
          });
          Auditor.audit(auditorBuilder);
        } catch (Exception e) {
          LOGGER.error("Impossible to construct the audit element", e);
        }
      }


      // This message is set even when per-element errors were recorded; isInError tells the two
      // cases apart.
      if (progressModel != null) {
        progressModel.setMessage(Language.translate("Document(s) images correctly exported"));
      }
    } catch (Controlable.ControlerAbortException e) {
      LOGGER.error(e.getMessage(), e);
      errors.add("Decompression aborted");

      if (progressModel != null) {
        progressModel.setMessage(Language.translate("Operation aborted"));
      }
    } finally {
      if (progressModel != null) {
        // Runs for every way out of the try. The early returns above happen before the try and do
        // not stop the model.
        progressModel.stop();
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public String toString() {
    return "DMManagerCommand:ExportInDicom";
  }

  public boolean isInError() {
    // True once any step has recorded an error, including the early returns for null input.
    return !errors.isEmpty();
  }

  public List<String> getErrors() {
    // Returns the field's own list, so later runs of performCommand add to what callers hold.
    return errors;
  }
}
