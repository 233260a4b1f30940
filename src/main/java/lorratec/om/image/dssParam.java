/*
 * Mutable holder of options for loading and displaying a dicom study. It covers the originating
 * object, an optional spy and header bytes, behaviour flags, forced viewer parameters, a loaded
 * callback and download settings, each read back through its getter by the loading code.
 * dicomWindowSpy reads only the forced viewer parameters and the callback, and only in its
 * constructor, so both must be set before such a spy is built.
 */
package lorratec.om.image;

import lorratec.entity.tmr.DMManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.momo.IDownloadStrategy;
import lorratec.om.hangingprotocol.param.HangingProtocolParam;

public class dssParam {

    private DicomOriginated d = null;
    private dicomWindowSpy dw = null;
    private byte[] elementHeader = null;
    /**
     * By default the spy is started, errors do not abort, and the load is synchronised; stepByStep
     * is overwritten by the constructor.
     */
    private boolean startStudySpy = true;
    private boolean abortOnError = false;
    private boolean stepByStep = true;
    private boolean synchronise = true;

    /**
     * Read by dicomWindowSpy's constructor and passed on to playItOverview.
     */
    private HangingProtocolParam forcedViewerParams = null;

    private boolean openViewer = true;

    /**
     * Copied into dicomWindowSpy at construction, which then reports opened and loaded viewers to
     * it.
     */
    private DMManager.DocumentLoadedCallback documentLoadedCallback;

    /**
     * One download at a time unless set otherwise; the getter is package-private, so only code in
     * this package reads it.
     */
    private int numberOfParallelJoinedDownload = 1;

    IDownloadStrategy downloadStrategy = null;

    public dssParam(DicomOriginated d) {
        setDicomOriginated(d);
        // stepByStep is on only when the application property "stepByStep" equals "yes" in any
        // letter case; the property must be present because toLowerCase is called on it directly.
        setStepByStep("yes".equals(thisLorratecApplication.getProperties("stepByStep").toLowerCase()));

    }

    public boolean isAbortOnError() {
        return abortOnError;
    }

    public void setAbortOnError(boolean abortOnError) {
        this.abortOnError = abortOnError;
    }

    public DicomOriginated getDicomOriginated() {
        return d;
    }

    public void setDicomOriginated(DicomOriginated d) {
        this.d = d;
    }

    public dicomWindowSpy getDws() {
        return dw;
    }

    public void setDws(dicomWindowSpy dw) {
        this.dw = dw;
    }

    public byte[] getElementHeader() {
        return elementHeader;
    }

    public void setElementHeader(byte[] elementHeader) {
        this.elementHeader = elementHeader;
    }

    public boolean isStartStudySpy() {
        return startStudySpy;
    }

    public void setStartStudySpy(boolean startStudySpy) {
        this.startStudySpy = startStudySpy;
    }

    public boolean isStepByStep() {
        return stepByStep;
    }

    public void setStepByStep(boolean stepByStep) {
        this.stepByStep = stepByStep;
    }

    public boolean isSynchronise() {
        return synchronise;
    }

    public void setSynchronise(boolean synchronise) {
        this.synchronise = synchronise;
    }

    public HangingProtocolParam getForcedViewerParams() {
        return forcedViewerParams;
    }

    public void setForcedViewerParams(HangingProtocolParam forcedViewerParams) {
        this.forcedViewerParams = forcedViewerParams;
    }

    public boolean isOpenViewer() {
        return openViewer;
    }

    public void setOpenViewer(boolean openViewer) {
        this.openViewer = openViewer;
    }

    public void setDocumentLoadedCallback(final DMManager.DocumentLoadedCallback documentLoadedCallback) {
        this.documentLoadedCallback = documentLoadedCallback;
    }

    public DMManager.DocumentLoadedCallback getDocumentLoadedCallback() {
        return documentLoadedCallback;
    }

    int getNumberOfParallelJoinedDownload() {
        return numberOfParallelJoinedDownload;
    }

    public void setNumberOfParallelJoinedDownload(int numberOfParallelJoinedDownload) {
        this.numberOfParallelJoinedDownload = numberOfParallelJoinedDownload;
    }

    public IDownloadStrategy getDownloadStrategy() {
        return downloadStrategy;
    }

    public void setDownloadStrategy(IDownloadStrategy downloadStrategy) {
        this.downloadStrategy = downloadStrategy;
    }
}
