/*
 * Creates dm documents and fills them with one element built from image files. A document gets its
 * ID either from the server through the DMManager's momo or from a locally generated standalone
 * ID. It also gets a creator, a date and a default name. Element creation wraps each file as a
 * dicomFile, keeps only the valid ones, and passes them with default presentation contexts and
 * lossless compression to ReadDicomAndCompress. The optional progress model is forwarded to that
 * reader. Whenever a step fails, the partly built object is finished and null is returned.
 */
package lorratec.util;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.watchdog.client.WatchdogManager;
import com.lorratec.watchdog.client.WatchdogManagerHelper;

import java.io.File;
import java.nio.channels.FileLockInterruptionException;
import java.util.Calendar;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.ElMM;
import lorratec.db.util_2;
import lorratec.em.image.CompressionDefinition;
import lorratec.entity.tma.FilesImport;
import lorratec.entity.tma.ImportRough;
import lorratec.entity.tmaa.DocumentIdMaker;
import lorratec.entity.tmaa.Filter;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.momo;
import lorratec.om.dm;
import lorratec.om.image.ImageNotSuitableForCompressionException;
import lorratec.om.image.PresentationDocumentCtx;
import lorratec.om.image.PresentationSliceCtx;
import lorratec.om.image.ReadDicomAndCompress;
import lorratec.om.image.dicomFile;

/**
 * Permets de cr√©er des dm et de les tout remplir.
 */
public class DocumentCreator {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    /**
     * May be null; it is passed to ReadDicomAndCompress unchanged.
     */
    private ProgressModel progressModel = null;

    /**
     * Creates a dm and fill it with vector of files. Return null if creation failed.
     * @param files the vector of files to put in the document
     * @return the dm of null
     */
    public dm createDocumentFromFiles(Vector<? extends File> files) {
        dm ref = null;
        // A null or empty vector returns null without creating a document.
        if (files == null || files.isEmpty()) {
            return ref;
        }
        ref = createANewDocument();
        // If no element can be built, the new document is finished and null is returned, so
        // callers never get an empty document.
        if (ref != null && createElementFromFiles(ref, files) == null) {
            ref.finish();
            ref = null;
        }
        return ref;
    }

    /**
     * Creates a new dm with the proposed name and creator
     * @return the dm
     */
    public dm createANewDocument() {
        return createANewDocument(null);
    }

    public dm createANewDocument(String newDocId) {
        dm ref = new dm();
        final DMManager dmm = FilesImport.getDmm();

        // The server is asked only outside standalone mode and only when no ID was supplied; a
        // supplied ID is used as it is.
        if (!tmr.isStandAlone() && (newDocId == null)) {
            try {
                momo m = null;
                if (dmm != null) {
                    // getMomo is used when a connection was already refused or is currently open;
                    // otherwise getOpenMomo is used.
                    if (ImportRough.alreadyRefusedConnection || dmm.isCurrentlyConnected()) {
                        m = dmm.getMomo();
                    } else {
                        m = dmm.getOpenMomo();
                    }
                    if (m != null) {
                        // m is only tested for null here; the ID itself is requested through
                        // getOpenMomo.
                        newDocId = dmm.getOpenMomo().getNewDocId(null, -1, -1L, true, 0, 0);
                        // This static flag is shared across calls. It is cleared on success and
                        // set on a null momo or a failure, which changes the momo choice on the
                        // next call.
                        ImportRough.alreadyRefusedConnection = false;
                    } else {
                        ImportRough.alreadyRefusedConnection = true;
                    }
                }
            } catch (Throwable t) {
                // Any failure is logged and reported to the watchdog when it is enabled, and
                // otherwise shown as an emergency. The ID then falls back to a standalone one.
                String error = "Impossible to create the documentId via the TMS: impossible to connect to server (or connection manually cancelled)";
                if(WatchdogManager.getInstance().isEnabled()){
                    LOGGER.error(error, t);
                    WatchdogManagerHelper.notifyTaskFailed(WatchdogManager.getInstance(), "document_creation", newDocId, error, t);
                }else{
                    System_Out_Display.addEmergency(t, error);
                }
                ImportRough.alreadyRefusedConnection = true;
            }
        }

        // Covers standalone mode, a missing DMManager, a refused or failed connection, and a null
        // ID from the server.
        if (newDocId == null) {
            newDocId = DocumentIdMaker.createStandaloneDocumentId();
        }
        ref.setId(newDocId);

        try {
            // The creator is the current application profile's login. If it cannot be read, the
            // document is finished and null is returned.
            ref.setCreator(thisLorratecApplication.getApplicationProfile().getLogin());
        } catch (Exception e) {
            LOGGER.error("DocumentCreator.createANewDocument: " + e.getMessage(), e);
            ref.finish();
            ref = null;
            return ref;
        }
        ref.setLastModifDate(Calendar.getInstance());
        ref.setName(thisLorratecApplication.getName() + " created document ...");

        return ref;
    }

    /**
     * Creates an element with default values from File files.. Returns null if creation failed.
     * @param ref the dm to be completed
     * @param files the File you want to include in the dm
     * @return the ElMM created using files
     */
    public ElMM createElementFromFiles(dm ref, Vector<? extends File> files) {
        PresentationDocumentCtx pdc = createDefaultPDC();
        PresentationSliceCtx psc = createDefaultPSC();

        // A raw Vector is used because entries are checked at runtime: String entries are treated
        // as paths, and all others are cast to File.
        Vector dicomFiles = new Vector();
        for (int i = 0; i < files.size(); i++) {
            Object file = files.elementAt(i);
            dicomFile df = null;
            if(file instanceof String)
                {
                df = new dicomFile((String)file);
                }
            else
                {
                df = new dicomFile((File)file);
                }
            // Files without a file manager or failing validation are dropped without notice.
            if ((df.getDicomFileManager() != null) && df.isValid()) {
                dicomFiles.addElement(df);
            }
        }
        ReadDicomAndCompress readDicomAndCompress = new ReadDicomAndCompress();
        readDicomAndCompress.setProgressModel(progressModel);
        ElMM elem = null;
        try {
            // The element ID is the document ID plus ".1"; for example, document ABC gets element
            // ABC.1.
            elem = readDicomAndCompress.readDicomAndCompress(ref, dicomFiles, ref.getId() + ".1", CompressionDefinition.createCompressionDefinitionLossless(), psc, pdc, null,
                    false, null, -1, -1, null);
        } catch (DiskFullException | FileLockInterruptionException | ImageNotSuitableForCompressionException e) {
            LOGGER.error("Impossible to set creator: " + e.getMessage(), e);
            if (elem != null) {
                elem.finish();
            }
            return null;
        }

        // The element is kept only if it exists and its compression succeeded; otherwise null is
        // returned and the document is left unchanged.
        if (elem != null && elem.isCompressionOk()) {
            elem.setName(ref.getName());

            try {
                // The creator and creator signature come from the document; a failure here
                // finishes the element.
                elem.setCreator(ref.getCreator());
                elem.setCreatorSignature(util_2.cloneByteArray(ref.getCreatorSignature()));
            } catch (Exception e) {
                LOGGER.error("Impossible to set creator: " + e.getMessage(), e);
                elem.finish();
                return null;
            }

            // The element is attached, and the document takes the element's description, only
            // after the creator was set.
            ref.addElement(elem);
            ref.setDescription(elem.getDescription());
            elem.setInstantiated(true);
        } else {
            return null;
        }
        return elem;
    }

    /**
     * Default document presentation: empty DICOM filter vectors, no sorting, a MIDDLE preview of
     * at most 128 at quality 45, and auto-contrast turned off when tmr.isTmrGP() is true.
     */
    protected PresentationDocumentCtx createDefaultPDC() {
        PresentationDocumentCtx pdc = new PresentationDocumentCtx();
        pdc.setExamIndexDicom(new Vector());
        pdc.setModalityDicom(new Vector());
        pdc.setPatientId(new Vector());
        pdc.setPerformingPhysicianDicom(new Vector());
        pdc.setOrderingPhysicianDicom(new Vector());
        pdc.setDescriptionDicom(new Vector(), null);
        pdc.setPreviewAutoContrast(!tmr.isTmrGP());
        pdc.setArchivableObject(null);
        pdc.setDateGroup(8);
        pdc.setDateSGroup(32);
        pdc.setHourGroup(8);
        pdc.setHourSGroup(48);
        pdc.setSortByLocation(Filter.SortByLocation.DO_NOT_SORT);
        pdc.setPresentationThumbCtx(null);
        pdc.setPreviewSelection("MIDDLE");
        pdc.setPreviewMaxSize(128);
        pdc.setPreviewQuality(45);
        return pdc;
    }

    /**
     * Default slice presentation: downsample 1, slope 1 and shift 0, no windowing, no 8-bit
     * conversion, no contrast optimisation, and private tags kept.
     */
    protected PresentationSliceCtx createDefaultPSC() {
        PresentationSliceCtx psc = new PresentationSliceCtx();
        psc.setDownsample(1);
        psc.setCenterAndWidth(false);
        psc.setCenterWindow(-1);
        psc.setWidthWindow(-1);
        psc.setSlopeAndShift(false);
        psc.setSlope(1.0F);
        psc.setShift(0);
        psc.setConvertTo8Bits(false);
        psc.setOptimizeContrast(false);
        psc.setAutoContrastDown(-1);
        psc.setAutoContrastUp(-1);
        psc.setUnifySlopeValue(false);
        psc.setSupressPrivateTags(false);
        return psc;
    }

    public ProgressModel getProgressModel() {
        return progressModel;
    }

    public void setProgressModel(ProgressModel progressModel) {
        this.progressModel = progressModel;
    }

}
