package lorratec.momo;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.rmi.RemoteException;
import java.util.Vector;
import org.slf4j.Logger;
import lorratec.db.ElBundle;
import lorratec.db.basicElHeader;
import lorratec.em.image.CodecV7;
import lorratec.entity.tmr.DMManager;
import lorratec.generic.IControlable;
import lorratec.generic.IDecompressionListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.InstantiatedEl;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.dicomStudySpy;
import lorratec.om.image.dssParam;
import lorratec.util.DefaultProgressModel;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;
import lorratec.util.ProgressModel;
import lorratec.util.SentinelRandomAccessFile;
import lorratec.util.StorageUtilities;
import lorratec.util.LorratecDialog;
import telvetro.video2.gui.VideoImageWindow;
import telvetro.video2.utils.VideoPlayingTools;

public class momo {

    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

    private static final Logger DECOMPRESSION_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_DECOMPRESSION);

    private static class AbortException extends Exception {

        private static final long serialVersionUID = 1L;
        dicomStudySpy dicomStudySpy;

        public AbortException() {
        }

        public AbortException(dicomStudySpy ds) {
            this.dicomStudySpy = ds;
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

        public RetrieveException(String msg) {
            super(msg);
        }
    }

    private static class OutOfMemoryException extends Exception {

        private static final long serialVersionUID = 1L;

        public OutOfMemoryException() {
        }
    }

    public static class ControllerDisplayRange {

        int startPercentage;
        int rangePercentage;
        boolean displayProgressStateOnly;
        int nbElementsToRetrieve;

        public ControllerDisplayRange(int startPercentage, int rangePercentage, boolean displayProgressStateOnly) {
            super();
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
     * This method retrieves one element in AEM1 from the pacs manager and then
     * creates a spy element which provides codec and element properties to the
     * dicomStudy. It also controls the transfer itself.
     *
     * @param elementToRetrieve The element to retrieve
     * @throws OutOfMemoryException not enough memory
     * @throws AbortException the retrieve was forced to abort (closed
     * controller....)
     * @throws RetrieveException any other exeption which cause the retrieve to
     * fail.
     * @throws RemoteException error recived from the server
     */
    private dicomStudySpy retrieveEltUsingCodecV7Mode(
            basicElHeader elementToRetrieve, RetrieveAndDisplayParameters params,
            boolean localDocument, DownloadContext ctx,
            int elementIndex, IControlable control, DMManager.DocumentLoadedCallback documentLoadedCallback, boolean mammoDicomHeaderComputationOnly)
            throws RemoteException, AbortException, RetrieveException, OutOfMemoryException, DicomHeaderCorruptedException {

        dicomStudySpy dss = null;
        byte[] partialBytes = null;
        VideoImageWindow videoWindow = null;
        ProgressModel videoProgressModel = null;
        boolean videoPlayerStarted = false;

        boolean openViewer = params.isOpenViewer();
        boolean writeToCache = params.isWriteToCache();
        boolean userStudySpyThread = params.isUseStudySpyThread();
        boolean stepByStep = params.isStepByStep();
        HangingProtocolParam forcedViewerParams = params.getForcedViewerParams();
        ControllerDisplayRange controllerDisplayRange = params.getControllerDisplayRange();

        boolean videoElement = DicomUtilities.isVideoPhotometricInterpretation(elementToRetrieve);

        InstantiatedEl element = null;
        ElBundle bundle = null;
        String elementUrl = null;
        if (elementToRetrieve instanceof dicomStudy dicomStudy) {
            element = dicomStudy;

        } else if (elementToRetrieve instanceof ElBundle elBundle) {
            bundle = elBundle;
            element = bundle;
        }
        if (element instanceof basicElHeader) {
            basicElHeader beh = (basicElHeader) element;
            if (beh.getUrl() != null && !beh.getUrl().isEmpty()) {
                elementUrl = beh.getUrl();
            } else if (beh.getBackupURL() != null && !beh.getBackupURL().isEmpty()) {
                elementUrl = beh.getBackupURL();
            }
        }

        SplitterV7 splitterV7 = null;

        try {
            // Used only for local elements
            if (localDocument) {
                if (!videoElement) {
                    try {
                        File instanceFile = StorageUtilities.getFileFromUrl(elementUrl);
                        splitterV7 = new SplitterV7(element, instanceFile, true);
                    } catch (CodecV7.InvalidDocumentFormatException e) {
                        LOGGER.error(e.getMessage(), e);
                        throw new RetrieveException(e);
                    }
                }
            }

            // ========================
            // Let's retrieve the header
            // ========================
            ctx.octaveIndex = 0;
            // Slice index -1 with octave 0 requests the header; the returned vector holds the
            // element header bytes at 0, obligatory data at 1 and output format at 2.
            ctx.sliceIndex = -1; // header
            Vector<Object> elementHeader = null;
            try {
                elementHeader = (Vector<Object>) retrieveNextPartOfImageV7(ctx, control, splitterV7);
            } catch (SecurityException se) {
                LOGGER.error(se.getMessage(), se);
                throw new RetrieveException(se);
            } catch (RemoteException re) {
                LOGGER.error(re.getMessage(), re);
                throw new RemoteException(ManageRemoteError(re.getMessage(), control));
            } catch (Throwable er) {
                LOGGER.error(er.getMessage(), er);
                throw new RetrieveException(er);
            }
            // A null header means the part could not be read; the retrieval cannot continue
            // without it.
            if (elementHeader == null) {
                throw new RetrieveException("Impossible to extract the document header from the file. Is the file corrupted ?");
            }

            // ===================================
            // Let's retrieve the compressor object
            // ===================================
            ICompressor compressor = element.getCompressor();

            // ===================================
            // Let's create a desplitter object
            // ===================================
            if (!localDocument) {
                // Remote elements are re-pointed to the default URL for their id, which the
                // desplitter and cache use when writing.
                element.setUrl(basicElHeader.getDefaultUrl(elementToRetrieve.getId()));
            }

            RandomAccessFile pureVideoFileRAF = null;
            File pureVideoFile = null;
            if (videoElement) {
                if (bundle != null) {
                    pureVideoFile = new File(bundle.getPureDataFilename());
                } else {
                    // no bundle: derive the pure data file name from the element URL
                    pureVideoFile = new File(ElBundle.getPureDataFilename(elementToRetrieve.getUrl()));
                }

                videoProgressModel = new DefaultProgressModel();
                if (openViewer) {
                    videoWindow = VideoPlayingTools.openVideoWindow(element, pureVideoFile);
                    videoWindow.setLoadingProgressModel(videoProgressModel);
                }
            }

            // The desplitter is created only for remote documents written to the cache; local
            // documents are already stored.
            if (writeToCache) {
                if (!localDocument) {
                    if (videoElement) {
                        Exception streamException;
                        try {
                            pureVideoFile.getParentFile().mkdirs();
                            pureVideoFileRAF = new SentinelRandomAccessFile(pureVideoFile, "rw");
                        } catch (IOException e) {
                            LOGGER.error(e.getMessage(), e);
                            streamException = e;
                            throw new RetrieveException(streamException);
                        }

                        compressor.setDesplitter(new DesplitterV7Video(element, pureVideoFileRAF));

                    } else {
                        compressor.setDesplitter(new DesplitterV7(element));
                    }
                }
            }

            // ====================================
            // Let's retrieve the struct info object
            // ====================================
            ctx.sliceIndex = -2; // struct info
            try {
                partialBytes = (byte[]) retrieveNextPartOfImageV7(ctx, control, splitterV7);
            } catch (SecurityException se) {
                LOGGER.error(se.getMessage(), se);
                throw new RetrieveException(se);
            } catch (RemoteException re) {
                LOGGER.error(re.getMessage(), re);
                throw new RemoteException(ManageRemoteError(re.getMessage(), control));
            } catch (Throwable er) {
                LOGGER.error(er.getMessage(), er);
                throw new RetrieveException(er);
            }

            /*
             * Preparation of the codec Can lead to a out of memory. In the current 
             * implementation this operation is done in a thread in an asynchronous 
             * manner but is managed serially by using a lock, a notify and a wait.
             * So, in our case, it should not really matter to run this part within the thread.
             * We keep it outside in order not to dig in the current lock mechanism
             */
            compressor.createCodecV7((long[]) elementHeader.elementAt(1), // DB ObligatoryData
                    (Long) elementHeader.elementAt(2), // DB OutputFormat
                    partialBytes);

            // In header-only mode the first controller receives the DICOM header of slice 0 and
            // nothing is downloaded; the method returns null.
            if (mammoDicomHeaderComputationOnly) {
                DicomInstance dicomInstance = new dicomImage(0, 0);
                dicomInstance.setDicomHeader(((CodecV7) compressor.getCodec()).getDicomHeaderForSlice(0));
                ((IDecompressionListener) control.getAllControlers().get(0).getController()).refresh(dicomInstance, 0, 1, null);
                return null;
            }

            // The desplitter receives the codec and header before any image so it can write them
            // ahead of the slices.
            if (compressor.isDesplitter()) {
                // pass the codec to the desplitter
                ((DesplitterV7) compressor.getDesplitter()).setCodec(compressor.getCodec());

                // and the header
                ((DesplitterV7) compressor.getDesplitter()).addElementHeader(elementHeader);
            }

            boolean useDicomStudySpy = (element instanceof dicomStudy) && !videoElement;

            if (useDicomStudySpy) {
                dssParam dssparam = new dssParam((dicomStudy) element);
                dssparam.setForcedViewerParams(forcedViewerParams);
                dssparam.setElementHeader((byte[]) elementHeader.elementAt(0));
                dssparam.setStartStudySpy(userStudySpyThread);
                dssparam.setOpenViewer(openViewer);
                dssparam.setDocumentLoadedCallback(documentLoadedCallback);

                dssparam.setDws(params.getDicomWindowSpy());
                dssparam.setDownloadStrategy(params.getDownloadStrategy());
                dss = new dicomStudySpy(dssparam, control);

            }

            // The spy must have instantiated the study; otherwise there is nothing to display
            // slices into.
            if (useDicomStudySpy && !((dicomStudy) element).isInstantiated()) {
                LOGGER.error("Error in starting dicomStudySpy");
                throw new RetrieveException("momo.retrieveDM: error in starting dicomStudySpy");
            }

            int nbSlices = 0;

            // The video slice count covers every started megabyte plus one: a 2,500,000-byte blob
            // gives 2 + 1 = 3 slices, and an exact 1,048,576-byte blob still gives 2, so the
            // progress maximum is never zero.
            if (videoElement) {
                // one slice per started megabyte of the final blob
                nbSlices = (int) (element.getFinalBlobSize() / (1024 * 1024)) + 1;
                videoProgressModel.setMinimum(0);
                videoProgressModel.setMaximum(nbSlices);
            } else {
                nbSlices = element.getNbSlices();
            }

            // Number of slices we have to "call" in a same pooling request to decompression servers
            // to have all slices decompressed for the element.
            // Setting it to a value > 1 means that some slices will be partially downloaded and kept for later use 
            int imageDownloadBurstSize = thisLorratecApplication.getIntProperty("numberOfImagesDownloadedInOneRequest",
                    thisLorratecApplication.getDefaultNumberOfImagesDownloadedInOneRequest());

            // Video data is appended sequentially to the pure data file, so only one slice is
            // requested per round trip regardless of the configured burst size.
            if (videoElement) {
                imageDownloadBurstSize = 1;
            }

            Vector<IndexedImageCodeStream> downloadCache = new Vector<>();

            boolean firstPacketHasBeenDecoded = false;
            /*
			 * Retrieve completely the digital document, compressing it in the
			 * meantime
			 */
            for (int i = 0; i < nbSlices; i++) {
                // Spy progress is the fraction of loop turns done, e.g. turn 5 of 20 reports 0.25.
                if (dss != null) {
                    updateProgress(elementIndex, (float) (i) / nbSlices, controllerDisplayRange, dss);
                }
                boolean succeeded = false;
                try {
                    // A new request goes out only when every slice from the previous burst has
                    // been consumed; until then each loop turn takes the next cached slice without
                    // contacting the server.
                    if (downloadCache == null || downloadCache.isEmpty()) {
                        Vector<Integer> indexes = null;
                        IDownloadStrategy strategy = null;
                        if (dss != null) {
                            strategy = dss.getDownloadStrategy();
                        }
                        if (strategy == null) {
                            // if no strategy was defined, we get back to the default behavior
                            indexes = new Vector<Integer>();
                            // The default burst asks for slices i to i + burstSize - 1, clipped at
                            // nbSlices: with burst 4, nbSlices 10 and i 8 it requests 8 and 9
                            // only.
                            for (int ii = i; ii < nbSlices && ii < i + imageDownloadBurstSize; ii++) {
                                indexes.addElement(ii);
                            }
                        } else {
                            // The strategy may return indexes in any order; the slice index used
                            // below comes from each returned code stream, not from the loop
                            // counter i.
                            indexes = strategy.getImageIndexesToDownload(element.getId(), Math.min(nbSlices - i, imageDownloadBurstSize));
                        }
                        DECOMPRESSION_LOGGER.info("download Strategy for (" + element.getId() + "): images to download = " + indexes);
                        // Slice index -1 marks a request for a list of slices rather than a single
                        // part; the actual index is taken from the first cached entry further
                        // down.
                        ctx.sliceIndex = -1;
                        ctx.listOfSliceIndexes = indexes;
                        // An empty or null index list sends no request, leaving the cache empty
                        // and the slice index at -1, so this turn neither refreshes nor adds an
                        // image.
                        if (indexes == null || indexes.isEmpty()) {
                            //we do not want to go further. There's nothing really interesting to download at the moment
                        } else if (videoElement && localDocument) {
                            // local video: nothing to download
                        } else {
                            downloadCache = (Vector<IndexedImageCodeStream>) retrieveNextPartOfImageV7(ctx, dss, splitterV7);
                        }
                    }

                    succeeded = true;
                } catch (SecurityException se) {
                    LOGGER.error(se.getMessage(), se);
                    throw new RetrieveException(se);
                } catch (RemoteException re) {
                    LOGGER.error(re.getMessage(), re);
                    throw new RemoteException(ManageRemoteError(re.getMessage(), control));
                } catch (OutOfMemoryError oeme) {
                    LOGGER.error(oeme.getMessage(), oeme);
                    if (dss != null) {
                        dss.onOutOfMemory();
                    }

                    throw new OutOfMemoryException();
                } catch (Throwable er) {
                    LOGGER.error(er.getMessage(), er);
                    throw new RetrieveException(er);

                } finally {
                    // On any failure the desplitter is cancelled and the spy finished before the
                    // exception propagates, so no half-written document stays registered.
                    if (!succeeded) {
                        if (compressor.isDesplitter()) {
                            compressor.cancelDesplitter();
                        }

                        if (dss != null) {
                            dss.forceFinish();
                        }

                        element = null;
                    }
                }

                // An empty cache leaves the slice index at -1, which every later step treats as
                // "nothing received this turn".
                if (downloadCache == null || downloadCache.isEmpty()) {
                    ctx.sliceIndex = -1;
                    partialBytes = null;
                } else {
                    ctx.sliceIndex = downloadCache.firstElement().getIndex();
                    partialBytes = downloadCache.firstElement().getCodeStream();
                    downloadCache.removeElementAt(0);
                }

                // Abort if an expected slice is missing
                if ((partialBytes == null && ctx.sliceIndex != -1)
                        // or if the video window is no longer running
                        || ((videoWindow != null) && (videoWindow.getState(0) < 2))) {
                    // drop the partially written video file
                    if (videoElement) {
                        try {
                            pureVideoFileRAF.close();
                        } catch (IOException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                        pureVideoFile.delete();
                    }
                    if (compressor.isDesplitter()) {
                        compressor.cancelDesplitter();
                    }
                    throw new AbortException(dss);
                }

                // Non video case: refresh every retrieved slice
                // Video case: only the first slice is passed to the spy
                if (((!videoElement && (userStudySpyThread && dss != null && ctx.sliceIndex != -1))
                        ||
                        (videoElement && (userStudySpyThread && dss != null && ctx.sliceIndex == 0)))) {

                    dss.refresh(partialBytes, ctx.sliceIndex);
                }

                // Add the image to the desplitter (i.e. to the compressor)
                // This should include the partialBytes in the codec for future use
                if (compressor.isDesplitter() && (dss == null || !dss.isOutOfMemory()) && ctx.sliceIndex != -1) {
                    // Getting ready to add the new image (dicom bundle) to codec
                    if (((DesplitterV7) compressor.getDesplitter()).addImage(ctx, partialBytes)) {

                        if (videoElement) {
                            // -------------------------------------------------------------------
                            // Start playing the video once enough frames have been received
                            // -------------------------------------------------------------------
                            if ((openViewer && !firstPacketHasBeenDecoded) && (userStudySpyThread && ctx.sliceIndex >= 10)) // wait for a few frames before starting playback
                            {
                                firstPacketHasBeenDecoded = true;

                                try {
                                    if (videoProgressModel != null) {
                                        videoProgressModel.stop();
                                    }
                                    videoWindow = VideoPlayingTools.startPlayingVideo(element, pureVideoFile,
                                            videoWindow);
                                    videoPlayerStarted = true;
                                } catch (VideoPlayingTools.VideoFileNotReadyException ex) {
                                    LOGGER.error(ex.getMessage(), ex);
                                    // don't warn user before the file is fully downloaded on a remote machine
                                }
                            }

                            // update progression
                            if (!videoPlayerStarted) {

                                // Update "controlable" progression bar (e.g. in ImageStudio)
                                control.setControlerProgress(
                                        controllerDisplayRange.getStartPercentage()
                                        + ((ctx.sliceIndex * controllerDisplayRange.getRangePercentage()) / nbSlices),
                                        1);

                                // Update the video loading progress model
                                videoProgressModel.setValue(ctx.sliceIndex);
                            }

                        }

                    } else {
                        compressor.cancelDesplitter();

                    }
                } else {
                    // A local video needs no download, so the only work is starting the player
                    // once from the file already on disk.
                    if (videoElement && localDocument && userStudySpyThread) {
                        if (openViewer && !firstPacketHasBeenDecoded) {
                            firstPacketHasBeenDecoded = true;

                            try {
                                VideoPlayingTools.startPlayingVideo(element, pureVideoFile,
                                        videoWindow);

                                videoPlayerStarted = true;
                            } catch (VideoPlayingTools.VideoFileNotReadyException ex) {
                                LOGGER.error(ex.getMessage(), ex);
                                LOGGER.error("Cached video cannot be played");

                                LorratecDialog.dialog(Language.translate("Cannot play video"),
                                        Language.translate("Corrupted video file, cannot play"),
                                        Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(),
                                        LorratecDialog.ICON_ERROR);
                            }

                        }
                    }
                }

                partialBytes = null;
            } // end of FOR (number of slices to retrieve) 

            // ----------------------------------------------------------------------------
            // PLAY THE VIDEO NOW (if not already done)
            // ----------------------------------------------------------------------------
            if (videoElement) {
                // Start player now
                if (((control != null) && !openViewer) || (stepByStep && openViewer && !videoPlayerStarted)) {
                    if (videoProgressModel != null) {
                        videoProgressModel.stop();
                    }

                    if (openViewer) {
                        try {
                            VideoPlayingTools.startPlayingVideo(element, pureVideoFile, videoWindow);

                            videoPlayerStarted = true;
                        } catch (VideoPlayingTools.VideoFileNotReadyException ex) {
                            LOGGER.error(ex.getMessage(), ex);
                            LOGGER.error("Not cached/not streamable video cannot be played");

                            LorratecDialog.dialog(Language.translate("Cannot play video"),
                                    Language.translate("Corrupted video file, cannot play"),
                                    Language.translate("OK"), null, thisLorratecApplication.getReferenceFrame(),
                                    LorratecDialog.ICON_ERROR);
                        }
                    }
                }
            }

            // The video file handle is closed before the desplitter is closed; close errors are
            // ignored because the data has already been written.
            if (pureVideoFileRAF != null) {
                try {
                    pureVideoFileRAF.close();
                } catch (Exception e) {
                }
            }

            if (compressor.isDesplitter()) {
                compressor.closeDesplitter();
            }

            // Video elements bypass the spy, so they are marked instantiated here instead.
            if (videoElement) {
                element.setInstantiated(true);
            }

            return dss;
        } finally {
            // The splitter reads the local file and is finished on every exit path, including
            // aborts and exceptions.
            if (splitterV7 != null) {
                splitterV7.finish();
            }
        }
    }

}
