package lorratec.entity.tmaa;

import java.net.SocketTimeoutException;
import java.util.Calendar;

import lorratec.db.Correspondancies;
import lorratec.db.DocMMHelper;
import lorratec.db.util_2;
import lorratec.em.image.CompressionDefinition;
import lorratec.entity.tmr.DMManager;
import lorratec.entity.tmr.tmr;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.PresentationDocumentCtx;
import lorratec.om.image.dicomFile;
import lorratec.util.System_Out_Display;

/**
 * Obtains a document id, generated locally in standalone mode and otherwise from the server
 * through the momo. The id is null when every attempt fails without a timeout.
 */
public class DocumentIdMaker {
    /*
     * sets the value of Id field
     */
    public DocumentIdMaker(FilterInstance filterInstance, DMManager dMManager, long documentCRC, PresentationDocumentCtx presentationDocumentCtx, String unifiedSeriesIUID, CompressionDefinition compression, int numberOfImages)
            throws SocketTimeoutException
    {
        if (filterInstance == null)
            throw new IllegalArgumentException("FilterInstance cannot be null");
        if (dMManager == null)
            throw new IllegalArgumentException("DMManager cannot be null");
        if (presentationDocumentCtx == null)
            throw new IllegalArgumentException("PresentationDocumentCtx cannot be null");
        if (compression == null)
            throw new IllegalArgumentException("CompressionDefinition cannot be null");

        String tempId = null;

        //in standalone mode, the Id is generated locally
        if (tmr.isStandAlone()) {
            tempId = createStandaloneDocumentId();

            //else if studies are associated to the document and all of them are DICOM
        } else if ((filterInstance.getNumberOfAssociatedStudies() != 0) && (filterInstance.areAllAssociatedExamFilesDicom())) {
            // Only the first sorted exam file's validity is checked; if it is invalid, no id is
            // requested and the id stays null.
            if (((dicomFile)filterInstance.getSortedExamFiles(presentationDocumentCtx)[0]).isValid()) {
                int compressionType = compression.getCompressionType();
                int compressionVersion = compression.getCompressionVersion();

                try {
                    //get it from DBServer
                    boolean forceNewDocId = filterInstance.getFilter().isForceNewDocId();
                    tempId = dMManager.getMomo().getNewDocId(unifiedSeriesIUID, numberOfImages, documentCRC, forceNewDocId, compressionType, compressionVersion);

                } catch (Exception exception) {
                    System_Out_Display.addSaveError(exception);
                    try {
                        System_Out_Display.addSaveError("DocumentIdMaker: error in getNewDocId: restarting momo");
                        // A single retry after restarting the momo, since the old connection may
                        // have been closed by a timeout.
                        dMManager.restartMomo();
                        //retry
                        boolean forceNewDocId = filterInstance.getFilter().isForceNewDocId();
                        tempId = dMManager.getMomo().getNewDocId(unifiedSeriesIUID, numberOfImages, documentCRC, forceNewDocId, compressionType, compressionVersion);

                    } catch (SocketTimeoutException ste) {
                        throw ste;
                    } catch (Exception exception2) {
                        System_Out_Display.addSaveError(exception2, "Impossible to compute the Id");
                        // A socket timeout, whether thrown directly or wrapped as a cause, reaches
                        // the caller. Any other failure leaves the id null.
                        if ((exception2.getCause() != null) && (exception2.getCause() instanceof SocketTimeoutException)) {
                            SocketTimeoutException ste = (SocketTimeoutException) exception2.getCause();
                            throw ste;
                        }
                    }
                }
            }

            //else if at least one study is associated to the document and some are DICOM
        } else if (filterInstance.getNumberOfAssociatedStudies() != 0) {
            // Mixed DICOM and non-DICOM studies never force a new id.
            try {
                //get it from DBServer
                tempId = dMManager.getMomo().getNewDocId(unifiedSeriesIUID, numberOfImages, documentCRC, false, compression.getCompressionType(), compression.getCompressionVersion());
            } catch (Exception exception1) {
                try {
                    //if a problem occured previously, (for example if the connection open by momo was closed by a timeout during the last generation,
                    //it can be a problem coming from a SocketTimeout exception for example) do a "restartConnection", and then retry
                    System_Out_Display.addSaveError("DocumentIdMaker: error in getNewDocId: restarting momo");
                    dMManager.restartMomo();
                    //reretry with new connection
                    tempId = dMManager.getMomo().getNewDocId(unifiedSeriesIUID, numberOfImages, documentCRC, false, compression.getCompressionType(), compression.getCompressionVersion());
                } catch (SocketTimeoutException ste) {
                    throw ste;
                } catch (Exception exception2) {
                    if ((exception2.getCause() != null) && (exception2.getCause() instanceof SocketTimeoutException)) {
                        SocketTimeoutException ste = (SocketTimeoutException) exception2.getCause();
                        throw ste;
                    }
                    System_Out_Display.addSaveError(exception2, "Impossible to compute the CRC");
                }
            }

            //if both cases of static archiving are false, save a standalone IOD
        } else {
            try {
                // With no associated studies, a new id is always forced for a single-image
                // document with no series, using Lossless / Zip 6.0 compression.
                tempId = dMManager.getMomo().getNewDocId(null, 1, documentCRC, true, Correspondancies.getIFromCompressionType("Lossless"), Correspondancies.getIFromCompressionVersion("Zip 6.0"));
            } catch (IllegalArgumentException noSuchCompressionException) {
                System_Out_Display.addSaveError(noSuchCompressionException);
            } catch (SocketTimeoutException noLicenseException) {
                System_Out_Display.addSaveError(noLicenseException);
                throw noLicenseException;
            } catch (Exception exception) {
                System_Out_Display.addSaveError(exception);
            }
        }

        id = tempId;
    } //DocumentIdMaker()

    /*
     * returns the Id field
     */
    public String getDocumentId() {
        return id;
    }

    /**
     * Creates an id especially for standalone documents. It may differ from the default id created by the DBServer.
     *
     * @return The id of the document, or null if (an error occurred or) the application profile hasn't been loaded correctly.
     * The return value should be tested for null
     */
    public static String createStandaloneDocumentId() {
        if (thisLorratecApplication.getApplicationProfile() == null) {
            System_Out_Display.addSaveError("DocumentIdMaker.createStandaloneDocumentId: missing application profile.");
            return null;
        }
        // Format is login.[uniqueName.]timestamp.random.counter, with spaces and colons in the
        // timestamp replaced by '-'.
        String docId = thisLorratecApplication.getApplicationProfile().getLogin() + ".";
        String mcPacsUniqueID = thisLorratecApplication.getProperties("mcPacsUniqueNameIdentifier");
        if (mcPacsUniqueID != null && !mcPacsUniqueID.isEmpty()) {
            docId += mcPacsUniqueID + ".";
        }

        docId += util_2.getStringFromCalendar(Calendar.getInstance(), 0).replace(' ', '-').replace(':', '-')
                + "." + DocMMHelper.createRandomForDocumentId() + "." + importNumber;
        // The counter is incremented without synchronization, so concurrent calls may reuse a
        // value; it restarts at 0 on every launch.
        importNumber++;
        return docId;
    }

//////// PRIVATE ATTRIBUTES ////////

    // our id as calculated
    private final String id;

    /**
     * a unique integer for each new save of file (for this entity). It is used to differenciate each dicom save
     * done by TMAA when Id is created standalone mode. Attention : this value always starts at 0 at each entity startup.
     */
    private static int importNumber = 0;
}
