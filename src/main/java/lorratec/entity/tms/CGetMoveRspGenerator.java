/*
 * Answers a retrieve request stored in requestFile. The request header is read, the matching
 * database elements are collected, and each element is downloaded with a DecompressionListener
 * attached. As slices finish decompressing, the listener writes each selected single-frame
 * instance to its own numbered result file. Multi-frame series are written after the download, as
 * one file, by writeResult(ds). Both writers share the inherited currentResult counter, which
 * names each file requestFile.N and grows by one per file written. After the loop, the file count
 * and the error flags decide between a final "end" result and a ServiceClassRspException.
 */
package lorratec.entity.tms;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.generic.IDecompressionListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.AbstractDecompressionListener;
import lorratec.om.image.DecompressionControlable;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.DicomStudySaver;
import lorratec.om.image.ExportedFileInfo;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomStudySpy;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.StringUtilities;
import lorratec.util.VectorUtilities;

public class CGetMoveRspGenerator extends QueryRetrieveRspGenerator {
    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DICOM_QR);

    /**
     * Appended to the file name while a result is being saved and converted. The file takes its
     * final requestFile.N name only after both steps are done.
     */
    private static final String TEMP_FILE_SUFFIX = "-TMP";

    public CGetMoveRspGenerator(String requestFile) {
        super(requestFile);
    }

    /**
     * Reads the request keys from requestFile, loads every matching database element into a Vector
     * and hands them to writeDBMatchingStudies. Returns true whenever that call does not throw,
     * even when nothing matched.
     */
    public boolean generateResponse() throws ServiceClassRspGenerator.ServiceClassRspException {
        LOGGER.info("start FIND HEADERS");
        // get and prepare matching keys
        dicomFileManager dfm = new dicomFileManager(requestFile);
        dicomHeader requestKeys = dfm.getDicomHeader();

        // Get matching headers
        Enumeration levelElem = getDBMatchingElems(requestKeys, false);
        Vector elems = VectorUtilities.toVector(levelElem); // All matching image headers
        LOGGER.info("done FIND HEADERS");

        writeDBMatchingStudies(elems, requestKeys);

        return true;
    }

    /**
     * Handles the elements one at a time in list order and checks for an abort before each one.
     * Across the loop it tracks whether any listener selected an instance, whether any element
     * ended in an error state, and how many files were written. That file count is then compared
     * with nbCompositeObjects.
     */
    private boolean writeDBMatchingStudies(Vector levelElem, dicomHeader requestKeys) throws ServiceClassRspGenerator.ServiceClassRspException {
        // The expected count is passed to writeResult with "start" before any file is written.
        int nbCompositeObjects=countCompositeObjectsForLevel(levelElem,requestKeys);
        LOGGER.warn("Retrieve will send "+nbCompositeObjects+" files.");
        writeResult(requestFile, "start", nbCompositeObjects + "");
        boolean found = false;
        boolean errors = false;
        boolean isThereMultiframe=false;
        int filesWrittenCount=0;

        // Running pixel total (slices × width × height) of the 2D elements seen since the last
        // forced collection; other element types add nothing.
        int imageSize = 0;

        for (int i = 0; i < levelElem.size(); i++) {

            checkAborted();

            // Now we can write Dicom objects
            DicomOriginated ds = (DicomOriginated) levelElem.elementAt(i);
            ElMM elem = (ElMM) ds;

            if (elem instanceof El2D) {
                El2D elem2D = (El2D) elem;
                imageSize += elem2D.getNbSlices() * elem2D.getXSize() * elem2D.getYSize();
            }

            try {
                // Get connected QR Level for restriction on slices to send on QR QL3
                int qrLevel=getQRLevel(requestKeys);

                // get the set of SOP Instance UID of the image to get (tag 0008,0018)
                String sop = (String) requestKeys.getTlvValue(0x00080018);
                Vector instanceUIDs=null;
                // A backslash-separated value such as "A\B" becomes the tokens [A, B]. When the
                // tag is absent, the list stays null.
                if (sop!=null) {
                    instanceUIDs = VectorUtilities.toVector(StringUtilities.getTokens(sop,"\\",false));
                }

                // The listener gets ds as it was before the download. Its refresh callback writes
                // instances while downloadStudy runs, so single-frame results are already on disk
                // when that call returns.
                DecompressionControlable control = new DecompressionControlable(new DecompressionListener(ds,qrLevel,instanceUIDs));
                IDecompressionListener listener = control.getListener();
                LOGGER.info("start LOAD STUDY");
                elem = downloadStudy(elem, control);
                ds = (DicomOriginated) elem;
                // Only the first instance is checked. If it is of multi-frame origin, the whole
                // series is written here as one file and counted once. Otherwise every slice is
                // counted, because the listener wrote them one file each.
                DicomInstance instance = ds.getInstanceAt(0);

                if (instance.getDicomHeader().isMultiFrameOrigin()) {

                    writeResult(ds);
                    filesWrittenCount++;
                    LOGGER.info("done WRITE IMAGES");
                    isThereMultiframe=true;

                } else {
                    filesWrittenCount+=ds.getNbSlices();
                }
                LOGGER.info("done LOAD STUDY");

                // Example: with 2D elements of 100 slices of 512 × 512 pixels (26,214,400 each),
                // the eighth element brings the total to 209,715,200. That triggers a collection
                // and resets the total to zero.
                if (imageSize > 200000000) {
                    LOGGER.info("CGetMoveRspGenerator Force GC because > 200MPixel");
                    // Force Garbage Collector Release point
                    System.gc();
                    imageSize = 0;
                }

                // Cast back to the inner class because foundSomething is private to it.
                found |= ((DecompressionListener) listener).foundSomething();

                // A controller state of 0 or 1, or a listener getState(2) of 0 or 1, counts as a
                // failure for this element. The loop still goes on with the next element.
                if ((control.getControlersState() == 0) || (control.getControlersState() == 1)) {
                    errors = true;
                }
                if ((listener.getState(2) == 0) || (listener.getState(2) == 1)) {
                    errors = true;
                }

                LOGGER.info("CGetMoveRspGenerator.writeDBMatchingStudies: written " + currentResult + " files for " + elem.getId());

            } catch (Throwable t) {
                LOGGER.error("Trying to retrieve element " + (i + 1) + "/" + levelElem.size(), t);

                errors = true;
            } finally {
                // If the file is a local temporary copy of an element from another server, delete it.
                
                if ((elem.getUrl()!=null) && (elem.getUrl().startsWith(thisLorratecApplication.getProperties("localHeaderPath"))) && (elem.getContainerTms()!=null) && (!elem.getContainerTms().equals(thisLorratecApplication.getProperties("lorratecName")))) {
                    new File(elem.getDefaultUrl()).delete();
                    new File(elem.getDmRef().getDefaultUrl()).delete();
                }
                // Runs for every element, whether or not its retrieval succeeded.
                elem.finish();
            }
        }

        // Found with errors throws. Found without errors ends normally when the written count
        // equals the expected count. A mismatch, for example 10 expected and 9 written, throws
        // unless a multi-frame series was seen, in which case it only warns and ends. Nothing
        // found ends normally.
        if (found) {
            LOGGER.info("CGetMoveRspGenerator.writeDBMatchingStudies: written " + currentResult + " results in "+filesWrittenCount+" files.");
            if (errors) {
                LOGGER.info("CGetMoveRspGenerator.writeDBMatchingStudies: errors for at least one doc");
                throw new ServiceClassRspException();
            } else {
                if (nbCompositeObjects != filesWrittenCount) {
                    if (!isThereMultiframe) {
                        throw new ServiceClassRspException("Written less files than what was expected. This is an error.");
                    }
                    else {
                        LOGGER.warn("Written less files than what was expected for a multiframe. Has dicominstance table been cleared ?");
                        writeResult("end");
                    }
                }
                else {
                    writeResult("end");
                }
            }
        } else {// nothing was found
            LOGGER.info("CGetMoveRspGenerator.writeDBMatchingStudies: no result found");
            writeResult("end");
        }

        return found;

    }

    /**
     * Writes one instance of ds to the next result file; nbSlices is forwarded to the saver, and
     * the listener passes -1. Example: with requestFile "/q/r" and currentResult 4, the data goes
     * to "/q/r.4-TMP" and then "/q/r.4". The saver receives 5 and the counter becomes 5. With a
     * null or empty requestFile nothing is written and the counter stays unchanged.
     */
    protected void writeResult(DicomInstance di,DicomOriginated ds,short nbSlices) throws ServiceClassRspException {
        if (requestFile != null && !requestFile.isEmpty()) {

            try {
                String destFileName = requestFile + "." + currentResult;
                File tempDest = new File(destFileName + TEMP_FILE_SUFFIX);
                
                di.getDicomSaver().save(ds, tempDest, currentResult + 1, false, nbSlices, null, null);

                // dicom.qr.convertToRaw defaults to true. Only JPEG baseline transfer syntaxes are
                // converted, and the converted file replaces the temporary one before the final
                // move.
                if (thisLorratecApplication.getBooleanProperty("dicom.qr.convertToRaw",true)) {
                    if (DicomUtilities.isJPEGBaseline(di.getDicomHeader().getTransfertSyntax())) {
                        // Convert to LITTLE IMPLICIT
                        File conv =dicomFileManager.convertToLittleImplicit(tempDest);
                        if (conv==null) throw new ServiceClassRspException("Failed to convert "+tempDest+" to little implicit");
                        LOGGER.info("File converted to little implicit : "+conv.getPath());
                        FileUtilities.moveFile(conv, tempDest);
                    }
                }
                File destFile = new File(destFileName);
                
                FileUtilities.moveFile(tempDest, destFile);
                // Back up the written file
                ServiceClassResponder.backupFile(destFile.getAbsolutePath());
                currentResult++;
            } catch (Throwable t) {
                LOGGER.error("Problem while writing result for request " + requestFile, t);
                throw new ServiceClassRspException();
            }
        }
    }

    /**
     * Writes all slices of ds as one result file, requestFile.N. The saver exports to a file that
     * it reports through the files list, and only the first reported file is moved to the final
     * name. When conversion applies, the converted copy is moved instead and the exported original
     * is deleted. currentResult grows by one.
     */
    protected void writeResult(DicomOriginated ds) throws ServiceClassRspException {
        if (requestFile != null && !requestFile.isEmpty()) {
            try {
                File dest = new File(requestFile + "." + currentResult);
                Vector<DicomInstance> images=new Vector<DicomInstance>();
                for (int i=0;i<ds.getNbSlices();i++) {
                    DicomInstance di=ds.getInstanceAt(i);
                    images.addElement(di);
                }
                List<ExportedFileInfo> files = new ArrayList<ExportedFileInfo>();
                DicomStudySaver dss=new DicomStudySaver (ds,images,dest,false,files,null);
                dss.save();

                ExportedFileInfo exportedFile = files.get(0);

                if (thisLorratecApplication.getBooleanProperty("dicom.qr.convertToRaw", true)) {
                    if (DicomUtilities.isJPEGBaseline(files.get(0).getTransferSyntax())) {
                        // Convert to LITTLE IMPLICIT
                        File conv = dicomFileManager.convertToLittleImplicit(exportedFile.getExportedFile());
                        if (conv==null) throw new ServiceClassRspException("Failed to convert "+exportedFile.getExportedFile()+" to little implicit");
                        LOGGER.info("File converted to little implicit : "+conv.getPath());
                        FileUtilities.moveFile(conv.getAbsolutePath(), dest.getAbsolutePath());
                        exportedFile.getExportedFile().delete();
                    } else {
                        FileUtilities.moveFile(exportedFile.getExportedFilePath(), dest.getAbsolutePath());
                    }
                } else {
                    FileUtilities.moveFile(exportedFile.getExportedFilePath(), dest.getAbsolutePath());
                }
                // Back up the written file
                ServiceClassResponder.backupFile(dest.getAbsolutePath());

                currentResult++;
            } catch (Throwable t) {
                LOGGER.error("Problem while writing result", t);
                throw new ServiceClassRspException();
            }
        }
    }

    /**
     * Per-element callback used during downloadStudy. It decides which finished instances to write
     * and remembers whether it selected any.
     */
    public class DecompressionListener extends AbstractDecompressionListener {

        private int qrLevel=-1;
        private Vector instanceUIDs=null;
        private boolean found = false;

        private DecompressionListener(DicomOriginated ds,int qrLevel,Vector instanceUIDs) throws ServiceClassRspException {
            super(ds);
            this.qrLevel = qrLevel;
            this.instanceUIDs=instanceUIDs;
        }

        /**
         * Unfinished instances are skipped by returning true, so decompression continues. Levels 1
         * and 2 accept every instance; level 3 accepts only instances whose UID is in
         * instanceUIDs. Accepted multi-frame-origin instances set found but are left for
         * writeResult(ds) after the download. Any throwable, including one raised by checkAborted,
         * is logged, recorded through setState(0, 2) and reported by returning false.
         */
        public boolean refresh(DicomInstance instance, int sliceIndex, int nbRes, dicomStudySpy dicomStudySpy) {
            try {
                checkAborted();

                if (!instance.isDecompressionFinished()) return true;

                if ((qrLevel==2) || (qrLevel==1) || 
                    ((qrLevel==3) && (instanceUIDs.contains(instance.getUID())))) {

                    if (sliceIndex==0) LOGGER.info("start WRITE IMAGES");
                    found = true;

                    if (!instance.getDicomHeader().isMultiFrameOrigin()) {
                        writeResult(instance, ds,(short)-1);
                        // Each written single-frame instance is finished right after it is
                        // written.
                        instance.finish();
                        if (sliceIndex==ds.getNbSlices()-1) LOGGER.info("done WRITE IMAGES");
                    }
                }

            } catch (Throwable e) {
                LOGGER.error("Problem while refreshing", e);
                setState(0, 2);
                return false;
            }

            return true;
        }

        private boolean foundSomething() {
            return found;
        }

        /**
         * Always answers false to the decompression framework's aspect query.
         */
        @Override
        public boolean doCorrectImageAspect() {
            return false;
        }

    }

}
