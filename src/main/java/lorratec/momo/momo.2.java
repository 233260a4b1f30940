package lorratec.momo;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.db.DocMM;
import lorratec.db.ElBundle;
import lorratec.db.NoDBconnectionException;
import lorratec.db.NoUrlException;
import lorratec.db.UserIdentification;
import lorratec.db.basicElHeader;
import lorratec.em.image.CodecJPEG2000;
import lorratec.em.image.J2KRequest;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.IControlable;
import lorratec.generic.thisLorratecApplication;
import lorratec.net.ClientSession;
import lorratec.om.dm;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.DicomCompressor;
import lorratec.om.image.DicomStudyCompressor;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomStudySpy;
import lorratec.om.image.dicomStudySpyJ2K;
import lorratec.om.image.dssParam;
import lorratec.util.Language;

public class momo {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    private static final Logger PERF_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.PERF_CORE);

    private ClientSession thisSession;

    private static final int MODE_JPEG2000 = 3;
    private static final int MODE_CODEC_V7 = 4;

    /**
     * Retrieve a dm from the server or from the local cache, element by element,
     * using the transmission mode chosen for each element
     *
     * @param dmToRetrieve   DocMM to retrieve
     * @param control        An IControlable object that will receive info/errors/progress
     * during the retrieval
     * @param documentLoadedCallback An object called once the document is completely downloaded
     * @return The retrieved dm, or null when a remote element could not be initiated
     * @throws NoUrlException Throws in case of url required to retrieve but not
     * provided
     * @throws RetrieveException Throws an error concerning the retrieve of
     * the dm
     */
    public dm retrieveDM(DocMM dmToRetrieve, RetrieveAndDisplayParameters params, IControlable control,
            final DMManager.DocumentLoadedCallback documentLoadedCallback, boolean mammoDicomHeaderComputationOnly) throws NoUrlException, RetrieveException,
            java.rmi.RemoteException, InterruptedException, DiskFreeSpaceTooSmallException, DicomHeaderCorruptedException {
        PERF_LOGGER.info("Start load document {} in thread {}", dmToRetrieve.getId(), Thread.currentThread().getName());
        boolean noErrors = true;
        // Document find on disk cache (instead of server cache)
        boolean localDocument = false;
        boolean controllerDisplayRangeNotProvided = (params.controllerDisplayRange == null);

        // With no range given, the download fills the whole bar, from 0 to 100.
        if (params.controllerDisplayRange == null) {
            params.controllerDisplayRange = new ControllerDisplayRange(0, 100, false);
        }
        int startPercentage = params.controllerDisplayRange.getStartPercentage();
        int rangePercentage = params.controllerDisplayRange.getRangePercentage();
        final boolean displayProgressStateOnly = params.controllerDisplayRange.isDisplayProgressStateOnly();
        pingConnection();

        // working copy of the document being retrieved
        dm newDocument = new dm(dmToRetrieve);
        final boolean isVideo = newDocument.isVideoDocument();

        localDocument = newDocument.isLocalOrCache();
        // Check if there is enough free disk space to download document from server
        if (!localDocument && (params.writeToCache || !params.useStudySpyThread)) {
            checkFreeDiskSpace(newDocument);
        }

        try {
            DocMM updatedDocument = initiateRemoteConnection(newDocument, control, params.useStudySpyThread, params.userIdentification, localDocument, isVideo);
            // The initiateRemoteConnection may return a replacement for the doc m, certain elementsVector in newDocument could have not been found
            if (updatedDocument != null) {
                newDocument = new dm(updatedDocument);
            }
            dicomStudySpy dss = null;
            DownloadContext ctx = null;
            int transmissionMode = 0;
            params.controllerDisplayRange.setNbElementsToRetrieve(newDocument.getNumberElements());
            // The loop stops at the first element that ends with an out of memory, because
            // noErrors turns false.
            for (int numE = 0; numE < newDocument.getNumberElements() && noErrors; numE++) {
                // step 1 - Init download of the element
                basicElHeader elementToRetrieve = (basicElHeader) newDocument.getElementsVector().get(numE);
                String emId = elementToRetrieve.getId();
                String server = elementToRetrieve.getContainerTms();
                elementToRetrieve.setDmRef(newDocument);
                try {
                    ctx = new DownloadContext(emId, server);
                    if (LOGGER.isDebugEnabled()) {
                        if (newDocument.getElement(emId) instanceof dicomStudy) {
                            LOGGER.debug("start of Em [" + emId + "] : blobSize = " + newDocument.getElement(emId).getFinalBlobSize());
                        }
                    }
                    if ((control != null) && ((control.getControlersState() == 0) || control.getControlersState() == 1)) {
                        if (control != null) {
                            control.setControlerInfoLine(Language.translate("Aborting download") + "...",
                                    1);
                        }
                        // States 0 and 1 of the controller mean the user asked to stop; the
                        // download ends before any further element is started.
                        return abortingDownload(newDocument, control.getControlersState());
                    } else {
                        if (control != null) {
                            control.setControlerInfoLine(Language.translate("Downloading elements") + " ... ",
                                    1);
                            if (!displayProgressStateOnly) {
                                // Progress is mapped into the caller's range, e.g. start 20, range
                                // 50, element 2 of 4 shows 20 + 2*50/4 = 45.
                                control.setControlerProgress(startPercentage + (numE * rangePercentage / newDocument.getNumberElements()), 1);
                            }
                        }
                        boolean canUseCodecV7 = localDocument && newDocument.getElement(emId) instanceof dicomStudy && "image.Lorratec.7".equals(((dicomStudy) newDocument.getElement(emId)).getCompressor().getVersionOfCoded());
                        boolean canUseCodecV7Bundle = localDocument && newDocument.getElement(emId) instanceof ElBundle && "image.Lorratec.7".equals(((ElBundle) newDocument.getElement(emId)).getCompressor().getVersionOfCoded());
                        if (!localDocument) { // element from the server (tms)
                            transmissionMode = retrieveDM_initiateRemoteElement(elementToRetrieve.getId(), elementToRetrieve.getContainerTms(), control);
                            // -1 means the server could not start this element; the whole
                            // retrieval returns null and the document is not saved.
                            if (transmissionMode == -1) {
                                return null;
                            }
                            ctx.lastElementInitOnServer = emId;
                        } else {
                            // Local elements are read in codec V7 mode when the element's
                            // compressor is version image.Lorratec.7 or the document is a video,
                            // otherwise in JPEG 2000 mode.
                            if ((canUseCodecV7) || isVideo || canUseCodecV7Bundle) {
                                transmissionMode = MODE_CODEC_V7;
                            } else {
                                transmissionMode = MODE_JPEG2000;
                            }
                        } // end of locale document management

                        ctx.transferMode = transmissionMode;

                        // Step 2 - Retrieve element
                        switch (transmissionMode) {
                            case 0:
                                //Retrieve single blob element
                                //packet mode (correspond to binary tree)
                                retrieveEltUsingPacketMode(elementToRetrieve, params, ctx, numE, control);
                                break;
                            case 1:
                                // slice mode (each slice is one stream)
                                dss = retrieveEltUsingSliceMode((dicomStudy) elementToRetrieve, params, ctx, numE, control, documentLoadedCallback);
                                break;
                            case 2:
                                // multires mode (sent octave by octave)
                                dss = retrieveEltUsingMultiresMode((dicomStudy) elementToRetrieve, params, ctx, numE, control, documentLoadedCallback);
                                break;
                            case MODE_JPEG2000:
                                dss = retrieveEltUsingJpeg2000Mode((dicomStudy) elementToRetrieve, params, localDocument, ctx, numE, control, documentLoadedCallback);
                                break;
                            case MODE_CODEC_V7:
                                dss = retrieveEltUsingCodecV7Mode(elementToRetrieve, params, localDocument, ctx, numE, control, documentLoadedCallback, mammoDicomHeaderComputationOnly);
                                break;
                        }
                        if (dss != null) {
                            updateProgress(numE, 1f, params.controllerDisplayRange, dss);
                            if (!dss.isOutOfMemory()) {
                                // The spy is told to stop once its queue is drained; after an out
                                // of memory it is left as it is.
                                dss.stopWhenEmpty();
                            }
                        }
                        // In wait mode the caller blocks until the spy thread ends, and an out of
                        // memory seen by the spy is raised here as an error.
                        if (params.isWaitFinished()) {
                            try {
                                if (dss != null) {
                                    dss.join();
                                }
                                if (dss != null) {
                                    if (dss.getError() != null) {
                                        LOGGER.error("waitFinished [" + emId + "]", dss.getError());
                                    } else if (dss.isOutOfMemory()) {
                                        LOGGER.error("waitFinished [" + emId + "]");
                                        throw new java.lang.OutOfMemoryError();
                                    }
                                }
                            } catch (InterruptedException e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                        // The url set during retrieval is copied back to the caller's document,
                        // since newDocument is a separate working copy.
                        dmToRetrieve.getElement(elementToRetrieve.getId()).setUrl(elementToRetrieve.getUrl());

                    }
                } catch (AbortException ab) {
                    noErrors = false;
                    dss = ab.getDicomStudySpy();
                    if (dss != null) {
                        int state = dss.getControlersState();
                        dss.setControlerInfoLine(Language.translate("Aborting from server side") + " ...", 1);
                        dss.forceFinish();
                        dss.setControlerInfoLine(Language.translate("Aborting download") + " ...", 1);
                        // The controller state is read before forceFinish so the abort is reported
                        // with the state the spy had.
                        return abortingDownload(newDocument, state);
                    } else {
                        return abortingDownload(newDocument, 0);
                    }
                } catch (RetrieveException ret) {
                    LOGGER.error(ret.getMessage(), ret);
                    noErrors = false;
                    throw ret;
                } catch (OutOfMemoryException oeme) {
                    LOGGER.error(oeme.getMessage(), oeme);
                    noErrors = false;
                    if (dss != null) {
                        dss.forceFinish();
                    }
                } finally {
                    // Every element started on the server is closed there, whether it succeeded,
                    // aborted or failed.
                    if (!localDocument) {
                        try {
                            finishEm(emId, server);
                        } catch (NoDBconnectionException ndbe) {
                            LOGGER.error("Impossible to close correctly resources for doc " + emId + ": " + ndbe);
                        }
                    }
                }
            }

        } finally {
            if (control != null) {
                if (!displayProgressStateOnly) {
                    control.setControlerInfoLine("", 1);
                    control.setControlerInfoLine("", 2);
                }
                // When the caller gave no display range, both progress bars are reset at the end;
                // with a caller range they are left for the caller.
                if (controllerDisplayRangeNotProvided) {
                    control.setControlerProgress(-1, 1);
                    control.setControlerProgress(-1, 2);
                }
            }

            // The document is written to cache only when every element came through; a disk write
            // failure is reported as lack of disk space.
            if (noErrors && params.writeToCache) {
                try {
                    newDocument.saveToDisk();
                } catch (IOException ioe) {
                    outOfDiskSpace(null);
                }
            }
        }

        PERF_LOGGER.info("End load document " + dmToRetrieve.getId());
        return newDocument;

    }

    public static class DiskFreeSpaceTooSmallException extends momoException {

        private static final long serialVersionUID = 1L;

        public DiskFreeSpaceTooSmallException(String message) {
            super(message);
        }
    }

    /**
     * Carries the spy of the element being downloaded so the abort can stop it and keep its
     * controller state.
     */
    private static class AbortException extends Exception {

        private static final long serialVersionUID = 1L;
        dicomStudySpy dicomStudySpy;

        public AbortException() {
            super();
        }

        public AbortException(dicomStudySpy dss) {
            dicomStudySpy = dss;
        }

        public dicomStudySpy getDicomStudySpy() {
            return dicomStudySpy;
        }
    }

    private static class RetrieveException extends Exception {

        private static final long serialVersionUID = 1L;

        public RetrieveException(Throwable t) {
            super(t);
        }

        public RetrieveException(String string) {
            super(string);
        }
    }

    private static class OutOfMemoryException extends Exception {

        private static final long serialVersionUID = 1L;

        public OutOfMemoryException() {
            super();
        }
    }

    /**
     * This wrapper object is here to give to a momo retrieval routine the instructions to
     * control the display progress on the Controler
     */
    public static class ControllerDisplayRange {

        // Where the progress display should start to correctly address the percentage to display on the
        // progress bar : use 0 for starting at beginning of the progress bar, any other value to
        // indicate a starting percentage.
        int startPercentage;

        // Tell how much range percentage this download will occupy on the progress bar
        // use 100 for occupying the whole range display
        int rangePercentage;

        // if set , specify that the controller display will be done only when a secondary status line is provided. No Progress bar will be displayed
        boolean displayProgressStateOnly;

        // to be set just once with the total number of elements the document is made of.
        int nbElementsToRetrieve;

        /**
         * This object is here to give to a momo retrieval &lt;method> the
         * instructions to control the display progress &lt;on the Controler>
         *
         * @param startPercentage Where the progress display should start to
         * correctly address the percentage
         * to display on the progress bar : use 0 for starting at beginning of the
         * progress bar, any other value to
         * indicate a starting percentage.
         * @param rangePercentage Tell how much percentage this download will occupy
         * on the progress bar. Use 100 for
         * occupying the whole range display.If you use 200 (e.g) the end of the
         * progress bar will be
         * reached when halg of the document are downloaded (or of the range you
         * specified)
         * @param displayProgressStateOnly If set to true then no controller progress bar will be used
         * so only the secondary status line will be displayed)
         */
        public ControllerDisplayRange(int startPercentage, int rangePercentage,
                boolean displayProgressStateOnly) {
            this.startPercentage = startPercentage;
            this.rangePercentage = rangePercentage;
            this.displayProgressStateOnly = displayProgressStateOnly;
        }

        public int getStartPercentage() {
            return startPercentage;
        }

        public int getRangePercentage() {
            return rangePercentage;
        }

        public boolean isDisplayProgressStateOnly() {
            return displayProgressStateOnly;
        }

        public int getNbElementsToRetrieve() {
            return nbElementsToRetrieve;
        }

        public void setNbElementsToRetrieve(int nbElementsToRetrieve) {
            this.nbElementsToRetrieve = nbElementsToRetrieve;
        }
    }

    /**
     * Initiates a remote connection & make the consistency verifications before
     * to downlad document / video.
     */
    private DocMM initiateRemoteConnection(DocMM dmToRetrieve, IControlable control, boolean useStudySpyThread, UserIdentification userIdentification, boolean localDocument, boolean videoDocument) throws NoUrlException, InterruptedException, RemoteException {
        DocMM updatedDocument = null;
        try {
            // Local non video documents need no server connection; without a session only a remote
            // document is an error.
            if ((localDocument && !videoDocument) || thisSession == null) {
                if (thisSession == null && !localDocument) {
                    LOGGER.error("Tried to initiate remote connection with null session !!");
                    throw new java.rmi.RemoteException("Tried to initiate remote connection with null session !!");
                }
            } else { // retrieve the image froim a server
                List<String> elementsWithoutUrl = null;

                Vector result = retrieveDM_initiateRemoteConnection(
                        dmToRetrieve, control, !useStudySpyThread,
                        userIdentification);
                // Index 0 of the server answer lists elements that have no url, index 1 may hold a
                // replacement document.
                if (result == null || result.firstElement() == null) {
                    throw new RemoteException("Remote error: retrieveDM_initiateRemoteConnection returned NULL");
                }
                elementsWithoutUrl = (Vector) result.firstElement();
                if (result.get(1)!=null)
                    updatedDocument = (DocMM) result.get(1);

                if ((elementsWithoutUrl != null) && (!elementsWithoutUrl.isEmpty())) {
                    // Elements without a url are removed from a copy, so the document passed in is
                    // left unchanged.
                    updatedDocument = new DocMM(updatedDocument != null ? updatedDocument : dmToRetrieve);
                    for (String anElementsWithoutUrl : elementsWithoutUrl) {
                        updatedDocument.removeElement(anElementsWithoutUrl);
                    }
                }
            }
            return updatedDocument;
        } catch (NoUrlException | InterruptedException nue) {
            throw nue;
        } catch (Throwable t) {
            LOGGER.error(t.getMessage(), t);
            throw new java.rmi.RemoteException(t.toString(), t);
        }
    }

    /**
     * Check if there is enough free disk space to download document
     *
     * @param documentToDownload dm
     * @throws DiskFreeSpaceTooSmallException exception
     */
    private void checkFreeDiskSpace(dm documentToDownload) throws DiskFreeSpaceTooSmallException {
        // Only the first element's size is compared, in whole megabytes, so a 1.9 MB element
        // counts as 1 MB.
        long documentSize = documentToDownload.getFirstElement().getFinalBlobSize() / (1024 * 1024); // convert to mb
        File tempDir = new File(thisLorratecApplication.getProperties("localHeaderPath"));
        // The header directory is created first because free space is measured on that path.
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        long freeSpace = tempDir.getFreeSpace() / (1024 * 1024); // convert to mb
        if (documentSize > freeSpace) {
            throw new DiskFreeSpaceTooSmallException("momo: not enough free space on disk to retrieve document from server, document size: " + documentSize + " MBytes (free space: " + freeSpace + " MBytes)");
        }
    }

    /**
     * Retrieve the element using the JPEG 2000 mode
     *
     * @param Ds2Retrieve dicomStudy to retrieve
     * @param params parameters the handle display on screen
     * @param localDocument boolean the document to retrieve is local
     * @param dctx DownloadContext
     * @param elementIndex index of element in dm
     * @param control controlable to monitor the retrieval of the element
     * @return dicomStudySpy
     */
    private dicomStudySpy retrieveEltUsingJpeg2000Mode(dicomStudy Ds2Retrieve, RetrieveAndDisplayParameters params, boolean localDocument, DownloadContext dctx,
            int elementIndex, IControlable control, final DMManager.DocumentLoadedCallback documentLoadedCallback)
            throws RemoteException, AbortException, RetrieveException, OutOfMemoryException {

        //######### LOCAL VARIABLE DECLARATION ########
        boolean openViewerApplication = params.isOpenViewer();
        boolean writeToCache = params.isWriteToCache();
        boolean useStudySpyThread = params.isUseStudySpyThread();
        boolean stepByStep = params.isStepByStep();
        HangingProtocolParam forcedViewerParams = params.getForcedViewerParams();
        ControllerDisplayRange controllerDisplayRange = params.getControllerDisplayRange();
        
        J2KRequest request = new J2KRequest();
        // -1 marks the first request as one for the element basis, not for a given slice; the loop
        // sets real slice and level values later.
        request.image = -1;
        dctx.j2krequest = request;
        dctx.isLocalDocument = localDocument;
        //######### END OF DECLARATION ########

        byte[] elHeader = null;
        Vector packets = null; 	// to contain several informations sent by the server: elementHeader (packets);codecParam;codecStatus;finalHdlen;sliceHdLen, not null if it's a local document
        DesplitterJ2K desplitterJ2K = null;	// to decode the compressed image blocks
        boolean baseIsAvailableLocally = false; // indicates that a basis request was not made because the basis was already stored on disk.
        DicomCompressor comp = Ds2Retrieve.getCompressor();

        try {
            // without a url, the element uses its default url
            if ((Ds2Retrieve.getUrl() == null) || (Ds2Retrieve.getUrl().equals(""))) {
                Ds2Retrieve.setUrl(basicElHeader.getDefaultUrl(Ds2Retrieve.getId()));
            }

            desplitterJ2K = new DesplitterJ2K(Ds2Retrieve, writeToCache);
            // try to load a local jpip.basis for this image
            baseIsAvailableLocally = desplitterJ2K.loadBasisFromDisk();
            if (baseIsAvailableLocally) {
                elHeader = desplitterJ2K.getElementHeader();
                ((DicomStudyCompressor) comp).setCodec(desplitterJ2K.getCodec());
            } else { // the jpip.basis is made by the server in the next Request.

                // discard a previously cached file at the default location
                File f = new File(Ds2Retrieve.getUrl());
                // Only on a TMR or larger instance, and only when the element points to its
                // default url, is a stale cached file deleted before the server rebuilds the
                // basis.
                if (thisLorratecApplication.isCurrentInstanceTMRorBigger()
                        && f != null && f.exists() && Ds2Retrieve.getUrl().equals(Ds2Retrieve.getDefaultUrl())) {
                    f.delete();
                }
                packets = retrieveNextPartOfJ2KImage(dctx, control, desplitterJ2K);
                // Fewer than four packets leaves elHeader null; the codec creation below still
                // reads indexes 1 to 4.
                if (packets.size() >= 4) {
                    elHeader = (byte[]) packets.elementAt(0);
                }
                // The first desplitter only served to look for a basis on disk; it is recreated
                // below with the codec parameters sent by the server.
                desplitterJ2K = null;
            }
        } catch(SecurityException se) {
            LOGGER.error(se.getMessage(), se);
            throw new RetrieveException(se);
        } catch (RemoteException rme) {
            LOGGER.error(rme.getMessage(), rme);
            throw new RemoteException(ManageRemoteError(rme.getMessage(), control));
        } catch (Throwable er) {
            LOGGER.error(er.getMessage(), er);
            throw new RetrieveException(er);
        }

        // Without a local basis the first server answer must hold the element header at index 0,
        // the codec parameters at 1 to 3 and a length at 4; the desplitter is only built once the
        // codec exists.
        if (!baseIsAvailableLocally) { // test after retrieveNextPartOfJ2KImage because packets are got from Next/Header JPIP packets.
            // create a desplitter with the codec create by the packets and with the element url.
            ((DicomStudyCompressor) comp).createJPEG2000Codec((long[]) packets.elementAt(1), (long[]) packets.elementAt(2), (byte[]) packets.elementAt(3));
            desplitterJ2K = new DesplitterJ2K(Ds2Retrieve, (CodecJPEG2000) comp.getCodec(), Ds2Retrieve.getUrl(), (long[]) packets.elementAt(1), (long[]) packets.elementAt(2), (byte[]) packets.elementAt(3), ((Long) packets.elementAt(4)).longValue(), writeToCache);
        }
        comp.setDesplitter(desplitterJ2K);
        dicomStudySpy dss = null;

        dssParam dssparam = new dssParam(Ds2Retrieve);
        dssparam.setForcedViewerParams(forcedViewerParams);
        dssparam.setElementHeader(elHeader);
        dssparam.setStartStudySpy(useStudySpyThread);
        dssparam.setAbortOnError(false);
        dssparam.setStepByStep(stepByStep);
        dssparam.setOpenViewer(openViewerApplication);
        dssparam.setDocumentLoadedCallback(documentLoadedCallback);
        dss = new dicomStudySpyJ2K(dssparam, control);

        if (!Ds2Retrieve.isInstantiated()) {
            LOGGER.error("error in starting dicomStudySpy");
            throw new RetrieveException("momo.retrieveDM: error in starting dicomStudySpy");
        }
        int nbSlices = Ds2Retrieve.getNbSlices();
        int[] resDownloaded = new int[nbSlices];
        int totalNumberOfResolutions = 0;
        // The total of resolution levels over all slices only drives the progress bar.
        for (int i = 0; i < resDownloaded.length; i++) { // total number of resolutions for the DM == used to compute progress bar percentage and nothing more !!
            resDownloaded[i] = -1;
            totalNumberOfResolutions += ((CodecJPEG2000) comp.getCodec()).getNumberOfResolutions(i);
        }
        int numberOfResolutionsDownloaded = 0; // to compute progress display in the Controler


        // #########################################################################
        // ### noResolutionsLeft loop management
        // #########################################################################
        int numRes = 0;
        int numImg = 0;
        // Reset on each request; it is only set when the transfer was interrupted.
        boolean imageFinishedBeforeLastOctave = false; // indicates that the image is complete. may occur at the 3quarter time of the resolutions downloaded.
        while (numberOfResolutionsDownloaded < totalNumberOfResolutions) { // indicates that there remain at least one resolution level for one slice

            // resDownloaded starts at -1 per slice, meaning nothing received yet, so the codec can
            // pick the first level to fetch.
            numRes = ((CodecJPEG2000) comp.getCodec()).getNextResolutionIndexToDownload(numImg, resDownloaded[numImg]);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("(J2K): slice = " + numImg + ", octave = " + numRes);
            }

            if (dss != null) {
                updateProgress(elementIndex, ((float) numberOfResolutionsDownloaded / totalNumberOfResolutions), controllerDisplayRange, dss);
            }

            boolean succeeded = false;
            try {
                dctx.sliceIndex = numImg; // in case of error, set the correct sliceIndex linked to this download, to the DownloadContext Object
                dctx.j2krequest.res = (short) numRes;
                dctx.j2krequest.image = (short) numImg;

                // the image header is only asked for when it has not been sent yet
                dctx.j2krequest.imageHeaderNeeded = !desplitterJ2K.getCodec().imageHeaderSent[numImg];
                imageFinishedBeforeLastOctave = false;

                packets = retrieveNextPartOfJ2KImage(dctx, dss, desplitterJ2K);
                if (packets != null) {
                    // The copied request goes first in the packet list so the spy knows which
                    // slice and level the data belongs to; a copy is used because dctx.j2krequest
                    // is reused and changed on the next round.
                    packets.insertElementAt(dctx.j2krequest.copy(), 0);
                }
                succeeded = true;
            } catch(SecurityException se) {
                LOGGER.error(se.getMessage(), se);
                throw new RetrieveException(se);
            } catch (RemoteException rme) {
                throw new RemoteException(ManageRemoteError(rme.getMessage(), control));
            } catch (java.lang.OutOfMemoryError oeme) { // catch OOM
                LOGGER.error(oeme.getMessage(), oeme);
                if (dss != null) {
                    dss.onOutOfMemory();
                }
                throw new OutOfMemoryException();
            } catch (InterruptedException ie){
                LOGGER.error(ie.getMessage(), ie);
                imageFinishedBeforeLastOctave = true;
                // On interruption the slice is treated as complete: numRes is set to its last
                // level so the counters below mark all of its levels as downloaded and the loop
                // can still terminate.
                numRes = ((CodecJPEG2000) comp.getCodec()).getNumberOfResolutions(numImg) - 1;
                packets = null;
            } catch (Throwable ex) {
                LOGGER.error("Network error in retrieving element packet : " + ex.getMessage(), ex);
                throw new RetrieveException(ex);
            } finally {
                // Any exception path leaves succeeded false, so the partly written cache file and
                // the spy are stopped before the exception reaches the caller.
                if (!succeeded) {
                    comp.cancelDesplitter(); // stops writing the response (that will not be closed...) inside the cache file (if there)
                    if (dss != null) {
                        dss.forceFinish(); // stops the processOn data received...
                    }
                    Ds2Retrieve = null;
                    desplitterJ2K = null;
                }
            }

            // A null answer without interruption means the server ended the transfer; the cache
            // file write is cancelled and the abort carries the spy so the caller can finish it
            // and report the state.
            if ((packets == null) && (!imageFinishedBeforeLastOctave)){
                comp.cancelDesplitter(); // stops writing the response (that will not be read...) inside the cache file (if there)
                throw new AbortException(dss);
            }

            // !imageFinishedBeforeLastOctave is usefull when all the octaves where downloaded before this last getBlobPacket stills occure concurrently and exit without imageComplete flag set to 1, so before triggering a new refresh, this case is controlled.
            if (!imageFinishedBeforeLastOctave && useStudySpyThread && dss != null) {
                // The refresh receives how many resolution levels this round added for the slice,
                // e.g. numRes 3 after resDownloaded -1 gives 4 levels; it is inserted ahead of the
                // request copy put at index 0 just before.
                packets.insertElementAt(numRes - resDownloaded[numImg], 0);
                ((dicomStudySpyJ2K) dss).refresh(packets, numImg);
            }

            elHeader = null;
            packets = null;
            // Progress counts levels, not requests: a slice that jumps from level -1 to level 3
            // adds 4, so the loop ends exactly when every slice has reached its last level and the
            // sum equals totalNumberOfResolutions.
            numberOfResolutionsDownloaded += numRes - resDownloaded[numImg];
            resDownloaded[numImg] = numRes; // this slice has been updated with previous octave number.

            // Slices are served round robin, one resolution step per slice per turn, so every
            // slice sharpens progressively instead of one slice finishing before the next starts.
            if (++numImg == nbSlices) {
                numImg = 0;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("(J2K): numberOfResolutionsDownloaded = " + numberOfResolutionsDownloaded + " - totalNumberOfResolutions = " + totalNumberOfResolutions);
            }
        } // end while

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("(J2K): end of slices : dss = " + dss);
        }


        return dss;
    }


}
