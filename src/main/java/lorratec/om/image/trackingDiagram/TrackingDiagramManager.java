/*
 * Creates tracking-diagram documents from template image files, then decides whether to send or
 * delete each one when the viewer showing it closes. A lazily built singleton reads the template
 * folder once. createDiagram builds a worklist object from the source study, imports the template
 * as a colored image document, stamps its dates and recipients, saves it to disk and queues it
 * against its first viewer. recordToSendPotentiallyLater, onWindowFinish and
 * flushDiagramForExpedition share the viewer-keyed queue: an entry is added on queuing and removed
 * after the user's save or discard choice.
 */
package lorratec.om.image.trackingDiagram;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.TrackingDiagramCreator;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.DocMMHelper;
import lorratec.db.ElMM;
import lorratec.db.util_2;
import lorratec.entity.tma.FilesImport;
import lorratec.entity.tmr.BorneGUI;
import lorratec.generic.thisLorratecApplication;
import lorratec.measure.tmr.MeasureManager;
import lorratec.momo.momo;
import lorratec.om.Viewer;
import lorratec.om.dm;
import lorratec.om.image.DicomStudyViewer;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.trackingDiagram.ui.component.TrackingDiagramConfirmSaveDialog;
import lorratec.util.Language;
import lorratec.util.VectorUtilities;
import lorratec.worklist.WkObject;

import telvetro.entity.tmas.coloredImage.ColoredImageRoughInfo;

public class TrackingDiagramManager implements TrackingDiagramCreator.TrackingDiagramWindowFinishListener {

    /**
     * Name of the application property that holds the folder whose files are offered as templates.
     */
    public static final String PROPERTY_NAME = "localTrackingDiagramsPath";

    private static TrackingDiagramManager instance = null;
    private static final Logger MEASURE_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

    private List<File> diagrams = null;
    /**
     * Documents waiting for the user's save decision, keyed by the viewer that displays them. A
     * viewer maps to at most one document, so queuing the same viewer again replaces the earlier
     * entry.
     */
    private Map<DicomStudyViewer, dm> trackingDiagramDocumentsQueue = null;

    private TrackingDiagramManager() {
        // Runs only from getInstance's first call, so the template folder is read once per
        // process.
        loadAvailableDiagrams();

        trackingDiagramDocumentsQueue = new HashMap<>();
    }

    public static TrackingDiagramManager getInstance() {
        // The first call reads the template folder; every later call returns the same instance
        // with the same file list.
        if (instance == null) {
            instance = new TrackingDiagramManager();
        }

        return instance;
    }

    private void loadAvailableDiagrams() {
        // A fresh empty list is set before the folder check, so getAvailableDiagrams returns an
        // empty list rather than null when the folder is missing.
        diagrams = new ArrayList<>();
        String folderPath = thisLorratecApplication.getProperties(PROPERTY_NAME);
        File folder = new File(folderPath);

        if (folder.exists() && folder.isDirectory()) {

            // This local array shadows the field, which is why the loop adds to this.diagrams.
            File[] diagrams = folder.listFiles();

            if (diagrams != null && diagrams.length > 0) {
                for (File diagram : diagrams) {
                    // Only regular, non-hidden files are kept, with no filtering by extension;
                    // subfolders are skipped and files keep the order listFiles returns.
                    if (isValidDiagramFile(diagram)) {
                        this.diagrams.add(diagram);
                    }
                }
            }
        } else {
            MEASURE_LOGGER.warn("The property " + PROPERTY_NAME + " with the value [" + folderPath +
                    "] doesn't represent a valid folder");
        }
    }

    private static boolean isValidDiagramFile(File diagramFile) {
        return diagramFile.isFile() && !diagramFile.isHidden();
    }

    /**
     * Returns the manager's own list, so a change made by one caller is seen by every later
     * caller.
     */
    public List<File> getAvailableDiagrams() {
        return diagrams;
    }

    public void createDiagram(File diagram, dicomStudy ds) {
        // Called outside the try block, so a null study throws IllegalArgumentException to the
        // caller instead of being logged.
        WkObject wko = createWkoFromOriginalSeries(ds, getTrackingDiagramName(diagram));

        // Create a document from the colored image
        try {
            FilesImport fImport = new FilesImport();
            fImport.setWorklist(wko);

            // A null document ends the method quietly: nothing is saved, queued or shown.
            dm document = fImport.openColoredImage(new ColoredImageRoughInfo(diagram.getAbsolutePath()), ds.getPatient(), wko);

            if (document != null) {
                // Recipients come from the source study's document reference, and the list still
                // to deliver starts as all of them.
                document.getFirstElement().setRecipients(DocMMHelper.getFullRecipientsList(VectorUtilities.newVector(ds.getDmRef())));
                document.recipientsStillToDeliver = document.getAllRecipients();

                if (document.getFirstElement() instanceof ElMM) {
                    // One Calendar value is reused, so the creation date, the acquisition date and
                    // the three header dates all carry the same instant.
                    Calendar now = Calendar.getInstance();
                    ((ElMM) document.getFirstElement()).setCreationDate(now);
                    ((ElMM) document.getFirstElement()).setAcquisitionDate(now);

                    // Header edits apply only to the first image, and only when the document's
                    // first element is a study.
                    if (document.getFirstElement() instanceof dicomStudy) {
                        dicomImage trackingDiagram = ((dicomStudy) document.getFirstElement()).getDicomImage(0);
                        // study date (0008,0020) copied from the original study; series, acquisition and content dates set to now
                        trackingDiagram.getDicomHeader().modifyTLV(524320, ds.getDicomImage(0).getDicomHeader()
                                .getTLV(524320).getValueAsString());
                        trackingDiagram.getDicomHeader().modifyTLV(524321, util_2.getDicomStringFromDateCalendar(now, 0));
                        trackingDiagram.getDicomHeader().modifyTLV(524322, util_2.getDicomStringFromDateCalendar(now, 0));
                        trackingDiagram.getDicomHeader().modifyTLV(524323, util_2.getDicomStringFromDateCalendar(now, 0));
                    }
                }

                // The document is written under the localHeaderPath folder before it is queued, so
                // it exists on disk even if the user later discards it; discarding then deletes
                // it.
                document.saveToDisk(thisLorratecApplication.getProperties("localHeaderPath"), true, false);
                // Queued against the first viewer already open for this document id; if none is
                // found, the error is only logged and this manager never prompts for this
                // document.
                recordToSendPotentiallyLater(document);

                // The reference frame receives a DocMM copy, not the dm itself.
                DocMM copy = new DocMM(document);
                ((BorneGUI) thisLorratecApplication.getReferenceFrame()).setNewHeaders(VectorUtilities.newVector(copy), false, null);

            }
        } catch (Exception e) {
            // Any failure between the import and the header update is logged and swallowed; a
            // document saved before the failure stays on disk.
            MEASURE_LOGGER.error("Error during the creation of the template", e);
        }
    }

    @Override
    public boolean onWindowFinish(Viewer viewer) {
        // Viewers that were never queued, or were already flushed, reach the else branch and
        // return false.
        dm document = trackingDiagramDocumentsQueue.get(viewer);
        if (document != null) {
            ((DicomStudyViewer) viewer).removeTrackingDiagramWindowFinishListener();
            return flushDiagramForExpedition(viewer, document);
        } else {
            if (MEASURE_LOGGER.isErrorEnabled()) {
                MEASURE_LOGGER.error(
                        "Error during the recovery of the document for recording of the Tracking Diagram template");
            }

            return false;
        }
    }

    private void recordToSendPotentiallyLater(dm document) {

        if (MEASURE_LOGGER.isInfoEnabled()) {
            MEASURE_LOGGER.info("New Tracking Diagram: Queuing document [" + document.getId() + " for closing save user's decision");
        }

        List<Viewer> viewers = ViewerManager.getViewerListForDoc(document.getId());

        // With no viewer there is neither a key to queue under nor a close event to wait for.
        if (viewers.isEmpty()) {
            if (MEASURE_LOGGER.isErrorEnabled()) {
                MEASURE_LOGGER.error("New Tracking Diagram: Error in queuing document [" + document.getId() + "], could not retrieve viewer for document ["
                        + document.getId() + "]");
            }
            return;
        }

        // get the first viewer for this document
        DicomStudyViewer viewer = (DicomStudyViewer) viewers.get(0);
        // Only the first viewer gets the listener; closing another viewer of the same document
        // does not trigger the decision.
        viewer.setTrackingDiagramWindowFinishListener(this);

        trackingDiagramDocumentsQueue.put(viewer, document);
    }

    /**
     * Flush one document depending on the user save choice in the frame
     * 
     * @param viewer frame in which document was created and displayed drawing elements
     * @param document the document which is closing (is not null !)
     * @return true if the document was saved
     */
    private boolean flushDiagramForExpedition(Frame viewer, dm document) {

        boolean saved = false;
        String flushingTypeMsg = "";
        // The result code is read right after setVisible returns. OK sends the document, Cancel
        // deletes it, and any other code is logged as an interaction error.
        TrackingDiagramConfirmSaveDialog dlg = new TrackingDiagramConfirmSaveDialog(viewer);
        dlg.setVisible(true);

        if (dlg.getResultCode() == AbstractOkCancelDialog.RESULT_OK) {
            // save
            try {
                // The boolean returned by send decides the outcome; only the non-retryable
                // exception is caught below, and any other exception passes up out of this method.
                saved = ((BorneGUI) thisLorratecApplication.getReferenceFrame()).getDMManager().send(document);

                if (saved) {
                    flushingTypeMsg = "User validated & saved";
                } else {
                    flushingTypeMsg = "User validated but could not be saved";
                }

            } catch (momo.momoNonRetryableException e) {
                saved = false;
                flushingTypeMsg = "User validated but could not be saved";
                if (MEASURE_LOGGER.isErrorEnabled()) {
                    MEASURE_LOGGER.error("New Tracking Diagram Queue: Error while saving the new document [" + document.getId() + "] ", e);
                }
            }
        } else if (dlg.getResultCode() == AbstractOkCancelDialog.RESULT_CANCEL) {
            // discard
            boolean deleted = document.deleteDocument();
            if (deleted) {
                flushingTypeMsg = "User discarded";
            } else {
                flushingTypeMsg = "User discarded but document can't be deleted";
                if (MEASURE_LOGGER.isErrorEnabled()) {
                    MEASURE_LOGGER.error("New Tracking Diagram Queue: Error while discarding the new document [" + document.getId() + "]");
                }
            }
            saved = false;
        } else {
            // interaction problem
            if (MEASURE_LOGGER.isErrorEnabled()) {
                MEASURE_LOGGER
                        .error("New Tracking Diagram Queue: Error with the user dialog interaction in closing the document [" + document.getId() + "]");
            }
            saved = false;
            flushingTypeMsg = "Undefined";
        }

        // remove this viewer/document, task achieved
        trackingDiagramDocumentsQueue.remove(viewer);

        MEASURE_LOGGER.info("New Tracking Diagram Queue: Document [" + document.getId() + "] flushed (" + flushingTypeMsg + ")");

        // When nothing was saved, pending measurement changes in the viewer are cancelled and the
        // browser headers are refreshed.
        if (!saved && MeasureManager.getInstance().checkModifications((ImageSliceViewer) viewer)) {
            MeasureManager.getInstance().cancel((ImageSliceViewer) viewer);
        }

        BorneGUI borneGUI = (BorneGUI) ViewerManager.getReferenceBrowser();
        if (!saved && borneGUI != null) {
            borneGUI.refreshHeaders(true);
        }

        return saved;
    }

    /**
     * Builds the worklist object that FilesImport uses to label the imported document. Patient and
     * exam fields come from the source study. Modality, station and descriptions are fixed, and
     * the diagram name is appended to the description.
     */
    private WkObject createWkoFromOriginalSeries(dicomStudy ds, String diagramName) {
        if (ds != null) {
            WkObject wko = new WkObject();

            wko.setAccessionNumber(ds.getExamIndex());
            wko.setDescription(Language.translate("Tracking diagram") + " " + diagramName);
            wko.setExamOrientation(ds.getExamOrientation());
            wko.setExamStationAET("TMRHE");
            wko.setExamType(ds.getExamType());
            wko.setModality("OT");
            wko.setOverwriteDicomValues(true);
            wko.setPatientBirthdate(ds.getPatient().getBirthDate());
            wko.setPatientSex(ds.getPatient().getSex());
            wko.setVipStatus(ds.getPatient().getVipStatus());
            wko.setPersonIdentifiers(ds.getPatient().getPersonIdentifiers());
            wko.setPatientName(ds.getPatient().getName());
            wko.setPatientBirthPlace(ds.getPatient().getBirthPlace());
            wko.setSeriesDescription(Language.translate("Tracking diagram"));
            wko.setStudyUID(ds.getStudyInstanceUID());
            wko.setStudyDateAndTime(ds.getAcquisitionDate());

            return wko;
        } else {
            throw new IllegalArgumentException("The provided original dicom study cannot be null.");
        }

    }

    /**
     * Retrieves the tracking diagram name, based on the file name without the path and the extension
     * 
     * @return the diagram name, or null if no file is given
     */
    public static String getTrackingDiagramName(File diagramFile) {
        if (diagramFile != null) {
            // The name ends at the first dot, not the last: "left.knee.png" gives "left", a name
            // without a dot is returned whole, and ".png" gives an empty string.
            int extensionIndex = diagramFile.getName().indexOf(".");
            if (extensionIndex < 0) {
                return diagramFile.getName();
            }
            String diagramNameWithoutExtension = diagramFile.getName().substring(0, extensionIndex);

            return diagramNameWithoutExtension;
        } else {
            return null;
        }
    }
}
