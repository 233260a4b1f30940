/*
 * Builds the patient tree by walking a folder for candidate files, parsing each valid DICOM file
 * into patient, study, series and image nodes, and then merging in the tree of every DICOMDIR met
 * during the walk. A ProgressMonitor with a range of 300 is split into a 100-unit search phase and
 * a 200-unit parse phase, and a cancel from the monitor ends the load with InterruptedException. A
 * shared map from keys to created nodes lets single files and DICOMDIR contents reuse the same
 * patient and study nodes. An empty result either throws or becomes an InvalidDicomDirContents
 * root, depending on failOnError.
 */
package telvetro.entity.tmr;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BoundedRangeModel;
import javax.swing.ProgressMonitor;

import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.BoundedRangeModelComposition;
import lorratec.util.BoundedRangeModelUpdater;
import lorratec.util.FileUtilities;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.ProgressMonitorCancelAdapter;
import lorratec.util.ProgressMonitorProgressModelAdaptor;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;

public class DicomDirFilesStructure extends DicomDirStructure {

  public DicomDirFilesStructure(String path, Frame owner, boolean failOnError) throws DicomDirFileNotFound, DicomDirLoadingException, InterruptedException {
    super(path, owner, failOnError);
  }

  @Override
  protected void load(String path, Frame owner, boolean failOnError) throws DicomDirFileNotFound, DicomDirLoadingException, InterruptedException {
    File parent = new File(path);
    boolean isThereInvalidContent = false;

    // The range of 300 matches the two sub-models below (100 + 200). The popup appears only if
    // work is still running after the configured delays.
    ProgressMonitor progress = new ProgressMonitor(owner, Language.translate("Search DICOM files"), Language.translate("Building file list"), 0, 300);
    progress.setMillisToPopup(200);
    progress.setMillisToDecideToPopup(10);
    try {
      BoundedRangeModelComposition modelComposition = new BoundedRangeModelComposition(new ProgressMonitorProgressModelAdaptor(progress));

      BoundedRangeModel findFilesProgressModel = modelComposition.getNewSubprogressModel(100);
      BoundedRangeModel parseFilesProgressModel = modelComposition.getNewSubprogressModel(200);
      // Both updaters are built on cancel adapters over the same monitor. Each reports isTimeout
      // after its phase, and a timeout is turned into DicomDirFileNotFound.
      BoundedRangeModelUpdater updater = new BoundedRangeModelUpdater(findFilesProgressModel, new ProgressMonitorCancelAdapter(progress), 3600);
      BoundedRangeModelUpdater parserUpdater = new BoundedRangeModelUpdater(parseFilesProgressModel, new ProgressMonitorCancelAdapter(progress), 3600);

      // The walk runs to completion before any cancel is checked.
      Map<String, List<Path>> filesAndDicomDir = findFilesAndDicomDir(parent.getAbsolutePath(), updater.getCancelMonitor());

      findFilesProgressModel.setValue(100);
      if (updater.isTimeout()) {
        throw new telvetro.entity.tmr.DicomDirBrowserStructure.DicomDirFileNotFound(parent);
      }
      updater.stop();

      if (progress.isCanceled()) {
        throw new InterruptedException();
      }
      // Maps keys built from a level tag plus identifying values to the node made for them. Files
      // whose keys are equal share one node.
      Hashtable<Object, DicomDirObject> createdObjects = new Hashtable<>();
      myPatients = new DicomDirContents();
      final List<Path> dicomFiles = filesAndDicomDir.get("DICOM");

      progress.setNote(Language.translate("Analysing files"));
      // The loop also stops without error when the parser updater's cancel monitor reports a
      // cancel, and the nodes built so far are kept.
      for (int i = 0; i < dicomFiles.size() && !parserUpdater.getCancelMonitor().isCanceled(); i++) {
        File file = dicomFiles.get(i).toFile();

        // Scales the index into the 200-unit parse range: file 50 of 200 sets 50 * 200 / 200 = 50.
        // The loop body runs only when the size is above zero, so the division is safe.
        parseFilesProgressModel.setValue(i * parseFilesProgressModel.getMaximum() / dicomFiles.size());
        if (progress.isCanceled()) {
          throw new InterruptedException();
        }
        dicomFileManager manager = new dicomFileManager(file.getAbsolutePath());

        // Files the manager rejects are skipped without setting isThereInvalidContent.
        if (manager.isValid()) {
          dicomHeader header = manager.getDicomHeader();
          List<dicomTLV> tlvs = header.getTlvs();
          // In GP mode, files without the expected Lorratec private tag value are skipped
          if (tmr.isTmrGP()) {
            // A file counts only when that private tag holds 42; skipped files are remembered so
            // the empty-result message can say no valid Lorratec file was found.
            dicomTLV tlv = header.getLorratecPrivateTLV(2686980);
            if (tlv == null || tlv.getInt() != 42) {
              isThereInvalidContent = true;
              continue;
            }
          }
          // A patient is identified by name and id together, so the same name with two ids gives
          // two patients.
          String patientName = (String) dicomHeader.getTlvValue(1048592, (Vector) tlvs);
          String patientId = (String) dicomHeader.getTlvValue(1048608, (Vector) tlvs);
          Object patientKey = VectorUtilities.toVector(new String[]{"PAT", patientName, patientId});
          // Lookup-or-create: a node is made and linked to its parent only the first time its key
          // appears, and later files with the same key add to that node.
          DicomDirPatient patient = (DicomDirPatient) createdObjects.get(patientKey);
          if (patient == null) {
            patient = createPatientFromRecord(tlvs);
            patient.parent = myPatients;
            myPatients.addChild(patient);
            createdObjects.put(patientKey, patient);
          }
          // Studies are keyed by study instance UID alone, so a repeated UID stays under whichever
          // patient created it first, even when a later file names another patient.
          String studyInstanceUid = (String) dicomHeader.getTlvValue(2097165, (Vector) tlvs);
          Object studyKey = VectorUtilities.toVector(new String[]{"STU", studyInstanceUid});
          DicomDirStudy study = (DicomDirStudy) createdObjects.get(studyKey);
          if (study == null) {
            study = createStudyFromRecord(tlvs);
            study.parent = patient;
            patient.addChild(study);
            createdObjects.put(studyKey, study);
          }
          String seriesInstanceUid = (String) dicomHeader.getTlvValue(2097166, (Vector) tlvs);
          Object seriesKey = VectorUtilities.toVector(new String[]{"SER", seriesInstanceUid});
          DicomDirSeries series = (DicomDirSeries) createdObjects.get(seriesKey);
          if (series == null) {
            series = createSeriesFromRecord(tlvs);
            series.parent = study;
            study.addChild(series);
            createdObjects.put(seriesKey, series);
          }
          // Every valid file gets its own image node, with no key check, so repeated instance UIDs
          // produce separate images.
          DicomDirImage image = createImageFromRecord(tlvs, file, "IMAGE");
          image.parent = series;
          series.addChild(image);
        }
      }
      // Merge the contents of every DICOMDIR found into the tree built from the single files
      List<Path> dicomDirs = filesAndDicomDir.get("DICOMDIR");
      // Runs after all single files are parsed. Each DICOMDIR is loaded as its own
      // DicomDirStructure, and its root is merged in through the same createdObjects map.
      for (Path dicomDir : dicomDirs) {
        DicomDirStructure dicomDirStructure = new DicomDirStructure(dicomDir.toFile().getAbsolutePath(), owner, failOnError);
        populateMyPatientsFromDicomDirObject(myPatients, dicomDirStructure.myPatients, createdObjects);
      }

      if (parserUpdater.isTimeout()) {
        throw new telvetro.entity.tmr.DicomDirBrowserStructure.DicomDirFileNotFound(parent);
      }
      parserUpdater.stop();
    } catch (IOException e) {
      throw new telvetro.entity.tmr.DicomDirBrowserStructure.DicomDirFileNotFound(parent);
    } finally {
      // Runs on every exit path, so the popup is closed even when loading throws.
      progress.close();
    }
    // Checked after the monitor closes, so a parse cut short by a cancel that still produced nodes
    // counts as a result.
    if (myPatients.getChildCount() == 0) {
      String msg;
      if (isThereInvalidContent && tmr.isTmrGP()) {
        msg = StringUtilities.formatMessage(Language.translate("There is no valid Lorratec DICOM file in {0}"), new String[]{parent.getAbsolutePath()});
      } else {
        msg = StringUtilities.formatMessage(Language.translate("There is no DICOM file in {0}"), new String[]{parent.getAbsolutePath()});
      }
      if (failOnError) {
        throw new telvetro.entity.tmr.DicomDirBrowserStructure.DicomDirFileNotFound(msg);
      }
      myPatients = new InvalidDicomDirContents(msg);
    }
  }

  /**
   * Merges currentObject's children into parent, one level per recursion. Patients and studies
   * already in createdObjects take in the new children, while series are always added. An
   * InvalidDicomDirContents root contributes nothing.
   */
  private void populateMyPatientsFromDicomDirObject(DicomDirObject parent, DicomDirObject currentObject, Map<Object, DicomDirObject> createdObjects) {
    if (currentObject instanceof InvalidDicomDirContents) {
      return;
    }
    final int childCount = currentObject.getChildCount();
    for (int i = 0; i < childCount; i++) {
      Object child = currentObject.getChild(i);
      if (child instanceof DicomDirPatient) {
        handlePatient(parent, currentObject, (DicomDirPatient) child, createdObjects);
      } else if (child instanceof DicomDirStudy) {
        handleStudy(parent, currentObject, (DicomDirStudy) child, createdObjects);
      } else if (child instanceof DicomDirSeries) {
        handleSeries(parent, currentObject, (DicomDirSeries) child, createdObjects);
      }
    }
  }

  /**
   * A new patient is linked under parent and then walked with itself as both target and source.
   * Its studies are therefore only registered, because they are already its children, while a
   * known patient takes in this patient's children instead.
   */
  private void handlePatient(DicomDirObject parent, DicomDirObject currentObject, DicomDirPatient patient, Map<Object, DicomDirObject> createdObjects) {
    DicomDirPatient existingPatient = (DicomDirPatient) createdObjects.get(patient.getPatientKey());
    if (existingPatient == null) {
      linkAndAddToParent(parent, currentObject, patient);
      createdObjects.put(patient.getPatientKey(), patient);
      populateMyPatientsFromDicomDirObject(patient, patient, createdObjects);
    } else {
      populateMyPatientsFromDicomDirObject(existingPatient, patient, createdObjects);
    }
  }

  /**
   * Applies the same rule one level down, keyed by getStudyKey. A study already known from the
   * single files takes in the DICOMDIR study's series.
   */
  private void handleStudy(DicomDirObject parent, DicomDirObject currentObject, DicomDirStudy study, Map<Object, DicomDirObject> createdObjects) {
    DicomDirStudy existingStudy = (DicomDirStudy) createdObjects.get(study.getStudyKey());
    if (existingStudy == null) {
      linkAndAddToParent(parent, currentObject, study);
      createdObjects.put(study.getStudyKey(), study);
      populateMyPatientsFromDicomDirObject(study, study, createdObjects);
    } else {
      populateMyPatientsFromDicomDirObject(existingStudy, study, createdObjects);
    }
  }

  /**
   * Series have no existence check. Each one is linked unless it already belongs to parent, and
   * its key then points at this node, replacing any earlier entry.
   */
  private void handleSeries(DicomDirObject parent, DicomDirObject currentObject, DicomDirSeries series, Map<Object, DicomDirObject> createdObjects) {
    linkAndAddToParent(parent, currentObject, series);
    createdObjects.put(series.getSeriesKey(), series);
  }

  /**
   * When currentObject equals parent, the child is already in parent's list, so it is left where
   * it is rather than added twice.
   */
  private void linkAndAddToParent(DicomDirObject parent, DicomDirObject currentObject, DicomDirObject child) {
    if (!currentObject.equals(parent)) {
      child.parent = parent;
      parent.addChild(child);
    }
  }

  /**
   * Walks every file under rootPath. Files named DICOMDIR in any case go to one list and other
   * files go to the other, after skipping the extensions listed in dicomDirIgnoredFiles (default
   * exe,jpg,dll,htm,html,gif), compared in lower case. A cancel is checked only after the walk and
   * then yields an empty map.
   */
  public static Map<String, List<Path>> findFilesAndDicomDir(String rootPath, ICancelMonitor cancelMonitor) throws IOException {
    final List<Path> dicomdirFiles = new ArrayList<>();
    final List<Path> dicomFiles = new ArrayList<>();

    String ignoredProperty = thisLorratecApplication.getProperties("dicomDirIgnoredFiles", "exe,jpg,dll,htm,html,gif").toLowerCase();
    final List<String> ignoredExtensions = List.of(StringUtilities.getTokens(ignoredProperty, ",", false));

    Files.walkFileTree(Paths.get(rootPath), new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        if (!ignoredExtensions.contains(FileUtilities.getExtension(file.toFile()).toLowerCase())) {
          if (file.getFileName().toString().equalsIgnoreCase("DICOMDIR")) {
            dicomdirFiles.add(file);
          } else {
            // A plain substring test on the absolute path using a backslash, so a file such as
            // C:\cd\DICOM\IMG\I1 is not added as a single file.
            if (!file.toFile().getAbsolutePath().contains("DICOM\\IMG")) {
              dicomFiles.add(file);
            }
          }
        }
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
        // A failure to read the root itself aborts the walk with its IOException, while failures
        // on anything below the root are skipped.
        if (file.equals(Paths.get(rootPath))) {
          throw exc;
        }
        return FileVisitResult.CONTINUE;
      }

    });
    if (cancelMonitor != null && cancelMonitor.isCanceled()) {
      return Collections.emptyMap();
    }

    // Callers read the lists under the keys DICOM and DICOMDIR, and both keys are present whenever
    // the walk was not cancelled.
    Map<String, List<Path>> files = new ConcurrentHashMap<>();
    files.put("DICOM", dicomFiles);
    files.put("DICOMDIR", dicomdirFiles);
    return files;
  }
}
